/*
 * Wraps a native object reached through chilkatJNI, keeping its address and an ownership flag in
 * each instance. The default constructor allocates a new native object and owns it, while the
 * two-argument constructor adopts an existing address. The wrapper methods forward the stored
 * address and this instance to matching chilkatJNI calls. Content is loaded from a path or from
 * CkByteData, and properties come as get_/put_ pairs. Text results arrive either in a
 * caller-supplied CkString or as a returned String. delete, called directly or from finalize,
 * releases the native side.
 */
package com.chilkatsoft;

public class CkOmaDrm {
	/**
	 * Address of the native object; 0 means nothing is attached, either because delete has run or
	 * because the wrapper was built from 0.
	 */
	private long swigCPtr;
	  /**
	   * When true, this wrapper must free the native object; when false, delete only detaches the
	   * address.
	   */
	  protected boolean swigCMemOwn;

  /**
   * Pass cMemoryOwn true only if no other wrapper will free the same address, since each owning
   * wrapper calls the native delete once.
   */
  public CkOmaDrm(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets other wrappers hand this object to native calls; a null reference maps to address 0.
   */
  public static long getCPtr(CkOmaDrm obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs during garbage collection as a backstop, so the native object is released even if delete
   * is never called explicitly.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two threads cannot both see a nonzero owned address and free it twice. The
   * ownership flag is cleared before the native delete, and the address is zeroed whether or not
   * it was owned, so a second call does nothing. Wrapper calls made afterwards pass address 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        chilkatJNI.delete_CkOmaDrm(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Allocates a fresh native object and marks this wrapper as its owner.
   */
  public CkOmaDrm() {
    this(chilkatJNI.new_CkOmaDrm(), true);
  }

  public boolean UnlockComponent(String unlockCode) {
    return chilkatJNI.CkOmaDrm_UnlockComponent(swigCPtr, this, unlockCode);
  }

  public boolean SaveLastError(String path) {
    return chilkatJNI.CkOmaDrm_SaveLastError(swigCPtr, this, path);
  }

  /**
   * The result goes into the supplied CkString, passed both as its native address and as the Java
   * reference; the lower-case lastErrorXml returns a String instead.
   */
  public void LastErrorXml(CkString sResult) {
    chilkatJNI.CkOmaDrm_LastErrorXml(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public void LastErrorHtml(CkString sResult) {
    chilkatJNI.CkOmaDrm_LastErrorHtml(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public void LastErrorText(CkString sResult) {
    chilkatJNI.CkOmaDrm_LastErrorText(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public boolean LoadDcfFile(String path) {
    return chilkatJNI.CkOmaDrm_LoadDcfFile(swigCPtr, this, path);
  }

  public boolean LoadDcfData(CkByteData data) {
    return chilkatJNI.CkOmaDrm_LoadDcfData(swigCPtr, this, CkByteData.getCPtr(data), data);
  }

  /**
   * Output-parameter form of base64Key: the result lands in sResult rather than being returned.
   */
  public void get_Base64Key(CkString sResult) {
    chilkatJNI.CkOmaDrm_get_Base64Key(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public void put_Base64Key(String base64Key) {
    chilkatJNI.CkOmaDrm_put_Base64Key(swigCPtr, this, base64Key);
  }

  public int get_DrmContentVersion() {
    return chilkatJNI.CkOmaDrm_get_DrmContentVersion(swigCPtr, this);
  }

  public void get_ContentType(CkString sResult) {
    chilkatJNI.CkOmaDrm_get_ContentType(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public void put_ContentType(String contentType) {
    chilkatJNI.CkOmaDrm_put_ContentType(swigCPtr, this, contentType);
  }

  public void get_ContentUri(CkString sResult) {
    chilkatJNI.CkOmaDrm_get_ContentUri(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public void put_ContentUri(String contentUri) {
    chilkatJNI.CkOmaDrm_put_ContentUri(swigCPtr, this, contentUri);
  }

  public void get_Headers(CkString sResult) {
    chilkatJNI.CkOmaDrm_get_Headers(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public void put_Headers(String headers) {
    chilkatJNI.CkOmaDrm_put_Headers(swigCPtr, this, headers);
  }

  /**
   * The caller supplies the CkByteData that receives the bytes; get_EncryptedData and
   * get_DecryptedData follow the same pattern.
   */
  public void get_IV(CkByteData outBytes) {
    chilkatJNI.CkOmaDrm_get_IV(swigCPtr, this, CkByteData.getCPtr(outBytes), outBytes);
  }

  public void put_IV(CkByteData ivBytes) {
    chilkatJNI.CkOmaDrm_put_IV(swigCPtr, this, CkByteData.getCPtr(ivBytes), ivBytes);
  }

  public void get_EncryptedData(CkByteData outBytes) {
    chilkatJNI.CkOmaDrm_get_EncryptedData(swigCPtr, this, CkByteData.getCPtr(outBytes), outBytes);
  }

  public void get_DecryptedData(CkByteData outBytes) {
    chilkatJNI.CkOmaDrm_get_DecryptedData(swigCPtr, this, CkByteData.getCPtr(outBytes), outBytes);
  }

  public boolean SaveDecrypted(String path) {
    return chilkatJNI.CkOmaDrm_SaveDecrypted(swigCPtr, this, path);
  }

  /**
   * The boolean return reports the outcome, while the field's value goes into sResult;
   * getHeaderField returns the value as a String instead.
   */
  public boolean GetHeaderField(String name, CkString sResult) {
    return chilkatJNI.CkOmaDrm_GetHeaderField(swigCPtr, this, name, CkString.getCPtr(sResult), sResult);
  }

  public void LoadUnencryptedData(CkByteData data) {
    chilkatJNI.CkOmaDrm_LoadUnencryptedData(swigCPtr, this, CkByteData.getCPtr(data), data);
  }

  public boolean LoadUnencryptedFile(String path) {
    return chilkatJNI.CkOmaDrm_LoadUnencryptedFile(swigCPtr, this, path);
  }

  public void SetEncodedIV(String key, String value) {
    chilkatJNI.CkOmaDrm_SetEncodedIV(swigCPtr, this, key, value);
  }

  public boolean CreateDcfFile(String path) {
    return chilkatJNI.CkOmaDrm_CreateDcfFile(swigCPtr, this, path);
  }

  /**
   * String-returning forms of the CkString getters above, for callers that do not keep a reusable
   * CkString.
   */
  public String lastErrorText() {
    return chilkatJNI.CkOmaDrm_lastErrorText(swigCPtr, this);
  }

  public String lastErrorXml() {
    return chilkatJNI.CkOmaDrm_lastErrorXml(swigCPtr, this);
  }

  public String lastErrorHtml() {
    return chilkatJNI.CkOmaDrm_lastErrorHtml(swigCPtr, this);
  }

  public String base64Key() {
    return chilkatJNI.CkOmaDrm_base64Key(swigCPtr, this);
  }

  public String contentType() {
    return chilkatJNI.CkOmaDrm_contentType(swigCPtr, this);
  }

  public String contentUri() {
    return chilkatJNI.CkOmaDrm_contentUri(swigCPtr, this);
  }

  public String headers() {
    return chilkatJNI.CkOmaDrm_headers(swigCPtr, this);
  }

  public String getHeaderField(String name) {
    return chilkatJNI.CkOmaDrm_getHeaderField(swigCPtr, this, name);
  }

}
