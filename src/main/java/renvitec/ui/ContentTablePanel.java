/*
 * Shows the entries of one layout object as rows of a JTable, with add, remove, move-up and
 * move-down buttons beneath it. Each row i stands for index i of four parallel arrays on the
 * selected LayoutObject: custom texts, contents, line breaks and positions. Callers must supply
 * both the object via setSelected and a model via setModel before the buttons do anything. Each
 * button edits the arrays in place, calls updateModel to rebuild the table model from them, then
 * restores the selection on a later event-dispatch pass.
 */
package renvitec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.datatips.DataTipManager;

/**
 * Large JPanel with the content table model and JTable to display those entries.
 * It contains also add, delete, and swapping buttons.
 */
public class ContentTablePanel extends javax.swing.JPanel {
   
  JTable m_ContentTable;
  /**
   * Object whose arrays are edited by the buttons; all four of its arrays must have the same
   * length, since the loops index them together.
   */
  LayoutObject m_Selected;
  ContentTableModel m_TableModel;

  /**
   * Installs the model and reapplies column widths and editors, which must be done after every
   * model swap because JTable rebuilds its columns from a new model by default. The model needs at
   * least three columns.
   */
  public void setModel(ContentTableModel model) {

    m_TableModel = model;
    m_ContentTable.setModel(m_TableModel);

    m_ContentTable.getColumnModel().getColumn(0).setPreferredWidth(100);
    // Column 0 is edited through a combo box listing the strings from ImgPrintEditor.
    m_ContentTable.getColumnModel().getColumn(0).setCellEditor(new MyComboBoxEditor(ImgPrintEditor.get_reordered_item_strings()));
    m_ContentTable.getColumnModel().getColumn(1).setPreferredWidth(70);
    m_ContentTable.getColumnModel().getColumn(2).setPreferredWidth(25);
    m_ContentTable.getColumnModel().getColumn(2).setCellEditor(new OneClickEditor());
    
    // Lets a keystroke that starts an edit hand focus to the cell editor, so typing goes straight
    // into it.
    m_ContentTable.setSurrendersFocusOnKeystroke(true);
  }

  /**
   * Only stores the reference; the table is not refreshed here, so setModel is called separately.
   */
  public void setSelected(LayoutObject textBox) {
    m_Selected = textBox;
  }

  public JTable getTable() {
    return m_ContentTable;
  }

  public ContentTablePanel() {

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setAlignmentX(CENTER_ALIGNMENT);
    setAlignmentY(TOP_ALIGNMENT);
    setBackground(LAFConstants.BACKGROUND);
    
    m_ContentTable = new JTable();
    DataTipManager.get().register(m_ContentTable);
    JScrollPane scr = new JScrollPane(m_ContentTable);
    add(scr);
    scr.setAlignmentX(CENTER_ALIGNMENT);

    JPanel buttonPanel = PanelFactory.createEmptyPanel(0);
    buttonPanel.setAlignmentX(CENTER_ALIGNMENT);
    buttonPanel.setOpaque(false);

    final JButton add = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
    final JButton remove = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
    final JButton up = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_UP);
    final JButton down = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DOWN);

    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(add);
    buttonPanel.add(Box.createHorizontalStrut(2));
    buttonPanel.add(remove);
    buttonPanel.add(Box.createHorizontalStrut(2));
    buttonPanel.add(up);
    buttonPanel.add(Box.createHorizontalStrut(2));
    buttonPanel.add(down);
    buttonPanel.add(Box.createHorizontalGlue());


    add(Box.createVerticalStrut(4));
    add(buttonPanel);
    add(Box.createVerticalStrut(2));
    
    // Only add works with no row selected; the other buttons wait for the selection listener.
    remove.setEnabled(false);
    up.setEnabled(false);
    down.setEnabled(false);
    
    // Single selection makes getSelectedRow the only row each button acts on.
    m_ContentTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_ContentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Remove needs any row, up needs a row above (row > 0) and down a row below; with 3 rows
        // and row 2 selected, only remove and up get enabled.
        int row = m_ContentTable.getSelectedRow();
        if (row >= 0) {
          remove.setEnabled(true);
          if (row > 0) up.setEnabled(true);
          if (row < m_ContentTable.getRowCount() - 1) down.setEnabled(true);
        }
        else {
          remove.setEnabled(false);
          up.setEnabled(false);
          down.setEnabled(false);
        }
      }
    });

    // remove the selected row
    remove.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {

        final int i = m_ContentTable.getSelectedRow();
        // The length check stops a zero-length array from producing a size of -1 in the
        // allocations below.
        if (i < 0 || (m_Selected == null) || (m_TableModel == null) || m_Selected.m_CustomTexts.length <= 0) {
          return;
        }
        String[] customs = new String[m_Selected.m_CustomTexts.length - 1];
        int[] contents = new int[m_Selected.m_TextBoxContents.length - 1];
        boolean[] breaks = new boolean[m_Selected.m_TextBoxLineBreaks.length - 1];
        int[] positions = new int[m_Selected.m_TextBoxPos.length - 1];
        
        // j walks the old arrays and k the new ones; skipping j == i drops that row, so removing
        // row 1 of [a,b,c] gives [a,c].
        for (int j = 0, k = 0 ; j < m_Selected.m_TextBoxContents.length ; j++) {
          if (j == i) continue;
          customs[k] = m_Selected.m_CustomTexts[j];
          contents[k] = m_Selected.m_TextBoxContents[j];
          breaks[k] = m_Selected.m_TextBoxLineBreaks[j];
          positions[k] = m_Selected.m_TextBoxPos[j];
          k++;
        }
        m_Selected.m_CustomTexts = customs;
        m_Selected.m_TextBoxContents = contents;
        m_Selected.m_TextBoxLineBreaks = breaks;
        m_Selected.m_TextBoxPos = positions;
        updateModel();
        // Deferred until the rebuilt model has settled, then selects the row just above the
        // removed one.
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            m_ContentTable.getSelectionModel().setSelectionInterval(i - 1, i - 1);
          }
        });
      }
    });
    add.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        
        if ((m_Selected == null) || (m_TableModel == null)) return;
        // Each array grows by one; the old entries are copied and the new last slot filled below.
        String[] customs = new String[m_Selected.m_CustomTexts.length+1];
        int[] contents = new int[m_Selected.m_TextBoxContents.length+1];
        boolean[] breaks = new boolean[m_Selected.m_TextBoxLineBreaks.length+1];
        int[] positions = new int[m_Selected.m_TextBoxPos.length+1];
        final int oldlen = m_Selected.m_TextBoxContents.length;
        for (int j = 0 ; j < oldlen ; j++) {
          customs[j] = m_Selected.m_CustomTexts[j];
          contents[j] = m_Selected.m_TextBoxContents[j];
          breaks[j] = m_Selected.m_TextBoxLineBreaks[j];
          positions[j] = m_Selected.m_TextBoxPos[j];
        }
        // A new row has no custom text, content 0, no line break and position 10.
        customs[oldlen] = null;
        contents[oldlen] = 0;
        breaks[oldlen] = false;
        positions[oldlen] = 10;
        m_Selected.m_CustomTexts = customs;
        m_Selected.m_TextBoxContents = contents;
        m_Selected.m_TextBoxLineBreaks = breaks;
        m_Selected.m_TextBoxPos = positions;

        updateModel();
        // With 3 old rows, oldlen is 3, so the new fourth row is selected and its column 0 combo
        // editor opened.
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            m_ContentTable.getSelectionModel().setSelectionInterval(oldlen, oldlen);
            m_ContentTable.setEditingColumn(0);
            m_ContentTable.setEditingRow(oldlen);
            m_ContentTable.editCellAt(oldlen, 0);
          }
        });
      }
    });
    up.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {

        final int i = m_ContentTable.getSelectedRow();
        // Row 0 cannot move up, so i must be at least 1.
        if (i < 1 || (m_Selected == null) || (m_TableModel == null)) {
          return;
        }
        // Swaps entry i with i - 1 in all four arrays through temporaries; with i = 2, rows 1 and
        // 2 trade places and the selection follows to row 1.
        String customs = m_Selected.m_CustomTexts[i - 1];
        int contents = m_Selected.m_TextBoxContents[i - 1];
        boolean breaks = m_Selected.m_TextBoxLineBreaks[i - 1];
        int positions = m_Selected.m_TextBoxPos[i - 1];

        m_Selected.m_CustomTexts[i - 1] = m_Selected.m_CustomTexts[i];
        m_Selected.m_TextBoxContents[i - 1] = m_Selected.m_TextBoxContents[i];
        m_Selected.m_TextBoxLineBreaks[i - 1] = m_Selected.m_TextBoxLineBreaks[i];
        m_Selected.m_TextBoxPos[i - 1] = m_Selected.m_TextBoxPos[i];
        
        m_Selected.m_CustomTexts[i] = customs;
        m_Selected.m_TextBoxContents[i] = contents;
        m_Selected.m_TextBoxLineBreaks[i] = breaks;
        m_Selected.m_TextBoxPos[i] = positions;
        updateModel();
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            m_ContentTable.getSelectionModel().setSelectionInterval(i - 1, i - 1);
          }
        });
      }
    });
    down.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {

        final int i = m_ContentTable.getSelectedRow();
        final int j = m_ContentTable.getRowCount();
        // The last row cannot move down; with 4 rows, j - 1 is 3, so only rows 0 to 2 qualify.
        if (i < 0 || i >= j - 1 || (m_Selected == null) || (m_TableModel == null)) {
          return;
        }
        // Swaps entry i with i + 1 in all four arrays, then the selection follows the moved row to
        // i + 1.
        String customs = m_Selected.m_CustomTexts[i + 1];
        int contents = m_Selected.m_TextBoxContents[i + 1];
        boolean breaks = m_Selected.m_TextBoxLineBreaks[i + 1];
        int positions = m_Selected.m_TextBoxPos[i + 1];

        m_Selected.m_CustomTexts[i + 1] = m_Selected.m_CustomTexts[i];
        m_Selected.m_TextBoxContents[i + 1] = m_Selected.m_TextBoxContents[i];
        m_Selected.m_TextBoxLineBreaks[i + 1] = m_Selected.m_TextBoxLineBreaks[i];
        m_Selected.m_TextBoxPos[i + 1] = m_Selected.m_TextBoxPos[i];
        
        m_Selected.m_CustomTexts[i] = customs;
        m_Selected.m_TextBoxContents[i] = contents;
        m_Selected.m_TextBoxLineBreaks[i] = breaks;
        m_Selected.m_TextBoxPos[i] = positions;
        updateModel();
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            m_ContentTable.getSelectionModel().setSelectionInterval(i + 1, i + 1);
          }
        });
      }
    });

  }

  /**
   * Update the whole table model for the currently selected layout object.
   */
  private void updateModel() {

    // refresh model
    TableModelListener[] ls = m_TableModel.getTableModelListeners();
    // Listeners are read from the old model first, because setModel replaces m_TableModel. The
    // positions array is not passed, so positions do not show in the table.
    setModel(new ContentTableModel(m_Selected.m_TextBoxContents, m_Selected.m_TextBoxLineBreaks, m_Selected.m_CustomTexts));
    // Carries the old model's listeners over to the new model so they keep receiving its events.
    for (TableModelListener l : ls) {
      m_TableModel.addTableModelListener(l);
    }
    m_TableModel.fireTableDataChanged();
    
  }

}
