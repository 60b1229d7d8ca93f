package vallanix.cloud;

import java.awt.Frame;

import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import solmetra.types.CUser;

/**
 * The Class CloudLoginDlg is a RxDialog to CloudConnector creating the actual panel component.
 */
public class CloudLoginDlg extends RxDialog {
  
  private IRxApplication m_App = null;
  
  private Frame m_Frame = null;
  
  /** Set when the dialog is opened for an import action. */
  private boolean m_ImportAction = false;
  
  private CloudConnector m_CloudConnector = null;

  private boolean m_connectionOk = false;
  
  private boolean m_onlyCredentialComparison = false;
  private int m_comparisonResult;
  
  public CloudLoginDlg(IRxApplication app, CUser user, String title, boolean modal, boolean importAction) {
    this(app, user, title, modal, importAction, false);
  }
  
  /**
   * Instantiates a new cloud login dlg.
   * 
   * @param app Application instance
   * @param user Current user as CUser
   * @param title Dialog title
   * @param modal Should dialog be modal or not
   * @param importAction if user try to import images, set flag true 
   * @param onlyCredentialComparison if true, OK only compares the entered login to the active credentials
   */
  public CloudLoginDlg(IRxApplication app, CUser user, String title, boolean modal, boolean importAction, boolean onlyCredentialComparison) {
    // The owner frame is read from the application before any field is set, so app must not be
    // null.
    super(app.getMainFrame(), title, modal, true);
    
    m_App = app;
    m_Frame = m_App.getMainFrame();
    m_ImportAction = importAction;
    m_onlyCredentialComparison = onlyCredentialComparison;
    // The connector gets the same comparison flag, so its panel and the OK action agree on which
    // mode is active.
    m_CloudConnector = new CloudConnector(app, onlyCredentialComparison);
    JPanel contentPane = (JPanel) getContentPane();
    contentPane.add(m_CloudConnector.getPanel());
    contentPane.add(PanelFactory.createFillerY(200));
    
    addOkCancelPanel();
    
    // Positioning happens before pack, so the final size may differ from the one used for
    // centering.
    setLocationRelativeTo(m_Frame);
    pack();
    
    // The user is handed to the connector only after the panel is added and the dialog is packed.
    m_CloudConnector.setUser(user);
  }

  /**
   * Connect cloud.
   *
   * @return true if the connection succeeded
   */
  public boolean connectCloud() {
    
    int returnVal = m_CloudConnector.connectCloud();
    // Only return value 5 counts as a successful login; every other value leaves the connection
    // flag false.
    m_connectionOk = returnVal == 5;
    
    // 7: login needs user input, keep the dialog shown
    if (returnVal == 7) {
      // A dialog that is already visible is neither moved nor shown again, so repeated prompts
      // keep its current position.
      if (!this.isVisible()) {
        this.setLocationRelativeTo(m_Frame);
        this.setVisible(true);
      }
    } else {
      // Any result other than 7 closes the dialog, whether or not the login succeeded.
      this.dispose();
    }
    
    return returnVal == 5;
  }
  
  /**
   * Only shows the dialog; the comparison itself runs when the user presses OK.
   */
  public void compareLoginToActiveCredentials() {
    if (!this.isVisible()) {
      this.setVisible(true);
      this.setLocationRelativeTo(m_Frame);
    }
  }
  
  public int getComparisonResult() {
    return m_comparisonResult;
  }
  
  @Override
  public void onOK() {
    if (m_onlyCredentialComparison) {
      // The dialog is hidden, not disposed, so the caller can still read the comparison result
      // after it closes.
      m_comparisonResult = m_CloudConnector.compareLoginToActiveCredentials();
      setVisible(false);
    } else {
      connectCloud();
    }
  }

  @Override
  public void onCancel() {
    if (m_onlyCredentialComparison) {
      // Cancel in comparison mode stores the fixed value 2 as the result, so callers can tell it
      // apart from a real comparison.
      m_comparisonResult = 2;
      setVisible(false);
    } else {
      this.dispose();
    }
  }
  
  /**
   * isConnectionOk is true if user has logged in successfully
   */
  public boolean isConnectionOk() {
    return m_connectionOk;
  }
  
  @Override
  public int getHelpCode() {
    return -1;
  }

  /**
   * The main method.
   *
   * @param args the arguments
   */
  public static void main(String[] args) {
  
  } 
}
