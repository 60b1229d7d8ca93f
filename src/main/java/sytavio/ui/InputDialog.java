/*
 * Builds and runs a dialog that collects the extra input a dental menu item needs before it
 * becomes a note. That input can be attributes, a material with lot info, a numeric value with an
 * on-screen keypad, root canal selections, an attached file or free text. The static getInput
 * overloads title the dialog from the item's description and show it modally, then copy the
 * collected values into the item once setVisible returns. getNonModalInput shows it non-modally
 * and records it in static fields; onOK then copies the values, replays the notes and restores
 * menu focus, and closeNonModal can dispose it. Static fields carry the last accepted material and
 * lot text into the next dialog so they come up preselected.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeType;
import sytavio.enums.LociType;
import sytavio.enums.MaterialGroupType;
import sytavio.enums.NumericInputType;
import sytavio.materials.AMaterial;
import sytavio.materials.MaterialsMgr;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

import solmetra.types.CUser;

/**
 * Instances are created only through the static getInput and getNonModalInput methods, because
 * every constructor is private; each call builds a fresh dialog whose panels depend on the menu
 * item passed in.
 */
public class InputDialog extends RxDialog {
    /**
     * Shared by every dialog: set to the chosen material when an accepted item has a material,
     * cleared when it has none, and matched by equals in createMaterialEntry to preselect the list
     * row.
     */
    private static AMaterial m_PreviousMaterial;
    /**
     * Lot/batch text of the last accepted material entry; getInput copies it into the new lot
     * field only when this dialog actually built one.
     */
    private static String m_PreviousLotInfoText;
    private JTextArea m_TextText;
    private JTextField m_MaterialLotInfoText;
    private JTextField m_NumberText;
    private AMaterial m_Material;
    /**
     * True only after onOK ran with the OK button enabled, or when getInput found the item needs
     * no input; getInput resets it to false before building anything.
     */
    private boolean m_Result;
    private JCheckBox m_AlertCheckBox;
    private LociType m_LociType = LociType.NONE;
    private DentalRecord m_DR;
    private AttributeInputPanel m_AttributeInputPanel;
    private JComponent m_Parent;
    /**
     * True while a consultation must be approved on OK; the Save Unapproved button clears it
     * before calling onOK so the approval step is skipped.
     */
    boolean m_Consult = false;
    /**
     * Decides where results go: on a modal run getInput copies them after setVisible returns, on a
     * non-modal run onOK writes them straight into m_MenuViewItem.
     */
    boolean m_Modal;
    /**
     * Set only by getNonModalInput, before getInput runs; the non-modal branch of onOK and
     * onCancel dereference it, so those paths depend on that order.
     */
    private MenuViewItem m_MenuViewItem;
    /**
     * Static holder for the user returned by the approval dialog; onOK resets it to null first, so
     * it stays null unless a consultation was approved in that same call.
     */
    public static CUser user;

    public void setParent(final JComponent p) {
        this.m_Parent = p;
    }

    /**
     * Accepts the dialog: first an optional approval gate, then, only if the OK button is enabled,
     * the result is marked true and on non-modal runs pushed into the menu item. A disabled OK
     * button, reachable through the Enter bindings that call onOK directly, closes the dialog with
     * m_Result false. Either way the dialog is hidden and the non-modal flag cleared.
     */
    @Override
    public void onOK() {
        InputDialog.user = null;
        // Approval is only asked for outside standalone mode; if no user comes back, or the user
        // lacks permission 100, the method returns early and the dialog stays open so the user can
        // retry or cancel.
        if (this.m_Consult) {
            if (!this.m_DR.inStandAloneMode()) {
                final String ht = "Authorize Approval for this Consultation";
                this.m_DR.getApproveDialog().setTitle("Consultation");
                this.m_DR.getApproveDialog().setHelpText(ht);
                this.m_DR.getApproveDialog().pack();
                InputDialog.user = this.m_DR.getApproveDialog().getApproval(this, false);
            }
            if (!this.m_DR.inStandAloneMode() && (InputDialog.user == null || !InputDialog.user.hasPermission(100))) {
                InputDialog.user = null;
                return;
            }
        }
        // The OK button's enabled state is the validity gate: the numeric validator and the file
        // entry switch it off while their input is unusable.
        if (this.m_ButtonOK.isEnabled()) {
            this.m_Result = true;
            // Non-modal runs have no caller waiting on setVisible, so the values are written here,
            // to the item and to its m_ProvisionalWW copy when one exists, using the same
            // MAF/CANAL/number split as getInput.
            if (!this.m_Modal) {
                final DentalMenuItem mi = this.m_MenuViewItem.getMenuItem();
                final NumericInputType it = this.m_MenuViewItem.getInputType();
                if (it == NumericInputType.MAF) {
                    this.m_MenuViewItem.setMAFInput(it, this.getMAFInput());
                }
                else if (it == NumericInputType.CANAL) {
                    this.m_MenuViewItem.setMAFInput(it, this.getCanalInput());
                }
                else if (it != NumericInputType.NONE) {
                    this.m_MenuViewItem.setNumericInput(it, this.getNumber());
                    if (this.m_MenuViewItem.m_ProvisionalWW != null) {
                        this.m_MenuViewItem.m_ProvisionalWW.setNumericInput(it, this.getNumber());
                    }
                }
                if (mi.canHaveText()) {
                    this.m_MenuViewItem.setInputText(this.getText());
                    if (this.m_MenuViewItem.m_ProvisionalWW != null) {
                        this.m_MenuViewItem.m_ProvisionalWW.setInputText(this.getText());
                    }
                }
                // Unlike getInput, this path does not check for a null attribute panel; it relies
                // on the record being present, which getNonModalInput requires.
                final LinkedList<AttributeValue> vals = this.m_AttributeInputPanel.getInputedAttributeValues();
                this.m_MenuViewItem.setAttributes(vals);
                if (this.m_MenuViewItem.m_ProvisionalWW != null) {
                    this.m_MenuViewItem.m_ProvisionalWW.setAttributeValues(vals);
                }
                // Cleared before the material check so that accepting an item without a material
                // makes the next material dialog start with no preselection.
                InputDialog.m_PreviousMaterial = null;
                InputDialog.m_PreviousLotInfoText = null;
                if (mi.hasMaterial()) {
                    this.m_MenuViewItem.setMaterial(this.m_Material, this.m_MaterialLotInfoText.getText());
                    if (this.m_MenuViewItem.m_ProvisionalWW != null) {
                        this.m_MenuViewItem.m_ProvisionalWW.setMaterial(this.m_Material, this.m_MaterialLotInfoText.getText());
                    }
                    InputDialog.m_PreviousMaterial = this.m_Material;
                    InputDialog.m_PreviousLotInfoText = this.m_MaterialLotInfoText.getText();
                }
                // Notes are replayed into the case history first, then the provisional note is
                // added and addedLastNote called, so the new entry lands after the replayed ones;
                // focus then returns to the item's parent menu.
                this.m_DR.getDentalNotesMgr().replayNotes(this.m_DR.getCaseHistoryPanel());
                if (this.m_MenuViewItem.m_ProvisionalWW != null) {
                    this.m_DR.getCaseHistoryPanel().addNote(this.m_MenuViewItem.m_ProvisionalWW);
                }
                this.m_DR.getCaseHistoryPanel().addedLastNote();
                this.m_DR.getModel().getCurrentMenu().setFocusedMenu(this.m_MenuViewItem.getFather());
                this.m_DR.getMenuPanel().getCloseButton().setEnabled(true);
            }
        }
        else {
            this.m_Result = false;
        }
        // Hiding ends the blocking setVisible(true) in getInput for modal dialogs, letting it read
        // m_Result and copy the values.
        this.setVisible(false);
        // Cleared on every OK, including modal runs, where it was not set by this dialog.
        InputDialog.m_NonModalOpen = false;
    }

    /**
     * Cancels via the base dialog; m_Result is private to this class and not touched here, so it
     * keeps the false set at the start of getInput. Menu focus and the close button are restored
     * only when a non-modal dialog was flagged open.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        if (InputDialog.m_NonModalOpen) {
            this.m_DR.getModel().getCurrentMenu().setFocusedMenu(this.m_MenuViewItem.getFather());
            this.m_DR.getMenuPanel().getCloseButton().setEnabled(true);
        }
        InputDialog.m_NonModalOpen = false;
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * Runs after all entry panels exist: the plain numeric field's document is validated once so
     * the OK button state matches the empty field, and OK becomes the root pane's default button.
     * MAF fields are not stored in m_NumberText, so they are not part of this step.
     */
    private void createOkCancelRemove(final JPanel parent, final JDialog dialog) {
        if (this.m_NumberText != null) {
            ((ValidatorDocument)this.m_NumberText.getDocument()).validate();
        }
        this.getRootPane().setDefaultButton(this.m_ButtonOK);
    }

    /**
     * Adds a wrapping 6-row by 30-column text area in a scroll pane, binds the Enter key release
     * to onOK, and caps the text length through a document listener.
     */
    private void createTextEntry(final JPanel parent, final JDialog dialog, final String inputPrompt) {
        final JPanel panel = AuxStuff.createVerticalBox();
        final JTextArea tp = new JTextArea(6, 30);
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        final JScrollPane sp = new JScrollPane(tp);
        sp.setHorizontalScrollBarPolicy(31);
        this.m_TextText = tp;
        sp.setAlignmentX(0.0f);
        sp.setAlignmentY(0.0f);
        final KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(10, 0, true);
        final ActionListener tempActionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                InputDialog.this.onOK();
            }
        };
        // Registered with condition 0, the WHEN_FOCUSED condition, so the Enter binding only fires
        // while the text area has focus.
        this.m_TextText.registerKeyboardAction(tempActionListener, enterKeyStroke, 0);
        this.m_TextText.requestFocus();
        this.m_TextText.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                this.checkLength();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                this.checkLength();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                this.checkLength();
            }

            // Truncates the text to 518 characters; deferred because the document cannot be changed from its own listener
            public void checkLength() {
                final String t = InputDialog.this.m_TextText.getText();
                // Each change to an over-long text queues one truncation; the deferred setText
                // fires the listener again, finds exactly 518 characters and queues nothing, for
                // example a 600-character paste ends as its first 518 characters.
                if (t.length() > 518) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            InputDialog.this.m_TextText.setText(t.substring(0, 518));
                        }
                    });
                }
            }
        });
        // A null prompt falls back to the generic heading; a non-null prompt, even an empty one,
        // is used as given.
        panel.add(createTitle((inputPrompt == null) ? "Enter Free Text" : inputPrompt));
        panel.add(sp);
        parent.add(panel);
    }

    private JPanel createPanel(final String title, final JPanel parent, final int r, final int c, final JComponent[] comps) {
        final JPanel panel = new JPanel();
        panel.setAlignmentX(0.0f);
        panel.setAlignmentY(0.0f);
        final GridLayout layout = new GridLayout(r, c);
        panel.setLayout(layout);
        for (int i = 0; i < comps.length; ++i) {
            if (comps[i] != null) {
                panel.add(comps[i]);
            }
            else {
                panel.add(new JLabel(""));
            }
        }
        parent.add(createTitle(title));
        parent.add(panel);
        return panel;
    }

    /**
     * Builds the attribute panel only when a dental record exists; otherwise m_AttributeInputPanel
     * stays null, which getInput handles by storing an empty attribute list.
     */
    private void createAttributeInputPanel(final JPanel parent, final MenuViewItem item) {
        if (this.m_DR == null) {
            return;
        }
        final PlainSelection ps = (this.m_DR == null) ? new PlainSelection() : this.m_DR.getModel().getSelection().getPlainSelection();
        // The loop keeps overwriting, so the quadrant of the last selection entry wins, for
        // example entries in quadrants 1 and 3 give 3; an empty selection leaves 0.
        int quadrant = 0;
        for (final SelectionEntry se : ps) {
            quadrant = Mouth.getQuadrant(se.getToothSite());
        }
        this.m_AttributeInputPanel = new AttributeInputPanel(this.m_DR, item.getMenuItem(), quadrant, this.m_ButtonOK);
        parent.add(this.m_AttributeInputPanel);
    }

    private void createLeftRightEntry(final JPanel parent) {
        final JPanel panel = AuxStuff.createVerticalBox();
        final JPanel tp = AuxStuff.createHorizontalBox();
        final JToggleButton rb;
        tp.add(rb = new JToggleButton("Right"));
        tp.add(Box.createHorizontalGlue());
        final JToggleButton lb;
        tp.add(lb = new JToggleButton("Left"));
        lb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                InputDialog.this.m_LociType = LociType.NONE;
                if (lb.isSelected()) {
                    InputDialog.this.m_LociType = LociType.LEFT;
                    rb.setSelected(false);
                }
            }
        });
        rb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                InputDialog.this.m_LociType = LociType.NONE;
                if (rb.isSelected()) {
                    InputDialog.this.m_LociType = LociType.RIGHT;
                    lb.setSelected(false);
                }
            }
        });
        final int w = Math.max(lb.getPreferredSize().width, rb.getPreferredSize().width);
        final int h = Math.max(lb.getPreferredSize().height, rb.getPreferredSize().height);
        final Dimension d = new Dimension(w, h);
        lb.setPreferredSize(d);
        rb.setPreferredSize(d);
        panel.add(createTitle("Indicate Side"));
        panel.add(tp);
        parent.add(panel);
    }

    /**
     * Puts the label in a horizontal box followed by glue, which pushes the text to the left edge
     * whatever the panel width.
     */
    public static JPanel createTitle(final String title) {
        final JPanel panel = AuxStuff.createHorizontalBox();
        panel.add(new JLabel(title));
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    JToggleButton bm = new JToggleButton("M");
    JToggleButton bd = new JToggleButton("D");
    JToggleButton bb = new JToggleButton("B");
    JToggleButton bl = new JToggleButton("L");
    JToggleButton b1 = new JToggleButton("1");
    JToggleButton b2 = new JToggleButton("2");
    JToggleButton b3 = new JToggleButton("3");
    RxTextField rtf = new RxTextField(15);
    JRadioButton c1 = new JRadioButton("Hand");
    JRadioButton c2 = new JRadioButton("Rotary");
    RxTextField other = new RxTextField(5);
    JRadioButton[] sizes = new JRadioButton[21];
    JComponent[] tsizes = new JComponent[18];
    private JTextField m_MAFWL;
    private JTextField m_MAFMAF;

    /**
     * Frame-owned variant used when there is no dental record: m_DR stays null, so no attribute
     * panel is built and the approval and non-modal paths cannot be used.
     */
    private InputDialog(final Frame owner, final String title) {
        super(owner, title, true, true);
        this.m_Modal = true;
    }

    private InputDialog(final DentalRecord DR, final String title) {
        super(DR.getMainFrame(), title, true, true);
        this.m_DR = DR;
        this.m_Modal = true;
    }

    /**
     * Only this constructor can make a non-modal dialog; the modal flag given to the base dialog
     * is also kept in m_Modal for onOK.
     */
    private InputDialog(final DentalRecord DR, final String title, final boolean modal) {
        super(DR.getMainFrame(), title, modal, true);
        this.m_Modal = modal;
        this.m_DR = DR;
    }

    private int checkVisibility(final Container c) {
        final int children = c.getComponentCount();
        int ccount = children;
        for (int i = 0; i < children; ++i) {
            final Component ch = c.getComponent(i);
            if (ch instanceof Container) {
                final int chv = this.checkVisibility((Container)ch);
                ccount += chv;
            }
        }
        return ccount;
    }

    /**
     * Builds the panels in a fixed order (attributes, material, the numeric kind picked by the
     * input type, then free text), chooses the window style, sizes and places the dialog, shows
     * it, and on a modal accept copies the inputs into the item. Any exception is printed with its
     * stack trace and reported as false.
     */
    private boolean getInput(final MenuViewItem item, final int x, final int y, final boolean modal, final boolean showDlgOnTop) {
        try {
            this.m_Result = false;
            this.m_Consult = false;
            // One outer panel is added to the dialog and every entry builder appends its own
            // sub-panel to it, so the on-screen order follows the call order below.
            final JPanel panel = PanelFactory.createEmptyPanel(1);
            this.add(panel);
            final DentalMenuItem mi = item.getMenuItem();
            final NumericInputType it = item.getInputType();
            this.createAttributeInputPanel(panel, item);
            if (mi.hasMaterial()) {
                this.createMaterialEntry(panel, item);
            }
            if (it != NumericInputType.NONE) {
                if (it == NumericInputType.MAF) {
                    this.createMAFEntry(panel, item);
                }
                else if (it == NumericInputType.CANAL) {
                    this.createCanalEntry(panel, item);
                }
                else if (it == NumericInputType.FILE) {
                    this.createFileEntry(panel, item, this.m_ButtonOK);
                }
                else {
                    // Only the generic numeric types store their field in m_NumberText; MAF keeps
                    // its two fields in m_MAFWL and m_MAFMAF, and FILE keeps none.
                    this.m_NumberText = createNumericEntry(panel, item.getInputType(), this.m_ButtonOK, mi.getInputPrompt());
                }
            }
            if (mi.canHaveText()) {
                this.createTextEntry(panel, this, mi.getInputPrompt());
            }
            // Only free-text and consultation items that take nothing but text keep a normal
            // decorated window; all other items get an undecorated window with a black line and a
            // padding border.
            if (mi.canHaveText() && it == NumericInputType.NONE && !mi.hasMaterial() && !mi.requiresAttributeInput(item.getClinicalContent()) && (mi.getID() == MenuRoot.FREE_TEXT_NOTE_MENU_ID || mi.getID() == MenuRoot.CONSULTATION_MENU_ID)) {
                this.addOkCancelPanel();
                if (mi.getID() == MenuRoot.CONSULTATION_MENU_ID) {
                    this.m_Consult = true;
                    final JButton m_ButtonSaveUnapproved = new JButton("Save Unapproved");
                    m_ButtonSaveUnapproved.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            InputDialog.this.m_Consult = false;
                            InputDialog.this.onOK();
                        }
                    });
                    // Both inserts use index 3, so the button pushed in second lands at 3 and the
                    // strut moves to 4, placing Save Unapproved before the gap.
                    this.m_ButtonPanel.add(Box.createHorizontalStrut(2), 3);
                    this.m_ButtonPanel.add(m_ButtonSaveUnapproved, 3);
                    this.m_ButtonOK.setText("Save Consult");
                    final JComponent[] buttons = { m_ButtonSaveUnapproved, this.m_ButtonOK, this.m_ButtonCancel };
                    LayoutTools.makeSameSize(buttons, (short)4);
                }
            }
            else {
                this.setUndecorated(true);
                final Border b = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 1), BorderFactory.createLineBorder(LAFConstants.COMPONENT_BACKGROUND, 4));
                this.getRootPane().setBorder(b);
                this.addOkCancelPanel();
            }
            this.createOkCancelRemove(panel, this);
            panel.add(Box.createVerticalGlue());
            // Restores the last lot text after the material entry exists; the material row itself
            // was preselected inside createMaterialEntry.
            if (InputDialog.m_PreviousLotInfoText != null && this.m_MaterialLotInfoText != null) {
                this.m_MaterialLotInfoText.setText(InputDialog.m_PreviousLotInfoText);
            }
            // Packing must come before centering, because centerOnComponent reads the window's
            // size to compute its position.
            this.pack();
            centerOnComponent(this.m_Parent, this);
            // A positive x only triggers vertical repositioning; y is relative to the parent's
            // screen position. Example: parent top at 100, y 300, height 250 gives a top of 150
            // when shown on top, otherwise 300 + 20 + 100 = 420.
            if (x > 0) {
                final Point ip = this.getLocation();
                if (showDlgOnTop) {
                    ip.y = y - this.getHeight() + this.m_Parent.getLocationOnScreen().y;
                }
                else {
                    ip.y = y + 20 + this.m_Parent.getLocationOnScreen().y;
                }
                this.setLocation(ip);
            }
            // Items that need no input are not shown and count as accepted; a non-modal dialog
            // sets the open flag before showing because setVisible returns at once.
            if (takesInput(item)) {
                if (!modal) {
                    InputDialog.m_NonModalOpen = true;
                }
                this.setVisible(true);
            }
            else {
                this.m_Result = true;
            }
            // Reached after the modal dialog is hidden; on a non-modal run m_Result is still false
            // here, so the copying is left to onOK.
            if (this.m_Result) {
                if (it != NumericInputType.NONE) {
                    if (it == NumericInputType.MAF) {
                        item.setMAFInput(it, this.getMAFInput());
                    }
                    else if (it == NumericInputType.CANAL) {
                        item.setMAFInput(it, this.getCanalInput());
                    }
                    else {
                        item.setNumericInput(it, this.getNumber());
                    }
                }
                if (mi.canHaveText()) {
                    item.setInputText(this.getText());
                }
                LinkedList<AttributeValue> vals;
                if (this.m_AttributeInputPanel != null) {
                    vals = this.m_AttributeInputPanel.getInputedAttributeValues();
                }
                else {
                    vals = new LinkedList<AttributeValue>();
                }
                item.setAttributes(vals);
                InputDialog.m_PreviousMaterial = null;
                InputDialog.m_PreviousLotInfoText = null;
                if (mi.hasMaterial()) {
                    item.setMaterial(this.m_Material, this.m_MaterialLotInfoText.getText());
                    InputDialog.m_PreviousMaterial = this.m_Material;
                    InputDialog.m_PreviousLotInfoText = this.m_MaterialLotInfoText.getText();
                }
            }
            return this.m_Result;
        }
        catch (Exception e) {
            System.out.println("InputDialog:getInput:" + e);
            for (final StackTraceElement ste : e.getStackTrace()) {
                System.out.println(ste);
            }
            return false;
        }
    }

    /**
     * An item takes input when any one of four conditions holds: required attributes, a numeric
     * input type, free text or a material; it needs none only when all four are absent.
     */
    private static boolean takesInput(final MenuViewItem item) {
        final DentalMenuItem mi = item.getMenuItem();
        if (mi.requiresAttributeInput(item.getClinicalContent())) {
            return true;
        }
        if (mi.getInputType() != NumericInputType.NONE) {
            return true;
        }
        if (mi.canHaveText()) {
            return true;
        }
        if (mi.hasMaterial()) {
            return true;
        }
        return false;
    }

    /**
     * Centers the window horizontally on the component and places it one third of the way down.
     * Example: a 800x600 component at screen (100, 50) and a 400x300 window give x = 200 + 100 =
     * 300 and y = 100 + 50 = 150. If the component is not on screen, getLocationOnScreen throws
     * and the offsets stay relative; negative results are clamped to 0.
     */
    public static void centerOnComponent(final Component c, final Window window) {
        final Dimension wnddim = window.getSize();
        int x = (c.getWidth() - wnddim.width) / 2;
        int y = (c.getHeight() - wnddim.height) / 3;
        try {
            x += c.getLocationOnScreen().x;
            y += c.getLocationOnScreen().y;
        }
        catch (Exception ex) {}
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        window.setBounds(x, y, wnddim.width, wnddim.height);
        window.setLocation(x, y);
    }

    /**
     * Modal entry point with a dental record. The title starts as the selection text plus a space,
     * but when an item is given it is replaced by the item's description with the count and
     * attribute placeholders turned into "..." and tags stripped.
     */
    public static boolean getInput(final DentalRecord DR, final JComponent p, final MenuViewItem item, final int x, final int y, final boolean showDlgOnTop) {
        final PlainSelection selection = (DR == null) ? new PlainSelection() : DR.getModel().getSelection().getPlainSelection();
        String s = (selection != null) ? (selection.asString() + " ") : "";
        if (item != null) {
            String txt = item.getDescription(DR);
            txt = ADentalNote.plugin(txt, "[n]", "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.WIDTH), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.HEIGHT), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.LENGTH), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.SIZE), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.DECIMAL), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.INTEGER), "...");
            s = StrTools.stripTags(txt);
        }
        final InputDialog t = new InputDialog(DR, s);
        t.setParent(p);
        return t.getInput(item, x, y, true, showDlgOnTop);
    }

    /**
     * Modal entry point without a record: the selection is always a new empty one, the description
     * is built with a null record, and the dialog is owned by the given frame.
     */
    public static boolean getInput(final Frame f, final JComponent p, final MenuViewItem item, final int x, final int y, final boolean showDlgOnTop) {
        final PlainSelection selection = new PlainSelection();
        String s = (selection != null) ? (selection.asString() + " ") : "";
        if (item != null) {
            String txt = item.getDescription(null);
            txt = ADentalNote.plugin(txt, "[n]", "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.WIDTH), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.HEIGHT), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.LENGTH), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.SIZE), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.DECIMAL), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.INTEGER), "...");
            s = StrTools.stripTags(txt);
        }
        final InputDialog t = new InputDialog(f, s);
        t.setParent(p);
        return t.getInput(item, x, y, true, showDlgOnTop);
    }

    /**
     * Builds the MAF entry from the shared instance toggle buttons, reset to unselected so no
     * earlier choice carries over. Location (M, D, B, L) and canal (1, 2, 3) are each in their own
     * ButtonGroup, so at most one per group is selected. Below them are a reference point field
     * capped at 30 characters and two numeric fields, WL and MAF, read later by getMAFInput.
     */
    private void createMAFEntry(final JPanel parent, final MenuViewItem item) {
        final JPanel panel = AuxStuff.createVerticalBox();
        final JPanel buttons = AuxStuff.createHorizontalBox();
        this.bm.setSelected(false);
        this.bd.setSelected(false);
        this.bb.setSelected(false);
        this.bl.setSelected(false);
        this.b1.setSelected(false);
        this.b2.setSelected(false);
        this.b3.setSelected(false);
        this.rtf.setText("");
        final ButtonGroup bg1 = new ButtonGroup();
        bg1.add(this.bm);
        bg1.add(this.bd);
        bg1.add(this.bb);
        bg1.add(this.bl);
        final ButtonGroup bg2 = new ButtonGroup();
        bg2.add(this.b1);
        bg2.add(this.b2);
        bg2.add(this.b3);
        LayoutTools.makeSameSize(new JComponent[] { this.bm, this.bd, this.bb, this.bl, this.b1, this.b2, this.b3 }, (short)1);
        buttons.add(this.bm);
        buttons.add(this.bd);
        buttons.add(this.bb);
        buttons.add(this.bl);
        buttons.add(Box.createHorizontalGlue());
        buttons.add(this.b1);
        buttons.add(this.b2);
        buttons.add(this.b3);
        panel.add(createTitle("Root Canal Location"));
        panel.add(buttons);
        panel.add(Box.createVerticalStrut(4));
        panel.add(createTitle("Reference Point:"));
        final JPanel lpanel = AuxStuff.createHorizontalBox();
        this.rtf.setMaxLength(30);
        lpanel.add(this.rtf);
        panel.add(lpanel);
        panel.add(Box.createVerticalStrut(4));
        final DentalMenuItem mi = item.getMenuItem();
        // A blank or whitespace-only prompt falls back to "WL"; createNumericEntry uses any custom
        // title longer than one character, which both "WL" and "MAF" are.
        String title = mi.getInputPrompt();
        if (title == null || title.trim().length() < 1) {
            title = "WL";
        }
        this.m_MAFWL = createNumericEntry(panel, item.getInputType(), this.m_ButtonOK, title);
        this.m_MAFMAF = createNumericEntry(panel, item.getInputType(), this.m_ButtonOK, "MAF");
        panel.add(Box.createVerticalStrut(8));
        parent.add(panel);
    }

    /**
     * Static path of the last file picked through the chooser, shared by all dialogs; the next
     * chooser opens at that path.
     */
    static String last = null;

    /**
     * Adds a file name field and a "..." chooser button, and disables OK until a file is chosen. A
     * typed name is only checked when the field fires its action, normally on Enter; an existing
     * file enables OK. Either way the item's m_Attach is set to that file.
     */
    private void createFileEntry(final JPanel parent, final MenuViewItem item, final JButton buttonok) {
        final JPanel panel = AuxStuff.createHorizontalBox();
        final JLabel label = new JLabel("Select File to Attach");
        final JTextField filename = new JTextField();
        filename.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                final String fn = filename.getText();
                if (fn != null && fn.length() > 0) {
                    final File t = new File(fn);
                    if (t != null) {
                        InputDialog.this.m_ButtonOK.setEnabled(t.exists());
                        item.m_Attach = t;
                    }
                    else {
                        InputDialog.this.m_ButtonOK.setEnabled(false);
                    }
                }
            }
        });
        panel.add(filename);
        final JButton open = new JButton("...");
        open.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // The look and feel is switched for the chooser and switched back after
                // showOpenDialog returns, so only the chooser window uses the system look.
                UITools.setSystemLookAndFeel();
                JFileChooser chooser = null;
                if (InputDialog.last != null) {
                    final File lastf = new File(InputDialog.last);
                    final String path = lastf.getPath();
                    chooser = new JFileChooser(path);
                }
                else {
                    chooser = new JFileChooser();
                }
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setMultiSelectionEnabled(false);
                final int returnVal = chooser.showOpenDialog(parent);
                UITools.setRomexisLookAndFeel();
                // 0 is JFileChooser.APPROVE_OPTION; a cancelled chooser leaves the field, m_Attach
                // and the OK button as they were.
                if (returnVal == 0) {
                    final File file = chooser.getSelectedFile();
                    InputDialog.last = file.getAbsolutePath();
                    filename.setText(InputDialog.last);
                    item.m_Attach = file;
                    InputDialog.this.m_ButtonOK.setEnabled(file.exists());
                }
            }
        });
        panel.add(open);
        parent.add(Box.createVerticalStrut(2));
        parent.add(label);
        parent.add(panel);
        parent.add(Box.createVerticalStrut(2));
        // Must run after the OK button exists; it keeps OK disabled until a file is picked or
        // typed, so an item with FILE input cannot be accepted empty.
        if (this.m_ButtonOK != null) {
            this.m_ButtonOK.setEnabled(false);
        }
    }

    /**
     * Builds the canal entry: the same location and canal toggles as the MAF entry, a Hand/Rotary
     * choice, a grid of instrument sizes and a grid of tapers, each in its own ButtonGroup.
     * getCanalInput reads them back by selection state.
     */
    private void createCanalEntry(final JPanel parent, final MenuViewItem item) {
        final JPanel panel = AuxStuff.createVerticalBox();
        final JPanel buttons = AuxStuff.createHorizontalBox();
        this.bm.setSelected(false);
        this.bd.setSelected(false);
        this.bb.setSelected(false);
        this.bl.setSelected(false);
        this.b1.setSelected(false);
        this.b2.setSelected(false);
        this.b3.setSelected(false);
        this.rtf.setText("");
        final ButtonGroup bg1 = new ButtonGroup();
        bg1.add(this.bm);
        bg1.add(this.bd);
        bg1.add(this.bb);
        bg1.add(this.bl);
        final ButtonGroup bg2 = new ButtonGroup();
        bg2.add(this.b1);
        bg2.add(this.b2);
        bg2.add(this.b3);
        LayoutTools.makeSameSize(new JComponent[] { this.bm, this.bd, this.bb, this.bl, this.b1, this.b2, this.b3 }, (short)1);
        buttons.add(this.bm);
        buttons.add(this.bd);
        buttons.add(this.bb);
        buttons.add(this.bl);
        buttons.add(Box.createHorizontalGlue());
        buttons.add(this.b1);
        buttons.add(this.b2);
        buttons.add(this.b3);
        panel.add(createTitle("Root Canal Location"));
        panel.add(buttons);
        panel.add(Box.createVerticalStrut(4));
        final ButtonGroup bg3 = new ButtonGroup();
        bg3.add(this.c1);
        bg3.add(this.c2);
        final JPanel buttons2 = AuxStuff.createVerticalBox();
        buttons2.add(this.c1);
        buttons2.add(this.c2);
        panel.add(buttons2);
        LayoutTools.makeSameSize(new JComponent[] { this.c1, this.c2 }, (short)1);
        panel.add(Box.createVerticalStrut(4));
        final JPanel spanel = AuxStuff.createHorizontalBox();
        spanel.setBorder(BorderFactory.createTitledBorder("Instrument Size"));
        final ButtonGroup bg4 = new ButtonGroup();
        final String[] labels = { "06", "08", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "70", "80", "90", "100", "110", "120", "130", "140" };
        // Sizes fill three columns of seven, column by column: index c = 7j + i, so the second
        // column starts at labels[7], "35", and the last holds "90" to "140".
        int c = 0;
        for (int j = 0; j < 3; ++j) {
            final JPanel vpanel = AuxStuff.createVerticalBox();
            spanel.add(vpanel);
            for (int i = 0; i < 7; ++i) {
                this.sizes[c] = new JRadioButton(labels[c]);
                vpanel.add(this.sizes[c]);
                bg4.add(this.sizes[c]);
                ++c;
            }
        }
        LayoutTools.makeSameSize(this.sizes, (short)1);
        panel.add(spanel);
        panel.add(Box.createVerticalStrut(4));
        final JPanel tpanel = AuxStuff.createHorizontalBox();
        tpanel.setBorder(BorderFactory.createTitledBorder("Taper"));
        final ButtonGroup bg5 = new ButtonGroup();
        // Taper slots run 0 to 17 in three columns of six. Slots 0 to 11 are radio buttons, the
        // last of them "other"; slots 12 to 16 are blank labels and slot 17 is the free-text
        // field, so it sits at the bottom of the third column.
        final String[] tlabels = { "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "other" };
        c = 0;
        for (int j = 0; j < 3; ++j) {
            final JPanel vpanel2 = AuxStuff.createVerticalBox();
            tpanel.add(vpanel2);
            for (int i = 0; i < 6; ++i) {
                // Slots after the taper buttons are padding, except the last one which holds the free "other" field
                if (c > 11) {
                    if (c == 17) {
                        this.tsizes[c] = this.other;
                    }
                    else {
                        this.tsizes[c] = new JLabel(" ");
                    }
                }
                else {
                    this.tsizes[c] = new JRadioButton(tlabels[c]);
                    bg5.add((JRadioButton)this.tsizes[c]);
                }
                vpanel2.add(this.tsizes[c]);
                ++c;
            }
        }
        LayoutTools.makeSameSize(this.tsizes, (short)4);
        panel.add(tpanel);
        panel.add(Box.createVerticalStrut(8));
        parent.add(panel);
    }

    /**
     * Lists the materials of the item's group by name, preselects the previously accepted material
     * if it is in this group, and sets m_Material on each list selection. Selecting also enables
     * the datasheet button when the material has a non-empty link and moves focus to the lot
     * field, where Enter calls onOK.
     */
    private void createMaterialEntry(final JPanel parent, final MenuViewItem item) {
        final MaterialGroupType type = item.getMenuItem().getMaterialGroupType();
        final LinkedList<AMaterial> ml = MaterialsMgr.getMaterialsInGroup(type);
        final String[] ma = new String[ml.size()];
        int preselect = -1;
        for (int i = 0; i < ma.length; ++i) {
            final AMaterial m = ml.get(i);
            if (m.equals(InputDialog.m_PreviousMaterial)) {
                preselect = i;
            }
            ma[i] = m.getName();
        }
        final JPanel panel = AuxStuff.createVerticalBox();
        final JList<String> list = new JList<>(ma);
        // Mode 0 is single selection, so list index and m_Material always refer to one row of ml.
        list.getSelectionModel().setSelectionMode(0);
        this.m_MaterialLotInfoText = new JTextField();
        this.m_MaterialLotInfoText.setAlignmentX(0.0f);
        this.m_MaterialLotInfoText.setAlignmentY(0.0f);
        final KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(10, 0, true);
        final ActionListener tempActionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                InputDialog.this.onOK();
            }
        };
        this.m_MaterialLotInfoText.registerKeyboardAction(tempActionListener, enterKeyStroke, 0);
        final JScrollPane scroll = new JScrollPane(list);
        scroll.setAlignmentX(0.0f);
        scroll.setAlignmentY(0.0f);
        panel.add(createTitle("Select Material"));
        panel.add(scroll);
        panel.add(Box.createVerticalStrut(4));
        JButton datasheetbutton;
        panel.add(datasheetbutton = new JButton("Material Datasheet"));
        this.disableDatasheetButton(datasheetbutton);
        panel.add(Box.createVerticalStrut(8));
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                // -1 means the selection was cleared; m_Material is then null and the datasheet
                // button goes back to its disabled state.
                final int ind = list.getSelectedIndex();
                if (ind >= 0) {
                    InputDialog.this.m_Material = ml.get(ind);
                    final boolean b = InputDialog.this.m_Material.getDataSheetUrl() != null && InputDialog.this.m_Material.getDataSheetUrl().length() > 0;
                    datasheetbutton.setEnabled(b);
                    datasheetbutton.setToolTipText("<html>Opens the Material Datasheet" + (b ? "" : ("<br>Disabled because a link to the Datasheet has <b>Not Been Entered</b>into the system.")) + "</html>");
                }
                else {
                    InputDialog.this.m_Material = null;
                    InputDialog.this.disableDatasheetButton(datasheetbutton);
                }
                InputDialog.this.m_MaterialLotInfoText.requestFocus();
            }
        });
        datasheetbutton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    // The button is enabled only while a material with a non-empty datasheet link
                    // is selected; any failure to open it is printed and ignored.
                    BrowserLauncher.displayURL(InputDialog.this.m_Material.getDataSheetUrl());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The list listener is already attached, so selecting the row also updates m_Material and
        // the datasheet button; the explicit assignment sets the same value.
        if (preselect >= 0) {
            list.setSelectedIndex(preselect);
            this.m_Material = ml.get(preselect);
        }
        panel.add(createTitle("Enter Material Lot/Batch Info"));
        panel.add(this.m_MaterialLotInfoText);
        panel.setPreferredSize(new Dimension(180, 200));
        parent.add(panel);
    }

    private void disableDatasheetButton(final JButton datasheetbutton) {
        datasheetbutton.setEnabled(false);
        datasheetbutton.setToolTipText("<html>Opens the Material Datasheet<br>Disabled because <b>No Material has been Selected</b> above. </html>");
    }

    /**
     * Builds a labelled numeric field with a keypad under it. Each known type gets a heading and
     * unit, for example LENGTH gives "Enter Length(mm)" and DECIMAL gives "Enter Decimal Value";
     * an unlisted type leaves the heading blank and the unit null. Its document validates every
     * edit before it is applied.
     */
    protected static JTextField createNumericEntry(final JPanel parent, final NumericInputType type, final JButton buttonok, final String customTitle) {
        String title = "";
        String unit = null;
        if (type == NumericInputType.AREA) {
            title = "Area";
            unit = "mm2";
        }
        if (type == NumericInputType.DECIMAL) {
            title = "Decimal Value";
            unit = "";
        }
        if (type == NumericInputType.INTEGER) {
            title = "Value";
            unit = "";
        }
        if (type == NumericInputType.LENGTH) {
            title = "Length";
            unit = "mm";
        }
        if (type == NumericInputType.PIECES) {
            title = "Number Of Pieces";
            unit = "pcs";
        }
        if (type == NumericInputType.VOLUME) {
            title = "Volume";
            unit = "ml";
        }
        if (type == NumericInputType.WEIGHT) {
            title = "Weight";
            unit = "g";
        }
        if (type == NumericInputType.WIDTH) {
            title = "Width";
            unit = "mm";
        }
        if (type == NumericInputType.HEIGHT) {
            title = "Height";
            unit = "mm";
        }
        if (type == NumericInputType.MAF) {}
        final PlainDocument validator = new ValidatorDocument() {
            // Piece counts must be positive integers; an empty field disables the OK button
            @Override
            public boolean validate(final String str) {
                // Only PIECES is restricted: "3" passes and enables OK, while "0" or "3a" are
                // rejected with a beep. Emptying the field returns true but disables OK. Any text
                // for other types is accepted and enables OK; getNumber later turns unparsable
                // text into 0.0.
                if (type == NumericInputType.PIECES) {
                    int value = 0;
                    if (str.length() == 0) {
                        if (buttonok != null) {
                            buttonok.setEnabled(false);
                        }
                        return true;
                    }
                    try {
                        value = Integer.parseInt(str);
                        if (value < 1) {
                            return false;
                        }
                    }
                    catch (NumberFormatException exc) {
                        return false;
                    }
                }
                if (buttonok != null) {
                    buttonok.setEnabled(true);
                }
                return true;
            }

            // Checks the text that would result before inserting. Example: current "12", inserting
            // "5" at offset 1 gives "152", which is validated; only if valid is it inserted.
            @Override
            public void insertString(final int offs, final String str, final AttributeSet attributes) throws BadLocationException {
                final String currentText = this.getText(0, this.getLength());
                final String beforeOffset = currentText.substring(0, offs);
                final String afterOffset = currentText.substring(offs, currentText.length());
                final String proposedResult = beforeOffset + str + afterOffset;
                if (this.validate(proposedResult)) {
                    super.insertString(offs, str, attributes);
                }
                else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }

            // Same check for deletions. Example: "152" with offset 1 and length 1 leaves "12";
            // deleting everything leaves "", which for PIECES disables OK.
            @Override
            public void remove(final int offs, final int len) throws BadLocationException {
                final String currentText = this.getText(0, this.getLength());
                final String beforeOffset = currentText.substring(0, offs);
                final String afterOffset = currentText.substring(offs + len, currentText.length());
                final String proposedResult = beforeOffset + afterOffset;
                if (this.validate(proposedResult)) {
                    super.remove(offs, len);
                }
                else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        };
        final JTextField m_NumberText = new JTextField(validator, "", 4);
        final KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(10, 0, true);
        // Enter release calls every action listener of the OK button directly with an event
        // sourced from that button; the listeners run whether or not the button is enabled.
        final ActionListener tempActionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                if (buttonok != null) {
                    for (final ActionListener al : buttonok.getActionListeners()) {
                        al.actionPerformed(new ActionEvent(buttonok, ae.getID(), ae.getActionCommand()));
                    }
                }
            }
        };
        m_NumberText.registerKeyboardAction(tempActionListener, enterKeyStroke, 0);
        m_NumberText.requestFocus();
        m_NumberText.setAlignmentX(0.0f);
        m_NumberText.setAlignmentY(0.0f);
        m_NumberText.setMaximumSize(new Dimension(1000, 20));
        final JPanel keys = new JPanel(new GridLayout(0, 3));
        keys.setAlignmentX(0.0f);
        keys.setAlignmentY(0.0f);
        // The digit string fills the 3-column grid as 7 8 9, 4 5 6, 1 2 3, then ".", "0", "C". C
        // clears the field; every other key appends its character through setText, so the
        // document's validation applies.
        for (int i = 0; i < 12; ++i) {
            final String digits = "789456123.0C";
            final JButton button = new JButton(digits.substring(i, i + 1));
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    String t = ((JButton)e.getSource()).getText();
                    if (t.equals("C")) {
                        t = "";
                    }
                    else {
                        t = m_NumberText.getText() + t;
                    }
                    m_NumberText.setText(t);
                }
            });
            button.setPreferredSize(new Dimension(60, 26));
            keys.add(button);
        }
        final JPanel box2 = AuxStuff.createVerticalBox();
        // A custom title is used only when longer than one character, so a single-character prompt
        // falls back to the generated heading; the unit is shown in parentheses only when
        // non-empty.
        if (customTitle != null && customTitle.length() > 1) {
            box2.add(createTitle(customTitle));
        }
        else {
            box2.add(createTitle("Enter " + title + ((unit != null && unit.length() >= 1) ? ("(" + unit + ")") : "")));
        }
        box2.add(m_NumberText);
        box2.add(keys);
        final JPanel box3 = AuxStuff.createHorizontalBox();
        box3.add(box2);
        parent.add(box3);
        return m_NumberText;
    }

    /**
     * Valid only for items that can have text, the only case where the text area is built and this
     * is called.
     */
    private String getText() {
        return this.m_TextText.getText();
    }

    // Format: location;canal;reference point;WL;MAF, with -1 for an unselected button group
    private String getMAFInput() {
        // Example: M selected, canal 2, reference "cusp", WL "21" and MAF "25" give
        // "0;1;cusp;21;25"; with no location chosen the first field is "-1".
        String input = "";
        if (this.bm.isSelected()) {
            input += "0";
        }
        else if (this.bd.isSelected()) {
            input += "1";
        }
        else if (this.bb.isSelected()) {
            input += "2";
        }
        else if (this.bl.isSelected()) {
            input += "3";
        }
        else {
            input += "-1";
        }
        input += ";";
        if (this.b1.isSelected()) {
            input += "0";
        }
        else if (this.b2.isSelected()) {
            input += "1";
        }
        else if (this.b3.isSelected()) {
            input += "2";
        }
        else {
            input += "-1";
        }
        input += ";";
        input = input + this.rtf.getText() + ";" + this.m_MAFWL.getText() + ";" + this.m_MAFMAF.getText();
        return input;
    }

    // Format: location;canal;instrument;size;taper;other taper, with -1 for an unselected group
    private String getCanalInput() {
        // Example: D selected, no canal, Rotary, size "25", the "other" taper and "07" in the free
        // field give "1;-1;1;25;other;07". The free field's text is appended whatever taper is
        // selected.
        String input = "";
        if (this.bm.isSelected()) {
            input += "0";
        }
        else if (this.bd.isSelected()) {
            input += "1";
        }
        else if (this.bb.isSelected()) {
            input += "2";
        }
        else if (this.bl.isSelected()) {
            input += "3";
        }
        else {
            input += "-1";
        }
        input += ";";
        if (this.b1.isSelected()) {
            input += "0";
        }
        else if (this.b2.isSelected()) {
            input += "1";
        }
        else if (this.b3.isSelected()) {
            input += "2";
        }
        else {
            input += "-1";
        }
        input += ";";
        if (this.c1.isSelected()) {
            input += "0";
        }
        else if (this.c2.isSelected()) {
            input += "1";
        }
        else {
            input += "-1";
        }
        input += ";";
        boolean sel = false;
        // Takes the label of the first selected size; the ButtonGroup allows at most one, and an
        // empty selection writes "-1;".
        for (final JRadioButton b : this.sizes) {
            if (b.isSelected()) {
                input = input + b.getText() + ";";
                sel = true;
                break;
            }
        }
        if (!sel) {
            input += "-1;";
        }
        sel = false;
        // Only radio buttons are checked, which skips the blank padding labels and the free-text
        // field in the taper slots.
        for (final JComponent c : this.tsizes) {
            if (c instanceof JRadioButton) {
                final JRadioButton b = (JRadioButton)c;
                if (b.isSelected()) {
                    input = input + b.getText() + ";";
                    sel = true;
                    break;
                }
            }
        }
        if (!sel) {
            input += "-1;";
        }
        input += this.other.getText();
        return input;
    }

    /**
     * Returns 0.0 when there is no plain numeric field or its text does not parse, for example ""
     * or "3a"; "2.5" gives 2.5.
     */
    private double getNumber() {
        if (this.m_NumberText == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(this.m_NumberText.getText());
        }
        catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static final Frame getFrame(final JComponent p) {
        Component t;
        for (t = p; t.getParent() != null; t = t.getParent()) {}
        return (Frame)t;
    }

    public static boolean isNonModalOpen() {
        return InputDialog.m_NonModalOpen;
    }

    /**
     * Acts only while the flag is set: hides and disposes the recorded non-modal dialog if there
     * is one, then forgets it, so a second call does nothing.
     */
    public static void closeNonModal() {
        if (InputDialog.m_NonModalOpen) {
            InputDialog.m_NonModalOpen = false;
            if (InputDialog.m_NonModalDialog != null) {
                InputDialog.m_NonModalDialog.setVisible(false);
                InputDialog.m_NonModalDialog.dispose();
            }
            InputDialog.m_NonModalDialog = null;
        }
    }

    /**
     * Shared by all dialogs: set by getInput just before a non-modal dialog is shown, and cleared
     * by onOK, onCancel and closeNonModal.
     */
    static boolean m_NonModalOpen = false;
    /**
     * Set by getNonModalInput and cleared only by closeNonModal; onOK and onCancel hide the dialog
     * but leave this reference in place.
     */
    static InputDialog m_NonModalDialog;

    /**
     * Non-modal entry point; the record is required because its selection is read at once. The
     * dialog and item are stored before getInput runs, since onOK needs m_MenuViewItem. The return
     * is normally false, as results arrive later through onOK, and true only when the item takes
     * no input.
     */
    public static boolean getNonModalInput(final DentalRecord DR, final JComponent p, final MenuViewItem item, final int x, final int y, final boolean showDlgOnTop) {
        final PlainSelection selection = DR.getModel().getSelection().getPlainSelection();
        String s = (selection != null) ? (selection.asString() + " ") : "";
        if (item != null) {
            String txt = item.getDescription(DR);
            txt = ADentalNote.plugin(txt, "[n]", "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.WIDTH), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.HEIGHT), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.LENGTH), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.SIZE), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.DECIMAL), "...");
            txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.INTEGER), "...");
            s = StrTools.stripTags(txt);
        }
        final InputDialog t = new InputDialog(DR, s, false);
        InputDialog.m_NonModalDialog = t;
        t.m_MenuViewItem = item;
        t.setParent(p);
        return t.getInput(item, x, y, false, showDlgOnTop);
    }
}
