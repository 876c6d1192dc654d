/*
 * A ListView subclass with only the layout-inflation constructor, which passes context and
 * attributes straight to ListView.
 */
package cn.privedor.uwayparking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 装载SlideView行的列表：横向滑动交给行，纵向滑动由列表滚动
 */
public class MyListView extends ListView {
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
