/*
 * Receives device-administrator callbacks from Android and only logs them: the admin being enabled
 * or disabled, and lock task mode being entered or left. Each override calls the
 * DeviceAdminReceiver implementation first and then writes a debug line, adding no other behavior.
 */
package com.mivonia.velnonor.client.device;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;

public class ClientDeviceAdmin extends DeviceAdminReceiver {

	private final static AsyncLogger log = LoggerConfig.getLogger(DeviceAdminReceiver.class);

	@Override
	public void onEnabled(Context context, Intent intent) {
		super.onEnabled(context, intent);
		log.debug("Device administrator enabled");
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		super.onDisabled(context, intent);
		log.debug("Device administrator disabled");
	}

	@Override
	public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
		super.onLockTaskModeEntering(context, intent, pkg);
		log.debug("Lock task mode entered");
	}

	@Override
	public void onLockTaskModeExiting(Context context, Intent intent) {
		super.onLockTaskModeExiting(context, intent);
		log.debug("Lock task mode exited");
	}

}
