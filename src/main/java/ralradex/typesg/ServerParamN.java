/*
 * Holds a numbered integer parameter as a number/value pair. It is marked dirty by its setters and
 * cleared by setClean, and the copy constructor and isEqual cover both fields but not the mark.
 */
package ralradex.typesg;

import java.io.Serializable;

public class ServerParamN implements Serializable {
	private boolean m_bIsDirty = false;
	protected int m_nParamNumber;
	protected int m_nParamValue;

	public final static short IDX_ParamNumber = 0;
	public final static short IDX_ParamValue = 1;
	public final static short NUM_FIELDS = 2;

	/**
	 * Both fields start at 0, and the object starts clean.
	 */
	public ServerParamN() {
		super();
	}

	public ServerParamN(ServerParamN o) {
		super();
		this.m_nParamNumber = o.m_nParamNumber;
		this.m_nParamValue = o.m_nParamValue;
	}

	/**
	 * Ignores the dirty flag. A null argument throws NullPointerException.
	 */
	public boolean isEqual(ServerParamN o) {
		if(o.m_nParamNumber != this.m_nParamNumber)
			return false;
		if(o.m_nParamValue != this.m_nParamValue)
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

	/**
	 * A null Integer throws NullPointerException on unboxing, here and in setParamValue(Integer).
	 */
	public void setParamNumber(Integer nParamNumber) {
		this.m_nParamNumber = nParamNumber;
		m_bIsDirty = true;
	}

	public int getParamValue() {
		return m_nParamValue;
	}

	public void setParamValue(int nParamValue) {
		this.m_nParamValue = nParamValue;
		m_bIsDirty = true;
	}

	public void setParamValue(Integer nParamValue) {
		this.m_nParamValue = nParamValue;
		m_bIsDirty = true;
	}
}
