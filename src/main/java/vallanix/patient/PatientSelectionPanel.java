/*
 * Swing panel that finds patients by ID or by name through the resource proxy, lists them in a
 * table and acts on the selected rows: open, add, assign, view assignments, inactivate or delete.
 * The constructor builds every control, and setUser must follow before use, because it decides
 * which buttons the current user may see and clears any old results. onFind fills m_PatientList,
 * the one list the table shows; every handler that reads a selected row indexes straight into that
 * list, so the two must change together. The user list m_CUsers is fetched lazily and dropped
 * whenever the panel is shown again or refreshed.
 */
package vallanix.patient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.DbTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CAssignment;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Stacks the search row and the results table vertically; the base-class callbacks onOK and
 * onCancel are left empty.
 */
public final class PatientSelectionPanel extends RxPanel {
  /* ======================================================================== */
  //<editor-fold desc="Private Data">
  private static final Color LIGHT_BLUE = new Color(242, 242, 255);
  private static final Color LIGHT_GRAY = new Color(245, 245, 245);

  /**
   * The single search box for both modes; pressing Enter in it runs onFind.
   */
  private RxTextField      m_NameOrIDField;
  /**
   * Index 0 searches by ID and index 1 by name, matching IDX_ID and IDX_NAME; the chosen index is
   * saved under local setting 200.
   */
  private JComboBox        m_SelectionCombo;
  /**
   * Offers years from 1900 to the current year, both taken when the panel is built.
   */
  private DateComboBox     m_DateOfBirthCombo;

  /**
   * Each gated button is shown or hidden by setUser; the visibility of m_ButtonFind also decides
   * whether Enter in the search field searches all patients or only assigned ones.
   */
  private JButton m_ButtonFind, m_ButtonFindAssigned,
                  m_ButtonAddTemplate, m_ButtonAddVirtual,
                  m_ButtonSelect, m_ButtonAddPatient, m_ButtonAssign,
                  m_ButtonAssignments, m_ButtonInactivate, m_ButtonDelete;
  /**
   * Compared with the combo's selected index in onFind to choose between the ID and name paths.
   */
  private static final int IDX_ID   = 0;
  private static final int IDX_NAME = 1;
  /**
   * Backing list for the table rows: row n of the table is element n of this list. It is replaced
   * by each search, set to null by setUser and shrunk by onInactivate.
   */
  private AbstractList<CPatient> m_PatientList;
  /**
   * Cache filled by getUsers from the server; null means the next getUsers call fetches it again.
   */
  private LinkedList<CUser>      m_CUsers;
  /**
   * Current user: source of the permission checks, the assigned-only filter, the assignment list
   * and the updatedBy values written to the server.
   */
  private CUser      m_CUser;

  private JPanel     m_TablePanel;
  private RxTable    m_PatientTable;

  private IFiles         m_FilesService;
  private IResourceProxy m_ResourceProxy;
  private IRxApplication m_App;
  //</editor-fold>
  /* ======================================================================== */
  //<editor-fold desc="Constructor">

  public PatientSelectionPanel(IRxApplication app,
                               IResourceProxy resourceProxy,
                               IImagingProxy   imagingProxy,
                               IFiles          filesService) {
    // Vertical box layout, so the input row sits above the table.
    super(BoxLayout.Y_AXIS, null);
    setAlignmentX(Component.LEFT_ALIGNMENT);

    m_App           = app;
    m_ResourceProxy = resourceProxy;
    m_FilesService  = filesService;

    // Must run before setUser or any handler, since those use the buttons, the table and the
    // search field that it creates.
    create_GUI();
    revalidate();
  }//</editor-fold>

  /* ======================================================================== */
  //<editor-fold desc="Protected/Public Methods">

  public void setInitialFocus() {
    // Focuses the panel first and then the search field, so typing goes straight into the search
    // box.
    requestFocusInWindow();
    m_NameOrIDField.requestFocusInWindow();
  }


  /**
   * With a null user, every button gated here is hidden; Select, Clear, Refresh and Find Assigned
   * are not touched and keep their visibility.
   */
  public void setUser(CUser cuser)  {
    m_CUser = cuser;

    // Hiding Find without permission 54 also makes Enter in the search field search assigned
    // patients only (see actionFind in create_GUI).
    m_ButtonFind        .setVisible(m_CUser != null ? m_CUser.hasPermission(54)
                                                    : false);
    m_ButtonAddPatient  .setVisible(m_CUser != null ? m_CUser.hasPermission(57)
                                                    : false);
    m_ButtonAssign      .setVisible(m_CUser != null ? m_CUser.hasPermission(50)
                                                    : false);

    m_ButtonAssignments .setVisible(m_CUser != null ? m_CUser.hasPermission(50)
                                                    : false);
    // Without licensed feature 9 both buttons stay hidden whatever the permissions; otherwise
    // template needs permission 51 and virtual needs 57, the same permission as Add Patient.
    if (!m_App.isModuleOrFeatureLicensed(9)) {
      m_ButtonAddTemplate   .setVisible(false); // template and virtual patients need the licensed feature
      m_ButtonAddVirtual    .setVisible(false);
    }
    else {
      m_ButtonAddTemplate   .setVisible(m_CUser != null ? m_CUser.hasPermission(51)
                                                        : false);
      m_ButtonAddVirtual    .setVisible(m_CUser != null ? m_CUser.hasPermission(57)
                                                        : false);
    }
    // Permission 58 gates both Inactivate and Delete.
    m_ButtonInactivate .setVisible(m_CUser != null ? m_CUser.hasPermission(58)
                                                   : false);
    m_ButtonDelete      .setVisible(m_CUser != null ? m_CUser.hasPermission(58)
                                                    : false);

    // The list and the table are cleared together so row indices and list positions stay in step;
    // a new user starts with no results.
    m_PatientList = null;
    m_PatientTable.setTableData(null);
    repaint();
  }
  /**
   * Showing the panel drops the cached user list so the next getUsers call reloads it from the
   * server; hiding keeps the cache.
   */
  public void setVisible(boolean b) {
    if (b) {
      m_CUsers = null;
    }
    super.setVisible(b);
  }
//</editor-fold>

  /* ======================================================================== */
  //<editor-fold desc="gui">
  public class CentredBackgroundBorder implements Border {
   private final BufferedImage image;


   public CentredBackgroundBorder(BufferedImage image) {
       this.image = image;
   }

   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    // Draw in the center of the specified area
    int x0 = x + (width - image.getWidth()) / 2;
    int y0 = y + (height - image.getHeight()) / 2;
    g.drawImage(image, x0, y0, null);
   }

   /**
    * Zero insets, so the layout of the content is unaffected by the image.
    */
   public Insets getBorderInsets(Component c) {
       return new Insets(0, 0, 0, 0);
   }

   public boolean isBorderOpaque() {
       return true;
   }
}

  /**
   * Builds the input row (mode combo, search field, buttons) and the results table inside a scroll
   * pane with a painted overlay, then adds both to this panel.
   */
  private void create_GUI() {
    // Build the selection combo box.
    String[] labelStrings = {
               ResResource.L_FIND_BY + " " + ResourceLabels.L_PersonID,
               ResResource.L_FIND_BY + " " + ResResource.L_NAME
                            };
    m_NameOrIDField = new RxTextField(32);
    m_NameOrIDField.setMaxLength(64);
    m_NameOrIDField.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_NameOrIDField.setAlignmentY(Component.TOP_ALIGNMENT  );

    // Enter searches assigned patients only when the Find button is hidden, so the keyboard never
    // runs a wider search than the visible buttons allow.
    Action actionFind = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        boolean assignedOnly = !m_ButtonFind.isVisible();
        onFind(assignedOnly);
      }
    };
    m_NameOrIDField.addActionListener(actionFind);
    RxTextField[] fields = {m_NameOrIDField};
    m_Fields = fields;

    m_SelectionCombo = new JComboBox(labelStrings);
    m_SelectionCombo.setEditable(false);
    // Fixing the maximum size to the preferred size keeps BoxLayout from stretching the combo
    // across the row.
    m_SelectionCombo.setMaximumSize(m_SelectionCombo.getPreferredSize());
    m_SelectionCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_SelectionCombo.setAlignmentY(Component.TOP_ALIGNMENT  );

    Action action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        selectionTypeChanged();
      }
    };
    // The listener is attached before the index is set, so restoring the saved mode below also
    // runs selectionTypeChanged once, colouring the field and writing the setting back.
    m_SelectionCombo.addActionListener(action);
    m_App.getLocalSettings();
    // Restores the last search mode from local setting 200, the same key that selectionTypeChanged
    // writes.
    m_SelectionCombo.setSelectedIndex(CLocalSettings.getIntVal(200,0));

    // Build the input panel.
    JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    inputPanel.add(m_SelectionCombo);
    inputPanel.add(PanelFactory.createFillerX());
    inputPanel.add(m_NameOrIDField);
    inputPanel.add(PanelFactory.createFillerX());
    m_DateOfBirthCombo    = new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true);
    m_DateOfBirthCombo.setMaximumSize(m_DateOfBirthCombo.getPreferredSize());

    // Button order comes from createButtons; index 4 is Refresh, and the glue added after it
    // pushes Add Patient and the buttons after it to the right end of the row.
    JButton buttons[] = createButtons();
    for (int n = 0; n < buttons.length; n++) {
      buttons[n].setAlignmentX(Component.LEFT_ALIGNMENT);
      buttons[n].setAlignmentY(Component.TOP_ALIGNMENT  );
      inputPanel.add(PanelFactory.createFillerX());
      inputPanel.add(buttons[n]);
      if( n == 4) {
        inputPanel.add(Box.createHorizontalGlue());
      }
    }
    int scrw   = UITools.getScreenSize(m_App.getMainFrame()).width;
    int panw = inputPanel.getPreferredSize().width;
    // If the single row is more than 44 pixels wider than the screen, the row is rebuilt with the
    // buttons split into two rows. Example: screen 1280 and preferred width 1400 give 1356 > 1280,
    // so the split is used.
    if(panw - 44 > scrw) {
        // Too wide for the screen: split the buttons into two rows.
        inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        inputPanel.add(m_SelectionCombo);
        inputPanel.add(PanelFactory.createFillerX());
        inputPanel.add(m_NameOrIDField);
        inputPanel.add(PanelFactory.createFillerX());
        JPanel buttonsPanel      = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel buttonsUpperPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel buttonsLowerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttonsPanel.setOpaque(false);
        buttonsUpperPanel.setOpaque(false);
        buttonsLowerPanel.setOpaque(false);
        buttonsPanel.add(buttonsUpperPanel);
        buttonsPanel.add(buttonsLowerPanel);
        inputPanel.add(buttonsPanel);
        for (int n = 0; n < buttons.length; n++) {
        // Indices 0 to 7 (Find through Add Virtual) go to the upper row with glue after Refresh; 8
        // to 10 go to the lower row, where the glue after index 9 pushes Inactivate to the right.
        if(n <= 7) {
                buttonsUpperPanel.add(PanelFactory.createFillerX());
                buttonsUpperPanel.add(buttons[n]);
                if( n == 4) {
                    buttonsUpperPanel.add(Box.createHorizontalGlue());
                }
            } else {
                buttonsLowerPanel.add(PanelFactory.createFillerX());
                buttonsLowerPanel.add(buttons[n]);
                if( n == 9) {
                    buttonsLowerPanel.add(Box.createHorizontalGlue());
                }
            }
        }
        inputPanel.revalidate();
        panw = inputPanel.getPreferredSize().width;
  }

    // A null cursor inherits the parent's cursor, so the wait cursor that onFind sets on this
    // panel also shows over these children; the table, scroll pane and table panel get the same
    // treatment below.
    inputPanel.setCursor(null);
    inputPanel.setBackground(LAFConstants.TAB_BLUE);
    add(inputPanel);
    revalidate();
    m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_TablePanel.setCursor(null);
    String[] columnHeaders = {ResourceLabels.L_PersonID,
                              ResourceLabels.L_LastName,
                              ResourceLabels.L_FirstName,
                              ResourceLabels.L_DateOfBirth,
                              ResResource.L_AGE,
                              ResourceLabels.L_Gender,
                              ResResource.L_PHONE_NUMBER,
                              ResResource.L_PROVIDER,
                              ResResource.L_TYPE,
                              ResResource.L_ASSIGNMENTS
                            };
    // The model starts with no rows; setTableData supplies them later from m_PatientList.
    TableModelPatient tableModel = new TableModelPatient(columnHeaders, null);
    m_PatientTable = new RxTable(tableModel);
    m_PatientTable.setCursor(null);
    final ImageIcon imsplash = ResBase.loadIcon("romexis_splash_black.png");
    // An ARGB buffer the size of the icon, reused on every paint to compose the icon with the row
    // stripes.
    final BufferedImage bi = new BufferedImage(imsplash.getIconWidth(),imsplash.getIconHeight(),BufferedImage.TYPE_INT_ARGB) ;
    final JScrollPane sp = new JScrollPane() {
        // Paints a faint splash image over the table, with striped rows.
        public void paint(Graphics g) {
            super.paint(g);
            Graphics2D g2 = (Graphics2D)g;
            Composite c = g2.getComposite();
            // The buffer is blended onto the painted table at 10 percent opacity, so the image
            // stays faint behind the rows.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .10f));
            Graphics2D gb = bi.createGraphics();
            // The icon is redrawn into the buffer each time, wiping the stripes from the previous
            // paint.
            imsplash.paintIcon(this, gb, 0, 0);
            // vp is the scroll offset plus 20, the y at which the buffer is drawn; tr is the row
            // at that point. Example: row height 16 and scroll offset 0 give vp = 20 and tr = 1.
            int vp = getViewport().getViewPosition().y;
            int rh = m_PatientTable.getRowHeight();
            vp += 20;
            int tr = vp / rh;
            Color c1 = new Color(255,255,85,165);
            gb.setColor(c1);
            // Rounds to an even-numbered row boundary: tr = 1 is odd, so ovp = 16 + 16 = 32; tr =
            // 2 would give 32 as well.
            int ovp = tr * rh + ((tr % 2 == 0 ) ? 0 : rh);
            int maxy = vp + imsplash.getIconHeight();
            // With SRC_ATOP at full alpha, the yellow stripes land only on the icon's
            // non-transparent pixels, so the stripes take the image's shape.
            gb.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f));
            // With a row height of 16 this needs a row count above (20 - 16) / 16, so any table
            // with at least one row gets stripes.
            if (m_PatientTable.getRowCount() * rh > 20 - rh) {
                // Steps two rows at a time so every other row is striped; rectangles that fall
                // past the buffer's bottom edge are clipped by the buffer.
                for (; ovp - vp < maxy; ovp += (rh * 2)) {
                    // The probe works out to table y = ovp - 14; for ovp = 32 it checks y = 18.
                    // Selected rows are left unstriped so the selection highlight shows through.
                    int row = m_PatientTable.rowAtPoint(new Point(0, (ovp - vp) + 6 + vp - 20));
                    if (row >= 0) {
                        if (!m_PatientTable.isRowSelected(row)) {
                            gb.fillRect(0, (ovp - vp) + 6, imsplash.getIconWidth(), rh);
                        }
                    }
                }
            }
            gb.dispose();
            // Centred horizontally in the scroll pane and drawn 20 pixels from its top.
            int xpos = (getWidth() - imsplash.getIconWidth()) / 2;
            g2.drawImage(bi, xpos, 20, null);
            // Restores the caller's composite so painting after this is not faded.
            g2.setComposite(c);
        }
    };
    // Matching the viewport to the table makes the empty area below the last row look like the
    // table.
    sp.getViewport().setBackground(m_PatientTable.getBackground());
    sp.getViewport().add(m_PatientTable);
    // Simple scroll mode repaints the whole viewport instead of copying pixels, so the overlay,
    // which depends on the scroll position, is redrawn at its new place on every scroll.
    sp.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    if (!UITools.isMac()) {
      // Outside macOS, each scroll step moves a third of a row.
      sp.getVerticalScrollBar().setUnitIncrement(m_PatientTable.getRowHeight() / 3);
    }
		sp.setCursor(null);
    // Stripes skip selected rows, so any selection change must repaint the overlay.
    m_PatientTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent lse) {
            sp.repaint();
        }
    });
    // Multiple selection serves Inactivate and Delete; single-row actions read getSelectedRow,
    // which gives the lowest selected index.
    m_PatientTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    m_TablePanel.add(sp);
    m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
    setBackground(LAFConstants.TAB_BLUE);
    MouseListener mouseListener = new MouseAdapter () {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click opens the patient just like the Select button.
        if (e.getClickCount() == 2) {
          onSelect();
        }
      }
    };
    m_PatientTable.addMouseListener(mouseListener);
    add(PanelFactory.createFillerY());
    add(m_TablePanel);

    // Column widths are derived from the table panel's preferred width at build time.
    tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

    setBorder(BorderFactory.createEmptyBorder(4,1,1,1));
  }
  /**
   * Returns 11 buttons in the order that create_GUI relies on for its glue positions (after
   * indices 4 and 9) and its row split (after index 7); the buttons gated by setUser are also
   * stored in fields.
   */
  private JButton[] createButtons() {
    Action actionFind = new AbstractAction(RxText.L_FIND) {
      public void actionPerformed(ActionEvent e) {
        boolean assignedOnly = false;
        // The Find button always searches all patients, whatever its own visibility.
        onFind(false);
      }
    };
    Action actionFindAssigned = new AbstractAction(ResResource.L_FIND_ASSIGNED) {
      public void actionPerformed(ActionEvent e) {
        boolean assignedOnly = true;
        // Find Assigned always restricts the results to the current user's patients.
        onFind(true);
      }
    };
    Action actionClear = new AbstractAction(RxText.L_CLEAR) {
      public void actionPerformed(ActionEvent e) {
        onClear();
      }
    };
    Action actionRefresh = new AbstractAction(RxText.L_REFRESH) {
      public void actionPerformed(ActionEvent e) {
        onRefresh();
      }
    };
    Action actionSelect = new AbstractAction(RxText.L_SELECT) {
      public void actionPerformed(ActionEvent e) {
        onSelect();
      }
    };
    Action actionAddPatient = new AbstractAction(ResResource.L_ADD_PATIENT) {
      public void actionPerformed(ActionEvent e) {
        onAddPatient();
      }
    };
    Action actionEditPatient = new AbstractAction(ResResource.L_EDIT_PATIENT) {
      public void actionPerformed(ActionEvent e) {
        onEditPatient();
      }
    };
    Action actionAddTemplate = new AbstractAction(ResResource.L_ADD_TEMPLATE) {
      public void actionPerformed(ActionEvent e) {
        onAddTemplate();
      }
    };
    Action actionAddVirtual = new AbstractAction(ResResource.L_ADD_VIRTUAL) {
      public void actionPerformed(ActionEvent e) {
        onAddVirtual();
      }
    };
    Action actionAssign = new AbstractAction(ResResource.L_ASSIGN_PATIENT) {
      public void actionPerformed(ActionEvent e) {
        onAssignPatient();
      }
    };
    Action actionAssignments = new AbstractAction(ResResource.L_ASSIGNMENTS) {
      public void actionPerformed(ActionEvent e) {
        onViewAssignments();
      }
    };
    Action actionInactivate = new AbstractAction(RxText.L_INACTIVATE) {
      public void actionPerformed(ActionEvent e) {
        onInactivate(false);
      }
    };
    Action actionDelete = new AbstractAction(RxText.L_DELETE) {
      public void actionPerformed(ActionEvent e) {
        onInactivate(true);
      }
    };


    m_ButtonFind   = new JButton(actionFind);
    m_ButtonFindAssigned = new JButton(actionFindAssigned);
    JButton m_ButtonClear   = new JButton(actionClear);
    JButton m_ButtonRefresh = new JButton(actionRefresh);
    m_ButtonSelect       = new JButton(actionSelect);
    m_ButtonAddPatient   = new JButton(actionAddPatient);
    m_ButtonAddTemplate  = new JButton(actionAddTemplate);
    m_ButtonAddVirtual   = new JButton(actionAddVirtual);
    m_ButtonAssign       = new JButton(actionAssign);
    m_ButtonAssignments  = new JButton(actionAssignments);
    m_ButtonInactivate   = new JButton(actionInactivate);
    m_ButtonDelete      = new JButton(actionDelete);

    JButton[] buttons = new JButton[] {m_ButtonFind,
                                       m_ButtonFindAssigned,
                                       m_ButtonSelect,
                                       m_ButtonClear,
                                       m_ButtonRefresh,
                                       m_ButtonAddPatient,
                                       m_ButtonAddTemplate,
                                       m_ButtonAddVirtual,
                                       m_ButtonAssign,
                                       m_ButtonAssignments,
                                       m_ButtonInactivate
                                      };
    return buttons;
  }
//</editor-fold>

/* ======================================================================== */
//<editor-fold desc="gui utilities">

private void selectionTypeChanged() {
  int   index    = m_SelectionCombo.getSelectedIndex();

  if (index == 0) {
    m_NameOrIDField   .setBackground(LIGHT_GRAY);
  }
  else if (index == 1) {
    m_NameOrIDField   .setBackground(LIGHT_BLUE);
  }

  // Save the local setting (whether searching by ID or by name);
  LocalSetting  newSetting = new LocalSetting();
  newSetting.setIntValue(index);
  try {
    DbTools.updateSetting(   m_App.getBaseProxy(),
                        m_App.getLocalSettings(),
                        200,
                        m_App.getClientWorkstation().getDeviceID(),
                        newSetting);
   }
    catch (Throwable e) {
      // A failed save is only printed; the mode change still takes effect for this session.
      e.printStackTrace(System.out); // unexpected.
    }

}
/**
 * Puts the search text into one ID field of person, chosen by setting 52: 2 parses the trimmed
 * text as a number into personID ("  42 " becomes 42, "A42" returns null); 1 stores the raw text
 * as otherID; any other value stores it as externalID.
 */
static Person getPersonWithID(Person person, String text) {
  int pidUsage =  RxSettings.getGN(52, 0);
  if (pidUsage == 2) {
    int id  = 0;
    try {
      id = Integer.parseInt(text.trim());
    }
    catch (NumberFormatException e) {
      return null;
    }
    person.setPersonID(id);
  }
  else {
    if (pidUsage == 1) {
      person.setOtherID(text);
    }
    else { // a string
      person.setExternalID(text);
    }
  }
  return person;
}
/**
 * Splits "Last, First" into the two name fields. "Smith,  John" gives last "Smith" and first
 * "John", since the loop skips every character up to and including space. "Smith," leaves first
 * unset, and ",John" (comma at index 0) becomes a last name of ",John".
 */
static Person getPersonWithName(Person person, String text) {
  int len = text.length();
  int idx =  text.indexOf(',');
  if (idx > 0) {
    person.setLastName(text.substring(0,idx));
    ++idx;
    while (idx < len) {
      if (text.charAt(idx) > ' ') {
        break;
      }
      ++idx;
    }
    if (idx < len) {
      person.setFirstName(text.substring(idx,len));
    }
  }
  else {
    person.setLastName(text);
  }
  text = person.getLastName();
  if (text != null) {
    if (text.length() > 0) {
      // Each apostrophe is doubled, as in SQL string quoting: "O'Neil" becomes "O''Neil"; onFind
      // undoes this before building its regular expressions.
      text = text.replaceAll("[']", "''");
      person.setLastName(text);
    }
  }
  text = person.getFirstName();
  if (text != null) {
    if (text.length() > 0) {
      text = text.replaceAll("[']", "''");
      person.setFirstName(text);
    }
  }
  
  return person;
}
/**
 * Maps the lowest selected row to m_PatientList, relying on the table rows being in the same order
 * as the list. With no usable row it shows a prompt anchored on source and returns null, and each
 * caller simply stops.
 */
private CPatient getSelectedPatient(Component source) {
  int   nIndex = m_PatientTable.getSelectedRow();
  if (nIndex >= 0) {
    if (m_PatientList != null) {
      CPatient cpatient = m_PatientList.get(nIndex);
      if (cpatient != null) {
        return cpatient;
      }
    }
  }
  JOptionPane.showMessageDialog(source, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
  return null;
}
/**
 * Collects the patient of every selected row; it never returns null, and an empty result also
 * shows the selection prompt.
 */
private LinkedList<CPatient> getSelectedPatients(Component source) {
  LinkedList<CPatient> list = new LinkedList<CPatient>();
  int[] rows = m_PatientTable.getSelectedRows();
  for (int nIndex : rows) {
    if (nIndex >= 0) {
      if (m_PatientList != null) {
        CPatient cpatient = m_PatientList.get(nIndex);
        if (cpatient != null) {
          list.add(cpatient);
        }
      }
    }
  }
  if(list.isEmpty()) {
    JOptionPane.showMessageDialog(source, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
  }
  return list;
}
/**
 * Fetches the user list only when the cache is empty, so repeated calls cost one server round trip
 * until the cache is dropped.
 */
private void getUsers() {
  if(m_CUsers == null) {
    boolean getFromServer = true;
    m_CUsers = m_App.getUserList(getFromServer);
  }
}
/**
 * Linear search of the cached users by person ID; returns null when the cache is empty or no user
 * matches.
 */
private CUser getCUser(int personID) {
  if(m_CUsers != null) {
    for(CUser cuser : m_CUsers) {
      if(cuser.getPersonID() == personID) {
        return cuser;
      }
    }
  }
  return null;
}
/**
 * Pairs each assignment with its provider's person; assignments whose provider is not among the
 * cached users are dropped, so the result can be shorter than the input, or empty when the cache
 * is null.
 */
private ArrayList<CAssignment> getCAssignments(CPatient cpatient,
                                               LinkedList<Assignment> assignments) {
  ArrayList<CAssignment> cassignments = new ArrayList<CAssignment>(assignments.size());
  for(Assignment assignment : assignments) {
    CUser cuser = getCUser(assignment.getProviderID());
    if(cuser != null) {
      CAssignment cassignment = new CAssignment(assignment, cpatient, cuser.getCPerson());
      cassignments.add(cassignment);
    }
  }
  return cassignments;
}
/**
 * Returns the ID field selected by setting 52 as text, or null when it is not set.
 */
static String getIDText(Person person) {
  int pidUsage = RxSettings.getGN(52, 0);
  if (pidUsage == 2) {
    // A personID of 0 counts as unset and yields null.
    return person.getPersonID() != 0 ? String.valueOf(person.getPersonID()) : null;
  }
  return pidUsage == 1 ? person.getOtherID() : person.getExternalID();
}

//</editor-fold>

  /********************************************************************************************************/
  //<editor-fold desc="base class callbacks">
  protected void onOK() {
  }
  protected void onCancel() {
  }
//</editor-fold>

  /********************************************************************************************************/
  //<editor-fold desc="action callbacks">



  protected void onRefresh() {

    try {
      m_CUser = m_ResourceProxy.getCUser(m_CUser.getUser());

    }
    catch(Exception ex) {
      RxLogWriter.writeLogMsg("PatientSelectionPanel: onRefresh: ", ex);
    }
    m_CUsers = null;
    getUsers();
    JOptionPane.showMessageDialog(this, ResResource.MSG_REFRESH_DONE, ResResource.L_REFRESH_DONE, JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Resets the table and empties the fields.
   */
  protected void onClear() {
    if (m_PatientTable != null) {
      m_PatientTable.resetTable();
    }
    clearFields();
    revalidate();
  }
  //</editor-fold>

  /********************************************************************************************************/
  //<editor-fold desc="Implementations">


  protected void onFind(boolean assignedOnly) {
    boolean found   = false;
    boolean findall = false;
    String  title   = "Find Patients";
    // Setting 54 equal to 1 asks for confirmation before fetching every patient.
    boolean warnForSelectAll = RxSettings.getGN(54, 0) == 1;
    String text    = m_NameOrIDField.getText();

    if (text == null || text.length() == 0 || text.equals("%")|| text.equals("*") ) {
      if (!assignedOnly) {
        if (warnForSelectAll) {
          String msg = ResResource.MSG_FETCH_ALL;
          int opt = JOptionPane.showConfirmDialog( this, msg, title, JOptionPane.YES_NO_OPTION,
                                                                     JOptionPane.QUESTION_MESSAGE);
          if (opt != JOptionPane.YES_OPTION) {
            return;
          }
        }
        findall = true;
        text = "%";
      }
      else {
        // A null text sends assigned-only searches to the assignment path further down instead of
        // a pattern search.
        text = null;
      }
    }

    int   index    = m_SelectionCombo  .getSelectedIndex();
    Person person = new Person();
    setCursor(UITools.WAIT_CURSOR);
    m_PatientTable.setTableData(null);
    repaint(0L); // Update the window now so the cleared table is visible immediately.
    if(text != null) {
      // Each "*" becomes the SQL wildcard "%", so "Sm*" is sent as "Sm%"; a bare "%" leaves the
      // person empty so nothing is filtered.
      text = text.replaceAll("[*]", "%");
      if(text.equals("%") == false) {
        if (index == IDX_ID) {
          person = getPersonWithID(person, text);
         }
         else {
          person = getPersonWithName(person, text);
        }
      }
      try {
        // ID searches are always case-sensitive; a name search becomes case-sensitive when either
        // name holds a character above 255, such as any Cyrillic letter.
        boolean caseSensitive = index == IDX_ID;
        if(caseSensitive == false) {
          // If the search string has characters above U+00FF, do a case-sensitive search.
          if(person.getLastName() != null || person.getFirstName() != null) {
            String s = person.getLastName();
            if(s != null) {
              for(int i=0; i<s.length(); i++) {
                char c = s.charAt(i);
                if(c > 255) {
                  caseSensitive = true;
                  break;
                }
              }
            }
            s = person.getFirstName();
            if(caseSensitive == false && s != null) {
              for(int i=0; i<s.length(); i++) {
                char c = s.charAt(i);
                if(c > 255) {
                  caseSensitive = true;
                  break;
                }
              }
            }
            
          }
        }
        String szDBPathName = null;
        boolean isFirebird = false;
        try {
            // A non-null path marks the isFirebird case; an exception here leaves it false and the
            // server-side search is used.
            szDBPathName = m_ResourceProxy.getFirebirdDBInfo();
            if(szDBPathName != null) {
                isFirebird = true;
            }
        } catch(Exception e) {
            
        }

        // The server filters only for a specific search outside the isFirebird case; otherwise
        // every patient is fetched, and in the isFirebird case the list is narrowed locally below.
        if (!findall && !isFirebird)
          m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null);
        else {
          // Fetch all patients; on Firebird the list is filtered below.
          m_PatientList = m_ResourceProxy.getCPatients();
        }
        // When nothing is found and a last name was given, the search is retried as a prefix:
        // "Smith" becomes "Smith%%". ID-only searches get no retry.
        if (m_PatientList == null || m_PatientList.isEmpty()) {
          // Retry with a trailing wildcard on the last name.
          String strLastName = person.getLastName();
          if (strLastName != null && strLastName.length() > 0) {
            strLastName = strLastName+"%%";
            person.setLastName(strLastName);
            m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null);
          }
        }
        if (m_PatientList != null && !m_PatientList.isEmpty()) {
          if (m_PatientTable != null) {
            String strPatternLast = person.getLastName();
            String strPatternFirst = person.getFirstName();
            String strPatternID    = getIDText(person);
            // Name filter: each pattern has its doubled apostrophes restored and is turned into a
            // case-insensitive Unicode regular expression by StrTools.makeRegExp; find() accepts
            // any match that expression allows. When both names are given, both must match.
            if (isFirebird && (strPatternLast != null || strPatternFirst!=null) && index != IDX_ID)    {
              // Remove entries which do not match the search criteria.
              String strRegExpLast = null;
              Pattern patternLast = null;
              String strRegExpFirst = null;
              Pattern patternFirst = null;
              
              if (strPatternLast != null) {
                // set up regexpr and compiled regexpr
                strRegExpLast = StrTools.makeRegExp(strPatternLast.replace("''", "'"));
                patternLast = Pattern.compile(strRegExpLast, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
              }
              if (strPatternFirst != null) {
                // set up regexpr and compiled regexpr
                strRegExpFirst = StrTools.makeRegExp(strPatternFirst.replace("''", "'"));
                patternFirst = Pattern.compile(strRegExpFirst, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

              }
              // bFound stays false until a pattern matches, and the enclosing test guarantees at
              // least one pattern exists, so a patient is added only after every given pattern has
              // matched.
              AbstractList<CPatient> newPatList = new LinkedList<CPatient>();
              boolean bFound = false;
              // now parse results against the regexprs, if successful add to new list
              for (CPatient cpatient : m_PatientList) {
                // get LastName / FirstName, apply regexpr
                // if found, add to result list
                Person test = cpatient.getPerson();
                if (patternLast != null) {
                  bFound = false;
                  Matcher matcherLast = patternLast.matcher(test.getLastName());
                  if (matcherLast.find() == true) {
                    bFound = true; // lastname matches - is ok, proceed
                  }
                  else {
                    continue; // no match for lastname, no add to list
                  }
                }
                if (patternFirst != null) {
                  bFound = false;
                  Matcher matcherFirst = patternFirst.matcher(test.getFirstName());
                  if (matcherFirst.find() == true) {
                    bFound = true; // firstname matches - is ok, proceed
                  }
                  else {
                    continue; // no match for firstname, no add to list
                  }
                }
                // only reachable, if both firstname / lastname match (can be only one if the other one is NULL !)
                if (bFound == true) {
                  newPatList.add(cpatient);
                }
              }
              m_PatientList = newPatList;
            } // if (strPatternLast != null || strPatternFirst!=null)
              else if (isFirebird && strPatternID != null && index == IDX_ID)    {
              // User searched by ID
              // Remove entries which do not match the search criteria.
              String strRegExpID = null;
              Pattern patternID = null;
              strRegExpID = StrTools.makeRegExp(strPatternID);
              patternID = Pattern.compile(strRegExpID, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
              AbstractList<CPatient> newPatList = new LinkedList<CPatient>();
              boolean bFound = false;
              // now parse results against ONE regexpr, if successful add to new list
              for (CPatient cpatient : m_PatientList) {
                // get ID , apply regexpr
                // if found, add to result list
                Person test = cpatient.getPerson();
                if (patternID != null) {
                  bFound = false;
                  String testID = getIDText(test);
                  Matcher matcherLast = patternID.matcher(testID != null ? testID : "");
                  if (matcherLast.find() == true) {
                    bFound = true; // ID matches - is ok, proceed
                  }
                  else {
                    continue; // no match for ID, no add to list
                  }
                }
                // only reachable, if the ID matches
                if (bFound == true) {
                  newPatList.add(cpatient);
                }
              }
              m_PatientList = newPatList;
            } // if (strPatternID != null) 
            // Assigned-only results are narrowed for the current user by ResTools.removeNotOwned
            // before the providers are attached.
            if (assignedOnly) {
              ResTools.removeNotOwned(m_CUser, m_PatientList);
            }
            // The user cache must be filled before providers can be matched to patients.
            getUsers();
            ResTools.setProvidersToPatients(m_PatientList, m_CUsers);
            m_PatientTable.setTableData(m_PatientList);
            found = true;
          }
        }
      }
      catch (Throwable e) {
        setCursor(null);
        RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);
        String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
        JOptionPane.showMessageDialog(this,strMsg,
                                      RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    else if(assignedOnly){
      // The assigned-only path with an empty search: the patients come from the current user's own
      // assignments, and having none counts as not found.
      LinkedList<Assignment> assignments = m_CUser.getAssignments();
      if(assignments != null && !assignments.isEmpty()) {
        try {
          m_PatientList = m_ResourceProxy.selectAssignedPatients(assignments);
        }
        catch (Exception e) {
          setCursor(null);
          RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);
          String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
          JOptionPane.showMessageDialog(this,strMsg,
                                        RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (m_PatientList != null && !m_PatientList.isEmpty()) {
          if (m_PatientTable != null) {
            getUsers();
            ResTools.setProvidersToPatients(m_PatientList, m_CUsers);
            m_PatientTable.setTableData(m_PatientList);
            found = true;
          }
        }
      }
    }
    // Both a fruitless search and an empty assignment list end in this warning.
    if (!found) {
      JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.MSG_NO_PATIENTS_FOUND,
                                    "Find Patients", JOptionPane.WARNING_MESSAGE);
    }
    setCursor(null);
    repaint();
  }
  /**
   * Opens the lowest selected patient with an access reason: the patient's own reason if positive;
   * otherwise 1 when the record was never updated (0) or was updated today; otherwise 5.
   */
  protected void onSelect() {
    CPatient cpatient = getSelectedPatient(m_ButtonSelect);
    if (cpatient == null) {
      return;
    }
    int accessReason = 0;
    int updated = cpatient.getPerson().getUpdatedDate();
    RxDateTime dateTime = RxTimeTools.getRxDateTime();
    if(cpatient.getAccessReason() > 0) {
      accessReason = cpatient.getAccessReason();
    }
    else if(updated == 0 || updated == dateTime.m_Date) {
      accessReason = 1;
    }
    else {
      accessReason = 5;
    }
    // With setting 53 equal to 1 the user confirms or changes the reason, and cancelling aborts
    // the open.
    if (RxSettings.getGN(53, 0) == 1) {
      AccessReasonDlg reasonDlg = new AccessReasonDlg(m_App.getMainFrame(), m_ButtonFind, accessReason);
      reasonDlg.setVisible(true);
      if (reasonDlg.getReturnValue() != JOptionPane.OK_OPTION) {
        return;
      }
      cpatient.setAccessReason(reasonDlg.getReason());
    }
    else {
      cpatient.setAccessReason(accessReason);
    }
    // The wait cursor covers the main frame while the patient becomes active and the files service
    // is told.
    m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    m_App.setActivePatient(cpatient);
    m_FilesService.patientSelected();
    m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
  protected void onAddPatient() {
    // Empties the fields before handing off to the files service.
    clearFields();
    m_FilesService.addPatient();
  }
  protected void onEditPatient() {
    // Edits the lowest selected patient, doing nothing after the prompt when no row is selected.
    CPatient cpatient = getSelectedPatient(m_ButtonSelect);
    if (cpatient != null) {
      m_FilesService.editPatient(cpatient);
    }
  }
  protected void onAddTemplate() {
    m_FilesService.addTemplatePatient();
  }
  /**
   * Needs a selected patient of person type 1, the type that onAssignPatient rejects as a
   * template. Option 0 makes a single virtual patient; option 1 makes one per chosen provider;
   * cancelling or closing does nothing. Every one of these returns without the warning below.
   */
  protected void onAddVirtual() {
    int   nIndex = m_PatientTable.getSelectedRow();
    if(nIndex >= 0 && m_PatientList != null) {
      CPatient cpatient = m_PatientList.get(nIndex);
      if(cpatient != null && cpatient.isPersonType(1)) {

        Object[] selections = {ResResource.L_CREATE_VIRTUAL_SINGLE, ResResource.L_CREATE_VIRTUAL_MULTIPLE, RxText.L_CANCEL };
        int sel = JOptionPane.showOptionDialog(this, null, ResResource.L_CREATE_VIRTUAL_PATIENT,
                                               JOptionPane.YES_NO_CANCEL_OPTION,
                                               JOptionPane.QUESTION_MESSAGE,null,selections,selections[0]);
        if(sel == 1) {
            String title = ResResource.MSG_CREATE_VIRTUAL_PATIENT + " " + cpatient.getName(RxSettings.getGN(51, 0));
            AssignmentDlg assignmentDlg =
                       new AssignmentDlg(m_App.getMainFrame(),m_ButtonAssign,m_ResourceProxy,cpatient, true, m_CUsers, m_CUser,title, true);
            assignmentDlg.setVisible(true);
            if(assignmentDlg.getResult() == JOptionPane.OK_OPTION) {
              int count = 0;

              // The rows index the dialog's m_Providers list, which links each row to a provider.
              int[] selectedRows = assignmentDlg.m_ProviderTable.getSelectedRows();

              if(selectedRows == null|| selectedRows.length == 0) {
                JOptionPane.showMessageDialog(this, null, ResResource.MSG_SELECT_PROVIDER,
                                              JOptionPane.INFORMATION_MESSAGE);
              }
              else {
                // Create one virtual patient per selected provider.
                for(int row : selectedRows ) {
                  CPerson user = assignmentDlg.m_Providers.get(row);
                  // count pads to three digits: row 0 gets "000" and row 12 "012"; the ID becomes
                  // the group seed plus this suffix, and the names get the same suffix unless the
                  // provider is included.
                  String add = String.format("%03d", count);
                  String sid = assignmentDlg.m_GroupSeed.getText() + add;
                  String firstname = cpatient.getFirstName().trim() + add;
                  String lastname = cpatient.getLastName().trim() + add;
                  // With the provider included, the last name is the template's full name and the
                  // first name is the provider's name.
                  if(assignmentDlg.m_IncludeProvider.isSelected()) {
                    lastname = cpatient.getName(RxSettings.getGN(51, 0));
                    firstname = user.getName(RxSettings.getGN(51, 0));
                  }
                  // An existing person with this ID is skipped with a log entry; count still
                  // advances, so suffixes stay tied to the row position.
                  LinkedList<Person> p = ResTools.findPersonByID(m_ResourceProxy,sid);
                  if(p != null && !p.isEmpty()) {
                    RxLogWriter.writeLogMsg("PatientSelectionPanel.onAddVirtual:patient already exists with id:" + sid);
                  }
                  else {
                    Person person = new Person();
                    int pidUsage =  RxSettings.getGN(52, 0);
                    // Under setting 52 equal to 2 the ID must be numeric; an unparseable seed is
                    // logged and ID 0 is used. Otherwise the same text goes into both other and
                    // external ID.
                    if (pidUsage == 2) {
                      int id  = 0;
                      try {
                        id = Integer.parseInt(sid.trim());
                      }
                      catch (NumberFormatException e) {
                        RxLogWriter.writeLogMsg("PatientSelectionPanel: onAddVirtual: invalid parameter: sid = " + sid, e);
                      }
                      person.setPersonID(id);
                    }
                    else {
                      person.setOtherID(sid);
                      person.setExternalID(sid);
                    }

                    person.setFirstName(firstname);
                    person.setLastName(lastname);
                    System.out.println("PatientSelectionPanel:onAddVirtual:creating virtual patient:" + sid + ":" + firstname + ":" + lastname);
                    CPatient virtual = m_FilesService.addVirtualPatient(cpatient,person);
                    if(virtual != null) {
                      // Links the new virtual patient to its provider as primary, ending on the
                      // dialog's end date, unless that pair already has an assignment.
                      Assignment assignment = new Assignment();
                      assignment.setPatientID(virtual.getPersonID());
                      assignment.setProviderID(user.getPersonID());
                      LinkedList<Assignment> assignments = null;
                      try {
                        assignments = m_ResourceProxy.selectAssignments(assignment);
                      }
                      catch (Throwable e) {
                        RxLogWriter.writeLogMsg("PatientSelectionPanel: onAddVirtual: selectAssignments: ", e);
                      }
                      if (assignments != null && !assignments.isEmpty()) {
                        RxLogWriter.writeLogMsg("PatientSelectionPanel.onAddVirtual:patient already assigned");
                      }
                      else {
                        assignment.setEndDate(assignmentDlg.m_ComboEndDate.getDateInt());
                        assignment.setUpdatedBy(m_CUser.getPersonID());
                        assignment.setIsPrimary(1);
                        Assignment ass = null;
                        try {
                          ass = m_ResourceProxy.insertAssignment(assignment);
                        }
                        catch (Exception ex) {
                          RxLogWriter.writeLogMsg("PatientSelectionPanel: onAddVirtual: insertAssignment: ", ex);
                        }
                      }
                    }
                    else {
                      RxLogWriter.writeLogMsg("PatientSelectionPanel:onAddVirtual:error adding virtual patient:" + sid);
                    }
                  }
                  count++;
                }
                // Reloads the current user and the user cache so the new assignments are known,
                // and shows the refresh confirmation.
                onRefresh();
              }
            }
          }
          if(sel == 0) {
            System.out.println("PatientSelectionPanel:onAddVirtual:template patient id:" + cpatient.getPersonID());
            m_FilesService.addVirtualPatient(cpatient);
          }
          return;
        }

      }
    JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.E_TEMPLATE_NOT_SELECTED,
        ResResource.L_ADD_VIRTUAL, JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Assigns the selected patient to a provider. Type 1 patients are refused. If a provider already
   * exists, option 0 replaces the primary, option 1 adds a secondary, and anything else cancels;
   * with no provider the new assignment is primary.
   */
  protected void onAssignPatient() {
    CPatient cpatient = getSelectedPatient(m_ButtonAssign);
    int selrow = m_PatientTable.getSelectedRow(); 
    if (cpatient != null) {
      if (cpatient.isPersonType(1)) {
        JOptionPane.showMessageDialog(m_ButtonAssign, ResResource.E_ASSIGN_TEMPLATE_PATIENT,
                                      ResResource.L_ASSIGN_PATIENT, JOptionPane.WARNING_MESSAGE);
        return;
      }
      if(m_CUsers == null) {
        getUsers();
      }
      boolean isPrimary = true;
      if(cpatient.getProvider() != null) {
        String[] options = {ResResource.L_ASSIGNMENT_REPLACE_PRIMARY, ResResource.L_ASSIGNMENT_SECONDARY, RxText.L_CANCEL};
        int ret = JOptionPane.showOptionDialog(m_ButtonAssign, ResResource.MSG_PRIMARY_ASSIGNMENT_EXISTS,
                  ResResource.L_REG_ASSIGNMENT, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                  options, options[1]);
        if (ret == 0) {        
          isPrimary = true;
        }
        else if(ret == 1) {
          isPrimary = false;
        }
        else {
          return;           
        }             
      }
     
      String title = ResResource.L_ASSIGN_PATIENT + " " + cpatient.getName(RxSettings.getGN(51, 0));
      AssignmentDlg assignmentDlg =
                 new AssignmentDlg(m_App.getMainFrame(),m_ButtonAssign,m_ResourceProxy,cpatient, isPrimary, m_CUsers, m_CUser,title, false);
      assignmentDlg.setVisible(true);
      // After the dialog the table redraws and the row captured before the dialog is selected
      // again.
      m_PatientTable.onTableChanged();
      m_PatientTable.setRowSelectionInterval(selrow, selrow);
    }
  }

  /**
   * Lists the selected patient's assignments from the server. Assignments whose provider is not in
   * the user cache are dropped by getCAssignments, so a patient whose only providers are unknown
   * shows the no-assignments message.
   */
  protected void onViewAssignments() {
    CPatient cpatient = getSelectedPatient(m_ButtonAssign);
    if (cpatient != null) {
      if (cpatient.isPersonType(1)) {
        JOptionPane.showMessageDialog(m_ButtonAssignments, ResResource.E_ASSIGN_TEMPLATE_PATIENT,
                                      ResResource.L_ASSIGNMENTS, JOptionPane.WARNING_MESSAGE);
        return;
      }
      if(m_CUsers == null) {
        getUsers();
      }

      LinkedList<Assignment> assignments = null;
      ArrayList<CAssignment> cassignments = null;
      try {
        Assignment assignment = new Assignment();
        assignment.setPatientID(cpatient.getPersonID());
        assignments = m_ResourceProxy.selectAssignments(assignment);
        cassignments = getCAssignments(cpatient,assignments);
      }
      catch (Exception e) {
        JOptionPane.showMessageDialog(m_ButtonAssignments, ResResource.ERR_FAILED_TO_GET_ASSIGNMENTS + "\n" + e,
        RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return;
      }
      int numAss = cassignments.size();
      if (numAss == 0) {
        JOptionPane.showMessageDialog(m_ButtonAssignments, ResResource.MSG_NO_ASSIGNMENTS,
                                      ResResource.L_ASSIGNMENTS, JOptionPane.WARNING_MESSAGE);
        return;
      }

      AssignmentViewDlg assignmentsDlg =
                 new AssignmentViewDlg(m_App.getMainFrame(),m_ButtonAssign,m_ResourceProxy,cpatient,cassignments);
      assignmentsDlg.setVisible(true);
    }
  }
  /**
   * Marks each selected patient's patient attribute with status 3 for delete or 5 for inactivate,
   * then removes that person's assignments. Both changes happen per patient, so an earlier patient
   * stays changed if a later one fails.
   */
  protected void onInactivate(boolean delete) {
    LinkedList<CPatient>  cpatients = getSelectedPatients(m_ButtonAssign);
    if(cpatients == null || cpatients.isEmpty()) {
      return;
    }
    String msg = "";
    // One patient is named in the prompt; several are counted, for example "3 patients?".
    if(cpatients.size()== 1) {
      String name = cpatients.getFirst().getName(RxSettings.getGN(51, 0));
              msg = (delete ? RxText.L_DELETE : RxText.L_INACTIVATE) + "   " + name + "?";
    }
    else {
      msg = (delete ? RxText.L_DELETE : RxText.L_INACTIVATE) + "   " + cpatients.size() + " patients?";
    }
    int opt = JOptionPane.showConfirmDialog( this, msg, delete ? RxText.L_DELETE : RxText.L_INACTIVATE,
                                                             JOptionPane.YES_NO_OPTION,
                                                             JOptionPane.QUESTION_MESSAGE);
    if (opt != JOptionPane.YES_OPTION) {
      return;
    }
    for(CPatient cpatient : cpatients) {
      // A patient without the patient attribute stops the loop; the patients before it keep their
      // changes.
      PersonAttrib attrib = cpatient.getAttrib(CPerson.AT_IS_PATIENT);
      if (attrib == null) {
        String name = cpatient.getName(RxSettings.getGN(51, 0));
        System.out.println("Error: person is not marked as a patient\n" + name);
        break;
      }
      // The server receives both the old and the new attribute; the updater is recorded only when
      // a current user is set.
      PersonAttrib newAttrib = new PersonAttrib(attrib);
      if(delete) {
        newAttrib.setStatus(3);
      }
      else {
        newAttrib.setStatus(5);
      }
      if (m_CUser != null) {
        newAttrib.setUpdatedBy(m_CUser.getPersonID());
      }
      try {
        m_ResourceProxy.updatePersonAttrib(attrib, newAttrib);
        m_ResourceProxy.deletePatientsAssignments(attrib.getPersonID());
      }
      catch (Exception e) {
        String strCaption = ResResource.E_UPDATE_PATIENT;
        String strMsg = strCaption + "\n" + e;
        RxLogWriter.writeLogMsg(strMsg, true);
        e.printStackTrace();
        strMsg  = strCaption + "\n\n" + e.getMessage();
        JOptionPane.showMessageDialog(this,strMsg,strCaption, JOptionPane.ERROR_MESSAGE);
        // A failure stops the loop; patients already handled are updated on the server, and the
        // table is refreshed from the reduced list.
        break;
      }
      m_PatientList.remove(cpatient); // updates the list, not the table!!!
    }
    // The table is rebuilt from the shrunken list, or cleared through onClear when nothing is
    // left.
    if(m_PatientList.isEmpty()) {
        onClear();
    }
    else {
      m_PatientTable.setTableData(m_PatientList);
    }
    repaint();
  }
//</editor-fold>
}
