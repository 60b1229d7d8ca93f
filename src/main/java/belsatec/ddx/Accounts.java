/*
 * Builds a scrolling table of accounts and reports the user's row clicks to registered listeners.
 * createAccountsPanel must run first, because it creates the table that setAccounts later fills
 * with CAccount objects converted from deserialized AccountXML entries. A click stores the chosen
 * account's name and subdomain in two fields and then fires a change event of type 101; listeners
 * read the choice back through the two getters. The account list, the table model and the click
 * handler share row indices, so all three must change together.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

public class Accounts {
    
    /**
     * Holds DDXChangeListener entries as class and listener pairs, the layout that
     * fireDDXChangeEvent walks.
     */
    protected EventListenerList m_EventListeners = new EventListenerList();

    
    /**
     * setAccounts replaces this with a new list on every call instead of clearing it.
     */
    private ArrayList<CAccount> m_accountList = new ArrayList<CAccount>();
    JPanel m_TablePanel = null;
    RxTable m_AccountTable = null;
    MouseListener m_TableListener;
    
    private Dimension m_TextAreaSize = new Dimension(100, 50);
    private Dimension m_TableSize = new Dimension(100, 80);
    
    /**
     * Both stay empty strings until the first row click; the subdomain can become null when the
     * clicked account has none.
     */
    private String m_accountName = "";
    private String m_subDomain = "";
    
    /**
     * The sizes are kept as given; the table viewport and the scroll pane take m_TableSize, while
     * m_TextAreaSize is not read anywhere in this class.
     */
    public Accounts(Dimension tableSize, Dimension textAreaSize) {
        m_TableSize = tableSize;
        m_TextAreaSize = textAreaSize;
    }
    
    public String getSelectedAccountName(){
        return m_accountName;
    }
    
    public String getSelectedSubDomain(){
        return m_subDomain;
    }

    /**
     * Creates the table and assigns m_AccountTable, so it has to be called before setAccounts,
     * which uses that field without a null check.
     */
    public JPanel createAccountsPanel() {
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_TablePanel.setCursor(null);
        //-------------------------> Account list columns:
        
        String[][] ColumnHeaders = {
            {ResImg.L_DDXAccountRole, "1"},
            {ResImg.L_DDXAccountId, "1"},
            {ResImg.L_DDXAccountName, "1"},
            {ResImg.L_DDXAccountAddress, "1"},
            {ResImg.L_DDXAccountZipcode, "1"},
            {ResImg.L_DDXAccountCity, "1"},
            {ResImg.L_DDXAccountState, "1"},
            {ResImg.L_DDXAccountCountry, "1"},
            {ResImg.L_DDXAccountEmail, "1"},
            {ResImg.L_DDXAccountPractice_status, "1"},
        };
        
        TableModelDDXAccount DDXAccountTM = new TableModelDDXAccount(ColumnHeaders, null);
        m_AccountTable = new RxTable(DDXAccountTM);
        m_AccountTable.setCursor(null);
        m_AccountTable.setPreferredScrollableViewportSize(m_TableSize);
        JScrollPane sp = new JScrollPane();
        // The viewport takes the table's background so that empty space below the last row matches
        // the rows.
        sp.getViewport().setBackground(m_AccountTable.getBackground());
        sp.getViewport().add(m_AccountTable);
        sp.setPreferredSize(m_TableSize);
        sp.setCursor(null);
        m_TablePanel.add(sp);

        // On each click the selection is read from the model: column 2 is taken as the account
        // name, so this index must follow the column order of ColumnHeaders. The subdomain has no
        // column and is read from the row's account, in the model's (sorted) order.
        m_TableListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int selectedRow = m_AccountTable.getSelectedRow();
                RxTableModel model = m_AccountTable.getTableModel();
                m_accountName = (String)model.getValueAt(selectedRow, 2);
                m_subDomain = m_accountList.get(selectedRow).getSubdomain();
                fireDDXChangeEvent(101);
            }
        };

        m_AccountTable.addMouseListener(m_TableListener);
        basePanel.add(m_TablePanel);
        
        // Widths are set from the panel's preferred width, which is read only after the scroll
        // pane is in the panel so that the pane is counted.
        DDXAccountTM.setColumnWidths(m_TablePanel.getPreferredSize().width);
        
        return basePanel;
    }

    /**
     * Adds the specified DDX change listener to receive DDX change events.
     */
    public void addDDXChangeListener(DDXChangeListener ccl) {
        // getListenerList returns alternating class and listener entries; every entry is compared
        // with equals, so a listener already present is reported and not added again.
        Object l[] = m_EventListeners.getListenerList();
        for(Object ll : l) {
            if(ll.equals(ccl)) {
                System.out.println("Accounts:DDXChangeListener:already a listener:" + ccl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(DDXChangeListener.class, ccl);
    }

    /**
     * Removes the specified DDX change listener so that it no longer
     * receives DDX change events.
     */
    public void removeCloudChangeListener(DDXChangeListener ccl) {
        // Removal goes by the same listener class that addDDXChangeListener registers with.
        m_EventListeners.remove(DDXChangeListener.class, ccl);
    }

    /**
     * Fires a DDX change action to all listeners.
     */    
    protected void fireDDXChangeEvent(int type) {
    
        try {
            DDXChangeEvent changeEvent=new DDXChangeEvent(this, type);
            Object[] listeners = m_EventListeners.getListenerList();
            // Walks the pairs from the end in steps of two, so listeners run in reverse order of
            // registration and index i+1 holds the listener for the class entry at i.
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==DDXChangeListener.class) {
                    ((DDXChangeListener)listeners[i+1]).ddxChangeActionPerformed(changeEvent);
                }
            }
        } 
    
        catch(Throwable e) {
            // A Throwable from any listener ends the loop, so the remaining listeners are skipped;
            // the error is only printed.
            e.printStackTrace(System.out);
        }
    }
    
    
    public void setAccounts(ArrayList<AccountXML> accountsToShow){
        
        // The click handler is detached for the whole rebuild and attached again only after the
        // table holds the new list.
        m_AccountTable.removeMouseListener(m_TableListener);
       
        CAccount cAccount = null;
        m_accountList = new ArrayList<CAccount>();
        
        String filename = null;
        
        // Only some AccountXML fields are copied; a null accountsToShow throws here.
        for(AccountXML account: accountsToShow){
            cAccount = new CAccount();
            cAccount.setAddress(account.getAddress());
            cAccount.setCity(account.getCity());
            cAccount.setCountry(account.getCountry());
            cAccount.setEmail(account.getEmail());
            cAccount.setId(account.getId());
            cAccount.setName(account.getName());
            cAccount.setRole(account.getRole());
            cAccount.setState(account.getState());
            cAccount.setSubdomain(account.getSubdomain());
            cAccount.setTelephone(account.getTelephone());
            cAccount.setTimezone(account.getTimezone());
            cAccount.setZipcode(account.getZipcode());
            cAccount.setPractice_status(account.getPractice_status());

            m_accountList.add(cAccount);        
        }
        
        
        if(m_accountList.isEmpty())
            System.out.println("(DEBUG) case list empty!!!");
        
        // An empty input still reaches setTableData, so the previous rows are replaced by the
        // empty list.
        m_AccountTable.setTableData(m_accountList);
        m_AccountTable.onTableChanged();
        m_AccountTable.addMouseListener(m_TableListener);
        
    }
    
}
