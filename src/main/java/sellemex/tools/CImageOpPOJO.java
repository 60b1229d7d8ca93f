/*
 * Serializable record of a single image operation: identifiers, status, who updated it and when,
 * an operation code, and its parameter list. It carries no behaviour; each getter and setter reads
 * or writes one field.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.ImageOpParam;

/**
 * With no serialVersionUID declared, Java serialization derives one from the class structure, so
 * changing fields or methods can make previously serialized instances unreadable.
 */
public class CImageOpPOJO implements Serializable {

	private int m_OperationID;
	private int m_HistoryID;
	private int m_ImageID;
	private int m_AnnotationNumber;
	private int m_Status;
	private int m_UpdatedBy;
	/**
	 * Date and time are kept as two separate ints; nothing here combines or validates them.
	 */
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	private int m_OperationCode;
	/**
	 * Has no initializer, unlike the list fields elsewhere, so getImageOpParams returns null until
	 * setImageOpParams is called.
	 */
	private LinkedList<ImageOpParam> m_ImageOpParams;

	public LinkedList<ImageOpParam> getImageOpParams() {
		return m_ImageOpParams;
	}

	public void setImageOpParams(LinkedList<ImageOpParam> opParams) {
		m_ImageOpParams = opParams;
	}

	public int getOperationID() {
		return m_OperationID;
	}

	public void setOperationID(int nOperationID) {
		m_OperationID = nOperationID;
	}

	public int getHistoryID() {
		return m_HistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		m_HistoryID = nHistoryID;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int nImageID) {
		m_ImageID = nImageID;
	}

	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}

	public void setAnnotationNumber(int nAnnotationNumber) {
		m_AnnotationNumber = nAnnotationNumber;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int nStatus) {
		m_Status = nStatus;
	}

	public int getUpdatedBy() {
		return m_UpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy) {
		m_UpdatedBy = nUpdatedBy;
	}

	public int getUpdatedDate() {
		return m_UpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate) {
		m_UpdatedDate = nUpdatedDate;
	}

	public int getUpdatedTime() {
		return m_UpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime) {
		m_UpdatedTime = nUpdatedTime;
	}

	public int getOperationCode() {
		return m_OperationCode;
	}

	public void setOperationCode(int nOperationCode) {
		m_OperationCode = nOperationCode;
	}
}
