/*
 * Builds a Swing panel of seven contact fields and moves their values to and from lists of
 * PersonAttrib records. The fields are home, work and mobile phone, a preferred contact channel,
 * contact time, and home and work email. Each text field maps to a fixed attribute type: 10, 11
 * and 12 for the phones, 8 for contact time, and 20 and 21 for the emails. The contact-at combo is
 * stored as an integer attribute of type 7. getAttributes appends one record per filled field to
 * the caller's list, and setAttributeTexts fills the fields from a CPerson, clearing them when it
 * is null.
 */
package vallanix.patient;

import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import solmetra.types.CPerson;
import solmetra.typesg.PersonAttrib;

@SuppressWarnings("serial")
public class InputPanelContact extends RxPanel
{
    /**
     * Indices into the inherited label and field arrays; each of the seven slots 0 to 6 is filled.
     */
    private static final short IDX_PHONE_HOME   = 0;
    private static final short IDX_PHONE_WORK   = 1;
    private static final short IDX_PHONE_MOBILE = 2;
    private static final short IDX_CONTACT_AT   = 3;
    private static final short IDX_CONTACT_TIME = 4;
    private static final short IDX_EMAIL_HOME   = 5;
    private static final short IDX_EMAIL_WORK   = 6;

    private static final short LEN_PHONE_NUM    = 20;
    private static final short LEN_TIME         = 10;
    private static final short MAX_CONTACT_FIELD = 7;

    private static final short MARGIN = 2;
    private static final short MARGIN_TOP = 6;
    private static final short MARGIN_LEFT = 4;

    private JComboBox  m_ComboContactAt;
    /**
     * The contact-at codes are the phone attribute types 10, 11 and 12, in the same order as
     * CONTACT_AT_STRINGS, so each choice carries the type of the matching phone field.
     */
    private static final int[] CONTACT_AT_CODES = { 10, 11, 12 };
    private static final String[] CONTACT_AT_STRINGS = { ResResource.L_PHONE_HOME,
                                                         ResResource.L_PHONE_WORK,
                                                         ResResource.L_PHONE_MOBILE };

    public InputPanelContact()
    {
        super(0, null);
        create_GUI();
    }

	private void create_GUI()
	{
		createContactCombos();
		createContactEntryFields();

		boolean[] separatorIdx = new boolean[m_Fields.length];
		// The only flagged entry, at the home email row, is passed to addInputPanel as a separator
		// marker.
		separatorIdx[IDX_EMAIL_HOME] = true;
		PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, separatorIdx);
        setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN_LEFT, MARGIN, MARGIN));
	}

    protected void onCancel()
    {
    }

    protected void onOK()
    {
    }

    private void createContactEntryFields()
    {
        m_LabelStrings = new String[MAX_CONTACT_FIELD];
        m_Fields   = new JComponent[MAX_CONTACT_FIELD];

        m_LabelStrings[IDX_PHONE_HOME]   = ResResource.L_PHONE_HOME;
        m_LabelStrings[IDX_PHONE_WORK]   = ResResource.L_PHONE_WORK;
        m_LabelStrings[IDX_PHONE_MOBILE] = ResResource.L_PHONE_MOBILE;
        // Phone fields show 20 columns but accept up to 250 characters.
        m_Fields[IDX_PHONE_WORK] = new RxTextField(LEN_PHONE_NUM);
        m_Fields[IDX_PHONE_HOME] = new RxTextField(LEN_PHONE_NUM);
        m_Fields[IDX_PHONE_MOBILE] = new RxTextField(LEN_PHONE_NUM);
        ((RxTextField)m_Fields[IDX_PHONE_WORK]).setMaxLength(250);
        ((RxTextField)m_Fields[IDX_PHONE_HOME]).setMaxLength(250);
        ((RxTextField)m_Fields[IDX_PHONE_MOBILE]).setMaxLength(250);

        m_LabelStrings[IDX_CONTACT_AT] = ResResource.L_CONTACT_AT;
        m_LabelStrings[IDX_CONTACT_TIME] = ResResource.L_CONTACT_TIME;
        // The combo must already exist from createContactCombos; otherwise this slot would hold
        // null.
        m_Fields[IDX_CONTACT_AT] = m_ComboContactAt;
        m_Fields[IDX_CONTACT_TIME] = new RxTextField(LEN_TIME);

        m_LabelStrings[IDX_EMAIL_HOME] = ResResource.L_EMAIL_HOME;
        RxTextField rxText = new RxTextField(30);
        rxText.setMaxLength(250);
        m_Fields[IDX_EMAIL_HOME] = rxText;

        m_LabelStrings[IDX_EMAIL_WORK] = ResResource.L_EMAIL_WORK;
        rxText = new RxTextField(30);
        rxText.setMaxLength(250);
        m_Fields[IDX_EMAIL_WORK] = rxText;
    }

    private void createContactCombos()
    {
        m_ComboContactAt = PanelFactory.createComboBox(CONTACT_AT_STRINGS);
    }

    /**
     * Appends to the caller's list without clearing it, so two calls on the same list add each
     * record twice. Records are appended in this order: phones, contact time, contact-at, emails.
     */
    public void getAttributes(LinkedList<PersonAttrib> attributes)
    {
        getAttribute(attributes, IDX_PHONE_HOME,   10);
        getAttribute(attributes, IDX_PHONE_WORK,   11);
        getAttribute(attributes, IDX_PHONE_MOBILE, 12);
        getAttribute(attributes, IDX_CONTACT_TIME, 8);

        int val = UITools.getSelectedComboBoxCode(m_ComboContactAt, CONTACT_AT_CODES);
        // Only a non-negative code is stored; for example, choosing the work phone entry gives
        // code 11 in an integer attribute of type 7.
        if (val >= 0)
        {
            PersonAttrib attrib = new PersonAttrib();
            attrib.setAttribType(7);
            attrib.setIntValue(val);
            attributes.add(attrib);
        }

        getAttribute(attributes, IDX_EMAIL_HOME,   20);
        getAttribute(attributes, IDX_EMAIL_WORK,   21);
    }
    
    /**
     * Null or empty text adds nothing, so a blank field produces no attribute rather than an empty
     * one.
     */
    private void getAttribute(LinkedList<PersonAttrib> attributes, int fieldID, int attribType)
    {
        String text = getFieldText(fieldID);
        if (text != null  &&  text.length() > 0)
        {
            PersonAttrib attrib = new PersonAttrib();
            attrib.setAttribType(attribType);
            attrib.setStringValue(text);
            attributes.add(attrib);
        }
    }
    
    public void setAttributeTexts(CPerson cperson)
    {
        // With a null cperson the list stays null, so each setAttributeText call below writes null
        // into its field.
        LinkedList<PersonAttrib> attributes = null;
        if (cperson != null) attributes = cperson.getAttributes();
        setAttributeText(attributes, IDX_PHONE_HOME,   10);
        setAttributeText(attributes, IDX_PHONE_WORK,   11);
        setAttributeText(attributes, IDX_PHONE_MOBILE, 12);
        setAttributeText(attributes, IDX_CONTACT_TIME, 8);

        Integer contactAt = null;
        if (cperson != null) contactAt = cperson.getAttribInteger(CPerson.AT_PATIENT_CONTACT_AT);
        // When the person has no type-7 attribute, the combo selection is cleared.
        if (contactAt != null)
        {
            UITools.setComboBoxSelection(m_ComboContactAt, CONTACT_AT_CODES, contactAt.intValue());
        }
        else
        {
            m_ComboContactAt.setSelectedIndex(-1);
        }

        setAttributeText(attributes, IDX_EMAIL_HOME,   20);
        setAttributeText(attributes, IDX_EMAIL_WORK,   21);
    }

    /**
     * Takes the first attribute whose type matches and ignores later ones of the same type; with
     * no match, or a null list, it writes null into the field.
     */
    private void setAttributeText(LinkedList<PersonAttrib> attributes, int fieldID, int attribType)
    {
        String text = null;
        if (attributes != null)
        {
            for (final PersonAttrib attr : attributes)
            {
                if (attr.getAttribType() == attribType)
                {
                    text = attr.getStringValue();
                    break;
                }
            }
        }
        setFieldText(fieldID, text);
    }
}
