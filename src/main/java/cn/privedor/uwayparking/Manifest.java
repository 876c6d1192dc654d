/*
 * Declares the app's custom push-message permission name as a string constant.
 */
package cn.privedor.uwayparking;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.privedor.uwayparking.permission.JPUSH_MESSAGE";
    }
}
