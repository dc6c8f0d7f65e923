/*
 * Holds at most one macOS sleep-prevention assertion in a static id. It creates the assertion when
 * prevention is requested and releases it when it is not, and zero means no assertion is held.
 */
package org.welrano.common.power;

import ch.tachyon.tunnel.common.utils.Debug;

import com.sun.jna.platform.mac.CoreFoundation.CFStringRef;
import com.sun.jna.ptr.IntByReference;

class ApplePowerManagement {

	private static int sleepPreventionAssertionId = 0;

	public static void updateSleepPrevention(boolean enableSleepPrevention, String reason) {
		if (enableSleepPrevention) {
			// Repeated enable calls while an assertion is held do nothing, so the reason from the
			// first call stays in effect.
			if (sleepPreventionAssertionId == 0) {
				// create a reference to a IOPMAssertionID value
				IntByReference assertionID = new IntByReference(0);
				CFStringRef reasonRef = CFStringRef.createCFString(reason);

				int status = AppleIOKit.INSTANCE.IOPMAssertionCreateWithName(
					AppleIOKit.kIOPMAssertPreventUserIdleSystemSleep,
					AppleIOKit.kIOPMAssertionLevelOn, reasonRef, assertionID );
				if (status == AppleIOKit.kIOReturnSuccess) {
					sleepPreventionAssertionId = assertionID.getValue();
					Debug.info("System sleep prevention enabled");
				} else {
					Debug.warn("IOPMAssertionCreateWithName returned {0}", status);
				}
			}
		}
		else if (sleepPreventionAssertionId != 0) {
			int status = AppleIOKit.INSTANCE.IOPMAssertionRelease(sleepPreventionAssertionId);
			if(status == AppleIOKit.kIOReturnSuccess) {
				Debug.info("System sleep prevention disabled");
			} else {
				Debug.warn("IOPMAssertionRelease returned {0}", status);
			}
			// Cleared even when the release fails, so the next enable creates a fresh assertion.
			sleepPreventionAssertionId = 0;
		}
	}
}
