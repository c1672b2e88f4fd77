/*
 * Static native entry points through which Java code forwards activity lifecycle, surface, touch,
 * key, text and inset events to native code, which must supply each implementation.
 */
package talvavan;

import android.view.Surface;

public class QuadNative {
	public static native void activityOnCreate(Object activity);
	public static native void activityOnResume();
	public static native void activityOnPause();
	public static native void activityOnDestroy();
	public static native void surfaceOnSurfaceCreated(Surface surface);
	public static native void surfaceOnSurfaceChanged(Surface surface, int androidWidth, int androidHeight);
	public static native void surfaceOnTouchTime(long eventTimeNanos);
	public static native void surfaceOnTouch(int pointerId, int action, float x, float y);
	public static native void surfaceOnSurfaceDestroyed(Surface surface);
	public static native void surfaceOnKeyDown(int code);
	public static native void surfaceOnKeyUp(int code);
	public static native void surfaceOnText(String text, int selectionStart, int selectionEnd, int composingStart, int composingEnd, int generation);
	public static native void surfaceOnCharacter(int unicode);
	/**
	 * Receives the keyboard height, or 0 when hidden; before Android 11, gaps no larger than the
	 * stable bottom inset arrive as 0.
	 */
	public static native void surfaceOnKeyboard(int amountUnderBottom);
	/**
	 * Receives how far the left and right system bars grew beyond the recorded padding while the
	 * keyboard shows; both are 0 otherwise.
	 */
	public static native void surfaceOnSideBars(int amountLeft, int amountRight);
}
