/*
 * Shows a close-only dialog of checkboxes that switch display options of the secondary slice views
 * on and off. Each toggle goes to the shared PlanActionController and is also recorded as one bit
 * of the inherited m_Values mask. The constructor registers the dialog for the controller's
 * mode-change events before the GUI exists, so those events can move the nerve and implant boxes.
 * setValues turns the mask back into checkbox states, and onOK pushes the settings to the
 * controller and closes the dialog.
 */
package torrotor.implant;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.panoramic.ShowHideSettingPanDlg;
import torrotor.res.ResImg3D;

/**
 * Settings panel for the secondary slices.
 */
public class ShowHideSettingsSecDlg extends ShowHideSettingPanDlg implements ActionModeChangeListener
{
  /**
   * Controller that receives every toggle and sends mode-change events back; it is the same object
   * that is handed to the superclass.
   */
  PlanActionController m_Controller;
  protected JCheckBox m_SecLinesCB; // long section lines
  protected JCheckBox m_SectionSelectionCB; // all section lines
  protected JCheckBox m_SectionLabelCB;
  protected JCheckBox m_MirrorSectionsCB;
  protected JCheckBox m_ShowEvery5thCB;
  /**
   * Decides in createSingleEditPanel whether the implants checkbox is added to the panel, so it
   * must be set before createGUI runs.
   */
  protected boolean m_ImplantOption = true;
  private boolean m_OrginalOrdinal = false;

  /**
   * Konstruktor
   * @param frameParent parent frame
   * @param controller plan action controller
   * @param implantLicenced implant licensed
   * @param values current settings value
   * @param source calling button, not null
   */
  public ShowHideSettingsSecDlg(final Frame frameParent, PlanActionController controller, 
      final boolean implantLicenced, int values, Component source)
  {
    super(frameParent, controller, values, false, source);
    m_Controller = controller;
    // Registration comes before createGUI, so a mode-change event that arrives during construction
    // would reach checkboxes that do not exist yet.
    m_Controller.addModeChangeListener(this);
    m_ImplantOption = implantLicenced;
    createGUI();
  }
 
  /**
   * Mirrors controller mode changes into the dialog: ids 18 and 19 set the nerve and implant boxes
   * to the event's state, and id 57 (only when switched on) records the current label checkbox
   * state.
   */
  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    final int id = event.getID();
    final boolean on = event.on();
    
    if (id == 18)
      m_NervesCB.setSelected(on);
    else if (id == 19)
      m_ImplantsCB.setSelected(on);
    else if (id == 57 && on)
      m_OrginalOrdinal = m_SectionLabelCB.isSelected();
  }
  

  /**
   * Add all UI panels for the contents and 
   * adjust the dialog size (Breite des Titels)
   */
  @Override
  public void createGUI()
  {
    Container contentPane = getContentPane();
 
    // Panel mit SingleEditPanel
	JPanel clearPanel = PanelFactory.createEmptyPanel(1);
    clearPanel.add(createSingleEditPanel(false, true, true));
    contentPane.add(clearPanel);
    addOkCancelPanel();
    // The first pack lays out the components so the content pane has a real width to compare
    // against the title width.
    pack();
    
    // Breite überprüfen
    final String title = getTitle();
    // The title is measured with the content pane's font metrics; the 28 added below leaves room
    // for the indent, so a 200 px title needs 228 px.
    final Graphics g = contentPane.getGraphics();
    final FontMetrics fm = g.getFontMetrics();
    final java.awt.geom.Rectangle2D r2d = fm.getStringBounds(title, g);
    // Einrücken
    final int w = (int)r2d.getWidth() + 28;
    final int width = contentPane.getWidth();
    // Only widens: if the pane is 180 px and the title needs 228, min, max, preferred and current
    // size are all fixed at 228 wide while the minimum height is kept.
    if (w > width)
    {
      // Resizing is allowed only for the size change and then switched off again, so the user
      // cannot resize the dialog.
      setResizable(true);
      final  Dimension d = contentPane.getMinimumSize();
      contentPane.setMinimumSize(new Dimension(w, d.height));
      contentPane.setMaximumSize(new Dimension(w, d.height));
      contentPane.setPreferredSize(new Dimension(w, d.height));
      contentPane.setSize(new Dimension(w, d.height));
      setResizable(false);
    }
    
    // OKButton Text wechseln   
    m_ButtonCancel.setVisible(false);
    // With Cancel hidden, the OK button is relabelled as Close and its handler onOK acts as the
    // close action.
    m_ButtonOK.setText(ResImg.L_CLOSE);
    // The second pack applies the forced width and the changed button to the final dialog size.
    pack();
  }

  
  /**
   * Panel für alle Parameter
   * @param sagittalIncluded an die Basisklasse weitergegeben
   * @param implantIncluded nicht anwendbar
   * @param nerveIncluded nicht anwendbar
   * @return Das Panel
   */
  @Override
  protected JPanel createSingleEditPanel(final boolean sagittalIncluded, 
      final boolean implantIncluded, final boolean nerveIncluded)
  {
    // The base panel is built without its implant and nerve boxes because this method adds its own
    // versions of them, with their own handlers, further down.
    final JPanel panel = super.createSingleEditPanel(sagittalIncluded, false, false);
        
    // Sektionslinien
    m_SecLinesCB = new JCheckBox(ResImg3D.L_CROSS_SECTION_LINES);
    // Initial states are only defaults; setValues later overwrites them from m_Values, and each
    // state change also fires the matching handler.
    m_SecLinesCB.setSelected(true);
    m_SecLinesCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowSections(e);
      }
    });
    panel.add(m_SecLinesCB);
    
    // Sektion Auswahl Anzeigen
    m_SectionSelectionCB = new JCheckBox(ResImg3D.L_SECONDARY_CROSS_SECTION_LINES);
    m_SectionSelectionCB.setSelected(true);
    m_SectionSelectionCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowSectionSelection(e);
      }
    });
    panel.add(m_SectionSelectionCB);
    
    // Jede 5te Sektion Anzeigen
    m_ShowEvery5thCB = new JCheckBox(ResImg3D.L_SHOW_EVERY_FIFTH_SECTION);
    m_ShowEvery5thCB.setSelected(false);
    m_ShowEvery5thCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowEvery5th(e);
      }
    });
    panel.add(m_ShowEvery5thCB);
    
    // Nummerierung der Sektionen anzeigen
    m_SectionLabelCB = new JCheckBox(ResImg3D.L_CROSS_SECTION_LABELS);
    m_SectionLabelCB.setSelected(true);
    m_SectionLabelCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowSectionLabels(e);
      }
    });
    panel.add(m_SectionLabelCB);
    
    // Nerven anzeigen
    m_NervesCB = new JCheckBox(ResImg3D.L_NERVES);
    m_NervesCB.setSelected(true);
    m_NervesCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowNerves(e);
      }
    });
    panel.add(m_NervesCB);
   
    // Implantate anzeigen
    m_ImplantsCB = new JCheckBox(ResImg3D.L_IMPLANTS);
    m_ImplantsCB.setSelected(true);
    m_ImplantsCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onShowImplants(e);
      }
    });
    // The implants box is created and wired even when unlicensed, so setValues and the mode-change
    // listener can still set it; it is just not shown.
    if (m_ImplantOption)
      panel.add(m_ImplantsCB);
    
    // Querschnitte spiegeln
    m_MirrorSectionsCB = new JCheckBox(ResImg3D.L_MIRROR_CROSS_SECTIONS);
    m_MirrorSectionsCB.setSelected(false);
    // This box has a handler for bit 0x0400 but is not added to the returned panel.
    m_MirrorSectionsCB.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onMirrorSections(e);
      }
    });
    
    return panel;
  }
  

  @Override
  protected void onShowPanoramic(ItemEvent e)
  {
    // Every handler follows the same pattern: tell the controller the new state, then set or clear
    // this option's bit in m_Values.
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showPanoramicCursor(cb.isSelected());
    // For example, with m_Values = 0x0028, unchecking clears 0x0008 via the mask 0xFFFF7 and
    // leaves 0x0020.
    if (cb.isSelected())
      m_Values |= 0x0008;
    else
      m_Values &= 0xFFFF7;
  }
  

  @Override
  protected void onShowHideContour(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showPanoramicContour(cb.isSelected());
    if (cb.isSelected())
      m_Values |= 0x0010;
    else
      m_Values &= 0xFFFEF;
  }
  

  /**
   * Lange Leitlinien anzeigen
   * @param e Event
   */
  protected void onShowSections(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showSections(cb.isSelected());
    // Example: 0x0028 & 0xFFFDF = 0x0008 when the long section lines are unchecked.
    if (cb.isSelected())
      m_Values |= 0x0020;
    else
      m_Values &= 0xFFFDF;
  }
  
  
  /**
   * Kurze Leitlinien anzeigen
   * @param e Event
   */
  protected void onShowSectionSelection(ItemEvent e)
  {
    m_SectionSelectionCB = (JCheckBox) e.getSource();
    m_Controller.showAllSections(m_SectionSelectionCB.isSelected());
    if (m_SectionSelectionCB.isSelected())
      m_Values |= 0x0040;
    else
      m_Values &= 0xFFFBF;
  }
  
  
  /**
   * Beschriftung anzeigen
   * @param e Event
   */
  protected void onShowSectionLabels(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    // The controller receives the negated checkbox state, while bit 0x0080 follows the checkbox
    // itself.
    m_Controller.showOrdinalSectionLabels(!cb.isSelected());
    if (cb.isSelected())
      m_Values |= 0x0080;
    else
      m_Values &= 0xFFF7F;
  }
  
  
  /**
   * Nerven anzeigen
   * @param e Event
   */
  @Override
  protected void onShowNerves(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showNerves(cb.isSelected());
    if (cb.isSelected())
      m_Values |= 0x0100;
    else
      m_Values &= 0xFFEFF;
  }
  
  
  /**
   * Implantate anzeigen
   * @param e Event
   */
  @Override
  protected void onShowImplants(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showImplants(cb.isSelected());
    if (cb.isSelected())
      m_Values |= 0x0200;
    else
      m_Values &= 0xFFDFF;
  }
  

  /**
   * Querschnitte spiegeln
   * @param e Event
   */
  protected void onMirrorSections(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.mirrorCrossSections(cb.isSelected());
    if (cb.isSelected())
      m_Values |= 0x0400;
    else
      m_Values &= 0xFFBFF;
  }
  
  
  /**
   * Jede 5te Sektion anzeigen
   * @param e Event
   */
  protected void onShowEvery5th(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showEvery5th(cb.isSelected());
    if (cb.isSelected())
      m_Values |= 0x0800;
    else
      m_Values &= 0xFF7FF;
  }
 

  /**
   * Alle CAs anzeigen
   * @param e Event
   */
  @Override
  protected void onShowAllAxial(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    // The axial-all bit has the opposite sense: a set 0x1000 means unchecked, so a mask of zero
    // leaves all axial lines shown.
    m_Controller.showAllSlices("CA", cb.isSelected());
    // Example: 0x1008 & 0xFEFFF = 0x0008 when the box is checked.
    if (cb.isSelected())
      m_Values &= 0xFEFFF;
    else
      m_Values |= 0x1000;
  }
  

  /**
   * Alle CPs anzeigen
   * @param e Event
   */
  @Override
  protected void onShowAllPanoramic(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    // Same inverted sense as the axial case, with bit 0x2000 for the panoramic slices.
    m_Controller.showAllSlices("CP", cb.isSelected());
    if (cb.isSelected())
      m_Values &= 0xFDFFF;
    else
      m_Values |= 0x2000;
  }
  

  /**
   * Autofocus für CP anzeigen
   * @param e Event
   */
  @Override
  protected void onShowPanoramicAutofocus(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showPanoramicAutofocus(cb.isSelected());
    if (cb.isSelected())
      m_Values |= 0x4000;
    else
      m_Values &= 0xFBFFF;
  }

  
  /**
   * Aktuelle Panoramaschicht anzeigen
   * @param e Event
   */
  @Override
  protected void onShowPanoramicAutofocusLayers(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showPanoramicAutofocusLayers(cb.isSelected());
    if (cb.isSelected())
      m_Values |= 0x8000;
    else
      m_Values &= 0xF7FFF;
  }
  
  
  /**
   * Zeigt, ob Lineale in Milimetern angezeigt werden
   * @param e Event
   */
  @Override
  protected void onShowRulersInMilli(ItemEvent e)
  {
    final JCheckBox cb = (JCheckBox) e.getSource();
    m_Controller.showRulersInMillimeters(cb.isSelected());
    // Bit 0x10000 is the highest bit set here, which is why these masks use five hex digits.
    if (cb.isSelected())
      m_Values |= 0x10000;
    else
      m_Values &= 0xEFFFF;
  }
  
  
  /**
   * Gibt an, ob die Anzeige der Sektionsauswahl aktiviert ist
   * @return true, wenn die Checkbox ausgewählt ist
   */
  public boolean sectionSelectionSelected()
  {
	// Reads the checkbox field that onShowSectionSelection reassigns to the event source on every
	// change.
	return m_SectionSelectionCB.isSelected();  
  }  
  
  // Zu Beginn aktive Optionen setzen
  @Override
  public void setValues()
  {
    // Decodes m_Values one bit per checkbox, using the same bit layout as the handlers; each
    // setSelected that changes a state fires that box's handler, which sends the state to the
    // controller and rewrites the same bit.
    boolean s;
    s = (m_Values & 0x0001) == 0x0001;
    m_RulerCB.setSelected(s);
    s = (m_Values & 0x0002) == 0x0002;
    m_NumberCB.setSelected(s);
    s = (m_Values & 0x0004) == 0x0004;
    m_AxialLineCB.setSelected(s);
    s = (m_Values & 0x0008) == 0x0008;
    m_PanLineCB.setSelected(s);
    s = (m_Values & 0x0010) == 0x0010;
    m_PanContourCB.setSelected(s);
    s = (m_Values & 0x0020) == 0x0020;
    m_SecLinesCB.setSelected(s);
    s = (m_Values & 0x0040) == 0x0040;
    m_SectionSelectionCB.setSelected(s);
    s = (m_Values & 0x0080) == 0x0080;
    m_SectionLabelCB.setSelected(s);
    s = (m_Values & 0x0100) == 0x0100;
    m_NervesCB.setSelected(s);
    s = (m_Values & 0x0200) == 0x0200;
    m_ImplantsCB.setSelected(s);
    s = (m_Values & 0x0800) == 0x0800;
    m_ShowEvery5thCB.setSelected(s);
    // Bits 0x1000 and 0x2000 are read with != to match their inverted meaning in onShowAllAxial
    // and onShowAllPanoramic.
    s = (m_Values & 0x1000) != 0x1000;
    m_AxialAllLinesCB.setSelected(s);
    s = (m_Values & 0x2000) != 0x2000;
    m_PanAllLineCB.setSelected(s);
    s = (m_Values & 0x4000) == 0x4000;
    m_PanAutofocusCB.setSelected(s);
    s = (m_Values & 0x8000) == 0x8000;
    m_PanAutofocusLayersCB.setSelected(s);
    s = (m_Values & 0x10000) == 0x10000;
    m_RulerInMMCB.setSelected(s);
  }

  
  /**
   * Close function
   */
  @Override
  protected void onOK()
  {
	// Passes the changed local settings to the controller before the dialog goes away.
	m_Controller.localSettingsChange();
	// Clears the source button that opened the dialog, so the constructor's non-null requirement
	// for source matters here.
	m_Source.setSelected(false);
    dispose();
  }
}
