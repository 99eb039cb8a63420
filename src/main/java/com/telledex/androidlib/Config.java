package com.telledex.androidlib;

/** Settings of the library */
public class Config {

	/** Log what the library does (TaskLoader, PackageUtil). */
	public static boolean VERBOSE = false;
}
