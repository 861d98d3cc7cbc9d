/*
 * Process-wide statics: an app Context and a shared, insertion-ordered raw LinkedHashMap.
 */
package com.fenritia.cloudsleep.main;

import android.content.Context;

import java.util.LinkedHashMap;

public abstract class AppGlobals {
	public static Context appContext;
	public static final LinkedHashMap registry = new LinkedHashMap();
}
