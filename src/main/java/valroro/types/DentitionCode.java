/*
 * Holds one tooth entry of DcmConstants.DENTITTION_CODES: code value, meaning and tooth index, all
 * public and mutable.
 */
package valroro.types;

public class DentitionCode
{
	public String m_CodeValue;
	public String m_CodeMeaning;
	public int m_ToothIndex;

	public DentitionCode(String value, String meaning, int toothIndex) {
		m_CodeValue = value;
		m_CodeMeaning = meaning;
		m_ToothIndex = toothIndex;
	}
};
