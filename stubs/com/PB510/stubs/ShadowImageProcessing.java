package com.PB510.stubs;

import com.PB510.Component.FP.BiomSDK.FPCapture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in, as a Robolectric shadow, for the native image library FPComponentv1.4 behind
 * ImageProcessing; only the members that FPCapture calls. A frame shows a fingerprint when its
 * ridge flow (block coherence sum, and that sum relative to the block count) lies within the
 * bounds passed to IsFPImage.
 */
@Implements(className = "com.Pelderex.FPComponent.ImageProcessing", isInAndroidSdk = false)
public class ShadowImageProcessing {
	private Map<Integer, byte[]> frames;
	private Map<Integer, Integer> qualities;
	private int frameQuality;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int CreateFPComponentContext() {
		frames = new HashMap<>();
		qualities = new HashMap<>();
		return 0;
	}

	@Implementation
	protected int DeleteFPComponentContext() {
		frames = null;
		qualities = null;
		return 0;
	}

	@Implementation
	protected int IsFPImage(byte[] image, int imageWidth, int imageHeight, double sumMin, double relativeSumMin,
			double sumMax, double relativeSumMax) {
		double[] coherence = RidgeFlow.blockCoherence(image, imageWidth, imageHeight);
		double sum = RidgeFlow.sum(coherence);
		double relativeSum = sum / coherence.length;
		frameQuality = (int) Math.round(100 * relativeSum);
		frames.put(FPCapture.PB_CURRENT_IMAGE, image.clone());
		qualities.put(FPCapture.PB_CURRENT_IMAGE, frameQuality);
		boolean fingerprint = sum >= sumMin && sum <= sumMax && relativeSum >= relativeSumMin && relativeSum <= relativeSumMax;
		return fingerprint ? FPCapture.PB_CURRENT_IMAGE : -1;
	}

	@Implementation
	protected int GetFrameQuality() {
		return frameQuality;
	}

	@Implementation
	protected int GetImageQuality(int resultScore) {
		return qualities.get(resultScore);
	}

	@Implementation
	protected byte[] GetRawImage(int resultScore) {
		return frames.get(resultScore);
	}
}
