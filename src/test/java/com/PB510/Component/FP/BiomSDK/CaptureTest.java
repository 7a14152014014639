/*
 * Drives whole captures through Precision510 against the scanner that TestScanner.attach puts on
 * Robolectric's USB bus, and checks the callbacks a TestScanner.Recorder collects. A typical test
 * attaches the scanner, may put a generated fingerprint frame on the sensor through the
 * pb510.finger property, initialises the device, starts a capture and waits for that capture's
 * last callback. tearDown closes the device and lifts the finger, so nothing carries into the next
 * test.
 */
package com.PB510.Component.FP.BiomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;

import com.PB510.Component.FP.BiomSDK.TestScanner.Callback;
import com.PB510.Component.FP.BiomSDK.TestScanner.Recorder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Captures through Precision510 on the stand-in scanner and the native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final Recorder recorder = new Recorder();
	private final Precision510 precision = new Precision510(recorder, context);
	private UsbDevice device;

	/**
	 * Set the property before InitDevice, because the sensor reads pb510.finger each time it takes
	 * an image. Without the property it gives an all-white frame.
	 */
	private void initWithFinger(boolean finger) throws Exception {
		if (finger)
			System.setProperty("pb510.finger", TestScanner.fingerprintFrame(folder.getRoot()));
		device = TestScanner.attach(context, true);
		assertEquals(0, precision.InitDevice(0));
	}

	@After
	public void tearDown() {
		// This runs even when a test never initialised the device, and the -105 returned then is
		// ignored. The property is JVM-wide, so clearing it keeps a finger from leaking into later
		// tests.
		precision.UnInitDevice();
		System.clearProperty("pb510.finger");
	}

	/**
	 * A completed capture has code 0, an ISO template starting with FMR, a 256x360 bitmap and an
	 * NFIQ score of at least 50, which the generated frame reaches.
	 */
	private static void assertCompleted(Callback last) {
		assertTrue(last.completed);
		assertEquals(0, last.code);
		assertEquals("FMR", new String(last.template, 0, 3));
		assertEquals(256, last.bitmap.getWidth());
		assertEquals(360, last.bitmap.getHeight());
		assertTrue(last.nfiq >= 50);
	}

	@Test
	public void capturesAFingerprintAfterPreviews() throws Exception {
		initWithFinger(true);
		precision.setcapturethreshold(50);
		precision.SetCaptureTimeout(10);
		precision.BeginCapture();

		assertCompleted(recorder.awaitLast());
		// The first recorded callback is a preview: code 0, not completed, but already carrying a
		// bitmap.
		Callback preview = recorder.callbacks.get(0);
		assertEquals(0, preview.code);
		assertFalse(preview.completed);
		assertEquals(256, preview.bitmap.getWidth());
	}

	@Test
	public void anUnreachableThresholdGivesMinus118AndTheCaptureGoesOn() throws Exception {
		initWithFinger(true);
		precision.setcapturethreshold(100);
		precision.SetCaptureTimeout(3);
		precision.BeginCapture();

		// With threshold 100 no frame qualifies. Each one is reported as -118 while the capture
		// keeps running, until the 3 s timeout ends it with -108.
		assertEquals(-108, recorder.awaitLast().code);
		assertTrue(recorder.callbacks.stream().filter(c -> c.code == -118).count() >= 2);
	}

	@Test
	public void noFingerTimesOut() throws Exception {
		initWithFinger(false);
		precision.SetCaptureTimeout(1);
		long start = System.currentTimeMillis();
		precision.BeginCapture();

		assertEquals(-108, recorder.awaitLast().code);
		// The timeout counts in seconds.
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	public void removingTheScannerEndsTheCapture() throws Exception {
		initWithFinger(false);
		precision.BeginCapture();
		// Waiting for the first callback makes sure the capture loop is running before the scanner
		// disappears.
		recorder.awaitFirst();
		shadowOf(TestScanner.usbManager(context)).removeUsbDevice(device);

		assertEquals(-101, recorder.awaitLast().code);
	}

	@Test
	public void beginCaptureBeforeInitDeviceFails() throws Exception {
		TestScanner.attach(context, true);
		// The scanner is attached with permission but never initialised. The -106 comes through
		// the callback, not as a return value.
		precision.BeginCapture();

		assertEquals(-106, recorder.awaitLast().code);
	}

	@Test
	public void captureImageRejectsATimeoutBelowZeroAndAThresholdOver100() throws Exception {
		// This calls fpCapture directly, without InitDevice. Each bad argument ends its capture
		// with its own code, and the semaphore lets the two ends be awaited in order.
		precision.fpCapture.CaptureImage(-1, 50);
		assertEquals(-116, recorder.awaitLast().code);
		precision.fpCapture.CaptureImage(10, 101);
		assertEquals(-115, recorder.awaitLast().code);
	}

	@Test
	public void forceCaptureStopsARunningCapture() throws Exception {
		// With no capture running, StopCapture returns -105 directly.
		assertEquals(-105, precision.fpCapture.StopCapture());
		initWithFinger(false);
		precision.BeginCapture();
		recorder.awaitFirst();
		precision.ForceCapture();

		assertEquals(-119, recorder.awaitLast().code);
	}

	@Test
	public void getImageExtractsTheBlankFrame() throws Exception {
		initWithFinger(false);
		precision.BeginCapture();
		recorder.awaitFirst();
		// With no finger, GetImage works on the all-white frame and reports -110.
		precision.GetImage();

		assertEquals(-110, recorder.awaitLast().code);
	}

	@Test
	public void rawToBitmapMakesOpaqueGreyPixels() {
		// Bytes are read unsigned and laid out row by row, so index 2, (byte) 200, lands at (0,1)
		// as rgb(200,200,200).
		Bitmap bitmap = precision.fpCapture.RawToBitmap(new byte[] { 0, 127, (byte) 200, (byte) 255 }, 2, 2);

		assertEquals(Color.rgb(0, 0, 0), bitmap.getPixel(0, 0));
		assertEquals(Color.rgb(127, 127, 127), bitmap.getPixel(1, 0));
		assertEquals(Color.rgb(200, 200, 200), bitmap.getPixel(0, 1));
		assertEquals(Color.rgb(255, 255, 255), bitmap.getPixel(1, 1));
	}

	@Test
	public void twoCapturesInARowBothComplete() throws Exception {
		initWithFinger(true);
		precision.setcapturethreshold(50);
		// Each capture releases its own permit, so the second awaitLast can't return the first
		// capture's result.
		precision.BeginCapture();
		assertCompleted(recorder.awaitLast());
		precision.BeginCapture();
		assertCompleted(recorder.awaitLast());
	}

	@Test
	public void aCaptureCompletesAfterOneEndedEarlyAndOutlivedItsTimeout() throws Exception {
		initWithFinger(false);
		precision.SetCaptureTimeout(3);
		precision.BeginCapture();
		recorder.awaitFirst();
		precision.GetImage();
		assertEquals(-110, recorder.awaitLast().code);
		// Sleeping past the first capture's 3 s timeout before the next begins checks that the
		// ended capture doesn't stop a new one from completing.
		Thread.sleep(3500);

		System.setProperty("pb510.finger", TestScanner.fingerprintFrame(folder.getRoot()));
		precision.setcapturethreshold(50);
		precision.SetCaptureTimeout(10);
		precision.BeginCapture();
		assertCompleted(recorder.awaitLast());
	}

	@Test
	public void unInitDeviceOnTheCompletedCallbackLeavesItTheLast() throws Exception {
		// A one-element array lets the anonymous Recorder reach the Precision510 that is built
		// after it.
		Precision510[] app = new Precision510[1];
		Recorder closing = new Recorder() {
			@Override
			public synchronized void handlerFunction(byte[] rawImage, int width, int height, int returnCode, String message,
					boolean bIsImage, byte[] isoTemplate, Bitmap bitmap, int nfiqvalue, int spoofvalue) {
				super.handlerFunction(rawImage, width, height, returnCode, message, bIsImage, isoTemplate, bitmap, nfiqvalue, spoofvalue);
				// This closes the device from inside the completed callback. The sleep below gives
				// any later callback time to arrive, and the test requires that none did.
				if (bIsImage)
					app[0].UnInitDevice();
			}
		};
		app[0] = new Precision510(closing, context);
		System.setProperty("pb510.finger", TestScanner.fingerprintFrame(folder.getRoot()));
		TestScanner.attach(context, true);
		assertEquals(0, app[0].InitDevice(0));
		app[0].setcapturethreshold(50);
		app[0].BeginCapture();
		assertCompleted(closing.awaitLast());
		Thread.sleep(1000);
		assertTrue(closing.callbacks.get(closing.callbacks.size() - 1).completed);
	}
}
