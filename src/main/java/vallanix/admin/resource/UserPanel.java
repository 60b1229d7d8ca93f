/*
 * Admin panel that lists users in a table with Add, Update and Inactivate buttons. Groups are
 * fetched once in the constructor and handed to the table model. Users are loaded from the
 * application the first time the panel is shown, and the current user is refreshed on every show.
 * The handlers use table row indices directly as indices into m_CUsers, so the code relies on both
 * keeping the same row order. Add and Update go through UserAdmDlg, while Inactivate writes status
 * 5 to the server for each selected user before removing the rows.
 */
package vallanix.admin.resource;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.iadmin.AdmTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CUser;
import solmetra.typesg.User;

public class UserPanel extends RxPanel
{
	private RxTable m_userTable;
	/**
	 * Stays null until the panel is first shown and a non-null list comes back.
	 */
	private LinkedList<CUser> m_CUsers;
	/**
	 * Set only in setVisible(true); onInactivate compares against it and records it as the
	 * updater, so it must be set first.
	 */
	private CUser m_CUser;
	private LinkedList<CGroup> m_CGroups;
	private IRxApplication m_App;
	private Frame m_ParentFrame;
	private IResourceProxy m_ResourceProxy;
	
	
	public UserPanel(Frame parentFrame, IRxApplication app, IResourceProxy resourceProxy)
	{
		super(BoxLayout.Y_AXIS, null);

		m_ParentFrame = parentFrame;
		m_App = app;
		m_ResourceProxy = resourceProxy;

		m_CGroups = AdmTools.getCGroups(parentFrame, resourceProxy);

		create_GUI();
	}

	private void create_GUI()
	{
		TableModelUser tableModel = new TableModelUser(m_CGroups);		
		m_userTable = new RxTable(tableModel);
		m_userTable.addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent me)
					{
						// A left double-click with a row selected opens the update dialog.
						if (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() > 1)
						{
							int row = m_userTable.getSelectedRow();
							if (row >= 0)
								onUpdateUser();
						}
					}
				});
		// Several rows may be selected, but only Inactivate acts on more than one.
		m_userTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_userTable.getBackground());
		sp.getViewport().add(m_userTable);
		add(sp);
		
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
		addButtonPanel();
		add(PanelFactory.createFillerY());
}

	protected void addButtonPanel()
	{
		Action actionAdd = new AbstractAction(RxText.L_ADD)
		{
			public void actionPerformed(ActionEvent e)
			{
				onAddUser();
			}
		};
		Action actionUpdate = new AbstractAction(RxText.L_UPDATE)
		{
			public void actionPerformed(ActionEvent e)
			{
				onUpdateUser();
			}
		};
		Action actionInactivate = new AbstractAction(RxText.L_INACTIVATE)
		{
			public void actionPerformed(ActionEvent e)
			{
				onInactivate();
			}
		};
		final JButton buttonAdd = new JButton(actionAdd);
		final JButton buttonUpd = new JButton(actionUpdate);
		final JButton buttonInactivate = new JButton(actionInactivate);
		// Update is enabled only for exactly one selected row and Inactivate for one or more. Add
		// stays enabled. Swing buttons start enabled, so until the first selection change both are
		// clickable, which is why the handlers check the selection again.
		m_userTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lse)
			{
				int rowc = m_userTable.getSelectedRowCount();
				if (rowc < 1)
				{
					buttonUpd.setEnabled(false);
					buttonInactivate.setEnabled(false);
				}
				else if (rowc == 1)
				{
					buttonUpd.setEnabled(true);
					buttonInactivate.setEnabled(true);
				}
				else
				{
					buttonUpd.setEnabled(false);
					buttonInactivate.setEnabled(true);
				}
			}
		});
		JComponent[] buttons = {buttonAdd, buttonUpd, null, buttonInactivate};
		buttonAdd.setRolloverEnabled(false);
		buttonUpd.setRolloverEnabled(false);
		buttonInactivate.setRolloverEnabled(false);
		JPanel panel = PanelFactory.createButtonPanel(buttons);
		this.add(panel);
	}

	private void getCUsers()
	{
		if (m_CUsers == null)
		{
			boolean getFromServer = true;
			// If this returns null, m_CUsers stays null and the next show tries again.
			m_CUsers = m_App.getUserList(getFromServer);
			if (m_CUsers != null)
			{
				m_userTable.setTableData(m_CUsers);
			}
		}
	}

	public void setVisible(boolean aFlag)
	{
		super.setVisible(aFlag);
		if (aFlag)
		{
			if (m_CUsers == null)
				getCUsers();
			// Taken again on every show, so onInactivate sees the user current at the last
			// display.
			m_CUser = m_App.getCurrentUser();
		}
	}

	protected void onCancel()
	{
	}
	
	protected void onOK()
	{
	}
	
	private void onAddUser()
	{
		CUser cuser = null;
		UserAdmDlg userAdmDlg = new UserAdmDlg(m_ParentFrame, cuser, m_ResourceProxy, m_App);
		userAdmDlg.setVisible(true);
		// The dialog's user is appended only when the return value is 0.
		if (userAdmDlg.getReturnValue() == 0)
		{
			cuser = userAdmDlg.getCUser();
			if (cuser != null)
				m_userTable.addRow(cuser);
		}
	}

	private void onUpdateUser()
	{
		CUser cuser = null;
		String strTitle = AdmText.L_UPDATE_USER;
		int nIndex = m_userTable.getSelectedRow();
		if (nIndex >= 0 && m_CUsers != null)
		{
			cuser = m_CUsers.get(nIndex);
			// User ID 1 can be edited only by a current user holding permission 1.
			if (cuser.getUser().getUserID() == 1 && !m_App.getCurrentUser().hasPermission(1))
			{
				String strMsg = AdmText.M_UPDATE_ADM_USER;
				JOptionPane.showMessageDialog(this, strMsg,	strTitle, JOptionPane.WARNING_MESSAGE);
				return;
			}
			UserAdmDlg userAdmDlg = new UserAdmDlg(m_ParentFrame, cuser, m_ResourceProxy, m_App);
			userAdmDlg.setVisible(true);
			if (userAdmDlg.getReturnValue() == 0)
			{
				cuser = userAdmDlg.getCUser();
				if (cuser != null)
				{
					// Group names are reset before the edited user replaces the old entry at the
					// same index, and then the whole table is refreshed.
					cuser.resetGroupNames();
					m_CUsers.set(nIndex, cuser);
					m_userTable.onTableChanged();
				}
			}
			return;
		}
		
		// Reached when no row is selected or the user list has not been loaded.
		String strMsg = AdmText.M_USER_NOT_SELECTED;
		JOptionPane.showMessageDialog(this, strMsg,	strTitle, JOptionPane.WARNING_MESSAGE);
		
	}

	
	private void onInactivate()
	{
		String strTitle = RxText.L_INACTIVATE;
		if (m_userTable.getSelectedRowCount() < 1)
		{
			String strMsg = AdmText.M_USER_NOT_SELECTED;
			JOptionPane.showMessageDialog(this, strMsg,	strTitle, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Jos valittuna useita, varmistetaan
		boolean confirmed = false;
		// With several rows, one confirmation covers the batch and confirmed skips the per-user
		// question. OK_OPTION has the same value as YES_OPTION, so Yes proceeds.
		if (m_userTable.getSelectedRowCount() > 1)
		{
			String strMsg = RxText.L_INACTIVATE + "  " + m_userTable.getSelectedRowCount() + " " + AdmText.TAB_USERS + "?";
			int opt = JOptionPane.showConfirmDialog(this, strMsg, strTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (opt != JOptionPane.OK_OPTION)
				return;
			confirmed = true;
		}
		// P‰ivitt‰‰n ensin serveri, jos ok, poistetaan n‰ytlˆlt‰
		CUser cuser = null;
		// Users are sent to the server one at a time. Any refusal or error returns at once, so
		// users already updated stay updated on the server but no row is removed, because removal
		// happens only after the loop.
		for (int nIndex : m_userTable.getSelectedRows())
		{
			if (nIndex < 0 || m_CUsers == null)
				return;
			cuser = m_CUsers.get(nIndex);
			if (cuser == null)
			{
				String strMsg = AdmText.M_USER_NOT_SELECTED;
				JOptionPane.showMessageDialog(this, strMsg,	strTitle, JOptionPane.WARNING_MESSAGE);
				return;
			}
			int id = cuser.getUser().getUserID();
			// User IDs 1 and 2 are refused.
			if (id == 1 || id == 2)
			{
				String strMsg = AdmText.M_UPDATE_ADM_USER;
				JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (cuser.getUser().getUserID() == m_CUser.getUser().getUserID())
			{
				String strMsg = AdmText.M_INACTIVATE_CURRENT_USER;
				JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (!confirmed)
			{
				String strMsg = RxText.L_INACTIVATE + "  " + cuser.getUser().getUsername() + "  " + cuser.getName() + "?";
				int opt = JOptionPane.showConfirmDialog(this, strMsg, strTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (opt != JOptionPane.OK_OPTION)
					return;
			}
			// Parameters are with history! Original user first!
			CUser oldCUser = new CUser(null, new User(cuser.getUser()), null, null);
			User user = cuser.getUser();
			// Sets status 5, marks the current person as updater and sets the update date and time
			// to 0.
			user.setStatus(5);
			user.setUpdatedBy(m_CUser.getPersonID());
			user.setUpdatedDate(0);
			user.setUpdatedTime(0);
			cuser = new CUser(null, user, null, null);
			try
			{
				m_ResourceProxy.updateUser(oldCUser, cuser);
			}
			catch (Exception e)
			{
				// The failure is logged and shown, and the remaining selected users are not
				// processed.
				e.printStackTrace();
				String msg = AdmText.M_INACTIVATE_FAILED + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				msg = AdmText.M_INACTIVATE_FAILED + "\n\n" + e.getMessage();
				JOptionPane.showMessageDialog(this,	msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Users are gathered first and removed afterwards, because removing by index while walking
		// the selection would shift the later indices.
		LinkedList<CUser> remove = new LinkedList<CUser>();
		for (int nIndex : m_userTable.getSelectedRows())
		{
			cuser = m_CUsers.get(nIndex);
			remove.add(cuser);
		}
		for (CUser removeUser : remove)
		{
			m_userTable.removeRow(removeUser);
			m_CUsers.remove(removeUser);
		}
	}
	
}
