/*
 * Shows an option panel supplied by the caller inside a dialog with only an OK button, which
 * closes the dialog.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

@SuppressWarnings("serial")
public class DicomDirExportOptionDlg extends RxDialog {

  public DicomDirExportOptionDlg(Frame frameOwner, String title, JPanel optionPanel) {

    super(frameOwner, title, true, true);
    m_OptionPanel = optionPanel;
    createGUI();
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }

  JPanel m_OptionPanel = null;
  JCheckBox m_UseProcessedImgCB = null;

  @SuppressWarnings("hiding")
  public void createGUI() {

    // Wraps the supplied panel in a BorderLayout centre so it fills the body. The cancel button is
    // hidden, leaving OK as the only way out.
    super.setBodyTitle(ResImg.L_EXPORT_DICOMDIR + " " + ResImg.L_ADDITIONAL_OPTIONS);
    setHelpText(ResImg.L_CHOOSE_OPTIONS + ":");
    Container contentPane = getContentPane();
    BorderLayout bl = new BorderLayout();
    JPanel panel = new JPanel();
    panel.setLayout(bl);
    panel.add(m_OptionPanel, BorderLayout.CENTER);
    add(panel);

    addOkCancelPanel();
    int w = 250, h = 200;
    m_ButtonCancel.setVisible(false);
    pack();

    // Center Relative to parent
    setLocationRelativeTo(getOwner());
  }

  @Override
  protected void onOK() {
    // OK only disposes the dialog; the chosen options stay in the caller's panel.
    this.dispose();
  }

  @Override
  protected void onCancel() {
  }

}
