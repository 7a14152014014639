/*
 * Shared helpers for the tests. attach puts a USB device with the PB510's IDs on Robolectric's
 * UsbManager. fingerprintFrame writes a synthetic frame for the pb510.finger property. Recorder
 * implements HelperInterface to collect callbacks and lets the test thread wait for a capture's
 * start and its end.
 */
package com.PB510.Component.FP.BiomSDK;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Test helper: the stand-in scanner on Robolectric's USB bus, a frame for its sensor, and a capture's callbacks. */
class TestScanner {

	static UsbManager usbManager(Context context) {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	static UsbDevice attach(Context context, boolean permission) {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 8457, 30264, 0, 0, 0, "Precision", "PB510", "1.0",
				new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "";
					}
				});
		// The flag sets whether the app holds USB permission. Precision510Test grants it later,
		// which moves InitDevice from -103 to 0.
		shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/** Writes a 256x360 grey frame of ridges around three singularities, on white, and returns its path. */
	static String fingerprintFrame(File folder) throws IOException {
		byte[] frame = new byte[256 * 360];
		double[][] singularities = { { 110, 140, 1 }, { 150, 220, -1 }, { 120, 260, 1 } };
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 256; x++) {
				// Pixels outside the ellipse with half-axes 80 and 120 around (128,180) stay
				// white; for example, corner (0,0) gives 1.6² + 1.5² = 4.81 > 1, so 255. Inside,
				// rings with a 9-pixel period are bent by each singularity's ±1 winding term, and
				// the cosine maps the phase to grey 0 to 254.
				double dx = (x - 128) / 80.0, dy = (y - 180) / 120.0;
				double phase = 2 * Math.PI * Math.hypot(x - 128, y - 180) / 9;
				for (double[] s : singularities)
					phase += s[2] * Math.atan2(y - s[1], x - s[0]);
				frame[y * 256 + x] = (byte) (dx * dx + dy * dy > 1 ? 255 : Math.round(127 + 127 * Math.cos(phase)));
			}
		}
		File file = new File(folder, "finger.raw");
		Files.write(file.toPath(), frame);
		return file.getPath();
	}

	/** One handlerFunction call. */
	static class Callback {
		int code;
		boolean completed;
		byte[] template;
		Bitmap bitmap;
		int nfiq;
	}

	/** Records the callbacks of the captures, one after another. */
	static class Recorder implements HelperInterface {
		final List<Callback> callbacks = new ArrayList<>();
		/**
		 * This latch counts down once only, so awaitFirst waits just for the first callback this
		 * Recorder ever gets.
		 */
		private final CountDownLatch first = new CountDownLatch(1);
		/**
		 * There is one permit per ended capture, so successive awaitLast calls pair with
		 * successive captures, even if a capture ends before the test waits.
		 */
		private final Semaphore ends = new Semaphore(0);
		private Callback last;

		@Override
		public synchronized void handlerFunction(byte[] rawImage, int width, int height, int returnCode, String message,
				boolean bIsImage, byte[] isoTemplate, Bitmap bitmap, int nfiqvalue, int spoofvalue) {
			Callback callback = new Callback();
			callback.code = returnCode;
			callback.completed = bIsImage;
			callback.template = isoTemplate;
			callback.bitmap = bitmap;
			callback.nfiq = spoofvalue; // where FPCapture passes the NFIQ score
			callbacks.add(callback);
			first.countDown();
			// Previews (code 0) and below-threshold frames (-118) leave the capture running. A
			// completed image or any other code is the capture's last callback.
			if (bIsImage || (returnCode != 0 && returnCode != -118)) {
				last = callback;
				ends.release();
			}
		}

		void awaitFirst() throws InterruptedException {
			first.await(30, TimeUnit.SECONDS);
		}

		/** Waits for the next capture's last callback and returns it. */
		Callback awaitLast() throws InterruptedException {
			// This fails after 30 s instead of blocking forever. The synchronized read sees the
			// last callback as it was set under the handler's lock.
			if (!ends.tryAcquire(30, TimeUnit.SECONDS))
				throw new AssertionError("the capture gave no last callback");
			synchronized (this) {
				return last;
			}
		}
	}
}
