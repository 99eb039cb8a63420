package com.telledex.androidlib.utils;

/** The same as com.telledex.androidlib.util.AndroidInfo, under the older package name. */
public class AndroidInfo extends com.telledex.androidlib.util.AndroidInfo {
}
