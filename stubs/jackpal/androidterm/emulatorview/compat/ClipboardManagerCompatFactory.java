// Stand-in for Android-Terminal-Emulator's jackpal.androidterm.emulatorview.compat.ClipboardManagerCompatFactory
// (the emulatorview library is served by no registry): the system clipboard.
package jackpal.androidterm.emulatorview.compat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardManagerCompatFactory {
	public static ClipboardManagerCompat getManager(Context context) {
		final ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		return new ClipboardManagerCompat() {
			@Override
			public CharSequence getText() {
				ClipData data = clip.getPrimaryClip();
				return data == null || data.getItemCount() == 0 ? null : data.getItemAt(0).getText();
			}

			@Override
			public boolean hasText() {
				return clip.hasPrimaryClip() && getText() != null;
			}
		};
	}
}
