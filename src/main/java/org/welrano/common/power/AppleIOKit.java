/*
 * JNA binding to the macOS IOKit library for creating and releasing power-management assertions,
 * with the assertion type names, levels and success code these calls use.
 */
package org.welrano.common.power;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef;
import com.sun.jna.ptr.IntByReference;

interface AppleIOKit
extends Library {

	AppleIOKit INSTANCE = Native.load("IOKit", AppleIOKit.class);

	CFStringRef kIOPMAssertPreventUserIdleSystemSleep =	CFStringRef.createCFString("PreventUserIdleSystemSleep");

	CFStringRef kIOPMAssertPreventUserIdleDisplaySleep = CFStringRef.createCFString("PreventUserIdleDisplaySleep");

	int kIOReturnSuccess = 0;

	int kIOPMAssertionLevelOff = 0;

	int kIOPMAssertionLevelOn = 255;

	/**
	 * Writes the new assertion's id into id and returns kIOReturnSuccess when it succeeds.
	 */
	int IOPMAssertionCreateWithName(CFStringRef assertionType, int assertionLevel, CFStringRef jobName, IntByReference id);

    int IOPMAssertionRelease(int id);
}
