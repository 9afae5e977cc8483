/*
 * When run, asks the activity's PackageManager about each given permission for the activity's own
 * package. It stores one result per permission, in the same order, in a local array.
 * PermissionHelper posts it to the main thread on platforms below API 23.
 */
package com.ixrator.compat;

import android.app.Activity;
import android.content.pm.PackageManager;

final class PermissionCheckTask implements Runnable
{
	private String[] permissions;
	private Activity activity;
	private int code;
	
	PermissionCheckTask(String[] permissions, Activity activity, int code)
	{
		this.permissions = permissions;
		this.activity = activity;
		this.code = code;
	}

	@Override
	public void run()
	{
		int results[] = new int[permissions.length];
        PackageManager pm = activity.getPackageManager();
        String pkg = activity.getPackageName();
    	for (int i = 0, n = permissions.length; i < n; i++)
    		results[i] = pm.checkPermission(permissions[i], pkg);
	}
}
