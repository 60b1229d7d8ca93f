/*
 * Modal dialog that creates a new license user or edits an existing one through an ILicenseProxy.
 * The two constructors differ in the title and in whether an existing CLicUser is kept in
 * m_CLicUserOld and then copied into the form by setUserFields once createUI has built it. The
 * permission list holds one checkable item per PermissionCode, toggled by mouse clicks and drawn
 * as check boxes. On OK the fields are validated, read into a new CLicUser together with the
 * checked permissions, and sent to the proxy as an insert when there is no old user, or as an
 * update of the old one otherwise.
 */
package velrinia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import belsatec.tools.RxCr;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import velrinia.res.LicLabels;
import velrinia.res.LicResource;

import ralradex.res.RxText;

import obrera.iserver.ILicenseProxy;
import obrera.types.CLicUser;
import obrera.types.PermissionCode;
import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;

public class UserDlg extends RxDialog
{
  private ILicenseProxy m_LicenseProxy;
  private CLicUser      m_CLicUserOld;
  /**
   * Built from the form in onOK and passed to the proxy; it is null until then.
   */
  private CLicUser      m_CLicUserNew;
  private String[]      m_Labels;
  /**
   * Input components indexed by the IDUX_ constants; m_Labels uses the same indexes, so both
   * arrays must keep the same order.
   */
  private JComponent[]  m_Comps;
  private JList         m_PermissionList;

  /**
   * Indexes shared by m_Comps and m_Labels; NUMBER_FIELDS sizes both arrays.
   */
  private static final int IDUX_FIRSTNAME    = 0;
  private static final int IDUX_LASTNAME     = 1;
  private static final int IDUX_USERNAME     = 2;
  private static final int IDUX_PASSWORD     = 3;
  private static final int IDUX_PERMISSIONS  = 4;
  private static final int NUMBER_FIELDS     = 5;

  public UserDlg(Frame ownerFrame, ILicenseProxy proxy)
  {
    super(ownerFrame, "New User", true, true);
    m_LicenseProxy = proxy;
    createUI();
    setLocationRelativeTo(ownerFrame);
  }
  
  /**
   * setUserFields must run after createUI because it writes into m_Comps and m_PermissionList,
   * which createUI creates.
   */
  public UserDlg(Frame ownerFrame, ILicenseProxy proxy, CLicUser clicuser)
  {
    super(ownerFrame, "Edit User", true, true);
    m_LicenseProxy = proxy;
    m_CLicUserOld = clicuser;
    createUI();
    setUserFields();
    setLocationRelativeTo(ownerFrame);
  }

  protected int getHelpCode()
  {
    return 0;
  }

  private void createUI()
  {
    Container contentPane = getContentPane();
    contentPane.add(PanelFactory.createFillerY());
    contentPane.add(createUserPanel());
    contentPane.add(PanelFactory.createFillerY());
    addOkCancelPanel();
    pack();
  }

  private JPanel createUserPanel()
  {
    // Label order must match the IDUX_ constants, since isInputOk reports a missing field by
    // taking its label at the same index.
    m_Labels = new String[]
    {
      LicLabels.L_FirstName, LicLabels.L_LastName, LicLabels.L_Username,
      LicLabels.L_Password, LicResource.L_Permissions
    };

    // Must come before m_Comps is filled because the permission scroll pane wraps
    // m_PermissionList.
    createPermissionList();
    
    m_Comps = new JComponent[NUMBER_FIELDS];
    m_Comps[IDUX_FIRSTNAME] = new JTextField(25);
    m_Comps[IDUX_LASTNAME]  = new JTextField(25);
    m_Comps[IDUX_USERNAME]  = new JTextField(25);
    m_Comps[IDUX_PASSWORD]  = new JPasswordField(25);
    m_Comps[IDUX_PERMISSIONS] = new JScrollPane(m_PermissionList, 
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
    {
      // Takes the current width of the first-name field so the permission list lines up with the
      // text fields, at a fixed height of 120 pixels.
      public Dimension getPreferredSize()
      {
        return new Dimension(m_Comps[0].getSize().width, 120);
      }      
    };
    return PanelFactory.createInputPanel(m_Labels, m_Comps, new boolean[NUMBER_FIELDS], false);
  }
  
  private void createPermissionList()
  {
    m_PermissionList = new JList(createData(PermissionCode.values()));
    m_PermissionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_PermissionList.setCellRenderer(new CheckListRenderer());
    m_PermissionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_PermissionList.addMouseListener(new MouseAdapter() 
    {
      // Toggles the item's own checked flag instead of relying on JList selection, then repaints
      // only that cell so the renderer draws the new state.
      public void mouseClicked(MouseEvent e) 
      {
        int index = m_PermissionList.locationToIndex(e.getPoint());
        CheckableItem item = (CheckableItem)m_PermissionList.getModel().getElementAt(index);
        item.setSelected(!item.isSelected());
        Rectangle rect = m_PermissionList.getCellBounds(index, index);
        m_PermissionList.repaint(rect);
      }
    });
  }
  
  /**
   * Checks the text fields in form order and reports only the first empty one, using its label as
   * the message; permissions are not checked, so a user with none is accepted.
   */
  private boolean isInputOk()
  {
    String strMissingField = null;
    if(((JTextField)m_Comps[IDUX_FIRSTNAME]).getText().length() == 0)
      strMissingField = m_Labels[IDUX_FIRSTNAME];
    else if(((JTextField)m_Comps[IDUX_LASTNAME]).getText().length() == 0)
      strMissingField = m_Labels[IDUX_LASTNAME];
    else if(((JTextField)m_Comps[IDUX_USERNAME]).getText().length() == 0)
      strMissingField = m_Labels[IDUX_USERNAME];
    else if(((JPasswordField)m_Comps[IDUX_PASSWORD]).getPassword().length == 0)
      strMissingField = m_Labels[IDUX_PASSWORD];

    if(strMissingField != null) {
      JOptionPane.showMessageDialog(this, strMissingField, RxText.E_REQ_FIELD_MISSING, JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * Fills the form from m_CLicUserOld. A permission item is checked when any stored LicUserPerm
   * has the same integer code. Items are only ever set to checked here, starting from the
   * unchecked state that createData gives them.
   */
  private void setUserFields()
  {
    if(m_CLicUserOld == null)
      return;

    LicUser licUser = m_CLicUserOld.getUser();
    ((JTextField)m_Comps[IDUX_FIRSTNAME]).setText(licUser.getFirstName());
    ((JTextField)m_Comps[IDUX_LASTNAME]).setText(licUser.getLastName());
    ((JTextField)m_Comps[IDUX_USERNAME]).setText(licUser.getUsername());
    ((JPasswordField)m_Comps[IDUX_PASSWORD]).setText(licUser.getPassword());
    
    LinkedList<LicUserPerm> perms = m_CLicUserOld.getPermissions();
    ListModel model = m_PermissionList.getModel();
    CheckableItem item;
    for (int i = 0; i < model.getSize(); i++) 
    {
      item = (CheckableItem) model.getElementAt(i);
      for(LicUserPerm perm : perms) {
        if(perm.getPermissionCode() == item.getPermissionCodeInt())
          item.setSelected(true);
      }
    }
  }

  /**
   * Stores the result in m_CLicUserNew for onOK instead of returning it.
   */
  private void readCLicUserFromUI()
  {
    LicUser licUser = getLicUserFromUI();
    LinkedList<LicUserPerm> perms = getLicUserPermsFromUI();
    m_CLicUserNew = new CLicUser(licUser, perms);
  }

  private LicUser getLicUserFromUI()
  {
    LicUser licUser = new LicUser();

    licUser.setFirstName(((JTextField)m_Comps[IDUX_FIRSTNAME]).getText());
    licUser.setLastName(((JTextField)m_Comps[IDUX_LASTNAME]).getText());
    licUser.setUsername(((JTextField)m_Comps[IDUX_USERNAME]).getText());
    
    // getPassword returns a char array, turned into a String here for comparison and storage; any
    // other value, including the first password of a new user, is passed through RxCr.crypt before
    // it is stored.
    String pwd = new String(((JPasswordField)m_Comps[IDUX_PASSWORD]).getPassword());
    // When editing, setUserFields puts the stored password into the field, so an unchanged value
    // is kept as stored.
    if(m_CLicUserOld != null && pwd.equals(m_CLicUserOld.getUser().getPassword()))
      licUser.setPassword(pwd);
    else
      licUser.setPassword(RxCr.crypt(pwd));
    return licUser;
  }

  /**
   * Builds one LicUserPerm per checked item, holding only its integer code, in PermissionCode
   * order; with nothing checked the list is empty.
   */
  private LinkedList<LicUserPerm> getLicUserPermsFromUI()
  {
    LinkedList<LicUserPerm> perms = new LinkedList<LicUserPerm>();
    ListModel model = m_PermissionList.getModel();
    CheckableItem item;
    for (int i = 0; i < model.getSize(); i++) 
    {
      item = (CheckableItem) model.getElementAt(i);
      if(item.isSelected()) 
      {
        LicUserPerm perm = new LicUserPerm();
        perm.setPermissionCode(item.getPermissionCodeInt());
        perms.add(perm);
      }
    }
    return perms;
  }
  
  /**
   * A failed validation returns without closing, so the user can correct the form. The message is
   * set before each proxy call so the catch block reports which operation failed.
   */
  protected void onOK()
  {
    if(!isInputOk())
      return;
    
    readCLicUserFromUI();

    String str = "";
    try {
      if(m_CLicUserOld == null) {
        str = "Failed to insert CLicUser";
        m_LicenseProxy.insertCLicUser(m_CLicUserNew);
      }
      else {
        str = "Failed to update CLicUser";
        m_LicenseProxy.updateCLicUser(m_CLicUserOld, m_CLicUserNew);
      }
    }
    catch(Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(getOwner(), str, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      System.out.println(str);
    }
    // Reached whether the proxy call succeeded or threw, so the dialog closes in both cases, after
    // the error message when there was one.
    dispose();
  }
  
  /**
   * One item per code, in the order of the array, each starting unchecked.
   */
  private CheckableItem[] createData(PermissionCode[] codes)
  {
    int n = codes.length;
    CheckableItem[] items = new CheckableItem[n];
    for (int i = 0; i < n; i++)
      items[i] = new CheckableItem(codes[i]);
    return items;
  }
  
  /**
   * Pairs a PermissionCode with a checked flag kept apart from JList selection; toString supplies
   * the label the renderer shows.
   */
  class CheckableItem 
  {
    private PermissionCode code;
    private boolean isSelected;

    public CheckableItem(PermissionCode code) 
    {
      this.code = code;
      isSelected = false;
    }

    public void setSelected(boolean b) {
      isSelected = b;
    }

    public boolean isSelected() {
      return isSelected;
    }

    public String toString() {
      return code.toString();
    }

    public PermissionCode getPermissionCode() {
      return code;
    }
    
    public int getPermissionCodeInt() {
      return code.intValue();
    }
    
  }

  /**
   * A single check box reused to paint every cell. Each call resets its state from the item being
   * drawn, which is why the click handler only has to change the item and repaint.
   */
  class CheckListRenderer extends JCheckBox implements ListCellRenderer 
  {
    public CheckListRenderer() 
    {
      setBackground(UIManager.getColor("List.textBackground"));
      setForeground(UIManager.getColor("List.textForeground"));
    }

    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean hasFocus) 
    {
      setEnabled(list.isEnabled());
      setSelected(((CheckableItem) value).isSelected());
      setFont(list.getFont());
      setText(value.toString());
      return this;
    }

  }

}
