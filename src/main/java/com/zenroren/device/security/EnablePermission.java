/*
 * Asks the user for the app's dangerous permissions. onCreate publishes the activity and both
 * status views in static fields and builds one PermissionEntry per dangerous permission that
 * DeviceUtils3 reports, each starting as not granted. It hands the continue and skip buttons a
 * PermissionRequestClickListener with modes 0 and 1. onRequestPermissionsResult handles only
 * request code 1: it updates the status text and passes the first refused permission to
 * PermissionHelper.
 */
package com.zenroren.device.security;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import permission.PermissionHelper;

import app.agentutil.DeviceUtils3;

import app.enrollment.PermissionEntry;
import app.enrollment.PermissionRequestClickListener;

public class EnablePermission extends Activity{
	/**
	 * These fields are static and are set in onCreate, so other code can reach the most recently
	 * created activity and its status views.
	 */
	public static EnablePermission instance;
	public static TextView statusView;
	public static TextView requestStatusView;
	public final ArrayList<PermissionEntry> permissions=new ArrayList<PermissionEntry>();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.instance=this;
		setContentView(R.layout.enablepermission);
		statusView=(TextView)findViewById(R.id.permissionstatus);
		statusView.setText("Tap on CONTINUE button to enable permissions.");
		requestStatusView=(TextView)findViewById(R.id.permissionrequeststatus);
		ArrayList<String> dangerousPermissions=DeviceUtils3.getDangerousPermissions(instance.getPackageManager(), instance.getPackageName());
		for(String perm: dangerousPermissions) {
			PermissionEntry ent=new PermissionEntry();
			ent.permission=perm;
			ent.granted=false;
			permissions.add(ent);
		}
		Button continueButton=(Button)findViewById(R.id.permissioncontinue);
		continueButton.setOnClickListener(new PermissionRequestClickListener(this, 0));
		Button skipButton=(Button)findViewById(R.id.permissionskip);
		skipButton.setOnClickListener(new PermissionRequestClickListener(this, 1));
	}
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		if(requestCode==1){
			Log.i("EnablePermission","Received response for permission request.");
			// Success needs exactly one result, and it must be granted. For example, results
			// {GRANTED, GRANTED} have length 2 and take the failure branch, which reports only
			// permissions[0].
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {Log.i("EnablePermission","Permission Granted");
				statusView.setText("Permission granted successfully!");
			} else {
				statusView.setText("Permission could not be granted!");
				// An interrupted request delivers empty arrays: no permission was refused then.
				if(permissions.length>0) PermissionHelper.onPermissionDenied(this,permissions[0]);
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
