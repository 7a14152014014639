/*
 * Declares native template extraction, quality and generalization calls from one library, which
 * the static block loads and then reports on standard output.
 */
package com.minerex;

public class FPComponent {

	public native byte[] ExtractFMR(byte[] rawimage, int width, int height,
			int dpi);

	public native int NFIQQuality();

	public native byte[] ExtractFIR(byte[] rawimage, int width, int height,
			int dpi);

	public native int Generialize(byte[] template, byte[] template_len,
			byte[] coresize);

	static {
		System.loadLibrary("FPECompoenet");
		System.out
				.println("$BIOMAPI.jar$ FPComponent shared library loaded successfully...");
	}
}
