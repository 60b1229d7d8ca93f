/*
 * Holds one trigger's definition: the category it watches, two condition types with their values,
 * and a message. A class-wide counter hands out new trigger IDs. The first condition value is kept
 * both as entered and in a scaled form, which getCondVal1 returns.
 */
package solmetra.types;

import java.io.Serializable;

public class TriggerParameters implements Serializable
{
	// Trigger Conditions
	public static final int TRIGGER_INSTR_SELECTED = 1;
	public static final int TRIGGER_INSTR_ACTIVATED = 2;
	public static final int TRIGGER_INSTR_VALUE = 3;
	public static final int TRIGGER_INSTR_STATE = 4;
	public static final int TRIGGER_TIME_ELAPSED = 5;

	// Trigger Type
	public static final int TRIGGER_TYPE_MAINTENANCE = 100;
	public static final int TRIGGER_TYPE_USER = 101;
	public static final int TRIGGER_TYPE_ANY = 102;

	/**
	 * Shared by all instances. After initMaxID(n), the next getNextFreeID returns n + 1; if it was
	 * never seeded, the first ID returned is 1.
	 */
	private static int m_MaxID = 0;

	private int m_triggerID;
	public int m_triggerType;

	public String m_triggerName;
	public int m_ergoCategory;
	public int m_conditionType1;
	public int m_conditionType2;
	public int m_conditionValue1;
	public int m_conditionValue2;
	private int m_actualValue1;
	private int m_actualValue2;
	public String m_msgText;

	public TriggerParameters(int ID, int type, String name, int ergoCategory, int condition1, int condition2,
			int condVal1, int condVal2,
			String message)
	{
		m_ergoCategory = -1;
		m_conditionType1 = -1;
		m_conditionType2 = -1;

		m_triggerID = ID;
		m_triggerType = type;
		m_triggerName = name;
		m_ergoCategory = ergoCategory;
		m_conditionType1 = condition1;
		m_conditionType2 = condition2;
		m_conditionValue1 = condVal1;
		m_conditionValue2 = condVal2;
		// For TRIGGER_INSTR_VALUE, the entered value is multiplied by 3600, so 2 becomes 7200; the
		// int product overflows for inputs above 596523. Other condition types, and the second
		// value, are kept unchanged.
		if (m_conditionType1 == TRIGGER_INSTR_VALUE)
			m_actualValue1 = condVal1 * 3600;
		else
			m_actualValue1 = condVal1;
		m_actualValue2 = condVal2;
		m_msgText = message;
	}

	/**
	 * Only the ID is set here; category and both condition types are -1, and every other field
	 * keeps its default of 0 or null.
	 */
	public TriggerParameters(int ID)
	{
		m_ergoCategory = -1;
		m_conditionType1 = -1;
		m_conditionType2 = -1;

		m_triggerID = ID;
	}

	/**
	 * Copies the stored scaled values directly rather than recomputing them from the condition
	 * values.
	 */
	public TriggerParameters(TriggerParameters rval)
	{
		m_triggerID = rval.getID();
		m_triggerType = rval.m_triggerType;
		m_triggerName = rval.m_triggerName == null ? null : new String(rval.m_triggerName);
		m_ergoCategory = rval.m_ergoCategory;
		m_conditionType1 = rval.m_conditionType1;
		m_conditionType2 = rval.m_conditionType2;
		m_conditionValue1 = rval.m_conditionValue1;
		m_conditionValue2 = rval.m_conditionValue2;
		m_actualValue1 = rval.m_actualValue1;
		m_actualValue2 = rval.m_actualValue2;
		m_msgText = rval.m_msgText == null ? null : new String(rval.m_msgText);
	}

	public int getID()
	{
		return m_triggerID;
	}

	public int getType()
	{
		return m_triggerType;
	}

	public String getName()
	{
		return m_triggerName;
	}

	/**
	 * Returns the scaled value, not m_conditionValue1, widened to double.
	 */
	public double getCondVal1()
	{
		return m_actualValue1;
	}

	public double getCondVal2()
	{
		return m_actualValue2;
	}

	static public synchronized int getNextFreeID()
	{
		m_MaxID++;
		return m_MaxID;
	}

	static public void initMaxID(int maxID)
	{
		m_MaxID = maxID;
	}
}
