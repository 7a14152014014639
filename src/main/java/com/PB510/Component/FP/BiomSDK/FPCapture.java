/*
 * Finds a fingerprint scanner among attached USB devices by two fixed vendor/product id pairs,
 * opens and authenticates it through OTG_KEY, and runs a blocking capture loop that reports every
 * frame, error and final result through HelperInterface.handlerFunction. Each frame goes from
 * OTG_KEY into byRawimage, then through ImageProcessing for a frame score, then through
 * FPComponent for template extraction and an NFIQ value that is compared with the caller's
 * threshold. Device state and the stop, timeout and threshold flags are static, so every instance
 * shares them. The capture loop, its TimerThread and StopCapture also share them, and StopCapture
 * is called from another thread while CaptureImage blocks. InitiateScanner must succeed before
 * CaptureImage or the serial reads use the device, and DeInitScanner closes it and clears the
 * flags.
 */
package com.PB510.Component.FP.BiomSDK;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.Pelderex.FPComponent.ImageProcessing;
import com.minerex.FPComponent;
import com.example.sdk.OTG_KEY;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class FPCapture {

	// *******************Related to USB connection****************************
	private static final String ACTION_USB_PERMISSION = "com.synochip.demo.OTG_DEMO";
	
	String  userSerial;
	/**
	 * Static like the other flags below, so once one FPCapture has initialized, InitiateScanner on
	 * every other instance returns the already-initialized code until DeInitScanner resets it.
	 */
	static boolean bIsDeviceAlreadyInitialized = false;
	private static boolean bdevicestatus = false;
	private static boolean bDevicePermission= false;
	private static boolean bTimeout = false;
	/**
	 * Set by StopCapture and read by both the capture loop and TimerThread; it is cleared only
	 * when the stop is reported after the loop or by ResetScannerFunctionalities, not when a new
	 * capture starts.
	 */
	private static boolean bstopcapture =false;
	/**
	 * Set when IsFPImage gives a non-negative score for a frame; it tells the loop to extract a
	 * template and an NFIQ value from that frame in the same pass.
	 */
	public static boolean bAutoCaptureCompleted = false;
	public static boolean bthreshold = false;
	/**
	 * Capture limit in milliseconds, written by CaptureImage and read by TimerThread.
	 */
	private static long timeout = 0 ;
	int resultscore = -1;

	/**
	 * The four limits are passed unchanged to ImageProcessing.IsFPImage for each frame; the code
	 * here acts only on the score it returns.
	 */
	private static final double PB_C_SUM_MIN_THRESHOLD = 80;
	private static final double PB_C_R_SUM_MIN_THRESHOLD = 0.2;
	private static final double PB_C_SUM_MAX_THRESHOLD = 180;
	private static final double PB_C_R_SUM_MAX_THRESHOLD =  0.6;
	/**
	 * IsFPImage score meaning the current frame is kept; any other non-negative score is handed to
	 * GetRawImage to fetch the frame to use instead.
	 */
	public static final int PB_CURRENT_IMAGE = 5;
	
	//******************Related to Image capture********************************
	private int IMAGE_DEPTH=8;
	private int IMAGE_RES=500;
	private int ImageQuality = 0;
	private int Telecom_pkg = 0;
	private int normal_pkg =1;

	/**
	 * A fresh array for each frame, which GetRawImage can replace; the bitmap, the stop report and
	 * template extraction all read it.
	 */
	private byte []byRawimage;
	private byte []byFmrTemplate;
	private byte []byISOImage;
	String  Serial;
	private UsbManager mUsbManager;
	private UsbDevice mDevice;
	private PendingIntent mPermissionIntent;
	ImageProcessing imageProcessing;

	/**
	 * Static, so all instances share one open device handle; it is null until InitiateScanner
	 * creates it and again after ResetScannerFunctionalities.
	 */
	private static OTG_KEY msyUsbKey= null;
	Context appContext;

	/**
	 * Handle given to CloseCard; InitiateScanner copies it from a one-element array that is not
	 * passed to any call, so it holds 0.
	 */
	private int mhKey = 0;
	/**
	 * Device address argument given to every OTG_KEY scanner command in this class.
	 */
	private static final int DEV_ADDR = -1;
	/**
	 * In the capture loop a PSGetImage result of this value is let through like 0, so the frame is
	 * still uploaded and scored.
	 */
	private static final int PS_NO_FINGER = 0x02;
	/**
	 * Static fields are initialized before instance fields, so this buffer is 256 * 360 = 92160
	 * bytes, one byte per pixel; PSUpImage fills it and each frame is copied out of it.
	 */
	byte[] fingerBuf = new byte[IMAGE_X*IMAGE_Y];
	private static int IMAGE_X = 256;
	private static int IMAGE_Y = 360;

	private HelperInterface helperInterface = null;
	private String ENV_PATH = Environment.getExternalStorageDirectory().toString();

	private static int count = 0;
	private int threshold;
	private int ImgQuality;

	/**
	 * Runs checkscanner at construction, so a permission request can be raised before
	 * InitiateScanner is called; imageProcessing is created after that and is reused by every
	 * capture.
	 */
	public FPCapture(Context appcontext, HelperInterface helperInterface) {
		Log.WriteLog("FPCapture=> Fn start");

		appContext = appcontext;
		this.helperInterface = helperInterface;
		checkscanner();

		Log.WriteLog("FPCapture=> Fn End");

		imageProcessing = new ImageProcessing();

	}
	
	/**
	 * Takes the first attached device that matches either id pair and stores it with the
	 * UsbManager for InitiateScanner. If no device matches, bdevicestatus stays false and
	 * bDevicePermission keeps its previous value. If a match lacks permission, a request is sent
	 * and bDevicePermission stays false until a later call finds the permission granted.
	 * Exceptions are only logged.
	 */
	@SuppressLint("NewApi")
	public void checkscanner() {
		try {
				
				
				// Cleared first so that a device unplugged since the last check is reported as
				// missing.
				bdevicestatus = false;
			
				Log.WriteLog("FPCapture=>checkscanner=> Fn start");
				mUsbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);				
				HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
				
				 while (deviceIterator.hasNext()) {
				        UsbDevice device = deviceIterator.next();
				        if (((device.getVendorId() == 8457) && (device.getProductId() == 30264)) || ((device.getVendorId() == 11576) && (device.getProductId() == 2000))) {
				        	Log.WriteLog("FPCapture=>checkscanner=> PREPB510 device found");
				        	bdevicestatus = true;
				        	mDevice = device;
				        	if (mUsbManager.hasPermission(device)) {
				        		bDevicePermission = true;
				        		Log.WriteLog("FPCapture=>checkscanner=> Device has perission");
				        	}
				        	else {
				        	
				        		Log.WriteLog("FPCapture=>checkscanner=> Device has No permission");
				        		
				        			        	// requestPermission returns at once and the answer
				        			        	// comes later, so InitiateScanner returns the
				        			        	// no-permission code now and can succeed only on a
				        			        	// later call after the grant.
				        			        	mPermissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
				               		        	mUsbManager.requestPermission(device, mPermissionIntent);
							        			bDevicePermission=false;
			        		  			
				        	}
				        	// Only the first matching device is used, even when several are
				        	// attached.
				        	break;
				        }
				 }
				 Log.WriteLog("FPCapture=>checkscanner=> Fn End");
		 }
		 catch (Exception Ex) {
			 Log.WriteLog("FPCapture=>checkscanner=>Exception occured:" + Ex.getMessage());
		 }
	}
	
	/// - Function: InitiateScanner
    ///
    /// - This function is used to initializes the internal scanner module, memory, global vairables etc.
    ///          
    /// - Precondition:
    ///
    ///     - InitiateScanner should be called only once, after that any number of capture can
    ///        be performed, until deinitializescanner is called.
    ///     - It requires an TSD Scanner device, connected to the Android device via USB OTG cable.
    ///
    /// - Postcondition:
    ///
    ///     - Scanner is initialized and ready for capture, after successfull return value from the function.
    ///          
    /// - Returns: Retruns error code
 /*   - 0: Successful operation
		-101: Scanner not connected
		-102: can not open device
		-103: Device has no permission
		-104: Device already Initialized
		-106: Exception occurs
		-107: Password authentication error
  */
	public int InitiateScanner() {
		int iResult = -1;		
		int ret = -1;
		Log.WriteLog("FPCapture=>InitScanner=>Fn strat");
		try	{
				// Guard against a second open; the flag is static, so this holds across instances
				// too.
				if(bIsDeviceAlreadyInitialized == false) {
					
					Log.WriteLog("FPCapture=>InitScanner=>Scanner not initialized yet");

					// Rescans the bus on each call, so a device plugged in or granted permission
					// after construction is picked up here.
					checkscanner();

					if(bdevicestatus == true) {
						
						if (bDevicePermission == true) {
							Log.WriteLog("FPCapture=>InitScanner=>Device going to be initialized");
							msyUsbKey = null;		
							// Any earlier handle in msyUsbKey is dropped without CloseCard, and a
							// new one wraps the device that checkscanner found.
							msyUsbKey = new OTG_KEY(mUsbManager, mDevice);
							int[] key = new int[1];

							Log.WriteLog("FPCapture=>InitScanner=>Before open device");
							ret = msyUsbKey.UsbOpen();
							Log.WriteLog("FPCapture=>InitScanner=>After open device");

							if (ret == 0) {
								Log.WriteLog("FPCapture=>InitScanner=>Device opened successfully");
								
								mhKey = key[0];
								// Opening is not enough: the device must also pass PSword. On
								// failure the card is closed and the init-failed code is returned,
								// and the flag stays false so a retry is possible.
								ret = msyUsbKey.PSword();
 								if (ret != 0) {
 									Log.WriteLog("FPCapture=>InitScanner=>Password authentication error:" + ret);
 									iResult = PreErrorcodes.PB_DEVIVCE_INIT_FAILED;
 									msyUsbKey.CloseCard(mhKey);
								}
								else {
		 							Log.WriteLog("FPCapture=>InitScanner=>Before checkSerialNumberComapablity");
									iResult = 0;
									// Set only here, after both open and PSword succeed;
									// StopCapture, DeInitScanner and a second InitiateScanner all
									// check it.
									bIsDeviceAlreadyInitialized = true;
									Log.WriteLog("FPCapture=>InitScanner=>Password initialized successfully");
								
								}
						
							}
							else {
								iResult = PreErrorcodes.PB_CANNOT_OPEN_DEVICE;
								Log.WriteLog("FPCapture=>InitScanner=>can not open device");
							}
						}	
													
						else
						{
							iResult = PreErrorcodes.PB_USB_DEVICE_HAS_NO_PERMISSION;
							Log.WriteLog("FPCapture=>InitScanner=>Device has no permission");
						}
					}	
					else
					{
						iResult = PreErrorcodes.PB_DEVICE_NOT_CONNECTED;
						Log.WriteLog("FPCapture=>InitScanner=>Scanner not connected");
					}	
				}
				else
				{
					iResult = PreErrorcodes.PB_DEVICE_ALREADY_INITIALIZED;
					Log.WriteLog("FPCapture=>InitScanner=>Device already Initialized");
				}	
				
				
			} catch (Exception Ex) {
				Log.WriteLog("FPCapture=>InitScanner=>Exception occured:" + Ex.getMessage());
				iResult = PreErrorcodes.PB_EXCEPTION_OCCURED;
			}	

			Log.WriteLog("FPCapture=>InitScanner=>Fn end");

			return iResult;
	}
	
	
	public void setSerialNO(String sNo){
		Serial = sNo;
	}
	
	public String getSerialNO(){
		return Serial;
	}

	
	/// - Function: IsScannerConnected
	///
	/// - This function is used to check whether the TSD Scanner device connected or not.
	@SuppressLint("NewApi")
	public boolean IsScannerConnected() { 
		// Does its own fresh device lookup with the same two id pairs as checkscanner but changes
		// no fields, so the capture loop can call it on every pass; any exception counts as not
		// connected.
		boolean bResult = false;
    
				try {
						Log.WriteLog("FPCapture=>IsScannerConnected=> Fn start");
										
						UsbManager usbMgrObj = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
										
						HashMap<String, UsbDevice> deviceList = usbMgrObj.getDeviceList();
						Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    
    						while (deviceIterator.hasNext()) {
    									UsbDevice device = deviceIterator.next();
    									if (((device.getVendorId() == 8457) && (device.getProductId() == 30264)) || ((device.getVendorId() == 11576) && (device.getProductId() == 2000))) {
                        		           	bResult = true;
                        		           	Log.WriteLog("FPCapture=>IsScannerConnected=>Yes PB510 device found");
                        					break;
    									}   

    						}// while - deviceIterator

					} catch (Exception Ex) {
						Log.WriteLog("Scanner=>IsScannerConnected=>Exception occured:" + Ex.getMessage());
						bResult = false;
					}
					
					Log.WriteLog("Scanner=>IsScannerConnected=> Fn End");
					
					return bResult;	
	}
	
	/// - Function: CaptureImage
    ///
    /// - This function is used to start fingerprint scanning
    ///          
    /// - Precondition:
    ///
    ///     - InitializeScanner function should be called before calling this function.
    ///     - Ensure to set timeout value while calling this function.
    ///
    /// - Postcondition:
    ///
    ///     1) An auto capture is completed successfully.
    ///			If that is the case it will return successcode(0), 
    ///			along with raw Image data, ISO template etc., to the Apk level.
    ///         - HelperInterface handlerCallback is notified.
    ///         - TimerThread gets terminated.
    ///			2) Timeout occurs.
    ///			If that is the case it will return error code(Auto capture timeout(-108)) 
    ///			along with no image data.
    ///         - HelperInterface handlerCallback is notified.
    ///         - TimerThread gets terminated.
    ///         3) StopCaputre invoked
    ///         If that is the case it will return error code(-119).
    ///         - HelperInterface handlerCallback is notified.
    ///         - TimerThread gets terminated.
    ///         4) Threshold value reached.
    ///         If that is the case it will return set error code along with image data and NFIQ value.
    ///         - HelperInterface handlerCallback is notified.
    ///         - TimerThread gets terminated.
    ///         
    /// - Parameters:
    ///
    ///   - timeOut   : Auto capture complete timeout value in seconds. Always Greater than or equal to zero.
    ///   - threshold : NFIQ threshhold value. Valid range is beetween 0 to 100.
    ///         
    /// - Returns:
    /// No Return value; results and error codes are passed through the HelperInterface handlerFunction.
	public void CaptureImage(int iTimeoutInSec,int iThreshold) {
		// Blocks the calling thread until the loop ends, so StopCapture has to come from another
		// thread. Seconds become milliseconds with int arithmetic, so 10 s gives 10000 ms; a
		// negative value fails the timeout check and 0 is accepted. threshold must lie in 0 to 100
		// inclusive, otherwise the invalid-threshold code is reported and no capture runs.
		int iResult=-1;
		
		// convert sec into milliseconds
		timeout = (iTimeoutInSec * 1000); 
		
		threshold = iThreshold;
		// Cleared at the start so flags left by an earlier capture do not end this one at once;
		// bstopcapture is not cleared here.
		bthreshold = false;
		bTimeout = false;
		TimerThread timerobj = new TimerThread();
		

		if (timeout >= 0 ){
			if (threshold >= 0 && threshold <=100 ){
					try {
								// The timer runs alongside the loop and sets bTimeout once the
								// limit passes; the loop sees it only at its next condition check,
								// so an OTG_KEY call already in progress finishes first.
								timerobj.start();

								// The condition is checked once per pass, so stop, timeout and
								// threshold are noticed only between frames or at the explicit
								// bstopcapture checks inside the loop.
								while ((IsScannerConnected())&& (bstopcapture==false) && (bTimeout ==false) && (bthreshold==false))
								{
									Log.WriteLog("FPCapture=>CaptureImage=> Before PSGetImage");					
									iResult = msyUsbKey.PSGetImage(DEV_ADDR);
									Log.WriteLog("FPCapture=>FPCaptureThread=> iResult of PSGetImage" + iResult);

									 if(iResult == 0 || iResult ==PS_NO_FINGER){
										 Log.WriteLog("FPCapture=>CaptureImage=>aftr PSGetImage Result of GetImage:"+ iResult);
										// PSUpImage writes into the shared fingerBuf, which is
										// then copied into a new byRawimage, so an array already
										// handed to a callback is not overwritten by the next
										// upload.
										iResult = msyUsbKey.PSUpImage(DEV_ADDR, fingerBuf);
										if(iResult==0) {
											Log.WriteLog("FPCapture=>CaptureImage=>Aftr PSUpImage result:" + iResult);
											byRawimage = new byte[IMAGE_X* IMAGE_Y];
											System.arraycopy(fingerBuf, 0, byRawimage, 0, IMAGE_X * IMAGE_Y);
											Log.WriteLog("FPCapture=>CaptureImage=>After copied rawimg");

											// Each uploaded frame is first reported as a preview
											// with code 0, completed false and quality 0, before
											// it is scored.
											helperInterface.handlerFunction(byRawimage, IMAGE_Y, IMAGE_X, 0, "Capturing...", false, null , RawToBitmap(byRawimage , IMAGE_X ,IMAGE_Y),0,0);
											
										}

									  else{
										  Log.WriteLog("FPCapture=>CaptureImage=>PSUpImage failed: Result of PSUpImage" + iResult);
										  // A failed upload, like a failed PSGetImage below,
										  // reports capture-failed and leaves the loop; the code
										  // after the loop then adds a report only if a flag is
										  // set or the scanner is gone.
										  helperInterface.handlerFunction(null, -1, -1, PreErrorcodes.PB_IMAGE_CAPTURE_FAILED, "Fingerprint capture failed", false, null , null,-1,-1);

									  
										  break;
									  }
										 
									 }
									 else {
										 Log.WriteLog("FPCapture=>CaptureImage=> PSGetImage failed: Result of PSGetImage"+ iResult);
										 helperInterface.handlerFunction(null, -1, -1, PreErrorcodes.PB_IMAGE_CAPTURE_FAILED, "Fingerprint capture failed", false, null , null,-1,-1);										
										break;	 
									 }
								
									//*******************Calling CreateFpComponent**************//

									imageProcessing.CreateFPComponentContext();

									if (bstopcapture == true) {
										break;
									}
								
									// A negative score rejects the frame, which is reported as a
									// plain preview before the loop takes the next one. A score
									// equal to PB_CURRENT_IMAGE keeps this frame, and any other
									// non-negative score makes GetRawImage supply the frame to
									// use.
									resultscore = imageProcessing.IsFPImage(byRawimage, IMAGE_X, IMAGE_Y, PB_C_SUM_MIN_THRESHOLD, PB_C_R_SUM_MIN_THRESHOLD, PB_C_SUM_MAX_THRESHOLD, PB_C_R_SUM_MAX_THRESHOLD);									
									 Log.WriteLog("Result Score: " + resultscore);
									 
									 System.out.println("Result Score:" + resultscore);
									 System.out.println("Raw Image: " + byRawimage);
									 System.out.println("height: " + IMAGE_Y);
									 System.out.println("width: " + IMAGE_X);

									// The GetFrameQuality value is what the negative-score report
									// carries; for an accepted frame GetImageQuality(resultscore)
									// overwrites it.
									ImageQuality = imageProcessing.GetFrameQuality();
									
						if (bstopcapture == true) {
							break;
						}	
									
									
									if(resultscore >= 0){
										Log.WriteLog("Result Score: " + resultscore + "SUCCESS");
										bAutoCaptureCompleted = true;
										ImageQuality = imageProcessing.GetImageQuality(resultscore);

										if(resultscore == PB_CURRENT_IMAGE)
										{
											System.out.println("RESULT SCORE IS GREATER THAN CURRENT_IMAGE : " + resultscore);
											if(byRawimage != null)
											{
												System.out.println("if -- raw image NOT NULL ");
												Log.WriteLog("Image quality of current image:" + ImageQuality);
												System.out.println("ImageQuality: " + ImageQuality);
												helperInterface.handlerFunction(byRawimage, IMAGE_Y, IMAGE_X, 0, "Capturing...", false, null , RawToBitmap(byRawimage,IMAGE_X,IMAGE_Y),ImageQuality,0);
												System.out.println("if-- resultscore equal to current image: " + resultscore);


												System.out.println("Height: " + IMAGE_Y);
												System.out.println("Width: " + IMAGE_X);
												System.out.println("ErrorCode: " + 0);
												System.out.println("Completed: " + true);
												System.out.println("FMR Template: " + byFmrTemplate);
												System.out.println("Image quality: " + ImageQuality);

											}

										}
										else 
										{    
											Log.WriteLog("Image quality image:" + ImageQuality);
											System.out.println("RESULT SCORE IS LESS THAN CURRENT IMAGE ");     
										
											System.out.println("ImageQuality: " + ImageQuality);
											// Replaces byRawimage with the frame chosen by the
											// score; extraction below reads this array.
											byRawimage = imageProcessing.GetRawImage(resultscore);	
											System.out.println("Raw Image : " + byRawimage);
											


											helperInterface.handlerFunction(byRawimage, IMAGE_Y, IMAGE_X, 0, "Capturing...", false, null ,RawToBitmap(byRawimage,IMAGE_X,IMAGE_Y),ImageQuality,0);

											System.out.println("else-- resultscore less than current image: " + resultscore);
											System.out.println("Height: " + IMAGE_Y);
											System.out.println("Width: " + IMAGE_X);
											System.out.println("ErrorCode: " + 0);
											System.out.println("Completed: " + true);
											System.out.println("FMR Template: " + byFmrTemplate);
											System.out.println("Image quality: " + ImageQuality);

											
										}

									}
									else
									{

										Bitmap bitmap;
										try{
											bitmap = RawToBitmap(byRawimage,IMAGE_X,IMAGE_Y);
										}catch(Exception ex){
											bitmap = null;
										}
										// Passes byFmrTemplate, which holds the template from an
										// earlier extraction in any capture, or null if none has
										// run.
										helperInterface.handlerFunction(byRawimage, IMAGE_Y, IMAGE_X, 0, "Capturing....", false, byFmrTemplate,bitmap,ImageQuality,0);
									}
									
									//********************Calling DeleteFPComponent*********************************
									imageProcessing.DeleteFPComponentContext();

									if (bstopcapture == true) {
										break;
									}

									// Extraction runs only in the pass that accepted a frame, and
									// only if byRawimage is non-null.
									if(bAutoCaptureCompleted == true)
									{
										if (byRawimage != null) {
											Log.WriteLog("FPCapture=>CaptureImage=> Auto capture completed");
										
										  // Makes two separate copies of the frame, one for
										  // ExtractFMR and one for ExtractFIR, so neither
										  // extractor receives byRawimage itself. Copying 92160
										  // bytes needs the frame from GetRawImage to be at least
										  // that long; otherwise arraycopy throws and the
										  // exception path reports it.
										  byte[] rawdata = new byte[IMAGE_X *	 IMAGE_Y];
										  System.arraycopy(byRawimage, 0, rawdata, 0, IMAGE_X * IMAGE_Y);

										  
										  byte[] raw = new byte[IMAGE_X * IMAGE_Y];
										  System.arraycopy(byRawimage, 0, raw, 0, IMAGE_X * IMAGE_Y);

										  int height = IMAGE_Y;
										  int width = IMAGE_X;
										  int NFIQquality = 0;
										  
											long ExtFmrTimeStart = System.currentTimeMillis();
											FPComponent fpComponent = new FPComponent();
											  byFmrTemplate = fpComponent.ExtractFMR(raw, IMAGE_X, IMAGE_Y, 0);
											long ExtFmrTimeend = (System.currentTimeMillis() - ExtFmrTimeStart);
											Log.WriteLog("FPCapture=>CaptureImage=> After ExtractFmr Time taken:" + ExtFmrTimeend);
											
											long ExtFIrStart = System.currentTimeMillis();
											byISOImage = fpComponent.ExtractFIR(rawdata, IMAGE_X, IMAGE_Y, 0);
											long ExtFirEnd = (System.currentTimeMillis() - ExtFIrStart);
											Log.WriteLog("FPCapture=>CaptureImage=> After ExtracFIR Time taken:" + ExtFirEnd);
											
											// Only the FMR result is checked: a null template
											// reports extraction-failed and ends the capture.
											if (byFmrTemplate == null) {
												Log.WriteLog("FPCapture=>CaptureImage=>Extraction failed");
												helperInterface.handlerFunction(null, -1, -1, PreErrorcodes.PB_EXTRACTION_FAILED, "Extraction failed", false, null,null, -1 ,-1);												
												break;
											}
											else {

												 // NFIQQuality is read from the same FPComponent
												 // after both ExtractFMR and ExtractFIR have run on
												 // it.
												 NFIQquality = fpComponent.NFIQQuality();
												Log.WriteLog("FPCapture=>CaptureImage=> NFIQ quality is:" + NFIQquality);
												Bitmap bitmap = RawToBitmap(byRawimage,IMAGE_X,IMAGE_Y);

												if (bstopcapture == true) {
													break;
												}
												

												// Success needs an NFIQ value at or above the
												// threshold. With threshold 40 and NFIQ 55,
												// bthreshold is set, which also ends TimerThread,
												// and the report says completed true; threshold 0
												// accepts any NFIQ of 0 or more.
												if (threshold <= NFIQquality){
													bthreshold = true;
													 Log.WriteLog("FPCapture=>CaptureImage=> NFIQ quality is greater than threshold : " + NFIQquality);
													Log.WriteLog("FPCapture=>CaptureImage=>FMR Template:" + byFmrTemplate.toString());
													helperInterface.handlerFunction(byRawimage, height , width, 0, "Image captured successfuly", true, byFmrTemplate,bitmap,ImageQuality,NFIQquality);
													  
													System.out.println("if--threshold greater");
													System.out.println("Height: " + height);
													System.out.println("Width: " + width);
													System.out.println("ErrorCode: " + 0);
													System.out.println("Completed: " + true);
													System.out.println("FMR Template: " + byFmrTemplate);
													System.out.println("NFIQ value: " + NFIQquality);
													break;

												}else {
													Log.WriteLog("FPCapture=>CaptureImage=> threshold value not obtained");
													// Below the threshold the frame is reported twice,
													// first with the threshold-not-obtained code and
													// then with code 0 and completed false, and the loop
													// moves on to the next frame.
													helperInterface.handlerFunction(byRawimage, height , width, PreErrorcodes.PB_THRESHOLD_VALUE_NOT_OBTAINED, "Threshold value not obtained", false, byFmrTemplate,bitmap,ImageQuality,NFIQquality);
													  System.out.println("else--threshold lesser");
													System.out.println("NFIQ value: " + NFIQquality);
													System.out.println("Completed: " + false);

													helperInterface.handlerFunction(byRawimage, height , width, 0, "Image captured successfuly", false, byFmrTemplate,bitmap,ImageQuality,NFIQquality);

												}
											}

										}
										// Reached only when the pass did not break, so the next
										// frame must be accepted again before another extraction
										// runs.
										bAutoCaptureCompleted = false;                
									}

								}
						
						// When several flags are set, timeout wins over stop, and stop wins over
						// disconnect. The flag that was reported is cleared.
						if(bTimeout == true)
						{
							Log.WriteLog("FPCapture=>CaptureImage=> time out occurs");
							helperInterface.handlerFunction(null, -1, -1, PreErrorcodes.PB_CAPTURE_TIME_OUT, "Fingerprint capture Time out....", false, null, null, -1 ,-1);	
							bTimeout = false;
						}
						else if(bstopcapture == true)
						{
						
							Log.WriteLog("FPCapture=>FPCaptureThread=>StopCaptureInvoked");
							// The stop report carries the last frame if there was one; RawToBitmap
							// returns null for a null frame.
							helperInterface.handlerFunction(byRawimage, IMAGE_Y, IMAGE_X, PreErrorcodes.PB_STOP_CAPTURE_INVOKED, "StopCapture Invoked", false, null,RawToBitmap(byRawimage,IMAGE_X,IMAGE_Y),-1,-1);
							bstopcapture = false;
						
						}
						else if (IsScannerConnected() != true) {
							Log.WriteLog("FPCapture=>CaptureImage=> scanner not connected");
							helperInterface.handlerFunction(null, -1, -1, PreErrorcodes.PB_DEVICE_NOT_CONNECTED, "No scanner found", false,null, null,-1,-1);
						}


					} catch (Exception Ex) {
						// Any exception, including one from a null msyUsbKey when the scanner was
						// never initialized, is reported as -106.
						Log.WriteLog("FPCapture=>CaptureImage=>Exception:"+ Ex.getMessage());
						helperInterface.handlerFunction(null, -1, -1, PreErrorcodes.PB_EXCEPTION_OCCURED, "Exception:"+ Ex.getMessage(), false,null,null,-1,-1);						
					} finally {
						// This capture's TimerThread ends with it, by whatever path.
						timerobj.interrupt();
						try { timerobj.join(); } catch (InterruptedException e) { }
					}
			}
			else{
			Log.WriteLog("FPCapture=>CaptureImage=>Invalid Threshold value :" + threshold);
			helperInterface.handlerFunction(null, -1, -1,PreErrorcodes.PB_INVALID_THRESHOLD_VALUE,"Invalid Threshold value",false,null,null,-1,-1);
				}
		}
		else{
			Log.WriteLog("FPCapture=>CaptureImage=>Invalid capture timeout :" + timeout);
			helperInterface.handlerFunction(null, -1, -1, PreErrorcodes.PB_INVALID_CAPTURE_TIMEOUT, "invalid capture timeout",false,null,null,-1,-1);	
			}
    }
	/**
	 * Busy-waits without sleeping until stop or threshold is set or CaptureImage interrupts it as
	 * its capture ends; if more than timeout ms pass first, it sets bTimeout. With timeout 0 it
	 * times out after the first elapsed millisecond.
	 */
	class TimerThread extends Thread  {
				/**
				 * Measures elapsed wall-clock time with System.currentTimeMillis; with timeout
				 * 5000 the loop ends once more than 5000 ms have passed. After the loop it logs
				 * the first of timeout, completed, stop or threshold that holds, or nothing if
				 * none is set.
				 */
				public void run() {
							
							try {
										Log.WriteLog("FPCapture =>TimerThread => thread start");
										long startTime = System.currentTimeMillis();
							
										while(bstopcapture==false && bthreshold==false && !isInterrupted()) {
									 			long nexttime = System.currentTimeMillis();
									 			long elapsedTime = nexttime - startTime;
									 		if (elapsedTime > timeout ) {
									 					bTimeout = true;
									 					break;
									 			}
								}
								
								if (bTimeout == true) {
									Log.WriteLog("FPCapture =>TimerThread => time out occrs: time out:" + timeout);
								}
								else if (bAutoCaptureCompleted == true){
									Log.WriteLog("FPCapture =>TimerThread => Auto capture completed");
								}
								else if(bstopcapture == true)
								{
									Log.WriteLog("FPCapture =>TimerThread => Stop capture called");
								}
							    else if(bthreshold==true){
									Log.WriteLog("FPCapture =>TimerThread => Threshold attained");
								}
								
								 
							} catch (Exception Ex) {
								 Log.WriteLog("FPCapture =>TimerThread => Exception oocured:" + Ex.getMessage());
							}
						
							Log.WriteLog("FPCapture =>TimerThread => thread end");
			}
	}


	/**
	 * Builds an ARGB_8888 bitmap from 8-bit grey pixels by repeating each byte into the red, green
	 * and blue bytes. copyPixelsFromBuffer needs at least ImageWidth * ImageHeight * 4 bytes, so
	 * RawImage must hold at least width * height bytes; for 256 by 360, 92160 grey bytes expand to
	 * 368640.
	 */
	public Bitmap RawToBitmap(byte[] RawImage, int ImageWidth, int ImageHeight)
	{
		if (RawImage == null)
			return null;

		byte[] Bits = new byte[RawImage.length * 4];
		for (int j = 0; j < RawImage.length; j++)
		{
			Bits[j * 4] = RawImage[j];
			Bits[j * 4 + 1] = RawImage[j];
			Bits[j * 4 + 2] = RawImage[j];
			Bits[j * 4 + 3] = -1;// 0xff, that's the alpha.
		}
		Bitmap mCurrentBitmap  = Bitmap.createBitmap(ImageWidth, ImageHeight, Bitmap.Config.ARGB_8888);
        mCurrentBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
        return mCurrentBitmap;
	}

	
	/**
	 * Closes the OTG_KEY handle with mhKey, drops the USB references and buffers, and clears every
	 * static flag, so a later InitiateScanner starts from a fresh scan. Returns 0, or the
	 * exception code if any step throws.
	 */
	private int ResetScannerFunctionalities() {
		
		int iResult = -1;
		
		Log.WriteLog("Scanner=>ResetScannerFunctionalities=>Fn start");
		
		try {
						if (msyUsbKey != null) {
							Log.WriteLog("Scanner=>ResetScannerFunctionalities=>close usb conn");
							msyUsbKey.CloseCard(mhKey);
							msyUsbKey = null;
							Log.WriteLog("Scanner=>ResetScannerFunctionalities=>after close usb conn");

						}
						if (mUsbManager != null) {
							mUsbManager = null;
							Log.WriteLog("Scanner=>ResetScannerFunctionalities=>usbmgr null");
						}
						if (mDevice != null) {
							
							mDevice = null;
							Log.WriteLog("Scanner=>ResetScannerFunctionalities=>usb device null");
						}
						if (byRawimage != null) {
							byRawimage = null;
							Log.WriteLog("Scanner=>ResetScannerFunctionalities=>raw iamge null");
						}
						if (byFmrTemplate != null) {
							byFmrTemplate = null;
							Log.WriteLog("Scanner=>ResetScannerFunctionalities=>template iamge null");
						}
						bIsDeviceAlreadyInitialized = false;
						bDevicePermission = false;
						bAutoCaptureCompleted = false;
						bthreshold = false;
						bTimeout = false;
						bstopcapture = false;
						bdevicestatus = false;
						Log.WriteLog("Scanner=>ResetScannerFunctionalities=>deinit succeed");
						iResult = 0;
				

		} 
		catch (Exception Ex) {
			iResult = PreErrorcodes.PB_EXCEPTION_OCCURED;
			Log.WriteLog("Scanner=>ResetScannerFunctionalities=>Exception occured:" + Ex.getMessage());
		}
		Log.WriteLog("Scanner=>ResetScannerFunctionalities=>Fn End");
		return iResult;
	}
	
	/// This function is used to de-initializes the scanner, and internal resources.
   ///          
   /// - Precondition:
   ///     1. function call this function to get resources freed.
   ///     
	/// - Returns:
    /// returns 0 for Success/ error code. 
    /*   - 0: Successful operation
		-105: Device not Initialized yet
		-106: Exception occurs
  */
	public int DeInitScanner() {

            // Resets only after a successful InitiateScanner; otherwise it returns the
            // not-initialized code and changes nothing.
            int iResult = -1;
            try {
                
				Log.WriteLog("Scanner=>DeInitScanner=>Fn start");
				
				if (bIsDeviceAlreadyInitialized == true) {
				
					Log.WriteLog("Scanner=>DeInitScanner=>Before call ResetScannerFunctionalities");
					iResult = ResetScannerFunctionalities();
					Log.WriteLog("Scanner=>DeInitScanner=>After call ResetScannerFunctionalities");
					
					
				}
				else{
                	iResult = PreErrorcodes.PB_DEVICE_NOT_INITIALIZED_YET;
                	Log.WriteLog("Scanner=>DeInitScanner=>Device not Initialized yet");
                }	
            } catch(Exception Ex) {
            	iResult = PreErrorcodes.PB_EXCEPTION_OCCURED;
            	Log.WriteLog("Scanner=>DeInitScanner=>Exception occured:" + Ex.getMessage());
            }
            // Return Error Code after processing
            Log.WriteLog("Scanner=>DeInitScanner=>Fn end");
            
            return iResult;
       }

	
	/// - Function:getSerialNumber
    ///
    /// - Returns: Returns a fixed serial number string.
	 private String SerialNumber = "";
	 private String sn = "";
	 /**
	  * Does not read the device: it always returns the same fixed string, and nothing in the try
	  * block can throw.
	  */
	 public String getSerialNumber() {
			SerialNumber = "";
			try {
			        SerialNumber = "TELECOM:ABCD12345";
			} catch(Exception ex) {
					Log.WriteLog("Exception in getSerialNumberTwo:" + ex.getMessage());
			}
			return SerialNumber;
	}


	    /// - Function:getSerialNumber
	    ///
	    /// - This method reads the serial number from the device.
	    ///          
	    /// - Returns: Returns, serial number, or null if reading it fails.
		public String getSerialNumber(int modelnumber) {
			// Works only after InitiateScanner; with no open device it returns an empty string.
			// The firmware version comes from flash bytes 0, 2 and 3 as ASCII digits, with byte 1
			// skipped. Digits 1, 2 and 0 give 1*100 + 2*10 + 0 = 120, so the serial is read in two
			// parts, while 1, 1 and 9 give 119 and a single read. In both cases the whole 20-byte
			// buffer is decoded.
			sn = "";
			try {
				byte[] ver = new byte[4];
				if(msyUsbKey != null){
					msyUsbKey.PSReadFlashPage(DEV_ADDR,ver);
					int verNum = (ver[0]-0x30)*100 + (ver[2]-0x30)*10 + ((ver[3]-0x30));
					byte[] snBuffer = new byte[20];
					if(verNum < 120)
					// older firmware: serial number in one block
					{
						msyUsbKey.PSGetSN(DEV_ADDR,1,snBuffer);
					}
					else
					// newer firmware: serial number split into two parts
					{
						byte[] snBuffer1 = new byte[8];
						byte[] snBuffer2 = new byte[12];
						// Bytes 0 to 7 come from PSPcbaGetSN and bytes 8 to 19 from PSGetSN; a
						// non-zero result from either returns null instead of a partial serial.
						int ret = msyUsbKey.PSPcbaGetSN(DEV_ADDR,snBuffer1);
						if(ret != 0) {
							return null;
						}
						ret = msyUsbKey.PSGetSN(DEV_ADDR,0,snBuffer2);
						if(ret != 0) {
							return null;
						}
						System.arraycopy(snBuffer1,0,snBuffer, 0, 8);
						System.arraycopy(snBuffer2,0,snBuffer, 8,12);
					}
					try {
						sn = new String(snBuffer, "UTF-8");
						Log.WriteLog("SERIAL NUMBER: " + sn);
					} catch(UnsupportedEncodingException e) {
						Log.WriteLog("Exception in getSerialNumber:" + e.getMessage());
					}
				}
			} catch(Exception ex) {
				Log.WriteLog("Exception in getSerialNumber:" + ex.getMessage());
			}

		return sn;

		}


		/**
		 * Only sets the shared flag and returns 0; the capture loop and TimerThread see the flag
		 * later, and the loop reports the stop itself. Returns the not-initialized code when no
		 * device is open.
		 */
		public int StopCapture()
		{
			int iResult = -1;
			try
			{
				Log.WriteLog("StopCapture Invoked");
				if(bIsDeviceAlreadyInitialized == true)
				{
					bstopcapture = true;
					iResult = 0;
				}
				else
				{
					iResult = PreErrorcodes.PB_DEVICE_NOT_INITIALIZED_YET;
					Log.WriteLog("FPcapture=>StopCapture=>Device not Initialized yet");
				}
			}catch(Exception Ex){
				
			Log.WriteLog("FPcapture=>StopCapture=>Exception in StopCapture");
			iResult = PreErrorcodes.PB_EXCEPTION_OCCURED;
			}
			return iResult;
		}
		
		/* @Method: readUserSerial
	     * This Method returns User defined Serial Number.
	     */
		public String readUserSerial()
		{
			 	// With no open device it returns the value from the last read, or null if none has
			 	// happened.
			 	if(msyUsbKey != null)
			 	{
			      byte[]USERSN_buf = new byte[32];
			      msyUsbKey.PSReadUserSN(DEV_ADDR, (byte)0, USERSN_buf);
			      // All 32 bytes are decoded, so any padding stays in the string.
			      try 
			      {
			    	  userSerial = new String(USERSN_buf, "UTF-8");
			      }
			      catch (UnsupportedEncodingException e) 
			      {
			          e.printStackTrace();
			      }
			 	}
				return userSerial;
		}
}
