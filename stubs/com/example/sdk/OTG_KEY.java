package com.example.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the PB510 scanner's USB driver and the scanner behind it, which can't be had
 * here; only the members that FPCapture calls. The simulated device is set by system properties:
 * pb510.finger names the file of the frame lying on the sensor (256x360 bytes, 8-bit grey; unset
 * or missing means no finger), pb510.firmware the 4 ASCII bytes of its flash page, pb510.serial its
 * 20-character serial and pb510.usersn its user serial. An unset value reads as zero bytes.
 */
public class OTG_KEY {
	private static final int PS_OK = 0x00;
	private static final int PS_NO_FINGER = 0x02;
	private static final int FRAME_SIZE = 256 * 360;
	/** What the sensor gives with no finger on it; never written, only copied out. */
	private static final byte[] BLANK_FRAME = blankFrame();

	private final UsbManager usbManager;
	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private byte[] frame = BLANK_FRAME;

	public OTG_KEY(UsbManager usbManager, UsbDevice device) {
		this.usbManager = usbManager;
		this.device = device;
	}

	public int UsbOpen() {
		connection = usbManager.openDevice(device);
		return connection != null ? PS_OK : -1;
	}

	public int CloseCard(int key) {
		if (connection != null)
			connection.close();
		connection = null;
		return PS_OK;
	}

	public int PSword() {
		return PS_OK;
	}

	/** Takes the frame that lies on the sensor now. */
	public int PSGetImage(int addr) {
		String name = System.getProperty("pb510.finger");
		try {
			if (name != null && new File(name).isFile()) {
				frame = Files.readAllBytes(new File(name).toPath());
				return PS_OK;
			}
		} catch (IOException e) {
			// an unreadable file is no finger
		}
		frame = BLANK_FRAME;
		return PS_NO_FINGER;
	}

	public int PSUpImage(int addr, byte[] buffer) {
		System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
		return PS_OK;
	}

	public int PSReadFlashPage(int addr, byte[] buffer) {
		return copy(memory("pb510.firmware"), 0, buffer, buffer.length);
	}

	/** Part 0 is the serial's last 12 bytes, part 1 all 20. */
	public int PSGetSN(int addr, int part, byte[] buffer) {
		return part == 0 ? copy(memory("pb510.serial"), 8, buffer, 12) : copy(memory("pb510.serial"), 0, buffer, 20);
	}

	/** The PCBA part: the serial's first 8 bytes. */
	public int PSPcbaGetSN(int addr, byte[] buffer) {
		return copy(memory("pb510.serial"), 0, buffer, 8);
	}

	public int PSReadUserSN(int addr, byte page, byte[] buffer) {
		return copy(memory("pb510.usersn"), 0, buffer, buffer.length);
	}

	private static byte[] memory(String property) {
		return System.getProperty(property, "").getBytes(StandardCharsets.US_ASCII);
	}

	private static int copy(byte[] memory, int from, byte[] buffer, int count) {
		int n = Math.max(0, Math.min(count, Math.min(memory.length - from, buffer.length)));
		System.arraycopy(memory, Math.min(from, memory.length), buffer, 0, n);
		return PS_OK;
	}

	private static byte[] blankFrame() {
		byte[] white = new byte[FRAME_SIZE];
		java.util.Arrays.fill(white, (byte) 0xFF);
		return white;
	}
}
