/*
 * Hosts one native-rendered surface and forwards the Android activity lifecycle, back key and
 * editor requests to QuadNative, alongside public helpers for display refresh rates, battery
 * temperature, thermal headroom, vibration, URLs and the clipboard. The static current field lets
 * only the most recent instance drive native calls, and a newly created instance tears down the
 * previous owner's native state. Helpers that touch views hop to the UI thread and re-check
 * ownership there. Open editor state is carried across configuration changes as the
 * non-configuration instance and reapplied to the new surface before the content view is set.
 */
package com.fenbetra.online;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Selection;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;

import talvavan.QuadNative;

public class MainActivity extends Activity {
	private QuadSurface view;

	static {
		// Loaded when the class is initialized, which happens before onCreate reaches any
		// QuadNative call.
		System.loadLibrary("fenbetra");
	}

	/**
	 * On API 28+ content extends into short-edge cutouts; on API 30+ the insets controller hides
	 * the bars and a swipe shows them briefly; older versions use sticky immersive system UI flags
	 * instead.
	 */
	private void hideBars() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.systemBars());
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied whenever the window regains focus, so the bars are hidden again after other
		// windows have taken focus.
		if (hasFocus) hideBars();
	}

	public float refreshRate() {
		return getWindowManager().getDefaultDisplay().getRefreshRate();
	}

	/**
	 * Returns the highest supported rate at the current resolution that is within 0.02 of a whole
	 * multiple of 40 Hz, or 0 if none. Example: 120 Hz gives ratio 3.0 and is kept; 90 Hz gives
	 * 2.25, rounds to 2, misses by 0.25 and is skipped.
	 */
	public float fortyRefresh() {
		Display display = getWindowManager().getDefaultDisplay();
		Display.Mode current = display.getMode();
		float best = 0;
		for (Display.Mode mode : display.getSupportedModes()) {
			float ratio = mode.getRefreshRate() / 40.0f;
			// Only modes with the current physical resolution count, so choosing one changes the
			// rate alone.
			if (mode.getPhysicalWidth() != current.getPhysicalWidth()) continue;
			if (mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
			int multiple = Math.round(ratio);
			// Ratios under 0.5 (rates below 20 Hz) round to 0 and are skipped.
			if (multiple < 1) continue;
			if (Math.abs(ratio - multiple) < 0.02f) best = Math.max(best, mode.getRefreshRate());
		}
		return best;
	}

	public float batteryTemp() {
		// A null receiver returns the last sticky battery broadcast without subscribing to later
		// ones.
		Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (intent == null) return -1000;
		// The extra is in tenths of a degree Celsius; a missing extra gives -10000, which divides
		// to the same -1000 sentinel as a missing intent.
		int tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10000);
		return tenths / 10.0f;
	}

	public float thermalHeadroom() {
		// Returns -1 before API 30 or when no power service is available.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return -1;
		PowerManager manager = (PowerManager) getSystemService(Activity.POWER_SERVICE);
		if (manager == null) return -1;
		// Asks for a forecast 10 seconds ahead; 1.0 marks severe throttling, and the platform may
		// return NaN.
		return manager.getThermalHeadroom(10);
	}
	public String device() {
		return Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	/**
	 * Only acts on API 30+; runs on the UI thread and skips non-owners and invalid surfaces,
	 * logging failures instead of throwing.
	 */
	public void frameRate(final int fps) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (ownsGame() && view != null && view.getHolder().getSurface().isValid()) {
						view.getHolder().getSurface().setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
					}
				} catch (Exception error) {
					Log.w("SAPP", "setFrameRate: " + error);
				}
			}
		});
	}

	public void buzz(int duration, int count) {
		try {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator == null || !vibrator.hasVibrator()) return;
			// Zero, negative or single counts play one pulse.
			if (count <= 1) {
				vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
				return;
			}
			// Timings alternate pause and pulse. Example: count 3, duration 50 gives
			// {0,50,70,50,70,50}, three pulses 70 ms apart.
			long[] timings = new long[count * 2];
			for (int i = 0; i < count; i++) {
				timings[i * 2] = i == 0 ? 0 : 70;
				timings[i * 2 + 1] = duration;
			}
			// -1: play the pattern once, without repeating
			vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
		} catch (Throwable ignored) {}
	}

	public void openUrl(String url) {
		String[] candidates = url.startsWith("market://") ? new String[] { url, "https://play.google.com/store/apps/" + url.substring(9) } : new String[] { url };
		for (String candidate : candidates) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(candidate));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Returns after the first candidate that starts; if none can be started, nothing
				// happens.
				startActivity(intent);
				return;
			} catch (Throwable ignored) {}
		}
	}

	// Only one Activity drives the process-global native lifecycle at a time.
	// A newly created Activity takes ownership and tears down the previous
	// owner's native state; callbacks from a non-owner are ignored.
	private static MainActivity current; // Activity that currently owns the native lifecycle

	/**
	 * Snapshot of the surface's open editor. Selection bounds are clamped to 0 because
	 * getSelectionStart returns -1 with no selection; composing bounds keep -1. visible is always
	 * false below API 30.
	 */
	static final class EditorState {
		final String text; final int type, gen, start, end, composeStart, composeEnd; final boolean visible;
		EditorState(QuadSurface source) {
			text = source.text.toString(); type = source.textType; gen = source.textGen;
			start = Math.max(0, Selection.getSelectionStart(source.text)); end = Math.max(0, Selection.getSelectionEnd(source.text));
			composeStart = BaseInputConnection.getComposingSpanStart(source.text); composeEnd = BaseInputConnection.getComposingSpanEnd(source.text);
			WindowInsets insets = source.getRootWindowInsets();
			visible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null && insets.isVisible(WindowInsets.Type.ime());
		}
	}
	boolean ownsGame() { return current == this; }
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Retained only while an editor is open; otherwise the new instance starts with none.
		return view.textType != 0 ? new EditorState(view) : null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The previous owner's native state is paused and destroyed first; once current changes,
		// that instance's own onPause and onDestroy skip their native calls.
		if (current != null && current != this) {
			QuadNative.activityOnPause();
			QuadNative.activityOnDestroy();
		}
		current = this;
		view = new QuadSurface(this);
		ResizingLayout root = new ResizingLayout(this);
		root.addView(view);
		QuadNative.activityOnCreate(this);
		Object retained = getLastNonConfigurationInstance();
		EditorState restored = retained instanceof EditorState ? (EditorState) retained : null;
		// Restored before setContentView attaches the view, so the editor already holds the
		// restored type, text and selection.
		if (restored != null) view.restoreEditor(restored);
		setContentView(root);
		if (restored != null) {
			// restoreEditor suppresses reporting while it runs, so the restored state is reported
			// here in one call.
			view.textReport();
			// Posted to run after the view is attached; skipped if ownership moved or native code
			// changed the editor's type or generation meanwhile.
			if (restored.visible) view.post(() -> {
				if (ownsGame() && view.textType == restored.type && view.textGen == restored.gen) {
					view.requestFocus();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
				}
			});
		}
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
	@Override
	protected void onResume() {
		super.onResume();
		if (ownsGame()) QuadNative.activityOnResume();
	}
	@Override
	public void onBackPressed() {
		// Non-owners consume the back key without finishing.
		if (!ownsGame()) return;
		Log.w("SAPP", "onBackPressed");
		// Sent as a down/up pair to native code; super is not called, so the activity is not
		// finished here.
		QuadNative.surfaceOnKeyDown(KeyEvent.KEYCODE_BACK);
		QuadNative.surfaceOnKeyUp(KeyEvent.KEYCODE_BACK);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Clearing current before the native destroy means a later instance starts without tearing
		// down again; a superseded instance skips it because the new owner already did.
		if (ownsGame()) {
			current = null;
			QuadNative.activityOnDestroy();
		}
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (ownsGame()) QuadNative.activityOnPause();
	}
	/**
	 * True extends the layout past screen limits and into cutouts and, below API 30, hides
	 * navigation and status bars; false undoes both.
	 */
	public void setFullScreen(final boolean fullscreen) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!ownsGame()) return;
				View decor = getWindow().getDecorView();
				if (fullscreen) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						getWindow().setDecorFitsSystemWindows(false);
					} else {
						decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					}
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						getWindow().setDecorFitsSystemWindows(true);
					} else {
						decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}
		});
	}
	public void showKeyboard(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!ownsGame()) return;
				if (show) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
				} else {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
	}
	/**
	 * Forwards native editor requests to the surface on the UI thread, dropped for non-owners.
	 */
	public void textBox(final int type, final String content, final int selection, final boolean focus, final int generation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!ownsGame()) return;
				view.textBox(type, content, selection, focus, generation);
			}
		});
	}
	public String getClipboardText() {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns null when the clipboard is empty, has no items or the first item has no text.
		if (!clipboardManager.hasPrimaryClip()) return null;
		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData != null && clipData.getItemCount() >= 1) {
			CharSequence text = clipData.getItemAt(0).getText();
			return text == null ? null : text.toString();
		}
		return null;
	}
	public void setClipboardText(String text) {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setPrimaryClip(ClipData.newPlainText("label", text));
	}

}
