/*
 * Modal login dialog that checks a typed username and password against a user record fetched
 * through the license proxy. onOK rejects empty fields, looks up the user by name, passes the
 * stored password and the typed one to RxCr.crypt, and compares 12-character prefixes. On a match
 * it sets the pass flag and disposes; on any failure it shows an error and stays open for another
 * try. After the dialog closes, callers read passed(), getLicUser() and the name and password
 * getters.
 */
package velrinia.ui;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import belsatec.tools.RxCr;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import velrinia.res.LicLabels;
import velrinia.res.LicResource;

import obrera.iserver.ILicenseProxy;
import obrera.typesg.LicUser;

public class LoginDlg extends RxDialog {

    private JTextField m_UsernameField;
    private JPasswordField m_PasswordField;
    private ILicenseProxy m_LicenseProxy;
    private String m_Username;
    private String m_Password;
    private LicUser m_LicUser;

    /**
     * Set only by a successful login; cancelling or closing leaves it false.
     */
    private boolean m_bPass = false;

    public LoginDlg(Frame ownerFrame, ILicenseProxy proxy) {
            super(ownerFrame, "Romexis License Manager", true);
            // The owner frame's title replaces the one passed to the superclass.
            setTitle(ownerFrame.getTitle());
            m_LicenseProxy = proxy;
            createUI();
            setLocationRelativeTo(ownerFrame);
    }

    private void createUI() {
        m_UsernameField = new JTextField(8);
        m_PasswordField = new JPasswordField(20);
        JLabel m_UsernameLabel = new JLabel(LicLabels.L_Username);
        JLabel m_PasswordLabel = new JLabel(LicLabels.L_Password);

        JComponent[] comps = new JComponent[]{m_UsernameField, m_PasswordField,
                                              m_UsernameLabel, m_PasswordLabel};
        JComponent[] comps2 = new JComponent[]{m_UsernameField, m_PasswordField};
        LayoutTools.makeSameSize(comps, (short) 2);
        LayoutTools.makeSameSize(comps2, (short) 1);

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel fieldPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        labelPanel.add(m_UsernameLabel);
        labelPanel.add(PanelFactory.createFillerY());
        labelPanel.add(m_PasswordLabel);

        fieldPanel.add(m_UsernameField);
        fieldPanel.add(PanelFactory.createFillerY());
        fieldPanel.add(m_PasswordField);

        panel.add(labelPanel);
        panel.add(PanelFactory.createFillerX());
        panel.add(fieldPanel);

        getContentPane().add(panel);
        addOkCancelPanel();
        // With OK as the default button, Enter in either field submits.
        getRootPane().setDefaultButton(m_ButtonOK);
        add(PanelFactory.createFillerY());
        add(PanelFactory.createFillerY());
        pack();
    }

    public String getUserName() { return m_Username; }

    protected int getHelpCode() {
        return 0;
    }

    public String getPassword() { return m_Password; }

    public boolean passed() { return m_bPass; }

    public LicUser getLicUser() { return m_LicUser; }

    protected void onOK()
    {
            // Both values are stored before validation, so the getters return the last typed input
            // even when login fails.
            m_Username = m_UsernameField.getText();
            m_Password = new String(m_PasswordField.getPassword());

            if (m_Username.length() == 0) {
                    JOptionPane.showMessageDialog(this, LicResource.E_InvalidUsername);
                    m_UsernameField.requestFocus();
                    return;
            }

            if (m_Password.length() == 0) {
                    JOptionPane.showMessageDialog(this, LicResource.E_InvalidPassword);
                    m_PasswordField.requestFocus();
                    return;
            }

            LicUser licUser = new LicUser();
            licUser.setUsername(m_Username);
            try {
                    LinkedList<LicUser> usersfound = m_LicenseProxy.selectLicUser(licUser);
                    // When no user is found the dialog stays open; otherwise the first match is
                    // used.
                    if (usersfound == null || usersfound.size() == 0)
                        JOptionPane.showMessageDialog(this, LicResource.E_InvalidUser, LicResource.E_LoginError, JOptionPane.ERROR_MESSAGE);
                    else {
                        m_LicUser = usersfound.getFirst();
                        // the stored hash serves as salt; only the first 12 characters are compared
                        String pwd=RxCr.crypt(m_LicUser.getPassword(),m_Password);
                        // A result or stored value shorter than 12 characters makes substring
                        // throw, and the catch below reports it as a login error.
                        String pwd1=pwd.substring(0,12);
                        String pwd2=m_LicUser.getPassword().substring(0,12);

                        if(!pwd1.equals(pwd2))
                            JOptionPane.showMessageDialog(this, LicResource.E_InvalidPassword, LicResource.E_LoginError, JOptionPane.ERROR_MESSAGE);
                        else {
                            m_bPass = true;
                            dispose();
                        }
                    }
            } catch(Exception e) {
                    // The exception object itself is passed as the dialog message.
                    JOptionPane.showMessageDialog(this, e, LicResource.E_LoginError, JOptionPane.ERROR_MESSAGE);
            }
    }

    protected void onCancel()
    {
            // Closes without setting the pass flag, so passed() stays false.
            dispose();
    }
}
