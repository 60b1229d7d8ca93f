/*
 * Builds three 8-bit lookup tables, one per colour channel, from a white calibration sample and
 * uses them to colour-correct images. Each constructor calls an init overload. The map form reads
 * the samples from the MAT entries "blackSample" and "whiteSample" and then calls the array form.
 * The array form derives gains relative to the white sample's green value and fills the tables
 * with calcLut8. getWhiteBalancedImage then maps every pixel channel through these tables into a
 * new image.
 */
package obrevex;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.Map;

import tallelio.MAT;

public class WhiteBalancer
{ private static final int MAX_8BIT = 255;
  /**
   * Indexed by an unsigned channel value 0..255. Each entry holds the corrected value, and init
   * fills all three tables.
   */
  private byte[] m_LUT_R;
  private byte[] m_LUT_G;
  private byte[] m_LUT_B;

  private enum COLOR { BLUE, GREEN, RED };

  private double m_Gamma = 1.0;

  public WhiteBalancer(Map<String, MAT> cal)
  { double redGain = 1.0;
    init(cal, redGain);

  }

  public WhiteBalancer(Map<String, MAT> cal, double redGain)
  { init(cal, redGain);
  }

  protected void init(Map<String, MAT> cal, double redGain)
  { int[] blackSample = {0, 0, 0};
    int[] whiteSample = {255, 255, 255};
    // A missing entry keeps the defaults above, and white 255,255,255 yields gain 1 for every
    // channel.
    MAT bsMat = cal.get("blackSample");
    MAT wsMat = cal.get("whiteSample");
    if(bsMat != null)
    { blackSample[0] = (int) bsMat.gets(1, 1);
      blackSample[1] = (int) bsMat.gets(2, 1);
      blackSample[2] = (int) bsMat.gets(3, 1);
    }
    if(wsMat != null)
    { whiteSample[0] = (int) wsMat.gets(1, 1);
      whiteSample[1] = (int) wsMat.gets(2, 1);
      whiteSample[2] = (int) wsMat.gets(3, 1);
    }
    init(blackSample, whiteSample, redGain);
  }

  public WhiteBalancer(int[] blackSample, int[] whiteSample)
  { init(blackSample, whiteSample, 1.0);
  }

  protected void init(int[] blackSample, int[] whiteSample, double redGain)
  { m_LUT_R = new byte[256];
    m_LUT_G = new byte[256];
    m_LUT_B = new byte[256];

    //Simple White Balance Method...
    //Scale each color component to make the selected white color neutral
    double gainB = (double) whiteSample[1] / whiteSample[2];
    double gainG = (double) whiteSample[1] / whiteSample[1];
    double gainR = ((double) whiteSample[1] / whiteSample[0])*redGain;
    int balanceLevel = whiteSample[1];

    calcLut8(m_LUT_B, gainB, balanceLevel);
    calcLut8(m_LUT_G, gainG, balanceLevel);
    calcLut8(m_LUT_R, gainR, balanceLevel);
  }

  public BufferedImage getWhiteBalancedImage(BufferedImage srcImage)
  { if(srcImage.getType() == BufferedImage.TYPE_3BYTE_BGR)
    { BufferedImage dstImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

      // Transform the image by looping over each pixel and setting the new values
      byte[] srcp = ((DataBufferByte) srcImage.getRaster().getDataBuffer()).getData();
      byte[] dstp = ((DataBufferByte) dstImage.getRaster().getDataBuffer()).getData();

      // TYPE_3BYTE_BGR stores blue, green, red per pixel. The & 0xFF turns the signed byte into a
      // 0..255 index.
      for(int i = 0; i < srcp.length / 3; i++)
      { dstp[3 * i + 0] = m_LUT_B[srcp[3 * i + 0] & 0xFF];
        dstp[3 * i + 1] = m_LUT_G[srcp[3 * i + 1] & 0xFF];
        dstp[3 * i + 2] = m_LUT_R[srcp[3 * i + 2] & 0xFF];
      }
      return dstImage;
    }
    else
    { BufferedImage dstImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(),
          srcImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      // Transform the image by looping over each pixel and setting the new values
      int[] srcp = srcImage.getRGB(0, 0, srcImage.getWidth(), srcImage.getHeight(), null, 0, srcImage.getWidth());
      int[] dstp = ((DataBufferInt) dstImage.getRaster().getDataBuffer()).getData();
      int val;
      // Alpha is kept only for an alpha image; a TYPE_INT_RGB result keeps its top byte 0.
      int alpha = dstImage.getColorModel().hasAlpha() ? 0xFF000000 : 0;
      for(int i = 0; i < srcp.length; i++)
      { val = srcp[i];
        // The & 0xFF stops sign extension: a table byte for 200 reads as -56 and would otherwise
        // set the upper bits.
        dstp[i] = (val & alpha) |
                  ((m_LUT_R[(val >> 16) & 0xFF] & 0xFF) << 16) |
                  ((m_LUT_G[(val >> 8) & 0xFF] & 0xFF) << 8) |
                  ((m_LUT_B[val & 0xFF]) & 0xFF);
      }
      return dstImage;
    }

  }

  /**
   * Create an 8-bit Look-Up-Table.
   *
   * @param lut byte[]
   * @param gainIn double
   * @param balanceLevel level of the white sample; below 192, 96 and 64
   * the gain is damped by a further square root each
   */
  public static void calcLut8(byte[] lut, double gainIn, int balanceLevel)
  { int n = 0;
    int nMaxGray = MAX_8BIT;
    double gain = gainIn;
    // A dim white sample damps the gain. Gain 1.25 at level 100 becomes about 1.118, and at level
    // 50 it becomes about 1.028 after three roots.
    if(balanceLevel < 192) gain = Math.sqrt(gain);
    if(balanceLevel < 96) gain = Math.sqrt(gain);
    if(balanceLevel < 64) gain = Math.sqrt(gain);

    for(n = 0; n <= nMaxGray; n++)
    { double scaledGain = gain;
      // With gain 1.25, n = 200 gives 250, while n = 220 gives 275, which is clamped to 255.
      double val = (int) Math.round(n * scaledGain);
      if(val > nMaxGray) val = nMaxGray;
      lut[n] = (byte) (int) val;
    }
  }

  /**
   * Maps nMinVal..nMaxVal through the power 1/dGammaFactor. Values below the range become 0 and
   * values above become nMaxGray. The lut must hold nMaxGray+1 entries.
   */
  public static void calcLut8(byte[] lut, boolean bStretch, int nMinVal, int nMaxVal,
                              double dGammaFactor, int nMaxGray)
  { int n = 0;
    if(nMaxVal > nMaxGray) nMaxVal = nMaxGray;
    if(nMinVal >= nMaxVal) nMinVal = nMaxVal-1;
    // A near-zero gamma is treated as 1.0, so the exponent 1/dGammaFactor stays finite.
    if(dGammaFactor < 0.0001) dGammaFactor = 1.0;

    dGammaFactor = 1.0 / dGammaFactor;
    double dTempMax = nMaxVal-nMinVal;
    double dMin = nMinVal; double dMax = dTempMax;

    if ( bStretch )
    { dMin = 0.0;
      dMax = nMaxGray;
    }

    // With stretch, min 50, max 250 and gamma 1, the scale is 255/200. Then n = 150 gives
    // 100*1.275 + 0.5, stored as 128.
    double dScale = dMax / Math.pow(dTempMax, dGammaFactor);
    for(n = 0; n <= nMaxGray; n++)
    { if(n < nMinVal)
        lut[n] = 0;
      else
      if(n > nMaxVal)
        lut[n] = (byte) nMaxGray;
      else
      { double val = (n - nMinVal);
        val = (Math.pow(val, dGammaFactor)*dScale + 0.5);
        val += dMin;
        if(val < 0.0)
          val = 0.0;
        else
        if(val > nMaxGray)
          val = nMaxGray;
        lut[n] = (byte) (int) val;
      }
    }
  }
}
