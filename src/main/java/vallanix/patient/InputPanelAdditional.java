/*
 * Builds a panel of seventeen text fields for a person's additional contacts: physician and family
 * dentist, two parents or guardians, and an alternate contact, grouped in three titled boxes of
 * equal size. Each field sits at a fixed IDX_ position in m_Fields and m_LabelStrings.
 * getAttributes and setAttributeTexts map each position to a numeric attribute type, turning field
 * text into PersonAttrib entries and attributes back into field text. Both methods must use the
 * same position-to-type pairs, or saved values load into the wrong fields.
 */
package vallanix.patient;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;

import ralradex.types.RxSettings;

import solmetra.types.CPerson;
import solmetra.typesg.PersonAttrib;

public class InputPanelAdditional extends RxPanel
{
	/**
	 * These positions index m_Fields and m_LabelStrings and are the field IDs passed to
	 * getFieldText and setFieldText; they run from 0 to 16 without gaps, which is why
	 * MAX_CONTACT_FIELD is 17.
	 */
	private static final short IDX_PHYSICIANS_NAME				= 0;
	private static final short IDX_PHYSICIANS_TELEPHONE			= 1;
	private static final short IDX_FAMILY_DENTIST				= 2;
	private static final short IDX_FAMILY_DENTIST_TELEPHONE		= 3;
	private static final short IDX_MOTHER_NAME					= 4;
	private static final short IDX_MOTHER_PHONE_HOME			= 5;
	private static final short IDX_MOTHER_PHONE_MOBILE			= 6;
	private static final short IDX_MOTHER_PHONE_WORK			= 7;
	private static final short IDX_OTHER_NAME					= 8;
	private static final short IDX_OTHER_PHONE_HOME				= 9;
	private static final short IDX_OTHER_PHONE_MOBILE			= 10;
	private static final short IDX_OTHER_PHONE_WORK				= 11;
	private static final short IDX_ALTERNATE_NAME				= 12;
	private static final short IDX_ALTERNATE_RELATIONSHIP		= 13;
	private static final short IDX_ALTERNATE_PHONE_HOME			= 14;
	private static final short IDX_ALTERNATE_PHONE_MOBILE		= 15;
	private static final short IDX_ALTERNATE_PHONE_WORK			= 16;

	/**
	 * Column width of every phone field; name fields use 32.
	 */
	private static final short LEN_PHONE_NUM					= 20;

	private static final short MAX_CONTACT_FIELD				= 17;

	private final static short MARGIN       	    				= 2;
	private final static short MARGIN_TOP      	    				= 6;
	private final static short MARGIN_LEFT      	    			= 4;


	/**
	 * All fields are created here, empty; their contents arrive later through setAttributeTexts.
	 */
	public InputPanelAdditional()
	{
		super(BoxLayout.Y_AXIS, null);
		create_GUI();
	}


	private void create_GUI()
	{
		createContactEntryFields();
		setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN_LEFT, MARGIN, MARGIN));
	}


	@Override
	protected void onCancel()
	{
		// Nothing to do for now
	}


	@Override
	protected void onOK()
	{
		// Nothing to do for now
	}


	private void createContactEntryFields()
	{
		// Both arrays are sized for all seventeen fields; each group below fills its own indexes
		// and then copies them into small local arrays that drive its layout.
		m_LabelStrings = new String[MAX_CONTACT_FIELD];
		m_Fields = new JComponent[MAX_CONTACT_FIELD];

		// Setting 50, default 1, is passed to every name field's constructor; the relationship
		// field gets 0 instead.
		int nNameFormat = RxSettings.getGN(50, 1);

		// Physicians and Dentist:

		JPanel phys = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		phys.setBorder(BorderFactory.createTitledBorder(ResResource.L_PHYSICIAN_OR_DENTIST_INFO));

		m_LabelStrings[IDX_PHYSICIANS_NAME] = ResResource.L_PHYSICIANS_NAME;
		m_Fields[IDX_PHYSICIANS_NAME] = new RxTextField(32, nNameFormat);

		m_LabelStrings[IDX_PHYSICIANS_TELEPHONE] = ResResource.L_PHYSICIANS_WORK_PHONE;
		m_Fields[IDX_PHYSICIANS_TELEPHONE] = new RxTextField(LEN_PHONE_NUM);

		m_LabelStrings[IDX_FAMILY_DENTIST] = ResResource.L_FAMILY_DENTIST;
		m_Fields[IDX_FAMILY_DENTIST] = new RxTextField(32, nNameFormat);

		m_LabelStrings[IDX_FAMILY_DENTIST_TELEPHONE] = ResResource.L_FAMILY_DENTISTS_WORK_PHONE;
		m_Fields[IDX_FAMILY_DENTIST_TELEPHONE] = new RxTextField(LEN_PHONE_NUM);

		// separatorIdx is indexed by position within this group's local arrays; IDX_FAMILY_DENTIST
		// is 2, which is also the dentist's position here, so the gap comes before the dentist's
		// name.
		boolean[] separatorIdx = new boolean[4];
		separatorIdx[IDX_FAMILY_DENTIST] = true;  //draw space

		JComponent[] fields = new JComponent[4];
		String[] labelStrings = new String[4];
		fields[0] = m_Fields[IDX_PHYSICIANS_NAME];
		fields[1] = m_Fields[IDX_PHYSICIANS_TELEPHONE];
		fields[2] = m_Fields[IDX_FAMILY_DENTIST];
		fields[3] = m_Fields[IDX_FAMILY_DENTIST_TELEPHONE];

		labelStrings[0] = m_LabelStrings[IDX_PHYSICIANS_NAME];
		labelStrings[1] = m_LabelStrings[IDX_PHYSICIANS_TELEPHONE];
		labelStrings[2] = m_LabelStrings[IDX_FAMILY_DENTIST];
		labelStrings[3] = m_LabelStrings[IDX_FAMILY_DENTIST_TELEPHONE];

		PanelFactory.addInputPanel(phys, labelStrings, fields, separatorIdx);
		add(phys);
		add(PanelFactory.createFillerY());

		// Parent or Guardian, Other parent:

		JPanel parent = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		parent.setBorder(BorderFactory.createTitledBorder(ResResource.L_PARENT_OR_GUARDIAN_INFO));

		m_LabelStrings[IDX_MOTHER_NAME] = ResResource.L_MOTHER;
		m_LabelStrings[IDX_MOTHER_PHONE_HOME] = ResResource.L_PHONE_HOME;
		m_LabelStrings[IDX_MOTHER_PHONE_WORK] = ResResource.L_PHONE_WORK;
		m_LabelStrings[IDX_MOTHER_PHONE_MOBILE] = ResResource.L_PHONE_MOBILE;

		m_Fields[IDX_MOTHER_NAME] = new RxTextField(32, nNameFormat);
		m_Fields[IDX_MOTHER_PHONE_HOME] = new RxTextField(LEN_PHONE_NUM);
		m_Fields[IDX_MOTHER_PHONE_WORK] = new RxTextField(LEN_PHONE_NUM);
		m_Fields[IDX_MOTHER_PHONE_MOBILE] = new RxTextField(LEN_PHONE_NUM);

		m_LabelStrings[IDX_OTHER_NAME] = ResResource.L_OTHER_PARENT;
		m_LabelStrings[IDX_OTHER_PHONE_HOME] = ResResource.L_PHONE_HOME;
		m_LabelStrings[IDX_OTHER_PHONE_WORK] = ResResource.L_PHONE_WORK;
		m_LabelStrings[IDX_OTHER_PHONE_MOBILE] = ResResource.L_PHONE_MOBILE;

		m_Fields[IDX_OTHER_NAME] = new RxTextField(32, nNameFormat);
		m_Fields[IDX_OTHER_PHONE_HOME] = new RxTextField(LEN_PHONE_NUM);
		m_Fields[IDX_OTHER_PHONE_WORK] = new RxTextField(LEN_PHONE_NUM);
		m_Fields[IDX_OTHER_PHONE_MOBILE] = new RxTextField(LEN_PHONE_NUM);

		// IDX_MOTHER_NAME is 4, so the flag marks position 4 of this eight-entry local array,
		// which holds the other parent's name and places the gap between the two parents.
		separatorIdx = new boolean[8];
		separatorIdx[IDX_MOTHER_NAME] = true;

		fields = new JComponent[8];
		labelStrings = new String[8];

		// The panel lists phones as home, work, mobile, while the IDX values run home, mobile,
		// work; only the positions in these local arrays affect layout.
		fields[0] = m_Fields[IDX_MOTHER_NAME];
		fields[1] = m_Fields[IDX_MOTHER_PHONE_HOME];
		fields[2] = m_Fields[IDX_MOTHER_PHONE_WORK];
		fields[3] = m_Fields[IDX_MOTHER_PHONE_MOBILE];
		fields[4] = m_Fields[IDX_OTHER_NAME];
		fields[5] = m_Fields[IDX_OTHER_PHONE_HOME];
		fields[6] = m_Fields[IDX_OTHER_PHONE_WORK];
		fields[7] = m_Fields[IDX_OTHER_PHONE_MOBILE];

		labelStrings[0] = m_LabelStrings[IDX_MOTHER_NAME];
		labelStrings[1] = m_LabelStrings[IDX_MOTHER_PHONE_HOME];
		labelStrings[2] = m_LabelStrings[IDX_MOTHER_PHONE_WORK];
		labelStrings[3] = m_LabelStrings[IDX_MOTHER_PHONE_MOBILE];
		labelStrings[4] = m_LabelStrings[IDX_OTHER_NAME];
		labelStrings[5] = m_LabelStrings[IDX_OTHER_PHONE_HOME];
		labelStrings[6] = m_LabelStrings[IDX_OTHER_PHONE_WORK];
		labelStrings[7] = m_LabelStrings[IDX_OTHER_PHONE_MOBILE];

		PanelFactory.addInputPanel(parent, labelStrings, fields, separatorIdx);
		add(parent);
		add(PanelFactory.createFillerY());

		// Alternate contact:

		JPanel alternate = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		alternate.setBorder(BorderFactory.createTitledBorder(ResResource.L_ALTERNATE_CONTACT_INFORMATION));

		m_LabelStrings[IDX_ALTERNATE_NAME] = ResResource.L_CONTACT_NAME;
		m_LabelStrings[IDX_ALTERNATE_RELATIONSHIP] = ResResource.L_RELATIONSHIP_TO_PATIENT;
		m_LabelStrings[IDX_ALTERNATE_PHONE_HOME] = ResResource.L_PHONE_HOME;
		m_LabelStrings[IDX_ALTERNATE_PHONE_WORK] = ResResource.L_PHONE_WORK;
		m_LabelStrings[IDX_ALTERNATE_PHONE_MOBILE] = ResResource.L_PHONE_MOBILE;

		m_Fields[IDX_ALTERNATE_NAME] = new RxTextField(32, nNameFormat);
		m_Fields[IDX_ALTERNATE_RELATIONSHIP] = new RxTextField(32, 0);
		m_Fields[IDX_ALTERNATE_PHONE_HOME] = new RxTextField(LEN_PHONE_NUM);
		m_Fields[IDX_ALTERNATE_PHONE_WORK] = new RxTextField(LEN_PHONE_NUM);
		m_Fields[IDX_ALTERNATE_PHONE_MOBILE] = new RxTextField(LEN_PHONE_NUM);

		// All entries stay false, so the alternate group has no extra gap.
		separatorIdx = new boolean[5];

		fields = new JComponent[5];
		labelStrings = new String[5];
		fields[0] = m_Fields[IDX_ALTERNATE_NAME];
		fields[1] = m_Fields[IDX_ALTERNATE_RELATIONSHIP];
		fields[2] = m_Fields[IDX_ALTERNATE_PHONE_HOME];
		fields[3] = m_Fields[IDX_ALTERNATE_PHONE_WORK];
		fields[4] = m_Fields[IDX_ALTERNATE_PHONE_MOBILE];

		labelStrings[0] = m_LabelStrings[IDX_ALTERNATE_NAME];
		labelStrings[1] = m_LabelStrings[IDX_ALTERNATE_RELATIONSHIP];
		labelStrings[2] = m_LabelStrings[IDX_ALTERNATE_PHONE_HOME];
		labelStrings[3] = m_LabelStrings[IDX_ALTERNATE_PHONE_WORK];
		labelStrings[4] = m_LabelStrings[IDX_ALTERNATE_PHONE_MOBILE];

		PanelFactory.addInputPanel(alternate, labelStrings, fields, separatorIdx);
		add(alternate);

		// Finally, adjust the same sizes in each panel:

		JComponent[] components = { phys, parent, alternate };
		// The three group boxes get one common size so they stack evenly down the panel.
		LayoutTools.makeSameSize(components, (short) 1);
	}


	/**
	 * Appends one PersonAttrib to the caller's list for each non-empty field, tagged with its type
	 * code: 33 for the physician's name and 90 to 105 for the other sixteen fields in call order.
	 * The list is not cleared first, and empty fields add nothing, so between 0 and 17 entries are
	 * added.
	 */
	public void getAttributes(LinkedList<PersonAttrib> attributes)
	{
		getAttribute(attributes, IDX_PHYSICIANS_NAME, 33);
		getAttribute(attributes, IDX_PHYSICIANS_TELEPHONE, 90);
		getAttribute(attributes, IDX_FAMILY_DENTIST, 91);
		getAttribute(attributes, IDX_FAMILY_DENTIST_TELEPHONE, 92);
		getAttribute(attributes, IDX_MOTHER_NAME, 93);
		getAttribute(attributes, IDX_MOTHER_PHONE_HOME, 94);
		getAttribute(attributes, IDX_MOTHER_PHONE_WORK, 95);
		getAttribute(attributes, IDX_MOTHER_PHONE_MOBILE, 96);
		getAttribute(attributes, IDX_OTHER_NAME, 97);
		getAttribute(attributes, IDX_OTHER_PHONE_HOME, 98);
		getAttribute(attributes, IDX_OTHER_PHONE_WORK, 99);
		getAttribute(attributes, IDX_OTHER_PHONE_MOBILE, 100);
		getAttribute(attributes, IDX_ALTERNATE_NAME, 101);
		getAttribute(attributes, IDX_ALTERNATE_RELATIONSHIP, 102);
		getAttribute(attributes, IDX_ALTERNATE_PHONE_HOME, 103);
		getAttribute(attributes, IDX_ALTERNATE_PHONE_WORK, 104);
		getAttribute(attributes, IDX_ALTERNATE_PHONE_MOBILE, 105);
	}



	/**
	 * Null or empty text is skipped, so a blank field produces no attribute at all rather than an
	 * attribute with an empty value.
	 */
	private void getAttribute(LinkedList<PersonAttrib> attributes, int fieldID, int attribType)
	{
		String text = getFieldText(fieldID);
		if(text != null && text.length() > 0)
		{
			PersonAttrib attrib = new PersonAttrib();
			attrib.setAttribType(attribType);
			attrib.setStringValue(text);
			attributes.add(attrib);
		}
	}


	/**
	 * Fills every field from the person's attributes using the same type codes as getAttributes; a
	 * null person leaves the list null, so each field is passed null.
	 */
	public void setAttributeTexts(CPerson cperson)
	{
		LinkedList<PersonAttrib> attributes = null;

		if(cperson != null)
			attributes = cperson.getAttributes();

		setAttributeText(attributes, IDX_PHYSICIANS_NAME, 33);
		setAttributeText(attributes, IDX_PHYSICIANS_TELEPHONE, 90);
		setAttributeText(attributes, IDX_FAMILY_DENTIST, 91);
		setAttributeText(attributes, IDX_FAMILY_DENTIST_TELEPHONE, 92);
		setAttributeText(attributes, IDX_MOTHER_NAME, 93);
		setAttributeText(attributes, IDX_MOTHER_PHONE_HOME, 94);
		setAttributeText(attributes, IDX_MOTHER_PHONE_WORK, 95);
		setAttributeText(attributes, IDX_MOTHER_PHONE_MOBILE, 96);
		setAttributeText(attributes, IDX_OTHER_NAME, 97);
		setAttributeText(attributes, IDX_OTHER_PHONE_HOME, 98);
		setAttributeText(attributes, IDX_OTHER_PHONE_WORK, 99);
		setAttributeText(attributes, IDX_OTHER_PHONE_MOBILE, 100);
		setAttributeText(attributes, IDX_ALTERNATE_NAME, 101);
		setAttributeText(attributes, IDX_ALTERNATE_RELATIONSHIP, 102);
		setAttributeText(attributes, IDX_ALTERNATE_PHONE_HOME, 103);
		setAttributeText(attributes, IDX_ALTERNATE_PHONE_WORK, 104);
		setAttributeText(attributes, IDX_ALTERNATE_PHONE_MOBILE, 105);
	}



	/**
	 * Takes the string value of the first attribute with a matching type and ignores any later
	 * duplicates. With no match, or a null list, null is passed to setFieldText, so every field is
	 * set on each call.
	 */
	private void setAttributeText(LinkedList<PersonAttrib> attributes, int fieldID, int attribType)
	{
		String value = null;
		PersonAttrib attr;

		if(attributes != null)
			for(Iterator<PersonAttrib> it = attributes.iterator(); it.hasNext();)
			{
				attr = it.next();
				if(attr.getAttribType() == attribType)
				{
					value = attr.getStringValue();
					break;
				}
			}

		setFieldText(fieldID, value);
	}


}
