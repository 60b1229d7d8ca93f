/*
 * Orders decoded images by the integer value of their smart-pan layer attribute, lowest first.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

public class SmartPanLayerComparator implements Comparator
{
	public SmartPanLayerComparator()
	{
	}
	
	public int compare (Object o1,Object o2)
	{
		// A null, an object that is not a CDecodedImage, or a missing layer attribute makes the
		// pair compare as equal (0).
		if(o1 == null || o2 == null)return 0;
		if(!(o1 instanceof CDecodedImage) || !(o2 instanceof CDecodedImage))
		{
			return 0;
		}
		CDecodedImage cdimage1 = (CDecodedImage)o1;
		CDecodedImage cdimage2 = (CDecodedImage)o2;
		ImageAttrib layerAttrib1 = cdimage1.getCImage().getAttrib(CImage.AT_SMARTPAN_LAYER);
		ImageAttrib layerAttrib2 = cdimage2.getCImage().getAttrib(CImage.AT_SMARTPAN_LAYER);
		if(layerAttrib1 == null || layerAttrib2 == null)return 0;
		int layer1 = layerAttrib1.getIntValue();
		int layer2 = layerAttrib2.getIntValue();
		if(layer1 == layer2)return 0;
		
		if(layer1 < layer2)
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Equality stays plain object identity.
	 */
	@Override
	public boolean equals (Object o)
	{
		return super.equals(o);
	}
	
}
