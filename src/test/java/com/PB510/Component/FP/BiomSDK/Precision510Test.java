/*
 * Checks Precision510's device lifecycle against the scanner that TestScanner.attach adds:
 * detection by USB IDs, InitDevice and UnInitDevice codes, serial reads and logging. The scanner's
 * memory comes from pb510.* system properties. tearDown clears them, closes the device and turns
 * logging off, because the properties and the log flag are JVM-wide.
 */
package com.PB510.Component.FP.BiomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Finding, opening, reading and closing the stand-in scanner through Precision510. */
@RunWith(RobolectricTestRunner.class)
public class Precision510Test {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Precision510 precision = new Precision510(new TestScanner.Recorder(), context);

	@After
	public void tearDown() {
		precision.UnInitDevice();
		precision.EnableLog(0);
		System.clearProperty("pb510.firmware");
		System.clearProperty("pb510.serial");
		System.clearProperty("pb510.usersn");
	}

	@Test
	public void findsTheScannerOnlyWhenAttached() {
		// With nothing attached the ID reads 0. After attaching, it gives the product and vendor
		// IDs that attach sets.
		assertFalse(precision.fpCapture.IsScannerConnected());
		assertEquals(0, precision.GetAttachedDeviceID());

		TestScanner.attach(context, true);
		assertTrue(precision.fpCapture.IsScannerConnected());
		assertEquals(30264, precision.GetAttachedDeviceID());
		assertEquals(8457, precision.GetAttachedDeviceVendorID());
	}

	@Test
	public void initDeviceNeedsAnAttachedScannerWithPermission() {
		// The order matters: -101 with no scanner, -103 without permission, 0 once permission is
		// granted, and -104 for a second InitDevice.
		assertEquals(-101, precision.InitDevice(0));

		UsbDevice device = TestScanner.attach(context, false);
		assertEquals(-103, precision.InitDevice(0));
		TestScanner.usbManager(context).grantPermission(device);
		assertEquals(0, precision.InitDevice(0));
		assertEquals(-104, precision.InitDevice(0));
	}

	@Test
	public void unInitDeviceClosesOnlyAnInitialisedScanner() {
		TestScanner.attach(context, true);
		// -105 means no initialised device, both before InitDevice and after UnInitDevice has
		// already closed it.
		assertEquals(-105, precision.UnInitDevice());
		assertEquals(0, precision.InitDevice(0));
		assertEquals(0, precision.UnInitDevice());
		assertEquals(-105, precision.UnInitDevice());
	}

	@Test
	public void initDeviceRefusesATelecoScannerAndLeavesItUninitialised() {
		// This user serial makes InitDevice refuse with -120 and leaves the device closed.
		System.setProperty("pb510.usersn", "TELECOM-0001");
		TestScanner.attach(context, true);
		assertEquals(-120, precision.InitDevice(0));
		assertNull(precision.getserialnumber());
		assertEquals(-105, precision.UnInitDevice());
	}

	@Test
	public void getserialnumberReadsBothFirmwareLayouts() {
		System.setProperty("pb510.serial", "PB510A0123456789WXYZ");
		TestScanner.attach(context, true);
		// Before InitDevice the serial is null. OTG_KEY serves part 0 as the last 12 bytes, part 1
		// as all 20 and the PCBA part as the first 8, so both firmware values must give the same
		// 20 characters.
		assertNull(precision.getserialnumber());
		assertEquals(0, precision.InitDevice(0));

		System.setProperty("pb510.firmware", "1.10");
		assertEquals("PB510A0123456789WXYZ", precision.getserialnumber());
		System.setProperty("pb510.firmware", "1.20");
		assertEquals("PB510A0123456789WXYZ", precision.getserialnumber());
	}

	@Test
	public void logReachesAndroidLogOnlyWhileEnabled() {
		precision.GetAttachedDeviceID();
		assertTrue(ShadowLog.getLogsForTag("BiomSDK").isEmpty());

		precision.EnableLog(1);
		precision.GetAttachedDeviceID();
		assertFalse(ShadowLog.getLogsForTag("BiomSDK").isEmpty());
	}
}
