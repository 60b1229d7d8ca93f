/*
 * Shows the state of a file send in a dialog with one read-only text field that changes its color
 * and text as progress events arrive. The constructor builds the field panel, adds a vertical
 * filler and OK/Cancel buttons, then packs the dialog. progressChangeActionPerformed maps each
 * event ID to a color and message. IDs other than the four constants leave the display unchanged.
 */
package belsatec.ddx;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

public class ProgressDlg extends RxDialog implements IProgressChangeListener {

  /**
   * These are parallel arrays indexed by IDXU_LABEL_PROGRESS, holding label texts and their
   * fields, each sized NUM_U_FIELDS.
   */
  private String[] m_labelString;
  private JTextField[] m_progressField;

  private static final int IDXU_LABEL_PROGRESS = 0;

  private final static int NUM_U_FIELDS = 1;

  public ProgressDlg(IRxApplication app, Frame frameOwner, String title, boolean modal, Object sender) {
    super(frameOwner, title, modal);
    JPanel contentPane = (JPanel)getContentPane();
    contentPane.add(createPanel());
    contentPane.add(PanelFactory.createFillerY(200));
    addOkCancelPanel();
    pack();
  }

  private JPanel createPanel() {
    JPanel basePanel;

    basePanel = PanelFactory.createEmptyPanel(NUM_U_FIELDS);

    m_labelString = new String[NUM_U_FIELDS];
    m_progressField = new JTextField[NUM_U_FIELDS];

    m_labelString[IDXU_LABEL_PROGRESS] = "Prosess status:";
    m_progressField[IDXU_LABEL_PROGRESS] = new RxTextField(40);
    m_progressField[IDXU_LABEL_PROGRESS].setEditable(false);
    m_progressField[IDXU_LABEL_PROGRESS].setText("No status");

    boolean[] sepIdx = new boolean[]{
      true,
      false
    };

    // The input panel pairs each label with the field at the same index. basePanel is then
    // replaced by a fresh one-row panel holding it, so the panel from the first createEmptyPanel
    // call is not used.
    JPanel progressPanel = PanelFactory.createInputPanel(m_labelString, m_progressField, null);
    basePanel = PanelFactory.createEmptyPanel(1);
    basePanel.add(progressPanel);
    basePanel.add(PanelFactory.createFillerY());
    return basePanel;
  }

  @Override
  protected void onOK() {
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }

  @Override
  public void progressChangeActionPerformed(ProgressChangeEvent event) {
    int id = event.getId();
    if (id == ProgressChangeEvent.STARTED) {
      m_progressField[IDXU_LABEL_PROGRESS].setBackground(Color.GREEN);
      m_progressField[IDXU_LABEL_PROGRESS].setText("Started sending file...");
    } else if (id == ProgressChangeEvent.RUNNING) {
      m_progressField[IDXU_LABEL_PROGRESS].setBackground(java.awt.Color.RED);
      m_progressField[IDXU_LABEL_PROGRESS].setText("...sending file...");
    } else if (id == ProgressChangeEvent.STILL_RUNNING) {
      m_progressField[IDXU_LABEL_PROGRESS].setBackground(Color.YELLOW);
      m_progressField[IDXU_LABEL_PROGRESS].setText("...still sending");
    } else if (id == ProgressChangeEvent.ENDED) {
      System.out.println("Thread ENDED");
      m_progressField[IDXU_LABEL_PROGRESS].setBackground(Color.GREEN);
      m_progressField[IDXU_LABEL_PROGRESS].setText("File Sent OK");
      dispose();
    }
  }
}
