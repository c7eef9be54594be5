// Stand-in for Android-Terminal-Emulator's jackpal.androidterm.emulatorview.TermSession (the emulatorview
// library is served by no registry). Carries a process's terminal streams: write() sends input to the
// process; once initializeEmulator runs, a reader thread takes the process's output into the transcript
// (escape sequences dropped, backspace and carriage return applied) and asks the attached view to redraw.
// At the end of the output the session finishes, as in the library.
package jackpal.androidterm.emulatorview;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public class TermSession {
	private OutputStream termOut;
	private InputStream termIn;
	private String title;
	private ColorScheme colorScheme;
	private boolean utf8Mode;
	private final StringBuilder transcript = new StringBuilder();
	private int lineStart = 0, column = 0;
	private volatile boolean running = false;
	private Thread reader;
	EmulatorView view;

	public void setTermOut(OutputStream termOut) { this.termOut = termOut; }
	public void setTermIn(InputStream termIn) { this.termIn = termIn; }
	public void setTitle(String title) { this.title = title; }
	public String getTitle() { return title; }
	public void setColorScheme(ColorScheme scheme) { this.colorScheme = scheme; }
	public ColorScheme getColorScheme() { return colorScheme; }
	public void setDefaultUTF8Mode(boolean utf8ByDefault) { this.utf8Mode = utf8ByDefault; }
	public boolean isRunning() { return running; }

	public void write(String data) {
		byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] data, int offset, int count) {
		try {
			if (termOut != null) {
				termOut.write(data, offset, count);
				termOut.flush();
			}
		} catch (IOException e) {
		}
	}

	public void initializeEmulator(int columns, int rows) {
		if (reader != null || termIn == null) return;
		final Reader in = new InputStreamReader(termIn, Charset.forName(utf8Mode ? "UTF-8" : "ISO-8859-1"));
		running = true;
		reader = new Thread("TermSession reader") {
			@Override
			public void run() {
				char[] buffer = new char[4096];
				int n;
				try {
					while ((n = in.read(buffer)) != -1) {
						append(buffer, n);
						if (view != null) view.postInvalidate();
					}
				} catch (IOException e) {
				}
				running = false;
				finish();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public void updateSize(int columns, int rows) {
		// Columns and rows are ignored: this only starts the reader once, while the library
		// resizes its emulator screen to them.
		initializeEmulator(columns, rows);
	}

	public String getTranscriptText() {
		synchronized (transcript) {
			return transcript.toString();
		}
	}

	public void reset() {
		synchronized (transcript) {
			transcript.setLength(0);
			lineStart = column = 0;
		}
		if (view != null) view.postInvalidate();
	}

	public void finish() {
		running = false;
		try {
			if (termOut != null) termOut.close();
		} catch (IOException e) {
		}
	}

	// 0 = text, 1 = after ESC, 2 = in a CSI sequence, 3 = in an OSC string
	private int escapeState = 0;

	private void append(char[] chars, int n) {
		synchronized (transcript) {
			for (int i = 0; i < n; i++) {
				char c = chars[i];
				if (escapeState == 1) {
					escapeState = c == '[' ? 2 : c == ']' ? 3 : 0;
				} else if (escapeState == 2) {
					if (c >= 0x40 && c <= 0x7e) escapeState = 0;
				} else if (escapeState == 3) {
					if (c == 7 || c == 0x1b) escapeState = c == 0x1b ? 1 : 0;
				} else if (c == 0x1b) {
					escapeState = 1;
				} else if (c == '\n') {
					transcript.append('\n');
					lineStart = transcript.length();
					column = 0;
				} else if (c == '\r') {
					column = 0;
				} else if (c == '\b') {
					if (column > 0) column--;
				} else if (c == '\t' || c >= 0x20) {
					// No wrapping at the column count: a line longer than the screen stays one
					// transcript line, where the library's emulator wraps it.
					int at = lineStart + column;
					if (at < transcript.length()) transcript.setCharAt(at, c);
					else transcript.append(c);
					column++;
				}
			}
		}
	}
}
