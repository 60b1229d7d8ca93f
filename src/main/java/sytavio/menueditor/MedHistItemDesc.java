/*
 * Describes one medical-history entry in the editor tree. It holds a condition code, a full title,
 * a review period, a prompt, an auto-alert flag and four display flags, and stores them all as XML
 * attributes. readXMLAttributes reads back the attribute names that writeXMLAttributes emits,
 * after the base descriptor has handled its own. The four display flags may be missing from the
 * input, in which case they keep their defaults. The node accepts no children and returns no
 * deletion message.
 */
package sytavio.menueditor;

import org.xml.sax.Attributes;

public class MedHistItemDesc extends Descriptor
{
	private static final long serialVersionUID = 2L;

	private static final String XML_NAME = "mdh-item";

	/**
	 * Defaults to true and stays true when "showrq" is absent on read; the next two flags behave
	 * the same way with "showm" and "shown".
	 */
	private boolean		m_ShowRelatedQuestions = true;

	private boolean		m_ShowMedication = true;

	private boolean		m_ShowNotes = true;

	/**
	 * Defaults to false and changes on read only when "iscc" is present.
	 */
	private boolean		m_IsChiefConcern = false;

	public boolean showRelatedQuestions()
	{
		return m_ShowRelatedQuestions;
	}

	public boolean showMedication()
	{
		return m_ShowMedication;
	}

	public boolean showNotes()
	{
		return m_ShowNotes;
	}

	private int		m_ConditionCode;

	private String	m_FullTitle = "";

	private int		m_ReviewPeriod;

	/**
	 * This placeholder stays until readXMLAttributes overwrites it with the "prompt" attribute.
	 */
	private String	m_ProbingLanguage = "How do you do?";

	private boolean	m_AutoAlert;

	public boolean isAutoAlert()
	{
		return m_AutoAlert;
	}

	public boolean isChiefConcern()
	{
		return m_IsChiefConcern;
	}

	/**
	 * The base attributes are written first, and every name here must match the name read in
	 * readXMLAttributes.
	 */
	public void writeXMLAttributes(XMLOutputStream out)
	{
		super.writeXMLAttributes(out);
		out.writeAttribute("code", m_ConditionCode);
		out.writeAttribute("title", m_FullTitle);
		out.writeAttribute("review", m_ReviewPeriod);
		out.writeAttribute("prompt", m_ProbingLanguage);
		out.writeAttribute("autoalert", m_AutoAlert);
		out.writeAttribute("showrq", m_ShowRelatedQuestions);
		out.writeAttribute("showm", m_ShowMedication);
		out.writeAttribute("shown", m_ShowNotes);
		out.writeAttribute("iscc", m_IsChiefConcern);
	}

	public void readXMLAttributes(Attributes atts)
	{
		super.readXMLAttributes(atts);
		// "code" and "review" must be present and numeric, because Integer.parseInt throws
		// NumberFormatException on null or non-numeric text; "title" and "prompt" are assigned as
		// they are, so a missing one becomes null.
		this.m_ConditionCode = Integer.parseInt(atts.getValue("code"));
		this.m_FullTitle = atts.getValue("title");
		this.m_ReviewPeriod = Integer.parseInt(atts.getValue("review"));
		this.m_ProbingLanguage = atts.getValue("prompt");
		// Boolean.parseBoolean yields false for anything but a case-insensitive "true", including
		// null, so a missing "autoalert" reads as false.
		this.m_AutoAlert = Boolean.parseBoolean(atts.getValue("autoalert"));
		// The null checks keep the defaults for older elements without these attributes; for
		// example, a missing "showrq" leaves the flag true.
		if (atts.getValue("showrq") != null) this.m_ShowRelatedQuestions = Boolean.parseBoolean(atts.getValue("showrq"));
		if (atts.getValue("showm") != null) this.m_ShowMedication = Boolean.parseBoolean(atts.getValue("showm"));
		if (atts.getValue("shown") != null) this.m_ShowNotes = Boolean.parseBoolean(atts.getValue("shown"));
		if (atts.getValue("iscc") != null) this.m_IsChiefConcern = Boolean.parseBoolean(atts.getValue("iscc"));
	}

	public MedHistItemDesc()
	{
	}

	/**
	 * The root argument is not used; only the default display text is passed to the base
	 * descriptor.
	 */
	public MedHistItemDesc(DragableNode root)
	{
		super("New Medical Condition");
	}

	public boolean isHidden()
	{
		// m_Hidden is inherited from Descriptor.
		return m_Hidden;
	}

	public String getProbingLanguage()
	{
		return this.m_ProbingLanguage;
	}

	/**
	 * Refuses every insertion, so the item is always a leaf.
	 */
	public boolean canInsert(Object t)
	{
		return false;
	}

	public String getFullTitle()
	{
		// An empty title falls back to the node's display text; for example, the title "" returns
		// the tree label instead.
		if ("".equals(m_FullTitle)) return getNodeText();
		return m_FullTitle;
	}

	public int getConditionCode()
	{
		return m_ConditionCode;
	}

	public int getReviewPeriod()
	{
		return m_ReviewPeriod;
	}

	/**
	 * Returns no message, while both root descriptors return a reason string.
	 */
	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		return null;
	}

}
