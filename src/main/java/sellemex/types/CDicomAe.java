/*
 * Wraps a DicomAe record together with a list of typed attributes, each identified by one of the
 * integer constants below, grouped by range: transfer 1–26, print 100–109, gateway 200, worklist
 * 300–302 and query/retrieve 400–405. Lookups scan the list and return the first attribute whose
 * type matches; the replaceAttribute methods either update that attribute in place or append a new
 * one stamped with the type and the AE's id. Dirty checks and deletion marking cover both the AE
 * and every attribute. Static helpers search a list of wrappers by id or title and build a copy
 * whose AE and attributes are newly constructed from the originals.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.tools.DicomTools;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

/**
 * Wrapper for DicomAE that includes all relevant AE preferences
 */
public class CDicomAe implements Serializable {

	// Transfer attribute types
	public static final int ATS_SUPPORTS_ENHANCED_CT = 1; // Enhanced CT
	public static final int ATS_SEND_PROCESSED_IMAGES = 2; 
	public static final int ATS_SEND_ANNOTATIONS = 3;
	public static final int ATS_SC_ENABLED = 4;
	public static final int ATS_SC_TWO_ASSOC_MODE = 5; // Separate associations for SC and SF
	public static final int ATS_SC_LISTENING_PORT = 6; // Listening port for the server when SC works in two assoc mode
	public static final int ATS_SC_TIMEOUT = 7; // Timeout for releasing SC connection since last image sent
	public static final int ATS_REUSE_ASSOC_FOR_SF = 8; // Send SF and SC via a single association
	public static final int ATS_VIA_SERVER = 9;
	public static final int ATS_SEND_VOI_LUT = 10;
	public static final int ATS_FORCE_SOP_CLASS = 11; 
	public static final int ATS_SOP_CLASS_PAN = 12; // Panorama
	public static final int ATS_SOP_CLASS_CEPH = 13; 
	public static final int ATS_SOP_CLASS_INTRA = 14; 
	public static final int ATS_SOP_CLASS_PHOTO = 15; 
	public static final int ATS_SOP_CLASS_CBVT = 16;
	public static final int ATS_SOP_CLASS_CBVT_SS = 17;
	public static final int ATS_FORCE_MODALITY = 18; 
	public static final int ATS_MODALITY_PAN = 19;
	public static final int ATS_MODALITY_CEPH = 20; 
	public static final int ATS_MODALITY_INTRA = 21; 
	public static final int ATS_MODALITY_PHOTO = 22; 
	public static final int ATS_MODALITY_CBVT = 23; 
	public static final int ATS_MODALITY_CBVT_SS = 24;
	public static final int ATS_SEND_ROTATED_IMAGES = 25;
	public static final int ATS_SC_THREADED_MODE = 26;


	// Print attribute types
	public static final int ATP_ORIENTATION = 100;
	public static final int ATP_FILM_SIZE_ID = 101;
	public static final int ATP_MAGNIFICATION_TYPE = 102;
	public static final int ATP_MAGNIFICATION_FACTOR = 103; // Only if magnification type = CUBIC
	public static final int ATP_HEADER_TEXT_HEIGHT = 104;
	public static final int ATP_FOOTER_TEXT_HEIGHT = 105;
	public static final int ATP_SMOOTHING_TYPE = 106;
	public static final int ATP_ANNOTATION_TEXT_HEIGHT = 107;
	public static final int ATP_INCLUDE_MARGINS = 108;
	public static final int ATP_VIA_SERVER = 109;

	// Gateway attribute types
	public static final int ATG_TRANSFER_SYNTAXES = 200; // A comma-separated list of indices in the TRANSFER_SYNTAXES list

	// Worklist attribute types
	public static final int ATW_VIA_SERVER = 300;
	public static final int ATW_HIDE_ID_CONFLICT_DLG = 301;
	public static final int ATW_DEFAULT_MODALITY = 302;

	// Query/retrieve attribute types
	public static final int ATQR_VIA_SERVER = 400; 
	public static final int ATQR_USE_SERVER_AET = 401;
	
	public static final int ATQR_ONLY_FOR_CURRENT_PATIENT = 402;
	public static final int ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT = 403;
	public static final int ATQR_DELETE_OLD = 404;
	public static final int ATQR_DELETE_AFTER_NDAYS = 405;

	public static final double MIN_MAGNIFICATION = 0.5;
	public static final double MAX_MAGNIFICATION = 3.0;
	public static final int MIN_TEXT_HEIGHT = 14;
	public static final String MAGN_CUBIC = "CUBIC";
	
	private DicomAe m_DicomAe;
	/**
	 * May be null; getAttribute, isDirty and markDeleted treat null as an empty list, and
	 * addAttrib creates the list on the first insert.
	 */
	private LinkedList<DicomAeAttrib> m_Attributes;
	
	public CDicomAe(DicomAe dicomAe, LinkedList<DicomAeAttrib> attributes) {
		m_DicomAe = dicomAe;
		m_Attributes = attributes;
	}
	
	public DicomAe getAe() {
		return m_DicomAe;
	}
	
	public void setAe(DicomAe ae) {
		m_DicomAe = ae;
	}
	
	
	public LinkedList<DicomAeAttrib> getAttributes() {
		return m_Attributes;
	}
	
	

	public void setAttributes(LinkedList<DicomAeAttrib> attributes) {
		m_Attributes = attributes;
	}

	public int getAeID() {
		return m_DicomAe.getAeID();
	}

	/**
	 * Linear scan where the first match wins, so a second attribute with the same type is never
	 * returned or updated. Returns null both when the list is null and when no type matches.
	 */
	public DicomAeAttrib getAttribute(int attribType) {
		if (m_Attributes != null) {
			for (DicomAeAttrib attrib : m_Attributes) {
				if (attrib.getAttribType() == attribType)
					return attrib;
			}
		}
		return null;
	}
	
	/**
	 * The AE's own flag is checked first; the attribute loop runs only when the AE is clean and
	 * stops at the first dirty attribute.
	 */
	public boolean isDirty() {
		boolean isDirty = m_DicomAe.isDirty();
		if (!isDirty && m_Attributes != null) {
			for (DicomAeAttrib attrib: m_Attributes) {
				if (attrib.isDirty()) {
					isDirty = true;
					break;
				}
			}
		}
		return isDirty;
	}
	
	public String getStringAttrib(int attribType) {
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null)
			return attrib.getStringValue();
		return null;
	}
	
	public int getIntAttrib(int attribType) {
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null)
			return attrib.getIntValue();
		// A missing attribute yields -1, so callers cannot tell it apart from a stored value of
		// -1.
		return -1;
	}
	
	public void replaceAttribute(int attribType, int value) {
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null) {
			// The setter is called only when the value differs, so rewriting the same value leaves
			// the existing attribute untouched.
			int currentValue = attrib.getIntValue();
			if (currentValue != value)
				attrib.setIntValue(value);
		} else {
			attrib = new DicomAeAttrib();
			attrib.setIntValue(value);
			addAttrib(attrib, attribType);
		}		
	}
	
	public void replaceAttribute(int attribType, String value) {
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null) {
			String currentValue = attrib.getStringValue();
			// A stored null is compared as "", so replacing null with "" makes no change, while
			// passing null as the new value always calls the setter because "".equals(null) is
			// false.
			if (currentValue == null)
				currentValue = "";
			if (!currentValue.equals(value))
				attrib.setStringValue(value);
		} else {
			attrib = new DicomAeAttrib();
			attrib.setStringValue(value);
			addAttrib(attrib, attribType);
		}		
	}
	
	private void addAttrib(DicomAeAttrib attrib, int attribType) {
		attrib.setAttribType(attribType);
		// The AE id is copied when the attribute is added; attributes added before a later setAe
		// keep the earlier AE's id.
		attrib.setAeID(m_DicomAe.getAeID());
		if (m_Attributes == null)
			m_Attributes = new LinkedList<DicomAeAttrib>();
		m_Attributes.add(attrib);
	}
	
	public void markDeleted() {
		// status 3 marks the record as deleted
		m_DicomAe.setStatus(3);
		// Each attribute gets the same status 3 as the AE, so the whole group is marked together.
		if (m_Attributes != null) {
			for (DicomAeAttrib attrib : m_Attributes) {
				attrib.setStatus(3);
			}
		}
	}
	
	/**
	 * 
	 * @return an array with DicomTools.TRANSFER_SYNTAXES[] at the position
	 * (as an index number) of each item in the comma-separated list of transfer syntaxes
	 * (ATG_TRANSFER_SYNTAXES = 200), or null if the list contains no negative value
	 */
	public String[] getTransferSyntaxes() {
		ArrayList<String> tslist = new ArrayList<String>();
		String transferSyntaxes = getStringAttrib(ATG_TRANSFER_SYNTAXES);
		boolean isTSRestricted = false;
		if (transferSyntaxes != null) {
			String[] splitArray = transferSyntaxes.split(",");
			for (int i = 0; i < splitArray.length; i++){
				try {
					// Each comma-separated entry is trimmed and parsed. A negative entry only sets
					// the restricted flag, an index at or past the array length is skipped, and an
					// entry that fails to parse is ignored by the empty catch. For "-1, 0, 2" the
					// result holds TRANSFER_SYNTAXES[0] and [2]; for "0, 2", or when the attribute
					// is missing, the method returns null.
					int value = Integer.parseInt(splitArray[i].trim());					
					if (value < 0) {
						isTSRestricted = true;
					} else if (value < DicomTools.TRANSFER_SYNTAXES.length) {
						tslist.add(DicomTools.TRANSFER_SYNTAXES[value]);
					}
				} catch (Exception ex) {
				}
			}
		}
		if (!isTSRestricted)
			return null;
		return tslist.toArray(new String[tslist.size()]);
	}
	
	/**
	 * Returns the first wrapper whose AE id equals id, or null when none does; the list must not
	 * be null.
	 */
	public static CDicomAe getAe(AbstractList<CDicomAe> aeList, int id) {
		for (CDicomAe cae : aeList) {
			if (cae.getAeID() == id)
				return cae;
		}		
		return null;
	}
	
	public static CDicomAe getAeByTitle(AbstractList<CDicomAe> aeList, String aeTitle) {
		for (CDicomAe cae : aeList) {
			DicomAe ae = cae.getAe();
			// Exact, case-sensitive match on the AE title, first match returned.
			if (ae.getAeTitle().equals(aeTitle)) {
				return cae;
			}
		}		
		return null;
	}

	public static CDicomAe cloneAe(CDicomAe cae) {
		DicomAe ae = new DicomAe(cae.getAe());
		// A null attribute list stays null in the copy, and a non-null list gets a fresh
		// DicomAeAttrib built from each original, in the same order.
		LinkedList<DicomAeAttrib> new_attributes = null;
		LinkedList<DicomAeAttrib> attributes = cae.getAttributes();
		if (attributes != null) {
			new_attributes = new LinkedList<DicomAeAttrib>();
			for (DicomAeAttrib attr: attributes) {
				new_attributes.add(new DicomAeAttrib(attr));
			}
		}
		return new CDicomAe(ae, new_attributes);
	}
	
}
