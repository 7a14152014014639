package com.Pelderex.FPComponent;

/**
 * Native calls that take a result score or check image quality expect CreateFPComponentContext to
 * have run first, and DeleteFPComponentContext to release the context afterwards.
 */
public class ImageProcessing {
    public native int CreateFPComponentContext();

    public native int DeleteFPComponentContext();

    public native void SetCohSumThreshold(int threshold);

    public native void SetCohSumRelThreshold(int threshold);

    public native double GetCohSum();

    public native double GetCohSumRel();

    public native int IsFPImage(byte[] bytArrFPImage, int nImageWidth, int nImageHeight, double cohSumMin, double cohSumRelMin, double cohSumMax, double cohSumRelMax);

    public native void EnableLog(int enable);

    public native int GetFrameQuality();

    public native int GetImageQuality(int resultScore);

    public native byte[] GetRawImage(int resultScore);

    static {
        System.loadLibrary("FPComponentv1.4");
    }
}
