/*
 * Gives the caller a device API on top of one FPCapture instance that is created with the caller's
 * HelperInterface. InitDevice opens the scanner and rejects units whose user serial starts with
 * "TELECO". BeginCapture then runs the capture on a new thread that reads the timeout and
 * threshold fields when it runs. Most methods catch exceptions and turn them into PreErrorcodes
 * values or a callback. The class also reports USB ids and the serial number, and it checks a
 * license file against the Wi-Fi MAC address.
 */
package com.PB510.Component.FP.BiomSDK;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.PB510.PBNative.PBCore;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Precision510 {
	String ACTION_USB_PERMISSION = "com.Pelderex.Component.FP.BiomSDK.USB_PERMISSION";
	boolean bDevicePermission = false;
	boolean bdevicestatus = false;
	UsbManager mUsbManager;
	PendingIntent mPermissionIntent;
	UsbDevice mDevice;
	String userSerial;
	HelperInterface helperInterface = null;
	Context context = null;
	FPCapture fpCapture = null;
	/**
	 * -1 means not set; the capture thread substitutes 10 for any value of zero or less.
	 */
	private int iCaptureTimeOut = -1;
	private byte[] byRawImageData = null;
	private int iImageHeight = -1;
	private int iImageWidth = -1;
	private byte[] byISOTemplate = null;
	private int iThreshold;
	/**
	 * Static, so every instance shares the last serial that was read.
	 */
	private static String serialNumber;
	private String serial;
	private int deviceId,vendorId;

	private String sr = null;
	/**
	 * Evaluated when the object is built; CheckForLicense reads PreLicense.lic from this
	 * directory.
	 */
	private String ENV_PATH = Environment.getExternalStorageDirectory()
			.toString();
	
	public void EnableLog(int ienblelog)
	{
		// Sets a static flag in Log, so the change affects logging for every instance.
		Log.iEnableLog = ienblelog;		
	}

	public Precision510(HelperInterface helperInterface, Context context) {
		this.helperInterface = helperInterface;
		this.context = context;
		// Only the FPCapture object is created here; the scanner is not opened until InitDevice.
		fpCapture = new FPCapture(this.context, this.helperInterface);
	}

	/**
	 * Starts from PB_DEVIVCE_INIT_FAILED and then takes InitiateScanner's code. A null user serial
	 * makes startsWith throw, and that exception is reported as PB_EXCEPTION_OCCURED.
	 */
	public int InitDevice(int deviceID) {
		int iResult = PreErrorcodes.PB_DEVIVCE_INIT_FAILED;
	
		try {		
			Log.WriteLog("Precision510=>InitDevice=> Before init device");
			iResult = fpCapture.InitiateScanner();

			Log.WriteLog("Precision510=>InitDevice=> After init device: "	+ iResult);

			if (iResult == PreErrorcodes.PB_SUCCESS) {

				userSerial = fpCapture.readUserSerial();
				if(!userSerial.startsWith("TELECO"))
				{
					iResult =  PreErrorcodes.PB_SUCCESS;
				}
				else{
			    // The device is closed again, but UnInitDevice's own result is discarded so the
			    // caller sees PB_TELECO_DEVICE_NOT_COMPATIBLE.
			    iResult =PreErrorcodes.PB_TELECO_DEVICE_NOT_COMPATIBLE;
			    UnInitDevice();
				}
			}
		} catch (Exception e) {
			Log.WriteLog("Precision510=>InitDevice=> Exception:"
					+ e.getMessage());
			iResult = PreErrorcodes.PB_EXCEPTION_OCCURED;
		}
		return iResult;
	}

	/**
	 * Returns DeInitScanner's code unchanged, or PB_EXCEPTION_OCCURED if it throws.
	 */
	public int UnInitDevice() {
		int ireturnValue = PreErrorcodes.PB_FAILURE;
		try {

			Log.WriteLog("Precision510=>UnInitDevice=> Before Uninit");
			ireturnValue = fpCapture.DeInitScanner();
			Log.WriteLog("Precision510=>UnInitDevice=> After Uninit:"+ ireturnValue);
		} catch (Exception e) {
			Log.WriteLog("Precision510=>UnInitDevice=> Exception:"
					+ e.getMessage());
			ireturnValue = PreErrorcodes.PB_EXCEPTION_OCCURED;
		}
		return ireturnValue;
	}
	
	/**
	 * Reads iCaptureTimeOut and iThreshold at run time, so any setter call made before start()
	 * takes effect.
	 */
	class capturethread extends Thread {
	
	    public void run() {
	    	
	    	// Any timeout of zero or less, including the unset -1, falls back to 10.
	    	if (iCaptureTimeOut > 0)
			{
				Log.WriteLog("Precision510=>capturethread=>Before CaptureImage:Timeout: "+ iCaptureTimeOut);
				Log.WriteLog("Precision510=>capturethread=>Before CaptureImage:Threshold: "	+ iThreshold);
				
				fpCapture.CaptureImage(iCaptureTimeOut, iThreshold);

				Log.WriteLog("Precision510=>capturethread=>After CaptureImage");
			} 
			else 
			{
				Log.WriteLog("Precision510=>capturethread=>Before CaptureImage:Default time out:10");
				fpCapture.CaptureImage(10, iThreshold);
				Log.WriteLog("Precision510=>capturethread=>After CaptureImage");
			}
	     
	    }
	}

	/**
	 * Returns as soon as the thread is started. The catch only covers creating and starting the
	 * thread, so exceptions thrown inside run() never reach it.
	 */
	public void BeginCapture() {
		try {
			
			Log.WriteLog("Precision510=>BeginCapture=> START of begin capture ");
			capturethread thThread = new capturethread();
			thThread.start(); 
			Log.WriteLog("Precision510=>BeginCapture=> END of begin capture ");		
		} catch (Exception e) {
			Log.WriteLog("Precision510=>BeginCapture=>Exception:"+ e.getMessage());
			// On failure the callback receives nulls, -1 sizes and -1 scores along with the error
			// code.
			helperInterface.handlerFunction(null, -1, -1,PreErrorcodes.PB_EXCEPTION_OCCURED, "Exception in Begin Capture",
					false, null, null, -1, -1);
		}
	}


	public String GetDeviceMake() {
		return "Precision";
	}

	/**
	 * *get device model*
	 * 
	 * @return "PB510"
	 */
	public String GetDeviceModel() {
		return "PB510";
	}

	/**
	 * *get attached device Product ID *
	 * 
	 * @return productID of device attached
	 */
	@SuppressLint("NewApi") public int GetAttachedDeviceID() {
		// Loops over every attached USB device and keeps the product id of the last one visited.
		// HashMap order is unspecified, so with several devices the result depends on iteration.
		// With no devices it returns the previous deviceId, which is 0 at first.
		Log.WriteLog("PB510,Before Setting deviceID");
		mUsbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		// Unlike the vendor method, this one always fetches the UsbManager again; the vendor
		// method reuses the cached one.
		HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
		for (UsbDevice device : devices.values()) {
			deviceId = device.getProductId();
		}
		Log.WriteLog("PB510,After setting deviceID" + deviceId);
		return deviceId;
	}
	
	/**
	 * *get attached device Vendor ID*
	 * 
	 * @return Vendor ID of the device attached
	 */
	@SuppressLint("NewApi") public int GetAttachedDeviceVendorID() {
		Log.WriteLog("PB510,Before Setting vendorID");
		if (mUsbManager == null)
			mUsbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
		
		for (UsbDevice device : devices.values()) {
			// Same last-device-wins rule as GetAttachedDeviceID.
			vendorId = device.getVendorId();
		}
		Log.WriteLog("PB510,After Setting vendorID" + vendorId);
		return vendorId;
	}

	/**
	 * @param capturetimeout capture timeout for device
	 * 
	 */
	public void SetCaptureTimeout(int capturetimeout) {
		Log.WriteLog("PB510,Before Setting capturetimeout");
		// No range check here; values of zero or less are replaced by 10 when capture starts.
		iCaptureTimeOut = capturetimeout;
		Log.WriteLog("PB510,After Setting capturetimeout" + capturetimeout);
	}

	public byte[] getRawImageData() {
		return byRawImageData;
	}

	public void setRawImageData(byte[] byrawData) {
		// Stores the caller's array reference, as do the other setters below.
		byRawImageData = byrawData;
	}

	public int getImageHeight() {
		return iImageHeight;
	}

	public void setImageHeight(int imageHeight) {
		iImageHeight = imageHeight;
	}

	public int getImageWidth() {
		return iImageWidth;
	}

	public void setImageWidth(int imageWidth) {
		iImageWidth = imageWidth;
	}

	public byte[] getISOTemplate() {
		return byISOTemplate;
	}

	public void setISOTemplate(byte[] isoTemplate) {
		byISOTemplate = isoTemplate;
	}
	/**
	 * @param threshold threshold value of capture
	 * 
	 */

	public void setcapturethreshold(int threshold) {
		Log.WriteLog("PB510,Before Setting ThresholdQuality");
		// Passed unchanged to CaptureImage; an int field defaults to 0 if this is never called.
		iThreshold = threshold;
		Log.WriteLog("PB510,After Setting ThresholdQuality" + iThreshold);
	}

	/**
	 * @return serial number of the device, or null if the device is not
	 *         initialized
	 */
	public String getserialnumber() {
		try {
			// Checks a static flag on FPCapture, so the answer reflects the device state rather
			// than this instance.
			if (!FPCapture.bIsDeviceAlreadyInitialized)
				return null;
			serialNumber = fpCapture.getSerialNumber(0);
			Log.WriteLog("getserialnumber,SerialNumber:" + serialNumber);
		} catch (Exception exception) {
			Log.WriteLog("getserialnumber,Exception in getSerialnumber from device");
		}
		// If the read throws, this returns the shared value from an earlier successful call, or
		// null.
		return serialNumber;
	}

	/**
	 * Joins every line of the license file with "\n", trims the result and passes it with the
	 * uppercased MAC to PBCheckLicense. A native result of 0 maps to PB_LS_OK and -5 to
	 * PB_LICENSE_NOT_FOUND; any other value maps to PB_LICENSE_FAILED. Any exception also yields
	 * PB_LICENSE_NOT_FOUND.
	 */
	private int CheckForLicense() {
		try {
			BufferedReader br = null;
			PBCore pbCore = null;

			String MacAddress = getMacAddress();
			String license;
			try {

				// getMacAddress yields lowercase hex, so it is uppercased before the comparison,
				// for example "0a:ff" becomes "0A:FF".
				MacAddress = MacAddress.toUpperCase();
				br = new BufferedReader(new FileReader(ENV_PATH
						+ "/PreLicense.lic"));
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					sb.append("\n");
					line = br.readLine();
				}
				String data = sb.toString();
				license = data;
				if (br != null)
					br.close();

			} catch (FileNotFoundException ex) {
				if (br != null)
					br.close();
				return PreErrorcodes.PB_LICENSE_NOT_FOUND;
			}
			license = license.trim();
			if (pbCore == null)
				pbCore = new PBCore();
			int iResult = pbCore.PBCheckLicense(license, MacAddress);
			if (iResult == 0)
				return PreErrorcodes.PB_LS_OK;
			else if (iResult == -5)
				return PreErrorcodes.PB_LICENSE_NOT_FOUND;
			else
				return PreErrorcodes.PB_LICENSE_FAILED;
		} catch (Exception e) {
			return PreErrorcodes.PB_LICENSE_NOT_FOUND;
		}

	}
	@SuppressLint("NewApi")
	public static String getMacAddress() {
	    try {
	        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface nif : all) {
	            if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

	            byte[] macBytes = nif.getHardwareAddress();
	            if (macBytes == null) {
	                return "";
	            }

	            StringBuilder res1 = new StringBuilder();
	            for (byte b : macBytes) {
	                // Masking with 0xFF turns a negative byte into 0–255, so -1 becomes "ff"
	                // instead of "ffffffff".
	                res1.append(Integer.toHexString(b & 0xFF) + ":");
	            }

	            if (res1.length() > 0) {
	                // Drops the trailing colon left by the loop.
	                res1.deleteCharAt(res1.length() - 1);
	            }
	            String mac = res1.toString();
	        	StringBuilder res = new StringBuilder();
	        	String[] data = mac.split(":");

	        	// pad single-digit hex octets with a leading zero
	        	for(String s : data)
	        	{
	        		// toHexString gives one digit for values below 16, so for example bytes 0x0A
	        		// and 0xFF become "a:ff", which is padded to "0a:ff".
	        		if(s.length()==2){
		        	  res.append(s+":");
		        	}
		        	else {
		        		res.append("0" +s+":");
		        	}
	        	}
	        	res.deleteCharAt(res.length() - 1);

	    		System.out.println("Mac address = " + res);
	    		String macAddress = res.toString();
	        	
	        	return macAddress;
	        }

	    } catch (Exception ex) {
	    }
	    // Fallback when no wlan0 interface is found or an exception occurs.
	    return "02:00:00:00:00:00";
	}
	public void GetImage() {
		try {

			Log.WriteLog("Precision510=>GetImage=> Fn start");

			// Captures nothing itself; it only sets a static flag that FPCapture reads, which
			// affects every instance.
			FPCapture.bAutoCaptureCompleted = true;

			Log.WriteLog("Precision510=>GetImage=> Fn end");

		} catch (Exception Ex) {
			Log.WriteLog("Precision510=>GetImage=>Exception:"
					+ Ex.getMessage());
		}
	}
	
	public void ForceCapture() {
		try {

			Log.WriteLog("Precision510=>ForceCapture=> Fn start");

			// Delegates to FPCapture.StopCapture; any result reaches the caller only through
			// FPCapture, since this method returns nothing.
			fpCapture.StopCapture();

			Log.WriteLog("Precision510=>ForceCapture=> Fn end");

		} catch (Exception Ex) {
			Log.WriteLog("Precision510=>GetImage=>Exception:"
					+ Ex.getMessage());
		}
	}
}
