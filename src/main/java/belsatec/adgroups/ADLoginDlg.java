/*
 * A login dialog that shows a fixed, read-only account name next to a password field and hands the
 * entry to listeners. On OK it stores the trimmed password and account, turning empty text into
 * null. It then fires a PASSWORD_SENT event with the dialog as source, so listeners can call
 * getPassword and getAccountID, waits 800 ms, and disposes itself. Cancel and Dispose close the
 * dialog without firing any event. Listeners come from the constructor argument or
 * addPasswordListener and are not registered twice.
 */
package belsatec.adgroups;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

public class ADLoginDlg extends RxDialog
{
	/** Application */
	private IRxApplication m_App;
	/** Frame */
	private Frame m_Frame;
	
	/**
	* Labels
	*/
	private String [] m_labelStringsAccount;
	/**
	* Entry Fields
	*/
	private JTextField []	m_entryFieldsAccount;
	
	/**
	 * Username
	 */
	private static final int IDXU_USERNAME		= 0;
	/**
	 * Password
	 */
	private static final int IDXU_PASSWORD = 1;

	/**
	 * NUM_U_FIELDS
	 */
	private static final int NUM_U_FIELDS = 2;

	/**
	* m_cryptedPwd
	*/
	String m_cryptedPwd;
	/**
	* m_username
	*/
	String m_username;

	/**
	* Event listeners
	*/
	protected EventListenerList m_EventListeners = new EventListenerList();

	/**
	 * constructor
	 * @param app		application reference
	 * @param title 	dialog title 
	 * @param modal		modal window
	 * @param useracc	user account
	 * @param listener	change listener
	 */
	public ADLoginDlg ( IRxApplication app, String title, boolean modal
									, String useracc, Object listener )
	{
		// A non-null listener must implement IADChangeListener or the cast throws
		// ClassCastException; it is registered before the content is built.
		super(app.getMainFrame(), title, modal, true);
		if ( listener != null )
			addPasswordListener ( (IADChangeListener) listener );
		m_App = app;
		m_Frame = m_App.getMainFrame();
		m_username = useracc;

		JPanel contentPane = (JPanel) getContentPane();
		contentPane.add(createPanel());
		contentPane.add(PanelFactory.createFillerY(200));
		addOkCancelPanel();
		
		setLocationRelativeTo(m_Frame);
		pack();
	}

	/**
	 * constructor
	 * @param owner		parent dialog
	 * @param title		dialog title 
	 * @param modal		modal window
	 * @param useracc	user account
	 * @param listener	change listener
	 */
	public ADLoginDlg(Dialog owner, String title, boolean modal
											, String useracc, Object listener)
	{
		// This form leaves m_App and m_Frame unset and does not position the dialog; main uses it
		// with a null owner.
		super(owner, title, modal, true);
		if ( listener != null )
			addPasswordListener ( (IADChangeListener) listener );
		m_username = useracc;
		
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.add(createPanel());
		contentPane.add(PanelFactory.createFillerY(200));
		addOkCancelPanel();
		
		pack();
		}
	
	/**
	 * Create panel
	 * @return JPanel
	 */
	private JPanel createPanel()
	{
		JPanel	basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Both arrays are indexed by the IDXU_ constants and passed in parallel to
		// createInputPanel, so the label and field at the same index form one input row.
		m_labelStringsAccount	= new String[NUM_U_FIELDS];
		m_entryFieldsAccount	= new JTextField[NUM_U_FIELDS];;
		
		m_labelStringsAccount[IDXU_USERNAME]	= "User account:";
		m_labelStringsAccount[IDXU_PASSWORD]	= "Password:";
		
		m_entryFieldsAccount[IDXU_USERNAME]	= new RxTextField(40);
		// The account is shown but cannot be edited, so onOK reads back the value given to the
		// constructor.
		m_entryFieldsAccount[IDXU_USERNAME].setEditable ( false );
		m_entryFieldsAccount[IDXU_USERNAME].setText (m_username );
		m_entryFieldsAccount[IDXU_PASSWORD]	= new RxPasswordField(40);
		boolean [] sepIdx	= { true, false };

		JPanel	onlineAccountPanel = PanelFactory.createInputPanel(m_labelStringsAccount,
				m_entryFieldsAccount, null );
		basePanel	= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.add(onlineAccountPanel);
		basePanel.add(PanelFactory.createFillerY());

		return basePanel;
	}

	/**
	 * getPassword
	 * @return String
	 */
	public String getPassword()
	{
		return m_cryptedPwd;
	}

	/**
	 * getAccountID
	 * @return String
	 */
	public String getAccountID()
	{
		return m_username;
	}

	/**
	* OK-Processing.
	*/
	public void onOK()
	{
		// The password is kept as typed apart from trimming: surrounding spaces are lost and blank
		// input becomes null.
		String passwd = m_entryFieldsAccount[IDXU_PASSWORD].getText().trim();
		if (passwd.isEmpty() )
			passwd = null;				
		
		m_cryptedPwd = passwd;
		
		m_username = m_entryFieldsAccount[IDXU_USERNAME].getText().trim();
		if (m_username.isEmpty() )
			m_username = null;				

		// Listeners run synchronously here and see the values just stored.
		firePasswordEvent(ADChangeEvent.PASSWORD_SENT);
		
		try {
		    // Sleeps 800 ms on the calling thread before closing; an interrupt only cuts the wait
		    // short.
		    Thread.sleep(800);
		} catch(InterruptedException ex) { /* ignored */ }

		dispose();
	}
	
	/**
	 * Dispose
	 */
	public void Dispose()
	{
		// Routes through onCancel, so no event is fired.
		onCancel();
	}

	/**
	* Cancel-Processing.
	*/
	public void onCancel()
	{
		dispose();
	}

	/** return the ID for the help system.
	* @return help context ID
	*/
	public int getHelpCode()
	{
		return -1;
	}

	/**
	 * @param ccl
	 */
	public void addPasswordListener(IADChangeListener ccl)
	{
		Object listeners[] = m_EventListeners.getListenerList();
		for (Object o : listeners)
			if (o.equals(ccl))
			{
				System.out.println("Login:IADChangeListener:already a listener:"+ccl.getClass().getName());
				return;
			}
		m_EventListeners.add(IADChangeListener.class, ccl);
	}

	/**
	 * @param ccl
	 */
	public void removePasswordListener(IADChangeListener ccl)
	{
		m_EventListeners.remove(IADChangeListener.class, ccl);
	}

	/**
	 * firePasswordEvent
	 * @param type int
	 */
	protected void firePasswordEvent(int type)
	{
		try
		{
			ADChangeEvent changeEvent = new ADChangeEvent(this, type);
			Object listeners[] = m_EventListeners.getListenerList();
			// The newest listener is called first; a Throwable from one listener stops the loop
			// and is printed to standard output.
			for (int i = listeners.length - 2; i >= 0; i -= 2)
			{
				if (listeners[i] == IADChangeListener.class)
					((IADChangeListener) listeners[i + 1]).ADChangeActionPerformed(changeEvent);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
		}
	}


	/**
	 * Main program (testing)
	 * @param args String[]
	 */
	public static void main(String[] args)
	{
		Dialog diag = null;
		// Test entry with no owner and no listener, so OK notifies nobody and only closes the
		// dialog.
		ADLoginDlg logindlg = new ADLoginDlg( diag, "Give AD Server User Data ", true
				, "testuser", null);
		logindlg.setVisible(true);
	}

}
