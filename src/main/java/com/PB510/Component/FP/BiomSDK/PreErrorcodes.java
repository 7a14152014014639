/*
 * Integer status codes for the SDK: zero means success and each failure is a distinct negative
 * value from -1 down to -120. PB_LS_OK is a separate positive value that the license check returns
 * when the license is accepted.
 */
package com.PB510.Component.FP.BiomSDK;

public class PreErrorcodes {

	public static final int PB_SUCCESS = 0;	
	public static final int PB_FAILURE					= -1;
	public static final int PB_DEVICE_NOT_CONNECTED		= -101;
	public static final int PB_CANNOT_OPEN_DEVICE		= -102;
	public static final int PB_USB_DEVICE_HAS_NO_PERMISSION = -103;
	public static final int PB_DEVICE_ALREADY_INITIALIZED		= -104;	
	public static final int PB_DEVICE_NOT_INITIALIZED_YET		= -105;
	public static final int PB_EXCEPTION_OCCURED				= -106;	
	public static final int PB_DEVIVCE_INIT_FAILED				=  -107;
	public static final int PB_CAPTURE_TIME_OUT					= -108;
	public static final int PB_IMAGE_CAPTURE_FAILED				= -109;
	public static final int PB_EXTRACTION_FAILED				= -110;
	public static final int PB_LICENSE_NOT_FOUND				= -111;	
	public static final int PB_LICENSE_FAILED					= -112;	
	public static final int PB_SDK_NOT_COMATIBLE_WITH_DEVICE	= -113;	
	public static final int PB_INVALID_SERIAL_NUMBER			= -114;
	public static final int PB_INVALID_THRESHOLD_VALUE			= -115;
	public static final int PB_INVALID_CAPTURE_TIMEOUT			= -116;
	public static final int PB_THRESHOLD_VALUE_OBTAINED			= -117;
	public static final int PB_THRESHOLD_VALUE_NOT_OBTAINED		= -118;
	/**
	 * Protected rather than public, so only this package and subclasses can refer to it.
	 */
	protected static final int PB_STOP_CAPTURE_INVOKED			= -119;
	public static final int PB_TELECO_DEVICE_NOT_COMPATIBLE		= -120;
	
	/**
	 * Positive, unlike the failure codes, so a license result of PB_LS_OK cannot be mistaken for
	 * PB_SUCCESS.
	 */
	public static final int PB_LS_OK							= 0x01;
	
	
}
