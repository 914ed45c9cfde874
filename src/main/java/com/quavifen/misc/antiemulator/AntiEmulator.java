/*
 * Decides whether the device looks like an emulator. It runs four checks in order and stops at the
 * first hit: Build fields, system properties read by reflection, known file paths and, unless
 * turned off with setCheckTelephony, telephony values. detect runs the checks on a new thread and
 * calls the listener on that thread, so a listener that touches views must switch to the main
 * thread itself. Instances come from with, which keeps only the application context.
 */
package com.quavifen.misc.antiemulator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Tells whether the app runs on an emulator, from the build fields, the emulator system
 * properties and files and, when enabled, the telephony values. The result is reported on a
 * background thread.
 */
public class AntiEmulator {

	public interface OnEmulatorDetectorListener {
		void onResult(boolean isEmulator);
	}

	/**
	 * Each entry is a property name and a value to look for; a null value means any non-empty
	 * value for the property counts as a hit.
	 */
	private static final AntiEmulatorProperty[] PROPERTIES = {
			new AntiEmulatorProperty("init.svc.qemud", null),
			new AntiEmulatorProperty("init.svc.qemu-props", null),
			new AntiEmulatorProperty("qemu.sf.fake_camera", null),
			new AntiEmulatorProperty("ro.kernel.qemu", "1"),
			new AntiEmulatorProperty("ro.hardware", "goldfish"),
			new AntiEmulatorProperty("ro.hardware", "ranchu"),
			new AntiEmulatorProperty("ro.product.device", "generic"),
			new AntiEmulatorProperty("ro.product.model", "sdk"),
			new AntiEmulatorProperty("ro.product.name", "sdk"),
	};

	private static final String[] FILES = {
			"/dev/socket/qemud",
			"/dev/qemu_pipe",
			"/system/lib/libc_malloc_debug_qemu.so",
			"/sys/qemu_trace",
			"/system/bin/qemu-props",
			"/dev/socket/genyd",
			"/dev/socket/baseband_genyd",
	};

	private static final String[] DEVICE_IDS = {"000000000000000", "e21833235b6eef10", "012345678912345"};

	private final Context context;
	private boolean checkTelephony = true;

	private AntiEmulator(Context context) {
		// Keeping the application context means an activity passed in is not held by the
		// background thread.
		this.context = context.getApplicationContext();
	}

	public static AntiEmulator with(Context context) {
		return new AntiEmulator(context);
	}

	public AntiEmulator setCheckTelephony(boolean checkTelephony) {
		this.checkTelephony = checkTelephony;
		return this;
	}

	public void detect(final OnEmulatorDetectorListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onResult(isEmulator());
			}
		}).start();
	}

	private boolean isEmulator() {
		return checkBuild() || checkProperties() || checkFiles() || (checkTelephony && checkTelephonyValues());
	}

	private boolean checkBuild() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
				|| Build.HARDWARE.contains("vbox86") || Build.PRODUCT.contains("sdk")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
	}

	private boolean checkProperties() {
		for (AntiEmulatorProperty property : PROPERTIES) {
			String value = getProperty(property.name);
			// A property that is unset comes back empty, or null if reflection fails; either way
			// it is skipped rather than counted.
			if (value == null || value.isEmpty()) {
				continue;
			}
			// The match is by substring, so any property value that contains the value looked for
			// counts.
			if (property.seek_value == null || value.contains(property.seek_value)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkFiles() {
		for (String path : FILES) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	private boolean checkTelephonyValues() {
		// Any exception, such as a SecurityException when the phone permission is missing, makes
		// this check report no emulator.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if ("android".equalsIgnoreCase(tm.getNetworkOperatorName())) {
				return true;
			}
			String number = tm.getLine1Number();
			String deviceId = tm.getDeviceId();
			if (number != null && number.startsWith("155552155")) {
				return true;
			}
			for (String id : DEVICE_IDS) {
				if (id.equals(deviceId)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Without the phone permission these values cannot be read.
		}
		return false;
	}

	private static String getProperty(String name) {
		try {
			// SystemProperties is a hidden platform class, so it is reached by reflection; any
			// failure returns null.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			return (String) get.invoke(null, name);
		} catch (Exception e) {
			return null;
		}
	}
}
