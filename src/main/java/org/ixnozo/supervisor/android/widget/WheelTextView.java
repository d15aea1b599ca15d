/*
 * Adds nothing to TextView except a constructor that takes only a context.
 */
package org.ixnozo.supervisor.android.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * 滚轮中一行的文字
 */
public class WheelTextView extends TextView {

	public WheelTextView(Context context) {
		super(context);
	}
}
