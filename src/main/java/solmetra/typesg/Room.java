package solmetra.typesg;

import java.io.Serializable;

/**
 * Serializable value holder for one room row. Every setter marks it dirty; only setClean clears
 * that flag, and neither constructor sets it, so a fresh or copied object starts clean.
 */
public class Room implements Serializable {

	/**
	 * Not copied by the copy constructor and not compared by isEqual, so a dirty object can equal
	 * a clean one.
	 */
	private boolean m_bIsDirty = false;
	protected int m_nRoomID;
	protected int m_nHistoryID;
	/**
	 * Starts at 1 rather than 0, so a default-constructed object differs from a zeroed one in
	 * isEqual.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strRoomName;
	protected int m_nPlanID;
	protected int m_nLayoutOrientation;
	protected int m_nClinicID;
	protected int m_nX;
	protected int m_nY;

	// Length definitions
	public final static short LEN_RoomName = 100;

	// Orderable fields
	public final static short IDX_RoomID = 0;
	/**
	 * IDX_ values number the fields 0 to 11 in declaration order; adding a field means adding an
	 * index here and raising NUM_FIELDS.
	 */
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_RoomName = 6;
	public final static short IDX_PlanID = 7;
	public final static short IDX_LayoutOrientation = 8;
	public final static short IDX_ClinicID = 9;
	public final static short IDX_X = 10;
	public final static short IDX_Y = 11;
	/**
	 * Equals the count of IDX_ constants; for example IDX_Y is 11, so there are 12.
	 */
	public final static short NUM_FIELDS = 12;

	/**
	 * Room::Room - Constructor.
	 */
	public Room() {

	}

	/**
	 * Room::Room - Copy Constructor.
	 * @param other - the object to copy.
	 */
	public Room(Room other) {

		m_nRoomID = other.m_nRoomID;
		m_nHistoryID = other.m_nHistoryID;
		m_nStatus = other.m_nStatus;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nUpdatedDate = other.m_nUpdatedDate;
		m_nUpdatedTime = other.m_nUpdatedTime;
		// A null name stays null in the copy instead of throwing; the copy holds a distinct String
		// with the same characters.
		if (other.m_strRoomName != null)
			m_strRoomName = new String(other.m_strRoomName);
		m_nPlanID = other.m_nPlanID;
		m_nLayoutOrientation = other.m_nLayoutOrientation;
		m_nClinicID = other.m_nClinicID;
		m_nX = other.m_nX;
		m_nY = other.m_nY;
    }

    /**
	 * Room::isEqual - Tests if objects are equal.
	 * @param other - the object to compare to.
	 */
	public boolean isEqual(Room other) {

		// Compares every field except the dirty flag. A null other throws NullPointerException at
		// this first access.
		if (other.m_nRoomID != m_nRoomID) {
			return false;
		}
		if (other.m_nHistoryID != m_nHistoryID) {
			return false;
		}
		if (other.m_nStatus != m_nStatus) {
			return false;
		}
		if (other.m_nUpdatedBy != m_nUpdatedBy) {
			return false;
		}
		if (other.m_nUpdatedDate != m_nUpdatedDate) {
			return false;
		}
		if (other.m_nUpdatedTime != m_nUpdatedTime) {
			return false;
		}
		// Fails when exactly one side has a null name; two nulls pass on to the next field.
		if ((other.m_strRoomName != null && m_strRoomName == null)
				|| (other.m_strRoomName == null && m_strRoomName != null)) {
			return false;
		}
		// Reached only when both names are null or both non-null, so equals is called only when
		// both exist.
		if (other.m_strRoomName != null && !other.m_strRoomName.equals(m_strRoomName)) {
			return false;
		}
		if (other.m_nPlanID != m_nPlanID) {
			return false;
		}
		if (other.m_nLayoutOrientation != m_nLayoutOrientation) {
			return false;
		}
		if (other.m_nClinicID != m_nClinicID) {
			return false;
		}
		if (other.m_nX != m_nX) {
			return false;
		}
		if (other.m_nY != m_nY) {
			return false;
		}
       // Objects match
		return true;
	}

	/**
	 * Room::isDirty - Determine if the object is dirty.
	 */
	public boolean isDirty() {

		return m_bIsDirty;
	}

	/**
	 * Room::setClean - Set the object to be clean.
	 */
	public void setClean() {

		m_bIsDirty = false;
	}

	/**
	 * Room::getRoomID - Get the contents of RoomID.
	 */
	public int getRoomID() {

		return m_nRoomID;
	}

	/**
	 * Room::setRoomID - Set the contents of RoomID.
	 */
	public void setRoomID(int nRoomID) {

		m_nRoomID = nRoomID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setRoomID( int nRoomID );
	 * Room::setRoomID - Set the contents of RoomID.
	 */
	public void setRoomID(Integer oRoomID) {

		// Unboxing a null Integer throws NullPointerException here and the field and dirty flag
		// stay unchanged; the same holds for every Integer overload.
		m_nRoomID = oRoomID;
		m_bIsDirty = true;
	}

	/**
	 * Room::getHistoryID - Get the contents of HistoryID.
	 */
	public int getHistoryID() {

		return m_nHistoryID;
	}

	/**
	 * Room::setHistoryID - Set the contents of HistoryID.
	 */
	public void setHistoryID(int nHistoryID) {

		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setHistoryID( int nHistoryID );
	 * Room::setHistoryID - Set the contents of HistoryID.
	 */
	public void setHistoryID(Integer oHistoryID) {

		m_nHistoryID = oHistoryID;
		m_bIsDirty = true;
	}

	/**
	 * Room::getStatus - Get the contents of Status.
	 */
	public int getStatus() {

		return m_nStatus;
	}

	/**
	 * Room::setStatus - Set the contents of Status.
	 */
	public void setStatus(int nStatus) {

		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setStatus( int nStatus );
	 * Room::setStatus - Set the contents of Status.
	 */
	public void setStatus(Integer oStatus) {

		m_nStatus = oStatus;
		m_bIsDirty = true;
	}

	/**
	 * Room::getUpdatedBy - Get the contents of UpdatedBy.
	 */
	public int getUpdatedBy() {

		return m_nUpdatedBy;
	}

	/**
	 * Room::setUpdatedBy - Set the contents of UpdatedBy.
	 */
	public void setUpdatedBy(int nUpdatedBy) {

		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedBy( int nUpdatedBy );
	 * Room::setUpdatedBy - Set the contents of UpdatedBy.
	 */
	public void setUpdatedBy(Integer oUpdatedBy) {

		m_nUpdatedBy = oUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * Room::getUpdatedDate - Get the contents of UpdatedDate.
	 */
	public int getUpdatedDate() {

		return m_nUpdatedDate;
	}

	/**
	 * Room::setUpdatedDate - Set the contents of UpdatedDate.
	 */
	public void setUpdatedDate(int nUpdatedDate) {

		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedDate( int nUpdatedDate );
	 * Room::setUpdatedDate - Set the contents of UpdatedDate.
	 */
	public void setUpdatedDate(Integer oUpdatedDate) {

		m_nUpdatedDate = oUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * Room::getUpdatedTime - Get the contents of UpdatedTime.
	 */
	public int getUpdatedTime() {

		return m_nUpdatedTime;
	}

	/**
	 * Room::setUpdatedTime - Set the contents of UpdatedTime.
	 */
	public void setUpdatedTime(int nUpdatedTime) {

		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setUpdatedTime( int nUpdatedTime );
	 * Room::setUpdatedTime - Set the contents of UpdatedTime.
	 */
	public void setUpdatedTime(Integer oUpdatedTime) {

		m_nUpdatedTime = oUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * Room::getRoomName - Get the contents of RoomName.
	 */
	public String getRoomName()	{

		return m_strRoomName;
	}

	/**
	 * Room::setRoomName - Set the contents of RoomName.
	 */
	public void setRoomName(String strRoomName)	{

		// Stores the reference without checking against LEN_RoomName or for null; either is
		// accepted.
		m_strRoomName = strRoomName;
		m_bIsDirty = true;
	}

	/**
	 * Room::getPlanID - Get the contents of PlanID.
	 */
	public int getPlanID() {

		return m_nPlanID;
	}

	/**
	 * Room::setPlanID - Set the contents of PlanID.
	 */
	public void setPlanID(int nPlanID) {

		m_nPlanID = nPlanID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setPlanID( int nPlanID );
	 * Room::setPlanID - Set the contents of PlanID.
	 */
	public void setPlanID(Integer oPlanID) {

		m_nPlanID = oPlanID;
		m_bIsDirty = true;
	}

	/**
	 * Room::getLayoutOrientation - Get the contents of LayoutOrientation.
	 */
	public int getLayoutOrientation() {

		return m_nLayoutOrientation;
	}

	/**
	 * Room::setLayoutOrientation - Set the contents of LayoutOrientation.
	 */
	public void setLayoutOrientation(int nLayoutOrientation) {

		m_nLayoutOrientation = nLayoutOrientation;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setLayoutOrientation( int nLayoutOrientation );
	 * Room::setLayoutOrientation - Set the contents of LayoutOrientation.
	 */
	public void setLayoutOrientation(Integer oLayoutOrientation) {

		m_nLayoutOrientation = oLayoutOrientation;
		m_bIsDirty = true;
	}

	/**
	 * Room::getClinicID - Get the contents of ClinicID.
	 */
	public int getClinicID() {

		return m_nClinicID;
	}

	/**
	 * Room::setClinicID - Set the contents of ClinicID.
	 */
	public void setClinicID(int nClinicID) {

		m_nClinicID = nClinicID;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setClinicID( int nClinicID );
	 * Room::setClinicID - Set the contents of ClinicID.
	 */
	public void setClinicID(Integer oClinicID) {

		m_nClinicID = oClinicID;
		m_bIsDirty = true;
	}

	/**
	 * Room::getX - Get the contents of X.
	 */
	public int getX() {

		return m_nX;
	}

	/**
	 * Room::setX - Set the contents of X.
	 */
	public void setX(int nX) {

		m_nX = nX;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setX( int nX );
	 * Room::setX - Set the contents of X.
	 */
	public void setX(Integer oX) {

		m_nX = oX;
		m_bIsDirty = true;
	}

	/**
	 * Room::getY - Get the contents of Y.
	 */
	public int getY() {

		return m_nY;
	}

	/**
	 * Room::setY - Set the contents of Y.
	 */
	public void setY(int nY) {

		m_nY = nY;
		m_bIsDirty = true;
	}

	/**
	 * Overload void setY( int nY );
	 * Room::setY - Set the contents of Y.
	 */
	public void setY(Integer oY) {

		m_nY = oY;
		m_bIsDirty = true;
	}
}
