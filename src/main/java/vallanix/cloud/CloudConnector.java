/*
 * Builds a Swing panel where a user enters an online account's name and password, and manages the
 * key pair tied to that account. The constructor builds the form once. setUser loads the stored
 * credentials and keys from the user's person record into the fields and into m_PublicKey and
 * m_PrivateKey. connectCloud and validateCloudValues log in with the typed values and compare the
 * local public key with the one the server holds; they settle any mismatch through dialogs, then
 * write the outcome back to the user record and to the server. The import, generate, connect and
 * validate paths all share m_PublicKey and m_PrivateKey, and most public methods read m_CUser, so
 * setUser must run before them.
 */
package vallanix.cloud;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.http.HttpResponse;

import belsatec.cloud.CloudTools;
import belsatec.cloud.ICloudServices;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.KeysGenerator;
import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.User;

public class CloudConnector 
{
    private int m_retCode = HttpClientTools.E_HTTPCLIENT_OK;
    /**
     * Indices into the parallel label and field arrays built in createPanel; NUM_U_FIELDSONLINE is
     * the length of both arrays.
     */
    private static final int IDXU_USERNAMEONLINE	= 0;
    private static final int IDXU_PASSWORDONLINE	= 1;
    private static final int NUM_U_FIELDSONLINE		= 2;
    
    /**
     * Result codes of connectCloud. NOT_CONNECTED is its starting value, CANCEL means the user
     * declined a key dialog, and LOGIN_FAILED means missing credentials or a 401 answer.
     */
    public static final int NOT_CONNECTED			= 3;
    public static final int CONNECTED				= 5;
    public static final int CANCEL					= 6;
    public static final int LOGIN_FAILED			= 7;
                             
    /**
     * Resolved from the application's service provider in the constructor and used for every
     * server call: login, public key lookup and upload.
     */
    private ICloudServices m_CloudServices;
    private IResourceProxy m_ResourceProxy;
    private IRxApplication m_App;
    private Frame m_Frame;
    
    /**
     * User being edited, null until setUser is called; exportKeys, setUserValues and connectCloud
     * check for null, while compareLoginToActiveCredentials and the generate button's thread
     * dereference it directly.
     */
    private CUser m_CUser;

    private JFileChooser m_FileChooser; 
    
    /**
     * The export button is enabled only while a public key is loaded, as decided in setUserValues.
     */
    private JButton m_importKeys;
    private JButton m_exportKeys;
    private JButton m_generateKeys;
    
    /**
     * Labels and input fields in matching order, indexed by IDXU_USERNAMEONLINE and
     * IDXU_PASSWORDONLINE.
     */
    private String[] m_labelStringsOnlineAccount;
    private JTextField[] m_entryFieldsOnlineAccount;
    private JCheckBox m_CheckBoxUseOtherAccount;
    private JTextField m_InputSubscription;
    
    private JPanel basePanel;

    /**
     * Working copy of the key pair. It is filled by setUserValues, importKeys and
     * generateCloudKeys, and connectCloud and validateCloudValues compare it with the key the
     * server returns.
     */
    private String m_PublicKey;
    private String m_PrivateKey;
    
    /**
     * Upper limit on the characters accepted by the username field; the password field gets no
     * limit here.
     */
    static final int FIELD_TEXT_MAX_LENGTH	= 256; 
    
    private static final String passwE = "<SECRET>";
    
    /**
     * When true, the panel shows only the account inputs and setUser leaves the fields empty, so
     * the typed values can be checked with compareLoginToActiveCredentials.
     */
    private boolean m_onlyCredentialComparison;    
    
    public CloudConnector(IRxApplication app) 
    {
    	// Defaults to the full panel, with the description, shop link and key buttons shown.
    	this(app, false);
    }
    
    /**
     * The proxy and cloud services are fetched before createPanel runs, and the panel is built
     * right away, so getPanel never returns null after construction.
     */
    public CloudConnector(IRxApplication app, boolean onlyCredentialComparison) 
    {
    	m_App = app;
    	m_onlyCredentialComparison = onlyCredentialComparison;
        m_ResourceProxy = m_App.getResourceProxy();
    	m_CloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class);
    	createPanel();
    }
    
    public JPanel getPanel()
    {
    	return basePanel;
    }
    
    public void setUser(CUser user)
    {
    	// The user is stored even in comparison mode, because compareLoginToActiveCredentials
    	// reads the stored credentials from it.
    	m_CUser = user;
    	if (!m_onlyCredentialComparison)
    		setUserValues();
    }
    
    /**
     * Copies the stored account name and the decrypted password into the fields, but only when
     * each is non-empty, so text already typed is not blanked. It also loads the keys.
     * connectCloud calls it again at the end to reflect the updated record.
     */
    private void setUserValues()
    {
    	if (m_CUser != null)
    	{
    		CPerson cperson = m_CUser.getCPerson();
            String	cloudUserName = cperson.getCloudUserName();
            String	cloudPassword = CloudTools.decryptCloudUserPassword(cperson.getCloudPassword());
            if ((cloudUserName != null) && (!cloudUserName.isEmpty()))
            {
            	m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE].setText(cloudUserName);
            }
            if ((cloudPassword != null) && (!cloudPassword.isEmpty()))
            {
            	m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE].setText(cloudPassword);
            }
            m_PublicKey = cperson.getPublicKey();
            m_PrivateKey = cperson.getPrivateKey();
            // Export is enabled only when a public key exists; export itself also needs a private
            // key.
            if (m_PublicKey != null)
            	m_exportKeys.setEnabled(true);
            else
            	m_exportKeys.setEnabled(false);
    	}    	
    }
    
    /**
     * Returns 0 when the typed credentials match the stored ones and 1 otherwise. The name is
     * compared ignoring case and the password exactly, after both typed values are trimmed. For
     * example, stored "Anna"/"pw" with typed "anna"/"pw" gives 0, while typed "anna"/"PW" gives 1.
     * A missing stored name or password always gives 1.
     */
    public int compareLoginToActiveCredentials()
    {
    	int result;
    	boolean credentialsMatch = false;
    	CPerson cperson = m_CUser.getCPerson();
        String	cloudUserName = cperson.getCloudUserName();
        String	cloudPassword = CloudTools.decryptCloudUserPassword(cperson.getCloudPassword());
        String  activeUserName = getUsername();
        String  activePassword = getPassword();
        if ((cloudUserName != null) && (!cloudUserName.isEmpty()))
        {
        	if (cloudPassword != null && (!cloudPassword.isEmpty()))
        	{
        		if (activeUserName != null)
        		{
	        		if (cloudUserName.equalsIgnoreCase(activeUserName))
	        		{
	        			if (activePassword != null && cloudPassword.equals(activePassword))
	        			{
	        				credentialsMatch = true;
	        			}
	        		}
        		}        		
        	}
        }
        result = (credentialsMatch == true) ? 0 : 1 ;
        return result;
    }
    
    /**
     * Reports whether any cloud field of newUser differs from oldUser. A non-null new value that
     * differs counts as a change, but a new null counts only for the user name. For example, old
     * password "x" with new password null is not a change, while old name "a" with new name null
     * is.
     */
    public boolean cloudValuesChanged(CUser oldUser, CUser newUser)
    {
    	CPerson cpersonOld = oldUser.getCPerson();
    	CPerson cpersonNew = newUser.getCPerson();
    	
    	String newUsername = cpersonNew.getCloudUserName();
		String newPasswd = cpersonNew.getCloudPassword();
		String newPubKey = cpersonNew.getPublicKey();
		String newPrivateKey = cpersonNew.getPrivateKey();

		String oldUsername = cpersonOld.getCloudUserName();
		String oldPasswd = cpersonOld.getCloudPassword();
		String oldPubKey = cpersonOld.getPublicKey();
		String oldPrivateKey = cpersonOld.getPrivateKey();

		boolean changed = false;

		if ((newUsername != null) && (!newUsername.equals(oldUsername)))
		{
			changed = true;
		}
		if ((newPasswd != null) && (!newPasswd.equals(oldPasswd)))
		{
			changed = true;
		}
		if ((newPubKey != null) && (!newPubKey.equals(oldPubKey)))
		{
			changed = true;
		}
		if ((newPrivateKey != null) && (!newPrivateKey.equals(oldPrivateKey)))
		{
			changed = true;
		}
		// Covers clearing the account name, which the checks above miss because they require a
		// non-null new value.
		if ((newUsername == null) && (oldUsername != null))
		{
			changed = true;
		}
		return changed;
    }
    
    /**
     * Trimmed, and empty becomes null, so callers need only test for null.
     */
    private String getUsername()
    {
    	String username = m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE].getText().trim();
	    if (username.isEmpty())
	    	username = null;
    	return username;
    }

    /**
     * The password is trimmed too, so leading or trailing spaces are never part of the value sent
     * or compared.
     */
    private String getPassword()
    {
    	String passwd = m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE].getText().trim();
	    if (passwd.isEmpty())
	    	passwd = null;
    	return passwd;
    }
    
    private void createPanel() 
    {
        basePanel = PanelFactory.createEmptyPanel(1);
        m_labelStringsOnlineAccount = new String[NUM_U_FIELDSONLINE];
        m_entryFieldsOnlineAccount = new JTextField[NUM_U_FIELDSONLINE];
        
        m_labelStringsOnlineAccount[IDXU_USERNAMEONLINE] = ResResource.L_ONLINE_USER;
        m_labelStringsOnlineAccount[IDXU_PASSWORDONLINE] = ResourceLabels.L_Password;
        
        {
        	// The username field is an RxTextField so that it can enforce FIELD_TEXT_MAX_LENGTH;
        	// the password uses RxPasswordField for masked input.
        	RxTextField cloudUsernameField = new RxTextField(40);
        	cloudUsernameField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        	m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE] = cloudUsernameField;
        }
        m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE] = new RxPasswordField(40);

        boolean[] sepIdx = {true, false};
        JTextField onlineDescr1 = new JTextField(ResResource.L_ONLINE_DESCRIPTION1);
	    onlineDescr1.setEditable(false);
        JTextField onlineDescr2 = new JTextField(ResResource.L_ONLINE_DESCRIPTION2);
	    onlineDescr2.setEditable(false);
	    JComponent[] comps = { onlineDescr1 };
	    JPanel onlineDescr = PanelFactory.createVerticalComponentPanel(comps, sepIdx);
	    
	    JButton onlineShopBut = new JButton(ResResource.L_ONLINE_SHOP_LINK);
	    // Opens a fixed web page in the system browser. Because DesktopWrapper.browse catches its
	    // own exceptions, this catch and the fallback dialog showing the address are reached only
	    // by throwables that escape it, such as errors.
	    onlineShopBut.addActionListener(new ActionListener() {
	    	@Override
	    	public void actionPerformed(ActionEvent ae) {
	    		String url = "http://portal.vendor.example";
	    	    boolean success = false;
	    		try {
	    			DesktopWrapper dw = new DesktopWrapper();
	    			dw.browse(url);
	    			success = true;
	    		}
	    		catch (Throwable t) {
	    		    t.printStackTrace(System.out);
	    		    RxLogWriter.writeLogMsg("UserAdmDlg: Failed to open browser: "+t.getMessage());
	    		    success = false;
	    		}
	    		if (! success) {
	            	try {
	            		JOptionPane.showMessageDialog(null, "Web link not found at\n"+url);
	            	} catch (Exception e) {
	            		e.printStackTrace();                
	            	}
	    		}
	    	}
	    });
	    JComponent[] onlinebutts = { onlineShopBut };
	    JPanel onlineShopPanel = PanelFactory.createButtonPanel(onlinebutts);
	    JPanel onlineAccountPanel = PanelFactory.createInputPanel(m_labelStringsOnlineAccount, m_entryFieldsOnlineAccount, null);
	    onlineAccountPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_ONLINE_ACCOUNT_GB));
	    JPanel subscription = createOnlineSubscriptionPanel();
	    JComponent[] onlinecomponents = {onlineDescr, onlineShopPanel, onlineAccountPanel, subscription };
	    // Gives the four stacked sections a common size so that they line up vertically.
	    LayoutTools.makeSameSize(onlinecomponents, (short) 1);
	    
	    JPanel buttonpanel = PanelFactory.createEmptyPanel(0);
        m_importKeys = new JButton(ResBase.L_IMPORT_KEYS);
        m_importKeys.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                importKeys();
            }
        });
        m_exportKeys = new JButton(ResBase.L_EXPORT_KEYS);
        // Stays disabled until setUserValues finds a stored public key.
        m_exportKeys.setEnabled(false);
        m_exportKeys.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                exportKeys();
            }
        });
        m_generateKeys = new JButton(ResBase.L_GENERATE_NEW_KEYS);
        m_generateKeys.setEnabled(true);
        m_generateKeys.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
            	// Asks twice, through generateNewPrivateKeyBtnAction with doubleCheck set, before
            	// replacing keys; any answer other than Generate stops here.
            	int ret = generateNewPrivateKeyBtnAction(true);
            	if (ret == JOptionPane.YES_OPTION)
            	{
            		// The login, upload and database work run on a separate thread, which keeps
            		// the network calls off the Swing event thread.
            		Thread generateKeysThread = new Thread(new Runnable()
	        		{
	        		    public void run()
	        		    {
	        		    	// Paired with unSubscribeConnection at the end of run, which is
	        		    	// reached on both the success and the failure branch.
	        		    	m_CloudServices.subscribeConnection();
	        		        CPerson cperson = m_CUser.getCPerson();
	        		        String	cloudUserName = getUsername();
	        		        String	cloudPassword = getPassword();
	        				// Logs in with the typed credentials; only status 200 goes on to
	        				// generate keys, and anything else shows the authentication error.
	        				int retCode = m_CloudServices.setAuthenticated(cloudUserName, cloudPassword);
	        				if (retCode == 200)
	        				{
	        					// Captured first because generateCloudKeys overwrites m_PublicKey
	        					// and m_PrivateKey. newPrivateKey, read after the call, is
	        					// therefore the freshly generated private key.
	        					String oldPubKey = m_PublicKey;
	    	        			String newPubKey = generateCloudKeys(null);
	    	        			String newPrivateKey = m_PrivateKey;
	    	        			boolean cloudUpdate = true;
	        		            int returnVal = 0;
	        		            boolean update = false;
	        		            
	
	        		        	if (cloudUpdate == true)
	        		            {
	        		            	// The new public key is uploaded before anything is stored
	        		            	// locally, and the user record is updated only when the server
	        		            	// answers 200.
	        		            	retCode = m_CloudServices.setUsersPublicKey(newPubKey, cloudUserName, cloudPassword);
	        		                if (retCode != 200)
	        		                {
	        		                    JOptionPane.showMessageDialog(null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_CLOUD + ".\n" +  ResBase.L_CONNECTION_FAILED + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.WARNING_MESSAGE);
	        		                }
	        		                else
	        		                {
	        		                	m_PublicKey = newPubKey;
	        		                    returnVal = CONNECTED;
	        		                    update = true;
	        		                }
	        		            }
	        		            if (update == true)
	        		            {
	        		            	// Copies the new pair onto the person only when the public key
	        		            	// really changed from the one held before generation.
	        		            	if ((m_PublicKey != null) && (!m_PublicKey.equals(oldPubKey))) 
	        		            	{
	        		            		m_CUser.getCPerson().setPublicKey(m_PublicKey);
	        		            		m_CUser.getCPerson().setPrivateKey(newPrivateKey);
	        		            	}
	        		                cloudUpdate = true;
	        		                {
	        		                	// Loads the stored version of the user by username, so
	        		                	// that updateUser gets both the old and the new record;
	        		                	// any failure is reported as a database storage error.
	        		                	User quser = new User();
	        		                	quser.setUsername(m_CUser.getUser().getUsername());
	        		                	try
	        		                	{
	        			    	        	User saved_user = m_ResourceProxy.getUser(quser);
	        			    	        	CUser oldUser = m_ResourceProxy.getCUser(saved_user);
	        			    	        	m_ResourceProxy.updateUser(oldUser, m_CUser);
	        			    	        }
	        		                	catch(Exception e)
	        		                	{
	        		                		cloudUpdate = false;
	        		                		JOptionPane.showMessageDialog(null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB + ".\n" +  ResBase.L_CONNECTION_FAILED + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
	        		                        	returnVal = NOT_CONNECTED;
	        		                    	}
	        		                }
	        		            }
	        				}
	        				else
		        			{
		        				JOptionPane.showMessageDialog(null, ResBase.L_FAILED_TO_CONNECT_CLOUD + ".\n" +ResBase.L_AUTHENTICATION_FAILED + ". " + ResBase.L_WRONG_ACCOUNT_ID_OR_PW + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
			        		}
	        		        m_CloudServices.unSubscribeConnection(true);
	        		    }
	        		});
	        		generateKeysThread.start();  
            	}
            }
        });
        
        // Glue on both ends centres the three buttons, with 8-pixel struts between them.
        buttonpanel.add(Box.createHorizontalGlue());
        buttonpanel.add(m_importKeys);
        buttonpanel.add(Box.createHorizontalStrut(8));
        buttonpanel.add(m_exportKeys);
        buttonpanel.add(Box.createHorizontalStrut(8));
        buttonpanel.add(m_generateKeys);
        buttonpanel.add(Box.createHorizontalGlue());
        // Fixes the row at 350 pixels wide and its natural height, so the vertical layout neither
        // stretches nor shrinks it.
        Dimension d3 = new Dimension(350, buttonpanel.getPreferredSize().height);
        buttonpanel.setPreferredSize(d3);
        buttonpanel.setSize(d3);
        buttonpanel.setMaximumSize(d3);
        buttonpanel.setMinimumSize(d3);
        
	    // In credential-comparison mode, only the account inputs and fillers are added; the
	    // description, shop link and key buttons are left out.
	    basePanel = PanelFactory.createEmptyPanel(1);
	    if (!m_onlyCredentialComparison)
	    {
		    basePanel.add(onlineDescr);
		    basePanel.add(onlineShopPanel);
	    }
        basePanel.add(onlineAccountPanel);
        basePanel.add(PanelFactory.createFillerY());
        basePanel.add(PanelFactory.createFillerY());        
        if (!m_onlyCredentialComparison)
        	basePanel.add(buttonpanel);
        basePanel.add(PanelFactory.createFillerY());
    }
    
    /**
     * Opens a file chooser and returns the absolute path of the first selected file, or null if
     * nothing was chosen. Import restricts the choice to TXT files; export passes no filter, and
     * exportKeys treats the returned path as a directory.
     */
    protected String browseFile(String header, boolean export)
    {
    	UITools.setSystemLookAndFeel();
		String selectedPath = null;
        RxFileFilter filter = null;
        if(export == false)
        {
	        filter = new RxFileFilter();
	        filter.addExtension("TXT");
	        filter.setDescription("Text file");
        }
        File[] files = UITools.openFileChooser(m_Frame, filter, null, header, null, false, true, false, export, false);
        
	    if (files != null)
		{
			File file = files[0];
			if (file != null)
			{
				selectedPath = file.getAbsolutePath();
	    	}
		}
        return selectedPath;
    }
    
    /**
     * Builds a titled section with a checkbox, an input field and a verify button, all created
     * disabled.
     */
    private JPanel createOnlineSubscriptionPanel()
    {
		Action CBaction = new AbstractAction(ResResource.L_ONLINE_CB_OTHER_ACC)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              AbstractButton button = (AbstractButton)e.getSource();
              boolean selected = button.isSelected();
              // TODO add functionality here.
            }
        };
	    m_CheckBoxUseOtherAccount = new JCheckBox(CBaction);
	    m_CheckBoxUseOtherAccount.setEnabled(false);
	
	    Action butAction = new AbstractAction(ResResource.L_ONLINE_VERIFY)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              AbstractButton button = (AbstractButton)e.getSource();
              boolean selected = button.isSelected();
              // TODO add functionality here.
            }
        };
        JButton butVerify = new JButton(butAction);
        butVerify.setEnabled(false);
	        
        m_CheckBoxUseOtherAccount.setAlignmentX(0.0f);
        m_CheckBoxUseOtherAccount.setAlignmentY(0.0f);
        m_InputSubscription = new JTextField(40);
        m_InputSubscription.setEnabled(false);
        
        JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.setBorder(BorderFactory.createTitledBorder(ResResource.L_ONLINE_SUBSCRIPTION_GB));
        
        JPanel cpanel = PanelFactory.createEmptyPanel(0);
        cpanel.add(PanelFactory.createFillerX());
        cpanel.add(PanelFactory.createFillerX());
        cpanel.add(new JLabel(ResResource.L_ONLINE_SUBSCR_USER));
        cpanel.add(m_InputSubscription);
        cpanel.add(butVerify);

        panel.add(m_CheckBoxUseOtherAccount);
        panel.add(cpanel);
        
        return panel;
    }
    
    private boolean exportKeys()
    {
    	if (m_CUser == null)
    		return false;
    	String outputPath = browseFile(ResBase.L_EXPORT_KEYS, true);
        System.out.println("KEY output " + outputPath);
        String prvKey = m_CUser.getCPerson().getPrivateKey();
        String pubKey = m_CUser.getCPerson().getPublicKey();
        if (prvKey != null && outputPath != null)
        {
            File file = new File(outputPath + FileTools.getFileSeparator() +
            		                          "Romexis_cloud_keychain_" + getUsername() + ".txt");
            try
            {
            	OutputStream out = new FileOutputStream(file);
            	out = new Obfuscator.Crypt(out);
                out.write(pubKey.getBytes());
                // The colon separator is what importKeys splits on, so the file must hold exactly
                // one colon.
                out.write(":".getBytes());
                out.write(prvKey.getBytes());
                out.flush();
                out.close();
                JOptionPane.showMessageDialog(null, ResBase.L_KEY_EXPORTED_TO +
                                              ":\n" + file.getAbsolutePath(), ResBase.L_PLANMECA_ONLINE, JOptionPane.INFORMATION_MESSAGE);
            }
            catch(Exception ex)
            {
                JOptionPane.showMessageDialog(null, ResBase.E_KEY_EXPORT_FAILED, ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Reads a key file written by exportKeys and replaces the working key pair. It does not touch
     * the user record; connectCloud and validateCloudValues later copy m_PublicKey and
     * m_PrivateKey into it.
     */
    private void importKeys()
    {
        String inputPath = browseFile(ResBase.L_IMPORT_KEYS, false);
        if (inputPath == null)
            return;
        try 
        {
            byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray(inputPath);
            String s = new String(stlBytes);
            // For example, "AAA:BBB" gives public key AAA and private key BBB, while any content
            // with a different number of colons is rejected as an invalid key.
            String[] res = s.split(":");
            if (res.length == 2)
            {
                m_PublicKey = res[0];
                m_PrivateKey = res[1];
            }
            else
            {
                JOptionPane.showMessageDialog(null, ResBase.L_INVALID_KEY + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
            }
        } 
        catch (Exception e) 
        {
            JOptionPane.showMessageDialog(null, ResBase.L_KEY_IMPORT_FAILED + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    
    /**
     * Decides which cloud fields newUser is saved with and returns true when saving may go ahead.
     * A blank username keeps all old values. A missing password returns false. Otherwise the
     * server's stored public key for the account, together with the response status, decides the
     * outcome.
     */
    public boolean validateCloudValues(CUser newUser)
    {
    	m_CloudServices.subscribeConnection();
    	String cloudUserName = getUsername();
    	String cloudPassword = getPassword();
		if ((cloudUserName != null) && (!cloudUserName.isEmpty()))
		{	        			
			if ((cloudPassword != null) && (!cloudPassword.isEmpty()))
			{
				// Login is attempted only when both values are present; the branching below uses
				// the status of the public key request instead.
				m_CloudServices.setAuthenticated(cloudUserName, cloudPassword);
			}
		}
		String oldCloudUsername = null;
        String oldCloudPasswd = null;
        String oldPubKey = null;
        String oldPrivateKey = null;
        // Old values stay null when no user was set, so restoring them clears those fields on
        // newUser.
        if (m_CUser != null)
        {
	        CPerson cperson = m_CUser.getCPerson();
	        oldCloudUsername = cperson.getCloudUserName();
	        oldCloudPasswd = cperson.getCloudPassword();
	        oldPubKey = cperson.getPublicKey();
	        oldPrivateKey = cperson.getPrivateKey();
        }
		CPerson newPerson = newUser.getCPerson();
        boolean valid = false;
        String cloudUsername = getUsername();
        if (cloudUsername == null)
        {
        	newPerson.setCloudUserName(oldCloudUsername);
        	newPerson.setCloudPassword(oldCloudPasswd);
        	newPerson.setPublicKey(oldPubKey);
        	newPerson.setPrivateKey(oldPrivateKey);
        	valid = true;
        }
        else if (cloudPassword == null)
        {
            JOptionPane.showMessageDialog(null, ResBase.L_PW_FOR_CLOUD_IS_MISSING + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
        }
        else
        {
        	// The status splits the flow three ways: 200 compares keys, 401 rejects the
        	// credentials, and any other status falls back to comparing with the stored values.
        	HttpResponse response = m_CloudServices.getUsersPublicKeyInResponse(cloudUsername);
        	int retCode = response.getStatusLine().getStatusCode();
            
            if (retCode == 200)
            {
            	String cryptedPwd = CloudTools.encryptCloudUserPassword(cloudPassword);
                // If the password cannot be encrypted, the old credentials are kept and the method
                // returns early, so it must unsubscribe here itself.
                if (cryptedPwd == null)
                {
                	newPerson.setCloudUserName(oldCloudUsername);
                	newPerson.setCloudPassword(oldCloudPasswd);
                    m_CloudServices.unSubscribeConnection(true);
                    return true;
                }
                else
                {
                	String pubKeyC = HttpClientTools.getHeader(response,"Public_Key");
                	// An empty header is treated the same as a missing one, meaning the server
                	// holds no key for this account.
                	if(pubKeyC != null && pubKeyC.isEmpty())
                		pubKeyC = null;
                	// Four cases: no key on either side generates and uploads a pair; a key only
                	// on the server asks the user; a key only locally uploads it; keys on both
                	// sides are either saved or, if they differ, resolved through
                	// openKeyConflictOptions.
                	if (m_PublicKey == null)
                	{
                		if (pubKeyC == null)
                		{
                    		newPerson.setCloudUserName(cloudUsername);
                        	newPerson.setCloudPassword(cryptedPwd);
                        	// Passing newUser makes generateCloudKeys store the new pair on
                        	// newPerson as well as in the fields.
                        	m_PublicKey = generateCloudKeys(newUser);
        	            	retCode = m_CloudServices.setUsersPublicKey(m_PublicKey, cloudUsername, cloudPassword);
                        	valid = true;
                		}
                		else
                		{
                			int res = JOptionPane.showConfirmDialog(null, ResBase.L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER + ".\n" +
    	            		           ResBase.L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT, 
    	            		           ResBase.L_PLANMECA_ONLINE,
    	            		           JOptionPane.YES_NO_OPTION,
    	            		           JOptionPane.ERROR_MESSAGE);                                   
    	                    // No keeps every old value and allows the save; Yes, or closing the
    	                    // dialog, leaves valid false so the save is held back.
    	                    if (res == JOptionPane.NO_OPTION)
    	                    {
    	                    	valid = true;
    	                    	newPerson.setCloudUserName(oldCloudUsername);
    		                	newPerson.setCloudPassword(oldCloudPasswd);
    		                	newPerson.setPublicKey(oldPubKey);
    		                	newPerson.setPrivateKey(oldPrivateKey);
    	                    }
                		}
                	}
                	else
                	{
                		if (pubKeyC == null)
                		{
                			newPerson.setPublicKey(m_PublicKey);
                        	newPerson.setPrivateKey(m_PrivateKey);
                        	retCode = m_CloudServices.setUsersPublicKey(m_PublicKey, cloudUsername, cloudPassword);
                        	valid = true;
                		}
                		else if (!m_PublicKey.equals(pubKeyC))
                		{
                    		// Ignore keeps the old keys. Generate creates and uploads a new pair,
                    		// and restores the old keys on newPerson if the upload fails. Import,
                    		// or closing the dialog, leaves valid false.
                    		int res = openKeyConflictOptions(true);
                    		// option indices: 0 import, 1 generate, 2 ignore
                    		if(res == 2)
                    		{
                    			valid = true;
                    			newPerson.setPublicKey(oldPubKey);
                    			newPerson.setPrivateKey(oldPrivateKey);
                    		}
                    		else if (res == 1)
                    		{
                    			m_PublicKey = generateCloudKeys(newUser);
        		            	retCode = m_CloudServices.setUsersPublicKey(m_PublicKey, cloudUsername, cloudPassword);
                                if (retCode != 200)
                                {
                                	newPerson.setPublicKey(oldPubKey);
                                	newPerson.setPrivateKey(oldPrivateKey);
                                }
                                valid = true;
                    		}
                		}
                		else
                		{
                			// Local and server keys match, so the typed credentials and the
                			// current pair are saved.
                			newPerson.setCloudUserName(cloudUsername);
        	            	newPerson.setCloudPassword(cryptedPwd);
        	            	newPerson.setPublicKey(m_PublicKey);
        	            	newPerson.setPrivateKey(m_PrivateKey);
        	            	valid = true;
                		}
                	}                	
                }               
            }
            else if (retCode == 401)
            {
            	// Wrong credentials block the save, because valid stays false.
            	JOptionPane.showMessageDialog(null, ResBase.L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
            }
            else
            {        	
            	// For any other status, old values are kept when encryption fails or when the name
            	// and encrypted password are unchanged. With no stored account, the user may
            	// choose to save anyway. A changed account that already had a stored name returns
            	// false.
            	String cryptedPwd = CloudTools.encryptCloudUserPassword(cloudPassword);
                if (cryptedPwd == null)
                {
                	newPerson.setCloudUserName(oldCloudUsername);
                	newPerson.setCloudPassword(oldCloudPasswd);
                	newPerson.setPublicKey(oldPubKey);
                	newPerson.setPrivateKey(oldPrivateKey);
                	valid = true;
                }
                else if (cryptedPwd.equals(oldCloudPasswd) && cloudUsername.equals(oldCloudUsername))
                {
                	newPerson.setCloudUserName(oldCloudUsername);
                	newPerson.setCloudPassword(oldCloudPasswd);
                	newPerson.setPublicKey(oldPubKey);
                	newPerson.setPrivateKey(oldPrivateKey);
                	valid = true;
                }
                else
                {
                	if (oldCloudUsername == null)
                	{
                		int res = JOptionPane.showConfirmDialog(null, ResBase.L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS + ".\n" +
                    		           ResBase.L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY, 
                    		           ResBase.L_PLANMECA_ONLINE,
                    		           JOptionPane.YES_NO_OPTION,
                    		           JOptionPane.WARNING_MESSAGE);                                   
                                                	
	                    // OK_OPTION and YES_OPTION share the same value, so the Yes button stores
	                    // the new credentials. Either answer still allows the save.
	                    if (res == JOptionPane.OK_OPTION)
	                    {
		                   	newPerson.setCloudUserName(cloudUsername);
		                   	newPerson.setCloudPassword(cryptedPwd);
	                    }
                    	valid = true;
                	}
                }
            }
        }
        // Every path except the early return above reaches this unsubscribe.
        m_CloudServices.unSubscribeConnection(true);
        return valid;
    }
    
	/**
	 * Returns 0 for import, 1 for generate, 2 for ignore, or -1 if the dialog is closed; ignore
	 * has the initial focus. With doubleCheck, generate must be confirmed: No reopens the dialog
	 * recursively, while closing the confirmation keeps generate.
	 */
	private int openKeyConflictOptions(boolean doubleCheck)
    {
        Object[] options = { ResBase.L_IMPORT_NEW_KEY, ResBase.L_GENERATE_NEW_KEYS, ResBase.L_IGNORE} ;
        int res = JOptionPane.showOptionDialog(null,
        		   ResBase.L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY + ".\n" + "\n" +
                   ResBase.L_DO_YOU_WANT_TO_IMPORT_NEW_KEY + "\n" +
                   ResBase.L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST + "\n" +
                   ResBase.L_IGNORE_FOR_NOW + "\n" , 
                   ResBase.L_PLANMECA_ONLINE, 
                   JOptionPane.YES_NO_CANCEL_OPTION,
                   JOptionPane.WARNING_MESSAGE,
                   null,
                   options,
                   options[2]);
        // index 1 is "generate new keys"
        if (res == 1 && doubleCheck)
        {
            int resdbl = JOptionPane.showConfirmDialog(null, ResBase.L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED, 
                					   ResBase.L_PLANMECA_ONLINE, 
                					   JOptionPane.YES_NO_OPTION,
                					   JOptionPane.INFORMATION_MESSAGE);                                   
            if (resdbl == JOptionPane.NO_OPTION)
            	res = openKeyConflictOptions(true);
        }
        return res;
    }
    
    /**
     * The options are 0 for generate and 1 for cancel, and generate's index equals YES_OPTION,
     * which the caller tests for. Cancel has the initial focus. Confirmation works as in
     * openKeyConflictOptions: No asks again from the start.
     */
    private int generateNewPrivateKeyBtnAction(boolean doubleCheck)
    {
        Object[] options = { ResBase.L_GENERATE_NEW_KEYS, ResBase.L_CANCEL} ;
        int res = JOptionPane.showOptionDialog(null,
        		   ResBase.L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD + ".\n" +
                   ResBase.L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST + "\n" +
                   ResBase.L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT + ".\n", 
                   ResBase.L_PLANMECA_ONLINE, 
                   JOptionPane.YES_NO_CANCEL_OPTION,
                   JOptionPane.WARNING_MESSAGE,
                   null,
                   options,
                   options[1]);
       if (res == JOptionPane.YES_OPTION && doubleCheck)
       {
           int resdbl = JOptionPane.showConfirmDialog(null, ResBase.L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED, 
               						   ResBase.L_PLANMECA_ONLINE, 
               						   JOptionPane.YES_NO_OPTION,
               						   JOptionPane.INFORMATION_MESSAGE);
           if (resdbl == JOptionPane.NO_OPTION)
               res = generateNewPrivateKeyBtnAction(true);
       }
       return res;
    }
    
    /**
     * Logs in with the typed credentials and compares the local key with the server's. The values
     * that should change are staged in the new* variables; changes are saved to the database
     * first, and the key is then uploaded when cloudUpdate is set. For example, with no key on
     * either side, a pair is generated and staged, the record is updated, and an upload answered
     * with 200 returns CONNECTED.
     */
    public int connectCloud()
    {
    	int returnVal = NOT_CONNECTED;
    	if (m_CUser != null)
    	{
	        CPerson person = m_CUser.getCPerson();
	        String  cloudUsername = getUsername();
	        String  cloudPassword = getPassword();
	        String oldUsername = person.getCloudUserName();
	        String oldPassword = person.getCloudPassword();
	        String oldPubKey = person.getPublicKey();
	        String newCloudUsername = null;
	        String newCloudPassword = null;
	        String newPubKey = null;
	        String newPrivateKey = null;
	        boolean cloudUpdate = false;
	                
	        // A blank name or password is handled like a rejected login, showing the 401 message.
	        if (cloudUsername == null || cloudPassword == null)
	        {
	        	returnVal = LOGIN_FAILED;
	        	cloudAuthentFailed(401);
	        }
	        else
	        {
		        int retCode = m_CloudServices.setAuthenticated(cloudUsername, cloudPassword);
				if (retCode == 200)
				{
		        	String cryptedPwd = CloudTools.encryptCloudUserPassword(cloudPassword);
		            // A null result means the server holds no public key for this account.
		            String pubKeyC = m_CloudServices.getUsersPublicKey(cloudUsername);
		            if (m_PublicKey == null)
		            {
		            	if (pubKeyC == null)
		            	{
		                	newCloudUsername = cloudUsername;
		                	newCloudPassword = cryptedPwd;
		                	m_PublicKey = generateCloudKeys(null);
		                	newPubKey = m_PublicKey;
		                	newPrivateKey = m_PrivateKey;
		                	cloudUpdate = true;
		            	}
		            	else
		            	{
		                	int res = JOptionPane.showConfirmDialog(null, ResBase.L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER + ".\n" +
		                		           ResBase.L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT, 
		                		           ResBase.L_PLANMECA_ONLINE,
		                		           JOptionPane.YES_NO_OPTION,
		                		           JOptionPane.ERROR_MESSAGE);                                   
		                	// No returns CANCEL and Yes returns LOGIN_FAILED; closing the dialog
		                	// leaves NOT_CONNECTED, and nothing is staged in any of these cases.
		                	if (res == JOptionPane.NO_OPTION)
		                    {
		                    	returnVal = CANCEL;
		                    }
		                    else if (res == JOptionPane.YES_OPTION)
		                    {
		                        returnVal = LOGIN_FAILED;
		                    }
		                }
		            }
		            else if (pubKeyC == null)
		            {
		            	newCloudUsername = cloudUsername;
		            	newCloudPassword = cryptedPwd;
		            	newPubKey = m_PublicKey;
		            	newPrivateKey = m_PrivateKey;
		            	cloudUpdate = true;
		            }
		            else if (!m_PublicKey.equals(pubKeyC))
		            {
		                // Ignore returns CANCEL. Generate stages the credentials with a new pair
		                // for upload. Import reloads the pair from a file and stages only the
		                // keys, so cloudUpdate stays false and nothing is uploaded.
		                int res = openKeyConflictOptions(true);
		                // option indices: 0 import, 1 generate, 2 ignore
		                if(res == 2)
		                {
		                	returnVal = CANCEL;
		                }
		                else if (res == 1)
		                {
		                	newCloudUsername = cloudUsername;
		                	newCloudPassword = cryptedPwd;
		                	m_PublicKey = generateCloudKeys(null);
		                	newPubKey = m_PublicKey;
		                	newPrivateKey = m_PrivateKey;
		                	cloudUpdate = true;
		                }
		                else if (res == 0)
		                {
		                    importKeys();
		                    newPubKey = m_PublicKey;
		                    newPrivateKey = m_PrivateKey;
		                }
		            }
		            else
		            {
		            	// Keys match, so only credentials that differ from the record are staged.
		            	// If the record's key differs from the local one, for example after an
		            	// import, everything is staged and an upload is requested.
		            	if (!cloudUsername.equals(oldUsername))
		            	{
		            		newCloudUsername = cloudUsername;
		            	}
		            	// Passwords are compared in encrypted form, because that is how the record
		            	// stores them.
		            	if (!cryptedPwd.equals(oldPassword))
		            	{
		            		newCloudPassword = cryptedPwd;
		            	}
		            	if (oldPubKey == null || !oldPubKey.equals(m_PublicKey))
		            	{
		            		newCloudUsername = cloudUsername;
		                    newCloudPassword = cryptedPwd;
		                    newPubKey = m_PublicKey;
		                    newPrivateKey = m_PrivateKey;
		                    cloudUpdate = true;
		            	}
		            	returnVal = CONNECTED;
		            }
		        }
		        else
		        {
		        	// Only 401 turns into LOGIN_FAILED; other failures stay NOT_CONNECTED, and all
		        	// of them show a message.
		        	if (retCode == 401)
		        	{
		        		returnVal = LOGIN_FAILED;
		        	}
	                cloudAuthentFailed(retCode);
		        }
	        }
		        
	        boolean update = false;
            
            // Each staged value is written to the record only when it differs from the stored one,
            // and any write sets update.
            if (newCloudUsername != null && !newCloudUsername.equals(oldUsername))
            {
                m_CUser.getCPerson().setCloudUserName(newCloudUsername);
                update = true;
            }

            if (newCloudPassword != null && !newCloudPassword.equals(oldPassword))
            {
            	m_CUser.getCPerson().setCloudPassword(newCloudPassword);
                update = true;
            }
            
            if (newPubKey != null && !newPubKey.equals(oldPubKey))
            {
            	m_CUser.getCPerson().setPublicKey(newPubKey);
            	m_CUser.getCPerson().setPrivateKey(newPrivateKey);
            	update = true;
            }	            

            // The record is saved before the upload. On failure, cloudUpdate is cleared so that a
            // key which could not be stored locally is not sent to the server.
            if (update)
            {
            	User quser = new User();
            	quser.setUsername(m_CUser.getUser().getUsername());
	            try
	            {
		        	User saved_user = m_ResourceProxy.getUser(quser);
		        	CUser oldUser = m_ResourceProxy.getCUser(saved_user);
		        	m_ResourceProxy.updateUser(oldUser, m_CUser);
				}
				catch (Exception e)
				{
					cloudUpdate = false;
					if (m_CloudServices.authenticated(newCloudUsername))
	            	{
	            		JOptionPane.showMessageDialog(null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB + ".\n" +  ResBase.L_CONNECTION_FAILED + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
    	                returnVal = NOT_CONNECTED;
	            	}
	            	else
	            	{
	            		JOptionPane.showMessageDialog(null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB + ".\n" +  ResBase.L_CONNECTION_FAILED + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.ERROR_MESSAGE);
    	                returnVal = NOT_CONNECTED;
	            	}
				}
            }
            if (cloudUpdate == true)
            {
            	// Uploads m_PublicKey, which holds the pair that was generated or matched above,
            	// using the typed credentials.
            	int retCode = m_CloudServices.setUsersPublicKey(m_PublicKey, cloudUsername, cloudPassword);
                if (retCode != 200)
                {
                    JOptionPane.showMessageDialog(null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_CLOUD + ".\n" +  ResBase.L_CONNECTION_FAILED + ".", ResBase.L_PLANMECA_ONLINE, JOptionPane.WARNING_MESSAGE);
                }
                else
                {
                    returnVal = CONNECTED;
                }
            }
            
            // Reloads the fields and the working key pair from the record, which may have just
            // been updated.
            setUserValues();
    	}
        return returnVal;
    }
    
    /**
     * Maps a login status to a user message and a log line. It is static, so callers can use it
     * without a panel. The 403 and 503 texts are wrapped in HTML so that the dialog can break the
     * line.
     */
    public static void cloudAuthentFailed(int retCode)
    {
        String HTML_BEGIN = "<html>";
        String HTML_END = "</html>";
        String HTML_BR = "<br />";
        if (retCode == 307)//NODE_MAINTENANCE
        {
            JOptionPane.showMessageDialog(null, ResBase.L_SERVER_UNDER_MAINTENANCE + ". " + ResBase.L_CHECK_PLANMECA_ONLINE + ".", 
                    ResBase.L_PLANMECA_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + retCode);
        }
        else if (retCode == 401) // HttpServletResponse.SC_UNAUTHORIZED
        {
            JOptionPane.showMessageDialog(null, RxText.E_LOGIN_FAILED + ". " +
                    ResBase.L_WRONG_CREDENTIALS, ResBase.L_PLANMECA_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + retCode);
        }
        else if (retCode == 403) // HttpServletResponse.SC_FORBIDDEN
        {
        	JOptionPane.showMessageDialog(null, HTML_BEGIN + RxText.E_LOGIN_FAILED + ". " +
                    ResBase.L_SERVER_DENIED + " (" + retCode + ")." + HTML_BR +
                    ResBase.L_CHECK_SERVER_AND_PORT + "." + HTML_END, ResBase.L_PLANMECA_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + retCode);
        }
        else if (retCode == 500) // HttpServletResponse.SC_INTERNAL_SERVER_ERROR
        {
        	JOptionPane.showMessageDialog(null, ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" + Integer.toString(retCode) + "). " +
                    ResBase.L_TRY_AGAIN_LATER, ResBase.L_PLANMECA_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Login failed. Internal server error " + retCode);
        }
        else if (retCode == 503) // HttpServletResponse.SC_SERVICE_UNAVAILABLE
        {
        	JOptionPane.showMessageDialog(null, HTML_BEGIN + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" +
                    RxText.E_ERROR + " " + Integer.toString(retCode) + ")." + HTML_BR +
                    ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
                    ResBase.L_PLANMECA_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Login failed. Service unavailable " + retCode);
        }
        else
        {
        	JOptionPane.showMessageDialog(null, RxText.E_LOGIN_FAILED + " (" +
                    RxText.E_ERROR + " " + Integer.toString(retCode) + ")",
                    ResBase.L_PLANMECA_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + retCode);
        }
    }
    
    /**
     * Creates a new key pair and always stores it in m_PublicKey and m_PrivateKey. It also stores
     * the pair on cuser's person when cuser is non-null, and returns the public key.
     */
    private String generateCloudKeys(CUser cuser) 
    {
        String strpubKey = null;
        KeysGenerator kGen = new KeysGenerator();
        if (kGen != null) 
        {
            kGen.createKeys();
            strpubKey = kGen.getPublicKey();
            String strprvKey = kGen.getPrivateKey();
            if (cuser != null)
            {
            	cuser.getCPerson().setPublicKey(strpubKey);
            	cuser.getCPerson().setPrivateKey(strprvKey);
            }
            m_PublicKey = strpubKey;
            m_PrivateKey = strprvKey;
        }
        return strpubKey;
    }
    
    /* Wrapper for the Desktop class, used to open a link in the system browser.
     */
    public class DesktopWrapper {
    	
    	/**
    	 * Has no setup; it exists only so that browse can be called on an instance.
    	 */
    	public DesktopWrapper() throws Error {
    	}

    	/**
    	 * Parses the string as a URL and opens it in the default browser; any failure is logged
    	 * and not thrown to the caller.
    	 */
    	public void browse(String URLStr) {
			try {
			  	URL myUrl = new URL(URLStr);
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(myUrl.toURI());
			}
			catch (Exception e) {
				RxLogWriter.writeLogMsg("DesktopWrapper:browse() - Failed to open browser: "+e.getMessage());
			}
    	}
    }
    
}
