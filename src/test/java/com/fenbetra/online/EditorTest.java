/*
 * Exercises the text editor that native opens with textBox. It covers how QuadSurface hands a
 * QuadInput connection to the IME, and how each edit goes back to native as text, selection and
 * composing range counted in code points, with the generation. It also covers how hardware keys
 * edit an open editor, and how the editor and the keyboard survive recreation of the activity.
 * Reports are read from the QuadNative log, and texts() strips the call name and the generation.
 */
package com.fenbetra.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class EditorTest extends GameTest {
	QuadInput open(String content, int selection) {
		// Opens a type 1 editor with no keyboard request and generation 7, the value that texts()
		// later strips.
		activity.textBox(1, content, selection, false, 7);
		return (QuadInput) surface().onCreateInputConnection(new EditorInfo());
	}

	// Makes the root insets report a visible keyboard, which Robolectric never does by itself.
	void showImeInRootInsets() {
		InsetsController insets = surface().getViewRootImpl().getInsetsController();
		InsetsState state = new InsetsState(insets.getState(), true);
		InsetsSource ime = new InsetsSource(InsetsSource.ID_IME, WindowInsets.Type.ime());
		// The frame runs from y 270 to 470 across 320 px, so the IME is 200 px high and is marked
		// visible.
		ime.setFrame(0, 270, 320, 470);
		ime.setVisible(true);
		state.addSource(ime);
		// onStateChanged pushes the state to the view root, and idling the main looper delivers
		// the resulting insets.
		insets.onStateChanged(state);
		ShadowLooper.idleMainLooper();
	}

	void recreate() {
		// Clearing first means that later calls() see only what the recreation sends.
		ShadowLog.clear();
		controller.recreate();
		// recreate builds a new activity instance, so the field must be refreshed.
		activity = controller.get();
	}

	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	// The editor states reported to native, without the generation 7.
	static List<String> texts() {
		// Each entry reads "surfaceOnText text selStart selEnd compStart compEnd 7". substring(14)
		// drops the 14-character "surfaceOnText ", and length - 2 drops " 7", which only works for
		// a one-digit generation.
		return calls("surfaceOnText").stream().map(call -> call.substring(14, call.length() - 2)).collect(Collectors.toList());
	}

	@Test
	public void textBoxOpensEditorThatImeEditsAndActs() {
		activity.textBox(1, "héllo", 2, true, 7);
		EditorInfo info = new EditorInfo();
		QuadInput input = (QuadInput) surface().onCreateInputConnection(info);
		assertTrue(surface().onCheckIsTextEditor());
		assertEquals(1, info.inputType);
		assertEquals(2, info.initialSelStart);
		assertTrue(keyboard().isSoftInputVisible());
		// The emoji goes in after "hé" and counts as one code point, so the selection reports 3 3
		// rather than 4 4.
		input.commitText("😀", 1);
		input.performEditorAction(EditorInfo.IME_ACTION_DONE);
		// The Done action reaches native as Enter, key 66, down then up.
		assertEquals(Arrays.asList("surfaceOnText héllo 2 2 -1 -1 7", "surfaceOnText hé😀llo 3 3 -1 -1 7", "surfaceOnKeyDown 66", "surfaceOnKeyUp 66"), calls());
	}

	@Test
	public void everyEditIsReportedOnceInCodePoints() {
		QuadInput input = open("a😀b", 3);
		input.setComposingText("cd", 1);
		input.setComposingRegion(0, 3);
		input.finishComposingText();
		input.setSelection(1, 3);
		input.setSelection(1, 3);
		input.deleteSurroundingText(1, 0);
		input.deleteSurroundingTextInCodePoints(0, 1);
		input.commitText("x", 1);
		// "a😀b" is 3 code points but 4 UTF-16 units. Composing "cd" at 3 gives the range 3 5.
		// setComposingRegion(0, 3) in UTF-16 covers "a😀", which is code points 0 2.
		// setSelection(1, 3) spans the emoji, 1 2, and the repeated identical call is not reported
		// again. Deleting one unit before the selection removes "a". Deleting one code point after
		// it removes "b". Committing "x" replaces the emoji.
		assertEquals(Arrays.asList("a😀b 3 3 -1 -1", "a😀bcd 5 5 3 5", "a😀bcd 5 5 0 2", "a😀bcd 5 5 -1 -1", "a😀bcd 1 2 -1 -1", "😀bcd 0 1 -1 -1", "😀cd 0 1 -1 -1", "xcd 1 1 -1 -1"), texts());
	}

	@Test
	public void batchEditsReportOnceAtTheOutermostEnd() {
		QuadInput input = open("", 0);
		// Drops the report of the empty initial text.
		ShadowLog.clear();
		input.beginBatchEdit();
		input.beginBatchEdit();
		input.commitText("a", 1);
		// True is returned because an outer batch is still open.
		assertTrue(input.endBatchEdit());
		input.commitText("b", 1);
		assertEquals(0, calls().size());
		assertFalse(input.endBatchEdit());
		// An unmatched end must not push the depth below zero; otherwise the next batch would not
		// hold "c" back, and calls would count 2.
		input.endBatchEdit();
		input.beginBatchEdit();
		input.commitText("c", 1);
		assertEquals(1, calls().size());
		input.closeConnection();
		// Closing the connection leaves "c" unreported rather than sending "abc". The new
		// connection's commit then reports "c" and "d" together.
		surface().onCreateInputConnection(new EditorInfo()).commitText("d", 1);
		assertEquals(Arrays.asList("surfaceOnText ab 2 2 -1 -1 7", "surfaceOnText abcd 4 4 -1 -1 7"), calls());
	}

	@Test
	public void typeZeroClosesEditorAndSelectionIsClamped() {
		// A selection of 9 past the end of "ab" is clamped to 2.
		activity.textBox(1, "ab", 9, true, 3);
		// Type 0 closes the editor and hides the keyboard without another text report.
		activity.textBox(0, null, -1, false, 4);
		assertFalse(surface().onCheckIsTextEditor());
		assertFalse(keyboard().isSoftInputVisible());
		assertEquals(Arrays.asList("surfaceOnText ab 2 2 -1 -1 3"), calls());
	}

	@Test
	public void hardwareKeysEditOpenEditor() {
		QuadInput input = open("a😀bc", 2);
		key(KeyEvent.KEYCODE_DEL);
		key(KeyEvent.KEYCODE_FORWARD_DEL);
		key(KeyEvent.KEYCODE_MOVE_END);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_MOVE_HOME);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		input.setSelection(0, 2);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		input.setSelection(0, 1);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		input.setSelection(0, 1);
		key(KeyEvent.KEYCODE_X);
		// A multi-character key event inserts its whole string "yz", and the Enter that follows
		// goes to native as a key, not as text.
		activity.dispatchKeyEvent(new KeyEvent(0, "yz", 0, 0));
		key(KeyEvent.KEYCODE_ENTER);
		// From cursor 2 after the emoji, DEL removes the emoji and FORWARD_DEL removes "b". End,
		// Left, Home and Right then move 2, 1, 0, 1. Left collapses a selection to its start and
		// Right collapses it to its end. X replaces the selected "a".
		assertEquals(Arrays.asList("a😀bc 2 2 -1 -1", "abc 1 1 -1 -1", "ac 1 1 -1 -1", "ac 2 2 -1 -1", "ac 1 1 -1 -1", "ac 0 0 -1 -1", "ac 1 1 -1 -1",
			"ac 0 2 -1 -1", "ac 0 0 -1 -1", "ac 0 1 -1 -1", "ac 1 1 -1 -1", "ac 0 1 -1 -1", "xc 1 1 -1 -1", "xyzc 3 3 -1 -1"), texts());
	}

	@Test
	public void editorSurvivesRecreation() {
		QuadInput input = open("héllo", 1);
		input.setComposingRegion(1, 3);
		input.setSelection(2, 3);
		showImeInRootInsets();
		recreate();
		// The replayed report keeps selection 2 3 and composing 1 3, and it arrives between create
		// and resume.
		assertEquals(Arrays.asList("activityOnPause", "activityOnDestroy", "activityOnCreate", "surfaceOnText héllo 2 3 1 3 7", "activityOnResume"),
			calls("activityOnPause", "activityOnDestroy", "activityOnCreate", "surfaceOnText", "activityOnResume"));
		EditorInfo info = new EditorInfo();
		surface().onCreateInputConnection(info);
		assertEquals(1, info.inputType);
		// The keyboard comes back because the root insets showed it before recreation.
		assertTrue(keyboard().isSoftInputVisible());
	}

	@Test
	public void onlyAnOpenEditorIsRetainedAndItsKeyboardOnlyIfVisibleAndUnchanged() {
		recreate();
		// With no editor open, recreation replays no text.
		assertEquals(Arrays.asList("activityOnCreate"), calls("activityOnCreate", "surfaceOnText"));
		open("a", 1);
		recreate();
		// The editor is kept, but the IME was never visible in the root insets, so the keyboard
		// stays hidden.
		assertFalse(keyboard().isSoftInputVisible());
		showImeInRootInsets();
		// Native replaces the editor before the new view is attached.
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// A textBox with generation 8 arrives on start, replacing the kept editor before the
			// view attaches.
			@Override public void onActivityStarted(Activity started) { ((MainActivity) started).textBox(1, "b", 0, false, 8); }
			@Override public void onActivityCreated(Activity created, Bundle state) {}
			@Override public void onActivityResumed(Activity resumed) {}
			@Override public void onActivityPaused(Activity paused) {}
			@Override public void onActivityStopped(Activity stopped) {}
			@Override public void onActivitySaveInstanceState(Activity saved, Bundle state) {}
			@Override public void onActivityDestroyed(Activity destroyed) {}
		});
		recreate();
		// The editor changed, so the keyboard is not restored even though it was visible.
		assertFalse(keyboard().isSoftInputVisible());
	}
}
