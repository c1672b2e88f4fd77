/*
 * Lets the input method edit the surface's shared Editable: BaseInputConnection performs each
 * edit, then textReport forwards the new text, selection and composition to native code. Nested
 * batch edits are counted in the view's textBatch so reporting waits for the outermost batch to
 * end.
 */
package com.fenbetra.online;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import talvavan.QuadNative;

class QuadInput extends BaseInputConnection {
	private final QuadSurface view;

	QuadInput(QuadSurface view) {
		// True makes the base class act as a full editor over the Editable returned by
		// getEditable.
		super(view, true);
		this.view = view;
	}
	@Override public Editable getEditable() { return view.text; }

	@Override
	public boolean beginBatchEdit() { view.textBatch++; return true; }

	@Override
	public boolean endBatchEdit() {
		// The guard keeps an unmatched end from making the count negative.
		if (view.textBatch > 0) view.textBatch--;
		// textReport does nothing until the count reaches 0, so only the outermost end reports.
		view.textReport();
		return view.textBatch > 0;
	}

	@Override
	public boolean commitText(CharSequence text, int cursor) {
		boolean result = super.commitText(text, cursor);
		view.textReport();
		return result;
	}

	@Override
	public boolean setComposingText(CharSequence text, int cursor) {
		boolean result = super.setComposingText(text, cursor);
		view.textReport();
		return result;
	}

	@Override
	public boolean setComposingRegion(int start, int end) {
		boolean result = super.setComposingRegion(start, end);
		view.textReport();
		return result;
	}

	@Override
	public boolean finishComposingText() {
		boolean result = super.finishComposingText();
		view.textReport();
		return result;
	}

	@Override
	public boolean deleteSurroundingText(int before, int after) {
		boolean result = super.deleteSurroundingText(before, after);
		view.textReport();
		return result;
	}

	@Override
	public boolean deleteSurroundingTextInCodePoints(int before, int after) {
		boolean result = super.deleteSurroundingTextInCodePoints(before, after);
		view.textReport();
		return result;
	}

	@Override
	public boolean setSelection(int start, int end) {
		boolean result = super.setSelection(start, end);
		view.textReport();
		return result;
	}

	@Override
	public boolean performEditorAction(int actionCode) {
		// The editor action (Done) becomes an Enter press for native code; non-owners decline it.
		if (!view.active()) return false;
		QuadNative.surfaceOnKeyDown(KeyEvent.KEYCODE_ENTER);
		QuadNative.surfaceOnKeyUp(KeyEvent.KEYCODE_ENTER);
		return true;
	}

	@Override
	public void closeConnection() {
		super.closeConnection();
		// Reset so a connection closed mid-batch cannot leave later reports blocked.
		view.textBatch = 0;
	}
}
