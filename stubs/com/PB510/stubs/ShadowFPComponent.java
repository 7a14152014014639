package com.PB510.stubs;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in, as a Robolectric shadow, for the native extraction library FPECompoenet behind
 * com.minerex.FPComponent; only the members that FPCapture calls. Minutiae come from SourceAFIS,
 * the NFIQ score from the ridge flow of the frame last extracted.
 */
@Implements(className = "com.minerex.FPComponent", isInAndroidSdk = false)
public class ShadowFPComponent {
	private static final int SENSOR_DPI = 500;
	/** Offset of the minutia count in an ISO/IEC 19794-2:2005 record with one finger view. */
	private static final int ISO_MINUTIA_COUNT = 27;

	private byte[] frame;
	private int width;
	private int height;

	@Implementation
	protected static void __staticInitializer__() {
	}

	/** An ISO/IEC 19794-2 template of the frame, or null when it yields no minutia. */
	@Implementation
	protected byte[] ExtractFMR(byte[] rawimage, int imageWidth, int imageHeight, int dpi) {
		keep(rawimage, imageWidth, imageHeight);
		FingerprintImage image = new FingerprintImage(width, height, frame,
				new FingerprintImageOptions().dpi(dpi == 0 ? SENSOR_DPI : dpi));
		byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
				new FingerprintTemplate(image));
		return iso[ISO_MINUTIA_COUNT] == 0 ? null : iso;
	}

	/** An ISO/IEC 19794-4:2005 finger image record holding the uncompressed frame. */
	@Implementation
	protected byte[] ExtractFIR(byte[] rawimage, int imageWidth, int imageHeight, int dpi) {
		keep(rawimage, imageWidth, imageHeight);
		int resolution = dpi == 0 ? SENSOR_DPI : dpi;
		int length = 32 + 14 + frame.length;
		ByteBuffer record = ByteBuffer.allocate(length);
		record.put("FIR\u0000010\u0000".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		record.putShort((short) 0).putInt(length); // 6-byte record length
		record.putShort((short) 0).putShort((short) 31); // capture device, acquisition level
		record.put((byte) 1).put((byte) 1); // one finger, pixels per inch
		record.putShort((short) resolution).putShort((short) resolution);
		record.putShort((short) resolution).putShort((short) resolution);
		record.put((byte) 8).put((byte) 0).putShort((short) 0); // 8-bit grey, uncompressed
		record.putInt(14 + frame.length).put((byte) 0).put((byte) 1).put((byte) 1); // unknown finger, one view
		record.put((byte) NFIQQuality()).put((byte) 0); // quality, live-scan plain
		record.putShort((short) width).putShort((short) height).put((byte) 0);
		return record.put(frame).array();
	}

	/** 0 to 100, higher better: the mean ridge-flow coherence over the fingerprint's area. */
	@Implementation
	protected int NFIQQuality() {
		return RidgeFlow.foregroundQuality(RidgeFlow.blockCoherence(frame, width, height));
	}

	private void keep(byte[] rawimage, int imageWidth, int imageHeight) {
		frame = rawimage.clone();
		width = imageWidth;
		height = imageHeight;
	}
}
