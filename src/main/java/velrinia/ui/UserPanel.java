/*
 * Panel that lists license users in a table, with the selected user's permissions in a narrow
 * table to the right and New User and Edit User buttons above. find loads all users through the
 * proxy into m_CLicUsers, which backs the user table, and clears the permission table. Selecting a
 * user row shows that user's permissions. Both buttons open UserDlg and reload the list through
 * find when the dialog returns OK.
 */
package velrinia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;

import obrera.iserver.ILicenseProxy;
import obrera.types.CLicUser;

public class UserPanel extends JPanel
{
  ILicenseProxy m_LicenseProxy;
  JFrame        m_Frame;
  RxTable       m_UserTable;
  RxTable       m_PermissionTable;
  JButton       m_NewButton;
  JButton       m_EditButton;

  /**
   * The selection listener and onEditUser both treat row n of the user table as element n of this
   * list.
   */
  private LinkedList<CLicUser> m_CLicUsers;

  /**
   * Used both for selected user rows and as the background of the permission table.
   */
  private static final Color SELECTION_COLOR = new Color(255, 255, 204);

  public UserPanel(JFrame frame, ILicenseProxy proxy)
  {
    m_LicenseProxy = proxy;
    m_Frame        = frame;
    
    createUI();
    // find must follow createUI because updateData writes into both tables.
    find();
  }

  private void createUI()
  {
    this.setLayout(new BorderLayout(2, 4));
    this.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

    createTables();

    JScrollPane userScroll = new JScrollPane(m_UserTable);
    JScrollPane permissionScroll = new JScrollPane(m_PermissionTable) 
    {
      // A fixed 200-pixel width keeps the permission table narrow; preferred size equals maximum,
      // so BorderLayout gives the EAST region that width.
      public Dimension getMaximumSize() {
        return new Dimension(200, 1000);
      }
      public Dimension getPreferredSize() {
        return getMaximumSize();
      }
    };

    JPanel buttonPanel = createButtonPanel();

    this.add(buttonPanel, BorderLayout.NORTH);
    this.add(userScroll, BorderLayout.CENTER);
    this.add(permissionScroll, BorderLayout.EAST);
  }

  private JPanel createButtonPanel()
  {
    JPanel  p = new JPanel();

    JPanel panel = PanelFactory.createEmptyPanel(0);

    AbstractAction newAction = new AbstractAction("New User")
    {
      public void actionPerformed(ActionEvent e)
      {
        onNewUser();
      }
    };
    AbstractAction editAction = new AbstractAction("Edit User")
    {
      public void actionPerformed(ActionEvent e)
      {
        onEditUser();
      }
    };
    m_NewButton  = new JButton(newAction);
    m_EditButton = new JButton(editAction);

    panel.add(m_NewButton);
    panel.add(PanelFactory.createFillerX());
    panel.add(PanelFactory.createFillerX());
    panel.add(m_EditButton);

    p.add(panel);
    
    return p;    
  }

  private void createTables()
  {
    TableModelLicUser modelLicUser = new TableModelLicUser();
    m_UserTable = new RxTable(modelLicUser);
    m_UserTable.setSelectionBackground(SELECTION_COLOR);
    m_UserTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_UserTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Ignores intermediate events while the selection is still changing. A cleared selection
        // (row -1) leaves the permission table as it was.
        if (!e.getValueIsAdjusting()) {
          int row = m_UserTable.getSelectedRow();
          if (row >= 0) {
            CLicUser clicuser = (CLicUser) m_CLicUsers.get(row);
            m_PermissionTable.setTableData(clicuser.getPermissions());
          }
        }
      }
    });

    TableModelLicUserPerm modelPermission = new TableModelLicUserPerm();
    m_PermissionTable = new RxTable(modelPermission);
    m_PermissionTable.setBackground(SELECTION_COLOR);
  }

  private void onNewUser()
  {
    // The list is reloaded only when the dialog reports OK.
    UserDlg dlg = new UserDlg(m_Frame, m_LicenseProxy);
    dlg.setVisible(true);
    if (dlg.getReturnValue() == JOptionPane.OK_OPTION)
      find();
  }
  
  private void onEditUser()
  {
    int row = m_UserTable.getSelectedRow();
    if (row < 0) {
      JOptionPane.showMessageDialog(m_Frame,
          "Please, select a user.",
          "Edit User", JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    CLicUser clicuser = (CLicUser) m_CLicUsers.get(row);
    // the user with ID 1 cannot be edited
    if (clicuser.getUserID() == 1) {
      JOptionPane.showMessageDialog(m_Frame,
          "Cannot edit " + clicuser.getUser().getUsername(),
          "Edit User", JOptionPane.ERROR_MESSAGE);
      return;
    }

    UserDlg dlg = new UserDlg(m_Frame, m_LicenseProxy, clicuser);
    dlg.setVisible(true);
    if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
      // find replaces the table data and clears the selection, so the old row index is selected
      // again afterwards; this picks the same user only if the reload keeps the same order.
      find();
      m_UserTable.setRowSelectionInterval(row, row);
    }
  }
  
  private void updateData()
  {
    m_UserTable.setTableData(m_CLicUsers);
    // A fresh empty model clears permissions left over from a previously selected user, since the
    // user rows have just been replaced.
    m_PermissionTable.setModel(new TableModelLicUserPerm());
  }
  
  private void find()
  {
    try {
      // On failure m_CLicUsers and both tables keep their previous contents, and the error is
      // printed, shown in a dialog and written to standard output.
      m_CLicUsers = m_LicenseProxy.selectCLicUser();
      updateData();
    }
    catch(Exception ex) {
      ex.printStackTrace();
      String str = "Failed to select CLicUser";
      JOptionPane.showMessageDialog(m_Frame, str, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      System.out.println(str);
    }
  }
  
}
