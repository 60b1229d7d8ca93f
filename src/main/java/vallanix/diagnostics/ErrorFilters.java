/*
 * Maps labels taken from DiagResource to lists of numeric error codes, so a caller can pick a
 * filter by name and get the codes it covers. The private getFilterErrorList holds the code table:
 * it takes an integer filter id, appends the codes of each category block whose id matches, and
 * for ERROR_ALL appends every block in turn. The two table builders pair each label with the list
 * for its id, and the two name arrays give the same labels in a fixed order, which a Hashtable
 * does not keep. No state is shared; every call builds new tables, lists and arrays.
 */
package vallanix.diagnostics;

import java.util.Hashtable;
import java.util.LinkedList;

import vallanix.res.DiagResource;

public class ErrorFilters
{
	/**
	 * Ids 0 to 2 match no block in getFilterErrorList, so a list requested for any of them comes
	 * back empty.
	 */
	private static final int ALL = 0;

	private static final int WC_EVENTS = 1;

	private static final int HELP_EVENTS = 2;

	/**
	 * Matches every category block at once, so its list is all blocks joined in the order they
	 * appear in getFilterErrorList.
	 */
	public static final int ERROR_ALL = 3;

	/**
	 * Each id from 4 to 16 selects exactly one category block in getFilterErrorList; any other int
	 * value selects none.
	 */
	public static final int ERROR_GENERAL = 4;

	public static final int ERROR_POWER = 5;

	public static final int ERROR_CONTROL_PANEL = 6;

	public static final int ERROR_INSTRUMENT = 7;

	public static final int ERROR_INSTR_MUX = 8;

	public static final int ERROR_SUCTION = 9;

	public static final int ERROR_FOOT_CONTROL = 10;

	public static final int ERROR_OP_LIGHT = 11;

	public static final int ERROR_SEPARATOR = 12;

	public static final int ERROR_CHAIR = 13;

	public static final int ERROR_CPU = 14;

	public static final int ERROR_HEADREST = 15;

	public static final int ERROR_SAFETY = 16;

	/**
	 * Only this label is decorated: if L_ALL were "All", the key would be "<All> " with the
	 * brackets and the trailing space.
	 */
	public static final String STR_ALL = "<" + DiagResource.L_ALL + "> ";

	public static final String STR_WC_EVENTS = DiagResource.L_WC_EVENTS;

	public static final String STR_HELP_EVENTS = DiagResource.L_HELP_EVENTS;
	
	/**
	 * The connection and firmware-upgrade labels have no numeric id, and getAllFilters pairs them
	 * with empty lists.
	 */
	public static final String STR_CONNECTION_EVENTS = DiagResource.L_CONNECTION_EVENTS;
	
	public static final String STR_FIRMWARE_UPGRADE_EVENTS = DiagResource.L_FIRMWARE_UPGRADE_EVENTS;
	
	public static final String STR_ERROR_ALL = DiagResource.L_ERROR_ALL;

	public static final String STR_ERROR_GENERAL = DiagResource.L_ERROR_GENERAL;

	public static final String STR_ERROR_POWER = DiagResource.L_ERROR_POWER;

	public static final String STR_ERROR_CONTROL_PANEL = DiagResource.L_ERROR_CONTROL_PANEL;

	public static final String STR_ERROR_INSTRUMENT = DiagResource.L_ERROR_INSTRUMENT;

	public static final String STR_ERROR_INSTR_MUX = DiagResource.L_ERROR_INSTR_MUX;

	public static final String STR_ERROR_SUCTION = DiagResource.L_ERROR_SUCTION;

	public static final String STR_ERROR_FOOT_CONTROL = DiagResource.L_ERROR_FOOT_CONTROL;

	public static final String STR_ERROR_OP_LIGHT = DiagResource.L_ERROR_OP_LIGHT;

	public static final String STR_ERROR_SEPARATOR = DiagResource.L_ERROR_SEPARATOR;

	public static final String STR_ERROR_CHAIR = DiagResource.L_ERROR_CHAIR;

	public static final String STR_ERROR_CPU = DiagResource.L_ERROR_CPU;

	public static final String STR_ERROR_HEADREST = DiagResource.L_ERROR_HEADREST;

	public static final String STR_ERROR_SAFETY = DiagResource.L_ERROR_SAFETY;

	/**
	 * Builds one entry per error category, keyed by its label, each with a freshly built code
	 * list; the non-error filters are left out. Hashtable.put replaces an existing key, so two
	 * labels with the same text would leave only the later entry, and a null label would make put
	 * throw NullPointerException.
	 */
	public static Hashtable<String, LinkedList<Integer>> getAllErrorFilters()
	{
		Hashtable<String, LinkedList<Integer>> retTable = new Hashtable<String, LinkedList<Integer>>();

		// The ERROR_ALL entry is built by the same method as the others, so it holds the union of
		// every block with repeated codes kept.
		retTable.put(STR_ERROR_ALL, getFilterErrorList(ERROR_ALL));

		retTable.put(STR_ERROR_GENERAL, getFilterErrorList(ERROR_GENERAL));

		retTable.put(STR_ERROR_POWER, getFilterErrorList(ERROR_POWER));

		retTable.put(STR_ERROR_CONTROL_PANEL,
				getFilterErrorList(ERROR_CONTROL_PANEL));

		retTable.put(STR_ERROR_INSTRUMENT,
				getFilterErrorList(ERROR_INSTRUMENT));

		retTable
				.put(STR_ERROR_INSTR_MUX, getFilterErrorList(ERROR_INSTR_MUX));

		retTable.put(STR_ERROR_SUCTION, getFilterErrorList(ERROR_SUCTION));

		retTable.put(STR_ERROR_FOOT_CONTROL,
				getFilterErrorList(ERROR_FOOT_CONTROL));

		retTable.put(STR_ERROR_OP_LIGHT, getFilterErrorList(ERROR_OP_LIGHT));

		retTable.put(STR_ERROR_SEPARATOR, getFilterErrorList(ERROR_SEPARATOR));

		retTable.put(STR_ERROR_CHAIR, getFilterErrorList(ERROR_CHAIR));

		retTable.put(STR_ERROR_CPU, getFilterErrorList(ERROR_CPU));

		retTable.put(STR_ERROR_HEADREST, getFilterErrorList(ERROR_HEADREST));

		retTable.put(STR_ERROR_SAFETY, getFilterErrorList(ERROR_SAFETY));

		return retTable;
	}

	/**
	 * Same entries as getAllErrorFilters plus five non-error labels, so a lookup by any name from
	 * getAllFilterNames finds an entry.
	 */
	public static Hashtable<String, LinkedList<Integer>> getAllFilters()
	{
		Hashtable<String, LinkedList<Integer>> retTable = new Hashtable<String, LinkedList<Integer>>();

		// These five filters carry no codes, so their lists stay empty.
		retTable.put(STR_ALL, new LinkedList<Integer>());

		retTable.put(STR_WC_EVENTS, new LinkedList<Integer>());

		retTable.put(STR_HELP_EVENTS, new LinkedList<Integer>());
		
		retTable.put(STR_CONNECTION_EVENTS, new LinkedList<Integer>());

		retTable.put(STR_FIRMWARE_UPGRADE_EVENTS, new LinkedList<Integer>());
		
		retTable.put(STR_ERROR_ALL, getFilterErrorList(ERROR_ALL));

		retTable.put(STR_ERROR_GENERAL, getFilterErrorList(ERROR_GENERAL));

		retTable.put(STR_ERROR_POWER, getFilterErrorList(ERROR_POWER));

		retTable.put(STR_ERROR_CONTROL_PANEL,
				getFilterErrorList(ERROR_CONTROL_PANEL));

		retTable.put(STR_ERROR_INSTRUMENT,
				getFilterErrorList(ERROR_INSTRUMENT));

		retTable
				.put(STR_ERROR_INSTR_MUX, getFilterErrorList(ERROR_INSTR_MUX));

		retTable.put(STR_ERROR_SUCTION, getFilterErrorList(ERROR_SUCTION));

		retTable.put(STR_ERROR_FOOT_CONTROL,
				getFilterErrorList(ERROR_FOOT_CONTROL));

		retTable.put(STR_ERROR_OP_LIGHT, getFilterErrorList(ERROR_OP_LIGHT));

		retTable.put(STR_ERROR_SEPARATOR, getFilterErrorList(ERROR_SEPARATOR));

		retTable.put(STR_ERROR_CHAIR, getFilterErrorList(ERROR_CHAIR));

		retTable.put(STR_ERROR_CPU, getFilterErrorList(ERROR_CPU));

		retTable.put(STR_ERROR_HEADREST, getFilterErrorList(ERROR_HEADREST));

		retTable.put(STR_ERROR_SAFETY, getFilterErrorList(ERROR_SAFETY));

		return retTable;
	}

	/**
	 * Returns the error-category labels in a fixed order, starting with the all-errors label; a
	 * new array is made per call, so a caller may change it without affecting later calls.
	 */
	public static String[] getErrorFilterNames()
	{
		String[] errorFilters = { STR_ERROR_ALL, STR_ERROR_GENERAL,
				STR_ERROR_POWER, STR_ERROR_CONTROL_PANEL,
				STR_ERROR_INSTRUMENT, STR_ERROR_INSTR_MUX, STR_ERROR_SUCTION,
				STR_ERROR_FOOT_CONTROL, STR_ERROR_OP_LIGHT, STR_ERROR_SEPARATOR,
				STR_ERROR_CHAIR, STR_ERROR_CPU, STR_ERROR_HEADREST,
				STR_ERROR_SAFETY };

		return errorFilters;
	}

	/**
	 * Here the help label comes before the workstation label, while getAllFilters adds them the
	 * other way round. Hashtable insertion order is not kept, so only this array fixes the order
	 * of the names.
	 */
	public static String[] getAllFilterNames()
	{
		String[] errorFilters = { STR_ALL, STR_HELP_EVENTS, STR_WC_EVENTS, STR_CONNECTION_EVENTS,
				STR_FIRMWARE_UPGRADE_EVENTS,
				STR_ERROR_ALL, STR_ERROR_GENERAL, STR_ERROR_POWER,
				STR_ERROR_CONTROL_PANEL, STR_ERROR_INSTRUMENT,
				STR_ERROR_INSTR_MUX, STR_ERROR_SUCTION, STR_ERROR_FOOT_CONTROL,
				STR_ERROR_OP_LIGHT, STR_ERROR_SEPARATOR, STR_ERROR_CHAIR,
				STR_ERROR_CPU, STR_ERROR_HEADREST, STR_ERROR_SAFETY };

		return errorFilters;
	}

	/**
	 * The only public way to get one filter's codes by id. For example, ERROR_POWER gives the 12
	 * power codes from 70 to 162, and 0 or 99 gives an empty list.
	 */
	public static LinkedList<Integer> getErrorList(int iFilter)
	{
		LinkedList<Integer> errors = null;

		errors = getFilterErrorList(iFilter);

		if (errors == null)
		{
			errors = new LinkedList<Integer>();
		}

		return errors;
	}

	/**
	 * Tests the id against each block in turn. The ifs are independent rather than an else chain
	 * because ERROR_ALL must enter every block. The list keeps insertion order and does not drop
	 * duplicates.
	 */
	private static LinkedList<Integer> getFilterErrorList(int iFilter)
	{
		// Created on each call so that no caller can change another caller's list.
		LinkedList<Integer> retList = new LinkedList<Integer>();

		// General
		if (iFilter == ERROR_GENERAL || iFilter == ERROR_ALL)
		{
			// The codes fall in several bands (31 to 42, 101 to 114, 201 to 214, 3001 to 3038,
			// 6001 to 6008) with gaps. For example, 205 and 3030 to 3035 are absent.
			retList.add(101);
			retList.add(102);
			retList.add(103);
			retList.add(104);
			retList.add(105);
			retList.add(106);
			retList.add(107);
			retList.add(108);
			retList.add(109);
			retList.add(110);
			retList.add(111);
			retList.add(112);
			retList.add(113);
			retList.add(114);
			retList.add(201);
			retList.add(202);
			retList.add(203);
			retList.add(204);
			retList.add(206);
			retList.add(207);
			retList.add(212);
			retList.add(213);
			retList.add(214);
			retList.add(31);
			retList.add(34);
			retList.add(35);
			retList.add(41);
			retList.add(42);
			retList.add(3001);
			retList.add(3002);
			retList.add(3003);
			retList.add(3004);
			retList.add(3005);
			retList.add(3006);
			retList.add(3007);
			retList.add(3008);
			retList.add(3009);
			retList.add(3010);
			retList.add(3011);
			retList.add(3012);
			retList.add(3013);
			retList.add(3014);
			retList.add(3015);
			retList.add(3016);
			retList.add(3017);
			retList.add(3018);
			retList.add(3019);
			retList.add(3020);
			retList.add(3021);
			retList.add(3022);
			retList.add(3023);
			retList.add(3024);
			retList.add(3025);
			retList.add(3026);
			retList.add(3027);
			retList.add(3028);
			retList.add(3029);
			retList.add(3036);
			retList.add(3037);
			retList.add(3038);
			retList.add(6001);
			retList.add(6002);
			retList.add(6003);
			retList.add(6004);
			retList.add(6005);
			retList.add(6006);
			retList.add(6007);
			retList.add(6008);
		}

		// Power
		if (iFilter == ERROR_POWER || iFilter == ERROR_ALL)
		{
			// 111, 112 and 113 also sit in the General block, so under ERROR_ALL each of them
			// appears twice in the result.
			retList.add(70);
			retList.add(90);
			retList.add(100);
			retList.add(111);
			retList.add(112);
			retList.add(113);
			retList.add(130);
			retList.add(140);
			retList.add(150);
			retList.add(160);
			retList.add(161);
			retList.add(162);
		}

		// Control Panel
		if (iFilter == ERROR_CONTROL_PANEL || iFilter == ERROR_ALL)
		{
			// 201 and 202 also belong to General, so they are repeated under ERROR_ALL as well.
			retList.add(191);
			retList.add(192);
			retList.add(201);
			retList.add(202);
		}

		// Instrument
		if (iFilter == ERROR_INSTRUMENT || iFilter == ERROR_ALL)
		{
			// 2001 to 2018 are also listed under the instrument multiplexer, so ERROR_INSTRUMENT
			// and ERROR_INSTR_MUX both include those codes and ERROR_ALL holds them twice.
			retList.add(230);
			retList.add(250);
			retList.add(2001);
			retList.add(2002);
			retList.add(2003);
			retList.add(2004);
			retList.add(2005);
			retList.add(2006);
			retList.add(2007);
			retList.add(2008);
			retList.add(2009);
			retList.add(2010);
			retList.add(2011);
			retList.add(2012);
			retList.add(2013);
			retList.add(2014);
			retList.add(2015);
			retList.add(2016);
			retList.add(2017);
			retList.add(2018);
		}

		// Instrument Multiplexer
		if (iFilter == ERROR_INSTR_MUX || iFilter == ERROR_ALL)
		{
			// Apart from its own codes between 281 and 450, this block ends by repeating 2001 to
			// 2018 from the instrument block.
			retList.add(281);
			retList.add(282);
			retList.add(283);
			retList.add(284);
			retList.add(285);
			retList.add(290);
			retList.add(321);
			retList.add(322);
			retList.add(323);
			retList.add(324);
			retList.add(325);
			retList.add(331);
			retList.add(332);
			retList.add(333);
			retList.add(334);
			retList.add(335);
			retList.add(336);
			retList.add(337);
			retList.add(338);
			retList.add(339);
			retList.add(341);
			retList.add(342);
			retList.add(343);
			retList.add(344);
			retList.add(345);
			retList.add(346);
			retList.add(347);
			retList.add(348);
			retList.add(349);
			retList.add(342);
			retList.add(351);
			retList.add(352);
			retList.add(353);
			retList.add(354);
			retList.add(361);
			retList.add(362);
			retList.add(363);
			retList.add(364);
			retList.add(370);
			retList.add(390);
			retList.add(420);
			retList.add(450);
			retList.add(2001);
			retList.add(2002);
			retList.add(2003);
			retList.add(2004);
			retList.add(2005);
			retList.add(2006);
			retList.add(2007);
			retList.add(2008);
			retList.add(2009);
			retList.add(2010);
			retList.add(2011);
			retList.add(2012);
			retList.add(2013);
			retList.add(2014);
			retList.add(2015);
			retList.add(2016);
			retList.add(2017);
			retList.add(2018);
		}

		// Suction
		if (iFilter == ERROR_SUCTION || iFilter == ERROR_ALL)
		{
			retList.add(470);
			retList.add(471);
			retList.add(472);
			retList.add(481);
			retList.add(491);
			retList.add(492);
		}

		// Foot Control
		if (iFilter == ERROR_FOOT_CONTROL || iFilter == ERROR_ALL)
		{
			retList.add(512);
			retList.add(520);
			retList.add(530);
			retList.add(540);
			retList.add(541);
			retList.add(542);
			retList.add(543);
			retList.add(544);
			retList.add(545);
			retList.add(546);
			retList.add(547);
			retList.add(548);
		}

		// Operation Light
		if (iFilter == ERROR_OP_LIGHT || iFilter == ERROR_ALL)
		{
			retList.add(560);
			retList.add(580);
		}

		// Separator
		if (iFilter == ERROR_SEPARATOR || iFilter == ERROR_ALL)
		{
			// The 4001 to 4012 band appears only in this block, so ERROR_SEPARATOR is the only
			// single filter that shows those codes.
			retList.add(591);
			retList.add(592);
			retList.add(600);
			retList.add(610);
			retList.add(620);
			retList.add(631);
			retList.add(632);
			retList.add(4001);
			retList.add(4002);
			retList.add(4003);
			retList.add(4004);
			retList.add(4005);
			retList.add(4006);
			retList.add(4007);
			retList.add(4008);
			retList.add(4009);
			retList.add(4010);
			retList.add(4011);
			retList.add(4012);
		}

		// Chair
		if (iFilter == ERROR_CHAIR || iFilter == ERROR_ALL)
		{
			// The 50xx run skips 5013 to 5015. Those three codes are in the headrest block
			// instead, so the chair filter never shows them.
			retList.add(640);
			retList.add(650);
			retList.add(660);
			retList.add(670);
			retList.add(680);
			retList.add(690);
			retList.add(5001);
			retList.add(5002);
			retList.add(5003);
			retList.add(5004);
			retList.add(5005);
			retList.add(5006);
			retList.add(5007);
			retList.add(5008);
			retList.add(5009);
			retList.add(5010);
			retList.add(5011);
			retList.add(5012);
			retList.add(5016);
			retList.add(5017);
			retList.add(5018);
			retList.add(5019);
			retList.add(5020);
			retList.add(5021);
			retList.add(5022);
			retList.add(5023);
			retList.add(5024);
			retList.add(5025);
			retList.add(5026);
			retList.add(5027);
			retList.add(5028);
			retList.add(5029);
			retList.add(5030);
			retList.add(5031);
			retList.add(5032);
			retList.add(5033);
			retList.add(5034);
			retList.add(5035);
			retList.add(5036);
			retList.add(5037);
			retList.add(5038);
			retList.add(5039);
			retList.add(5040);
			retList.add(5041);
			retList.add(5042);
			retList.add(5043);
			retList.add(5044);
			retList.add(5045);
			retList.add(5046);
			retList.add(5047);
			retList.add(5048);
			retList.add(5049);
			retList.add(5050);
			retList.add(5051);
			retList.add(5052);
			retList.add(5053);
			retList.add(5054);
			retList.add(5055);
			retList.add(5056);
			retList.add(5057);
			retList.add(5058);
			retList.add(5059);
			retList.add(5060);
			retList.add(5061);
			retList.add(5062);
			retList.add(5063);
		}

		// CPU
		if (iFilter == ERROR_CPU || iFilter == ERROR_ALL)
		{
			// CPU codes are clustered between 721 and 770, and none of them appears in any other
			// block.
			retList.add(721);
			retList.add(722);
			retList.add(723);
			retList.add(731);
			retList.add(732);
			retList.add(733);
			retList.add(734);
			retList.add(741);
			retList.add(742);
			retList.add(751);
			retList.add(752);
			retList.add(753);
			retList.add(756);
			retList.add(757);
			retList.add(770);
		}

		// HeadRest
		if (iFilter == ERROR_HEADREST || iFilter == ERROR_ALL)
		{
			// 5013 to 5015 share the chair's 50xx numbering but are filed here, which closes the
			// gap left in the chair block.
			retList.add(801);
			retList.add(802);
			retList.add(811);
			retList.add(820);
			retList.add(821);
			retList.add(5013);
			retList.add(5014);
			retList.add(5015);
		}

		// Safety
		if (iFilter == ERROR_SAFETY || iFilter == ERROR_ALL)
		{
			// Safety is the last block, so under ERROR_ALL its nine codes end the list.
			retList.add(1001);
			retList.add(1002);
			retList.add(1003);
			retList.add(1004);
			retList.add(1005);
			retList.add(1006);
			retList.add(1007);
			retList.add(1008);
			retList.add(1009);
		}

		// For an id outside 3 to 16 no block runs, and an empty list is returned rather than null.
		return retList;
	}

}
