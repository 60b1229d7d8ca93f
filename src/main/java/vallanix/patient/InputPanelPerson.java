/*
 * Builds the Swing panel for a person's identity data and converts it to and from Person and
 * PersonAttrib values. The data covers names, IDs, date of birth, gender, marital status,
 * nationality, language, occupation and an optional PIN. Construction creates the combos first and
 * then fills slots of the inherited label and field arrays, whose length depends on whether the
 * PIN slot 25 is enabled in settings. Initials exist only for providers and Other ID only when
 * ID-usage setting 52 is 1, so getPerson and setPerson test those slots for null before touching
 * them. The PIN is not part of Person; it travels as a type-106 PersonAttrib through getAttributes
 * and setAttributeTexts.
 */
package vallanix.patient;

import java.awt.Component;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.res.ResLanguage;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.ResCountry;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.types.CPerson;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

@SuppressWarnings("serial")
public class InputPanelPerson extends RxPanel
{
    /**
     * The arrays are 26 long when the PIN is enabled and 25 otherwise, so comparing their length
     * with this index tells whether the PIN field exists.
     */
    private static final short IDX_PIN    = 25;

    private JComboBox  m_comboMaritalStatus;
    private JComboBox  m_comboNationality;
    private JComboBox  m_comboLanguage;
    private JComboBox  m_comboGender;
    private DateComboBox m_comboDateOfBirth;

    /**
     * When true, slot 17 gets an initials field; otherwise slot 17 has only its label and a null
     * field.
     */
    private boolean m_IsProvider;
    private Component m_Parent;


    
    public InputPanelPerson(boolean isProvider, Component parent)
    {
        super(0, null);
        m_IsProvider = isProvider;
        m_Parent = parent;
        create_GUI();
    }

    private void create_GUI()
    {
        createPersonCombos();
        createPersonEntryFields();

        // Sized to 25 entries whether or not the PIN is enabled; the title (9), date of birth (18)
        // and occupation (24) rows are flagged as separators.
        boolean[] separatorIdx = new boolean[IDX_PIN];
        separatorIdx[9] = true;
        separatorIdx[18] = true;
        separatorIdx[24] = true;
        PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, separatorIdx);
    }

    private void createPersonCombos()
    {
        m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS);
        m_comboMaritalStatus = PanelFactory.createComboBox(ResResource.MARITAL_STRINGS);

        m_comboNationality =  PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
        // Nationality defaults to setting 61, and language to setting 60 with fallback en;
        // setDefaults can override both later.
        UITools.setComboBoxSelection(m_comboNationality,
                             ResCountry.COUNTRY_CODES,
                             RxSettings.getGS(61, ""));

        m_comboLanguage =  PanelFactory.createComboBox(ResLanguage.LANGUAGE_STRINGS);
        UITools.setComboBoxSelection(m_comboLanguage,
                             ResLanguage.LANGUAGE_CODES,
                             RxSettings.getGS(60, "en"));

        // Birth years run from 1900 to the year that is current when the panel is built.
        int nYear = Calendar.getInstance().get(Calendar.YEAR);
        m_comboDateOfBirth = new DateComboBox(1900, nYear, true);
        m_comboDateOfBirth.setDateInt(0);
    }

    private void createPersonEntryFields()
    {
        // Setting 102 (default 1) enables the PIN slot; setting 104 gives its label, which falls
        // back to SSN when blank.
        boolean createPIN = RxSettings.getGN(102, 1)==1;
        String pinLabel = RxSettings.getGS(104, "");

        if (pinLabel == null || pinLabel.trim().length() < 1)
        {
            pinLabel = "SSN";
        }

        if (createPIN)
        {
            m_LabelStrings = new String[IDX_PIN+1];
            m_Fields   = new JComponent[IDX_PIN+1];
        }
        else
        {
            m_LabelStrings = new String[IDX_PIN];
            m_Fields   = new JComponent[IDX_PIN];
        }

        m_LabelStrings[9] = ResourceLabels.L_Title;

        // The html prefix makes Swing render these labels in bold, setting first and last name
        // apart from the other name parts.
        m_LabelStrings[10] = "<html><body><b>" + ResourceLabels.L_FirstName;
        m_LabelStrings[11] = ResourceLabels.L_SecondName;
        m_LabelStrings[12] = ResourceLabels.L_ThirdName;
        m_LabelStrings[13] = "<html><body><b>" + ResourceLabels.L_LastName;
        m_LabelStrings[16] = ResourceLabels.L_NameSuffix;
        m_LabelStrings[17] = ResourceLabels.L_Initials;

        // Under setting 52, the value 1 adds an Other ID row at slot 4, and any value other than 2
        // makes the Person ID label bold. For example, 0 gives a bold Person ID and no Other ID,
        // and 2 gives a plain label and no Other ID.
        int pidUsage = RxSettings.getGN(52, 0);
        if (pidUsage == 1)
        {
            m_LabelStrings[4] = ResourceLabels.L_OtherID;
        }
        String idLabel = ResourceLabels.L_PersonID;
        if (pidUsage != 2)
        {
            idLabel = StrTools.getBoldString(ResourceLabels.L_PersonID);
        }
        m_LabelStrings[2] = idLabel;

        m_LabelStrings[18] = ResourceLabels.L_DateOfBirth;
        m_LabelStrings[20] = ResourceLabels.L_Gender;
        m_LabelStrings[21] = ResourceLabels.L_MaritalStatus;
        m_LabelStrings[22] = ResourceLabels.L_Nationality;
        m_LabelStrings[23] = ResourceLabels.L_LanguageID;
        m_LabelStrings[24] = ResourceLabels.L_Occupation;



        if (createPIN)
        {
            m_LabelStrings[IDX_PIN] = pinLabel;
        }

        int nNameFormat = RxSettings.getGN(50, 1);
        m_Fields[9] = new RxTextField(20);
        // Name fields get the name format from setting 50 (default 1) as the second constructor
        // argument.
        m_Fields[10] = new RxTextField(32, nNameFormat);
        m_Fields[11] = new RxTextField(32, nNameFormat);
        m_Fields[12] = new RxTextField(32, nNameFormat);
        m_Fields[13] = new RxTextField(32, nNameFormat);
        m_Fields[16] = new RxTextField(10);

        if (m_IsProvider)
        {
            m_Fields[17] = new RxTextField(10);
        }

        m_Fields[2] = new RxTextField(20);
        if (pidUsage == 1)
        {
            m_Fields[4] = new RxTextField(20);
        }

        m_Fields[18] = m_comboDateOfBirth;
        m_Fields[24] = new RxTextField(25);

        if (createPIN)
        {
            m_Fields[IDX_PIN] = new RxTextField(25);
        }

        m_Fields[20] = m_comboGender;
        m_Fields[21] = m_comboMaritalStatus;
        m_Fields[22] = m_comboNationality;
        m_Fields[23] = m_comboLanguage;
    }

    public boolean isPinValid()
    {
        boolean valid = true;
        // Validates the text in slot 2, the Person ID field. It returns true unless setting 105 is
        // positive, setting 107 equals SWE ignoring case, and the trimmed text fails
        // checkSwedishSocSecNum.
        boolean validCheckEnabled = RxSettings.getGN(105, 0) > 0;
        if (validCheckEnabled)
        {
            String country = RxSettings.getGS(107, null);
            String pin = null;
            if (m_Fields[2] != null) pin = getFieldText(2);
            if (country!=null  &&  pin!=null  &&  country.equalsIgnoreCase("SWE"))
            {
                valid = ResTools.checkSwedishSocSecNum(pin.trim());
            }
        }
        return valid;
    }

    public Person getPerson(Person oldPerson)
    {
        // Starts from the Person(Person) constructor when oldPerson is given, then overwrites the
        // properties this panel shows. For optional slots that don't exist, the property is left
        // as the constructor set it.
        Person person = null;
        if (oldPerson != null)
        {
            person = new Person(oldPerson);
        }
        else
        {
            person = new Person();
        }

        person.setTitle(getFieldText(9));
        person.setFirstName(getFieldText(10));
        person.setSecondName(getFieldText(11));
        person.setThirdName(getFieldText(12));
        person.setLastName(getFieldText(13));
        person.setNameSuffix(getFieldText(16));
        if (m_Fields[17] != null)
        {
            person.setInitials(getFieldText(17));
        }
        if (m_Fields[2] != null)
        {
            person.setExternalID(getFieldText(2));
        }
        if (m_Fields[4] != null)
        {
            person.setOtherID(getFieldText(4));
        }
        person.setOccupation(getFieldText(24));

        // Combos are turned back into codes through the parallel code arrays, mirroring setPerson.
        person.setDateOfBirth(m_comboDateOfBirth.getDateInt());
        person.setGender(UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES));
        person.setMaritalStatus(UITools.getSelectedComboBoxCode(m_comboMaritalStatus, ResResource.MARITAL_CODES));
        person.setNationality(UITools.getSelectedComboBoxCode(m_comboNationality, ResCountry.COUNTRY_CODES));
        person.setLanguageID(UITools.getSelectedComboBoxCode(m_comboLanguage, ResLanguage.LANGUAGE_CODES));

        return person;
    }

    public void setPerson(Person person)
    {
        if (person == null)
        {
            // A null person empties every field through the inherited clearFields.
            clearFields();
        }
        else
        {
            setFieldText(9, person.getTitle());
            setFieldText(10, person.getFirstName());
            setFieldText(11, person.getSecondName());
            setFieldText(12, person.getThirdName());
            setFieldText(13, person.getLastName());
            setFieldText(16, person.getNameSuffix());

            if (m_Fields[17] != null)
            {
                setFieldText(17, person.getInitials());
            }

            if (m_Fields[2] != null)
            {
                setFieldText(2, person.getExternalID());
            }
            if (m_Fields[4] != null)
            {
                setFieldText(4, person.getOtherID());
            }
            setFieldText(24, person.getOccupation());

            m_comboDateOfBirth.setDateInt(person.getDateOfBirth());
            UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, person.getGender());
            UITools.setComboBoxSelection(m_comboMaritalStatus, ResResource.MARITAL_CODES, person.getMaritalStatus());
            UITools.setComboBoxSelection(m_comboNationality, ResCountry.COUNTRY_CODES, person.getNationality());
            UITools.setComboBoxSelection(m_comboLanguage, ResLanguage.LANGUAGE_CODES, person.getLanguageID());
        }
    }

    /**
     * Null arguments fall back to settings 61 and 60 with an empty default, unlike the
     * constructor, which falls back to en for the language.
     */
    public void setDefaults(String strNationality, String strLanguage)
    {
        if (strNationality == null)
        {
            strNationality = RxSettings.getGS(61, "");
        }
        UITools.setComboBoxSelection(m_comboNationality, ResCountry.COUNTRY_CODES, strNationality);

        if (strLanguage == null)
        {
            strLanguage = RxSettings.getGS(60, "");
        }
        UITools.setComboBoxSelection(m_comboLanguage, ResLanguage.LANGUAGE_CODES, strLanguage);
    }

    public void setAttributeTexts(CPerson cperson)
    {
        // The PIN field exists only when enabled in settings
        if (m_Fields.length <= IDX_PIN) return;

        LinkedList<PersonAttrib> attributes = null;
        if (cperson != null) attributes = cperson.getAttributes();
        setAttributeText(attributes, IDX_PIN, 106);
    }

    /**
     * Uses the first matching attribute; if there is none, or the list is null, it writes null and
     * so empties the PIN field.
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

    public void getAttributes(LinkedList<PersonAttrib> attributes)
    {
        // With the PIN disabled the arrays have 25 slots, so index 25 would be out of range, and
        // nothing is appended.
        if (m_Fields.length <= IDX_PIN) return;

        getAttribute(attributes, IDX_PIN, 106);
    }

    private void getAttribute(LinkedList<PersonAttrib> attributes, int fieldID, int attribType)
    {
        // Only non-empty PIN text becomes a type-106 attribute appended to the caller's list.
        String text = getFieldText(fieldID);
        if (text != null  &&  text.length() > 0)
        {
            PersonAttrib attrib = new PersonAttrib();
            attrib.setAttribType(attribType);
            attrib.setStringValue(text);
            attributes.add(attrib);
        }
    }
}
