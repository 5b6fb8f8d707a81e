package com.obbetro.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

public class ShortCutHelper {
	// The extra of the shortcut's intent that carries the asset path of its sound.
	public static final String EXTRA_AUDIO = "audioPath";

	// Pins a home-screen shortcut that opens className with audioPath.
	public static void createSystemSwitcherShortCut(Context ctx, String className,
			int iconResID, String name, String audioPath) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(ctx.getPackageName(), className));
		intent.putExtra(EXTRA_AUDIO, audioPath);
		ShortcutInfo info = new ShortcutInfo.Builder(ctx, name + "_" + iconResID + "_" + audioPath)
				.setShortLabel(name)
				.setIcon(Icon.createWithResource(ctx, iconResID))
				.setIntent(intent)
				.build();
		ctx.getSystemService(ShortcutManager.class).requestPinShortcut(info, null);
	}
}
