/*
 * Keeps Windows awake through a kernel32 power request. A single static instance owns the request
 * handle, setting the system-required request when sleep is disabled and clearing it when sleep is
 * enabled. The instance exists only while sleep is disabled.
 */
package org.welrano.common.power;

import ch.tachyon.tunnel.common.utils.Debug;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.platform.win32.WTypes.LPWSTR;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.ULONG;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.win32.StdCallLibrary;

class WindowsPowerManagement {

	/**
	 * Request types are passed as enum ordinals, so the constant order must match the native enum;
	 * PowerRequestSystemRequired is 1.
	 */
	private interface Kernel32
	extends StdCallLibrary {

		HANDLE PowerCreateRequest(REASON_CONTEXT.ByReference powerRequestContext);

		boolean PowerSetRequest(HANDLE powerRequestHandle, int requestType);

		boolean PowerClearRequest(HANDLE powerRequestHandle, int requestType);

		static enum PowerRequestType {
			PowerRequestDisplayRequired, PowerRequestSystemRequired, PowerRequestAwayModeRequired, PowerRequestMaximum
		}
	}

	/**
	 * Mirrors the native REASON_CONTEXT layout; FieldOrder fixes the in-memory order of the three
	 * fields.
	 */
	@FieldOrder({"version", "flags", "simpleReasonString"})
	public static class REASON_CONTEXT
	extends Structure {

		public static class ByReference
		extends REASON_CONTEXT
					implements Structure.ByReference {};

		public ULONG version;

		public DWORD flags;

		public LPWSTR simpleReasonString;

	}

	private static WindowsPowerManagement powerManagement;

	private final Kernel32 kernel32;

	private HANDLE handle = null;

	private WindowsPowerManagement(String reason) {
		// Version 0 with the simple-string flag makes Windows read simpleReasonString as the
		// reason text.
		final ULONG POWER_REQUEST_CONTEXT_VERSION = new ULONG(0);
		final DWORD POWER_REQUEST_CONTEXT_SIMPLE_STRING = new DWORD(0x00000001);
		kernel32 = Native.load("kernel32", Kernel32.class);
		REASON_CONTEXT.ByReference context = new REASON_CONTEXT.ByReference();
		context.version = POWER_REQUEST_CONTEXT_VERSION;
		context.flags = POWER_REQUEST_CONTEXT_SIMPLE_STRING;
		context.simpleReasonString = new LPWSTR(reason);
		handle = kernel32.PowerCreateRequest(context);
		// On failure the native last-error code becomes the exception message.
		if (handle == WinBase.INVALID_HANDLE_VALUE) {
			throw new RuntimeException(Native.getLastError() + "");
		}
	}

	private void preventSleep() {
		if (!kernel32.PowerSetRequest(handle, Kernel32.PowerRequestType.PowerRequestSystemRequired.ordinal())) {
			throw new RuntimeException("PowerSetRequest() failed");
		} else {
			Debug.info("Prevent system sleep");
		}
	}

	private void allowSleep() {
		if (!kernel32.PowerClearRequest(handle, Kernel32.PowerRequestType.PowerRequestSystemRequired.ordinal())) {
			throw new RuntimeException("PowerClearRequest() failed");
		} else {
			Debug.info("Allow system sleep");
		}
	}

	/**
	 * Repeated disable calls keep the first request and its reason; enable drops the instance, so
	 * the next disable creates a new request.
	 */
	public static synchronized void setSleepEnabled(boolean enable, String reason) {
		if (enable) {
			if (powerManagement != null) {
				powerManagement.allowSleep();
			}
			powerManagement = null;
		} else {
			if (powerManagement == null) {
				powerManagement = new WindowsPowerManagement(reason);
				powerManagement.preventSleep();
			}
		}
	}
}
