// Stand-in for Android-Terminal-Emulator's jackpal.androidterm.emulatorview.EmulatorView (the emulatorview
// library is served by no registry). Shows the session's transcript (its last screenful) in the colour
// scheme and text size set, starts the session at its size, and sends typed keys, IME text and the
// control/fn modifiers to it.
package jackpal.androidterm.emulatorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmulatorView extends View {
	private static final Pattern URL = Pattern.compile("(https?|ftp)://\\S+");

	private final TermSession session;
	private final float density;
	private final Paint paint = new Paint();
	private ColorScheme colorScheme = new ColorScheme(new int[]{0xFFFFFFFF, 0xFF000000});
	private GestureDetector.OnGestureListener extGestureListener;
	private final GestureDetector gestureDetector;
	private boolean useCookedIME, altSendsEsc, mouseTracking, selectingText, controlKeyPressed, fnKeyPressed;
	private int controlKeyCode = -1, fnKeyCode = -1, backKeyCharacter = 0, cursorStyle, cursorBlink;
	private String termType = "screen";
	private int columns = 80, rows = 24;

	public EmulatorView(Context context, TermSession session, DisplayMetrics metrics) {
		super(context);
		this.session = session;
		this.density = metrics.density > 0 ? metrics.density : 1;
		session.view = this;
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setAntiAlias(true);
		setTextSize(10);
		setFocusable(true);
		setFocusableInTouchMode(true);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				requestFocus();
				return extGestureListener != null && extGestureListener.onSingleTapUp(e);
			}
		});
		if (metrics.widthPixels > 0 && metrics.heightPixels > 0) measureGrid(metrics.widthPixels, metrics.heightPixels);
		session.updateSize(columns, rows);
	}

	public void setColorScheme(ColorScheme scheme) {
		colorScheme = scheme;
		invalidate();
	}

	public void setTextSize(int fontSize) {
		paint.setTextSize(fontSize * density);
		if (getWidth() > 0) measureGrid(getWidth(), getHeight());
		invalidate();
	}

	public void setUseCookedIME(boolean useCookedIME) { this.useCookedIME = useCookedIME; }
	public void setAltSendsEsc(boolean flag) { altSendsEsc = flag; }
	public void setTermType(String termType) { this.termType = termType; }
	public void setMouseTracking(boolean flag) { mouseTracking = flag; }
	/**
	 * Returns the setting alone; the library also requires the running program to have turned
	 * mouse reporting on.
	 */
	public boolean isMouseTrackingActive() { return mouseTracking; }
	public void setControlKeyCode(int keyCode) { controlKeyCode = keyCode; }
	public void setFnKeyCode(int keyCode) { fnKeyCode = keyCode; }
	public void setBackKeyCharacter(int keyCode) { backKeyCharacter = keyCode; }
	public void setExtGestureListener(GestureDetector.OnGestureListener listener) { extGestureListener = listener; }
	/**
	 * Stored only: no cursor is ever drawn here, whereas the library draws one in the chosen
	 * style.
	 */
	public void setCursorStyle(int style, int blink) { cursorStyle = style; cursorBlink = blink; }
	public boolean getSelectingText() { return selectingText; }
	/**
	 * Only the flag flips; no text gets selected by touch afterwards, unlike the library.
	 */
	public void toggleSelectingText() { selectingText = !selectingText; }
	public void sendControlKey() { controlKeyPressed = true; }
	public void sendFnKey() { fnKeyPressed = true; }

	// The URL shown at the touched place, or null.
	public String getURLat(float x, float y) {
		String[] lines = screenLines();
		int row = (int) (y / lineHeight()), col = (int) (x / paint.measureText("m"));
		if (row < 0 || row >= lines.length) return null;
		Matcher m = URL.matcher(lines[row]);
		while (m.find())
			if (col >= m.start() && col < m.end()) return m.group();
		return null;
	}

	private float lineHeight() {
		Paint.FontMetrics fm = paint.getFontMetrics();
		float h = fm.descent - fm.ascent;
		return h > 0 ? h : paint.getTextSize() > 0 ? paint.getTextSize() : 1;
	}

	private void measureGrid(int w, int h) {
		float cw = paint.measureText("m");
		columns = Math.max(1, cw > 0 ? (int) (w / cw) : 80);
		rows = Math.max(1, (int) (h / lineHeight()));
	}

	private String[] screenLines() {
		String[] all = session.getTranscriptText().split("\n", -1);
		int from = Math.max(0, all.length - rows);
		String[] lines = new String[all.length - from];
		System.arraycopy(all, from, lines, 0, lines.length);
		return lines;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		measureGrid(w, h);
		session.updateSize(columns, rows);
	}

	/**
	 * Draws plain text in the scheme's single foreground colour, with no per-cell colours,
	 * attributes or cursor as the library renders.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(colorScheme.getBackColor());
		paint.setColor(colorScheme.getForeColor());
		float y = -paint.getFontMetrics().ascent;
		for (String line : screenLines()) {
			canvas.drawText(line, 0, y, paint);
			y += lineHeight();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (extGestureListener != null && gestureDetector.onTouchEvent(event)) return true;
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCheckIsTextEditor() { return true; }

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = useCookedIME ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL;
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				send(text.toString());
				return true;
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == controlKeyCode) { controlKeyPressed = true; return true; }
		if (keyCode == fnKeyCode) { fnKeyPressed = true; return true; }
		if (keyCode == KeyEvent.KEYCODE_BACK && backKeyCharacter > 0) { send(String.valueOf((char) backKeyCharacter)); return true; }
		if (keyCode == KeyEvent.KEYCODE_ENTER) { send("\r"); return true; }
		if (keyCode == KeyEvent.KEYCODE_DEL) { send("\177"); return true; }
		int c = event.getUnicodeChar();
		if (c == 0) return super.onKeyDown(keyCode, event);
		String s = String.valueOf((char) c);
		if (altSendsEsc && event.isAltPressed()) s = "\033" + s;
		send(s);
		return true;
	}

	private void send(String text) {
		if (controlKeyPressed && text.length() == 1) text = String.valueOf((char) (Character.toLowerCase(text.charAt(0)) & 0x1f));
		else if (fnKeyPressed && text.length() == 1) text = fnKey(text.charAt(0));
		controlKeyPressed = fnKeyPressed = false;
		session.write(text);
	}

	// Fn + key as in the library: w/a/s/d arrows, p/n page up/down, 1-9 and 0 F1-F10
	private static String fnKey(char c) {
		switch (Character.toLowerCase(c)) {
			case 'w': return "\033[A";
			case 's': return "\033[B";
			case 'd': return "\033[C";
			case 'a': return "\033[D";
			case 'p': return "\033[5~";
			case 'n': return "\033[6~";
			case '1': return "\033OP";
			case '2': return "\033OQ";
			case '3': return "\033OR";
			case '4': return "\033OS";
			case '5': return "\033[15~";
			case '6': return "\033[17~";
			case '7': return "\033[18~";
			case '8': return "\033[19~";
			case '9': return "\033[20~";
			case '0': return "\033[21~";
			default: return String.valueOf(c);
		}
	}
}
