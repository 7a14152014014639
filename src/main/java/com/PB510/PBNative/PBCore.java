/*
 * Declares Java bindings to native fingerprint and licensing routines loaded from two shared
 * libraries. It also holds plain fields for image size, feature arrays, templates and quality,
 * which callers set and read through accessors. Most status-returning natives take no arguments,
 * so the per-instance data they could reach from Java is held in these fields.
 */
package com.PB510.PBNative;

public class PBCore {

  private byte firstFeature[];
  private byte secondFeature[];
  private byte thirdFeature[];
  private byte imageRecord[];
  private int imageQuality;
  private int imageRecordlen;
  private String isoImageTemplate;
  /**
   * Public as well as wrapped by setEncryptData and getEncryptData, so it can change without
   * either accessor being called.
   */
  public String encryptedData;

  /**
   * The comparison outcomes are 1 and 0, and every failure code is negative, so any result below
   * zero marks an error.
   */
  public static final int LS_FINGERPRINT_COMPARISON_SUCCESS = 1;
  public static final int LS_FINGERPRINT_COMPARISON_FAILED = 0;
  public static final int LS_RESULT_FAILED = -1;
  public static final int LS_LICENSE_FAILED = -2;
  public static final int LS_ARGUMENT_NULL = -3;
  public static final int LS_BS64DECRYPTION_FAILED = -4;
  public static final int LS_EXECEPTION = -5;
  public static final int LS_TEMPLATE_CONVERSION_FAILED = -6;
  public static final int LS_INVALID_INPUT = -7;
  public static final int LS_INVALID_FORMAT = -8;
  public static final int LS_MEMORY_ALLOCATION_FAILED = -9;
  public static final int LS_MINUTIAE_COUNT_LOW = -10;
  public static final int LS_GENERALIZE_FAILED = -11;

  /**
   * Package-private, like the other fields down to rawImage, so classes in this package can read
   * or write them without the accessors.
   */
  int rawWidth;
  int rawHeight;

  int isoLen;
  String b64isoTemplate;
  byte[] isoTemplate;
  byte[] rawImage;

  public native int PBLegendEncrypt(String devicenumber);

  public native int PBCheckLicense(String licensenumber, String dev);

  public native int PBBioCompare(String localfir, String dbfir);

  /**
   * PBFlipVertical, PBBase64Encode, PBExtract, PBGeneralize, PBGetFIR and PBGetNFIQ take no
   * arguments, so any instance data they use can reach them only through this object's fields.
   */
  public native int PBFlipVertical();

  public native int PBBase64Encode();

  public native String PBEncode(String toencodeText);

  public native String PBGetSerial(String key);

  public native int PBExtract();

  public native int PBGeneralize();

  public native int PBGetFIR();

  public native int PBGetNFIQ();

  public native int checkSerialNumberCompatability(String dilicenceNumber,
      String deviceNumber);

  /**
   * Each getter and setter passes the array reference itself, so changing a returned array changes
   * the state held here.
   */
  public byte[] getfirstFeature() {
    return this.firstFeature;
  }

  public void setfirstFeature(byte[] featureTmp) {
    this.firstFeature = featureTmp;
  }

  public byte[] getsecondFeature() {
    return this.secondFeature;
  }

  public void setsecondFeature(byte[] featureTmp) {
    this.secondFeature = featureTmp;
  }

  public byte[] getthirdFeature() {
    return this.thirdFeature;
  }

  public void setthirdFeature(byte[] featureTmp) {
    this.thirdFeature = featureTmp;
  }

  public byte[] getRawimage() {
    return this.rawImage;
  }

  public void setRawimage(byte[] rawImg) {
    this.rawImage = rawImg;
  }

  public String getTemplate() {
    return this.b64isoTemplate;
  }

  public void setTemplate(String b64isoTmp) {
    this.b64isoTemplate = b64isoTmp;
  }

  public String getImageTemplate() {
    return this.isoImageTemplate;
  }

  public void setImageTemplate(String imageTemplate) {
    this.isoImageTemplate = imageTemplate;
  }

  public byte[] getisoTemplate() {
    return this.isoTemplate;
  }

  public void setisoTemplate(byte[] isoTmp) {
    this.isoTemplate = isoTmp;
  }

  public byte[] getImageRecord() {
    return this.imageRecord;
  }

  public void setImageRecord(byte[] imageTmp) {
    this.imageRecord = imageTmp;
  }

  public int getImageRecordlen() {
    return this.imageRecordlen;
  }

  public void setImageRecordLen(int imagelen) {
    this.imageRecordlen = imagelen;
  }

  public int getImageQuality() {
    return this.imageQuality;
  }

  public void setImageQuality(int iFpQuality) {
    this.imageQuality = iFpQuality;
  }

  public int getisoLen() {
    return this.isoLen;
  }

  public void setisoLen(int tmpisoLen) {
    this.isoLen = tmpisoLen;
  }

  public int getRawHeight() {
    return this.rawHeight;
  }

  public void setRawHeight(int rawImageHeight) {
    this.rawHeight = rawImageHeight;
  }

  public int getRawWidth() {
    return this.rawWidth;
  }

  public void setRawWidth(int rawImageWidth) {
    this.rawWidth = rawImageWidth;
  }

  public void setEncryptData(String data) {
    this.encryptedData = data;

  }

  public String getEncryptData() {
    return this.encryptedData;
  }

  static {
    // Runs once at class initialization and loads the libraries in this order; if either is
    // missing, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
    System.loadLibrary("stlport_shared");
    System.loadLibrary("MineRex-v3.2");
  }
}
