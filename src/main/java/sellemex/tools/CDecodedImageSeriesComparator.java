package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;

/**
 * Orders decoded images by the string in attribute 16 (the series UID), compared lexicographically
 * with String.compareTo.
 */
public class CDecodedImageSeriesComparator implements Comparator
{
    protected boolean m_bSortAsc;

    public CDecodedImageSeriesComparator ( boolean bSortAsc )
    {
        m_bSortAsc = bSortAsc;
    }

    public int compare ( Object o1, Object o2 )
    {
        if ( o1 instanceof CDecodedImage && o2 instanceof CDecodedImage )
        {
            CDecodedImage cdimage1 = (CDecodedImage) o1;
            CDecodedImage cdimage2 = (CDecodedImage) o2;

            // attribute 16 holds the series UID
            String seriesUID_1 = cdimage1.getCImage ().getStringAttrib ( 16 );
            String seriesUID_2 = cdimage2.getCImage ().getStringAttrib ( 16 );

            int result = 0;
            // Images missing a UID sort before those with one; if both are null the pair ties
            // at 0, so images missing a UID keep their relative order in a stable sort.
            if ( seriesUID_1 != null && seriesUID_2 != null )
            {
                result = seriesUID_1.compareTo ( seriesUID_2 );
            }
            else if ( seriesUID_1 != seriesUID_2 )
            {
                result = ( seriesUID_1 == null ) ? -1 : 1;
            }
            // Negating flips the order for descending sorts; a tie stays 0.
            if ( !m_bSortAsc )
            {
                result = -result;
            }
            return result;
        }
        // Objects that are not CDecodedImage always compare equal, never throwing
        // ClassCastException.
        return 0;
    }
}
