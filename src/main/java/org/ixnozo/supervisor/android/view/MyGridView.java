/*
 * Grid that reports its full content height: onMeasure swaps the parent's height spec for an
 * AT_MOST spec with a huge limit, shifted right by 2 to fit MeasureSpec's size bits, so every row
 * is laid out inside a scrolling parent.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MyGridView(Context context) {
        super(context);
    }
    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //忽略传入的高度，按最大可用高度测量，使所有子项全部展开
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
