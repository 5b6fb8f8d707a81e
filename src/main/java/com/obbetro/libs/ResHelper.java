package com.obbetro.libs;

import android.content.Context;

public class ResHelper {
	// The id of the app's resource of that type ("drawable", "string", ...) and name, 0 if none.
	public static int getResIDByName(Context ctx, String type, String name) {
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}
}
