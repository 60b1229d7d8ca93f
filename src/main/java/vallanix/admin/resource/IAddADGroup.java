package vallanix.admin.resource;

import java.util.EventListener;

/**
 * Listener told by ADGroupDlg when the user has picked an Active Directory group name.
 */
public interface IAddADGroup extends EventListener
{
	/**
	 * Called with no arguments, so the chosen name is not passed.
	 */
	void ADNameSelected();
}
