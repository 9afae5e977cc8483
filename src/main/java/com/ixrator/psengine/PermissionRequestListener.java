package com.ixrator.psengine;

import android.content.DialogInterface;

import com.ixrator.compat.PermissionHelper;

// Requests the storage permission when the dialog button is pressed
final class PermissionRequestListener implements DialogInterface.OnClickListener {
	private PSEngine engine;
	PermissionRequestListener(PSEngine engine) {
		this.engine = engine;
	}
	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
		PSEngine activity = engine;
		activity.permissionPending = false;
		String[] permissions = new String[activity.isExternalStorageBroken() && com.support.compat.content.core.ContextHelper.checkPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 ? 1 : 0];
		if (activity.isExternalStorageBroken() && com.support.compat.content.core.ContextHelper.checkPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
			permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
		activity.permissionPending = true;
		PermissionHelper.requestPermission(activity, permissions, 0);
	}
}
