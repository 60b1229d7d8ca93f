/*
 * Builds a Swing input panel for one postal address and converts between its fields and an Address
 * object. The constructor stores the address type and fills slots 9 to 16 of the inherited label
 * and field arrays: four address lines, postal code, city, an optional state field and a country
 * combo. setAddress fills the fields from an Address, or clears them for null. getAddress reads
 * them back into a new Address tagged with the stored type, and returns null when nothing is
 * entered or selected.
 */
package vallanix.patient;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.types.RxSettings;

import solmetra.typesg.Address;

@SuppressWarnings("serial")
public class InputPanelAddress extends RxPanel
{
    private JComboBox m_comboCountry;
    /**
     * Length of the sparse label and field arrays; only indices 9 through 16 are ever filled, and
     * the rest stay null.
     */
    private static final int MAX_ADDRESS_FIELD = 23;
    private static final int MARGIN = 2;
    private static final int MARGIN_TOP = 6;
    private static final int MARGIN_LEFT = 4;
    /**
     * Address type written into every Address that getAddress returns.
     */
    private int m_nAddressType;

    public InputPanelAddress(int nAddressType)
    {
        super(0, null);
        setAlignmentX(LEFT_ALIGNMENT);
        setAlignmentY(TOP_ALIGNMENT);

        m_nAddressType = nAddressType;

        create_GUI();
    }

    private void create_GUI()
    {
        // Combos come first: createAddressEntryFields puts m_comboCountry into slot 16, so
        // reversing these calls would store null there.
        createAddressCombos();
        createAddressEntryFields();

        // All flags are false, so no row of this panel is marked as a separator.
        boolean[] separatorIdx = new boolean[m_Fields.length];
        PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, separatorIdx);
        setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN_LEFT, MARGIN, MARGIN));
    }

    protected void onCancel()
    {
    }

    protected void onOK()
    {
    }

    private void createAddressCombos()
    {
        m_comboCountry = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
        // Preselects the country from setting 61, so a new panel starts with a default country.
        setDefaults(null);
    }

    private void createAddressEntryFields()
    {
        // Setting 101 (default 1) decides whether slot 15 gets a state field; setting 103 supplies
        // its label, which falls back to L_STATE when blank or whitespace.
        boolean createState = RxSettings.getGN(101, 1)==1;
        String stateLabel = RxSettings.getGS(103, "");

        if (stateLabel == null || stateLabel.trim().length() < 1)
        {
            stateLabel = ResResource.L_STATE;
        }

        m_LabelStrings = new String[MAX_ADDRESS_FIELD];
        m_Fields   = new JComponent[MAX_ADDRESS_FIELD];

        m_LabelStrings[9]  = ResourceLabels.L_AddressLine1;
        m_LabelStrings[10] = ResourceLabels.L_AddressLine2;
        m_LabelStrings[11] = ResourceLabels.L_AddressLine3;
        m_LabelStrings[12] = ResourceLabels.L_AddressLine4;

        if (createState)
        {
            m_LabelStrings[15] = stateLabel;
        }

        m_LabelStrings[16] = ResResource.L_COUNTRY;
        m_LabelStrings[13] = ResourceLabels.L_PostalCode;
        m_LabelStrings[14] = ResourceLabels.L_City;


        int nLenAddress = 33;
        int nLenCode = 13;
        int nLenCity = 33;

        // Address lines show 33 columns but accept up to 100 characters each.
        m_Fields[9]  = new RxTextField(nLenAddress);
        m_Fields[10] = new RxTextField(nLenAddress);
        m_Fields[11] = new RxTextField(nLenAddress);
        m_Fields[12] = new RxTextField(nLenAddress);
        ((RxTextField)m_Fields[9]).setMaxLength(100);
        ((RxTextField)m_Fields[10]).setMaxLength(100);
        ((RxTextField)m_Fields[11]).setMaxLength(100);
        ((RxTextField)m_Fields[12]).setMaxLength(100);

        if (createState)
        {
            // When the state field is disabled, slot 15 keeps a null label and a null field.
            m_Fields[15] = new RxTextField(20);
        }
        m_Fields[16] = m_comboCountry;
        m_Fields[13] = new RxTextField(nLenCode);
        m_Fields[14] = new RxTextField(nLenCity);
    }

    public void setAddress(Address address)
    {
        if (address == null)
        {
            clearFields();
        }
        else
        {
            setFieldText(9, address.getAddressLine1());
            setFieldText(10, address.getAddressLine2());
            setFieldText(11, address.getAddressLine3());
            setFieldText(12, address.getAddressLine4());
            // The area ID is shown in the state field at slot 15.
            setFieldText(15, address.getAreaID());
            setFieldText(13, address.getPostalCode());
            setFieldText(14, address.getCity());
            // The country is matched by its code in COUNTRY_CODES, not by the display string.
            UITools.setComboBoxSelection(m_comboCountry, ResCountry.COUNTRY_CODES, address.getCountryCode());
        }
    }

    public Address getAddress()
    {
        boolean isEmpty = true;

        // An address is created only when some field has content or a country is selected
        String line1 = getFieldText(9);
        // Stops at the first non-empty source. Because setDefaults preselects a country, a panel
        // with a default country and all text empty still yields an Address. Only an unselected
        // combo (index -1) together with empty text returns null.
        if (line1 != null && line1.length() != 0
                || m_comboCountry.getSelectedIndex() >= 0
                || getFieldText(10).length() != 0
                || getFieldText(11).length() != 0
                || getFieldText(12).length() != 0
                || getFieldText(15).length() != 0
                || getFieldText(13).length() != 0
                || getFieldText(14).length() != 0)
        {
            isEmpty = false;
        }

        if (isEmpty)
        {
            return null;
        }

        Address address = new Address();
        address.setAddressType(m_nAddressType);
        address.setAddressLine1(line1);
        address.setAddressLine2(getFieldText(10));
        address.setAddressLine3(getFieldText(11));
        address.setAddressLine4(getFieldText(12));
        address.setAreaID(getFieldText(15));

        // Maps the selected combo index back to its country code.
        String country = UITools.getSelectedComboBoxCode(m_comboCountry, ResCountry.COUNTRY_CODES);
        address.setCountryCode(country);

        address.setPostalCode(getFieldText(13));
        address.setCity(getFieldText(14));
        return address;
    }

    public void setDefaults(String strCountry)
    {
        if (strCountry == null)
        {
            // A null argument means use setting 61; an explicit code passed by the caller
            // overrides it.
            strCountry = RxSettings.getGS(61, "");
        }
        UITools.setComboBoxSelection(m_comboCountry, ResCountry.COUNTRY_CODES, strCountry);
    }
}
