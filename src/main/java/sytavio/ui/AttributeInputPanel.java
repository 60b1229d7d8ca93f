/*
 * Builds a Swing panel of toggle buttons and numeric entry fields that collect the attribute
 * values a dental menu item still needs, and hands them back as a list of AttributeValue. The
 * constructor loads the menu item's required attributes and lays out fixed button groups such as
 * sides, Kennedy class and severity. It then adds one radio group per mutually exclusive condition
 * category the item asks about, followed by numeric fields. Layout works in two phases: define
 * calls buffer button cells in a row and column table, and endGroup renders that buffer into the
 * current column panel, so each group appears only when the next group starts or at the very end.
 * Buttons and fields write straight into the shared m_RequiredAttributes list as the user clicks
 * or types, and getInputedAttributeValues fills any gaps with defaults and filters the list for
 * the caller.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.LayoutTools;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.enums.NumericInputType;
import sytavio.menueditor.ClinicalConditionCategory;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.RootDesc;
import sytavio.menus.AttributeAction;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;

import ralradex.tools.StrTools;

public class AttributeInputPanel extends JPanel
{
/*#
 * 
 * All data entry possibilities related to a menu item
 * E.g. Generated via a combination of right clicks leading into a menu item and zero,
 * one more or all possible forms of attribute value entries
 *
 */

    private DentalMenuItem m_MenuItem;
    /**
     * Heading for the group being buffered. endGroup shows it as "Select " followed by the title,
     * and a null title shows no heading.
     */
    private String m_Title;
    /**
     * Clinical content of the record. Every condition lookup by name goes through its clinical
     * condition root.
     */
    private RootDesc m_Root;
    /**
     * Record whose model supplies the current tooth selection, which is plugged into attribute
     * container text when a condition button is selected.
     */
    private DentalRecord m_DR;

/*#
 * 
 * Get a list of any user inputed attribute values
 *
 */
    public LinkedList<AttributeValue> getInputedAttributeValues()
    {
        // Works in two passes over m_RequiredAttributes. The first pass gives every value that is
        // still null a default, so no entry comes back empty: 0.0 for SIZE, WIDTH, HEIGHT, LENGTH
        // and DECIMAL, 0 for INTEGER, and false for every other type. The second pass copies the
        // entries into a new list, dropping or renaming those that belong to attribute-group
        // categories. These entries are the same objects the panel edits, so both passes change
        // the panel's state as well as the result.
        for (AttributeValue av : m_RequiredAttributes)
        {
            // These numeric types are the ones the constructor gives numeric entry fields.
            if (av.m_AttributeType == AttributeType.SIZE ||
                av.m_AttributeType == AttributeType.WIDTH    ||
                av.m_AttributeType == AttributeType.HEIGHT   ||
                av.m_AttributeType == AttributeType.LENGTH   ||
                av.m_AttributeType == AttributeType.INTEGER  ||
                av.m_AttributeType == AttributeType.DECIMAL)
            {
                // Only INTEGER holds an Integer. The other numeric types hold a Double, which
                // matches how update parses the field text.
                if (av.m_AttributeType != AttributeType.INTEGER)
                {
                    if (av.m_AttributeValue == null)
                    {
                        av.m_AttributeValue = new Double(0.0);
                    }
                } else
                {
                    if (av.m_AttributeValue == null)
                    {
                        av.m_AttributeValue = new Integer(0);
                    }
                }
                /*#
                 * If this attribute is mutually exclusive, attach it to
                 * the condition of the group member that is selected
                 */
                ClinicalConditionDesc ccd = m_Root.getClinicalConditionRoot().getClinicalCondition(av.m_CustomCondition);
                // A numeric value entered under one member of a mutually exclusive category is
                // renamed to whichever member's HAS_CONDITION is TRUE, that is, the button the
                // user chose. For example, with members A and B and B selected, a WIDTH entry
                // named A becomes named B. If no member is TRUE, the name stays as it was.
                if (ccd.getCategory().isMutuallyExclusive())
                {
                    for (ClinicalConditionDesc comp : m_Root.getClinicalConditionRoot().getClinicalConditions())
                    {
                        if (comp.getCategory() == ccd.getCategory())
                        {
                            for (AttributeValue av2 : m_RequiredAttributes)
                            {
                                if (av2.m_AttributeValue != null &&
                                    av2.m_CustomCondition.equals(comp.getName())   &&
                                    av2.m_AttributeType == AttributeType.HAS_CONDITION &&
                                    av2.m_AttributeValue.equals(Boolean.TRUE))
                                {
                                    av.m_CustomCondition = av2.m_CustomCondition;
                                    // This leaves only the inner scan; the outer loop keeps
                                    // checking other members. A selection in the button group sets
                                    // exactly one member's HAS_CONDITION to TRUE.
                                    break;
                                }
                            }
                        }
                    }
                }
            } else
            {
                // Non-numeric attributes are flags, so an unanswered one becomes false.
                if (av.m_AttributeValue == null)
                {
                    av.m_AttributeValue = new Boolean(false);
                }
            }
        }
        /*#
         * If this condition is part of an attribute group, omit its
         * HAS_CONDITION value.  Otherwise, include it
         */
        LinkedList<AttributeValue> attrs = new LinkedList<AttributeValue>();
        // Second pass: entries whose condition is unknown, or whose category is not an attribute
        // group, pass through unchanged.
        for (AttributeValue av : m_RequiredAttributes)
        {
            ClinicalConditionDesc desc = m_Root.getClinicalConditionRoot().getClinicalCondition(av.m_CustomCondition);
            if (desc != null)
            {
                ClinicalConditionCategory category = desc.getCategory();
                // Inside an attribute group, HAS_CONDITION entries are dropped. For such groups
                // the constructor adds a TRUE HAS_CONDITION entry under the parent's name instead.
                if (category.isAttributeGroup())
                {
                    /*#
                     * This will add children conditions, for which
                     * the parameter attribute is inherited
                     */
                    if (av.m_AttributeType != AttributeType.HAS_CONDITION)
                    {
                        if (av.m_AttributeType != AttributeType.CUSTOM)
                        {
                            /*#
                             * Other attribute types are passed on unchanged
                             */
                        } else
                        {
                            /*#
                             * If this is part of an attribute group, name the
                             * value after the group's parent condition.
                             */
                            av.m_CustomCondition =
                                StrTools.stripTags(StatusTextPane.findParent(category).getNodeText(), false);
                        }
                        attrs.add(av);
                    }
                } else
                {
                    attrs.add(av);
                }
            } else
            {
                attrs.add(av);
            }
        }
        // The order follows m_RequiredAttributes, including entries that condition buttons and the
        // constructor appended.
        return (attrs);
    } // public LinkedList<AttributeValue> getInputedAttributeValues ()

    /**
     * Attributes the menu item requires; a null value means the user must be asked. Buttons, entry
     * fields and getInputedAttributeValues all read and write these same objects, and condition
     * buttons append new entries to the list.
     */
    private LinkedList<AttributeValue> m_RequiredAttributes;
    /**
     * Buttons of the radio group being buffered. It is null while a toggle group is buffered, so
     * those buttons act independently.
     */
    private LinkedList<JToggleButton> m_RadioGroup;
    /**
     * Next row index in the buffered group. endGroup renders rows 0 to m_RowNo - 1 and then resets
     * it to 0.
     */
    private int m_RowNo;
    /**
     * Column panel that rendered groups and numeric fields are appended to. The constructor
     * replaces it when a category needs its own column, and the panel's horizontal box places each
     * new column to the right of the last.
     */
    private JPanel m_CurCol;
    /**
     * OK button passed to InputDialog.createNumericEntry for each numeric field.
     */
    private JButton m_ButtonOK;
    /**
     * Buffer for the current group: maps a row number to a map from column 0, 1 or 2 to the
     * attribute type shown in that cell. Rows with no asked attribute never get an entry, and
     * endGroup skips them.
     */
    private Hashtable<Integer, Hashtable<Integer, AttributeType>> m_Rows =
        new Hashtable<Integer, Hashtable<Integer, AttributeType>>();

    /**
     * Condition shown by each DUMMY cell, keyed by row * 3 + column. For example, row 2, column 1
     * gives key 7.
     */
    private Hashtable<Integer, ClinicalConditionDesc> m_DummyDescs = new Hashtable<Integer, ClinicalConditionDesc>();

    /**
     * Defines a cell and then moves on to the next row.
     */
    private void define(AttributeType type, int col)
    {
        define(type, col, true);
    }

/*#
 * 
 * Find an attribute in the list by parameter type
 *
 */
    private AttributeValue getValue(AttributeType type)
    {
        // Returns the first entry of this type whatever its condition name, or null. define treats
        // null as meaning the item does not require that type.
        for (AttributeValue av : m_RequiredAttributes)
        {
            if (av.m_AttributeType.equals(type))
                return av;
        }
        return null;
    }

/*#
 * 
 * Find an attribute in the list by parameter clinical condition text
 *
 */
    private AttributeValue getValue(String name)
    {
        // Matches on condition name only, so the first entry of any type for that condition is
        // returned.
        for (AttributeValue av : m_RequiredAttributes)
        {
            if (av.m_CustomCondition.equals(name))
                return av;
        }
        return null;
    }

/*#
 * 
 * Find an attribute in the list by parameter clinical condition text and type
 *
 */
    private AttributeValue getValue(String name, AttributeType type)
    {
        // Used where one condition can hold several entries, such as a HAS_CONDITION and a CUSTOM
        // entry.
        for (AttributeValue av : m_RequiredAttributes)
        {
            if (av.m_CustomCondition.equals(name) && av.m_AttributeType == type)
                return av;
        }
        return null;
    }

/*#
 * 
 * Determine if this attribute requires a user input value
 *
 */
    private boolean containsAskUser(AttributeValue av)
    {
        // A null entry means the attribute is not required, so no control is made. An existing
        // entry with a null value is one the user must supply.
        if (av != null && av.m_AttributeValue == null)
        {
            return true;
        }
        return false;
    }

    private int define(ClinicalConditionDesc comp, int col, boolean newRow)
    {
        // Condition buttons are always recorded, unlike attribute cells. They are marked DUMMY so
        // that endGroup labels them with the condition description and setSelected treats them as
        // condition choices.
        AttributeType type = AttributeType.DUMMY;
        if (!m_Rows.containsKey(m_RowNo))
        {
            m_Rows.put(m_RowNo, new Hashtable<Integer, AttributeType>());
        }
        // One condition is remembered per row and column.
        m_DummyDescs.put(m_RowNo * 3 + col, comp);
        m_Rows.get(m_RowNo).put(col, type);
        // Returns the row that was used, before any advance.
        int ret = m_RowNo;
        if (newRow)
            m_RowNo++;
        return ret;

    }

    private int define(AttributeType type, int col, boolean newRow)
    {
        // A cell is buffered only when the item requires this type and has no preset value;
        // otherwise the row still advances, leaving an empty row that endGroup skips. For example,
        // if only RIGHT is asked, LEFT records nothing and RIGHT fills column 0 of its row alone.
        if (containsAskUser(getValue(type)))
        {
            if (!m_Rows.containsKey(m_RowNo))
            {
                m_Rows.put(m_RowNo, new Hashtable<Integer, AttributeType>());
            }
            m_Rows.get(m_RowNo).put(col, type);
        }
        int ret = m_RowNo;
        // Passing false for newRow keeps the next define on the same row, which is how the
        // constructor places two or three buttons side by side.
        if (newRow)
            m_RowNo++;
        return ret;
    }

    private void defineToggleGroup(String title)
    {
        // Renders whatever group was buffered before the title changes. endGroup leaves
        // m_RadioGroup null, so the new group's buttons toggle independently.
        endGroup();
        m_Title = title;
    }

    private void defineRadioGroup(String title)
    {
        // Order matters here: endGroup sets m_RadioGroup to null at its end, so the new list must
        // be created after that call.
        endGroup();
        m_Title = title;
        m_RadioGroup = new LinkedList<JToggleButton>();
    }

/*#
 * 
 * Update the returned attribute value recieved during user
 * input
 *
 */
    private void update(JTextField field, AttributeValue av)
    {
        // Runs on every document change, so it fires once per keystroke. Text that does not parse
        // causes a beep and keeps the last good value. For example, typing 1, 2 and a into an
        // INTEGER field stores 1, then 12, then beeps and keeps 12. Clearing the field also beeps,
        // because an empty string does not parse.
        try
        {

            AttributeType m_AttributeType = av.m_AttributeType;
            // AttributeType.getClass decides the number class; any type not mapped to Integer is
            // parsed as a double.
            if (AttributeType.getClass(av.m_AttributeType) == Integer.class)
            {
                av.m_AttributeValue = Integer.parseInt(field.getText());
            } else
            {
                av.m_AttributeValue = Double.parseDouble(field.getText());
            }
        } catch (NumberFormatException nfe)
        {
            java.awt.Toolkit.getDefaultToolkit().beep();
        }
        return;
    } // private void update ()

    private void defineEntryField(AttributeValue av,
                                  String title)
    {
        if (!containsAskUser(av))
            return;
        JPanel panel = AuxStuff.createVerticalBox();
        final JTextField field = new JTextField();
        field.setAlignmentX(0);
        field.setAlignmentY(0);
        field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
            {
                public void changedUpdate(DocumentEvent e)
                {
                    update(field, av);
                }

                public void insertUpdate(DocumentEvent e)
                {
                    update(field, av);
                }

                public void removeUpdate(DocumentEvent e)
                {
                    update(field, av);
                }
            }); // field.getDocument().addDocumentListener (new DocumentListener ()
        panel.add(InputDialog.createTitle("Enter " + title));
        panel.add(field);
        m_CurCol.add(panel);
        return;
    } // private void defineEntryField ()

    private void defineNumEntryField(AttributeValue av,
                                     String title,
                                     NumericInputType type)
    {
        // A field is made only for a value still to be asked; a preset value gets no field.
        if (!containsAskUser(av))
            return;
        JPanel panel = new JPanel();
        // InputDialog builds the prompt and field into the panel and returns the field, which is
        // then tied to av.
        final JTextField field = InputDialog.createNumericEntry(panel, type, m_ButtonOK, title);
        // Each of the three document events reparses the whole text into av, so av holds the
        // latest contents that parse.
        field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
            {
                public void changedUpdate(DocumentEvent e)
                {
                    update(field, av);
                }

                public void insertUpdate(DocumentEvent e)
                {
                    update(field, av);
                }

                public void removeUpdate(DocumentEvent e)
                {
                    update(field, av);
                }
            }); // field.getDocument().addDocumentListener (new DocumentListener ()
        // Added directly to m_CurCol rather than buffered in m_Rows, so it appears at the current
        // end of the column.
        m_CurCol.add(panel);
        return;
    } // private void defineNumEntryField ()

    private void endGroup()
    {
        // Renders the buffered rows as buttons into m_CurCol, then clears the buffer. The heading
        // and the vertical box are created only when the first non-empty row is found, so a group
        // in which nothing is asked adds nothing to the panel.
        boolean first = true;
        JPanel panel = null;
        JPanel gpanel = null;
        // Cells per row, matching the row * 3 + column key that define uses for conditions.
        final int cn = 3; // Column number
        for (int r = 0; r < m_RowNo; r++)
        {
            if (m_Rows.get(r) == null)
                continue; // no entries in this row
            if (first)
            {
                if (m_Title != null)
                {
                    m_CurCol.add(InputDialog.createTitle("Select " + m_Title));
                }
                panel = AuxStuff.createVerticalBox();
                m_CurCol.add(panel);
                panel.setAlignmentX(0);
                panel.setAlignmentY(0);
                first = false;
            }
            // Captured in a final local because the listeners outlive this call, and m_RadioGroup
            // is set to null at the end of it.
            final LinkedList<JToggleButton> group = m_RadioGroup;
            // A row gets a three-cell grid if it, or a neighbouring row, has both column 0 and
            // column 2 filled, so those rows line up as one block. For example, in the Side toggle
            // group with all five types asked, row 1 holds DISTAL, OCCLUSAL and MESIAL, so rows 0,
            // 1 and 2 are all gridded, with LINGUAL and BUCCAL in the middle cell above and below.
            // Any other row goes into the vertical box one button at a time.
            if ((m_Rows.get(r).get(0) != null &&
                 m_Rows.get(r).get(2) != null) ||
                (r > 0 &&
                 m_Rows.get(r - 1) != null &&
                 m_Rows.get(r - 1).get(0) != null &&
                 m_Rows.get(r - 1).get(2) != null) ||
                (r < m_RowNo - 1 &&
                 m_Rows.get(r + 1) != null &&
                 m_Rows.get(r + 1).get(0) != null &&
                 m_Rows.get(r + 1).get(2) != null))
            {
                // Each gridded row gets its own three-column grid panel.
                gpanel = new JPanel();
                GridLayout layout = new GridLayout(0, cn /* cols */);
                gpanel.setLayout(layout);
                panel.add(gpanel);
                gpanel.setAlignmentX(0);
                gpanel.setAlignmentY(0);

            } else
            {
                gpanel = null;
            }
            for (int c = 0; c < cn /* cols */; c++)
            {
                final AttributeType type = m_Rows.get(r).get(c);
                JComponent comp;
                if (type == null)
                {
                    // Empty cells become blank labels that hold grid positions; outside a grid
                    // they are dropped below.
                    comp = new JLabel("");
                } else
                {
                    String text = null;
                    // m_DummyDescs is keyed by row and column, so a DUMMY button reads the
                    // description stored for its cell.
                    final ClinicalConditionDesc desc = m_DummyDescs.get(r * cn + c);
                    if (type == AttributeType.DUMMY)
                    {
                        // Condition buttons show the condition description with tags removed. desc
                        // is set for DUMMY cells because define stores it under the same row and
                        // column.
                        text = StrTools.stripTags(desc.getConditionDescription(), false);
                    } else
                    {
                        text = AttributeType.getButtonText(type);
                    }
                    final JToggleButton button =
                        new JToggleButton(text)
                    {
                        @Override
                        public void setSelected(boolean b)
                        {
                            // The selection logic lives in setSelected so that both the action
                            // listener and the radio group's deselection calls update
                            // m_RequiredAttributes.
                            super.setSelected(b);
                            if (type == AttributeType.DUMMY)
                            {
                                // In a mutually exclusive category, every member gets a
                                // HAS_CONDITION entry, created as null if it is missing. A
                                // selection then sets the chosen member TRUE and every other
                                // member FALSE.
                                if (desc.getCategory().isMutuallyExclusive())
                                {
                                    for (ClinicalConditionDesc comp : m_Root.getClinicalConditionRoot().getClinicalConditions())
                                    {
                                        if (comp.getCategory() == desc.getCategory())
                                        {
                                            AttributeValue reqval =
                                                getValue(comp.getName(), AttributeType.HAS_CONDITION);
                                            if (reqval == null)
                                            {
                                                m_RequiredAttributes.add(new AttributeValue(comp.getName(),
                                                                                            AttributeType.HAS_CONDITION,
                                                                                            null));
                                            }
                                            if (b == true)
                                            {
                                                boolean onlyhascond = false;
                                                for (AttributeType ca : comp.getAttributes())
                                                {
                                                    if (ca != AttributeType.HAS_CONDITION)
                                                    {
                                                        onlyhascond = false;
                                                        break;
                                                    } else
                                                    {
                                                        onlyhascond = true;
                                                    }
                                                }
                                                AttributeValue groupmembercurval =
                                                    getValue(comp.getName(), AttributeType.HAS_CONDITION);
                                                groupmembercurval.m_AttributeValue = (comp == desc);

                                                // For an attribute-container category, the chosen
                                                // condition also gets a CUSTOM text built from its
                                                // description. That text passes through
                                                // ADentalNote's plug-in calls with the attributes,
                                                // the tooth range of the current selection when
                                                // there is one, and the parent text for [parent].
                                                if (comp == desc && comp.getCategory().isAttributeContainer())
                                                {
                                                    String value = comp.getConditionDescription();
                                                    value = ADentalNote.plugInAttributes(value, m_RequiredAttributes);
                                                    if (m_DR.getModel().getCurrentSelection() != null)
                                                    {
                                                        String range =
                                                            ADentalNote.getToothRangeString(m_DR.getModel().getCurrentSelection());
                                                        value = ADentalNote.plugInTootRange(value, range);
                                                    }
                                                    value = ADentalNote.plugin(value, "[parent]",
                                                                               StatusTextPane.getParentText(comp));
                                                    /*#
                                                     * destroy any previous condition
                                                     * for this same category
                                                     */
                                                    for (ClinicalConditionDesc rcomp : m_Root.getClinicalConditionRoot().getClinicalConditions())
                                                    {
                                                        if (rcomp.getCategory() == desc.getCategory())
                                                        {
                                                            String condname = rcomp.getName();
                                                            AttributeValue prev = getValue(condname, AttributeType.CUSTOM);
                                                            if (prev != null)
                                                            {
                                                                m_RequiredAttributes.remove(prev);
                                                            }
                                                        }
                                                    }
                                                    // Removing first leaves at most one CUSTOM entry per
                                                    // category, so switching from member A to member B
                                                    // replaces A's text with B's.
                                                    m_RequiredAttributes.add(new AttributeValue(comp.getName(),
                                                                                                AttributeType.CUSTOM,
                                                                                                value));
                                                }
                                            } else
                                            {
                                                // Deselection only matters for a one-button group,
                                                // where the button can be switched off and the
                                                // category's CUSTOM text is removed. In larger
                                                // groups, the listener calls setSelected(true) on
                                                // the clicked button, which has already replaced the
                                                // text.
                                                if (group != null &&
                                                    group.size() == 1 && comp == desc)
                                                {
                                                    for (ClinicalConditionDesc rcomp : m_Root.getClinicalConditionRoot().getClinicalConditions())
                                                    {
                                                        if (rcomp.getCategory() == desc.getCategory())
                                                        {
                                                            String condname = rcomp.getName();
                                                            AttributeValue prev = getValue(condname, AttributeType.CUSTOM);
                                                            if (prev != null)
                                                            {
                                                                m_RequiredAttributes.remove(prev);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else
                                {
                                    // Outside a mutually exclusive category, the condition gets a
                                    // HAS_CONDITION entry if it has no entry of any type. A
                                    // selection sets its first entry to TRUE; a deselection writes
                                    // nothing here.
                                    if (getValue(desc.getName()) == null)
                                    {
                                        m_RequiredAttributes.add(new AttributeValue(desc.getName(),
                                                                                    AttributeType.HAS_CONDITION,
                                                                                    null));
                                    }
                                    if (b == true)
                                    {
                                        getValue(desc.getName()).m_AttributeValue = b;
                                    }
                                }
                            } else
                            {
                                // Fixed attribute buttons write the boolean into the entry of
                                // their type. define buffered the type only when that entry
                                // exists.
                                getValue(type).m_AttributeValue = b;
                            }
                        }
                    }; // @Override public void setSelected (boolean b)}
                    comp = button;
                    if (group != null)
                    {
                        // Toggle groups have no list, so their buttons are not linked.
                        group.add(button);
                    }
                    button.addActionListener(new ActionListener()
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                // Radio behaviour: every button in the group is set, the clicked
                                // one to true and the rest to false, each through the overridden
                                // setSelected. A lone button, or a button in a toggle group, keeps
                                // the state Swing just gave it, and this call reruns setSelected
                                // so the value is recorded.
                                if (group != null && group.size() > 1)
                                {
                                    for (JToggleButton rb : group)
                                    {
                                        rb.setSelected(rb == button);
                                    }
                                } else
                                {
                                    button.setSelected(button.isSelected());
                                }
                            }
                        });
                    JComponent[] buttons = { button };
                    LayoutTools.checkMinWidth(buttons);
                } // else if (type == null)
                comp.setAlignmentX(0);
                comp.setAlignmentY(0);
                // Outside a grid, blank labels are skipped, so a row filled only in column 1 shows
                // a single stacked button.
                if (gpanel != null)
                {
                    gpanel.add(comp);
                } else
                {
                    if (!(comp instanceof JLabel))
                    {
                        panel.add(comp);
                    }
                }

            } // for (int c = 0; c < cn /* cols */; c++)
        } // for (int r = 0; r < m_RowNo; r++)
        // Resets the buffer so the next group starts at row 0.
        m_Rows.clear();
        m_RowNo = 0;
        if (m_RadioGroup != null && m_RadioGroup.size() > 0)
        {
            JComponent[] buttons = new JComponent[m_RadioGroup.size()];
            for (int i = 0; i < m_RadioGroup.size(); i++)
            {
                buttons[i] = m_RadioGroup.get(i);
            }
            LayoutTools.makeSameSize(buttons, (short) 1);
        }
        // Cleared so that a following toggle group leaves its buttons unlinked; this group's
        // listeners keep their own reference.
        m_RadioGroup = null;
    } // private void endGroup ()

/*#
 *
 * Create an attribute input panel from a combination of right click locations
 * and a particular menu item clicked on
 * @param DR the current patient dental record
 * @param menu the particular menu item
 * @param quadrant the quadrant in which the user clicked
 * @param buttonok the OK button
 */
    public AttributeInputPanel(DentalRecord DR, DentalMenuItem menu, int quadrant, JButton buttonok)
    {
        // The setup order matters: m_CurCol must exist and m_RequiredAttributes must be loaded
        // before the first define, because define looks attributes up and endGroup renders into
        // the column.
        m_RowNo = 0;
        // Horizontal box, so each column panel added later sits to the right of the previous one.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setAlignmentX(0);
        setAlignmentY(0);

        m_CurCol = new JPanel();
        add(m_CurCol);
        m_CurCol.setAlignmentX(0);
        m_CurCol.setAlignmentY(0);
        m_CurCol.setLayout(new BoxLayout(m_CurCol, BoxLayout.Y_AXIS));
        java.awt.Dimension max = new java.awt.Dimension(10000, 10000);
        setMaximumSize(max);

        m_MenuItem = menu;
        m_Root = DR.getClinicalContent();
        m_DR = DR;
        m_ButtonOK = buttonok;
        // These entries decide which of the fixed buttons below appear: only types that are
        // present with a null value get buffered.
        m_RequiredAttributes = menu.getRequireAttributes(m_Root);

        // Side toggle group laid out as a cross, with LINGUAL on top, DISTAL, OCCLUSAL and MESIAL
        // on one row, and BUCCAL below. This first endGroup call, made inside defineToggleGroup,
        // renders nothing because no rows are buffered yet.
        defineToggleGroup("Side");
        define(AttributeType.LINGUAL, 1);
        define(AttributeType.DISTAL, 0, false);
        define(AttributeType.OCCLUSAL, 1, false);
        define(AttributeType.MESIAL, 2);
        define(AttributeType.BUCCAL, 1);

        // LEFT goes in column 2 and RIGHT in column 0 of the same row, leaving column 1 blank.
        defineRadioGroup("Side"); // "Right/Left"
        define(AttributeType.LEFT, 2, false);
        define(AttributeType.RIGHT, 0);

        // Groups whose defines all use column 1 stack one button per row with no grid.
        defineRadioGroup("Kennedy Class");
        define(AttributeType.KENNEDY_CLASS_I, 1);
        define(AttributeType.KENNEDY_CLASS_II, 1);
        define(AttributeType.KENNEDY_CLASS_III, 1);
        define(AttributeType.KENNEDY_CLASS_IV, 1);

        defineRadioGroup("Crow/Root");
        define(AttributeType.CROWN, 1);
        define(AttributeType.CROWNROOT, 1);

        defineRadioGroup("Yes/No");
        // Two-choice groups put their options in columns 0 and 2 of one row, so endGroup draws
        // them as a three-cell grid with a blank middle.
        define(AttributeType.YES, 0, false);
        define(AttributeType.NO, 2);

        defineRadioGroup("Positive/Negative");
        define(AttributeType.POSITIVE, 0, false);
        define(AttributeType.NEGATIVE, 2);

        defineRadioGroup("Pulpal Involvement");
        define(AttributeType.PULPAL_INVOLVEMENT, 0, false);
        define(AttributeType.NO_PULPAL_INVOLVEMENT, 2);

        defineRadioGroup("Tooth Area");
        define(AttributeType.V_HORIZONTAL, 1);
        define(AttributeType.VERTICAL_APICAL, 1);
        define(AttributeType.VERTICAL_MIDDLE, 1);
        define(AttributeType.VERTICAL_CORONAL, 1);

        defineRadioGroup("Root Area");
        define(AttributeType.APICAL, 1);
        define(AttributeType.CERVICAL, 1);
        define(AttributeType.MIDROOT, 1);

        defineRadioGroup("Location");
        define(AttributeType.SINUS, 1);
        define(AttributeType.NASOFOSSA, 1);
        define(AttributeType.SUBMANDIBULARFOSSA, 1);
        define(AttributeType.MANDIBULAR_CANAL, 1);

        defineRadioGroup("Generality");
        define(AttributeType.LOCALIZED, 1);
        define(AttributeType.GENERALIZED, 1);

        defineRadioGroup("Severity");
        define(AttributeType.MILD, 1);
        define(AttributeType.MODERATE, 1);
        define(AttributeType.SEVERE, 1);

        /*#
         * Location defined ahead of jaw
         */
        defineRadioGroup("Location");
        define(AttributeType.GINGIVAL, 1);
        define(AttributeType.PERIODONTAL, 1);
        define(AttributeType.PERICORONAL, 1);



        /*#
         * Jaw defined after location
         */
        defineRadioGroup("Jaw");
        define(AttributeType.UPPER, 1);
        define(AttributeType.LOWER, 1);

        defineRadioGroup("Shape");
        define(AttributeType.ELEVATED, 1);
        define(AttributeType.FLAT, 1);

        defineRadioGroup("");
        define(AttributeType.ULCERATED, 1);
        define(AttributeType.NONULCERATED, 1);

        defineRadioGroup("Consistency ");
        define(AttributeType.HOMOGENEOUS, 1);
        define(AttributeType.NONHOMOGENEOUS, 1);

        defineRadioGroup("Correction");
        define(AttributeType.CORRECTED, 0, false);
        define(AttributeType.NONCORRECTED, 2);

        defineRadioGroup("Pain");
        define(AttributeType.PAIN, 0, false);
        define(AttributeType.NO_PAIN, 2);

        defineRadioGroup("Impaction");
        define(AttributeType.SOFT, 1);
        define(AttributeType.HARD, 1);

        defineRadioGroup("Orientation");
        define(AttributeType.VERTICAL, 1);
        define(AttributeType.HORIZONTAL, 1);
        define(AttributeType.MESIOANGULAR, 1);
        define(AttributeType.DISTOANGULAR, 1);

        // Adds one radio group per mutually exclusive category among the conditions this item asks
        // about, and records the parents of attribute-group conditions.
        LinkedList<AttributeAction> acts = menu.getAttributeActions();

        LinkedList<ClinicalConditionCategory> mutcats = new LinkedList<ClinicalConditionCategory>();
        for (AttributeAction aa : acts)
        {
            // Only ASK_USER actions create controls; an unknown condition name is skipped.
            if (aa.m_AttributeInputMethod == AttributeInputMethod.ASK_USER)
            {
                ClinicalConditionDesc ccd = m_Root.getClinicalConditionRoot().getClinicalCondition(aa.m_CustomCondition);
                if (ccd == null)
                    continue;
                if (ccd.getCategory().isMutuallyExclusive())
                {
                    // mutcats ensures that a category shared by several actions gets only one
                    // group.
                    if (!mutcats.contains(ccd.getCategory()))
                    {
                        String title = StrTools.stripTags(ccd.getCategory().getNodeText(), false);
                        // A false showTitle gives a null title and therefore no heading.
                        // addSeparator overrides this with an empty title, so endGroup still adds
                        // a heading that reads only "Select ".
                        if (ccd.showTitle() == false)
                        {
                            title = null;
                        }
                        if (ccd.addSeparator())
                        {
                            title = "";
                        }
                        // Called before m_CurCol may be replaced, so the previous group is
                        // rendered into the old column.
                        defineRadioGroup(title);
                        boolean multicol = false;
                        for (ClinicalConditionDesc comp : m_Root.getClinicalConditionRoot().getClinicalConditions())
                        {
                            // If any member of the category starts a column, the category opens a
                            // new column panel and its members begin in column 0.
                            if (comp.getCategory() == ccd.getCategory() && comp.addColumn())
                            {
                                multicol = true;
                                break;
                            }
                        }
                        int column = 1;
                        int maxrow = 0;
                        if (multicol)
                        {
                            column = 0;
                            // The new column stays current, so later groups and numeric fields are
                            // also added to it.
                            m_CurCol = new JPanel();
                            add(m_CurCol);
                            m_CurCol.setAlignmentX(0);
                            m_CurCol.setAlignmentY(0);
                            m_CurCol.setLayout(new BoxLayout(m_CurCol, BoxLayout.Y_AXIS));
                        }
                        for (ClinicalConditionDesc comp : m_Root.getClinicalConditionRoot().getClinicalConditions())
                        {
                            if (comp.getCategory() == ccd.getCategory())
                            {
                                // This is true only when the member lists at least one attribute
                                // and all of them are HAS_CONDITION; a member with other
                                // attributes, or with none, gets no button.
                                boolean onlyhascond = false;
                                for (AttributeType ca : comp.getAttributes())
                                {
                                    if (ca != AttributeType.HAS_CONDITION)
                                    {
                                        onlyhascond = false;
                                        break;
                                    } else
                                    {
                                        onlyhascond = true;
                                    }
                                }
                                if (onlyhascond)
                                {
                                    // A member with addColumn restarts at row 0 in column 1, while
                                    // maxrow remembers how far the earlier column went. For
                                    // example, members A, B (addColumn) and C give A at row 0
                                    // column 0, then B at row 0 and C at row 1 in column 1, and
                                    // m_RowNo ends as max(1, 2) = 2. With no column 2 entry there
                                    // is no grid, so endGroup stacks A, B and C in row order.
                                    if (comp.addColumn())
                                    {
                                        maxrow = Math.max(maxrow, m_RowNo);
                                        m_RowNo = 0;
                                        column = 1;
                                    }
                                    define(comp, column, true);
                                }
                            }
                        }
                        // endGroup renders rows up to m_RowNo, so the count must cover the taller
                        // of the two columns.
                        m_RowNo = Math.max(maxrow, m_RowNo);
                        mutcats.add(ccd.getCategory());
                    }
                }
                // For an attribute-group category, the parent's node text with tags stripped gets
                // a TRUE HAS_CONDITION entry once. getInputedAttributeValues renames the group's
                // CUSTOM value to this same name.
                if (ccd.getCategory().isAttributeGroup())
                {
                    String parentname = StrTools.stripTags(StatusTextPane.findParent(ccd.getCategory()).getNodeText(), false);
                    if (getValue(parentname, AttributeType.HAS_CONDITION) == null)
                    {
                        m_RequiredAttributes.add(new AttributeValue(parentname,
                                                                    AttributeType.HAS_CONDITION,
                                                                    Boolean.TRUE));
                    }
                }
            }
        } // for (AttributeAction aa : acts)

        /*#
         * Go thru all required attributes and create data entry controls
         * for any queries to the user
         */
        for (AttributeValue av : m_RequiredAttributes)
        {
            // Numeric entry fields are made for the required numeric attributes of known
            // conditions, each prompted by its condition's input prompt. SIZE uses integer input.
            ClinicalConditionDesc cc = m_Root.getClinicalConditionRoot().getClinicalCondition(av.m_CustomCondition);
            if (cc != null)
            {
                String desc = cc.getConditionDescription();
                desc = ADentalNote.plugin(desc, "[n]", "...");
                desc = ADentalNote.plugin(desc, AttributeType.getTag(AttributeType.WIDTH), "...");
                desc = ADentalNote.plugin(desc, AttributeType.getTag(AttributeType.HEIGHT), "...");
                desc = ADentalNote.plugin(desc, AttributeType.getTag(AttributeType.LENGTH), "...");
                desc = ADentalNote.plugin(desc, AttributeType.getTag(AttributeType.SIZE), "...");
                desc = ADentalNote.plugin(desc, AttributeType.getTag(AttributeType.DECIMAL), "...");
                desc = ADentalNote.plugin(desc, AttributeType.getTag(AttributeType.INTEGER), "...");
                desc = StrTools.stripTags(desc, false);
                if (av.m_AttributeType == AttributeType.SIZE)
                {
                    defineNumEntryField(av, cc.getInputPrompt(), NumericInputType.INTEGER);
                }
                if (av.m_AttributeType == AttributeType.WIDTH)
                {
                    defineNumEntryField(av, cc.getInputPrompt(), NumericInputType.WIDTH);
                }
                if (av.m_AttributeType == AttributeType.HEIGHT)
                {
                    defineNumEntryField(av, cc.getInputPrompt(), NumericInputType.HEIGHT);
                }
                if (av.m_AttributeType == AttributeType.LENGTH)
                {
                    defineNumEntryField(av, cc.getInputPrompt(), NumericInputType.LENGTH);
                }
                if (av.m_AttributeType == AttributeType.DECIMAL)
                {
                    defineNumEntryField(av, cc.getInputPrompt(), NumericInputType.DECIMAL);
                }
                if (av.m_AttributeType == AttributeType.INTEGER)
                {
                    defineNumEntryField(av, cc.getInputPrompt(), NumericInputType.INTEGER);
                }
            }
        } // for (AttributeValue av : m_RequiredAttributes)
        // Renders the last buffered group. The numeric fields were added to m_CurCol before this
        // call, so they appear above that last group's heading and buttons.
        endGroup();
    } // public AttributeInputPanel (DentalRecord DR, DentalMenuItem menu, int quadrant, JButton buttonok)

}
