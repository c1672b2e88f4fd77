package com.fenbetra.online;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import talvavan.QuadNative;

class QuadSurface extends SurfaceView implements View.OnTouchListener, View.OnKeyListener, SurfaceHolder.Callback {
	// Visible native-editor state. text is kept at UTF-16 offsets; updates are
	// held back during batch edits and reported in Unicode code points, together
	// with the generation last set by native code.
	int textType = 0, textGen = 0;
	final Editable text = Editable.Factory.getInstance().newEditable("");
	int textBatch = 0;
	private boolean restoringEditor;
	private String textSent = null;

	// True while this view's Activity owns the process-global native surface.
	boolean active() { return ((MainActivity) getContext()).ownsGame(); }

	public QuadSurface(Context context) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setOnTouchListener(this);
		setOnKeyListener(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!active()) return;
		Log.i("SAPP", "surfaceCreated");
		QuadNative.surfaceOnSurfaceCreated(holder.getSurface());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (!active()) return;
		Log.i("SAPP", "surfaceDestroyed");
		QuadNative.surfaceOnSurfaceDestroyed(holder.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (!active()) return;
		Log.i("SAPP", "surfaceChanged");
		QuadNative.surfaceOnSurfaceChanged(holder.getSurface(), width, height);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			requestUnbufferedDispatch(InputDevice.SOURCE_TOUCHSCREEN);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!active()) return false;
		QuadNative.surfaceOnTouchTime(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? event.getEventTimeNanos() : event.getEventTime() * 1000000L);
		int count = event.getPointerCount();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < count; i++) QuadNative.surfaceOnTouch(event.getPointerId(i), 0, event.getX(i), event.getY(i));
				break;
			case MotionEvent.ACTION_UP:
				QuadNative.surfaceOnTouch(event.getPointerId(0), 1, event.getX(0), event.getY(0));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int up = event.getActionIndex();
				QuadNative.surfaceOnTouch(event.getPointerId(up), 1, event.getX(up), event.getY(up));
				break;
			case MotionEvent.ACTION_DOWN:
				QuadNative.surfaceOnTouch(event.getPointerId(0), 2, event.getX(0), event.getY(0));
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				int down = event.getActionIndex();
				QuadNative.surfaceOnTouch(event.getPointerId(down), 2, event.getX(down), event.getY(down));
				break;
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < count; i++) QuadNative.surfaceOnTouch(event.getPointerId(i), 3, event.getX(i), event.getY(i));
				break;
		}
		return true;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (!active()) return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode != KeyEvent.KEYCODE_UNKNOWN) QuadNative.surfaceOnKeyDown(keyCode);
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_UNKNOWN) QuadNative.surfaceOnKeyUp(keyCode);
		// While a native editor is open, hardware keys edit the text directly.
		if (textType != 0) { textKey(event); return true; }
		// Characters are sent on ACTION_UP and ACTION_MULTIPLE.
		if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			int code = event.getUnicodeChar();
			// Fall back to the leading character of the key's character string.
			if (code == 0) {
				String chars = event.getCharacters();
				if (chars != null && !chars.isEmpty()) code = chars.codePointAt(0);
			}
			if (code != 0) QuadNative.surfaceOnCharacter(code);
		}
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo info) {
		if (!active()) return null;
		if (textType != 0) {
			info.inputType = textType;
			info.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			info.initialSelStart = Selection.getSelectionStart(text);
			info.initialSelEnd = Selection.getSelectionEnd(text);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.setInitialSurroundingText(text);
			return new QuadInput(this);
		}
		InputConnection inputConnection = super.onCreateInputConnection(info);
		info.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return inputConnection;
	}

	@Override
	public boolean onCheckIsTextEditor() { return textType != 0; }

	// Applies editor state pushed from native code and shows or hides the keyboard
	void textBox(int type, String content, int sel, boolean focus, int gen) {
		if (!active()) return;
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean restart = type != textType;
		if (content != null && !content.contentEquals(text)) {
			BaseInputConnection.removeComposingSpans(text);
			text.replace(0, text.length(), content);
			Selection.setSelection(text, text.length());
			if (focus) restart = true;
		}
		if (sel >= 0) {
			String contentStr = text.toString();
			int index = contentStr.offsetByCodePoints(0, Math.min(sel, contentStr.codePointCount(0, contentStr.length())));
			Selection.setSelection(text, index);
		}
		textType = type; textGen = gen; textBatch = 0; textSent = null;
		if (restart) imm.restartInput(this);
		if (type == 0) { imm.hideSoftInputFromWindow(getWindowToken(), 0); return; }
		if (focus) { requestFocus(); imm.showSoftInput(this, 0); }
		textReport();
	}

	void restoreEditor(MainActivity.EditorState state) {
		restoringEditor = true;
		try {
			textType = state.type; textGen = state.gen;
			text.replace(0, text.length(), state.text);
			if (state.composeStart >= 0 && state.composeEnd > state.composeStart && state.composeEnd <= text.length())
				new QuadInput(this).setComposingRegion(state.composeStart, state.composeEnd);
			Selection.setSelection(text, state.start, state.end);
		} finally { restoringEditor = false; }
	}

	// When we're not in a batch edit, report changed text state to native code
	void textReport() {
		if (!active() || restoringEditor || textType == 0 || textBatch > 0) return;
		int selectionA = Selection.getSelectionStart(text), selectionB = Selection.getSelectionEnd(text);
		int compositionA = BaseInputConnection.getComposingSpanStart(text), compositionB = BaseInputConnection.getComposingSpanEnd(text);
		if (compositionA > compositionB) { int value = compositionA; compositionA = compositionB; compositionB = value; }
		String content = text.toString();
		String guard = content + "\u0000" + selectionA + "," + selectionB + "," + compositionA + "," + compositionB + "," + textGen;
		if (guard.equals(textSent)) return;
		textSent = guard;
		QuadNative.surfaceOnText(content, points(content, selectionA), points(content, selectionB), points(content, compositionA), points(content, compositionB), textGen);
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).updateSelection(this, selectionA, selectionB, compositionA, compositionB);
	}

	// This maps a UTF-16 index into a code point index
	static int points(String content, int offset) { return offset < 0 ? -1 : content.codePointCount(0, Math.min(offset, content.length())); }

	// Edits the text directly from hardware key events.
	void textKey(KeyEvent event) {
		String inserted = null;
		int action = event.getAction();
		if (action == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
			inserted = event.getCharacters();
		} else if (action != KeyEvent.ACTION_DOWN) {
			return;
		}
		int a = Selection.getSelectionStart(text), b = Selection.getSelectionEnd(text);
		if (a < 0 || b < 0) { a = text.length(); b = a; }
		int lo = Math.min(a, b), hi = Math.max(a, b), cursor = b;
		int key = event.getKeyCode();
		if (inserted != null) {
		} else if (key == KeyEvent.KEYCODE_DEL) {
			if (lo == hi && lo > 0) lo = text.toString().offsetByCodePoints(lo, -1);
			inserted = "";
		} else if (key == KeyEvent.KEYCODE_FORWARD_DEL) {
			if (lo == hi && hi < text.length()) hi = text.toString().offsetByCodePoints(hi, 1);
			inserted = "";
		} else if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MOVE_HOME || key == KeyEvent.KEYCODE_MOVE_END) {
			int c = cursor;
			if (key == KeyEvent.KEYCODE_MOVE_HOME) c = 0;
			else if (key == KeyEvent.KEYCODE_MOVE_END) c = text.length();
			else if (key == KeyEvent.KEYCODE_DPAD_LEFT && lo != hi) c = lo;
			else if (key == KeyEvent.KEYCODE_DPAD_RIGHT && lo != hi) c = hi;
			else if (key == KeyEvent.KEYCODE_DPAD_LEFT && cursor > 0) c = text.toString().offsetByCodePoints(cursor, -1);
			else if (key == KeyEvent.KEYCODE_DPAD_RIGHT && cursor < text.length()) c = text.toString().offsetByCodePoints(cursor, 1);
			BaseInputConnection.removeComposingSpans(text);
			Selection.setSelection(text, c);
			textReport();
			return;
		} else {
			int unicode = event.getUnicodeChar(event.getMetaState());
			if (unicode == 0 || (unicode & KeyCharacterMap.COMBINING_ACCENT) != 0 || Character.isISOControl(unicode)) return;
			inserted = new String(Character.toChars(unicode));
		}
		if (inserted != null) {
			BaseInputConnection.removeComposingSpans(text);
			text.replace(lo, hi, inserted);
			Selection.setSelection(text, lo + inserted.length());
			textReport();
		}
	}
	public Surface getNativeSurface() {
		return getHolder().getSurface();
	}
}
