/*
 * Interface for a gesture detector that consumes touch events, reports whether scaling is
 * underway, and forwards gestures to a listener.
 */
package org.ixnozo.supervisor.android.view.photoview.gestures;

import android.view.MotionEvent;

/**
 * 任何手势识别器的接口，像{@link android.view.GestureDetector}<br />
 * <br />
 */
public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);

}
