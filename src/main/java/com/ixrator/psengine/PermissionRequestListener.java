/*
 * On a dialog click, requests WRITE_EXTERNAL_STORAGE through PermissionHelper with request code 0
 * when the activity reports broken external storage and the permission is not granted; otherwise
 * the request carries an empty array. permissionPending is set true before the request is made.
 */
package com.ixrator.psengine;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.ixrator.compat.PermissionHelper;

// Requests the storage permission when the dialog button is pressed
final class PermissionRequestListener implements DialogInterface.OnClickListener {
	private PSEngine activity;
	PermissionRequestListener(PSEngine activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.permissionPending = false;
		// The same condition sizes and fills the array, so it holds either that one permission or
		// nothing.
		String[] permissions = new String[activity.isExternalStorageBroken() && com.support.compat.content.core.ContextHelper.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ? 1 : 0];
		if (activity.isExternalStorageBroken() && com.support.compat.content.core.ContextHelper.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		activity.permissionPending = true;
		PermissionHelper.requestPermission(activity, permissions, 0);
	}
}
