/*
 * Base for the activity tests. Before each test it launches MainActivity from the package's
 * launcher intent, keeps the native calls made during launch in launched, and clears the log so
 * each test sees only its own calls. After each test it tears the activity down only while it
 * still owns the game. Native calls are read as messages logged under the QuadNative tag.
 */
package com.fenbetra.online;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// Launches MainActivity as Android does, from its launcher intent, and reads what reaches the
// native stand-in.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	List<String> launched;

	static ActivityController<MainActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenbetra.online");
		// setup drives create, start and resume.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@Before
	public void start() {
		controller = launch();
		activity = controller.get();
		launched = calls();
		ShadowLog.clear();
	}

	@After
	public void stop() {
		// Tests that hand ownership to another launch must point controller and activity at the
		// new owner so that it is torn down.
		if (activity.ownsGame()) controller.pause().stop().destroy();
	}

	ShadowInputMethodManager keyboard() {
		return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	QuadSurface surface() {
		// The content view's first child is a ResizingLayout, and its first child is the
		// QuadSurface.
		return (QuadSurface) ((ResizingLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	// The native calls so far, or only those with the given names.
	static List<String> calls(String... names) {
		// Idling first runs posted work so its calls are logged.
		ShadowLooper.idleMainLooper();
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuadNative")) {
			// Matches on the message's first word, the call name. With no names given, every call
			// is kept.
			if (names.length == 0 || Arrays.asList(names).contains(item.msg.split(" ")[0])) calls.add(item.msg);
		}
		return calls;
	}
}
