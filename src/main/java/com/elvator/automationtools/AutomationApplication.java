/*
 * Runs once per process before any activity is created: it publishes the application as
 * CommonUtils.appContext and initializes the PreferenceHelper singleton, whose getters need init
 * to have run first.
 */
package com.elvator.automationtools;

import android.app.Application;

import com.elvator.common.CommonUtils;
import com.elvator.common.PreferenceHelper;

/**
 * Base application: makes the application context and the preferences available before any
 * activity starts.
 */
public class AutomationApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CommonUtils.appContext = this;
		PreferenceHelper.getInstance().init(this);
	}
}
