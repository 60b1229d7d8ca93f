/*
 * Wraps a native object through chilkatJNI using an address-and-ownership lifecycle: the default
 * constructor allocates and owns, delete frees only owned objects and zeroes the address, and
 * finalize calls delete. Besides error reporting in String and CkString forms, it forwards a file
 * import whose path, password and option flags pass straight to native code.
 */
package com.chilkatsoft;

public class CkPfx {
	private long swigCPtr;
	  protected boolean swigCMemOwn;

  public CkPfx(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CkPfx obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing the ownership flag before the native delete and zeroing the address make repeated
   * calls harmless.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        chilkatJNI.delete_CkPfx(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CkPfx() {
    this(chilkatJNI.new_CkPfx(), true);
  }

  public String lastErrorText() {
    return chilkatJNI.CkPfx_lastErrorText(swigCPtr, this);
  }

  public String lastErrorXml() {
    return chilkatJNI.CkPfx_lastErrorXml(swigCPtr, this);
  }

  public String lastErrorHtml() {
    return chilkatJNI.CkPfx_lastErrorHtml(swigCPtr, this);
  }

  public boolean UnlockComponent(String unlockCode) {
    return chilkatJNI.CkPfx_UnlockComponent(swigCPtr, this, unlockCode);
  }

  /**
   * The six arguments reach the native call unchanged and in the same order; the boolean result
   * comes from that call.
   */
  public boolean ImportPfxFile(String path, String password, boolean maintainChain, boolean exportable, boolean verboseLogging, boolean allowOverwrite) {
    return chilkatJNI.CkPfx_ImportPfxFile(swigCPtr, this, path, password, maintainChain, exportable, verboseLogging, allowOverwrite);
  }

  public boolean SaveLastError(String path) {
    return chilkatJNI.CkPfx_SaveLastError(swigCPtr, this, path);
  }

  public void LastErrorXml(CkString sResult) {
    chilkatJNI.CkPfx_LastErrorXml(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public void LastErrorHtml(CkString sResult) {
    chilkatJNI.CkPfx_LastErrorHtml(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

  public void LastErrorText(CkString sResult) {
    chilkatJNI.CkPfx_LastErrorText(swigCPtr, this, CkString.getCPtr(sResult), sResult);
  }

}
