/*
 * Starts the license manager client: main parses key=value arguments and the constructor then runs
 * the whole startup in a fixed order. It sets the look and feel, looks up the license server over
 * RMI, checks that client and server versions match, and connects to the cloud service when the
 * client major version is 4 or higher. It then builds a maximized main frame, logs the user in
 * through LoginDlg or the given credentials, and adds the tab panels before showing the frame.
 * Connection, version-mismatch and panel-setup failures show an error dialog and end the process
 * with System.exit(0).
 */
package velrinia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import belsatec.tools.RxCr;

import velrinia.res.LicResource;
import velrinia.tools.CloudConnector;

import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxProperties;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.iserver.ILicenseServer;
import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.PermissionCode;
import obrera.typesg.LicUser;

/**
 * Has no public methods; all work happens in the constructor, called from main.
 */
public final class LicenseApp
{
    /**
     * Proxy object for communication with license server
     */
    private ILicenseProxy m_LicenseProxy;
    
    /**
     * Proxy object to get lean data
     */
    private ILeanProxy m_LeanProxy;
    
    /**
     * Main frame
     */
    private JFrame m_MainFrame;
    
    /**
     * Main Tabbed pane
     */
    private JTabbedPane m_TabbedPane;
    
    /**
     * the license server host name
     */
    private String m_strServerHost;
    
    /**
     * the port to communicate with the server
     */
    private int m_nServerPort;

    /**
     * Cloud connection to communicate with the license cloud
     */
    CloudConnector m_LicenseCloud;
    
    /**
     * Default rmi port 
     */
    private static final int DEFAULT_RMI_PORT = 8082;
    
    /**
     * Ctor.
     * @param host the hostname of the server to connect to
     * @param port the portnumber of the server to connect to
     */
    public LicenseApp(String host, int port, String user, String password, String cloudHost, int cloudPort, String cloudUser, String cloudPassword, String cloudProxy, int cloudProxyPort) 
    {
        m_strServerHost = host;
        m_nServerPort = port;
        
        // set Look And Feel to Romexis LAF
        try {
            // A look-and-feel failure is only printed; startup goes on with the default look and
            // feel.
            UIManager.setLookAndFeel(new RomexisLookAndFeel());	
            UIManager.put("Table.focusCellHighlightBorder", new LineBorder(Color.black, 0)); // get rid of the white, thick rectangle in tables for selected cell
        } catch (Exception ex) {
            System.out.println("Failed to set Romexis LookAndFeel " + ex);
        } 
        
        // connect to rmi registry of license server
        ILicenseServer server = null;
        try{
            // getRegistry itself makes no remote call; the lookup below is where an unreachable
            // server fails.
            Registry registry = LocateRegistry.getRegistry(m_strServerHost,m_nServerPort);
            server = (ILicenseServer)registry.lookup("RomexisLicenseServer");
            m_LicenseProxy = server.getLicenseProxy();
        }
        catch(Exception ex){
            ex.printStackTrace();
            // m_MainFrame is still null here, so the dialog has no owner frame.
            JOptionPane.showMessageDialog(m_MainFrame, ex, "Remote Connection Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        
        // Compare client and server version
        LicenseManagerVersion clientVersion = new LicenseManagerVersion();
        try {
            LicenseManagerVersion serverVersion = m_LicenseProxy.getServerVersion();
            // Only a mismatch stops the program; if the version call itself throws, the error is
            // printed and startup continues.
            if (!clientVersion.isEqual(serverVersion)){
                String msg = "Client Version: " + clientVersion + "\nServer Version: " + serverVersion;
                JOptionPane.showMessageDialog(null, msg, "Version conflict", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        } catch(Exception ex){
            ex.printStackTrace();
            System.out.println(ex);
        }
        if (clientVersion.getMajor() >= 4)
		{
        	// connect to cloud service
        	try {
        		// The cloud proxy host and port come from the proxy= and proxyport= arguments.
        		m_LicenseCloud = new CloudConnector(cloudHost, cloudPort, cloudProxy, cloudProxyPort, cloudUser, cloudPassword);
        		m_LicenseCloud.connectCloud();
        	}
        	catch(Exception ex){
        		ex.printStackTrace();
        		JOptionPane.showMessageDialog(m_MainFrame, ex, "Cloud Connection Error", JOptionPane.ERROR_MESSAGE);
        		System.exit(0);
        	}
		}
        
        // create main frame
        m_MainFrame = new JFrame("Romexis License Manager");        
        m_TabbedPane = new JTabbedPane();
        m_MainFrame.getContentPane().add(m_TabbedPane);
        m_MainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);        
        m_MainFrame.pack();

        // get Screensize
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension minimizeSize;
        // Both sides must exceed the bounds: a 1920x1200 screen gets 1100x700, while 1280x1024
        // falls back to 640x400.
        if (screenSize.getWidth() > 1280.0 && screenSize.getHeight() > 1024.0) {
            minimizeSize = new Dimension(1100, 700);
        } else {
            minimizeSize = new Dimension(640, 400);
        }
        // This size is the frame's normal size, used once the maximized state set next is undone.
        m_MainFrame.setSize(minimizeSize);  
        
        // maximize frame
        m_MainFrame.setExtendedState( JFrame.MAXIMIZED_BOTH );
        
        // get user logon info
        LoginDlg loginDlg = null;
        // The login dialog is skipped only when both user= and password= were given.
        boolean skipLogin = user != null && password != null; 
        if (!skipLogin)
        {
        	loginDlg = new LoginDlg(m_MainFrame, m_LicenseProxy);
        	loginDlg.setVisible(true);
        }

        // login user or use the given account
        if (skipLogin || (loginDlg.getReturnValue() == JOptionPane.OK_OPTION && loginDlg.passed()) )
        {
        	LicUser licUser;
        	if (skipLogin)
        		licUser = testSkipLogin(user, password);
        	else
        		licUser = loginDlg.getLicUser();
            
            // connect to lean!
            try {
                // A failed lean connection is only a warning, and m_LeanProxy stays null for
                // LicensePanel.
                m_LeanProxy = server.getLeanProxy();
            } catch(Exception ex){
                JOptionPane.showMessageDialog(m_MainFrame, ex, LicResource.E_LeanConnection, JOptionPane.WARNING_MESSAGE);
            }

            // add all tab panels
            try {
                LicensePanel licensePanel = new LicensePanel(m_MainFrame, m_LicenseProxy, m_LeanProxy, m_LicenseCloud);
                m_TabbedPane.add("License", licensePanel);

                CLicUser clicuser = m_LicenseProxy.getCLicUser(licUser);
                licensePanel.setUser(clicuser);
                licensePanel.setCloudConnector(m_LicenseCloud);
                
                // The User tab is added only for users with the CREATE_AND_EDIT_USERS permission.
                if (clicuser.hasPermission(PermissionCode.CREATE_AND_EDIT_USERS)){
                    UserPanel userPanel = new UserPanel(m_MainFrame, m_LicenseProxy);
                    m_TabbedPane.add("User", userPanel);          
                }
                
                SettingsPanel m_SettingsPanel = new SettingsPanel(m_MainFrame);
                m_TabbedPane.add("Settings", m_SettingsPanel);
                
                // show main frame
                m_MainFrame.setTitle(m_MainFrame.getTitle() + " " + (new LicenseManagerVersion()) + " - " + licUser.getUsername());
                // The frame appears only here; if the login dialog is cancelled or fails, no tabs
                // are added and the frame stays hidden.
                m_MainFrame.setVisible(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(m_MainFrame, ex, "Initialization Error", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }
    }
    
    /**
     * This is a help function to logon a test account.
     * @return a logged on test account.
     */
    protected LicUser testSkipLogin(String user, String password)
    {
        // The username alone is the search filter for selectLicUser.
        LicUser licUser = new LicUser();
        licUser.setUsername(user);
        try {
            LinkedList<LicUser> usersfound = m_LicenseProxy.selectLicUser(licUser);
            // Takes the first match; an empty result throws NoSuchElementException, caught below,
            // so null is returned.
            LicUser m_LicUser = usersfound.getFirst();
            // The stored password is passed as the first argument to crypt together with the given
            // password, and the result is compared with the stored value.
            String pwd = RxCr.crypt(m_LicUser.getPassword(), password);
            // Only the first 12 characters of each string are compared; either string being
            // shorter throws and leads to null.
            if (pwd.substring(0, 12).equals(m_LicUser.getPassword().substring(0, 12)))
                return m_LicUser;
        } catch (Exception e) { }
        // Null means no matching user or a failed check.
        return null;
    }

    /**
     * Main of license manager application.
     */
    public static void main(String[] args)
    {
        // Defaults to the local host name; stays null if that lookup throws and no host= argument
        // is given.
        String host = null;
        try {
            InetAddress address = InetAddress.getLocalHost();
            host = address.getHostName();
        } catch (Exception ex){}
        
        // get parameters from main args
        int port = DEFAULT_RMI_PORT;
        
        String user = null;
        String password = null;
        
        String cloudHost = null;
        int cloudPort = 0;
        String cloudUser = null;
        String cloudPassword = null;
        String proxy = null;
        int proxyPort = 0;
        
        String strPort;
        // Keys match case-insensitively, but values keep their case because they are cut from the
        // original argument: "Host=Srv1" gives "Srv1".
        for (int i = 0; args != null && i < args.length; i++) 
        {
            if (args[i].toLowerCase().startsWith("host=")){
                host = args[i].substring(5);  
            } else if (args[i].toLowerCase().startsWith("port=")){
                strPort = args[i].substring(5);
                // A non-numeric port throws NumberFormatException out of main, ending the program
                // before any window opens.
                port = Integer.valueOf(strPort);
            } 
            
            else if (args[i].toLowerCase().startsWith("user=")){
                user = args[i].substring(5);          
            } else if (args[i].toLowerCase().startsWith("password=")){
            	password = args[i].substring(9);
            }
           
            else if (args[i].toLowerCase().startsWith("cloudhost=")){
            	cloudHost = args[i].substring(10);  
            } else if (args[i].toLowerCase().startsWith("cloudport=")){
            	strPort = args[i].substring(10);
            	cloudPort = Integer.parseInt(strPort);
            } else if (args[i].toLowerCase().startsWith("clouduser=")){
                cloudUser = args[i].substring(10);          
            } else if (args[i].toLowerCase().startsWith("cloudpassword=")){
                cloudPassword = args[i].substring(14);
            }
            
            else if (args[i].toLowerCase().startsWith("proxy=")){
            	proxy = args[i].substring(6);  
            } else if (args[i].toLowerCase().startsWith("proxyport=")){
            	// The prefix "proxyport=" is 10 characters, which is why the value starts at
            	// offset 10; "proxy=" does not match it because the sixth character differs.
            	strPort = args[i].substring(10);
            	proxyPort = Integer.valueOf(strPort);
            }
            
            else if (args[i].toLowerCase().startsWith("-dev_env")){
                // Any argument starting with "-dev_env" sets the development-environment flag in
                // RxProperties.
                RxProperties.setProperty(RxProperties.KEY_B_IS_DEV_ENV, new Boolean(true));
            } 
        }
        
        System.out.println("RMI Server: " + host + ":" + port);
        // Everything runs inside the constructor, so the created object is not kept.
        new LicenseApp(host, port, user, password, cloudHost, cloudPort, cloudUser, cloudPassword, proxy, proxyPort);
    }
}
