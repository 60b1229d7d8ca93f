/*
 * Builds a settings dialog of check boxes that turn panoramic-view overlays on and off, and keeps
 * their state as one int bitmask, m_Values. Each box's listener first pushes the new state to the
 * PanActionController, then sets or clears that box's bit. setValues works the other way and
 * copies bits from m_Values back into the boxes. For the secondary-line, nerve and implant boxes a
 * set bit means hidden; for the rest a set bit means shown. The GUI must be built, by the
 * constructor flag or a later createGUI call, before setValues or any handler runs, because they
 * use the panoramic boxes created here.
 */
package torrotor.panoramic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;

public class ShowHideSettingPanDlg extends ShowHideSettingDlg {

  /**
   * The same controller handed to the superclass, held here with its panoramic type so the
   * handlers below can call the panoramic-only methods.
   */
  protected PanActionController m_Controller;

  protected JCheckBox m_PanLineCB;
  protected JCheckBox m_PanAllLineCB;
  protected JCheckBox m_PanContourCB;
  protected JCheckBox m_PanAutofocusCB;
  protected JCheckBox m_PanAutofocusLayersCB;

  /**
   * Passes false for the superclass's GUI flag, so only this class's createGUI builds the window.
   * m_Values is assigned after that build, and the boxes keep their built-in defaults until
   * setValues copies the bits into them.
   */
  public ShowHideSettingPanDlg(Frame frameParent, PanActionController controller, int values
                             , boolean createGUI, Component source) {
    super(frameParent, controller, values, false, source);
    m_Controller = controller;
    if (createGUI) {
      createGUI();
    }
    m_Values = values;
  }
  
  @Override
  protected int getHelpCode() {
    return 0;
  }
  
  @Override
  public void createGUI() {

    Container contentPane = getContentPane();

    JPanel clearPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    clearPanel.add(createSingleEditPanel(true, true, true));
    contentPane.add(clearPanel);

    // The first pack lays out the window and makes it displayable, which getGraphics needs before
    // it can return a context for measuring the title.
    addOkCancelPanel();
    pack();
    // widen the content pane so that the title fits
    String title = getTitle();
    Graphics g = contentPane.getGraphics();
    FontMetrics fm = g.getFontMetrics();
    Rectangle2D r2d = fm.getStringBounds(title, g);
    // Title width plus a 28-pixel margin. For example, a title measuring 200 px gives w = 228; if
    // the packed pane is only 180 px wide, the pane is forced to 228 px and keeps its packed
    // height.
    int w = (int) r2d.getWidth() + 28;
    int width = contentPane.getWidth();
    if (w > width) {
      // The dialog is made resizable only around these size changes and is set back to a fixed
      // size afterwards.
      setResizable(true);
      Dimension d = contentPane.getMinimumSize();
      contentPane.setMinimumSize(new Dimension(w, d.height));
      contentPane.setMaximumSize(new Dimension(w, d.height));
      contentPane.setPreferredSize(new Dimension(w, d.height));
      contentPane.setSize(new Dimension(w, d.height));
      setResizable(false);
    }

    // Cancel is hidden and OK is relabelled as close, so onOK is the only button path. The final
    // pack applies the widened preferred size and the button change.
    m_ButtonCancel.setVisible(false);
    m_ButtonOK.setText(ResImg.L_CLOSE);
    pack();
  }

  /**
   * Stacks the check boxes vertically in the order they are added. Each box gets its default state
   * before its listener is attached, so building the panel makes no controller calls. Sagittal
   * boxes are created only when sagittalIncluded is true. Nerve and implant boxes are always
   * created, so setValues can use them, but they go on the panel only when their flag is set.
   */
  protected JPanel createSingleEditPanel(boolean sagittalIncluded, boolean implantIncluded,
                                         boolean nerveIncluded) {

    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    m_RulerCB = new JCheckBox(ResImg3D.L_RULERS);
    m_RulerCB.setSelected(true);
    m_RulerCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowHideRulers(e);
      }
    });
    panel.add(m_RulerCB);

    m_RulerInMMCB = new JCheckBox(ResImg3D.L_RULER_IN_MILLIMETERS);
    // Millimetre rulers are the one box here that starts unchecked.
    m_RulerInMMCB.setSelected(false);
    m_RulerInMMCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowRulersInMilli(e);
      }
    });
    panel.add(m_RulerInMMCB);

    m_NumberCB = new JCheckBox(ResImg3D.L_VALUES);
    m_NumberCB.setSelected(true);
    m_NumberCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowHideNumbers(e);
      }
    });
    panel.add(m_NumberCB);

    m_AxialLineCB = new JCheckBox(ResImg3D.L_AXIAL_LINE);
    m_AxialLineCB.setSelected(true);
    m_AxialLineCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowAxial(e);
      }
    });
    panel.add(m_AxialLineCB);

    m_AxialAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_AXIAL_LINES);
    m_AxialAllLinesCB.setSelected(true);
    m_AxialAllLinesCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowAllAxial(e);
      }
    });
    panel.add(m_AxialAllLinesCB);



    if (sagittalIncluded) {
      m_SagittalLineCB = new JCheckBox(ResImg3D.L_SAGITTAL_LINE);
      m_SagittalLineCB.setSelected(true);
      m_SagittalLineCB.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          onShowSagittal(e);
        }
      });
      panel.add(m_SagittalLineCB);

      m_SagittalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_SAGITTAL_LINES);
      m_SagittalAllLinesCB.setSelected(true);
      m_SagittalAllLinesCB.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          onShowAllSagittal(e);
        }
      });
      panel.add(m_SagittalAllLinesCB);
    }

    m_PanLineCB = new JCheckBox(ResImg3D.L_PANORAMIC_LINE);
    m_PanLineCB.setSelected(true);
    m_PanLineCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowPanoramic(e);
      }
    });
    panel.add(m_PanLineCB);

    m_PanAllLineCB = new JCheckBox(ResImg3D.L_SECONDARY_PANORAMIC_LINES);
    m_PanAllLineCB.setSelected(true);
    m_PanAllLineCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowAllPanoramic(e);
      }
    });
    panel.add(m_PanAllLineCB);


    m_PanContourCB = new JCheckBox(ResImg3D.L_PANORAMIC_CONTOUR);
    m_PanContourCB.setSelected(true);
    m_PanContourCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowHideContour(e);
      }
    });
    panel.add(m_PanContourCB);

    m_PanAutofocusCB = new JCheckBox(ResImg3D.L_PANORAMIC_AUTOFOCUS);
    m_PanAutofocusCB.setSelected(true);
    m_PanAutofocusCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowPanoramicAutofocus(e);
      }
    });
    panel.add(m_PanAutofocusCB);

    m_PanAutofocusLayersCB = new JCheckBox(ResImg3D.L_PANORAMIC_AUTOFOCUS_LAYERS);
    m_PanAutofocusLayersCB.setSelected(true);
    m_PanAutofocusLayersCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowPanoramicAutofocusLayers(e);
      }
    });
    panel.add(m_PanAutofocusLayersCB);


    m_NervesCB = new JCheckBox(ResImg3D.L_NERVES);
    m_NervesCB.setSelected(true);
    m_NervesCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowNerves(e);
      }
    });
    if (nerveIncluded) {
      panel.add(m_NervesCB);
    }

    m_ImplantsCB = new JCheckBox(ResImg3D.L_IMPLANTS);
    m_ImplantsCB.setSelected(true);
    m_ImplantsCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onShowImplants(e);
      }
    });
    if (implantIncluded) {
      panel.add(m_ImplantsCB);
    }

    return panel;
  }

  /**
   * Tells the controller first, then sets or clears bit 0x4. For example, m_Values 0x3F with the
   * box unchecked becomes 0x3F & 0xfffb = 0x3B. The 16-bit clear masks also zero bits 16 and up,
   * and no flag in this class uses those bits.
   */
  @Override
  protected void onShowAxial(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showAxialCursor(cb.isSelected());

    if (cb.isSelected()) {
      m_Values |= 4;
    }
    else {
      m_Values &= 0xfffb;
    }

  }

  /**
   * Bit 0x8 for the sagittal line, following the same pattern as the axial handler.
   */
  @Override
  protected void onShowSagittal(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showSagittalCursor(cb.isSelected());

    if (cb.isSelected()) {
      m_Values |= 8;
    }
    else {
      m_Values &= 0xfff7;
    }
  }

  /**
   * Bit 0x10, set while the panoramic line is shown.
   */
  protected void onShowPanoramic(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showPanoramicCursor(cb.isSelected());

    if (cb.isSelected()) {
      m_Values |= 0x10;
    }
    else {
      m_Values &= 0xffef;
    }
  }


  /**
   * Bit 0x20 for the contour. panContourSelected reads the box, not this bit.
   */
  protected void onShowHideContour(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showPanoramicContour(cb.isSelected());

    if (cb.isSelected()) {
      m_Values |= 0x20;
    }
    else {
      m_Values &= 0xffdf;
    }
  }

  /**
   * Inverted flag: checking the box clears 0x40 and unchecking sets it, so a set bit means the
   * secondary axial lines are hidden. The string is a view tag passed through to the controller's
   * showAllSlices.
   */
  @Override
  protected void onShowAllAxial(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showAllSlices("PA",cb.isSelected());

    if (cb.isSelected()) {
      m_Values &= 0xffbf;
    }
    else {
      m_Values |= 0x40;
    }

  }

  /**
   * Inverted like the axial case, using bit 0x80.
   */
  @Override
  protected void onShowAllSagittal(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showAllSlices("PS",cb.isSelected());

    if (cb.isSelected()) {
      m_Values &= 0xff7f;
    }
    else {
      m_Values |= 0x80;
    }
  }

  /**
   * Inverted like the other secondary-line handlers, using bit 0x100.
   */
  protected void onShowAllPanoramic(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showAllSlices("PP",cb.isSelected());

    if (cb.isSelected()) {
      m_Values &= 0xfeff;
    }
    else {
      m_Values |= 0x100;
    }

  }

  /**
   * Bit 0x200, set while autofocus is shown.
   */
  protected void onShowPanoramicAutofocus(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showPanoramicAutofocus(cb.isSelected());

    if (cb.isSelected()) {
      m_Values |= 0x200;
    }
    else {
      m_Values &= 0xfdff;
    }

  }

  /**
   * Bit 0x400, set while the autofocus layers are shown.
   */
  protected void onShowPanoramicAutofocusLayers(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showPanoramicAutofocusLayers(cb.isSelected());

    if (cb.isSelected()) {
      m_Values |= 0x400;
    }
    else {
      m_Values &= 0xfbff;
    }

  }

  /**
   * Bit 0x800. The ruler bit 0x1 and the values bit 0x2 are written by inherited handlers, and
   * setValues reads them.
   */
  protected void onShowRulersInMilli(ItemEvent e) {
    

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showRulersInMillimeters(cb.isSelected());

    if (cb.isSelected()) {
      m_Values |= 0x800;
    }
    else {
      m_Values &= 0xf7ff;
    }
  }

  /**
   * Inverted flag 0x1000. The 20-bit mask 0xfefff clears only bit 12, so for example 0x1040
   * becomes 0x0040.
   */
  @Override
  protected void onShowNerves(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showNerves(cb.isSelected());

    if (cb.isSelected()) {
      m_Values &= 0xfefff;
    }
    else {
      m_Values |= 0x1000;
    }
  }

  /**
   * Inverted flag 0x2000. The mask 0xfdfff clears only bit 13.
   */
  @Override
  protected void onShowImplants(ItemEvent e) {

    JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showImplants(cb.isSelected());

    if (cb.isSelected()) {
      m_Values &= 0xfdfff;
    }
    else {
      m_Values |= 0x2000;
    }
  }

  /**
   * Reads the live check box, so it reflects the user's latest click even before the dialog is
   * closed.
   */
  public boolean panContourSelected() {
    return m_PanContourCB.isSelected();
  }

  /**
   * Decodes m_Values into the boxes. Normal bits check their box when set; the inverted bits 0x40,
   * 0x80, 0x100, 0x1000 and 0x2000 check theirs when clear. So m_Values 0 checks only the
   * secondary-line, nerve and implant boxes. Swing fires a box's item listener when setSelected
   * changes its state, so each box that changes here also calls the controller and rewrites its
   * own bit.
   */
  @Override
  public void setValues() {
    boolean s = (m_Values & 1) == 1;
    m_RulerCB.setSelected(s);

    s = (m_Values & 2) == 2;
    m_NumberCB.setSelected(s);

    s = (m_Values & 4) == 4;
    m_AxialLineCB.setSelected(s);

    s = (m_Values & 8) == 8;
    m_SagittalLineCB.setSelected(s);

    s = (m_Values & 0x10) == 16;
    m_PanLineCB.setSelected(s);

    s = (m_Values & 0x20) == 32;
    m_PanContourCB.setSelected(s);

    s = (m_Values &
         0x40) != 64;
    m_AxialAllLinesCB.setSelected(s);

    s = (m_Values &
         0x80) != 128;
    m_SagittalAllLinesCB.setSelected(s);

    s = (m_Values &
         0x100) != 256;
    m_PanAllLineCB.setSelected(s);
    s = (m_Values & 0x200) ==
        512;
    m_PanAutofocusCB.setSelected(s);

    s = (m_Values & 0x400) ==
        1024;
    m_PanAutofocusLayersCB.setSelected(s);

    s = (m_Values & 0x800) ==
        2048;
    m_RulerInMMCB.setSelected(s);



    s = (m_Values & 0x1000) != 4096;
    m_NervesCB.setSelected(s);

    s = (m_Values & 0x2000) != 8192;
    m_ImplantsCB.setSelected(s);

  }

  /**
   * The closing path notifies the controller that local settings changed, deselects m_Source, and
   * disposes the dialog.
   */
  @Override
  protected void onOK() {
    m_Controller.localSettingsChange();
    m_Source.setSelected(false);
    dispose();
  }

}
