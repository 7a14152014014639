package com.PB510.Component.FP.BiomSDK;

/**
 * The SDK's log: each line goes to android.util.Log while iEnableLog is non-zero, and nowhere
 * while it is 0 (set through Precision510.EnableLog).
 */
public class Log {
	/**
	 * Static, so one EnableLog call switches logging for every Precision510 instance.
	 */
	static int iEnableLog = 0;

	static void WriteLog(String text) {
		if (iEnableLog != 0)
			android.util.Log.i("BiomSDK", text);
	}
}
