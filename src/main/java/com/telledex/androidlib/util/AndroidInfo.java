package com.telledex.androidlib.util;

import android.os.Build;

/**
 * Names of the device. getManufacturer, getProduct and getModel are inherited from
 * jp.zensatec.libebook.book.util.AndroidInfo, so the app and the library report the same values.
 */
public class AndroidInfo extends jp.zensatec.libebook.book.util.AndroidInfo {

	/** The device and OS, one "name:[value]" per line, for the debug screens (EnvIDViewer). */
	public static String getDeviceInfo() {
		return "Manufacturer:[" + getManufacturer() + "]\n"
				+ "Brand:[" + getBrand() + "]\n"
				+ "Model:[" + getModel() + "]\n"
				+ "Product:[" + getProduct() + "]\n"
				+ "Device:[" + Build.DEVICE + "]\n"
				+ "Android:[" + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")]";
	}
}
