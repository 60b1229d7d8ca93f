/*
 * Modal dialog that lets a user change their own password. The constructor reloads the user by
 * username through the resource proxy, builds a four-row input panel and shows the username
 * read-only. A hint listing the password rules is built from global settings 2, 18 and 19. onOK
 * runs from OK or from Enter in the retype field. It verifies the typed old password against the
 * stored one, checks that the two new entries match and meet the configured rules, then writes the
 * updated user through the proxy and records a user event.
 */
package vallanix.tools;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.RxCr;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Device;
import solmetra.typesg.User;

public final class ChangePasswordDlg extends RxDialog {
    /**
     * User loaded in the constructor; onOK uses it both as the old state and as the source for the
     * rebuilt user.
     */
    private CUser m_CUser = null;
    private IResourceProxy m_ResourceProxy;
    private IRxApplication m_App;
    /**
     * Labels and input fields share the IDXU_* indexes; onOK casts entries 1 to 3 to
     * JPasswordField, so those must stay password fields.
     */
    private String[] m_labelStringsUser;
    private JTextField[] m_entryFieldsUser;


    private JTabbedPane m_TabbedPane;
    private JPanel m_TabUser;

    protected JButton m_ButtonChangePwd;

    private static final int IDXU_USERNAME = 0;
    private static final int IDXU_OLD_PASSWORD = 1;
    private static final int IDXU_NEW_PASSWORD = 2;
    private static final int IDXU_RT_NEW_PASSWORD = 3;
    private static final int NUM_U_FIELDS = 4;

    /**
     * Throws IncorrectUserException if the given user has no username or if either proxy lookup
     * throws.
     */
    public ChangePasswordDlg(Frame frameParent, User user, IResourceProxy resourceProxy, IRxApplication app) throws Exception {
        super(frameParent, "", true, true);

        String strUsername = user.getUsername();
        if ((strUsername == null) || (strUsername.length() == 0)) {
            throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);
        }

        // Only the username goes into the query, so the record is fetched by username alone,
        // whatever other fields the passed user holds.
        User quser = new User();
        quser.setUsername(user.getUsername());
        User saved_user = null;
        m_ResourceProxy = resourceProxy;
        m_App = app;
        try {
            saved_user = m_ResourceProxy.getUser(quser);
            m_CUser = m_ResourceProxy.getCUser(saved_user);
        } catch (Exception ex) {
            throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
        }


        create_GUI(frameParent);
        setLocationRelativeTo(frameParent);
        setTitle(AdmText.L_CHANGE_PASSWORD);
        // Must run after create_GUI, since it fills the fields that createUserFields allocates.
        setUserFields();
        pack();
    }

    private void create_GUI(Frame frameParent) {
        createUserFields();

        JPanel userPanel = PanelFactory.createInputPanel(m_labelStringsUser, m_entryFieldsUser, null);

        JComponent[] ucomponents = {userPanel};
        LayoutTools.makeSameSize(ucomponents, (short) 1);

        Action actionPwdChanged = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        };

        // Pressing Enter in the retype field submits the dialog just like OK.
        m_entryFieldsUser[IDXU_RT_NEW_PASSWORD].addActionListener(actionPwdChanged);

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.add(userPanel);

        contentPane.setBorder(PanelFactory.createFillerBorder());



        String  helpText = null;
        // Setting 2 is the minimum length (default -1), and settings 18 and 19 switch on the digit
        // and special-character rules. The hint appears only when at least one rule is active; for
        // example, length 8 with the digit rule on gives a two-item list.
        int pwd_length =  RxSettings.getGN(2, -1);
        int pwd_digit = RxSettings.getGN(18, 0);
        int pwd_spec = RxSettings.getGN(19, 0);

        if (pwd_length > 0 || pwd_digit != 0 || pwd_spec != 0) {
            helpText = "<html>Password requirements: <br><ul>";
            if(pwd_length > 0) {
                helpText += " <li> Minimum password length is " + pwd_length + " characters </li>";
            }
            if ( pwd_digit != 0) {
                helpText+= " <li> At least one digit required </li>";
            }
            if (pwd_spec != 0) {
                helpText += " <li> At least one special character required <br></li></ul>";
            }
            helpText += " <ul>";
        }

        if (helpText != null) {
            setHelpText(helpText);

        }
        addOkCancelPanel();


        pack();
        m_entryFieldsUser[IDXU_USERNAME].requestFocusInWindow();



    }

    private void createUserFields() {
        m_labelStringsUser = new String[NUM_U_FIELDS];
        m_entryFieldsUser = new JTextField[NUM_U_FIELDS];

        m_labelStringsUser[IDXU_USERNAME] = ResourceLabels.L_Username;
        m_labelStringsUser[IDXU_OLD_PASSWORD] = ResourceLabels.L_OldPassword;
        m_labelStringsUser[IDXU_NEW_PASSWORD] = ResourceLabels.L_NewPassword;
        m_labelStringsUser[IDXU_RT_NEW_PASSWORD] = ResResource.L_RETYPE_NEW_PASSWORD;
        m_entryFieldsUser[IDXU_USERNAME] = new RxTextField(25);
        m_entryFieldsUser[IDXU_OLD_PASSWORD] = new RxPasswordField(25);
        m_entryFieldsUser[IDXU_NEW_PASSWORD] = new RxPasswordField(25);
        m_entryFieldsUser[IDXU_RT_NEW_PASSWORD] = new RxPasswordField(25);
    }

    private final void setUserFields() {
        m_CUser.getCPerson();
        User user = m_CUser.getUser();
        m_entryFieldsUser[IDXU_USERNAME].setText(user.getUsername());
        m_entryFieldsUser[IDXU_USERNAME].setEditable(false);
        m_entryFieldsUser[IDXU_USERNAME].setFocusable(false);
    }
    /**
     * Compares against setting 2. With its default of -1 every password passes, while with a
     * minimum of 8 the string "abc12" (length 5) fails.
     */
    public static boolean checkPasswordLength (String newPassword) {
        int minLength =  RxSettings.getGN(2, -1);
        if (newPassword.length() >= minLength)
            return true;
        else
            return false;
    }

    public static boolean checkPasswordDigit (String newPassword) {
        for (int i = 0; i < newPassword.length(); i++) {
            if (Character.isDigit(newPassword.charAt(i)))
                return true;
        }
        return false;
    }

    /**
     * Any character that is neither a digit nor a letter counts, so "abc_1" passes on the
     * underscore and a space also qualifies.
     */
    public static boolean checkPasswordSpecialChars (String newPassword) {
        for (int i = 0; i < newPassword.length(); i++) {
            if (!Character.isDigit(newPassword.charAt(i)) && (!Character.isLetter(newPassword.charAt(i))))
                return true;
        }
        return false;
    }


    protected int getHelpCode() {
        return 990;
    }

    protected void onOK() {
        User old_user = null;
        if (m_CUser != null) {
            old_user = new User(m_CUser.getUser());
            old_user.setUpdatedBy(m_CUser.getPersonID());
        }
        User new_user = new User(m_CUser.getUser());
        CPerson new_cperson = new CPerson(m_CUser.getCPerson());
        CUser new_cuser = new CUser(new_cperson, new_user, m_CUser.getGroupMemberships(), m_CUser.getPermissions());

        String pwd_old = new String(((JPasswordField)m_entryFieldsUser[IDXU_OLD_PASSWORD]).getPassword());
        String pwd_new = new String(((JPasswordField)m_entryFieldsUser[IDXU_NEW_PASSWORD]).getPassword());
        String pwd_new_rt = new String(((JPasswordField)m_entryFieldsUser[IDXU_RT_NEW_PASSWORD]).getPassword());

        // The typed old password is crypted with the stored password as the first argument, and
        // only as many leading characters as the stored value has are compared. For example, a
        // 13-character stored value is matched against the first 13 characters of the result.
        new_user.setPassword(pwd_old);
        String cryptedPwd = RxCr.crypt(old_user.getPassword(), new_user.getPassword());
        String pwd = cryptedPwd.substring(0, old_user.getPassword().length());
        if (!pwd.equals(old_user.getPassword())) {
            String strMsg = ResResource.E_PASSWORDS_DONT_MATCH;
            String strCaption = "Password quality error";
            JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Checks run in a fixed order: retype match, digit, special character, then length. The
        // first failure shows its message and returns, leaving the dialog open for another try.
        if (!pwd_new.equals(pwd_new_rt)) {
            String strMsg = ResResource.E_PASSWORDS_ARE_NOT_EQUAL;
            String strCaption = "Password quality error";
            JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The digit and special-character rules are enforced only when settings 18 and 19 are
        // greater than zero.
        if ((RxSettings.getGN(18, 0) > 0) && !ChangePasswordDlg.checkPasswordDigit(pwd_new)) {
            String strMsg = ResResource.E_PASSWORD_CHECK_DIGIT;
            String strCaption = "Password quality error";
            JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
            return;
        }

        if ((RxSettings.getGN(19, 0) > 0) && !ChangePasswordDlg.checkPasswordSpecialChars(pwd_new)) {
            String strMsg = ResResource.E_PASSWORD_CHECK_SPECIAL_CHAR;
            String strCaption = "Password quality error";
            JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (!ChangePasswordDlg.checkPasswordLength(pwd_new)) {
            String strMsg = ResResource.E_PASSWORD_CHECK_LENGTH;

            String strCaption = "Password quality error";
            JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The new password is stored in the form produced by LoginModule.crPwd, not as typed.
        new_user.setPassword(LoginModule.crPwd(pwd_new));


        try {
            if (m_CUser != null) {
                // The proxy receives both the loaded user and the rebuilt one; afterwards a user
                // event with code 3 is recorded for the current workstation.
                m_ResourceProxy.updateUser(m_CUser, new_cuser);

                Device ws = m_App.getClientWorkstation();
                LoginModule.addUserEvent(m_ResourceProxy, ws, m_CUser, 3, null);

            } else {
                return;
            }

        } catch (Exception e) {
            // A failure is printed, logged with the full exception and shown with its message. The
            // dialog is then closed anyway, so the user must reopen it to retry.
            e.printStackTrace();
            String msg = AdmText.M_PWD_CHANGE_FAILED + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            msg = AdmText.M_PWD_CHANGE_FAILED + "\n\n" + e.getMessage();
            JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
        dispose();
    }
}
