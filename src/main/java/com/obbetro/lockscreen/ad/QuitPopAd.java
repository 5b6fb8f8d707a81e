/*
 * Shows a quit-confirmation dialog with an AppConnect banner, through a lazily created singleton.
 * show keeps the dialog so that close can dismiss it later. Confirm finishes the given activity,
 * and cancel only dismisses the dialog.
 */
package com.obbetro.lockscreen.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import cn.waps.AppConnect;

/** The quit popup: a banner with a confirm that closes the activity and a cancel. */
public class QuitPopAd {
	private static QuitPopAd instance = null;
	private AlertDialog dialog = null;

	public static QuitPopAd getInstance() {
		if (instance == null) {
			instance = new QuitPopAd();
		}
		return instance;
	}

	public void show(final Activity activity) {
		LinearLayout adLayout = new LinearLayout(activity);
		AppConnect.getInstance(activity).showBannerAd(activity, adLayout);
		dialog = new AlertDialog.Builder(activity)
				.setTitle("确定退出吗？")
				.setView(adLayout)
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						activity.finish();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * Does nothing if show was never called or the dialog is already gone.
	 */
	public void close() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
