package com.fenbetra.online;

import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import talvavan.QuadNative;

// The activity's content view. It reports the soft keyboard's size to the native game, from the
// window insets or, before Android 11, from a global layout callback, and pads the view for the
// system bars.
class ResizingLayout extends LinearLayout implements View.OnApplyWindowInsetsListener {
	public ResizingLayout(MainActivity activity) {
		super(activity);

		// Black background behind the game.
		this.setBackgroundColor(Color.BLACK);

		this.setOnApplyWindowInsetsListener(this);

		// Before Android 11 there is no IME inset, so the keyboard height is estimated from the
		// visible display frame on every layout pass.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			// Allocated once and reused on every layout pass, so the callback allocates nothing
			// per frame.
			final Rect visible = new Rect();
			final int[] origin = new int[2];
			this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The gap between the bottom of the root view on screen and the bottom of the
					// visible display frame approximates the keyboard height.
					ResizingLayout.this.getWindowVisibleDisplayFrame(visible);
					ResizingLayout.this.getRootView().getLocationOnScreen(origin);
					// Distance from the visible frame's bottom to the root view's bottom edge on
					// screen. For example, a root at y 0 with height 2400 and a visible bottom of
					// 1500 gives 900.
					int underSize = origin[1]
						+ ResizingLayout.this.getRootView().getHeight()
						- visible.bottom;

					// A gap no larger than the stable bottom inset (the navigation bar) is not
					// treated as a keyboard.
					WindowInsets insets = getRootWindowInsets();
					// Without root insets the threshold is 0, so any positive gap is reported.
					int stableBottom = insets == null ? 0 : insets.getStableInsetBottom();
					if (underSize <= stableBottom) underSize = 0;

					QuadNative.surfaceOnKeyboard(underSize);
				}
			});
		}
	}

	// System bar padding recorded while the IME is hidden; refreshed when the rotation changes.
	private final int[] padWithoutIme = new int[4];
	/**
	 * The -1 here matches the value used for a missing display. If the first pass has no display
	 * and a visible IME, recording is skipped and the padding stays all zero.
	 */
	private int padRotation = -1;

	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		// Throws ClassCastException unless the context is a MainActivity.
		MainActivity activity = (MainActivity) this.getContext();

		// Apply the system bar insets as the view's padding.
		if (activity.ownsGame() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets ime = insets.getInsets(WindowInsets.Type.ime());
			Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
			boolean visible = insets.isVisible(WindowInsets.Type.ime());

			// Report the IME height, or 0 when it is hidden.
			QuadNative.surfaceOnKeyboard(visible ? ime.bottom : 0);

			// While the IME is visible, keep the padding recorded without it, unless the display
			// has been rotated since.
			Display current = v.getDisplay();
			int rotation = current == null ? -1 : current.getRotation();
			if (!visible || rotation != padRotation) {
				padWithoutIme[0] = bars.left;
				padWithoutIme[1] = bars.top;
				padWithoutIme[2] = bars.right;
				padWithoutIme[3] = bars.bottom;
				padRotation = rotation;
			}

			// Report how far the side bars grew beyond that padding while the IME is visible.
			QuadNative.surfaceOnSideBars(
				visible ? Math.max(0, bars.left - padWithoutIme[0]) : 0,
				visible ? Math.max(0, bars.right - padWithoutIme[2]) : 0);

			// Only the recorded padding is applied, so the IME never shrinks the view from below.
			v.setPadding(padWithoutIme[0], padWithoutIme[1], padWithoutIme[2], padWithoutIme[3]);
		}
		// Insets are passed on unconsumed. Before Android 11 this method sets no padding.
		return insets;
	}
}
