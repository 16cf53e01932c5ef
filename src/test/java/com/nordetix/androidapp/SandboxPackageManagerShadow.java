package com.nordetix.androidapp;

import android.app.ApplicationPackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host arrangement: LocalActivityManager (MainActivity's tabs) asks the package manager for the SDK
 * sandbox's package name, which Robolectric does not answer; a device has one.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SandboxPackageManagerShadow extends ShadowApplicationPackageManager {
	/**
	 * A fixed name answers the call, so the tab host gets a package name.
	 */
	@Implementation
	protected String getSdkSandboxPackageName() {
		return "com.android.sdksandbox";
	}
}
