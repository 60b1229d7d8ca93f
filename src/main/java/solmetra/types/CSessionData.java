/*
 * Groups the session's user, patient and client device in one serializable holder.
 */
package solmetra.types;

import java.io.Serializable;

import solmetra.typesg.Device;

public class CSessionData implements Serializable
{
	public CUser m_CUser;
	public CPatient m_CPatient;
	public Device m_ClientPC;

	public CSessionData(CUser user, CPatient patient, Device pc)
	{
		// Stores the references as given; nothing is copied.
		m_CUser = user;
		m_CPatient = patient;
		m_ClientPC = pc;
	}
}
