package com.PB510.stubs;

/**
 * Part of the stand-ins for the native image libraries: the ridge flow of a grey frame, as the
 * gradient coherence of each 16x16 block (1 where all gradients share one axis, 0 for a flat or
 * isotropic block).
 */
class RidgeFlow {
	private static final int BLOCK = 16;
	/** A block whose mean squared gradient is below this is background. */
	private static final double FOREGROUND_ENERGY = 100;

	/** Coherence of each block, with a negative sign on the background blocks. */
	static double[] blockCoherence(byte[] frame, int width, int height) {
		int columns = width / BLOCK, rows = height / BLOCK;
		double[] coherence = new double[columns * rows];
		for (int by = 0; by < rows; by++) {
			for (int bx = 0; bx < columns; bx++) {
				double gxx = 0, gyy = 0, gxy = 0;
				for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
					for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
						int gx = grey(frame, width, Math.min(x + 1, width - 1), y) - grey(frame, width, Math.max(x - 1, 0), y);
						int gy = grey(frame, width, x, Math.min(y + 1, height - 1)) - grey(frame, width, x, Math.max(y - 1, 0));
						gxx += gx * gx;
						gyy += gy * gy;
						gxy += gx * gy;
					}
				}
				double energy = gxx + gyy;
				double c = energy == 0 ? 0 : Math.sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / energy;
				coherence[by * columns + bx] = energy / (BLOCK * BLOCK) < FOREGROUND_ENERGY ? -c : c;
			}
		}
		return coherence;
	}

	/** The coherence sum over all blocks. */
	static double sum(double[] coherence) {
		double sum = 0;
		for (double c : coherence)
			sum += Math.abs(c);
		return sum;
	}

	/** 0 to 100: the mean coherence of the foreground blocks; 0 with none. */
	static int foregroundQuality(double[] coherence) {
		double sum = 0;
		int count = 0;
		for (double c : coherence) {
			if (c > 0) {
				sum += c;
				count++;
			}
		}
		return count == 0 ? 0 : (int) Math.round(100 * sum / count);
	}

	private static int grey(byte[] frame, int width, int x, int y) {
		return frame[y * width + x] & 0xFF;
	}
}
