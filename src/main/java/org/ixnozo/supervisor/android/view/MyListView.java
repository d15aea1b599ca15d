/*
 * List that measures to its whole content height: onMeasure replaces the given height spec with an
 * AT_MOST spec whose limit, shifted right by 2 to fit MeasureSpec's size bits, never cuts rows
 * off, so all items appear inside a scrolling parent.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView {

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //忽略传入的高度，按最大可用高度测量，使所有子项全部展开
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
