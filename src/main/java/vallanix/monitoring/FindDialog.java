/*
 * Search dialog in which the user picks a search-by criterion and a value from an editable
 * autocomplete combo whose entries come from the IFinder. The constructor builds the GUI, packs it
 * and shows the dialog itself, so callers read getSearchString and getSearchCriteria once it is
 * closed. Only onOK stores the two values; otherwise they stay empty strings.
 */
package vallanix.monitoring;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.module.DiagnosticsModule;
import vallanix.res.DiagResource;

public class FindDialog extends RxDialog {
    /*** rootpanel */
    private JPanel m_ContentPane;

    JComboBox m_searchItems;
    JComboBox m_name;
    String m_SearchString = "";
    String m_SearchCriteria = "";
    IFinder m_finder;

    public FindDialog(Frame frameOwner, String title, boolean modal, boolean largetitle, IFinder finder) {
        super(frameOwner, title, modal, largetitle);
        m_finder = finder;
        m_ContentPane = (JPanel) getContentPane();
        // The GUI must exist before pack, which sizes the dialog from its contents.
        CreateGUI();
        // Show dialog
        pack();
        validate();
        setVisible(true);
    }

    @Override
    protected int getHelpCode() {
        return 611;
    }

    private void CreateGUI() {
        JPanel bottomPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // prepare for searchby items

        boolean clinicCare = DiagnosticsModule.isInClinicCareMode();
        Vector<String> strItems = new Vector<>();
        // Clinic care mode offers no patient criterion and lists unit first; the first entry is
        // the initial selection.
        if (clinicCare) {
            strItems.add(DiagResource.L_UNIT);
            strItems.add(DiagResource.L_ROOM);
            strItems.add(DiagResource.L_USER);
        } else {
            strItems.add(DiagResource.L_USER);
            strItems.add(DiagResource.L_PATIENT);
            strItems.add(DiagResource.L_ROOM);
            strItems.add(DiagResource.L_UNIT);
        }

        m_searchItems = new JComboBox(strItems);
        // JComboBox fires an item event for both the deselected and the newly selected entry, so
        // one change reloads the list twice, ending with the new criterion.
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setAutocompleteText();
            }
        };
        m_searchItems.addItemListener(listener);
        m_searchItems.setPreferredSize(new Dimension(180, m_searchItems.getHeight()));

        String[] names = {""};

        m_name = new AutoComplete(names);

        m_name.setEditable(true);

        JComponent[] fields = {m_searchItems, m_name};

        String[] strLabels = {DiagResource.L_SEARCH_BY, DiagResource.L_NAME};

        JPanel panel = PanelFactory.createInputPanel(strLabels, fields, null);

        LayoutTools.makeSameSize(fields, (short) 1);

        bottomPanel.add(panel);

        m_ContentPane.add(bottomPanel);

        addOkCancelPanel(m_ContentPane);
        // Fills the name list for the initially selected criterion, because no item event has
        // fired yet.
        setAutocompleteText();
    }

    /**
     * Replaces the name choices with a blank entry followed by the finder's matches for the
     * selected criterion label.
     */
    public void setAutocompleteText() {
        Vector<String> matchList = m_finder
                .getSearchList((String) m_searchItems.getSelectedItem());
        m_name.removeAllItems();
        m_name.addItem("");
        for (String str : matchList) {
            m_name.addItem(str);
        }

    }

    protected String getSearchString() {
        return m_SearchString;
    }

    protected String getSearchCriteria() {
        return m_SearchCriteria;
    }

    @Override
    protected void onOK() {
        // A return value of 0 marks acceptance; both values are read before dispose closes the
        // dialog.
        m_ReturnValue = 0;
        m_SearchString = (String) m_name.getSelectedItem();
        m_SearchCriteria = (String) m_searchItems.getSelectedItem();
        dispose();
    }
}
