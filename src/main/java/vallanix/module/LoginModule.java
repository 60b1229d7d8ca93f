/*
 * Shows the login screen as an application module and checks credentials against stored users,
 * with an optional LDAP directory path. The constructor builds a centred inner panel. initModule
 * must run before createUI and before any resize, because both use the application and main frame
 * it stores. createUI builds a LoginDialog inside that panel, and the dialog's OK and
 * change-password actions call back into onOK and onChangePassword. onOK passes the entered name
 * and password to the static login method and reports the result to the application through
 * loginDone; login reads and updates per-person attributes for wrong-password counts, lockout and
 * password age.
 */
package vallanix.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.iadmin.AdmTools;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.tools.RxCr;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import vallanix.admin.resource.ADGroupMap;
import vallanix.admin.resource.UserAdmDlg;
import vallanix.res.ResResource;
import vallanix.tools.ChangePasswordDlg;
import vallanix.tools.LDAPQuery;
import vallanix.tools.LoginDialog;
import vallanix.tools.ResTools;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.ChangePasswordException;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Device;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

public class LoginModule extends JPanel implements IRxModule {

	/**
	 * User ID that getDefaultUser looks up.
	 */
	private static final int DEFAULT_UID = 1;

	private RxTextField     m_FieldUsername;
	private RxPasswordField m_FieldPassword;
	private String m_LastUsername;
	/**
	 * Read by setInitialFocus, onOK and createUI. It must be set before createUI, because the
	 * dialog is built with its value at that moment.
	 */
	private boolean m_bPwdRequired;
	/**
	 * Passed to the dialog only when createUI runs, so later changes do not reach an existing
	 * dialog.
	 */
	private boolean m_bSwipeRequired;
	/**
	 * Null until createUI runs. onOK, onCancel and getUser dereference it without a check, so they
	 * must not be called before createUI.
	 */
	private LoginDialog m_LD;
	/**
	 * Set to this in createUI. The inner dialog class calls the module's handlers through it.
	 */
	private LoginModule m_LM;
	/**
	 * Holds the dialog's controls. The constructor centres it with glue, and createUI fixes its
	 * size to its preferred size.
	 */
	private JPanel m_InnerPanel;
	//resource proxy
	private IResourceProxy m_ResourceProxy;
	/**
	 * Main frame taken from the application in initModule. calcSize and the error dialogs use it.
	 */
	private Component m_parentComponent;

	
	private JLabel m_BufferV;
	/**
	 * Only its bounds are read, in paintComponent, as a scratch Rectangle whose width is then
	 * overwritten.
	 */
	private JLabel m_BufferH;	
	private Frame m_ParentFrame;
	/**
	 * Background silhouette resource, picked once in the constructor.
	 */
	private String m_ImageName=null;
	boolean m_isClinicCare;
	
	
	private static final Color m_BGC=new Color(151,169,207);

	private IRxApplication m_App;
	private boolean once=true;
	/**
	 * When true, onOK asks login to authenticate against the directory. login drops that request
	 * for names without an '@'.
	 */
	private boolean m_bADLogonRequired = false;
	
	
	/**
	 * Last splash position computed in paintComponent. These fields are static and public, so they
	 * hold the values of the most recent paint of any instance.
	 */
	public static int m_SplashPosX;
	public static int m_SplashPosY;
	
	/**
	 * Fills the whole panel with the background colour. Images are drawn only when both sides are
	 * at least 500 pixels.
	 */
	public void paintComponent(Graphics g)
	{
		g.setColor(m_BGC);
		int ph=getHeight();
		int pw=getWidth();
		
		g.fillRect(0,0,pw,ph);
		// Small panels get the flat colour only. super.paintComponent does not paint over it
		// because the constructor makes the panel non-opaque.
		if ((getWidth()<500)||(getHeight()<500))
		{
			super.paintComponent(g);
			return;
		}
		
		ImageIcon image=ResResource.loadIcon(m_ImageName,false);
		if (image!=null)
		{
			Image im=image.getImage();
			int ih=im.getHeight(null);
			int iw=im.getWidth(null);
			Rectangle r=m_BufferH.getBounds();
			
			// The left edge of the centred inner panel. For a 1200-wide panel and a 300-wide inner
			// panel this is 600 - 150 = 450.
			r.width=getSize().width/2-m_InnerPanel.getWidth()/2;
			// The silhouette is anchored to the bottom-right corner and is drawn only when the
			// panel is no more than 400 pixels narrower than the image.
			if (pw>=iw-400)
				g.drawImage(im,pw-iw,ph-ih,null);

			im=ResBase.loadIcon("romexis_splash.png").getImage();

			iw=im.getWidth(null);
			ih=im.getHeight(null);
			
			if (ph>700)
			{
				// Centres the splash over the inner panel. With a left edge of 450, a 300-wide
				// inner panel and a 500-wide splash, x = 450 - (500-300)/2 = 350, so the splash
				// spans 350..850 and its centre is at 600.
				m_SplashPosX=r.width-(iw-m_InnerPanel.getWidth())/2;
				// On tall panels the splash sits above the vertically centred inner panel. On
				// panels of 700 pixels or less it is pinned to the top edge.
				m_SplashPosY=getHeight()/2-m_InnerPanel.getHeight()-ih;
			}
			else
			{
				m_SplashPosX=r.width-(iw-m_InnerPanel.getWidth())/2;
				m_SplashPosY=0;
			}

			g.drawImage(im,m_SplashPosX,m_SplashPosY,null);
		}

		super.paintComponent(g);
	}

	/**
	 * Chooses the background image and builds the centring layout. Sizing depends on a resize
	 * listener that needs initModule to have run first.
	 */
	public LoginModule(boolean isClinicCare)
	{

		m_isClinicCare=isClinicCare;
		
		if (m_isClinicCare) 
			m_ImageName="bg_compacti_silhouette.png";
		else
		{
			// Seeded from the current nanosecond clock, so each construction picks either of the
			// two silhouettes with about even odds.
			Random r=new Random(System.nanoTime());
			if (r.nextBoolean())
				m_ImageName="bg_sovereign_silhouette.png";
			else
				m_ImageName="bg_promax_silhouette.png";			
		}
		
		m_InnerPanel=new JPanel();
		m_InnerPanel.setLayout(new BoxLayout(m_InnerPanel,BoxLayout.Y_AXIS));
		setOpaque(false);
		setBackground(m_BGC);
		m_InnerPanel.setBackground(m_BGC);		
		m_InnerPanel.setAlignmentX(0.5f);
		m_InnerPanel.setAlignmentY(0.5f);	
		
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));		

		m_BufferV=new JLabel(" ");
		m_BufferV.setVisible(false);
		m_BufferH=new JLabel("");	
		m_BufferH.setVisible(false);
		
		// The glue above and below the inner panel, together with the horizontal glue either side
		// of this buffer panel, keeps the inner panel centred both ways.
		JPanel bufferpanel=PanelFactory.createEmptyPanel(1/*BoxLayout.Y_AXIS*/);
		bufferpanel.setOpaque(false);
		bufferpanel.add(Box.createVerticalGlue());
		bufferpanel.add(m_InnerPanel);
		bufferpanel.add(Box.createVerticalGlue());
		bufferpanel.setBackground(m_BGC);
		
		add(Box.createHorizontalGlue());		
		add(bufferpanel);
		add(Box.createHorizontalGlue());
		
		// Each resize of this panel re-derives its size from the main frame. The event fires
		// before initModule only if the panel is resized that early, and then m_parentComponent is
		// still null.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent componentEvent)
			{
				calcSize(getParent().getSize(),false);			
			}});						
	}
	
	boolean never=false;
	/**
	 * Main frame size at the last full recalculation. It lets calcSize skip repeated work.
	 */
	Dimension m_OldParentSize=null;
	
	/**
	 * Sizes this panel and its parent from the main frame, not from the argument. The argument is
	 * only used as a holder and is overwritten. If the frame size equals the stored size, the
	 * panel is just revalidated. Otherwise a frame of 1280x1024 gives 1203x948 for both this panel
	 * and its parent.
	 */
	public void calcSize(Dimension newsize,boolean force)
	{				
		
		Dimension parentSize=m_parentComponent.getSize();
		if ((m_OldParentSize!=null)&&
			(m_OldParentSize.equals(parentSize))) 
		{
			revalidate();
			return;
		}
		
		// A copy is stored so later changes to the Dimension returned by getSize cannot alter the
		// remembered value.
		m_OldParentSize=new Dimension(parentSize);
		Dimension u=getSize();
		Dimension frame=m_parentComponent.getSize();

		newsize.width=frame.width-77;
		newsize.height=frame.height-76;

		setPreferredSize(newsize);
		setSize(newsize);

		// Resizing the parent can trigger another resize event. That event returns early because
		// the frame size now matches m_OldParentSize.
		getParent().setSize(newsize);
	}
		
	public void setSwipeRequired(boolean bRequired)
	{
		m_bSwipeRequired=bRequired;
	}

	public void setPwdRequired(boolean bRequired)
	{
		m_bPwdRequired = bRequired;
	}
	
	public void setLastUsername(String strUsername)
	{
		m_LastUsername = strUsername;
	}
	
	public void setADLogonRequired(boolean bRequired)
	{
		m_bADLogonRequired = bRequired;
	}	

	/**
	 * This method initialises this module; for example, it loads
	 * necessary services.
	 */
	public void initModule(IRxApplication app) throws Exception
	{
		// Stored for createUI, onOK and onCancel. m_parentComponent is needed before the first
		// calcSize.
		m_App=app;
		m_ResourceProxy = app.getResourceProxy();
		m_parentComponent=app.getMainFrame();
	}

	/**
	 * This method loads all services used by this module. Services
	 * are loaded along with module.
	 */
	public void loadServices()
	{
	}

	/**
	 * This method close this module and all the services
	 * used by the module.
	 */
	public void exitModule()
	{
	}

	/**
	 * This method should return the name of this module
	 */
	public String getName()
	{
		return "Login";
	}

	/**
	 * This method should return an array of integers describing
	 * the version of this module.
	 * The interpretation is following: int[0].int[1].int[2].int[3]
	 * Thus a typical version number could be {0,70,0,1}
	 */
	public int[] getVersion()
	{
		int[] version={0,0,0,1};
		return version;
	}

	/**
	 * This method should return the help index code for this module.
	 * Positive numbers are index numbers (essentially integers),
	 * 0 is the top page, negative numbers are reserved for some
	 * special cases (TBD).
	 */
	public int getHelpCode()
	{
		return 800;
	}

	/**
	 * This method is called always when the module
	 * becomes selected
	 */
	public void setSelected()
	{
		setInitialFocus();
		
	}

	/**
	 * This method is called always when the application's frame was moved.
	 */
	public void frameMoved()
	{	
	}

	/**
	 * This method should return the main panel used to show this module.
	 */
	public JComponent getMainPanel()
	{
		return this;
	}


	/**
	 * This method may return the administrator module for this
	 */
	public IAdminModule getAdminModule()
	{
		return null;
	}

	public boolean canClose()
	{
		return true;
	}

	public void setPatient(CPatient cpatient)
	{
	}
	public void setUser(CUser cuser)
	{
	}
	public boolean needsPatient()
	{
		return false;
	}

	/**
	 * Deferred to the event thread so focus is requested after pending layout. When a password is
	 * required, only the password is cleared and the typed username is kept. Otherwise the
	 * username field is cleared.
	 */
	public void setInitialFocus()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				requestFocusInWindow();
				if (m_LD!=null)
				{
					m_LD.setUsernameFocus();				
					
					if (!m_bPwdRequired)	
						m_LD.clearUsername();		 	
					else
						m_LD.clearPassword();
				}					


			}
		});
	}

	/**
	 * Runs after the dialog's own OK handling. Only a successful login reaches loginDone and
	 * clears both fields. Every failure shows the exception message and returns with the module
	 * still showing.
	 */
	protected void onOK()
	{
		User user=getUser();
		CUser savedUser=null;
        try
		{
			Device ws = m_App.getClientWorkstation();
			boolean bApproval = false;
            // The approval flag is false here, so on the directory path login may create a user
            // who is not yet stored.
            savedUser = login(m_ResourceProxy, ws, m_bPwdRequired, user, m_bADLogonRequired, bApproval);

		} 
        catch(Exception ex)
        {
	     	// The exact class is compared, so subclasses of these two exceptions fall into the
	     	// stack-trace branch. For a wrong credential with swipe input the username is cleared
	     	// too, so the next swipe starts empty.
	     	if (
	     		(ex.getClass()==IncorrectUserException.class)
	     			||
	     		(ex.getClass()==ChangePasswordException.class)
	     		)
	     	{
	     		if (m_LD.isSwipe()) 
	     			m_LD.clearUsername(); 
	     		m_LD.clearPassword();
	     	}
	     	else
	     	{
	     		ex.printStackTrace();
	     	}

			String strCaption = ResResource.T_ERR_LOGIN;
			JOptionPane.showMessageDialog(m_parentComponent,ex.getMessage(),strCaption, JOptionPane.ERROR_MESSAGE);   
			
			// An expired password is first reported, then the change-password dialog opens at
			// once.
			if(ex.getClass()==ChangePasswordException.class)
				onChangePassword();
	           
			return;
		}	
        
		m_App.loginDone(savedUser);
		m_LD.clearPassword();
		m_LD.clearUsername();
	}

	/**
	 * Builds the user from the current dialog fields. The password field is cleared once
	 * setVisible returns. Construction or display errors are shown in a message box.
	 */
	protected void onChangePassword()
	{
		User user = getUser();
		try
		{
			ChangePasswordDlg changePasswordDlg = new ChangePasswordDlg(m_ParentFrame, user, m_ResourceProxy, m_App);
			changePasswordDlg.setVisible(true);
			
			m_LD.clearPassword();
		}
		catch(Exception ex)
		{
			String strMsg = "";
			String strCaption = ResResource.T_ERR_LOGIN;
			JOptionPane.showMessageDialog(this,ex.getMessage(),strCaption, JOptionPane.ERROR_MESSAGE);   
		}
	}
			
	/**
	 * Signals the application with a null user. The dialog's own cancel, defined in createUI, does
	 * not call this.
	 */
	protected void onCancel()
	{
		m_App.loginDone(null);
		m_LD.clearPassword();
	}

	/**
	 * Requires initModule first, because the dialog is created on the main frame and builds its
	 * controls into m_InnerPanel using the proxy and the password and swipe flags as they are now.
	 */
	public void createUI()
	{
		m_LM=this;
	    // OK and change-password run the base dialog handling first and then the module's handler.
	    // Cancel only resets the fields and focus, so it never ends the login.
	    class LoginDialogM extends LoginDialog
	    {
	    	LoginDialogM(Frame f)
			{
				super(f);
				setHelpText("Welcome to Planmeca Romexis");
				createUI(LoginModule.this.m_InnerPanel,LoginModule.this.m_ResourceProxy,false,LoginModule.this.m_bPwdRequired,ResResource.L_LOGIN,
						ResResource.T_ERR_LOGIN,false, LoginModule.this.m_bSwipeRequired,true,true);
			}
	    	
	    	@Override
			public void onOK()
			{
	    		super.onOK();
	    		LoginModule.this.m_LM.onOK();
			}
	    	
	    	@Override
			public void onChangePassword()
			{
	    		super.onChangePassword();
	    		LoginModule.this.m_LM.onChangePassword();
			}
	    	
	    	@Override
			public void onCancel()
			{
	    		LoginModule.this.m_LD.clearUsername();
	    		LoginModule.this.m_LD.clearPassword();
	    		LoginModule.this.setInitialFocus();
			}
	    	

	    }
	    m_LD=new LoginDialogM(m_App.getMainFrame());
	    
	    // Fixing minimum, maximum and current size to the preferred size stops the box layouts
	    // from stretching the inner panel. The glue then absorbs all extra space.
	    Dimension si=m_InnerPanel.getPreferredSize();
	    m_InnerPanel.setMinimumSize(si);
	    m_InnerPanel.setMaximumSize(si);
	    m_InnerPanel.setSize(si);
	    
	    if (getParent()!=null)	    	
	    	getParent().setBackground(m_BGC);

	}


	/**
	 * A new User carrying only the entered name and password. The stored user is matched later by
	 * username.
	 */
	public User getUser()
	{
		User user=new User();
		user.setUsername(m_LD.getUsername());
		user.setPassword(m_LD.getPassword());
		return user;
	}
	
	public static String crPwd(String strOriginal)
	{
		return RxCr.crypt(strOriginal);
	}

	/**
	 * Returns true when no positive maximum age is configured in setting 3, whose default is -1.
	 * Otherwise it returns true when the day difference between the two dates is within the limit.
	 * With a limit of 90 days, a difference of 90 passes and 91 fails.
	 */
	public static boolean checkPasswordAge(int date1, int date2)
	{
		int nMaxPwdAge = 0;
		int days = 0;
		// maximum password age in days, not checked when not positive
		nMaxPwdAge = RxSettings.getGN(3, -1);
		if(nMaxPwdAge > 0)	             
		{
			days = RxTimeTools.getDateDiff(date1, date2);
			if(days <= nMaxPwdAge)
				return true;
			else
				return false;
		}
		else
			return true;
	}

	/**
	 * Reloads the stored user by username, copies the person, sets attribute 109 to today and
	 * writes the change against the unmodified original. Any failure along the way is rethrown as
	 * IncorrectUserException with a fixed message.
	 */
	public static void updatePwdUpdateDate(CUser cuser, IResourceProxy resourceProxy) throws Exception
	{
		User quser = new User();
		quser.setUsername(cuser.getUser().getUsername());
		
		User saved_user=null;
		CUser saved_cuser=null;
		CPerson new_cperson=null;
		
		try
		{
			saved_user = resourceProxy.getUser(quser);
			saved_cuser = resourceProxy.getCUser(saved_user);
			new_cperson = saved_cuser.getCPerson().clone();	            		
			// password update date
			new_cperson.setAttrib(109,RxTimeTools.getDateInt());	     
			resourceProxy.updateCPerson(saved_cuser.getCPerson(),new_cperson);	
		}
		catch(Exception e)
		{						
			throw new IncorrectUserException(ResResource.E_PWD_UPDATE_MISSED);
		}
	}

	public static boolean authenticateADUser(String strUserName, String strPwd)
	{
		boolean bAutheticated = false;

		bAutheticated = LDAPQuery.AuthNonSignedOnUser(strUserName,strPwd);			
		return bAutheticated;
	}


	/*
	 * Maps the AD groups of the given principal user to Romexis group memberships.
	 * Returns null when the lookup or mapping is not possible.
	 */	
	private static LinkedList<GroupMembership> getADUserGroupMemberships(IResourceProxy resourceProxy, String strPrincipalUsername) 
	{
		LinkedList<GroupMembership> groupMemberships=null;
		int nRet=0;

		String strADUser = "";
		String hostname = RxSettings.getGS(22,"");
		String dnsDomain = RxSettings.getGS(23,"");			
		dnsDomain=dnsDomain.toLowerCase();
		
		// A principal without '@' leaves both the account name and the domain empty, so the group
		// lookup runs with empty values.
		StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername,"@");
		
		String strDomain="";
		String strUserBaseDomain="";
		
		if (tokenizer.countTokens()>1)
		{
			strADUser=tokenizer.nextToken();
			strDomain=tokenizer.nextToken();
		}
		if (strDomain.length() > 0)
		{
			tokenizer = new StringTokenizer(strDomain,".");
			// each domain part becomes a DC component of the user base
			if (tokenizer.countTokens() > 1)
			{
				// A dotted domain a.b.c becomes DC=a,DC=b,DC=c, and a single-label domain becomes
				// one DC part.
				strUserBaseDomain = "DC=" + tokenizer.nextToken();
				while (tokenizer.hasMoreElements())
				{
					strUserBaseDomain += (",DC=" + tokenizer.nextToken());
				}
			}
			else
			{
				strUserBaseDomain = "DC=" + strDomain;
			}
			 			
		}
		String strOU = "";
		LDAPQuery lDap = new LDAPQuery(hostname,strPrincipalUsername);

		String strSSOUser = System.getProperty("user.name");
		// The bind identity is the OS login name plus '@' plus the lower-cased domain from setting
		// 23. Setting 22 gives the host.
		strSSOUser = strSSOUser + "@" + dnsDomain;

		boolean bAutheticated = lDap.AuthSignedOnUserForLDAP(strSSOUser);
		
		if(!bAutheticated)
		{
			System.out.println("(Problem) SSO user NOT authenticated!");
		
			lDap.CloseContext();
			return groupMemberships;
		}
		boolean bRet = lDap.CreateContext();	
		
		if(!bRet)
		{
			System.out.println("(Problem) Could not create LDAP context even SSO user authenticated OK!");
			lDap.CloseContext();
			return groupMemberships;
		}
		/*
		 * Get AD groups of User
		 */
		LinkedList<String> strUserADGroups = lDap.memberOfGroups(strADUser,strUserBaseDomain);
		// Each early exit closes the LDAP context before returning null.
		if (strUserADGroups==null)
		{		
			System.out.println("(Note) User's AD groups NULL");
			lDap.CloseContext();
			return groupMemberships;
		}
		
		if (strUserADGroups.size()==0)
		{
			System.out.println("(Note) No AD groups in AD server found for User");
			lDap.CloseContext();
			return groupMemberships;
		}
		/*
		 * Get IDs of the Romexis groups mapped to the User's AD groups
		 */
		LinkedHashSet<Integer> nListIDUserMapped = ADGroupMap.getMappedIDList(resourceProxy,strUserADGroups);
					
		if (nListIDUserMapped == null)
		{		
			System.out.println("User Group AD mapping NULL");
			lDap.CloseContext();
			return groupMemberships;
		}
		if ((nListIDUserMapped.size()==0) || (nListIDUserMapped.isEmpty()==true))
		{		
			System.out.println("(Note) User Group AD mapping empty. User is not member of any mapped AD group?");
			lDap.CloseContext();
			return groupMemberships;
		}
				
		/*
		 * Compare Romexis mapped groups to AD groups of User, return mapped groups of User
		 */
		groupMemberships=new LinkedList<GroupMembership>();
		LinkedList<CGroup> CGroups=AdmTools.getCGroups(null,resourceProxy);
		int size=CGroups.size();
		
		// The outer loop runs over stored groups, so the result follows the order of getCGroups,
		// and only IDs that exist as stored groups are kept. The mapped set has no duplicate IDs.
		for (int n=0;n<size;n++)
		{			
			CGroup cgroup=CGroups.get(n);			
			for (int val : nListIDUserMapped)
			{
				int iVal = val;
				if (cgroup.getGroup().getGroupID() == iVal)
				{
					GroupMembership groupMembership=new GroupMembership();
					groupMembership.setGroupID(cgroup.getGroup().getGroupID());
					groupMemberships.add(groupMembership);
				}
				
			}
						
		}
		
		System.out.println("User AD group(s) mapped to Romexis group(s) [if any]");
		
		lDap.CloseContext();
		return  groupMemberships;
	}
	
	/**
	 * Uses the same operating-system sign-on as the group lookup, then reads the account's
	 * attributes as a semicolon-separated list of KEY=value pairs. Returns null when sign-on,
	 * context creation or the account search fails. Missing fields stay empty strings.
	 */
	private static Person getADPerson(String strPrincipalUsername)
	{
		Person person = null;
		String strADUser = "";				
		String hostname = RxSettings.getGS(22,"");

		String dnsDomain = RxSettings.getGS(23,"");			
		dnsDomain=dnsDomain.toLowerCase();
		
		StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername,"@");
				
		if (tokenizer.countTokens() > 1)
		{
			strADUser = tokenizer.nextToken();
		}
		
		LDAPQuery lDap = new LDAPQuery(hostname,strPrincipalUsername);
		
		String strSSOUser = System.getProperty("user.name");
		strSSOUser = strSSOUser + "@" + dnsDomain;

		boolean bAutheticated = lDap.AuthSignedOnUserForLDAP(strSSOUser);
		
		if(!bAutheticated)
		{
			System.out.println("(Problem) SSO user NOT authenticated!");
		
			lDap.CloseContext();
			return person;
		}
		boolean bRet = lDap.CreateContext();	
		
		if(!bRet)
		{
			System.out.println("(Problem) Could not create LDAP context even SSO user authenticated OK!");
			lDap.CloseContext();
			return person;
		}		
		
		String ldapAccountToLookup = strADUser;
		System.out.println("Lookup user info of given account in AD: " + strADUser);
		
		String strFirstName = "";
		String strLastName = "";
		String strInitials = "";
		String strTitle = "";
		
		try
		{
			SearchResult srLdapUser = lDap.findAccountByAccountName(ldapAccountToLookup);
			
			String strADUserInfo = lDap.getUserAttributes( srLdapUser );
			
			StringTokenizer tokenizerInfos = new StringTokenizer(strADUserInfo,";");
			
			while(tokenizerInfos.hasMoreTokens())
			{
				String token = tokenizerInfos.nextToken();
				// Only the first two '=' pieces are kept. A value that itself contains '=' is cut
				// at that character, and a pair with an empty value leaves the key empty, so it is
				// skipped.
				StringTokenizer stringValue = new StringTokenizer(token,"=");

				String tokenKey = "";
				String tokenValue = "";
				
				if(stringValue.countTokens() > 1)
				{
					tokenKey = stringValue.nextToken();
					tokenValue = stringValue.nextToken();
				}
				
				// Keys are matched with contains, in this order. For FIRSTNAME=X;LASTNAME=Y the
				// person gets first name X and last name Y.
				if(tokenKey.contains("FIRSTNAME"))
				{
					strFirstName  = tokenValue;
				}
				else if(tokenKey.contains("LASTNAME"))	
				{
					strLastName = tokenValue;
				}
				else if(tokenKey.contains("INITIALS"))	
				{
					strInitials = tokenValue;
				}
				else if(tokenKey.contains("TITLE"))	
				{
					strTitle = tokenValue;
				}					
			}

			System.out.println("(DEBUG) Account's '" + ldapAccountToLookup + "'  ADUser info = " + strADUserInfo + " Parsed: FirstName=" + 
					strFirstName + " Lastname=" + strLastName);

		}
		catch(NamingException ex)
		{
			System.out.println("naming exception");
			lDap.CloseContext();
			return person;
		}		


		person = new Person();
		person.setFirstName(strFirstName);
		person.setLastName(strLastName);
		person.setInitials(strInitials);
		person.setTitle(strTitle);

		lDap.CloseContext();
		return person;		
	}
	
	/**
	 * Writes directory-derived group memberships onto an existing user. It returns the updated
	 * user only when memberships changed and the update succeeded. Otherwise it returns null,
	 * including when no mapped groups were found, after showing a warning.
	 */
	public static CUser checkAndUpdateADUserGroup(CUser oldCUser, IResourceProxy resourceProxy, String strPrincipalUsername)
	{		
		
		CUser cuser=null;
		
	    LinkedList<GroupMembership> newGroupMemberships = getADUserGroupMemberships(resourceProxy,strPrincipalUsername);
	    if (newGroupMemberships!=null && !newGroupMemberships.isEmpty())
	    {
		    CPerson oldCPerson = oldCUser.getCPerson();
		    User olduser = oldCUser.getUser();
	
		    // Keeps the stored person and user unchanged and replaces only the memberships, so the
		    // update touches just group membership.
		    CUser newCUser = new CUser(oldCPerson,olduser, newGroupMemberships,null);
			boolean isDirty = false;
			// any changes to membership	
			if (!UserAdmDlg.areMembershipsEqual(oldCUser, newCUser))
				isDirty = true;
			
			// Unchanged memberships skip the database update and leave the result null.
			if (isDirty)
			{
				try
				{
					cuser = resourceProxy.updateUser(oldCUser, newCUser);
				}
				catch(Exception ex)
				{		    	 
					System.out.println("(DB error) Could not update user group");
				}
			}
	    }
	    else
			JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED, "Update User", JOptionPane.WARNING_MESSAGE); 
	    
	    return  cuser;
	}	

	
	
	/**
	 * Creates a stored user from directory data. It returns 0 after an insert attempt, 1 when no
	 * person data could be read, 3 when no mapped groups were found (after showing a warning) and
	 * 4 when the insert threw. insertUser can decline with its own warning and still lead to 0.
	 */
	public static int  createNewUserofAD(IResourceProxy resourceProxy, String strPrincipalUsername_toAdd)
	{	
		
		int nRet=0;
		String strADUser = "";				
		StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername_toAdd,"@");
		
		if (tokenizer.countTokens() > 1)
		{
			strADUser = tokenizer.nextToken();
		}
		Person person = getADPerson(strPrincipalUsername_toAdd);
		
		if(person == null)
		{
			System.out.println("Could not get person data from AD server");
			return 1;
		}
		
		User user = new User();
		// The full principal is the login name, and the part before '@' is stored separately as
		// the directory account name.
		user.setUsername(strPrincipalUsername_toAdd);
		user.setAduserName(strADUser);	

		LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();

		CPerson cperson = new CPerson(person,attributes,null);

		LinkedList<GroupMembership> groupMemberships = getADUserGroupMemberships(resourceProxy,strPrincipalUsername_toAdd);
	
		if (groupMemberships!=null && !groupMemberships.isEmpty())
		{
			CUser iCUser = new CUser(cperson,user,groupMemberships,null);
			
			try
			{
				insertUser(resourceProxy,iCUser);			
			}
			catch(Exception ex1)
			{
				return 4;
			}
			
		}
		else
		{
			JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED, "Create User", JOptionPane.WARNING_MESSAGE); 
			return 3;
		}

		return nRet;
	}
	
	/**
	 * Validates input, optionally authenticates against the directory and loads the stored user.
	 * On the directory path it can create that user when the load fails and bApproval is false.
	 * For local password checks it applies the age and lockout rules before comparing hashes. On
	 * success it resets the wrong-password count and records event 1 when a workstation is given.
	 */
	public static CUser login(IResourceProxy resourceProxy, Device clientWorkstation, boolean bPwdRequired, User user, 
			boolean bADAuthRequired, boolean bApproval) throws Exception
	{								
		String strUsername=user.getUsername();
		if(strUsername==null || strUsername.length()==0){
			throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);
		}
		
		StringTokenizer token = new StringTokenizer(strUsername,"@");
		
		// a user name without a domain part cannot be authenticated against AD
		if (token.countTokens()<2)
			bADAuthRequired=false;

		// Checks the password only when required. A directory login with a blank password is
		// passed on to the directory bind.
		String strPwd=user.getPassword();
		
		if(bPwdRequired && (strPwd == null || strPwd.length()==0))
		{
			throw new IncorrectUserException(ResResource.E_PASSWORD_REQUIRED);
		}

		if(bADAuthRequired)
		{
			String username = strUsername;
			// token contains 2 substrings of form "someUser@someDomain"
			if (token.countTokens()>1)
			{	
					// No token has been consumed yet, so for a name of the form user@domain this
					// takes only the user part for the directory bind.
					username  = token.nextToken();
			}
			
			boolean bAuthenticated = authenticateADUser(username, strPwd);
		
			if(!bAuthenticated)
			{
				throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
			}
		}

		User quser = new User();
		quser.setUsername(user.getUsername());

		User saved_user=null;
		CUser saved_cuser=null;
		CPerson new_cperson=null;

		try
		{
			saved_user = resourceProxy.getUser(quser);
			saved_cuser = resourceProxy.getCUser(saved_user);
			new_cperson = saved_cuser.getCPerson().clone();	            		
		}
		catch(Exception e)
		{
			// A failed load on the non-directory path, or during approval, reports the original
			// error. Otherwise login tries to create the user from directory data.
			if (bADAuthRequired==false  ||  bApproval==true)
			{
				throw new IncorrectUserException(e.getMessage());
			}
			
			int nRet = createNewUserofAD(resourceProxy, strUsername);
			
			if(nRet == 1)
			{
				throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);						
			}			
			if(nRet == 2)
			{
				throw new IncorrectUserException("Could not read Account data");						
			}			
			try
			{
				// Re-fetches after creation. Return codes 3 and 4, and a declined insert, come
				// here, and this throws with the first load error if no user was stored.
				saved_user = resourceProxy.getUser(quser);
				saved_cuser = resourceProxy.getCUser(saved_user);
				new_cperson = saved_cuser.getCPerson().clone();
			}
			catch(Exception ex)
			{
				throw new IncorrectUserException(e.getMessage());
			}			
		}

			// maximum count of wrong passwords, 0 means unlimited
			int nMaxPwdCount=RxSettings.getGN(17,0);

			// attributes: 108 wrong password count, 107 reset password, 109 password update date
			if(new_cperson.getAttrib(108)==null||new_cperson.getAttrib(107)==null||new_cperson.getAttrib(109)==null)
			{
				// A person missing any of the three attributes starts with zero counts and today's
				// update date, so a first login never fails the age check.
				new_cperson.setAttrib(108,0);
				new_cperson.setAttrib(107,0);

			    new_cperson.setAttrib(109,RxTimeTools.getDateInt());
			}	
			
			int nWrongPwdCount =new_cperson.getAttribInteger(CPerson.AT_WRONG_PWD_COUNT);
			int nLastDate = new_cperson.getAttribInteger(109).intValue();
		
			// Age, lockout and hash checks apply only to local passwords. Directory logins and
			// logins without a required password go straight to the success path.
			if(bPwdRequired && bADAuthRequired == false)
			{
				// permission 168 exempts the user from password age and wrong password counting
				if(saved_cuser.hasPermission(168) == false)
				{			
					// The stored update date is compared with today. With a 90-day limit, a
					// password last changed 91 days ago throws ChangePasswordException, and onOK
					// then opens the change-password dialog.
					if(checkPasswordAge(new_cperson.getAttribInteger(109),RxTimeTools.getDateInt())==false)
					{
						throw new ChangePasswordException(ResResource.E_CHANGE_PASSWORD);
					}
				}
				
				// With a limit of 3, a count of exactly 3 is bumped to 4, the person is locked,
				// the change is saved and event 6 is logged. Counts above 3 are rejected without
				// any write, and a limit of 0 skips this block.
				if(nWrongPwdCount >= nMaxPwdCount && nMaxPwdCount!=0)
				{			
					if(nWrongPwdCount==nMaxPwdCount)					
					{
						nWrongPwdCount++;
						new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT,nWrongPwdCount);			
						new_cperson.setAttrib(CPerson.AT_LOCK_USER,1);
						resourceProxy.updateCPerson(saved_cuser.getCPerson(),new_cperson);
						if (clientWorkstation != null)
							addUserEvent(resourceProxy, clientWorkstation, saved_cuser, 6,null);
						throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
					}
					else				
						throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);				
				}		

				// The stored hash is passed as the first argument to the crypt routine together
				// with the entered password, and the result is compared with the stored hash.
				String pwd=RxCr.crypt(saved_user.getPassword(), user.getPassword());

				// short stored passwords are compared by their first 12 characters
				if(saved_user.getPassword().length() < 14)
				{
					// Both values must be at least 12 characters here, or substring throws.
					String spwd=pwd.substring(0, 12);
					String scmp=saved_user.getPassword().substring(0, 12);
					
					if(!spwd.equals(scmp))
					{			
						if(!(saved_cuser.hasPermission(168) == true))
						{
							nWrongPwdCount++;
						    new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT,nWrongPwdCount);
						    resourceProxy.updateCPerson(saved_cuser.getCPerson(),new_cperson);
						}
						throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
					}
				}
				else
				{
					if(!pwd.equals(saved_user.getPassword()))
					{			
						if(!(saved_cuser.hasPermission(168) == true))
						{
							nWrongPwdCount++;		
						    new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT,nWrongPwdCount);
						    resourceProxy.updateCPerson(saved_cuser.getCPerson(),new_cperson);
						}
						throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
					}
				}
			}

		// Every successful path resets the wrong-password count and saves the person, including
		// the attributes just initialised, before re-reading the user to return.
		new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT,0);
		resourceProxy.updateCPerson(saved_cuser.getCPerson(),new_cperson);
		CUser cuser = resourceProxy.getCUser(saved_user);             
		if (clientWorkstation != null)
			addUserEvent(resourceProxy, clientWorkstation, cuser, 1,null);
		return cuser;
	}

	/**
	 * Declines with a warning and returns null when a person with the same external ID exists or a
	 * user with the same username is stored. Otherwise it returns the user from the proxy insert.
	 */
	private  static CUser insertUser(IResourceProxy resourceProxy, CUser cuser) throws Exception
	{
		User user = cuser.getUser();
		Person person = cuser.getCPerson().getPerson();
		if (ResTools.findPersonByExtID(resourceProxy,person.getExternalID(),null) != null)
		{
			JOptionPane.showMessageDialog(null, ResResource.E_PERSON_EXISTS,
				ResResource.T_PERSON_EXISTS, JOptionPane.WARNING_MESSAGE); 
			return null;
		}

		LinkedList users=findUser(resourceProxy,user);
	        
		if(users != null && users.size() > 0)
		{
			String strMessage = AdmText.M_USER_EXISTS;
			String strTitle   = AdmText.T_USER_EXISTS;
			JOptionPane.showMessageDialog(null,strMessage,strTitle,JOptionPane.WARNING_MESSAGE);
			return null;
		}

		cuser=resourceProxy.insertUser(cuser);
		return cuser;
	}
	/*
	 * Find user by User Name
	 */
	private static LinkedList findUser(IResourceProxy resourceProxy, User user) throws Exception
	{
		LinkedList users;
		User quser = new User();
		quser.setUsername(user.getUsername());
		users=resourceProxy.selectUser(quser);

		return users;
	}
	
	/**
	 * Loads the user whose ID is DEFAULT_UID, with its person and memberships.
	 */
	public static CUser getDefaultUser(IResourceProxy resourceProxy) throws Exception
	{
		User quser = new User();
		quser.setUserID(DEFAULT_UID);			
		User user = resourceProxy.getUser(quser);
		return resourceProxy.getCUser(user);
	}
	
	/**
	 * Looks a user up by the stored directory account name rather than by login name.
	 */
	public static CUser getADUser(IResourceProxy resourceProxy, String strADUserName) throws Exception
	{
		User quser = new User();
		quser.setAduserName(strADUserName);			
		User user = resourceProxy.getUser(quser);
		return resourceProxy.getCUser(user);
	}

	/**
	 * Records an event for the user at the current date and time on the given workstation. Types 4
	 * and 5 with a patient also carry the patient's ID and access reason. Type 3 first refreshes
	 * the password update date, and a failure there throws before any event is inserted. This file
	 * logs type 1 on login and type 6 on lockout.
	 */
	public static void addUserEvent(IResourceProxy resourceProxy, Device clientWorkstation, CUser cuser, int eventType, CPatient cpatient) throws Exception
	{
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		UserEvent userEvent = new UserEvent();      		
		userEvent.setUserID(cuser.getUser().getUserID());
		userEvent.setEventType(eventType);
		userEvent.setEventDate(dateTime.m_Date);
		userEvent.setEventTime(dateTime.m_Time);
		userEvent.setClientWsID(clientWorkstation.getDeviceID());
		
		if (eventType == 4 && cpatient != null)
		{
			userEvent.setPatientID(cpatient.getPersonID());
			userEvent.setEventParam(cpatient.getAccessReason());
		}

		if (eventType == 5 && cpatient != null)
		{
			userEvent.setPatientID(cpatient.getPersonID());
			userEvent.setEventParam(cpatient.getAccessReason());
		}
		
		if (eventType == 3)
			updatePwdUpdateDate(cuser, resourceProxy);
		
		resourceProxy.insertUserEvent(userEvent);
	}

}
