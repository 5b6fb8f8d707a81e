/*
 * Plays an asset sound through one shared MediaPlayer. Each call releases the previous player,
 * reads the asset's slice of the apk by descriptor, then prepares synchronously and starts. A
 * non-looping player releases itself when it completes, and errors from opening or preparing are
 * only logged.
 */
package com.obbetro.libs;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AudioHelper {
	private static final String TAG = "AudioHelper";
	// Held until it has played, so that a finishing activity does not cut the sound off.
	private static MediaPlayer player = null;

	public static void play(Context ctx, String assetPath, boolean loop) {
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = ctx.getAssets().openFd(assetPath);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setLooping(loop);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// A later call may already have replaced player; clearing it only on a match
					// keeps that newer player.
					if (player == mp) {
						player = null;
					}
				}
			});
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(TAG, "can't play " + assetPath, e);
		}
	}
}
