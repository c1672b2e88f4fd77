/*
 * Checks how MainActivity and ResizingLayout handle the window. Insets become padding plus
 * keyboard and side-bar reports to native. Focus hides the system bars and sets short-edges cutout
 * mode. setFullScreen toggles decor fitting and FLAG_LAYOUT_NO_LIMITS. The file also covers the
 * keyboard and refresh-rate queries. insets() gives fixed bars of 24 at the top and 48 at the
 * bottom, with a 300 px keyboard when asked.
 */
package com.fenbetra.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;

public class WindowTest extends GameTest {
	static WindowInsets insets(boolean keyboard, int left, int right) {
		// The side bars come from left and right, and the IME is visible only when keyboard is
		// true.
		return new WindowInsets.Builder()
			.setInsets(WindowInsets.Type.systemBars(), Insets.of(left, 24, right, 48)).setVisible(WindowInsets.Type.systemBars(), true)
			.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsets.Type.ime(), keyboard)
			.build();
	}

	@Test
	public void keyboardAndSideBarsReachNativeWhilePaddingKeepsTheBars() {
		ResizingLayout root = (ResizingLayout) surface().getParent();
		root.dispatchApplyWindowInsets(insets(false, 10, 0));
		root.dispatchApplyWindowInsets(insets(true, 30, 20));
		// Within one rotation, the padding keeps the first insets' side bars, 10 and 0, although
		// the later insets widen them.
		assertEquals(Arrays.asList(10, 24, 0, 48), Arrays.asList(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
		shadowOf(root.getDisplay()).setRotation(Surface.ROTATION_90);
		root.dispatchApplyWindowInsets(insets(true, 30, 20));
		assertEquals(30, root.getPaddingLeft());
		// Side bars are reported as insets minus padding: 10 - 10 and 0 - 0 give 0 0, then 30 - 10
		// and 20 - 0 give 20 20. After rotation the padding takes 30 and 20, so both are 0 again.
		// The keyboard height is 300 whenever it is visible.
		assertEquals(Arrays.asList("surfaceOnKeyboard 0", "surfaceOnSideBars 0 0", "surfaceOnKeyboard 300", "surfaceOnSideBars 20 20", "surfaceOnKeyboard 300", "surfaceOnSideBars 0 0"), calls());
	}

	@Test
	public void focusHidesBarsAndFullScreenTogglesFitting() {
		Window window = activity.getWindow();
		activity.onWindowFocusChanged(true);
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
		// No system bar type is requested visible, so the bars are hidden.
		assertEquals(0, window.getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.getInsetsController().getSystemBarsBehavior());
		activity.setFullScreen(false);
		assertTrue(window.decorFitsSystemWindows());
		activity.setFullScreen(true);
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
		assertFalse(window.decorFitsSystemWindows());
		activity.setFullScreen(false);
		assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Test
	public void formerOwnerIgnoresFullScreen() {
		controller = launch();
		activity.setFullScreen(true);
		// activity is still the first instance, which has lost ownership to the new launch, so its
		// window flags stay unchanged.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Moves the field to the new owner for teardown.
		activity = controller.get();
	}

	@Test
	public void showKeyboardShowsAndHidesIt() {
		activity.showKeyboard(true);
		assertTrue(keyboard().isSoftInputVisible());
		activity.showKeyboard(false);
		assertFalse(keyboard().isSoftInputVisible());
	}

	@Test
	public void refreshRatesComeFromTheDisplay() {
		// Robolectric's display runs at 60 Hz and its rate can't be set on SDK 35.
		assertEquals(60, activity.refreshRate(), 0);
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(320, 470, 60), new Display.Mode(320, 470, 90), new Display.Mode(320, 470, 0.5f), new Display.Mode(640, 940, 160));
		// With same-size modes of 60, 90 and 0.5 Hz, the result is 0, and the 160 Hz mode at
		// another size is not chosen.
		assertEquals(0, activity.fortyRefresh(), 0);
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(320, 470, 60), new Display.Mode(320, 470, 120.5f), new Display.Mode(640, 940, 160));
		// Adding a 120.5 Hz mode at the same size yields 120.5.
		assertEquals(120.5, activity.fortyRefresh(), 0.01);
	}
}
