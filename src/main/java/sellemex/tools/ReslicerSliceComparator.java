package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/** Comparator of CDecodedImages for Reslicer
 *  Compares based on LAYER Property (Descending)
*/
public class ReslicerSliceComparator implements Comparator {


    /**
     * Null values, other types and images without the attribute all compare as equal, so they keep
     * their relative order in a stable sort.
     */
    public int compare(Object o1, Object o2) {

        // only deal with proper objects
        if( o1 != null && o2 != null
                && o1 instanceof CDecodedImage && o2 instanceof CDecodedImage ) {
            
            CDecodedImage cdimage1 = (CDecodedImage) o1;
            CDecodedImage cdimage2 = (CDecodedImage) o2;

            // compare the LAYER values (attribute 193) in descending order
            ImageAttrib layerAttrib1 = cdimage1.getCImage().getAttrib(CImage.AT_RESLICER_SLICE);
            ImageAttrib layerAttrib2 = cdimage2.getCImage().getAttrib(CImage.AT_RESLICER_SLICE);

            if( layerAttrib1 != null && layerAttrib2 != null ) {

                int layer1 = layerAttrib1.getIntValue();
                int layer2 = layerAttrib2.getIntValue();

                if( layer1 == layer2 )
                    return 0;

                // Reversed order, so the highest layer value is sorted first.
                if( layer1 > layer2 )
                    // higher layer first
                    return -1;
                else
                    return 1;
            }
        }

        // if not both objects are decodedimages theres nothing to compare
        return 0;

    }

}
