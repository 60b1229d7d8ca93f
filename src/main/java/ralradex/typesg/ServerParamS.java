/*
 * Holds a numbered string parameter as a number/value pair. Setters set a dirty mark that setClean
 * clears, and the copy constructor and isEqual deal with both fields but not the mark.
 */
package ralradex.typesg;

import java.io.Serializable;

public class ServerParamS implements Serializable {
	private boolean m_bIsDirty = false;
	protected int m_nParamNumber;
	protected String m_strParamValue;

	/**
	 * setParamValue does not enforce this length.
	 */
	public final static short LEN_ParamValue = 260;

	public final static short IDX_ParamNumber = 0;
	public final static short IDX_ParamValue = 1;
	public final static short NUM_FIELDS = 2;

	public ServerParamS() {
		super();
	}

	/**
	 * The copy starts clean. A null value stays null; otherwise it is duplicated with new String.
	 */
	public ServerParamS(ServerParamS o) {
		super();
		this.m_nParamNumber = o.m_nParamNumber;
		if(o.m_strParamValue != null)
			this.m_strParamValue = new String(o.m_strParamValue);
	}

	public boolean isEqual(ServerParamS o) {
		if(o.m_nParamNumber != this.m_nParamNumber)
			return false;
		// Rejects exactly one null side. Two nulls skip the next check and count as equal, and a
		// null o throws NullPointerException one line earlier.
		if((o.m_strParamValue != null) && (this.m_strParamValue == null) || (o.m_strParamValue == null) && (this.m_strParamValue != null))
			return false;
		if((o.m_strParamValue != null) && (!o.m_strParamValue.equals(this.m_strParamValue)))
			return false;
		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getParamNumber() {
		return m_nParamNumber;
	}

	public void setParamNumber(int nParamNumber) {
		this.m_nParamNumber = nParamNumber;
		m_bIsDirty = true;
	}

	public void setParamNumber(Integer nParamNumber) {
		this.m_nParamNumber = nParamNumber;
		m_bIsDirty = true;
	}

	public String getParamValue() {
		return m_strParamValue;
	}

	public void setParamValue(String strParamValue) {
		this.m_strParamValue = strParamValue;
		m_bIsDirty = true;
	}
}
