/*
 * Callback interface for drag, fling and scale gestures, with deltas, start positions, velocities
 * and a focus point.
 */
package org.ixnozo.supervisor.android.view.photoview.gestures;

public interface OnGestureListener {

	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX, float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);
}
