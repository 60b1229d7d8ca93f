package sellemex.types;

import java.awt.Color;

import sellemex.typesg.AbutmentLib;

/**
 * Help class to access abutmentlib information
 *
 */
public class CAbutmentLib {
	
	private AbutmentLib m_OldAbutmentLib;
	private AbutmentLib m_AbutmentLib;
	

	/**
	 * A snapshot copy is kept before any setter runs, so getOldAbutmentLib can return the state as
	 * it was. Setters change only the passed object, which the caller shares.
	 */
	public CAbutmentLib(AbutmentLib implant) {
		m_OldAbutmentLib = new AbutmentLib(implant);
		m_AbutmentLib = implant;
	}

	/**
	 * With this constructor there is no snapshot, so getOldAbutmentLib returns null. The color
	 * argument must not be null.
	 */
	public CAbutmentLib(double collarLen, double extensionLen, double platformDiam, double extensionAngle, Color color) {
		m_AbutmentLib = new AbutmentLib();
		m_AbutmentLib.setExtensionLength(extensionLen);
		m_AbutmentLib.setPlatformDiam(platformDiam);
		m_AbutmentLib.setExtensionAngle(extensionAngle);
		m_AbutmentLib.setCollarLength(collarLen);
		m_AbutmentLib.setColor(color.getRGB());
	}

	/**
	 * @return the abutment lib id
	 */
	public int getLibId() {
		return m_AbutmentLib.getAbutmentLibID();
	}	
	
	/**
	 * @param model the model to set
	 */
	public void setModel(String model) {
		m_AbutmentLib.setModel(model);
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return m_AbutmentLib.getModel();
	}
	/**
	 * @param color the color to set
	 */
	public void setColor(Color color) {
		m_AbutmentLib.setColor(color.getRGB());
	}
	/**
	 * @return the color
	 */
	public Color getColor() {
		// new Color(int) drops the alpha bits, so a stored alpha value is not returned.
		return new Color(m_AbutmentLib.getColor());
	}
	
	/**
	 * @param length the length to set
	 */
	public void setAbutmentLength(double length) {
		m_AbutmentLib.setAbutmentLength(length);
	}
	/**
	 * @return the length
	 */
	public double getAbutmentLength() {
		return m_AbutmentLib.getAbutmentLength();
	}
	/**
	 * @param length the extensionLength to set
	 */
	public void setExtensionLength(double length) {
		m_AbutmentLib.setExtensionLength(length);
	}
	/**
	 * @return the extensionLength
	 */
	public double getExtensionLength() {
		return m_AbutmentLib.getExtensionLength();
	}
	/**
	 * @param angle the angle to set
	 */
	public void setExtensionAngle(double angle) {
		m_AbutmentLib.setExtensionAngle(angle);
	}
	/**
	 * @return the extensionAngle
	 */
	public double getExtensionAngle() {
		return m_AbutmentLib.getExtensionAngle();
	}
	/**
	 * @param len the collarlen to set
	 */
	public void setCollarLength(double len) {
		m_AbutmentLib.setCollarLength(len);
	}
	/**
	 * @return the collarlen
	 */
	public double getCollarLength() {
		return m_AbutmentLib.getCollarLength();
	}
	/**
	 * @return the platform diameter
	 */
	public double getPlatformDiameter() {
		return m_AbutmentLib.getPlatformDiam();
	}
	
	
	/**
	 * @param manu the manufacturer to set
	 */
	public void setManufacturer(String manu) {
		m_AbutmentLib.setManufacturer(manu);
	}
	/**
	 * @return the manufacturer
	 */
	public String getManufacturer() {
		return m_AbutmentLib.getManufacturer();
	}
	/**
	 * @return whether the abutment lib has an external id
	 */
	public boolean external() {
		int id = m_AbutmentLib.getExternalID();
		// Only a positive id counts as external; zero and negative ids do not.
		if (id > 0) return true;
		else return false;
	}
	
	/**
	 * @return the external id
	 */
	public int getExternalId() {
		return m_AbutmentLib.getExternalID();
	}
	/**
	 * @param productLn the productLine to set
	 */
	public void setProductLine(String productLn) {
		m_AbutmentLib.setProductLine(productLn);
	}
	/**
	 * @return the productLine
	 */
	public String getProductLine() {
		return m_AbutmentLib.getProductLine();
	}
	/**
	 * @param file the sourcefile to set
	 */
	public void setSourceFile(String file) {
		m_AbutmentLib.setSourceFile(file);
	}
	/**
	 * @return the sourcefile
	 */
	public String getSourceFile() {
		return m_AbutmentLib.getSourceFile();
	}
	
	
	/**
	 * @return the abutment lib
	 */
	public AbutmentLib getAbutmentLib() {
		return m_AbutmentLib;
	}

	/*
	 * Get the original (before changed) abutmentlib
	 * @return the oldAbutmentLib
	 */
	public AbutmentLib getOldAbutmentLib() {
		return m_OldAbutmentLib;
	}

}
