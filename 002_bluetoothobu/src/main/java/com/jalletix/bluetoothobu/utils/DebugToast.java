/*
 * Shows a short Toast with the given text on the given context.
 */
package com.jalletix.bluetoothobu.utils;

import android.content.Context;
import android.widget.Toast;

public class DebugToast {

	public static void makeText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
