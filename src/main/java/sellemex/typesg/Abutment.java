/*
 * Holds one abutment record: ids, status and update stamps, catalog text, color, lengths,
 * diameter, angle, two 3D points and a rotation, each behind a getter and a setter. Every setter
 * marks the object dirty, isDirty reports the flag and setClean resets it, so a caller can tell
 * whether any setter ran since the last reset. The IDX constants give each data field a fixed
 * position from 0 to 26 in declaration order. The copy constructor and isEqual walk the same data
 * fields and leave out the dirty flag.
 */
package sellemex.typesg;

import java.io.Serializable;

public class Abutment implements Serializable{
	/**
	 * The copy constructor does not copy this flag and isEqual does not compare it. It is not
	 * transient, so it is serialized along with the data.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nAbutmentID;
	protected int m_nImageID;
	protected int m_nAbutmentLibID;
	protected int m_nHistoryID;
	/**
	 * Status is the only field with a non-zero default; the other numbers start at 0 and the
	 * strings at null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	/**
	 * Date and time are kept as plain ints, and no format is checked here.
	 */
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	
	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	protected String m_strName;
	protected int m_nColor;

	protected double m_dAbutmentLength;
	protected double m_dCollarLength;
	protected double m_dExtensionLength;
	protected double m_dPlatformDiam;
	protected double m_dExtensionAngle;
	protected double m_dOcclusalX;
	protected double m_dOcclusalY;
	protected double m_dOcclusalZ;
	protected double m_dApicalX;
	protected double m_dApicalY;
	protected double m_dApicalZ;
	
	protected String m_strImplantText;
	protected String m_strSourceFile;
	protected double m_dRotation;
	
	/**
	 * Length limits for the string fields. The setters in this class store strings exactly as
	 * passed, whatever their length.
	 */
	public static final short	LEN_Manufacturer = 100;
	public static final short	LEN_ProductLine = 100;
	public static final short	LEN_Model = 100;
	public static final short	LEN_Name = 100;
	public static final short	LEN_ImplantText = 200;
	public static final short	LEN_SourceFile = 200;

	/**
	 * Positions follow declaration order: the eight ints take 0 to 7, the four strings and color
	 * take 8 to 12, the measures and points take 13 to 23, then implant text 24, source file 25
	 * and rotation 26.
	 */
	public static final short	IDX_AbutmentID = 0;
	public static final short	IDX_ImageID = 1;
	public static final short	IDX_AbutmentLibID = 2;
	public static final short	IDX_HistoryID = 3;
	public static final short	IDX_Status = 4;
	public static final short	IDX_UpdatedBy = 5;
	public static final short	IDX_UpdatedDate = 6;
	public static final short	IDX_UpdatedTime = 7;

	public static final short	IDX_Manufacturer = 8;
	public static final short	IDX_ProductLine = 9;
	public static final short	IDX_Model = 10;
	public static final short	IDX_Name = 11;
	public static final short	IDX_Color = 12;
	
	public static final short	IDX_AbutmentLength = 13;
	public static final short	IDX_CollarLength = 14;
	public static final short	IDX_ExtensionLength = 15;
	public static final short	IDX_PlatformDiam = 16;
	public static final short	IDX_ExtensionAngle = 17;
	public static final short	IDX_OcclusalX = 18;
	public static final short	IDX_OcclusalY = 19;
	public static final short	IDX_OcclusalZ = 20;
	public static final short	IDX_ApicalX = 21;
	public static final short	IDX_ApicalY = 22;
	public static final short	IDX_ApicalZ = 23;
	public static final short	IDX_ImplantText = 24;
	public static final short	IDX_SourceFile = 25;
	public static final short	IDX_Rotation = 26;
	
	/**
	 * Derived from the last index, so 26 + 1 gives 27. A field added after rotation needs its own
	 * index, and this line must then use that index.
	 */
	public static final short	NUM_FIELDS = IDX_Rotation + 1;
	
	
	/**
	 * Leaves every field at its default: status 1, other numbers 0, strings null, and not dirty.
	 */
	public Abutment(){
	}
	
	/**
	 * Copies each data field. The dirty flag keeps its initializer of false, so the copy starts
	 * clean even when the source is dirty. Passing null throws NullPointerException at the first
	 * field read.
	 */
	public Abutment(Abutment abutment){
		m_nAbutmentID = abutment.m_nAbutmentID;
		m_nImageID = abutment.m_nImageID;
		m_nAbutmentLibID = abutment.m_nAbutmentLibID;
		m_nHistoryID = abutment.m_nHistoryID;
		m_nStatus = abutment.m_nStatus;
		m_nUpdatedBy = abutment.m_nUpdatedBy;
		m_nUpdatedDate = abutment.m_nUpdatedDate;
		m_nUpdatedTime = abutment.m_nUpdatedTime;
		
		// A non-null string is copied with new String, and null stays null, so null-ness is kept
		// for isEqual.
		if(abutment.m_strManufacturer != null)
			m_strManufacturer = new String(abutment.m_strManufacturer);
		if(abutment.m_strProductLine != null)
			m_strProductLine = new String(abutment.m_strProductLine);
		if(abutment.m_strModel != null)
			m_strModel = new String(abutment.m_strModel);
		if(abutment.m_strName != null)
			m_strName = new String(abutment.m_strName);
		
		m_nColor = abutment.m_nColor;
		m_dAbutmentLength = abutment.m_dAbutmentLength;
		m_dCollarLength = abutment.m_dCollarLength;
		m_dExtensionLength = abutment.m_dExtensionLength;
		m_dPlatformDiam = abutment.m_dPlatformDiam;
		m_dExtensionAngle = abutment.m_dExtensionAngle;
		m_dOcclusalX = abutment.m_dOcclusalX;
		m_dOcclusalY = abutment.m_dOcclusalY;
		m_dOcclusalZ = abutment.m_dOcclusalZ;
		m_dApicalX = abutment.m_dApicalX;
		m_dApicalY = abutment.m_dApicalY;
		m_dApicalZ = abutment.m_dApicalZ;
		
		if(abutment.m_strImplantText != null)
			m_strImplantText = new String(abutment.m_strImplantText);
		if(abutment.m_strSourceFile != null)
			m_strSourceFile = new String(abutment.m_strSourceFile);
		
		m_dRotation = abutment.m_dRotation;
	}
	
	/**
	 * Compares each data field of both objects and ignores the dirty flag, so a fresh copy from
	 * the copy constructor is equal to its source. It does not override equals or hashCode, so
	 * collections still compare by identity. A null argument throws NullPointerException.
	 */
	public boolean isEqual(Abutment abutment){
		if(abutment.m_nAbutmentID != this.m_nAbutmentID)
			return false;
		if(abutment.m_nImageID != this.m_nImageID)
			return false;
		if(abutment.m_nAbutmentLibID != this.m_nAbutmentLibID)
			return false;
		if(abutment.m_nHistoryID != this.m_nHistoryID)
			return false;
		if(abutment.m_nStatus != this.m_nStatus)
			return false;
		if(abutment.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;
		if(abutment.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if(abutment.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;

		// Two strings match when both are null or both are equal. This first test rejects the case
		// of one null and one not, so the equals call below never gets a null on either side.
		if(((abutment.m_strManufacturer != null) && (this.m_strManufacturer == null)) || ((abutment.m_strManufacturer == null) && (this.m_strManufacturer != null)))
			return false;
		if(abutment.m_strManufacturer != null)
			if(!abutment.m_strManufacturer.equals(this.m_strManufacturer))
				return false;
		if(((abutment.m_strProductLine != null) && (this.m_strProductLine == null)) || ((abutment.m_strProductLine == null) && (this.m_strProductLine != null)))
			return false;
		if(abutment.m_strProductLine != null)
			if(!abutment.m_strProductLine.equals(this.m_strProductLine))
				return false;
		if(((abutment.m_strModel != null) && (this.m_strModel == null)) || ((abutment.m_strModel == null) && (this.m_strModel != null)))
			return false;
		if(abutment.m_strModel != null)
			if(!abutment.m_strModel.equals(this.m_strModel))
				return false;
		if(((abutment.m_strName != null) && (this.m_strName == null)) || ((abutment.m_strName == null) && (this.m_strName != null)))
			return false;
		if(abutment.m_strName != null)
			if(!abutment.m_strName.equals(this.m_strName))
				return false;
		
		if(abutment.m_nColor != this.m_nColor)
			return false;
		// Doubles are compared with !=, so 0.0 matches -0.0 but NaN never matches itself. A
		// measure holding NaN makes isEqual false even against the object's own copy.
		if(abutment.m_dAbutmentLength != this.m_dAbutmentLength)
			return false;
		if(abutment.m_dCollarLength != this.m_dCollarLength)
			return false;
		if(abutment.m_dExtensionLength != this.m_dExtensionLength)
			return false;
		if(abutment.m_dPlatformDiam != this.m_dPlatformDiam)
			return false;
		if(abutment.m_dExtensionAngle != this.m_dExtensionAngle)
			return false;
		if(abutment.m_dOcclusalX != this.m_dOcclusalX)
			return false;
		if(abutment.m_dOcclusalY != this.m_dOcclusalY)
			return false;
		if(abutment.m_dOcclusalZ != this.m_dOcclusalZ)
			return false;
		if(abutment.m_dApicalX != this.m_dApicalX)
			return false;
		if(abutment.m_dApicalY != this.m_dApicalY)
			return false;
		if(abutment.m_dApicalZ != this.m_dApicalZ)
			return false;

		if(((abutment.m_strImplantText != null) && (this.m_strImplantText == null)) || ((abutment.m_strImplantText == null) && (this.m_strImplantText != null)))
			return false;
		if(abutment.m_strImplantText != null)
			if(!abutment.m_strImplantText.equals(this.m_strImplantText))
				return false;
		if(((abutment.m_strSourceFile != null) && (this.m_strSourceFile == null)) || ((abutment.m_strSourceFile == null) && (this.m_strSourceFile != null)))
			return false;
		if(abutment.m_strSourceFile != null)
			if(!abutment.m_strSourceFile.equals(this.m_strSourceFile))
				return false;
		
		// Rotation is the last field compared, index 26; reaching the end means every field
		// matched.
		if(abutment.m_dRotation != this.m_dRotation)
			return false;
		return true;
	}

	/**
	 * True once any setter has run since construction or the last setClean, even when the setter
	 * stored the value already held.
	 */
	public boolean isDirty(){
		return m_bIsDirty;
	}

	/**
	 * Only clears the flag and does not touch the data, so later setters mark the object dirty
	 * again.
	 */
	public void setClean(){
		m_bIsDirty = false;
	}

	public int getAbutmentID(){
		return m_nAbutmentID;
	}
	/**
	 * Each int field has an int setter and an Integer setter. The Integer one unboxes, so null
	 * throws NullPointerException before the field or the flag changes.
	 */
	public void setAbutmentID(int nAbutmentID){
		m_nAbutmentID = nAbutmentID;
		m_bIsDirty = true;
	}
	public void setAbutmentID(Integer nAbutmentID){
		m_nAbutmentID = nAbutmentID;
		m_bIsDirty = true;
	}
	
	public int getImageID(){
		return m_nImageID;
	}
	public void setImageID(int nImageID){
		m_nImageID = nImageID;
		m_bIsDirty = true;
	}
	public void setImageID(Integer nImageID){
		m_nImageID = nImageID;
		m_bIsDirty = true;
	}
	
	public int getAbutmentLibID(){
		return m_nAbutmentLibID;
	}
	public void setAbutmentLibID(int nAbutmentLibID){
		m_nAbutmentLibID = nAbutmentLibID;
		m_bIsDirty = true;
	}
	public void setAbutmentLibID(Integer nAbutmentLibID){
		m_nAbutmentLibID = nAbutmentLibID;
		m_bIsDirty = true;
	}
	
	public int getHistoryID(){
		return m_nHistoryID;
	}
	public void setHistoryID(int nHistoryID){
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}
	public void setHistoryID(Integer nHistoryID){
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}
	
	public int getStatus(){
		return m_nStatus;
	}
	public void setStatus(int nStatus){
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}
	public void setStatus(Integer nStatus){
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}
	
	public int getUpdatedBy(){
		return m_nUpdatedBy;
	}
	public void setUpdatedBy(int nUpdatedBy){
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}
	public void setUpdatedBy(Integer nUpdatedBy){
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}
	
	public int getUpdatedDate(){
		return m_nUpdatedDate;
	}
	public void setUpdatedDate(int nUpdatedDate){
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}
	public void setUpdatedDate(Integer nUpdatedDate){
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}
	
	public int getUpdatedTime(){
		return m_nUpdatedTime;
	}
	public void setUpdatedTime(int nUpdatedTime){
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}
	public void setUpdatedTime(Integer nUpdatedTime){
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}
	
	
	public String getManufacturer(){
		return m_strManufacturer;
	}
	/**
	 * String setters keep the reference given, unlike the copy constructor, and they accept null,
	 * which isEqual matches only to null.
	 */
	public void setManufacturer(String strManufacturer){
		m_strManufacturer = strManufacturer;
		m_bIsDirty = true;
	}
	
	public String getProductLine(){
		return m_strProductLine;
	}
	public void setProductLine(String strProductLine){
		m_strProductLine = strProductLine;
		m_bIsDirty = true;
	}
	
	public String getModel(){
		return m_strModel;
	}
	public void setModel(String strModel){
		m_strModel = strModel;
		m_bIsDirty = true;
	}
	
	public String getName(){
		return m_strName;
	}
	public void setName(String strName){
		m_strName = strName;
		m_bIsDirty = true;
	}
	public int getColor(){
		return m_nColor;
	}
	/**
	 * Color is a plain int with the same two overloads as the ids; nothing here checks its range
	 * or packing.
	 */
	public void setColor(int nColor){
		m_nColor = nColor;
		m_bIsDirty = true;
	}
	public void setColor(Integer nColor){
		m_nColor = nColor;
		m_bIsDirty = true;
	}
	
	public double getAbutmentLength(){
		return m_dAbutmentLength;
	}
	/**
	 * The double setters take only primitives, so they have no boxed-null case. Any value, NaN
	 * included, is stored and marks the object dirty.
	 */
	public void setAbutmentLength(double dAbutmentLength){
		m_dAbutmentLength = dAbutmentLength;
		m_bIsDirty = true;
	}
	
	public double getCollarLength(){
		return m_dCollarLength;
	}
	public void setCollarLength(double dCollarLength){
		m_dCollarLength = dCollarLength;
		m_bIsDirty = true;
	}
	
	public double getExtensionLength(){
		return m_dExtensionLength;
	}
	public void setExtensionLength(double dExtensionLength){
		m_dExtensionLength = dExtensionLength;
		m_bIsDirty = true;
	}
	
	public double getPlatformDiam(){
		return m_dPlatformDiam;
	}
	public void setPlatformDiam(double dPlatformDiam){
		m_dPlatformDiam = dPlatformDiam;
		m_bIsDirty = true;
	}
	
	public double getExtensionAngle(){
		return m_dExtensionAngle;
	}
	public void setExtensionAngle(double dExtensionAngle){
		m_dExtensionAngle = dExtensionAngle;
		m_bIsDirty = true;
	}
	
	public double getOcclusalX(){
		return m_dOcclusalX;
	}
	/**
	 * The occlusal and apical points are stored as separate X, Y and Z doubles. Each coordinate
	 * setter marks the object dirty on its own, so moving a point takes three calls.
	 */
	public void setOcclusalX(double dOcclusalX){
		m_dOcclusalX = dOcclusalX;
		m_bIsDirty = true;
	}
	
	public double getOcclusalY(){
		return m_dOcclusalY;
	}
	public void setOcclusalY(double dOcclusalY){
		m_dOcclusalY = dOcclusalY;
		m_bIsDirty = true;
	}
	
	public double getOcclusalZ(){
		return m_dOcclusalZ;
	}
	public void setOcclusalZ(double dOcclusalZ){
		m_dOcclusalZ = dOcclusalZ;
		m_bIsDirty = true;
	}
	
	public double getApicalX(){
		return m_dApicalX;
	}
	public void setApicalX(double dApicalX){
		m_dApicalX = dApicalX;
		m_bIsDirty = true;
	}
	
	public double getApicalY(){
		return m_dApicalY;
	}
	public void setApicalY(double dApicalY){
		m_dApicalY = dApicalY;
		m_bIsDirty = true;
	}
	
	public double getApicalZ(){
		return m_dApicalZ;
	}
	public void setApicalZ(double dApicalZ){
		m_dApicalZ = dApicalZ;
		m_bIsDirty = true;
	}
	
	public String getImplantText(){
		return m_strImplantText;
	}
	/**
	 * Implant text and source file have the longer limit of 200 in their LEN constants, but the
	 * setter stores any length.
	 */
	public void setImplantText(String strImplantText){
		m_strImplantText = strImplantText;
		m_bIsDirty = true;
	}
	
	public String getSourceFile(){
		return m_strSourceFile;
	}
	public void setSourceFile(String strSourceFile){
		m_strSourceFile = strSourceFile;
		m_bIsDirty = true;
	}
	
	public double getRotation(){
		return m_dRotation;
	}
	/**
	 * Like every other setter, this marks the object dirty even when the rotation is unchanged.
	 */
	public void setRotation(double dRotation){
		m_dRotation = dRotation;
		m_bIsDirty = true;
	}
}
