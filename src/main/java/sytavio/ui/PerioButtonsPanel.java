/*
 * Builds the periodontal charting control. It is a card panel that switches between two cards. The
 * start card offers the measurement point choice, starting or restarting a registration, viewing
 * an older session and comparing two sessions. The measurement card holds the button pads. Each
 * pad is a PerioButtonGroup driven by a PerioButtonInterface whose callbacks label the buttons,
 * mirror the active Perio of the Mouth model and write clicks back into it, then commit
 * provisionally through setProvisionalNotes. Pocket-depth entry moves the active tooth and site
 * through nextPerioEntry. Stored perio notes are grouped into sessions in the static
 * m_PerioNoteGroups, which feeds the date combos and getLatestPerioMeasurements. Leaving the
 * measurement card through Done, closeAndCommit or a hierarchy change of that card makes the final
 * commit and shows the start card.
 */
package sytavio.ui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import belsatec.uikit.PanelFactory;

import sytavio.auxs.AuxStuff;
import sytavio.auxs.BetterBoxLayout;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

/**
 * A CardLayout holds two cards under the names in START_BUTTONS and PERIO_BUTTONS; only one shows
 * at a time, and m_StartButtons records which.
 */
public class PerioButtonsPanel extends JPanel {

  /**
   * Owning record: supplies the model, the notes manager used for both provisional and final
   * commits, the menu panel whose close button text is switched, and the point and display
   * settings read in the constructor.
   */
  private DentalRecord          m_DR;
  private Mouth                 m_Model;
  /**
   * Blip type remembered from the last advance in nextPerioEntry; a nonzero value makes the
   * following advance beep once and reset it to 0.
   */
  private int                   m_blipType;
  
  /**
   * Supplies the site sequence walked by nextPerioEntry.
   */
  private PerioOrders                     perioOrders        = new PerioOrders();
  
  private JButton                         btnRestartRegistration    = new JButton(ResDR.L_RESTART_REGISTRATION);
  private JButton                         btnStartRegistration       = new JButton(ResDR.L_START_REGISTRATION);
  /**
   * Compare and view-older toggles; their listeners keep them exclusive by switching one off
   * before applying the other's mode.
   */
  private JToggleButton                   btnCompareDeltas       = new JToggleButton(ResDR.L_COMPARE);
  private JToggleButton                   btnViewOlder       = new JToggleButton(ResDR.L_VIEW_PREVIOUS);
  
  /**
   * Each combo holds the first note of every session, the same objects used as keys in
   * m_PerioNoteGroups, so a selection can be looked up directly.
   */
  private JComboBox                       m_DeltaStartTime = new JComboBox();
  private JComboBox                       m_DeltaEndTime = new JComboBox();
  private JComboBox                       m_PrevRegistrationTime = new JComboBox();
  
  /**
   * Static, so it is shared by every instance and by getLatestPerioMeasurements. It maps the first
   * note of each perio session to that session's notes in group order, and groupPerioSessionNotes
   * clears and refills it.
   */
  private static Hashtable<ADentalNote, LinkedList<ADentalNote>> m_PerioNoteGroups = new Hashtable<ADentalNote, LinkedList<ADentalNote>>();
  
  private JPanel                       m_startButtonsPanel;
  private JPanel                       m_measurementButtonsPanel;
  /**
   * Kept so hideDone can hide the Done button after construction.
   */
  private JButton                      m_DoneButton;
  
  //card identifiers
  private static final String          START_BUTTONS = "START_BUTTONS";
  /**
   * These constants must match the literal names used when the cards are added in the constructor.
   */
  private static final String          PERIO_BUTTONS = "PERIOS_BUTTONS";
  
  /**
   * Static skip and clear buttons shared by all instances; createDepthPanel rebinds their
   * listeners, so a click acts on the model of the most recently built panel.
   */
  public static JButton                skipper =       new JButton("S");
  public static JButton                clearer =       new JButton("C");
  /**
   * Holds the listener currently attached to skipper and clearer, so the next build can remove it
   * before adding its own.
   */
  private static ActionListener        m_SkipListener;
  private static ActionListener        m_ClearListener;
  
  //roman numeral labels for mobility and furcation, extra mobility "0" button
  public static boolean                m_UBC =         true;
  //currently showing start buttons?
  public static boolean                m_StartButtons = true; 
  //set while older measurements are loaded into the model
  public static boolean                m_MeasurementsDirty = false;
  
  /**
   * Registered only while the measurement card is showing; a hierarchy change of that card
   * triggers the final commit.
   */
  HierarchyListener                    m_Committer;

  /**
   * Returns a horizontal row holding the title label followed by glue, used above each pad.
   */
  private JPanel newTitle(String txt) {
    JPanel p = BetterBoxLayout.createHorizontalBox();
    p.add(new JLabel(txt));
    p.add(BetterBoxLayout.createVerticalGlue());
    return p;
  }
  
  /**
   * Builds a numeric pad with three buttons per row for one measurement kind: values 1 to 15 (five
   * rows), or 1 to 12 (four rows) for attached gingiva. With advance set, a write moves on to the
   * next site. Without stick, a value whose button is not selected after the click is cleared to
   * 0. Pocket depth uses both flags; recession and attached gingiva use neither.
   */
  private JPanel createDepthPads(final PerioKindType kind, final boolean advance, final boolean stick) {
    JPanel p = BetterBoxLayout.createVerticalBox();
    JPanel grid = new JPanel(new GridLayout(0, 3));
    grid.setOpaque(false);
    p.add(BetterBoxLayout.createVerticalGlue());
    p.add(grid);
    
    // The callbacks capture kind, advance and stick, and every read and write uses the captured
    // kind rather than the kind handed to the PerioButtonGroup below.
    var perioAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType location, int value) {
        button.setText(Integer.toString(value));
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType location, int value) {
        // Attached gingiva is one value per tooth, so it only needs an active Perio. Other kinds
        // are stored per site and need an active location; without one the pad is deselected and
        // disabled.
        Perio m = model.getActivePerio();
        if ((kind == PerioKindType.ATTACHED_GINGIVA)
            && (m != null)) {
          button.setEnabled(true);
          button.setSelected(m.getAttachedGingiva() == value);
        }
        else {
          // Example: with pocket depth 4 stored at the active site, only the button with value 4
          // ends up selected.
          PerioLocType loc = model.getActivePerioLocation();
          
          if (loc != null) {
            button.setEnabled(true);
            button.setSelected(m.getMeasurement(kind, loc) == value);
          }
          else {
            button.setSelected(false);
            button.setEnabled(false);
          }
        }
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType location, int value) {
        Perio m = model.getActivePerio();
        PerioLocType loc = model.getActivePerioLocation();
        
        // The value is written first. On a non-sticky pad, a nonzero value whose button is not
        // selected at this point is then reset to 0, so the current value can be switched off.
        if ((kind == PerioKindType.ATTACHED_GINGIVA) 
            && (m != null)) {
          m.setAttachedGingiva(value);
          if (!stick && (m.getAttachedGingiva() == value) && (m.getAttachedGingiva() != 0)) {
            if (!button.isSelected()) {
              m.setAttachedGingiva(0);
            }
          }
        }
        else {
          // The location is checked before writing. With advance set, nextPerioEntry only queues
          // the move, so loc still names the site just written when the check below runs.
          if (loc != null) {
            m.setMeasurement(kind, loc, value);
            
            if (advance) {
              PerioButtonsPanel.this.nextPerioEntry();
            }
          }
          // This applies the same clearing rule as attached gingiva to the per-site value.
          if (!stick && (m.getMeasurement(kind, loc) == value)) {
            if (m.getMeasurement(kind, loc) != 0) {
              if (!button.isSelected()) {
                m.setMeasurement(kind, loc, 0);
              }
            }
          }
        }
        // Every click commits provisionally, so the notes follow the edit as it happens.
        PerioButtonsPanel.this.setProvisionalNotes();
      }
    };
    PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, perioAction);
    // Upper bound of the pad: 15 for depths, 12 for attached gingiva.
    int max = 15;
    if (kind == PerioKindType.ATTACHED_GINGIVA) {
      max = 12;
    }
    // Values start at 1 and there is no 0 button; a value is cleared through the non-sticky rule
    // or the clear button.
    for (int i = 1; i <= max; i++) {
      grid.add(conf.newButton(null, i, true));
    }
    
    return p;
  }
  
  /**
   * Moves the active entry to the next site in the perioOrders sequence, starting from the current
   * tooth and location and stepping past any order whose tooth has no perio. It returns without a
   * change when no tooth, location or active Perio is set, or when the sequence runs out. The move
   * is posted with invokeLater, so it takes effect after the current event and callers still see
   * the old entry until then.
   */
  public void nextPerioEntry() {
    ToothSiteType t = m_Model.getActivePerioTootNo();
    m_Model.getActivePerioTootNo();
    
    // no tooth is being edited
    if (t == ToothSiteType.NONE) {
      return;
    }
    
    PerioLocType l = m_Model.getActivePerioLocation();
    if (l == null) {
      return;
    }
    
    Perio m = m_Model.getActivePerio();
    if (m == null) {
      return;
    }

    // beep for the blip type remembered on the previous advance
    MeasurementLocator order = null;

    // The beep belongs to the previous advance: a blip type recorded then is sounded now and
    // cleared. Example: an advance that meets blip type 2 stays silent; the next call beeps,
    // resets the field to 0 and records its own type.
    if (m_blipType != 0) {
      Toolkit.getDefaultToolkit().beep();
      m_blipType = 0;
    }

    // The measurement type is read from the Perio of the tooth being stepped from, so each step
    // follows that tooth's point setting.
    while ((order = perioOrders.next(m_Model.getActivePerio(t).getMeasurementType(), t, l)) != null) {
      // remember the first blip type met while advancing
      if (m_blipType == 0) {
        // Only the first nonzero blip type counts, because a zero leaves the slot open for a later
        // order.
        m_blipType = order.m_BlipType;
      }

      // stop at the first tooth that has perio, skip the others
      if (m_Model.getTooth(order.m_Tooth).hasPerio()) {
        break;
      }
      // This tooth has no perio, so the search continues from its site.
      t = order.m_Tooth;
      l = order.m_Location;
    }
    
    // order is null only when the sequence ended before reaching a tooth with perio; in that case
    // the entry stays where it was.
    if (order != null) {
      final ToothSiteType to = order.m_Tooth;
      final PerioLocType po = order.m_Location;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          m_Model.setActivePerioEntry(to, po);
        }
      });
    }
  }
  
  /**
   * Builds the pocket-depth column, a title over a sticky, advancing pad. As a side effect it
   * sizes the static skip and clear buttons and rebinds their listeners to this instance's model.
   * createPocketsPanel places those buttons.
   */
  private JPanel createDepthPanel() {
    // OUTER-H
    JPanel hpanel = BetterBoxLayout.createHorizontalBox();
    
    // INNER-V
    JPanel vpanel = BetterBoxLayout.createVerticalBox();
    
    JPanel panel = BetterBoxLayout.createVerticalBox();
    panel.add(newTitle(ResDR.L_POCKET_DEPTH));
    panel.add(createDepthPads(PerioKindType.POCKET_DEPTH, true, true));

    // Styling
    Dimension sz = new Dimension(25, 21);

    // Add skip button to selected pocket depth
    skipper.setMinimumSize(sz);
    skipper.setPreferredSize(sz);
    skipper.setMaximumSize(sz);
    skipper.setSize(sz);
    skipper.setToolTipText(ResDR.TT_SKIP);
    final var model = m_Model;
    // The static button outlives any one panel, so the previous instance's listener is dropped
    // first; otherwise each new panel would add another listener and one click would advance
    // several models.
    skipper.removeActionListener(m_SkipListener);
    m_SkipListener = new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Check if perio is selected already
        PerioLocType loc = model.getActivePerioLocation();
        if (loc != null) {
          nextPerioEntry();
        }
      }
    };
    skipper.addActionListener(m_SkipListener);

    // Add clear button
    clearer.setMinimumSize(sz);
    clearer.setPreferredSize(sz);
    clearer.setMaximumSize(sz);
    clearer.setSize(sz);
    clearer.setToolTipText(ResDR.TT_CLEAR_POCKET_DEPTH);

    clearer.removeActionListener(m_ClearListener);
    // Clear sets the pocket depth at the active site to 0, commits provisionally and advances. It
    // does nothing unless both an active site and an active Perio exist.
    m_ClearListener = new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        PerioLocType loc = model.getActivePerioLocation();
        Perio m = model.getActivePerio();
        if ((loc != null) && (m != null)) {
          m.setMeasurement(PerioKindType.POCKET_DEPTH, loc, 0);
          setProvisionalNotes();
          nextPerioEntry();
        }
      }
    };
    clearer.addActionListener(m_ClearListener);

    return panel;
  }
  
  /**
   * Builds the site selector on a 3-column grid. The top row is DB, B, MB; the middle row is D, a
   * gap, M; the bottom row is DL, L, ML. The middle row is left out for six-point measurement. The
   * layout is fixed at construction, so a later change of point setting does not rebuild it.
   */
  private JPanel createLocationPanel() {
    JPanel lpanel = BetterBoxLayout.createVerticalBox();
    lpanel.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
    JPanel grid = new JPanel(new GridLayout(0, 3));
    grid.setOpaque(false);
    lpanel.add(BetterBoxLayout.createVerticalGlue());
    lpanel.add(grid);
    // Only the FIRST_Q1 tooth is consulted; the point radios set the same type on every tooth, so
    // it stands for the whole mouth.
    Perio pe = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
    boolean sixpoint = false;
    if (pe.getMeasurementType() == MeasurementType.SIX_POINT) {
      sixpoint = true;  
    }
      
    var perioAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType loc, int value) {
        button.setText(Perio.locToString(loc));
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        // A button is selected when its site is the active one, so the highlight follows
        // nextPerioEntry.
        button.setSelected(model.getActivePerioLocation() == loc);
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        // Keeps the active tooth and switches only the site.
        model.setActivePerioEntry(model.getActivePerioTootNo(), loc);
      }
    };
    PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, perioAction);
    grid.add(conf.newButton(PerioLocType.PERIO_DB, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_B, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_MB, 0, true));
    if (!sixpoint) {
      grid.add(conf.newButton(PerioLocType.PERIO_D, 0, true));
      grid.add(new JLabel());
      grid.add(conf.newButton(PerioLocType.PERIO_M, 0, true));
    }
    grid.add(conf.newButton(PerioLocType.PERIO_DL, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_L, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_ML, 0, true));

    return lpanel;
  }
  
  /**
   * Recession pad: no auto-advance and non-sticky, so a value whose button ends up unselected is
   * cleared to 0.
   */
  private JPanel createRecessionPanel() {
    JPanel panel = BetterBoxLayout.createVerticalBox();
    panel.add(newTitle(ResDR.L_RECESSION));
    panel.add(createDepthPads(PerioKindType.RECESSION, false, false));
    return panel;
  }
  
  /**
   * The attached gingiva pad uses the same flags as recession but stores one value per tooth, with
   * buttons up to 12.
   */
  private JPanel createGingivaPanel() {
    JPanel panel = BetterBoxLayout.createVerticalBox();
    panel.add(newTitle(ResDR.L_ATTACHED_GINGIVA));
    panel.add(createDepthPads(PerioKindType.ATTACHED_GINGIVA, false, false));
    return panel;
  }
  
  /**
   * Lays out, between horizontal glue, recession, then the skip and clear row above the site
   * selector, then pocket depth.
   */
  private JPanel createPocketsPanel() {      
    JPanel panel = BetterBoxLayout.createHorizontalBox();
    panel.add(BetterBoxLayout.createHorizontalGlue());
    panel.add(createRecessionPanel());
    panel.add(BetterBoxLayout.createHorizontalStrut(8));
    JPanel locationPanel = createLocationPanel();

    // Add skip button and location panel together
    JPanel skiplocPanel = BetterBoxLayout.createVerticalBox();
    JPanel skipPanel = BetterBoxLayout.createHorizontalBox();
    skipPanel.add(skipper);
    skipPanel.add(Box.createHorizontalStrut(25));
    skipPanel.add(clearer);
    skiplocPanel.add(skipPanel);
    skiplocPanel.add(locationPanel);
    skiplocPanel.add(Box.createVerticalGlue());

    panel.add(skiplocPanel);

    panel.add(BetterBoxLayout.createHorizontalStrut(8));
    panel.add(createDepthPanel());
    panel.add(BetterBoxLayout.createHorizontalGlue());

    return panel;
  }
  
  private JComponent newCheckBox(String text) {
    JPanel panel = BetterBoxLayout.createHorizontalBox();
    JCheckBox b = new JCheckBox(text);
    b.setOpaque(false);
    panel.add(b);
    panel.add(BetterBoxLayout.createHorizontalGlue());
    return panel;
  }
  
  /**
   * Builds two 50x21 buttons for supra- and subgingival calculus. Each flips a per-tooth flag of
   * the active Perio and commits provisionally.
   */
  private JPanel createCalculusPanel() {
    Dimension SUBSUPRA_BUTTON_SIZE = new Dimension(50, 21);
    
    JPanel panel = BetterBoxLayout.createVerticalBox();
    panel.add(newTitle(ResDR.L_CALCULUS));
    
    var supraAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType loc, int value) {
        button.setText(ResDR.L_SUPRA_GINGEVAL);
        button.setMaximumSize(SUBSUPRA_BUTTON_SIZE);
        button.setPreferredSize(SUBSUPRA_BUTTON_SIZE);
        button.setSize(SUBSUPRA_BUTTON_SIZE);
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        button.setSelected(m.hasSupraGingeval());
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        // The new value comes from the stored flag, not from the button state.
        m.setSupraGingeval(!m.hasSupraGingeval());
        PerioButtonsPanel.this.setProvisionalNotes();
      }
    };
    PerioButtonGroup supra = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, supraAction);
    
    var subAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType loc, int value) {
        button.setText(ResDR.L_SUB_GINGEVAL);
        button.setMaximumSize(SUBSUPRA_BUTTON_SIZE);
        button.setPreferredSize(SUBSUPRA_BUTTON_SIZE);
        button.setSize(SUBSUPRA_BUTTON_SIZE);
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        button.setSelected(m.hasSubGingeval());
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        m.setSubGingeval(!m.hasSubGingeval());
        PerioButtonsPanel.this.setProvisionalNotes();
      }
    };
    PerioButtonGroup sub = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, subAction);
    
    panel.add(supra.newButton(null, 0, true));
    panel.add(sub.newButton(null, 0, true));

    panel.add(BetterBoxLayout.createVerticalGlue());

    return panel;
  }
  
  /**
   * Per-site bleeding buttons on the same grid as the site selector; the D/M middle row is dropped
   * for six-point teeth, judged by FIRST_Q1 at build time. Stored values are 1 or 0.
   */
  private JPanel createBleedingPanel() {
    JPanel panel = BetterBoxLayout.createVerticalBox();
    panel.add(newTitle(ResDR.L_BLEEDING));
    Perio pe = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
    boolean sixpoint = false;
    if (pe.getMeasurementType() == MeasurementType.SIX_POINT) {
      sixpoint = true;  
    }
    JPanel grid = new JPanel(new GridLayout(0, 3));
    grid.setOpaque(false);
    panel.add(grid);
    
    var perioAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType loc, int value) {
        button.setText(Perio.locToString(loc));
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        button.setSelected(m.getMeasurement(PerioKindType.BLEEDING, loc) > 0);
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        // Any positive stored value counts as bleeding and is cleared; 0 becomes 1.
        m.setMeasurement(PerioKindType.BLEEDING, loc, (m.getMeasurement(PerioKindType.BLEEDING, loc) > 0) ? 0 : 1);
        PerioButtonsPanel.this.setProvisionalNotes();
      }
    };
    PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.BLEEDING, perioAction);
    grid.add(conf.newButton(PerioLocType.PERIO_DB, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_B, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_MB, 0, true));
    if (!sixpoint) {
      grid.add(conf.newButton(PerioLocType.PERIO_D, 0, true));
      grid.add(new JLabel());
      grid.add(conf.newButton(PerioLocType.PERIO_M, 0, true));
    }
    grid.add(conf.newButton(PerioLocType.PERIO_DL, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_L, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_ML, 0, true));
    
    panel.add(BetterBoxLayout.createVerticalGlue());

    return panel;
  }
  
  /**
   * Uses the same site layout and 0/1 toggling as bleeding, stored under SUPPURATION.
   */
  private JPanel createSuppurationPanel() {
    JPanel panel = BetterBoxLayout.createVerticalBox();
    panel.add(newTitle(ResDR.L_SUPPURATION));
    Perio pe = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
    boolean sixpoint = false;
    if (pe.getMeasurementType() == MeasurementType.SIX_POINT) {
      sixpoint = true;  
    }
    JPanel grid = new JPanel(new GridLayout(0, 3));
    grid.setOpaque(false);
    panel.add(grid);
    
    var perioAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType loc, int value) {
        button.setText(Perio.locToString(loc));
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        button.setSelected(m.getMeasurement(PerioKindType.SUPPURATION, loc) > 0);
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        m.setMeasurement(PerioKindType.SUPPURATION, loc, (m.getMeasurement(PerioKindType.SUPPURATION, loc) > 0) ? 0 : 1);
        PerioButtonsPanel.this.setProvisionalNotes();
      }
    };
    PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.SUPPURATION, perioAction);
    grid.add(conf.newButton(PerioLocType.PERIO_DB, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_B, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_MB, 0, true));
    if (!sixpoint) {
      grid.add(conf.newButton(PerioLocType.PERIO_D, 0, true));
      grid.add(new JLabel());
      grid.add(conf.newButton(PerioLocType.PERIO_M, 0, true));
    }
    grid.add(conf.newButton(PerioLocType.PERIO_DL, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_L, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_ML, 0, true));
    
    panel.add(BetterBoxLayout.createVerticalGlue());

    return panel;
  }
  
  /**
   * Builds mobility buttons for values 1 to 3, preceded by a value 4 button labelled 0 when m_UBC
   * is set; m_UBC is read once at build time.
   */
  private JPanel createMobilityPanel() {
    JPanel panel = BetterBoxLayout.createVerticalBox();
    panel.add(newTitle(ResDR.L_MOBILITY));
    
    var perioAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType loc, int value) {
        // Value 4 is shown as 0. Other values take a prefix of "III": 1 gives I, 2 gives II, 3
        // gives III.
        if (value == 4) {
          button.setText("0");
        }
        else {
          button.setText("III".substring(0, value));
        }
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        button.setSelected(m.getMobility() == value);
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        int v = m.getMobility();
        // Clicking the stored grade again resets mobility to 0; for example, stored 2 plus a click
        // on II stores 0. Any other click overwrites the value.
        if (v == value) {
          value = 0;
        }

        m.setMobility(value);
        PerioButtonsPanel.this.setProvisionalNotes();
      }
    };
    PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, perioAction);
    JPanel bpanel = BetterBoxLayout.createHorizontalBox();
    if (m_UBC) {
      bpanel.add(conf.newButton(null, 4, true));
    }
    bpanel.add(conf.newButton(null, 1, true));
    bpanel.add(conf.newButton(null, 2, true));
    bpanel.add(conf.newButton(null, 3, true));

    panel.add(bpanel);
    panel.add(BetterBoxLayout.createVerticalGlue());

    return panel;
  }
  
  /**
   * Called after every change made through the pads. The final commit, with false, happens in the
   * Done handler, closeAndCommit and the hierarchy listener.
   */
  private void setProvisionalNotes() {
    // commit the perio data provisionally, without closing the editor
    m_DR.getDentalNotesMgr().commitPerioMeasurements(true);
  }
  
  /**
   * Places the bleeding and suppuration grids side by side, 16 pixels apart.
   */
  private JPanel createCalculusBleedinPanel() {
    JPanel panel = BetterBoxLayout.createHorizontalBox();
    panel.add(createBleedingPanel());
    panel.add(BetterBoxLayout.createHorizontalStrut(16));
    panel.add(createSuppurationPanel());
    return panel;
  }
  
  /**
   * Builds one row of furcation grade buttons bound to the fixed site loc. With m_UBC set there
   * are grades 1 to 3 shown as I, II, III; otherwise grades 1 to 4 shown as digits. The callbacks
   * use the captured loc and ignore their location argument.
   */
  private JPanel createFurcationButtons(final PerioLocType loc) {
    
    var perioAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType location, int value) {
        String t = null;
        // m_UBC is read each time text is configured, whereas the number of buttons is fixed when
        // the row is built.
        if (m_UBC) {
          switch (value) {
          case 1:
            t = "I";
            break;
          case 2:
            t = "II";
            break;
          case 3:
            t = "III";
            break;
          }
        }
        else {
          t = Integer.toString(value);
        }
        button.setText(t);
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType location, int value) {
        Perio m = model.getActivePerio();
        if (loc != null) {
          button.setSelected(m.getMeasurement(PerioKindType.FURCATION, loc) == value);
        }
        else {
          button.setSelected(false);
        }
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType location, int value) {
        Perio m = model.getActivePerio();
        if (m == null) {
          return;
        }
        
        if (loc != null) {
          // Clicking the stored grade clears it; for example, stored 2 at PERIO_B plus a click on
          // II stores 0.
          int v = m.getMeasurement(PerioKindType.FURCATION, loc);

          if (v == value) {
            value = 0;
          }
          m.setMeasurement(PerioKindType.FURCATION, loc, value);
          PerioButtonsPanel.this.setProvisionalNotes();
        }
      }
    };
    PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.FURCATION, perioAction);
    JPanel panel = BetterBoxLayout.createHorizontalBox();
    // Without m_UBC a fourth grade is offered.
    int furcationbuttons = 4;
    if (m_UBC) {
      furcationbuttons = 3;
    }
    for (int i = 1; i <= furcationbuttons; i++) {
      panel.add(conf.newButton(loc, i, false));
    }
    return panel;
  }
  
  /**
   * Bottom row: attached gingiva pad, plaque grid and calculus buttons, 8 pixels apart.
   */
  private JPanel createGingivalPlaqueMobilityPanel() {
    JPanel panel = BetterBoxLayout.createHorizontalBox();
    panel.add(createGingivaPanel());
    panel.add(BetterBoxLayout.createHorizontalStrut(8));
    panel.add(createPlaquePanel());
    panel.add(BetterBoxLayout.createHorizontalStrut(8));
    panel.add(createCalculusPanel());
    return panel;
  }
  
  /**
   * Places the mobility buttons next to the furcation cross.
   */
  private JPanel createMobilityFurcationPanel() {
    JPanel panel = BetterBoxLayout.createHorizontalBox();
    panel.add(createMobilityPanel());
    panel.add(BetterBoxLayout.createHorizontalStrut(8));
    panel.add(createFurcationPanel());
    return panel;
  }
  
  /**
   * Arranges four furcation rows in a cross, labelled b, d, m and l for PERIO_B, PERIO_D, PERIO_M
   * and PERIO_L: b on top, d and m in the middle, l at the bottom.
   */
  private JPanel createFurcationPanel() {
    JPanel panel = BetterBoxLayout.createVerticalBox();
    JPanel row1 = BetterBoxLayout.createHorizontalBox();
    JPanel row2 = BetterBoxLayout.createHorizontalBox();
    JPanel row3 = BetterBoxLayout.createHorizontalBox();

    panel.add(newTitle(ResDR.L_FURCATION));
    panel.add(row1);
    panel.add(BetterBoxLayout.createVerticalStrut(2));
    panel.add(row2);
    panel.add(BetterBoxLayout.createVerticalStrut(2));
    panel.add(row3);

    row1.add(BetterBoxLayout.createHorizontalGlue());
    row1.add(new JLabel("b"));
    row1.add(createFurcationButtons(PerioLocType.PERIO_B));
    row1.add(BetterBoxLayout.createHorizontalGlue());

    row2.add(new JLabel("d"));
    row2.add(createFurcationButtons(PerioLocType.PERIO_D));
    row2.add(BetterBoxLayout.createHorizontalStrut(16));
    row2.add(new JLabel("m"));
    row2.add(createFurcationButtons(PerioLocType.PERIO_M));

    row3.add(BetterBoxLayout.createHorizontalGlue());
    row3.add(new JLabel("l"));
    row3.add(createFurcationButtons(PerioLocType.PERIO_L));
    row3.add(BetterBoxLayout.createHorizontalGlue());

    return panel;
  }
  
  /**
   * The plaque grid always shows the D/M middle row, unlike bleeding and suppuration, which drop
   * it for six-point teeth; values toggle between 0 and 1.
   */
  private JPanel createPlaquePanel() {
    JPanel panel = BetterBoxLayout.createVerticalBox();
    JPanel panel2 = BetterBoxLayout.createHorizontalBox();
    
    panel.add(newTitle(ResDR.L_PLAQUE));
    panel.add(panel2);
    
    JPanel grid = new JPanel(new GridLayout(0, 3));
    grid.setOpaque(false);
    panel2.add(BetterBoxLayout.createHorizontalGlue());
    panel2.add(grid);
    panel2.add(BetterBoxLayout.createHorizontalGlue());

    var perioAction = new PerioButtonInterface() {
    
      @Override
      public void configureText(AbstractButton button, PerioLocType loc, int value) {
        button.setText(Perio.locToString(loc));
      }
    
      @Override
      public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        button.setSelected(m.getMeasurement(PerioKindType.PLAQUE, loc) > 0);
      }
    
      @Override
      public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value) {
        Perio m = model.getActivePerio();
        m.setMeasurement(PerioKindType.PLAQUE, loc, (m.getMeasurement(PerioKindType.PLAQUE, loc) > 0) ? 0 : 1);
        PerioButtonsPanel.this.setProvisionalNotes();
      }
    };
    PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.PLAQUE, perioAction);
    grid.add(conf.newButton(PerioLocType.PERIO_DB, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_B, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_MB, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_D, 0, true));
    grid.add(new JLabel());
    grid.add(conf.newButton(PerioLocType.PERIO_M, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_DL, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_L, 0, true));
    grid.add(conf.newButton(PerioLocType.PERIO_ML, 0, true));

    panel.add(BetterBoxLayout.createVerticalGlue());

    return panel;
  }


  /**
   * Returns the start card itself, not this card container.
   */
  public JPanel getButtonPanel() {
      return m_startButtonsPanel;
  }
  
  /**
   * Renders the session start notes in the date combos as their recorded date and time; any other
   * value, such as null, shows blank text.
   */
  class ADentalNoteListRenderer extends JLabel implements ListCellRenderer {
    
    public ADentalNoteListRenderer() {
        setOpaque(true);
    }

    public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
    {
        // Selection colours come from the look and feel, and unselected cells use the panel
        // background.
        if (isSelected) {
            setBackground(UIManager.getColor("List.selectionBackground"));
            setForeground(UIManager.getColor("List.selectionForeground"));
        } else {
            setBackground(UIManager.getColor("Panel.background"));
            setForeground(UIManager.getColor("List.foreground"));
        }
        
        if (value instanceof ADentalNote) {
          ADentalNote note = (ADentalNote) value;
          String dateTime = RxTimeTools.formatDateTime(note.getRecordedDateTime(), "  ");
          setText(dateTime);
        }
        else {
          setText("");
        }
        
        return this;
    }
} 
  
  /**
   * Builds the labelled older-session combo. A new selection loads that session into the model
   * only while view-older is on. updatePerioSessionDateTimes fills the items later.
   */
  public JPanel createDateComboPanel() {
    String[] names = {ResDR.L_MEASUREMENT_TIME};
    // Width is fixed at 200 while the height stays at the combo's own preferred height.
    final Dimension prefD = new Dimension(200, m_PrevRegistrationTime.getPreferredSize().height);

    m_PrevRegistrationTime.setEditable(false);
    
    m_PrevRegistrationTime.setPreferredSize(prefD);
    m_PrevRegistrationTime.setRenderer(new ADentalNoteListRenderer());
    
    ActionListener comboListener = new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        if (btnViewOlder.isSelected()) {
          updateMeasurementDataToModel();
        }        
      }
    };
    m_PrevRegistrationTime.addActionListener(comboListener);
    
    JComponent[] combos = {m_PrevRegistrationTime};
    
    boolean[] separators = {false};
    return PanelFactory.createInputPanel(names, combos, separators);
  }
  
  /**
   * Builds the start and end combos used for comparison. While compare mode is on, each change is
   * checked so that start is not later than end. A valid change loads that session as the start or
   * end side of the model. An invalid change shows an error and moves the changed combo to the
   * other combo's session, which makes both ends equal.
   */
  public JPanel createDeltaPanel() {
    String[] names = {ResDR.L_START_TIME, ResDR.L_END_TIME};
    final Dimension prefD = new Dimension(200, m_DeltaStartTime.getPreferredSize().height);

    m_DeltaStartTime.setEditable(false);
    
    m_DeltaStartTime.setPreferredSize(prefD);
    m_DeltaStartTime.setRenderer(new ADentalNoteListRenderer());
    
    m_DeltaEndTime.setEditable(false);
    
    m_DeltaEndTime.setPreferredSize(prefD);
    m_DeltaEndTime.setRenderer(new ADentalNoteListRenderer());

    ActionListener startComboListener = new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        if (btnCompareDeltas.isSelected()) {
          ADentalNote startNote = (ADentalNote)m_DeltaStartTime.getSelectedItem();
          // Example: with end at session 3 and start moved to session 5, the check fails, the
          // dialog shows, and start is set back to session 3 and loaded as the start side.
          if (startNote != null) {
            if (checkDeltaComboSelections()) {
              updateDeltaStartDataToModel(startNote);
            }
            else {
              JOptionPane.showMessageDialog(PerioButtonsPanel.this, ResDR.MSG_INVALID_DATES, 
                  ResDR.T_INVALID_DATES, JOptionPane.ERROR_MESSAGE);
              
              ADentalNote endNote = (ADentalNote)m_DeltaEndTime.getSelectedItem();
              if (endNote != null) {
                m_DeltaStartTime.setSelectedItem(endNote);
                updateDeltaStartDataToModel(endNote);
              }
            }
          }
        }
      }
    };
    m_DeltaStartTime.addActionListener(startComboListener);
    
    ActionListener endComboListener = new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        if (btnCompareDeltas.isSelected()) {
          ADentalNote endNote = (ADentalNote)m_DeltaEndTime.getSelectedItem();
          
          if (endNote != null) {
            if (checkDeltaComboSelections()) {
              updateDeltaEndDataToModel(endNote);
            }
            else {
              JOptionPane.showMessageDialog(PerioButtonsPanel.this, ResDR.MSG_INVALID_DATES, 
                  ResDR.T_INVALID_DATES, JOptionPane.ERROR_MESSAGE);
              ADentalNote startNote = (ADentalNote)m_DeltaStartTime.getSelectedItem();
              if (startNote != null) {
                m_DeltaEndTime.setSelectedItem(startNote);
                updateDeltaEndDataToModel(startNote);
              }
            }
          }
        }
      }
    };
    m_DeltaEndTime.addActionListener(endComboListener);

    JComponent[] combos = {m_DeltaStartTime, m_DeltaEndTime};
    
    boolean[] separators = {false, false};
    return PanelFactory.createInputPanel(names, combos, separators);
  }
  
  /**
   * Returns true when start is not later than end, so equal times pass. Both combos must have a
   * selection, because both notes are dereferenced.
   */
  private boolean checkDeltaComboSelections () {
    ADentalNote startNote = (ADentalNote)m_DeltaStartTime.getSelectedItem();
    ADentalNote endNote = (ADentalNote)m_DeltaEndTime.getSelectedItem();
    boolean earlier = true;
    if (startNote.getRecordedDateTime() > endNote.getRecordedDateTime()) {
      earlier = false;
    }
    return earlier;
  }
  
  /**
   * Looks up the session list by its first note and hands it to the model as the start side
   * (true); the end variant passes false.
   */
  private void updateDeltaStartDataToModel(ADentalNote startNote) {
    if (startNote != null) {
      LinkedList<ADentalNote> startNotes = m_PerioNoteGroups.get(startNote);
      m_Model.setPerioDeltaMeasurements(startNotes, true);
    }    
  }

  private void updateDeltaEndDataToModel(ADentalNote endNote) {
    if (endNote != null) {
      LinkedList<ADentalNote> endNotes = m_PerioNoteGroups.get(endNote);
      m_Model.setPerioDeltaMeasurements(endNotes, false);
    }    
  }
  
  /**
   * Loads measurements into the model. With view-older on, it loads the selected session and sets
   * m_MeasurementsDirty. Otherwise it loads the latest session by recorded time and clears the
   * flag. Nothing changes when the combo has no selection or no session exists. Exceptions are
   * logged, not rethrown.
   */
  private void updateMeasurementDataToModel() {
    try {
      if (btnViewOlder.isSelected()) {
        // Set date/time selected from the combo box
        ADentalNote startNote = (ADentalNote)m_PrevRegistrationTime.getSelectedItem();
        if (startNote == null) {
          return;
        }
        LinkedList<ADentalNote> measureNotes = m_PerioNoteGroups.get(startNote);
        m_Model.setPerioMeasurements(measureNotes);
        m_MeasurementsDirty = true;
      }
      else {
        // get the latest start note and update from data associated with it
        LinkedList<ADentalNote> measureStartNotes = new LinkedList<ADentalNote>(m_PerioNoteGroups.keySet());
        ADentalNote latest = null;
        // A linear scan for the largest recorded time; on a tie the note met first wins, and
        // Hashtable gives no fixed order.
        for (ADentalNote note : measureStartNotes) {
          if (latest == null) {
            latest =  note;
          }
          else if (note.getRecordedDateTime() > latest.getRecordedDateTime()) {
            latest =  note;
          }
        }
        LinkedList<ADentalNote> measureNotes = null;
        if (latest != null) {
          measureNotes = m_PerioNoteGroups.get(latest);
          m_Model.setPerioMeasurements(measureNotes);
          m_MeasurementsDirty = false;
        }
      }
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("PerioButtonsPanel: updateMeasurementDataToModel: ", e);
    }
  }
  
  /**
   * Static read of the latest session from the shared map, as filled by whichever instance last
   * grouped notes. It returns the stored group list itself, or an empty list when there are no
   * sessions or the scan throws.
   */
  public static LinkedList<ADentalNote> getLatestPerioMeasurements() {
    LinkedList<ADentalNote> measureNotes = new LinkedList<ADentalNote>();
    try {
      // get the latest start note and set measurement data associated with it
      LinkedList<ADentalNote> measureStartNotes = new LinkedList<ADentalNote>(m_PerioNoteGroups.keySet());
      ADentalNote latest = null;
      for (ADentalNote note : measureStartNotes) {
        if (latest == null) {
          latest =  note;
        }
        else if (note.getRecordedDateTime() > latest.getRecordedDateTime()) {
          latest =  note;
        }
      }
      if (latest != null) {
        measureNotes = m_PerioNoteGroups.get(latest);
        
      }
      
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("PerioButtonsPanel: getLatestPerioMeasurements: ", e);
    }
    return measureNotes;
  }
  
  /**
   * Regroups the notes and gives each combo a fresh model holding every session start note,
   * earliest first. With resetSelection and at least one session, delta start takes the earliest,
   * while delta end and the older view take the latest.
   */
  private void updatePerioSessionDateTimes(boolean resetSelection) {
    try {
      LinkedList<ADentalNote> sessions = groupPerioSessionNotes();
      DefaultComboBoxModel deltaStartModel = new DefaultComboBoxModel();
      DefaultComboBoxModel deltaEndModel = new DefaultComboBoxModel();
      DefaultComboBoxModel viewOldModel = new DefaultComboBoxModel();
      
      for (ADentalNote note : sessions) {
        deltaStartModel.addElement(note);
        deltaEndModel.addElement(note);
        viewOldModel.addElement(note);
      }

      // Separate models per combo let each keep its own selection.
      m_DeltaStartTime.setModel(deltaStartModel);
      m_DeltaEndTime.setModel(deltaEndModel);
      m_PrevRegistrationTime.setModel(viewOldModel);
      
      if (resetSelection) {
        if (sessions.size() > 0) {
          m_DeltaStartTime.setSelectedItem(sessions.getFirst());
          m_DeltaEndTime.setSelectedItem(sessions.getLast());
          m_PrevRegistrationTime.setSelectedItem(sessions.getLast());
        }
      }      
    }
    catch (Exception e) {
      RxLogWriter.writeLogMsg("PerioButtonsPanel: updatePerioSessionDateTimes: ", e);
    }
  }
  
  /**
   * Splits the group-sorted perio notes into runs of equal group id, after clearing
   * m_PerioNoteGroups; each run is stored under its first note. Example: notes a and b in group 3,
   * then c in group 5, give a->[a,b] and c->[c]. Returns the keys sorted by recorded time,
   * earliest first.
   */
  private LinkedList<ADentalNote> groupPerioSessionNotes() {
    LinkedList<ADentalNote> perioNotes = getPerioDentalNotes();
    m_PerioNoteGroups.clear();
    LinkedList<ADentalNote> group = new LinkedList<ADentalNote>();
    if (perioNotes != null) {
      // -1 opens the first run; the first list is still empty, so a first note with group -1
      // simply joins it.
      int prevGroupId = -1;
      
      for (ADentalNote note : perioNotes) {
        if (prevGroupId != note.getGroup()) {
          if (group.size() > 0) {
            // A group change closes the current run, which is stored before the next one starts.
            m_PerioNoteGroups.put(group.getFirst(), group);
          }
          group = new LinkedList<ADentalNote>();
          prevGroupId = note.getGroup();
        }
        group.add(note);
      }
      // The last run has no following group change, so it is stored here.
      if (group.size() > 0) {
        m_PerioNoteGroups.put(group.getFirst(), group);
      }
    }
    LinkedList<ADentalNote> startNotes = new LinkedList<ADentalNote>(m_PerioNoteGroups.keySet());
    Collections.sort(startNotes, new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        ADentalNote note1 = (ADentalNote)o1;
        ADentalNote note2 = (ADentalNote)o2;
        // Uses the sign of a long difference rather than a cast to int, so large time gaps keep
        // their order.
        long diff = note1.getRecordedDateTime() - note2.getRecordedDateTime();
        if ( diff > 0) {
          return 1;
        }
        else if (diff == 0) {
          return 0;
        }
        return -1;
      }
    });
    
    return startNotes;
  }
  
  /**
   * Collects the notes for which CaseHistoryTreeModel.hasPerio holds and sorts them so each group
   * is contiguous and starts with its earliest note, which groupPerioSessionNotes depends on.
   */
  private LinkedList<ADentalNote> getPerioDentalNotes() {
    LinkedList<ADentalNote> allNotes = m_DR.getDentalNotesMgr().getDentalNotes();
    LinkedList<ADentalNote> perioNotes = new LinkedList<ADentalNote>();
    if (allNotes != null) {
      for (ADentalNote note : allNotes) {
        if (CaseHistoryTreeModel.hasPerio(note)) {
          perioNotes.add(note);
        }
      }
    }
    if (perioNotes.size() > 0) {
      Collections.sort(perioNotes, new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
          int res = 0;
          ADentalNote note1 = (ADentalNote)o1;
          ADentalNote note2 = (ADentalNote)o2;
          
          // Group id is compared first so sessions stay contiguous; date and then time order the
          // notes within a group.
          res = note1.getGroup() - note2.getGroup();
          if (res == 0) {
            res = note1.getRecordedDate() - note2.getRecordedDate();
            if (res == 0) {
              res = note1.getRecordedTime() - note2.getRecordedTime();
            }
          }          
          return res;
        }        
      });
    }
    return perioNotes;
  }

  /**
   * Initializes the panel to the initial state, buttons for the choice of
   * perio measurement types and button for starting the registration and a
   * button for restarting it.
   */
  public PerioButtonsPanel(DentalRecord dri) {
      // The cards are added below under the names in START_BUTTONS and PERIO_BUTTONS.
      super(new CardLayout());

      m_DR = dri;
      // Static flag, so the setting of the most recently built panel governs later reads by every
      // instance.
      m_UBC = m_DR.m_ShowLargePerio;

      m_Model = m_DR.getModel();
      m_startButtonsPanel = BetterBoxLayout.createVerticalBox();

      ButtonGroup g = new ButtonGroup();

      JRadioButton two_point = new JRadioButton(ResDR.L_TWO_POINT);
      JRadioButton four_point = new JRadioButton(ResDR.L_FOUR_POINT);
      JRadioButton six_point = new JRadioButton(ResDR.L_SIX_POINT);
      // Add all to button group, so that they cannot be toggled at same time
      g.add(two_point);
      g.add(four_point);
      g.add(six_point);
      // setSelected fires no action event, so this default changes no tooth's measurement type; it
      // only preselects six-point for the start handlers.
      six_point.setSelected(true);

      // Offer the choice only when exactly one point setting is not the only one enabled
      if (!((m_DR.m_2PointEnabled && !m_DR.m_4PointEnabled && !m_DR.m_6PointEnabled)
              || (!m_DR.m_2PointEnabled && m_DR.m_4PointEnabled && !m_DR.m_6PointEnabled)
              || (!m_DR.m_2PointEnabled && !m_DR.m_4PointEnabled && m_DR.m_6PointEnabled))) {
          // Add the buttons that are enabled to panel
          if (m_DR.m_2PointEnabled) {
              m_startButtonsPanel.add(two_point);
          }
          if (m_DR.m_4PointEnabled) {
              m_startButtonsPanel.add(four_point);
          }
          if (m_DR.m_6PointEnabled) {
              m_startButtonsPanel.add(six_point);
          }
      }

      // Measurement point selection button listeners
      two_point.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
              Perio perio;
              for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
                  perio = dri.getModel().getTooth(i).getPerio();
                  perio.MeasurementType(MeasurementType.TWO_POINT);
              }
              // Inform model of changes
              dri.getModel().invalidate();
          }
      });
      four_point.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
              Perio perio;
              for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
                  perio = dri.getModel().getTooth(i).getPerio();
                  perio.MeasurementType(MeasurementType.FOUR_POINT);
              }
              // Inform model of changes
              dri.getModel().invalidate();
          }
      });
      six_point.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
              Perio perio;
              for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
                  perio = dri.getModel().getTooth(i).getPerio();
                  perio.MeasurementType(MeasurementType.SIX_POINT);
              }
              // Inform model of changes
              dri.getModel().invalidate();
          }
      });

      // The start card, top to bottom, holds the optional radios, start, restart, the view-older
      // toggle and its combo, then the compare toggle and its combos.
      m_startButtonsPanel.add(Box.createVerticalStrut(4));
      m_startButtonsPanel.add(btnStartRegistration);
      btnStartRegistration.setToolTipText(ResDR.TT_CONTINUE_MEASURE);
      m_startButtonsPanel.add(Box.createVerticalStrut(4));
      m_startButtonsPanel.add(btnRestartRegistration);
      m_startButtonsPanel.add(Box.createVerticalStrut(20));
      m_startButtonsPanel.add(btnViewOlder);
      m_startButtonsPanel.add(Box.createVerticalStrut(4));
      m_startButtonsPanel.add(createDateComboPanel());
      m_startButtonsPanel.add(Box.createVerticalStrut(12));
      m_startButtonsPanel.add(btnCompareDeltas);
      m_startButtonsPanel.add(Box.createVerticalStrut(4));
      m_startButtonsPanel.add(createDeltaPanel());
      
      // The combo listeners are already attached, but both toggles start unselected, so filling
      // and selecting here loads nothing into the model.
      updatePerioSessionDateTimes(true);
      
      btnRestartRegistration.setToolTipText(ResDR.TT_RESTART_MEASURE);
      // Restart, compare and view-older copy the start button's sizes so the column has equal
      // widths.
      btnRestartRegistration.setMinimumSize(btnStartRegistration.getMinimumSize());
      btnRestartRegistration.setPreferredSize(btnStartRegistration.getPreferredSize());
      btnRestartRegistration.setMaximumSize(btnStartRegistration.getMaximumSize());

      btnCompareDeltas.setToolTipText(ResDR.TT_COMPARE_DELTAS);
      btnCompareDeltas.setMinimumSize(btnStartRegistration.getMinimumSize());
      btnCompareDeltas.setPreferredSize(btnStartRegistration.getPreferredSize());
      btnCompareDeltas.setMaximumSize(btnStartRegistration.getMaximumSize());
      
      btnViewOlder.setToolTipText(ResDR.TT_VIEW_PREVIOUS);
      btnViewOlder.setMinimumSize(btnStartRegistration.getMinimumSize());
      btnViewOlder.setPreferredSize(btnStartRegistration.getPreferredSize());
      btnViewOlder.setMaximumSize(btnStartRegistration.getMaximumSize());

      m_startButtonsPanel.setOpaque(true);
      m_startButtonsPanel.add(Box.createVerticalGlue());

      // Create the actual measurement buttons
      m_measurementButtonsPanel = BetterBoxLayout.createVerticalBox();

      // commit measurements button
      JPanel donebox = AuxStuff.createHorizontalBox();
      JButton donebutton = new JButton(ResDR.L_DONE);
      donebutton.setToolTipText(ResDR.TT_COMMIT_MEASUREMENTS);
      // Same sequence as closeAndCommit. Showing the start card first also unregisters the
      // hierarchy listener, so the card switch does not commit a second time.
      donebutton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
              showStartButtons();
              m_Model.setPerioEditMode(false);
              m_Model.setActivePerioEntry(ToothSiteType.NONE, null);
              // Store Perio notes to DB
              m_DR.getDentalNotesMgr().commitPerioMeasurements(false);

          }
      });
      m_DoneButton = donebutton;
      donebox.add(donebutton);

      m_measurementButtonsPanel.add(donebox);
      m_measurementButtonsPanel.add(createPocketsPanel());
      m_measurementButtonsPanel.add(createCalculusBleedinPanel());
      m_measurementButtonsPanel.add(createMobilityFurcationPanel());

      m_measurementButtonsPanel.add(createGingivalPlaqueMobilityPanel());

      m_measurementButtonsPanel.setOpaque(true);
      m_measurementButtonsPanel.add(Box.createVerticalGlue());

      // The measurement card is added first; showStartButtons below makes the start card visible.
      add(m_measurementButtonsPanel, "PERIOS_BUTTONS");
      add(m_startButtonsPanel, "START_BUTTONS");

      showStartButtons();

      btnRestartRegistration.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Compare and view-older modes are left first; turning view-older off reloads the
            // latest session.
            if (btnCompareDeltas.isSelected()) {
              btnCompareDeltas.setSelected(false);
              setDeltaModeEnabled(false);
            }
            if (btnViewOlder.isSelected()) {
              btnViewOlder.setSelected(false);
              setViewOldModeEnabled(false, true);
            }

              // While editing, the close button reads save-and-close; the compare and view-older
              // modes switch it back to plain close.
              m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_SAVE_CLOSE);

              // Show measurement-buttons
              showPerioButtons();
              // Type and first site follow the checked radio: six-point starts at PERIO_DB, two-
              // and four-point at PERIO_D. Four-point with PERIO_D is the fallback.
              MeasurementType type = MeasurementType.FOUR_POINT;
              PerioLocType pocket = PerioLocType.PERIO_D;
              if (two_point.isSelected()) {
                  type = MeasurementType.TWO_POINT;
                  pocket = PerioLocType.PERIO_D;
              }
              if (four_point.isSelected()) {
                  type = MeasurementType.FOUR_POINT;
                  pocket = PerioLocType.PERIO_D;
              }
              if (six_point.isSelected()) {
                  type = MeasurementType.SIX_POINT;
                  pocket = PerioLocType.PERIO_DB;
              }
              // Restart wipes the measurements before editing; the continue handler below does
              // not.
              m_Model.clearPerioMeasurements(type);

              // Get a valid initial start site, first non-missing site
              ToothSiteType startSite = ToothSiteType.TOOTH_18;
              // Walks the sites from TOOTH_18 through nextSite until NONE and takes the first
              // tooth not marked missing; if all teeth are missing, TOOTH_18 stays.
              for (ToothSiteType i = startSite; i != ToothSiteType.NONE; i = ToothSiteType.nextSite(i)) {
                  if (m_Model.getTooth(i).isMissing() == false) {
                      startSite = i;
                      break;
                  }
                  ToothSiteType type1 = i;
              }
              m_Model.setActivePerioEntry(startSite, pocket);
              m_Model.setShowRecession(true);
              m_Model.setPerioEditMode(true);
          }
      });

      // Continue resumes on the active tooth, or on TOOTH_18 when none is active, without clearing
      // anything.
      btnStartRegistration.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            if (btnCompareDeltas.isSelected()) {
              btnCompareDeltas.setSelected(false);
              setDeltaModeEnabled(false);
            }
            if (btnViewOlder.isSelected()) {
              btnViewOlder.setSelected(false);
              setViewOldModeEnabled(false, true);
            }
            m_Model.setShowRecession(false);

            m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_SAVE_CLOSE);

            // Show measurement-buttons
            showPerioButtons();

              MeasurementType type = MeasurementType.FOUR_POINT;
              PerioLocType pocket = PerioLocType.PERIO_D;
              if (two_point.isSelected()) {
                  type = MeasurementType.TWO_POINT;
                  pocket = PerioLocType.PERIO_D;
              }
              if (four_point.isSelected()) {
                  type = MeasurementType.FOUR_POINT;
                  pocket = PerioLocType.PERIO_D;
              }
              if (six_point.isSelected()) {
                  type = MeasurementType.SIX_POINT;
                  pocket = PerioLocType.PERIO_DB;
              }
              
              // Initially active tooth is selected tooth
              if ((m_Model.getActivePerioTootNo() != null) && (m_Model.getActivePerioTootNo() != ToothSiteType.NONE)) {
                  m_Model.setActivePerioEntry(m_Model.getActivePerioTootNo(), pocket);
              }
              else {
                  m_Model.setActivePerioEntry(ToothSiteType.TOOTH_18, pocket);
              }
              m_Model.setShowRecession(true);
              m_Model.setPerioEditMode(true);
          }
      });
      
      // Compare switches view-older off first, so at most one of the two modes is active.
      btnCompareDeltas.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (btnViewOlder.isSelected()) {
            btnViewOlder.setSelected(false);
            setViewOldModeEnabled(false, true);
          }
          setDeltaModeEnabled(btnCompareDeltas.isSelected());
        }
      });
      // Brings the combos and model in line with the toggles' initial unselected state; view-older
      // skips the data load here.
      setDeltaModeEnabled(btnCompareDeltas.isSelected());
      
      btnViewOlder.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (btnCompareDeltas.isSelected()) {
            btnCompareDeltas.setSelected(false);
            setDeltaModeEnabled(false);
          }
          setViewOldModeEnabled(btnViewOlder.isSelected(), true);
        }
      });
      setViewOldModeEnabled(btnViewOlder.isSelected(), false);   
  }
  
  /**
   * Sets the enabled state of both delta combos and the model's delta mode. Turning it on also
   * loads the selected start and end sessions, relabels the close button, shows recession and
   * leaves edit mode. Turning it off only disables the combos and the model mode.
   */
  public void setDeltaModeEnabled(boolean enabled) {
    m_DeltaStartTime.setEnabled(enabled);
    m_DeltaEndTime.setEnabled(enabled);
    m_Model.setPerioDeltaMode(enabled);
    if (enabled) {
      m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_CLOSE);
      ADentalNote startNote = (ADentalNote)m_DeltaStartTime.getSelectedItem();
      if (startNote != null) {
        updateDeltaStartDataToModel(startNote);
      }
      ADentalNote endNote = (ADentalNote)m_DeltaEndTime.getSelectedItem();
      if (endNote != null) {
        updateDeltaEndDataToModel(endNote);
      }
      m_Model.setShowRecession(true);
      m_Model.setPerioEditMode(false);
    }
  }
  
  /**
   * Sets the enabled state of the older-session combo; when on, it also leaves edit mode and
   * relabels the close button. With updateData, the model is reloaded: the selected session when
   * on, the latest session when off.
   */
  public void setViewOldModeEnabled(boolean enabled, boolean updateData) {
    m_PrevRegistrationTime.setEnabled(enabled);
    if (enabled) {
      m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_CLOSE);
      m_Model.setPerioEditMode(false);
    }
    if (updateData) {
      updateMeasurementDataToModel();
    }
  }
  
  /**
   * Hides the Done button; closeAndCommit performs the same commit without it.
   */
  public void hideDone() {
    m_DoneButton.setVisible(false);
  }
  
  /**
   * Ends editing from outside the panel: start card, edit mode off, no active entry, then the
   * final commit with false, mirroring the Done button.
   */
  public void closeAndCommit() {
    showStartButtons();
    m_Model.setPerioEditMode(false);
    m_Model.setActivePerioEntry(ToothSiteType.NONE, null);
    // Store Perio notes to DB
    m_DR.getDentalNotesMgr().commitPerioMeasurements(false);
  }
  
  /**
   * Show perio -editing buttons
   */
  private void showPerioButtons() {
    // The card switch comes before the listener is registered, so the visibility change it causes
    // never reaches the listener.
    CardLayout cl = (CardLayout) (getLayout());
    cl.show(this, PERIO_BUTTONS);
    m_StartButtons = false;

    // commit the measurements on any hierarchy change of the buttons
    m_Committer = new HierarchyListener() {
        @Override
        public void hierarchyChanged(HierarchyEvent he) {
            // showStartButtons already unregisters this listener and nulls the field, so its card
            // switch does not re-enter here; the removal below then receives null and does
            // nothing.
            showStartButtons();
            m_Model.setPerioEditMode(false);
            m_Model.setActivePerioEntry(ToothSiteType.NONE, null);
            // Store Perio notes to DB
            m_DR.getDentalNotesMgr().commitPerioMeasurements(false);

            m_measurementButtonsPanel.removeHierarchyListener(m_Committer);
            m_Committer = null;
        }
    };
    //ready the hierarchy listener
    m_measurementButtonsPanel.addHierarchyListener(m_Committer);
  }
  
  /**
   * Show Start buttons -panel for perio notes
   */
  private void showStartButtons() {
      // The listener is removed before the card switch, so hiding the measurement card does not
      // trigger the final commit.
      if (m_Committer != null) {
          m_measurementButtonsPanel.removeHierarchyListener(m_Committer);
      }
      m_Committer = null;

      CardLayout cl = (CardLayout) (getLayout());
      cl.show(this, START_BUTTONS);
      m_StartButtons = true;
  }
}
