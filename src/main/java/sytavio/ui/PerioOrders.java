/*
 * Holds three fixed measurement orders for six-, four- and two-point charting, each built once in
 * the constructor from paired strings of tooth and location tokens. Callers pass a measurement
 * type plus the current site and location to next, and the call is forwarded to the matching
 * MeasurementOrder; the orders are not rebuilt afterwards.
 */
package sytavio.ui;

import sytavio.enums.MeasurementType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;

public class PerioOrders
{

	public PerioOrders()
	{
		String teeth = "";
		String locs = "";

		// Each row is appended to teeth and locs in step and ends with "**", so both strings of a
		// row have equal length, for example 16 teeth × 3 repeats × 2 chars + 2 = 98. In six-point
		// rows every tooth token appears three times against three location codes.
		teeth = teeth + "181818171717161616151515141414131313121212111111212121222222232323242424252525262626272727282828**";
		locs = locs + "DBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDB**";
		teeth += "282828272727262626252525242424232323222222212121111111121212131313141414151515161616171717181818**";
		locs += "DLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDL**";
		teeth += "484848474747464646454545444444434343424242414141313131323232333333343434353535363636373737383838**";
		locs += "DLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLDLXLMLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDLMLXLDL**";
		teeth += "383838373737363636353535343434333333323232313131414141424242434343444444454545464646474747484848**";
		locs += "DBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBDBXBMBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDBMBXBDB**";

		m_PerioOrder_SIX_POINT = new MeasurementOrder(teeth, locs);

		teeth = "";
		locs = "";

		// In the four-point order the first and last rows give each tooth three codes, while the
		// two middle rows list each tooth once with a single code.
		teeth = teeth + "181818171717161616151515141414131313121212111111212121222222232323242424252525262626272727282828**";
		locs += "XDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXD**";
		teeth += "28272625242322211112131415161718**";
		locs += "XLXLXLXLXLXLXLXLXLXLXLXLXLXLXLXL**";
		teeth += "48474645444342413132333435363738**";
		locs += "XLXLXLXLXLXLXLXLXLXLXLXLXLXLXLXL**";
		teeth += "383838373737363636353535343434333333323232313131414141424242434343444444454545464646474747484848**";
		locs += "XDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXDXBXMXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXDXMXBXD**";

		m_PerioOrder_FOUR_POINT = new MeasurementOrder(teeth, locs);

		teeth = "";
		locs = "";

		// The two-point order repeats each tooth token twice, paired with two location codes.
		teeth = teeth + "1818171716161515141413131212111121212222232324242525262627272828**";
		locs += "XDXMXDXMXDXMXDXMXDXMXDXMXDXMXDXMXMXDXMXDXMXDXMXDXMXDXMXDXMXDXMXD**";
		teeth += "3838373736363535343433333232313141414242434344444545464647474848**";
		locs += "XDXMXDXMXDXMXDXMXDXMXDXMXDXMXDXMXMXDXMXDXMXDXMXDXMXDXMXDXMXDXMXD**";

		m_PerioOrder_TWO_POINT = new MeasurementOrder(teeth, locs);
	}

	/**
	 * The order is picked by comparing the type by identity; a type without its own order, or
	 * null, returns null, which callers must handle.
	 */
	public MeasurementLocator next(MeasurementType tpye, ToothSiteType site, PerioLocType loc)
	{
		if (tpye == MeasurementType.SIX_POINT)
		{
			return m_PerioOrder_SIX_POINT.next(site, loc);
		}
		if (tpye == MeasurementType.FOUR_POINT)
		{
			return m_PerioOrder_FOUR_POINT.next(site, loc);
		}
		if (tpye == MeasurementType.TWO_POINT)
		{
			return m_PerioOrder_TWO_POINT.next(site, loc);
		}

		return null;
	}

	private MeasurementOrder m_PerioOrder_SIX_POINT;
	private MeasurementOrder m_PerioOrder_FOUR_POINT;
	private MeasurementOrder m_PerioOrder_TWO_POINT;

}
