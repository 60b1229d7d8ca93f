/*
 * Wraps an ErgoSummary record with public working fields: a category value, activation and
 * selection counts, a max power and a ten-bin power histogram. addToValues and both
 * substractFromValues overloads change the working fields from another summary, and then call
 * updateValues to copy every field into the wrapped record. Direct writes to the public fields
 * reach the record only at the next updateValues, which getErgoSummary also calls before it
 * returns the record. valuesEquals compares two wrappers field by field, allowing a small
 * tolerance on the doubles.
 */
package solmetra.types;

import java.io.Serializable;

import solmetra.typesg.ErgoSummary;

public class CErgoSummary implements Serializable
{
	public int							m_category;
	public double						m_value1			= 0.0;
	public int							m_timesActivated	= 0;
	public int							m_timesSelected		= 0;
	/**
	 * Neither addToValues nor substractFromValues changes this value; it is only loaded from a
	 * record in the second constructor or written directly.
	 */
	public int							m_maxPower			= 0;
	/**
	 * Index i holds HistBin(i+1), so index 0 is HistBin1 and index 9 is HistBin10; the array must
	 * keep exactly ten entries because the constructor and updateValues address each index.
	 */
	public double[]						m_powerHistogram	= { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };

	/**
	 * The record handed out by getErgoSummary; it falls behind the public fields until
	 * updateValues runs.
	 */
	private ErgoSummary					m_summary;
	private int							m_deviceID;
	/**
	 * Defaults to 1; setSummaryType accepts only 1 or 2.
	 */
	private int							m_type = 1;

	/**
	 * Only device and category go into the new record here; the record's other fields are written
	 * at the first updateValues.
	 */
	public CErgoSummary(int category, int deviceID)
	{
		m_category = category;
		m_deviceID = deviceID;
		m_summary = new ErgoSummary();
		m_summary.setDeviceID(m_deviceID);
		m_summary.setCategoryID(m_category);
	}

	public CErgoSummary(ErgoSummary summary)
	{
		m_summary = new ErgoSummary(summary);
		m_deviceID = summary.getDeviceID();
		m_category = summary.getCategoryID();
		// A record type other than 1 or 2 is ignored, so m_type stays 1 and the next updateValues
		// writes 1 back over the record's type.
		setSummaryType(summary.getSummaryType());
		m_value1 = summary.getCategoryValue();
		m_timesActivated = summary.getTimesActivated();
		m_timesSelected	= summary.getTimesSelected();
		m_maxPower = summary.getMaxPower();
		m_powerHistogram[0] = summary.getHistBin1();
		m_powerHistogram[1] = summary.getHistBin2();
		m_powerHistogram[2] = summary.getHistBin3();
		m_powerHistogram[3] = summary.getHistBin4();
		m_powerHistogram[4] = summary.getHistBin5();
		m_powerHistogram[5] = summary.getHistBin6();
		m_powerHistogram[6] = summary.getHistBin7();
		m_powerHistogram[7] = summary.getHistBin8();
		m_powerHistogram[8] = summary.getHistBin9();
		m_powerHistogram[9] = summary.getHistBin10();
	}

	public boolean valuesEquals(CErgoSummary ces)
	{
		boolean bResult = true;
		// For example, 1.00005 and 1.0001 differ by 0.00005 and count as equal, while 1.0 and
		// 1.001 differ by 0.001 and do not.
		double DOUBLE_DIFF = 0.0001;

		if (m_deviceID != ces.m_deviceID)
			bResult = false;
		if (m_category != ces.m_category)
			bResult = false;
		if (m_type != ces.m_type)
			bResult = false;
		if (Math.abs(m_value1 - ces.m_value1) > DOUBLE_DIFF)
			bResult = false;
		if (m_timesActivated != ces.m_timesActivated)
			bResult = false;
		if (m_timesSelected != ces.m_timesSelected)
			bResult = false;
		if (m_maxPower != ces.m_maxPower)
			bResult = false;
		// Both histograms have ten bins, so indexing the other wrapper by this one's length stays
		// in range; the loop stops at the first bin that differs.
		for (int i = 0; i < m_powerHistogram.length; i++)
		{
			double diff = Math.abs(m_powerHistogram[i] - ces.m_powerHistogram[i]);
			if (diff > DOUBLE_DIFF)
			{
				bResult = false;
				break;
			}
		}

		return bResult;
	}

	/**
	 * Every field is subtracted first and clamped afterwards; for example, 3 activations minus 5
	 * gives -2, which is stored as 0.
	 */
	public void substractFromValues(CErgoSummary ces)
	{
		m_value1 = m_value1 - ces.m_value1;
		m_timesActivated = m_timesActivated - ces.m_timesActivated;
		m_timesSelected = m_timesSelected - ces.m_timesSelected;
		for (int i = 0; i < m_powerHistogram.length; i++)
		{
			m_powerHistogram[i] = m_powerHistogram[i] - ces.m_powerHistogram[i];
		}

		if (m_value1 < 0)
			m_value1 = 0;
		if (m_timesActivated < 0)
			m_timesActivated = 0;
		if (m_timesSelected < 0)
			m_timesSelected = 0;
		for (int i = 0; i < m_powerHistogram.length; i++)
		{
			if (m_powerHistogram[i] < 0)
				m_powerHistogram[i] = 0.0;
		}
		updateValues();
	}

	/**
	 * Same subtract-then-clamp steps as the other overload, reading from a plain record in which
	 * HistBinN pairs with index N-1.
	 */
	public void substractFromValues(ErgoSummary es)
	{
		m_value1 = m_value1 - es.getCategoryValue();
		m_timesActivated = m_timesActivated - es.getTimesActivated();
		m_timesSelected = m_timesSelected - es.getTimesSelected();
		m_powerHistogram[0] = m_powerHistogram[0] - es.getHistBin1();
		m_powerHistogram[1] = m_powerHistogram[1] - es.getHistBin2();
		m_powerHistogram[2] = m_powerHistogram[2] - es.getHistBin3();
		m_powerHistogram[3] = m_powerHistogram[3] - es.getHistBin4();
		m_powerHistogram[4] = m_powerHistogram[4] - es.getHistBin5();
		m_powerHistogram[5] = m_powerHistogram[5] - es.getHistBin6();
		m_powerHistogram[6] = m_powerHistogram[6] - es.getHistBin7();
		m_powerHistogram[7] = m_powerHistogram[7] - es.getHistBin8();
		m_powerHistogram[8] = m_powerHistogram[8] - es.getHistBin9();
		m_powerHistogram[9] = m_powerHistogram[9] - es.getHistBin10();

		if (m_value1 < 0)
			m_value1 = 0;
		if (m_timesActivated < 0)
			m_timesActivated = 0;
		if (m_timesSelected < 0)
			m_timesSelected = 0;
		for (int i = 0; i < m_powerHistogram.length; i++)
		{
			if (m_powerHistogram[i] < 0)
				m_powerHistogram[i] = 0.0;
		}
		updateValues();
	}


	/**
	 * Sums are not clamped, and the int counters wrap around if they overflow.
	 */
	public void addToValues(CErgoSummary ces)
	{
		m_value1 = m_value1 + ces.m_value1;
		m_timesActivated = m_timesActivated + ces.m_timesActivated;
		m_timesSelected = m_timesSelected + ces.m_timesSelected;
		for (int i = 0; i < m_powerHistogram.length; i++)
		{
			m_powerHistogram[i] = m_powerHistogram[i] + ces.m_powerHistogram[i];
		}
		updateValues();
	}

	public ErgoSummary getErgoSummary()
	{
		// Returns the same record on every call, not a copy, so a caller's edits to it are
		// overwritten by the next sync.
		updateValues();
		return m_summary;
	}

	public int getDeviceID()
	{
		return m_deviceID;
	}

	public void setDeviceID(int deviceID)
	{
		m_deviceID = deviceID;
	}

	public void setSummaryType(int type)
	{
		if (type == 1 || type == 2)
			m_type = type;
	}

	public int getCategory()
	{
		return m_category;
	}

	private void updateValues()
	{
		m_summary.setCategoryID(m_category);
		m_summary.setCategoryValue(m_value1);
		m_summary.setDeviceID(m_deviceID);
		m_summary.setSummaryType(m_type);
		m_summary.setHistBin1(m_powerHistogram[0]);
		m_summary.setHistBin2(m_powerHistogram[1]);
		m_summary.setHistBin3(m_powerHistogram[2]);
		m_summary.setHistBin4(m_powerHistogram[3]);
		m_summary.setHistBin5(m_powerHistogram[4]);
		m_summary.setHistBin6(m_powerHistogram[5]);
		m_summary.setHistBin7(m_powerHistogram[6]);
		m_summary.setHistBin8(m_powerHistogram[7]);
		m_summary.setHistBin9(m_powerHistogram[8]);
		m_summary.setHistBin10(m_powerHistogram[9]);
		m_summary.setMaxPower(m_maxPower);
		m_summary.setTimesActivated(m_timesActivated);
		m_summary.setTimesSelected(m_timesSelected);
	}
}
