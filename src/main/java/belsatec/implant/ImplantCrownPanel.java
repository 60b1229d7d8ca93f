/*
 * Builds a Swing panel with two rows of 14 toggle buttons, one per tooth crown, each with a number
 * label below it, plus an FDI/ADA choice that relabels all 28 teeth at once. The owning
 * ImplantLibraryDlg is passed to the constructor, the crown map comes in through setCrowns, and
 * createPanel builds the buttons and layout. A click on a crown button looks up that tooth's
 * CImplantLib by its FDI key and hands it to the dialog's setSelectedCrown. All crown buttons
 * share one ButtonGroup, so at most one is selected, and clearSelection resets it.
 */
package belsatec.implant;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.uikit.PanelFactory;

import ralradex.types.RxSettings;

import sellemex.types.CImplantLib;

/**
 * Holds the layout state in parallel arrays: button index i in the upper row and i + 14 in the
 * lower row match index i and i + 14 of m_Labels, m_FDI and m_ADA.
 */
public final class ImplantCrownPanel {

  Frame m_DialogOwner;
  private Integer m_CurrentID = new Integer(-1);
  ColorChooserDlg  m_ColorDlg;
  JToggleButton m_PropButton;
  ImplantTableModel m_ImplantTableModel;
  JTable m_ImplantTable;
  /**
   * Gates every crown button action: when false, a click only toggles the button and neither
   * changes m_SelectedCrown nor notifies the dialog.
   */
  boolean m_SingleInsert = true;

  /**
   * Filled by createCrownButtons in display order, from the patient's right to left (FDI 17 to 27
   * on top, 47 to 37 below), and must be complete before createPanel lays them out.
   */
  protected AbstractButton[] m_UpperButtons = new AbstractButton[14];
  protected AbstractButton[] m_LowerButtons = new AbstractButton[14];

  /**
   * Parallel to m_ADA, so the same index names the same tooth in both systems, e.g. index 0 is
   * "17" here and "2" there, and index 14 is "47" and "31"; both must stay at 28 entries to match
   * m_Labels.
   */
  private String[] m_FDI = { "17","16", "15", "14", "13", "12", "11", "21", "22", "23",
                             "24", "25", "26", "27", "47", "46", "45", "44", "43", "42",
                             "41", "31", "32", "33", "34", "35", "36", "37" };
  private String[] m_ADA = { "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
                             "12", "13", "14", "15", "31", "30", "29", "28", "27", "26",
                             "25", "24", "23", "22", "21", "20", "19", "18" };
  /**
   * Index 0 to 13 label the upper buttons and 14 to 27 the lower ones; setToothNumbering rewrites
   * every entry, so all must have been set by createPanel first.
   */
  private JLabel[] m_Labels = new JLabel[28];

  JPanel m_UpperLabelPanel = PanelFactory.createEmptyPanel ( BoxLayout.X_AXIS );
  JPanel m_LowerLabelPanel = PanelFactory.createEmptyPanel ( BoxLayout.X_AXIS );
  /**
   * Tracks which array the labels currently show; setToothNumbering compares against it to skip a
   * switch to the system already shown.
   */
  private boolean m_FDINumberingOn = true;

  /**
   * Groups all 28 crown toggle buttons so that selecting one deselects the previous one; the
   * FDI/ADA radio buttons use a separate group.
   */
  private ButtonGroup m_ButtonGroup = new ButtonGroup();

  /**
   * Keyed by FDI tooth number strings such as "17"; the panel stores the caller's table reference,
   * so later changes to that table are seen by the next click.
   */
  private Hashtable<String, CImplantLib> m_Crowns;

  /**
   * The crown found by the most recent click; it can be null when the clicked tooth's key is
   * missing from m_Crowns.
   */
  private CImplantLib m_SelectedCrown;

  private CImplantLib m_CurrentCrown;

  private ImplantLibraryDlg m_ImplantLibraryDlg;

  /**
   * Reads the initial numbering system from setting 100 with default 0, so FDI is used unless the
   * setting holds any nonzero value.
   */
  public ImplantCrownPanel ( ImplantLibraryDlg implantLibDlg )
  {
    m_ImplantLibraryDlg = implantLibDlg;

    // setting 100 holds the tooth numbering system, 0 = FDI
    int defaultToothNumbering = RxSettings.getGN ( 100, 0 );

    if ( defaultToothNumbering == 0 )
      m_FDINumberingOn = true;
    else
      m_FDINumberingOn = false;
  }

  /**
   * Maps null to "" and returns any other string unchanged.
   */
  private String checkValue ( String value )
  {
    if ( value == null )
      value = "";

    return value;
  }

  /**
   * Lays out the upper row, a separator and the lower row in one vertical panel, then places the
   * FDI/ADA radio buttons to its right after a 30-wide gap.
   */
  public JPanel createPanel ()
  {
    JPanel basePanel = PanelFactory.createEmptyPanel ( BoxLayout.X_AXIS );
    JPanel buttonPanel = PanelFactory.createEmptyPanel ( BoxLayout.Y_AXIS );
    JPanel upperPanel = PanelFactory.createEmptyPanel ( BoxLayout.X_AXIS );
    JPanel lowerPanel = PanelFactory.createEmptyPanel ( BoxLayout.X_AXIS );

    // If building the buttons throws, the stack trace goes to System.out and the still empty base
    // panel is returned, so the caller always receives a panel.
    try
    {
      createCrownButtons ();
    }
    catch ( Exception e )
    {
      e.printStackTrace ( System.out );
      return basePanel;
    }

    int i;
    
    // The labels start in whichever system the constructor picked; later switches go through
    // setToothNumbering.
    String[] labels = m_FDINumberingOn ? m_FDI : m_ADA;

    // Each column is a vertical panel holding the button over its label, both centred at 0.5,
    // followed by a horizontal filler before the next column.
    for ( i = 0; i < m_UpperButtons.length; i++ )
    {
      AbstractButton b = m_UpperButtons[i];
      b.setAlignmentX ( 0.5f );

      JPanel p = PanelFactory.createEmptyPanel ( BoxLayout.Y_AXIS );
      p.add ( b );
      JLabel label = new JLabel ( labels[i] );
      m_Labels[i] = label;
      label.setAlignmentX ( 0.5f );
      p.add ( label );

      upperPanel.add ( p );
      upperPanel.add ( PanelFactory.createFillerX ( ) );
    }

    // An 8-wide filler shifts the whole lower row right relative to the upper one.
    lowerPanel.add ( PanelFactory.createFillerX ( 8 ) );

    // Lower labels use the second half of the chosen array, so lower button i gets labels[i + 14],
    // e.g. button 0 shows "47" in FDI or "31" in ADA.
    for ( i = 0; i < m_LowerButtons.length; i++ )
    {
      AbstractButton b = m_LowerButtons[i];
      b.setAlignmentX ( 0.5f );

      JPanel p = PanelFactory.createEmptyPanel ( BoxLayout.Y_AXIS );
      p.add ( b );
      JLabel label = new JLabel ( labels[i + 14] );
      m_Labels[i + 14] = label;
      label.setAlignmentX ( 0.5f );
      p.add ( label );

      lowerPanel.add ( p );
      lowerPanel.add ( PanelFactory.createFillerX ( ) );
    }

    buttonPanel.add ( upperPanel );
    buttonPanel.add ( PanelFactory.createSeparatorY ( ) );
    buttonPanel.add ( lowerPanel );
    buttonPanel.setAlignmentX ( 0 );

    JPanel radioPanel = PanelFactory.createEmptyPanel ( BoxLayout.Y_AXIS );
    // Each radio button starts selected to match m_FDINumberingOn and only calls
    // setToothNumbering, which ignores a choice equal to the current one.
    JRadioButton fdi = new JRadioButton ( "FDI", m_FDINumberingOn );
    fdi.addActionListener ( new ActionListener ( )
    {
      public void actionPerformed ( ActionEvent ae )
      {
        setToothNumbering ( true );
      }
    } );
    JRadioButton uni = new JRadioButton ( "ADA", !m_FDINumberingOn );
    uni.addActionListener ( new ActionListener ( )
    {
      public void actionPerformed ( ActionEvent ae )
      {
        setToothNumbering ( false );
      }
    } );
    // A local group makes FDI and ADA exclusive without mixing them into m_ButtonGroup, where
    // selecting one would clear the selected crown.
    ButtonGroup group = new ButtonGroup ();
    group.add ( fdi );
    group.add ( uni );
    radioPanel.add ( fdi );
    radioPanel.add ( uni );
    // Alignment Y of 0 keeps the radio buttons at the top edge next to the taller button panel in
    // the horizontal base panel.
    radioPanel.setAlignmentY ( 0 );

    basePanel.add ( buttonPanel );
    basePanel.add ( PanelFactory.createFillerX ( 30 ) );
    basePanel.add ( radioPanel );

    return basePanel;
  }

  /**
   * Relabels all 28 teeth in the requested system and updates the flag only after the labels are
   * rewritten; only the visible text changes, and crown lookups keep using FDI keys.
   */
  private void setToothNumbering ( boolean fdi )
  {
    if ( fdi )
    {
      // Returns early when FDI is already shown, so repeated clicks on the selected radio button
      // do no work.
      if ( m_FDINumberingOn )
        return;
      
      for ( int i = 0; i < m_Labels.length; i++ )
        m_Labels[i].setText( m_FDI[i] );
    }
    else
    {
      if ( !m_FDINumberingOn )
        return;
      
      for ( int i = 0; i < m_Labels.length; i++ )
        m_Labels[i].setText( m_ADA[i] );
    }

    // Setting the flag last means the early-return checks above always compare against the labels
    // actually on screen.
    m_FDINumberingOn = fdi;
  }

  /**
   * Creates the 28 crown toggle buttons in the same order as m_FDI, stores them in the upper and
   * lower arrays, and finally adds them all to m_ButtonGroup.
   */
  private void createCrownButtons ()
  {

    // Each anonymous action captures its own FDI key; clicks do nothing until setCrowns has
    // supplied a map.
    AbstractAction action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          // The lookup always uses the FDI string, whatever numbering the labels show;
          // Hashtable.get returns null for a missing key, and that null is passed on to the
          // dialog.
          m_SelectedCrown = m_Crowns.get ( "17" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    // Each button uses the plain icon normally and the "_s" icon for both the selected and
    // rollover looks, and is made a toggle button so it stays selected.
    AbstractButton button = createButton ( action, ResImg.loadIcon ( "i_crown_17.png" ), ResImg.loadIcon ( "i_crown_17_s.png" ), ResImg.loadIcon ( "i_crown_17_s.png" ), 17, true );

    // The array slot gives the column: slot 0 is the leftmost upper column and gets the m_FDI[0]
    // label.
    m_UpperButtons[0] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "16" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };

    button = createButton ( action, ResImg.loadIcon ( "i_crown_16.png" ), ResImg.loadIcon ( "i_crown_16_s.png" ), ResImg.loadIcon ( "i_crown_16_s.png" ), 16, true );
    m_UpperButtons[1] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "15" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };

    button = createButton ( action, ResImg.loadIcon ( "i_crown_15.png" ), ResImg.loadIcon ( "i_crown_15_s.png" ), ResImg.loadIcon ( "i_crown_15_s.png" ), 15, true );
    m_UpperButtons[2] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "14" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };

    button = createButton ( action, ResImg.loadIcon ( "i_crown_14.png" ), ResImg.loadIcon ( "i_crown_14_s.png" ), ResImg.loadIcon ( "i_crown_14_s.png" ), 14, true );
    m_UpperButtons[3] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "13" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };

    button = createButton ( action, ResImg.loadIcon ( "i_crown_13.png" ), ResImg.loadIcon ( "i_crown_13_s.png" ), ResImg.loadIcon ( "i_crown_13_s.png" ), 13, true );
    m_UpperButtons[4] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "12" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };

    button = createButton ( action, ResImg.loadIcon ( "i_crown_12.png" ), ResImg.loadIcon ( "i_crown_12_s.png" ), ResImg.loadIcon ( "i_crown_12_s.png" ), 12, true );
    m_UpperButtons[5] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "11" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };

    button = createButton ( action, ResImg.loadIcon ( "i_crown_11.png" ), ResImg.loadIcon ( "i_crown_11_s.png" ), ResImg.loadIcon ( "i_crown_11_s.png" ), 11, true );
    m_UpperButtons[6] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "21" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_21.png" ), ResImg.loadIcon ( "i_crown_21_s.png" ), ResImg.loadIcon ( "i_crown_21_s.png" ), 21, true );
    m_UpperButtons[7] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "22" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_22.png" ), ResImg.loadIcon ( "i_crown_22_s.png" ), ResImg.loadIcon ( "i_crown_22_s.png" ), 22, true );
    m_UpperButtons[8] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "23" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_23.png" ), ResImg.loadIcon ( "i_crown_23_s.png" ), ResImg.loadIcon ( "i_crown_23_s.png" ), 23, true );
    m_UpperButtons[9] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "24" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_24.png" ), ResImg.loadIcon ( "i_crown_24_s.png" ), ResImg.loadIcon ( "i_crown_24_s.png" ), 24, true );
    m_UpperButtons[10] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "25" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_25.png" ), ResImg.loadIcon ( "i_crown_25_s.png" ), ResImg.loadIcon ( "i_crown_25_s.png" ), 25, true );
    m_UpperButtons[11] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "26" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_26.png" ), ResImg.loadIcon ( "i_crown_26_s.png" ), ResImg.loadIcon ( "i_crown_26_s.png" ), 16, true );
    m_UpperButtons[12] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "27" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_27.png" ), ResImg.loadIcon ( "i_crown_27_s.png" ), ResImg.loadIcon ( "i_crown_27_s.png" ), 27, true );
    m_UpperButtons[13] = button;

    // From here the buttons fill m_LowerButtons; lower slot i lines up with label index i + 14.
    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "47" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_47.png" ), ResImg.loadIcon ( "i_crown_47_s.png" ), ResImg.loadIcon ( "i_crown_47_s.png" ), 47, true );
    m_LowerButtons[0] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "46" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_46.png" ), ResImg.loadIcon ( "i_crown_46_s.png" ), ResImg.loadIcon ( "i_crown_46_s.png" ), 46, true );
    m_LowerButtons[1] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "45" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_45.png" ), ResImg.loadIcon ( "i_crown_45_s.png" ), ResImg.loadIcon ( "i_crown_45_s.png" ), 45, true );
    m_LowerButtons[2] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "44" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    
    button = createButton ( action, ResImg.loadIcon ( "i_crown_44.png" ), ResImg.loadIcon ( "i_crown_44_s.png" ), ResImg.loadIcon ( "i_crown_44_s.png" ), 44, true );
    m_LowerButtons[3] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "43" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_43.png" ), ResImg.loadIcon ( "i_crown_43_s.png" ), ResImg.loadIcon ( "i_crown_43_s.png" ), 43, true );
    m_LowerButtons[4] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "42" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_42.png" ), ResImg.loadIcon ( "i_crown_42_s.png" ), ResImg.loadIcon ( "i_crown_42_s.png" ), 42, true );
    m_LowerButtons[5] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "41" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_41.png" ), ResImg.loadIcon ( "i_crown_41_s.png" ), ResImg.loadIcon ( "i_crown_41_s.png" ), 41, true );
    m_LowerButtons[6] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "31" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_31.png" ), ResImg.loadIcon ( "i_crown_31_s.png" ), ResImg.loadIcon ( "i_crown_31_s.png" ), 31, true );
    m_LowerButtons[7] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "32" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_32.png" ), ResImg.loadIcon ( "i_crown_32_s.png" ), ResImg.loadIcon ( "i_crown_32_s.png" ), 32, true );
    m_LowerButtons[8] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "33" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_33.png" ), ResImg.loadIcon ( "i_crown_33_s.png" ), ResImg.loadIcon ( "i_crown_33_s.png" ), 33, true );
    m_LowerButtons[9] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "34" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_34.png" ), ResImg.loadIcon ( "i_crown_34_s.png" ), ResImg.loadIcon ( "i_crown_34_s.png" ), 34, true );
    m_LowerButtons[10] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "35" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_35.png" ), ResImg.loadIcon ( "i_crown_35_s.png" ), ResImg.loadIcon ( "i_crown_35_s.png" ), 35, true );
    m_LowerButtons[11] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "36" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_36.png" ), ResImg.loadIcon ( "i_crown_36_s.png" ), ResImg.loadIcon ( "i_crown_36_s.png" ), 36, true );
    m_LowerButtons[12] = button;

    action = new AbstractAction ()
    {
      public void actionPerformed ( ActionEvent e )
      {
        if ( m_SingleInsert && m_Crowns != null )
        {
          m_SelectedCrown = m_Crowns.get ( "37" );
          m_ImplantLibraryDlg.setSelectedCrown ( m_SelectedCrown );
        }
      }
    };
    button = createButton ( action, ResImg.loadIcon ( "i_crown_37.png" ), ResImg.loadIcon ( "i_crown_37_s.png" ), ResImg.loadIcon ( "i_crown_37_s.png" ), 37, true );
    m_LowerButtons[13] = button;

    // Added only after both arrays are full, so the group covers every crown button and at most
    // one crown appears selected.
    for ( int i = 0; i < m_UpperButtons.length; i++ )
      m_ButtonGroup.add ( m_UpperButtons[i] );

    for ( int i = 0; i < m_LowerButtons.length; i++ )
      m_ButtonGroup.add ( m_LowerButtons[i] );
  }


  /**
   * Deselects every crown button without firing their actions, so m_SelectedCrown and the dialog's
   * selection stay as they were.
   */
  public void clearSelection ()
  { 
    m_ButtonGroup.clearSelection(); 
  }

  /**
   * Replaces the lookup table for all later clicks; passing null makes every crown button action
   * skip its lookup again.
   */
  public void setCrowns ( Hashtable<String, CImplantLib> crowns )
  {
    m_Crowns = crowns;
  }

  /**
   * Returns a JToggleButton when toggleButton is true and a JButton otherwise, both driven by the
   * given action and icons.
   */
  protected AbstractButton createButton ( Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, int toolTip, boolean toggleButton )
  {
    AbstractButton button = null;
    if ( toggleButton )
      button = new JToggleButton ( action );
    else
      button = new JButton ( action );
    button.setIcon ( icon );
    button.setSelectedIcon ( selectedIcon );

    // The pressed and rollover-while-selected states reuse selectedIcon, so a selected button
    // keeps the same look while pressed or hovered.
    button.setPressedIcon ( selectedIcon );
    button.setRolloverIcon ( rolloverIcon );
    button.setRolloverSelectedIcon ( selectedIcon );

    button.putClientProperty ( "CYREREX_PLAIN_BUTTON", Boolean.TRUE );

    // fixed height, width taken from the icon
    Image image = icon.getImage ();
    // Only the width comes from the icon image; every button gets the same height, so rows line up
    // even if the icon heights differ.
    int w = image.getWidth ( null );
    int h = 74;
    
    // Setting minimum, preferred and maximum to the same size stops BoxLayout from stretching or
    // shrinking the button when the panel is resized.
    button.setMinimumSize ( new Dimension ( w, h ) );
    button.setPreferredSize ( new Dimension ( w, h ) );
    button.setMaximumSize ( new Dimension ( w, h ) );

    // A non-opaque button does not fill its background, so the surrounding panel shows through
    // around the icon.
    button.setOpaque ( false );

    return button;
  }

}
