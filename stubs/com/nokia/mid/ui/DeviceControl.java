/*
 * Stand-in for the Nokia UI API's DeviceControl (no registry serves that API). Vibration is a
 * device feature: this plain stand-in does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
	}
}
