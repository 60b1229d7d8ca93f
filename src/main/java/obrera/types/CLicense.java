package obrera.types;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import obrera.tools.TimeTools;
import obrera.typesg.LicUser;
import obrera.typesg.License;

/**
 * 
 * Diese KLasse enthält alle License informationen 
 * Module and Features werden in der CModule Struktur hinterlegt
 */
public class CLicense implements ILicense, Serializable 
{
	public final static int LICENSE_ID 		= 1;
	public final static int NAME			= 2;
	public final static int EMAIL 			= 3;
	public final static int DEALER 			= 4;
	public final static int EXPIRY_DATE 	= 5;
	public final static int NUMBER_USERS 	= 6;
	public final static int COMMENTS 		= 7;
	public final static int MODULE_ID 		= 8;
	public final static int MODULE_CODE 	= 9;
	public final static int MODULE_USERS 	= 10;
	public final static int FEATURE_ID 		= 11;
	public final static int FEATURE_CODE 	= 12;
	public final static int EOF 			= 13;
	public final static int COUNTRY			= 14;
	public final static int SOFTWARE_ID 	= 15;
	public final static int VERSION 		= 16;
	public final static int MODULE_EXPIRY 	= 17;
	public final static int UNIQUEID 		= 18;
	public final static int ORDER_NUMBER	= 19;
	
	public final static int MODULE_NOT_EXPIRED	= 0;
	public final static int MODULE_EXPIRED		= -1;

	private License 				m_License;
	private LicUser					m_LicUser;
	private LinkedList<CModule>		m_CModules;
	/**
	 * Remaining license counts per module code. Key 0 holds the general count. The table is built
	 * lazily on first use and only counts in memory.
	 */
	private Hashtable<Integer, Integer> m_LicenseManagerTable;
	/**
	* Unique Identifier 
	*/
	private String					m_UniqueID;

	public CLicense()
	{
		m_License = new License();
		m_CModules = new LinkedList<CModule>();
	}

	public CLicense(License license, LinkedList<CModule> modules)
	{
		m_License = license;
		m_CModules = modules;
	}

	public CLicense(License license, LinkedList<CModule> modules, LicUser licuser)
	{
		m_License = license;
		m_CModules = modules;
		m_LicUser = licuser;
	}

	public CLicense(License license, LinkedList<CModule> modules, String uniqueID)
	{
		m_License = license;
		m_CModules = modules;
		m_UniqueID = uniqueID;
	}


	/**
	 * Shallow copy sharing the license, module list and user. The unique ID and the counting table
	 * are not copied.
	 */
	public CLicense(CLicense clicense)
	{
		m_License = clicense.m_License;
		m_CModules = clicense.m_CModules;
		m_LicUser = clicense.m_LicUser;
	}

	/**
	 * Returns a clone with copied license, module list and user
	 */
	@Override
	public CLicense clone()
	{
		// The user is copied too, so m_LicUser must be non-null here. The unique ID is not carried
		// over to the clone.
		License license = new License(m_License);
		LinkedList<CModule> modules = new LinkedList<CModule>();
		for(CModule module : m_CModules)
		{
			CModule cm = new CModule(module);
			modules.add(cm);
		}
		LicUser licuser = new LicUser(m_LicUser);
		return new CLicense(license, modules, licuser);
	}
	
	/** Prüft ob ein Objekt modifiziert wurde und 
	 * speichern notwendig wird */
	public boolean isDirty()
	{
		// Prüfen ob Teilobjekte geändert worden sind
		boolean bDirty = m_License.isDirty();

		// Prüfen ob Teilobjekte geändert worden sind
		if(m_CModules != null && !bDirty)
		{
			for(CModule cm : m_CModules)
			{
				if(cm.isDirty())
				{
					bDirty = true;
					break;
				}
			}
		}
		return bDirty;
	}

	public License getLicense() {
		return m_License;
	}

	public LinkedList<CModule> getModules() {
		return m_CModules;
	}

	public LicUser getLicUser() {
		return m_LicUser;
	}

	public void setLicUser(LicUser licUser) {
		m_LicUser = licUser;
	}

	public void setUniqueID(String uniqueID) {
		m_UniqueID = uniqueID;
	}

	public int getLicenseID() {
		return m_License.getLicenseID();
	}
	public int getVersion()
	{
		return m_License.getVersion();
	}

	public int getNumberUsers() {
		return m_License.getNumberUsers();
	}

	public String getUniqueID()
	{
		return m_UniqueID;
	}
	/**
	 * return CModule or null if not exist 
	 */
	public CModule getCModule(int moduleCode)
	{
		if(m_CModules != null)
		{
			for(CModule tmp : m_CModules)
			{
				if(tmp.getModule().getModuleCode() == moduleCode)
					return tmp;
			}
		}
		return null; 
	}

	/**
	 * Returns a list containing all FeatureCodes that
	 * are licensed
	 */
	public LinkedList<LicensedFeature> getLicensedFeatures()
	{
		LinkedList<LicensedFeature> list = new LinkedList<LicensedFeature>();
		if (m_CModules != null)
		{
			for (CModule cmodule : m_CModules)
			{
				LinkedList<FeatureCode> codes = cmodule.getFeatureCodes();
				int numberUsers = cmodule.getModule().getNumberUsers();
				int expiryDate 	= cmodule.getModule().getExpiryDate();
				for (FeatureCode featureCode : codes)
				{
					list.add(new LicensedFeature(featureCode, numberUsers, expiryDate));
				}
			}
		}
		return list;
	}

	/**
	 * Returns true if feature is contained in license 
	 */
	public boolean containsFeature(FeatureCode code)
	{
		if (m_CModules != null)
		{
			for (CModule cmodule : m_CModules)
			{
				LinkedList<FeatureCode> codes = cmodule.getFeatureCodes();
				if (codes.contains(code))
					return true;
			}
		}
		return false;
	}

	/**
	 * Only positive counts get an entry. A module or general count of zero or less has no key,
	 * which acquireLicense treats as unlimited and acquireModule treats as unavailable.
	 */
	private void createLicenseManager()
	{
		m_LicenseManagerTable = new Hashtable<>();

		// Key 0 holds the general number of licenses shared by all applications
		if (getNumberUsers() > 0)
		{
			m_LicenseManagerTable.put(0, getNumberUsers());
		}
		for (CModule cmodule : m_CModules)
		{
			if (cmodule.getNumberUsers() > 0)
			{
				m_LicenseManagerTable.put(cmodule.getModuleCodeInt(), cmodule.getNumberUsers());
			}
		}
	}

	private boolean isLicenseValid()
	{
		// Licenses below version 3 are rejected by acquireLicense.
		if (m_License.getVersion() < 3)
		{ // Versions below 3 are not valid
			return false;
		}
		return true;
	}

	/** Returns true while the license has not expired */
	private boolean isLicenseExpired()
	{
		int today 	= TimeTools.getDateInt();
		int exp 	= getLicense().getExpiryDate();
		// An expiry of 0 means no expiry. For example, exp 20240101 with today 20240102 gives -1
		// and counts as expired. The expiry day itself still counts as valid.
		if (exp != 0 && exp - today < 0)
		{
			return false;
		}
		return true;
	}

	
	public int getLicensedSoftwareId() {
		return m_License.getSoftwareID();
	}

	public boolean isModuleOrFeatureLicensed(int featureCode)
	{
		if(m_LicenseManagerTable == null)
			createLicenseManager();

		
		// The first module whose code matches decides the result through its expiry. Otherwise a
		// feature with that code inside any earlier module returns true.
		for (CModule cmodule : m_CModules)
		{
			if(cmodule.getModuleCode().intValue() == featureCode)
			{
			
				
				if (cmodule.getModuleCode().intValue() == 31 || cmodule.getModuleCode().intValue() == 32){
					boolean k = true;
				}
				
				if (cmodule.getExpiryDate() != 0 && cmodule.getExpiryDate() <= TimeTools.getDateInt()){
					return false;
				}
				else{
					return(true);
				}
			}
			else{
			  //check if there is a feature
				if(cmodule.getFeature(featureCode) != null){
				return true;
			   }
			}
		}
		return false;
	}

	/**
	 * Returns the expiry of the first module with the code. It returns 0 when no module matches,
	 * which is the same value as for no expiry.
	 */
	public int getModuleOrFeatureExpiryDate(int featureCode)
	{
		if(m_LicenseManagerTable == null)
			createLicenseManager();

		for (CModule cmodule : m_CModules)
		{
			if(cmodule.getModuleCode().intValue() == featureCode)
			{
					return cmodule.getExpiryDate();
			}
		}
		return 0;
	}

	
/**
 * Day difference between the module expiry and today. The value may be negative once the date has
 * passed. It returns 0 when the module is missing or has no expiry.
 */
public int getModuleOrFeatureExpirationDays(int featureCode)
{
	if(m_LicenseManagerTable == null)
		createLicenseManager();
	
	for (CModule cmodule : m_CModules)
	{
		if(cmodule.getModuleCode().intValue() == featureCode)
		{
				int expiryDate = cmodule.getExpiryDate();
				
				TimeTools.getDateInt();
				
				boolean allowNegativeValues = true;
				if(expiryDate != 0){
				int dateDifference = TimeTools.getDateDiff(expiryDate, TimeTools.getDateInt(), allowNegativeValues);
				
				
				return dateDifference;
				}
			
		}
	}
	return 0;
}

	
	/**
	 * Create licencse for the old romexis clients
	 *  
	 */
	public CLicense createOldVersion()
	{
		// Copy of the current version
		CLicense oldVersion = clone();
		// For version 2 licenses remove the modules 28, 29, 31 and 32
		 if(getVersion() == 2)
		{
			// An iterator is used so the modules can be removed during the loop without a
			// ConcurrentModificationException.
			Iterator<CModule> it = oldVersion.m_CModules.iterator(); 
			while(it.hasNext())
			{								
				CModule temp = it.next();
				
				if( temp.getModuleCode().intValue() == 28 ||
					temp.getModuleCode().intValue() == 29 ||
					temp.getModuleCode().intValue() == 32 ||
					temp.getModuleCode().intValue() == 31
					) 
				{
					it.remove();
				}
			}
		}
		return oldVersion;
	}

	/**
	 * Reserves one of the general licenses. Returns false if general licenses
	 * are counted and none is left.
	 * 
	 * @throws LicenseExpiredException 
	 */
	public synchronized boolean acquireLicense() throws LicenseExpiredException 
	{
		// Prüfen ob die Rome Lizenz noch gültig ist
		if(isLicenseExpired() != true) 
		{
			throw new LicenseExpiredException("Romexis license expired on " +TimeTools.formatDate(m_License.getExpiryDate()));
		}

			if(isLicenseValid() != true) 
			{
				throw new LicenseExpiredException("Invalid Romexis License");
			}


		// Check if m_LicenseManagerTable is created
		if(m_LicenseManagerTable == null)
			createLicenseManager();

		// Decrement the general license count shared by all applications
		Integer key = new Integer(0);
		// When key 0 is missing, the general licenses are unlimited and acquiring always succeeds.
		if(m_LicenseManagerTable.containsKey(key))
		{
			Integer value = m_LicenseManagerTable.get(key);
			if (value > 0)
			{
				int newValue = value -1;
				m_LicenseManagerTable.put(key, newValue);
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Does nothing before the table exists or when the general count is unlimited. Calls should
	 * pair with successful acquireLicense calls so the count does not grow past the licensed
	 * number.
	 */
	public synchronized void releaseLicense()
	{
		if(m_LicenseManagerTable == null)
			return;

		// Increment the general license count shared by all applications
		Integer key = new Integer(0);
		if(m_LicenseManagerTable.containsKey(key))
		{   
			Integer value = m_LicenseManagerTable.get(key);
			int newValue = value + 1;
			m_LicenseManagerTable.put(key, newValue);
		}
	}

	/**
	 * Reserves one license of the given module
	 */
	public synchronized boolean acquireModule(int moduleCode)
	{
		// Check if m_LicenseManagerTable is created
		if(m_LicenseManagerTable == null)
			createLicenseManager();

		// Decrement the license count of the module
		if(m_LicenseManagerTable.containsKey(moduleCode))
		{
			Integer value = m_LicenseManagerTable.get(moduleCode);
			if (value > 0)
			{
				int newValue = value  -1;
				m_LicenseManagerTable.put(moduleCode, newValue);
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing before the table exists or for a module that is not counted, like releaseLicense.
	 */
	public synchronized void releaseModule(int moduleCode)
	{
		// Increment the license count of the module
		Integer key = moduleCode;
		if(m_LicenseManagerTable == null || !m_LicenseManagerTable.containsKey(key))
			return;
		Integer value = m_LicenseManagerTable.get(key);
		int newValue = value + 1;
		m_LicenseManagerTable.put(key, newValue);
	}

	public String getLicensedTo()
	{
		return m_License.getName();
	}
}
