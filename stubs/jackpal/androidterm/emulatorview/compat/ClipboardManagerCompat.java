// Stand-in for Android-Terminal-Emulator's jackpal.androidterm.emulatorview.compat.ClipboardManagerCompat
// (the emulatorview library is served by no registry).
package jackpal.androidterm.emulatorview.compat;

/**
 * Lacks the library's setText.
 */
public interface ClipboardManagerCompat {
	CharSequence getText();
	boolean hasText();
}
