/*
 * Holds one raw fingerprint image with its height, width and return code. The sizes and the code
 * start at -1 and the image starts as null, so a caller can tell that a field was never filled in.
 */
package com.PB510.Component.FP.BiomSDK;

public class FPImageData {
	private int iRawImageHeight = -1;
	private int iRawImageWidth = -1;
	private byte[] byRawImage = null;
	private int returncode = -1;

	public int getiRawImageHeight() {
		return iRawImageHeight;
	}

	public void setiRawImageHeight(int iRawImageHeight) {
		this.iRawImageHeight = iRawImageHeight;
	}

	public int getiRawImageWidth() {
		return iRawImageWidth;
	}

	public void setiRawImageWidth(int iRawImageWidth) {
		this.iRawImageWidth = iRawImageWidth;
	}

	public byte[] getByRawImage() {
		return byRawImage;
	}

	public void setByRawImage(byte[] byRawImage) {
		this.byRawImage = byRawImage;
	}

	public int getReturncode() {
		return returncode;
	}

	public void setReturncode(int returncode) {
		this.returncode = returncode;
	}

}
