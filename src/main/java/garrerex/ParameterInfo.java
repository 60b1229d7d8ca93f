/*
 * Describes one unit parameter in one of two shapes, chosen by the constructor used: a numeric
 * range with min, max and unit, or a list of named choices paired with int values. The
 * shape-specific getters throw IllegalArgumentException when asked for the other shape's data, so
 * a caller must know which shape it holds before reading it. The user-language name argument is
 * accepted by every constructor but is not stored.
 */
package garrerex;

import java.io.Serializable;

public class ParameterInfo implements Serializable
{
	/**
	 * Shape tag checked by every shape-specific getter: 2 means a range, 1 means a choice list.
	 */
	private int m_ParameterType;
	
	private int m_Min;
	private int m_Max;
	private String m_Unit;
	private String[] m_ValueNames;
	
	private boolean m_IsInstrumentParameter;
	private int m_ParameterName;
	private int[] m_Values;
	
	/**
	 * Range form: m_ValueNames and m_Values stay null, so only getMin, getMax and getUnit may be
	 * called.
	 */
	public ParameterInfo(int parameterName, boolean isInstrumentParameter, String parameterNameInUserLanguage, int min, int max, String unit)
	{
		m_ParameterName = parameterName;
		m_IsInstrumentParameter = isInstrumentParameter;
		m_ParameterType = 2;
		
		m_Min = min;
		m_Max = max;
		m_Unit = unit;
	}
	
	public ParameterInfo(int parameterName, boolean isInstrumentParameter, String parameterNameInUserLanguage, String[] valueNames)
	{
		// Passing null values makes the full constructor number the choices itself.
		this(parameterName, isInstrumentParameter, parameterNameInUserLanguage, valueNames,null);
	}
	
	
	/**
	 * valueNames must be non-null, since its length is read on both branches.
	 */
	public ParameterInfo(int parameterName, boolean isInstrumentParameter, String parameterNameInUserLanguage, String[] valueNames, int[] values)
	{
		// Without explicit values the choices are numbered 0, 1, 2 in name order, e.g. three names
		// give {0, 1, 2}; these generated numbers are stored and returned by getValues.
		if (values == null)
		{
			int length = valueNames.length;
			values = new int[length];
		
			for(int i=0 ; i < length ; i++)
			{
				values[i] = i;
			}
			m_Values = values;
		}
		else
		{
			m_Values = values;
		}
		// A length mismatch, e.g. three names with values {0, 5}, throws, so a built object always
		// has one value per name.
		if (valueNames.length != values.length)
		{
			throw new IllegalArgumentException("Value names and values arrays have different lengths in the constructor parameters.");
		}
		m_ParameterName = parameterName;
		m_IsInstrumentParameter = isInstrumentParameter;
		m_ParameterType = 1;
		m_ValueNames = valueNames;
		
	}
	
	public int getMin()
	{
		if (m_ParameterType != 2)
		{
			throw new IllegalArgumentException("Wrong parameter type.");
		}
		
		return m_Min;
	}
	
	public int getMax()
	{
		if (m_ParameterType != 2)
		{
			throw new IllegalArgumentException("Wrong parameter type.");
		}
		
		return m_Max;
	}
	
	public String getUnit()
	{
		if (m_ParameterType != 2)
		{
			throw new IllegalArgumentException("Wrong parameter type.");
		}
		
		return m_Unit;
	}
	
	public String[] getValueNames()
	{
		if (m_ParameterType != 1)
		{
			throw new IllegalArgumentException("Wrong parameter type.");
		}
		
		// The stored array is returned as is, so a caller writing into it changes this object.
		return m_ValueNames;
	}
	
	public int[] getValues()
	{
		if (m_ParameterType != 1)
		{
			throw new IllegalArgumentException("Wrong parameter type.");
		}
		
		return m_Values;
	}
	
	public boolean isInstrumentParameter()
	{
		return m_IsInstrumentParameter;
	}
	
	public int getParameterName()
	{
		return m_ParameterName;
	}
}
