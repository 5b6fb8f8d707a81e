package com.obbetro.lockscreen;

public class Constant {
	// Whether this build is for the 360 store, where the app closes without the quit popup.
	public static boolean is360 = false;
}
