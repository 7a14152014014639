import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.PB510.Component.FP.BiomSDK.HelperInterface;
import com.PB510.Component.FP.BiomSDK.Precision510;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: one fingerprint capture with the SDK, on Robolectric and the stand-in scanner (stubs/).
 * Run it with: mvn -B test -Dtest=CaptureExample -Dpb510.finger=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

	/**
	 * Runs on the JUnit thread, while the SDK delivers the callbacks on its own thread, so the
	 * latch below bridges the two.
	 */
	@Test
	public void capture() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();

		// The host's part: the scanner plugged in, and the user's USB permission given.
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// 8457 and 30264 are the vendor and product IDs that GetAttachedDeviceVendorID and
		// GetAttachedDeviceID report for this device.
		UsbDevice scanner = new UsbDevice.Builder("/dev/bus/usb/001/002", 8457, 30264, 0, 0, 0, "Precision", "PB510", "1.0",
				new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "";
					}
				});
		// true grants the USB permission up front; without it InitDevice returns -103.
		shadowOf(usbManager).addOrUpdateUsbDevice(scanner, true);

		// The app's part. FPCapture passes the frame quality ninth and the NFIQ score tenth.
		CountDownLatch lastCallback = new CountDownLatch(1);
		HelperInterface helper = (rawImage, width, height, code, message, completed, template, bitmap, quality, nfiq) -> {
			System.out.println("callback: code " + code + " \"" + message + "\", completed " + completed
					+ ", template " + (template == null ? "none" : template.length + " bytes")
					+ ", bitmap " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight())
					+ ", NFIQ " + nfiq);
			// A capture ends on a completed callback or on any code but 0 and -118; those two come
			// while the capture goes on.
			if (completed || (code != 0 && code != -118))
				lastCallback.countDown();
		};
		Precision510 precision = new Precision510(helper, context);
		System.out.println("InitDevice: " + precision.InitDevice(0));
		System.out.println("getserialnumber: " + precision.getserialnumber());
		precision.setcapturethreshold(50);
		precision.SetCaptureTimeout(5);
		precision.BeginCapture();
		// The await's result is not checked, so after 60 s the device is closed even with no last
		// callback.
		lastCallback.await(60, TimeUnit.SECONDS);
		System.out.println("UnInitDevice: " + precision.UnInitDevice());
	}
}
