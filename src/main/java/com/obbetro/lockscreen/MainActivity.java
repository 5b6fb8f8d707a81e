package com.obbetro.lockscreen;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.obbetro.libs.AudioHelper;
import com.obbetro.libs.SharedPreferencesHelper;
import com.obbetro.libs.ShortCutHelper;

/**
 * The shortcut's target: locks the screen, with the shortcut's sound and a vibration as set, and
 * shows no window. Without device-admin rights it asks the user for them.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferencesHelper.init(this);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(this, LockAdminReceiver.class);
		if (dpm.isAdminActive(admin)) {
			if (SharedPreferencesHelper.getBoolean("voice")) {
				AudioHelper.play(this, getIntent().getStringExtra(ShortCutHelper.EXTRA_AUDIO), false);
			}
			if (SharedPreferencesHelper.getBoolean("vibrate")) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
			}
			dpm.lockNow();
		} else {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.adminExplanation));
			startActivity(intent);
		}
		finish();
	}
}
