/*
 * Serializable message record keyed by trigger ID, trigger type and device ID, with a timestamp
 * and optional text.
 */
package solmetra.types;

import java.io.Serializable;

public class TriggerMessage implements Serializable
{
	public int m_triggerID;
	public int m_triggerType;
	public int m_deviceID;
	public String m_msgText;
	public long m_timestamp;

	public TriggerMessage(int triggerID, int triggerType, int deviceID, long timestamp)
	{
		m_triggerID = triggerID;
		m_triggerType = triggerType;
		m_deviceID = deviceID;
		m_timestamp = timestamp;
	}

	/**
	 * Copies every field; m_msgText, which the other constructor leaves null, is copied into its
	 * own String, and null stays null.
	 */
	public TriggerMessage(TriggerMessage rval)
	{
		m_triggerID = rval.m_triggerID;
		m_triggerType = rval.m_triggerType;
		m_deviceID = rval.m_deviceID;
		m_timestamp = rval.m_timestamp;
		m_msgText = rval.m_msgText == null ? null : new String(rval.m_msgText);
	}
}
