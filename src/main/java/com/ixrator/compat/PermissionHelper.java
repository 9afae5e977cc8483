/*
 * On API 23 and later, requests runtime permissions through the platform. On earlier versions it
 * posts a PermissionCheckTask to the main looper, but only when the activity implements
 * PermissionActivity; otherwise the call does nothing.
 */
package com.ixrator.compat;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.support.compat.content.core.ContextHelper;

public final class PermissionHelper extends ContextHelper
{
	public static void requestPermission(Activity activity, String[] permissions, int requestCode)
	{
    	if (Build.VERSION.SDK_INT >= 23)
        	activity.requestPermissions(permissions, requestCode);
        else if (activity instanceof PermissionActivity)
        	new Handler(Looper.getMainLooper()).post(new PermissionCheckTask(permissions, activity, requestCode));	
	}
}
