package belsatec.iadmin;

import javax.swing.JComponent;

import solmetra.types.CUser;

/**
 * The administration part of a module, shown as one tab of the administration window.
 */
public interface IAdminModule
{
	/**
	 * Called once from RxApplication.start, right after the module's own createUI.
	 */
	public void createUI();

	public int getHelpCode();

	public JComponent getMainPanel();

	public String getTitle();

	/**
	 * Called each time the admin window opens, with the user then logged in.
	 */
	public void setUser(CUser cuser);
}
