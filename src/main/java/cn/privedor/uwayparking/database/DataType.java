/*
 * Holds SQLite column type names as string constants; INTEGER and NUMERIC use abbreviated
 * spellings.
 */
package cn.privedor.uwayparking.database;

public class DataType {
    public static final String NONE = "";

    public static final String INTEGER = "INT";
    public static final String REAL = "REAL";

    public static final String TEXT = "TEXT";

    public static final String NUMERIC = "NUM";
}
