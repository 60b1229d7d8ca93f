/*
 * Finds JMF video capture devices and opens one as a connected DataSource with a chosen capture
 * format. getVideoDevices supplies the device vector, getDeviceNames turns it into display names,
 * and getCaptureDS opens the device whose name matches the saved default, falling back to the
 * first, then wraps it in a MonitorCDS. Opening a capture device also runs setCaptureFormat, which
 * selects a format of at least 640 by 400 from the device's first format control.
 */
package renvitec.cam;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

public class CaptureUtil
{
  public static MonitorCDS getCaptureDS(Vector devices, String defaultDevice)
  {
    // A failed open yields null here, and that null is wrapped all the same.
    DataSource dsVideo = createVideoDataSource(devices,defaultDevice);
    MonitorCDS monitorDsVideo = new MonitorCDS(dsVideo);
    return monitorDsVideo;
  }//end getCaptureDS
  
  public static Vector getVideoDevices()
  {
    // Queries formats in a fixed order, RGB, YUV, a null format, IRGB, then MPEG, stopping at the
    // first non-empty list; the result can still be null or empty.
    Format format = new VideoFormat(VideoFormat.RGB);
    Vector devices = CaptureDeviceManager.getDeviceList(format);
    if (devices == null || devices.isEmpty())
    {
      System.out.println("No RGB devices found");
      format = new VideoFormat(VideoFormat.YUV);
      devices = CaptureDeviceManager.getDeviceList(format);
    }
    if (devices == null || devices.isEmpty())
    {
      System.out.println("No YUV devices found");
      format = null;
      devices = CaptureDeviceManager.getDeviceList(format);
    }
    if (devices == null || devices.isEmpty())
    {
      System.out.println("No devices found");
      format = new VideoFormat(VideoFormat.IRGB);
      devices = CaptureDeviceManager.getDeviceList(format);
    }
    if (devices == null || devices.isEmpty())
    {
      System.out.println("No IRGB devices found");
      format = new VideoFormat(VideoFormat.MPEG);
      devices = CaptureDeviceManager.getDeviceList(format);
    }
    if (devices == null || devices.isEmpty())
    {
      System.out.println("No MPEG devices found");
    }
    return devices;
  }//end getVideoDevices
  
  public static String[] getDeviceNames(Vector devices)
  {
    // Names come out in vector order, so an index into the array matches the same index in
    // devices; every element must be a CaptureDeviceInfo.
    int n   = 0;
    int size = devices.size();
    String[] names = new String[size];
    for (Iterator it = devices.iterator(); it.hasNext();)
    {
      CaptureDeviceInfo cdi = (CaptureDeviceInfo) it.next();
      names[n++] = cdi.getName();
    }//end for
    return names;
  }//end getDeviceNames
  
  private static DataSource createVideoDataSource(Vector devices, String defaultDevice)
  {
    CaptureDeviceInfo cdi = null;
    // The loop has no break, so if several devices share the default name the last one is used.
    if(defaultDevice != null && defaultDevice.length() > 0)
    {
      for(Iterator it=devices.iterator();it.hasNext();)
      {
        CaptureDeviceInfo di = (CaptureDeviceInfo)it.next();
        if(di.getName().equals(defaultDevice))
        {
          cdi = di;
        }//end if
      }//end for      
    }//end if
    // An empty or null default, or no name match, falls back to the first device; this lookup sits
    // outside the try, so an empty vector throws instead of returning null.
    if(cdi == null)
    {
      cdi = (CaptureDeviceInfo)devices.elementAt(0);
    }//end if
    MediaLocator ml = cdi.getLocator();
    try
    {
      // Any failure while creating or connecting, including Errors, is printed and turned into a
      // null result.
      DataSource ds = Manager.createDataSource(ml);
      ds.connect();
      // Only capture devices expose format controls here, so other sources keep their current
      // format.
      if(ds instanceof CaptureDevice)
      {
        setCaptureFormat((CaptureDevice) ds);
      }//end if
      return ds;
    }//end try
    catch (Throwable e)
    {
      System.err.println(e);
      return null;
    }//end catch
  }//end createVideoDataSource
  
  /**
   * Opens the first device reported for the given format and returns null when there is none.
   */
  static DataSource createDataSource(Format format)
  {
    Vector devices = CaptureDeviceManager.getDeviceList(format);
    if (devices.size() < 1)
    {
      System.out.println("! No Devices for " + format);
      return null;
    }//end if
    System.out.println("devices.size() " + devices.size());
    CaptureDeviceInfo cdi = (CaptureDeviceInfo) devices.elementAt(0);
    MediaLocator ml = cdi.getLocator();
    try
    {
      DataSource ds = Manager.createDataSource(ml);
      ds.connect();
      if(ds instanceof CaptureDevice)
      {
        setCaptureFormat((CaptureDevice) ds);
      }//end if
      return ds;
    }//end try
    catch (Throwable e)
    {
      System.out.println(e);
      return null;
    }//end catch
  }//end createDataSource
  
  static void setCaptureFormat(CaptureDevice cdev)
  {
    FormatControl[] fcs = cdev.getFormatControls();
    FormatControl fc = null;
    // Without a format control nothing is changed; only the first control is ever considered.
    if (fcs.length < 1)
    {
      System.out.println("fcs == null");
      return;
    }//end if
    Format format = null;
    fc = fcs[0];
    Format[] formats = fc.getSupportedFormats();
    // Starting floor: formats below 640 wide or 400 high are never chosen, and each choice raises
    // the floor to its own size.
    int maxW = 640;
    int maxH = 400;
    double maxRate = 0.0;
    RGBFormat rgbf = null;
    YUVFormat yuvf = null;
    Dimension fsize = null;
    boolean maxIsRGB = false, isRGB = false;
    for (int i = 0; i < formats.length; i++)
    {
      if (!(formats[i] instanceof VideoFormat))
        System.out.println("audioFormat..");
      else
      {
        double rate = ((VideoFormat) formats[i]).getFrameRate();
        // An unknown rate is treated as equal to the current best, so it ties and can pass the
        // rate test.
        if(rate < 0.0)
        {
          System.out.println("rate not available");
          rate = maxRate;
        }//end if
        fsize = ((VideoFormat) formats[i]).getSize();
        isRGB = false;
        System.out.println("fsize " + fsize);
        if (formats[i] instanceof RGBFormat)
        {
          rgbf = (RGBFormat) formats[i];
          int bitsPerPixel = rgbf.getBitsPerPixel();
          System.out.println("bitsPerPixel " + bitsPerPixel);
          // RGB below 24 bits per pixel is skipped entirely.
          if (bitsPerPixel < 24)
            continue; // bitsPerPixel 1,4,8,16
          isRGB = true;
        }//end if
        else if (formats[i] instanceof YUVFormat)
        {
          // YUV formats are accepted
        }//end if
        else
        {
          System.out.println("not RGB or YUV");
          continue;
        }//end else
        System.out.println("width/height " + fsize.width + "  " + fsize.height);
        if (fsize.width < maxW || fsize.height < maxH)
        {
          // solche Formate ignorieren
        }//end if
        else if (!isRGB&& maxIsRGB && fsize.width == maxW && fsize.height == maxH && rate <= maxRate)
        {
          // Reached for a non-RGB format of exactly the current best size with no higher rate, so
          // the RGB pick is kept; RGB 640x480 at 15 fps stays over YUV 640x480 at 15, but YUV at
          // 30 replaces it.
          System.out.println("RGB has higher priority ...");
          // derselben Groesse
        }//end else-if
        else
        {
          System.out.println("rate/maxRate " + rate + " " + maxRate);
          // Being larger is not enough: after RGB 640x480 at 15 fps, a YUV 800x600 at 10 fps fails
          // this test and is dropped.
          if (rate >= maxRate)
          {
            format = formats[i];
            maxW = fsize.width;
            maxH = fsize.height;
            maxRate = rate;
            maxIsRGB = isRGB;
          }// end if
        }// end else
      }// end else
    }// end for
    // If nothing qualified, the device keeps whatever format it already had.
    if (format != null)
    {
      fc.setFormat(format);
    }// end if
    else
    {
      System.out.println("format == null");
    }// end else
  }// end setCaptureFormat
}//end class
