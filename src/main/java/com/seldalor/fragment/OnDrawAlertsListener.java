/*
 * Callback with one method, onDrawAlerts, which takes no arguments and returns nothing.
 */
package com.seldalor.fragment;

public interface OnDrawAlertsListener {
	public void onDrawAlerts();
}
