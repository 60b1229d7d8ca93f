/*
 * Builds a fixed list of 23 client languages, each a display text from AdmText with a short code,
 * and hands out that same list object, optionally re-sorted in place by description or by code.
 */
package belsatec.types;

import java.util.ArrayList;
import java.util.Collections;

import belsatec.res.AdmText;

public class ClientLanguageList 
{
	/**
	 * A single list instance is shared by every caller of both methods, so a change made through a
	 * returned reference shows up everywhere.
	 */
	ArrayList<ClientLanguage> m_LanguageList = new ArrayList<ClientLanguage>();

	public ClientLanguageList()
	{
		// English is added first; all other entries follow in the order listed here until a sort
		// is applied.
		m_LanguageList.add(new ClientLanguage(AdmText.L_ENGLISH,    "en"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_SIMPL_CHINESE, "cn"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_TRAD_CHINESE, "zh"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_CZECH,      "cs"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_DANISH,     "da"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_DUTCH,      "nl"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_ESTONIAN,      "et"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_FINNISH,    "fi"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_FRENCH,     "fr"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_GERMAN, 	"de"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_HUNGARIAN,  "hu"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_ITALIAN,    "it"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_JAPAN,    "jp"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_LITHUANIAN, "lt"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_NORWEGIAN,  "no"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_POLISH,     "pl"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_ROMANIAN,   "ro"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_RUSSIAN,    "ru"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_SLOVAK,     "sk"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_SPANISH,    "es"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_SWEDISH,    "sv"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_TURKISH,    "tr"));
		m_LanguageList.add(new ClientLanguage(AdmText.L_UKRAINIAN,  "uk"));
	}
   
    /**
     * Sorts the stored list in place and returns it, so a later getLanguageList call sees
     * whichever order was applied last.
     */
    public ArrayList<ClientLanguage> sortLanguageList(boolean byDescription) 
    {
        
        // true sorts by description through ClientLanguage.compareTo; false sorts by abbreviation,
        // e.g. "cn" before "cs".
        if (byDescription) 
        {
            Collections.sort(m_LanguageList);
        } 
        else 
        {
            Collections.sort(m_LanguageList, new ClientLanguage.AbbrevationComparator());
        }
        return m_LanguageList;
    }
    
    /**
     * Returns the live list, not a copy, in its current order.
     */
    public ArrayList<ClientLanguage> getLanguageList()
    {
    	return m_LanguageList;
    }
}
