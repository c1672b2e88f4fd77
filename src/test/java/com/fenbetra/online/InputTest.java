/*
 * Checks that surface lifecycle callbacks, touches, keys, characters and Back reach native as
 * QuadNative log entries. touch() builds multi-pointer MotionEvents with fixed pointer ids and
 * event time, so tests can trace ids, phases and coordinates through what QuadSurface reports.
 */
package com.fenbetra.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

public class InputTest extends GameTest {
	@Test
	public void surfaceLifecycleReachesNative() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface()).getFakeSurfaceHolder();
		// Created and destroyed are invoked directly on each registered callback, while the change
		// goes through the holder with format 1 and 320 by 470.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(1, 320, 470);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
		assertEquals(Arrays.asList("surfaceOnSurfaceCreated", "surfaceOnSurfaceChanged 320 470", "surfaceOnSurfaceDestroyed"), calls());
	}

	// Pointers with ids 5, 7, ... at the given x and y.
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Ids 5, 7, ... differ from the pointer indexes, which shows that native receives ids.
			ids[i].id = 5 + 2 * i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Down time 0 and event time 9 ms, which native receives as 9000000 ns.
		return MotionEvent.obtain(0, 9, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void twoFingerGestureReachesNative() {
		QuadSurface surface = surface();
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// The pointer index 1 is placed above ACTION_POINTER_INDEX_SHIFT.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 11, 21, 31, 41));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 2, 3, 4));
		assertEquals(6, calls("surfaceOnTouchTime").size());
		assertEquals("surfaceOnTouchTime 9000000", calls().get(0));
		// Entries read as id, phase, x, y. Down and pointer-down report only the new pointer with
		// phase 2. A move reports every pointer with phase 0. Up reports only the leaving pointer
		// with phase 1. Cancel reports all pointers with phase 3. Six touch events give six time
		// reports.
		assertEquals(Arrays.asList("surfaceOnTouch 5 2 10 20", "surfaceOnTouch 7 2 30 40", "surfaceOnTouch 5 0 11 21", "surfaceOnTouch 7 0 31 41",
			"surfaceOnTouch 7 1 31 41", "surfaceOnTouch 5 1 11 21", "surfaceOnTouch 5 3 1 2", "surfaceOnTouch 7 3 3 4"), calls("surfaceOnTouch"));
	}

	@Test
	public void keysAndCharactersReachNative() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The character 97, 'a', follows the key up.
		assertEquals(Arrays.asList("surfaceOnKeyDown 29", "surfaceOnKeyUp 29", "surfaceOnCharacter 97"), calls());
	}

	@Test
	public void multipleSendsFirstCharacterAndCodeZeroNoPress() {
		activity.dispatchKeyEvent(new KeyEvent(0, "😀x", 0, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 0));
		// A multiple event "😀x" sends only its first code point, 128512. Key code 0 sends no press
		// or release.
		assertEquals(Arrays.asList("surfaceOnCharacter 128512"), calls());
	}

	@Test
	public void backIsForwardedAsKeyFour() {
		activity.onBackPressed();
		assertEquals(Arrays.asList("surfaceOnKeyDown 4", "surfaceOnKeyUp 4"), calls());
		// Back reaches native as key 4, down then up, and the activity does not finish.
		assertFalse(activity.isFinishing());
	}
}
