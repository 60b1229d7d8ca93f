package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TableModelListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import sytavio.ui.MenuViewItem;
import ralradex.res.RxText;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
    private RxTextField m_XField;
    private RxTextField m_YField;
    private RxTextField m_WField;
    private RxTextField m_HField;
    private RxTextField m_BorderWField;
    private RxTextField m_BorderHField;
    private RxTextField m_BorderRField;
    private FontSelectorPane ofont;
    private AbstractButton m_ButtonCrop;
    private AbstractButton m_ButtonShowAnnotations;
    private AbstractButton m_ButtonShowMeasurements;
    boolean m_SelectPosForAll = true;
    private JLabel m_ObjectLabel;
    TextPositionSelection m_TextPositionPane;
    JLabel m_NotCalibratedLabel;
    JPanel m_InnerProperties;
    LayoutObject m_Selected;
    JComboBox m_ScaleCombo;
    JCheckBox snapToEdges;
    JCheckBox snapToObjects;
    JCheckBox scaleWithBox;
    protected EditorPane editorPane;
    protected EditorPane editorPane3;
    JSlider m_AlphaSlider;
    JLabel m_AlphaLabel;
    JPanel bgcolor;
    JPanel fgcolor;
    JTable m_ContentTable;
    JCheckBox m_SetForAll;
    JCheckBox m_ShowTextBox;
    ContentTablePanel m_ContentPanel;

    class EditorPane extends JPanel implements TableModelListener {
        volatile boolean m_Printing;

        double m_Scale;
        int m_TranslateX, m_TranslateY;

        boolean m_EditorPaneOpen = false;
        JDialog m_EditorDialog;
        JTextArea m_EditorArea;
        LayoutObject m_EditorSelected;

        private void editTextBoxText() {
            final JDialog d = new JDialog(ImgPrintEditor.this, false);
            d.setUndecorated(true);

            // Keep a copy of the text as it was before editing, so that Escape can restore it
            // after the area has changed it.
            final String oldtext = new String(m_Selected.m_CustomTexts[0]);
            final JTextArea jta = new JTextArea(m_Selected.m_CustomTexts[0]);
            jta.setSelectionStart(0);
            jta.setSelectionEnd(m_Selected.m_CustomTexts[0].length());
            jta.setLineWrap(true);
            jta.setWrapStyleWord(true);
            Border inner = BorderFactory.createMatteBorder(0, 3, 0, 3, Color.WHITE);
            Border outer = BorderFactory.createLineBorder(Color.BLACK);
            Border b = BorderFactory.createCompoundBorder(outer, inner);
            jta.setBorder(b);
            // The area gets the same size as the box. The width comes from the top corners, and
            // the height runs from the top-right y down to the bottom-left y.
            int width = m_Selected.m_TopRight.x - m_Selected.m_TopLeft.x;
            int height = m_Selected.m_BottomLeft.y - m_Selected.m_TopRight.y;
            jta.setPreferredSize(new Dimension(width, height));
            jta.setFont(m_Selected.m_DisplayFont);
            d.add(jta);
            d.pack();
            // The box corners are in unscrolled pane coordinates. Add the pane translation first,
            // then convert to screen coordinates, because the undecorated dialog is positioned on
            // screen.
            Point p = new Point(m_Selected.m_TopLeft);
            p.x += m_TranslateX;
            p.y += m_TranslateY;
            SwingUtilities.convertPointToScreen(p, editorPane);
            d.setLocation(p);
            // Set the flag before the dialog is shown. The focus listener commits the text only
            // while this flag is true, which limits the commit to one time per edit session.
            m_EditorPaneOpen = true;
            d.setVisible(true);
            m_EditorDialog = d;
            m_EditorArea = jta;
            // Capture the object being edited. The commit and cancel handlers write to this
            // object, even if m_Selected points somewhere else by then.
            m_EditorSelected = m_Selected;
            // Property controls are hidden and the image buttons are disabled while free text is
            // edited inline. The commit and cancel handlers bring them back through setSelected.
            m_InnerProperties.setVisible(false);
            m_NotCalibratedLabel.setVisible(false);
            m_ObjectLabel.setText("(" + ResImg.L_PRINT_EDITOR_EDIT_FREE_TEXT + ")");
            m_ButtonCrop.setEnabled(false);
            m_ButtonShowAnnotations.setEnabled(false);
            m_ButtonShowMeasurements.setEnabled(false);

            jta.addFocusListener(new FocusListener() {
                public void focusLost(FocusEvent fe) {
                    if (m_EditorPaneOpen) {
                        m_EditorSelected.m_CustomTexts[0] = m_EditorArea.getText();
                        m_Selected = m_EditorSelected;
                        editorPane.setSelected();
                        // Clear the flag before dispose, so a second focusLost raised by disposing
                        // does nothing.
                        m_EditorPaneOpen = false;
                        repaint();
                        m_EditorDialog.dispose();
                    }
                }

                public void focusGained(FocusEvent fe) {
                }
            });

            jta.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        m_EditorSelected.m_CustomTexts[0] = oldtext;
                        // Clear the flag before dispose. Disposing can make the area lose focus,
                        // and focusLost would then write the edited text over the restored
                        // oldtext.
                        m_EditorPaneOpen = false;
                        m_EditorDialog.dispose();
                        m_Selected = m_EditorSelected;
                        editorPane.setSelected();
                        repaint();
                    }
                }
            });
        }
        public void setSelected() {
            if (m_Selected != null) {
                if (m_Selected.m_Image != null) {
                    if (m_Selected.m_CropRec != null) {
                        // Printed size in mm is pixel size times pixel count times scale. For
                        // example, 0.1 mm × 1000 px × 0.5 gives 50 mm. A crop rectangle takes the
                        // place of the full image size.
                        m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
                        m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
                    }
                    else {
                        m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
                        m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
                    }
                    m_ObjectLabel.setText(MenuViewItem.formImageRefString(m_Selected.m_Image.getCImage()).toUpperCase());
                }
                else if (m_Selected.m_PureTextBox || m_Selected.m_ImageType == 0) {
                    m_ObjectLabel.setText(ResImg.L_PRINT_EDITOR_TEXTBOX);
                }
                else {
                    m_ObjectLabel.setText(getImageRefText(m_Selected));
                }
                resetContentTable();
                boolean allsamepos = true;
                int spos = 0;
                // With no positions, spos stays 0. The loop below starts at index 1, so an array
                // of one element counts as all the same.
                if (m_Selected.m_TextBoxPos != null && m_Selected.m_TextBoxPos.length > 0) {
                    spos = m_Selected.m_TextBoxPos[0];
                }
                for (int i = 1; i < m_Selected.m_TextBoxPos.length; i++) {
                    if (m_Selected.m_TextBoxPos[i] != spos) {
                        allsamepos = false;
                        break;
                    }
                }
                if (allsamepos) {
                    m_SetForAll.setSelected(true);
                    m_SelectPosForAll = true;
                }
                else {
                    m_SetForAll.setSelected(false);
                    m_SelectPosForAll = false;
                }
                m_TextPositionPane.setPosition(spos);
                // Make sure one content row is selected so that the row-dependent controls have a
                // target.
                if (m_ContentTable.getSelectedRow() < 0) {
                    m_ContentTable.getSelectionModel().setSelectionInterval(0, 0);
                }
                snapToEdges.setSelected(m_Selected.m_SnapToEdges);
                snapToObjects.setSelected(m_Selected.m_SnapToObjects);
                scaleWithBox.setSelected(m_Selected.m_ScaleWithBox);
                // Alpha is stored as 0..1 and shown as a percentage. For example, 0.75 becomes 75
                // and "75%". The cast truncates toward zero.
                m_AlphaSlider.setValue((int)(m_Selected.m_TextBoxAlpha * 100));
                m_AlphaLabel.setText(((int)(m_Selected.m_TextBoxAlpha * 100)) + "%");
                m_ShowTextBox.setSelected(m_Selected.m_ShowTextBox);
                if (m_Selected.m_NotCalibrated) {
                    m_NotCalibratedLabel.setVisible(true);

                }
                else {
                    m_NotCalibratedLabel.setVisible(false);
                }
                ofont.setFontAndColors(m_Selected.m_Font, m_Selected.m_Background, m_Selected.m_Foreground);

                DecimalFormat df = new DecimalFormat("0.00");

                m_ButtonShowMeasurements.setSelected(m_Selected.m_ShowMeasurements);
                m_ButtonShowAnnotations.setSelected(m_Selected.m_ShowAnnotations);
                // Listeners are detached while the fields are filled from the object. Otherwise
                // these programmatic updates would come back as user edits and be written to the
                // object again. They are reattached after the last field is set.
                removeActionListeners();
                // The combo is matched by its two-decimal string, so a scale of 1.5 selects
                // "1.50".
                m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                m_XField.setDoubleValue(m_Selected.m_X);
                m_YField.setDoubleValue(m_Selected.m_Y);
                m_WField.setDoubleValue(m_Selected.m_Width);
                m_HField.setDoubleValue(m_Selected.m_Height);
                m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
                m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
                m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);
                bgcolor.setBackground(m_Selected.m_BorderFill);
                fgcolor.setBackground(m_Selected.m_BorderEdge);
                addActionListeners();
                // Crop and the annotation and measurement toggles only apply to objects with an
                // image. Here they are only enabled; they are disabled on the no-selection path
                // and in the inline text edit.
                if (m_Selected.m_Image != null) {
                    m_ButtonCrop.setEnabled(true);
                    m_ButtonShowAnnotations.setEnabled(true);
                    m_ButtonShowMeasurements.setEnabled(true);
                }
                m_InnerProperties.setVisible(true);
                // A pure text box has a single text, so position is always applied to all entries.
                // The content panel and the set-for-all and show-text-box controls are hidden or
                // locked.
                if (m_Selected.m_PureTextBox) {
                    m_ContentPanel.setVisible(false);
                    m_SetForAll.setSelected(true);
                    m_SelectPosForAll = true;
                    m_SetForAll.setEnabled(false);
                    m_ShowTextBox.setEnabled(false);
                }
                else {
                    m_ContentPanel.setVisible(true);
                    m_SetForAll.setEnabled(true);
                    m_ShowTextBox.setEnabled(true);
                }
            }
            else {
                // With nothing selected, the property area is hidden and the label explains that
                // no image is selected.
                m_InnerProperties.setVisible(false);
                m_NotCalibratedLabel.setVisible(false);
                m_ObjectLabel.setText("(" + ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECT + ")");
                m_ButtonCrop.setEnabled(false);
                m_ButtonShowAnnotations.setEnabled(false);
                m_ButtonShowMeasurements.setEnabled(false);
            }
            repaint();
        }

        @Override
        public void paint(Graphics g) {
            // Painting is skipped while either pane is printing, so screen painting does not run
            // at the same time as a print pass.
            if (editorPane.m_Printing || editorPane3.m_Printing) return;
            super.paint(g);
            paintInner(g);
        }

        public volatile boolean m_Painting = false;

        public String getImageRefText(LayoutObject o) {
            String[] types = {" ",
            RxText.L_PANORAMIC,
            RxText.L_CEPHALOMETRIC,
            RxText.L_INTRAORAL,
            RxText.L_PHOTO,
            RxText.L_CBCT,
            " "
            };


            // m_ImageType is used directly as an index. Types 0 and 6 give a blank name, and any
            // value outside 0..6 throws ArrayIndexOutOfBoundsException.
            String imageRefText = types[o.m_ImageType];
            // A subtype is only added when it is positive, and it is padded with spaces on both
            // sides.
            if (o.m_ImageSubType > 0) {
                imageRefText = imageRefText + " " + snapshotTypeToString(o.m_ImageSubType) + " ";
            }
            return (imageRefText.toUpperCase() + " " + ResImg.L_PRINT_EDITOR_SLOT);
        }
    }

}
