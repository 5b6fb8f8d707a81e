package com.obbetro.lockscreen;

import android.app.admin.DeviceAdminReceiver;

// The device admin that lets MainActivity lock the screen (policy res/xml/device_admin.xml).
public class LockAdminReceiver extends DeviceAdminReceiver {
}
