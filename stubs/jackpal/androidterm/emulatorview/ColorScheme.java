// Stand-in for Android-Terminal-Emulator's jackpal.androidterm.emulatorview.ColorScheme (the emulatorview
// library is served by no registry): foreground and background colour.
package jackpal.androidterm.emulatorview;

public class ColorScheme {
	private final int foreColor, backColor;

	public ColorScheme(int[] scheme) {
		foreColor = scheme[0];
		backColor = scheme[1];
	}

	public int getForeColor() { return foreColor; }
	public int getBackColor() { return backColor; }
}
