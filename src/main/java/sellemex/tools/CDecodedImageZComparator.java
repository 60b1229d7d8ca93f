/*
 * Orders decoded images by their Z coordinate, ascending or reversed according to the flag fixed
 * at construction. Every comparison also prints both Z values and several image attributes to
 * standard output, so sorting a large list produces one pair of lines per comparison.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class CDecodedImageZComparator implements Comparator<CDecodedImage>
{
    protected boolean m_bSortAsc;

    public CDecodedImageZComparator ( boolean bSortAsc )
    {
        m_bSortAsc = bSortAsc;
    }

    public int compare ( CDecodedImage o1, CDecodedImage o2 )
    {
        if ( o1 instanceof CDecodedImage && o2 instanceof CDecodedImage )
        {
            CDecodedImage cdimage1 = o1;
            CDecodedImage cdimage2 = o2;

            System.out.println ( "Z1 " + cdimage1.getZCoord () + " Z2 " + cdimage2.getZCoord ()
                    + "  Thickness " + cdimage1.getCImage ().getDoubleAttrib ( 15 ) );

            CImage cimage1 = cdimage1.getCImage ();
            CImage cimage2 = cdimage2.getCImage ();

            System.out.println ( "I1 " + cimage1.getStringAttrib ( 16 ) + " " + cimage1.getStringAttrib ( 17 ) + "I2 " + cimage2.getStringAttrib ( 16 ) + " " + cimage2.getStringAttrib ( 17 ) );

            double z1 = cdimage1.getZCoord ();
            double z2 = cdimage2.getZCoord ();

            // Equal Z values stay at 0, and so does any pair involving NaN, because both tests are
            // false; for example, z1 = 2.5 and z2 = 4.0 gives -1.
            int result = 0;
            if ( z1 < z2 )
            {
                result = -1;
            }
            else if ( z1 > z2 )
            {
                result = 1;
            }

            // Negating is exact here because result is only -1, 0 or 1, so descending turns that
            // -1 into 1.
            if ( !m_bSortAsc )
            {
                result = -result;
            }
            return result;
        }
        // A null argument fails instanceof and lands here, so it ties with every image.
        return 0;
    }
}
