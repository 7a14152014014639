/*
 * Single callback that receives a capture outcome: image bytes, size, return code, message, ISO
 * template, bitmap and two integer scores.
 */
package com.PB510.Component.FP.BiomSDK;

import android.graphics.Bitmap;

public interface HelperInterface {
	void handlerFunction(byte[] rawImage, int width, int height, int returnCode, String message,
			boolean bIsImage, byte[] isoTemplate, Bitmap bitmap, int nfiqvalue, int spoofvalue);
}
