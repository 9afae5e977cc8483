/*
 * Static helpers: checkPermission checks a permission for the current process's own pid and uid,
 * and getDeviceId returns the build serial.
 */
package com.support.compat.content.core;

import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ContextHelper
{
	public static int checkPermission(Context context, String permission)
	{
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static String getDeviceId()
	{
		return Build.SERIAL;
	}
}
