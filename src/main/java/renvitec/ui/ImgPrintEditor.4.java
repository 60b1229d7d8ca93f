package renvitec.ui;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import ralradex.res.RxText;

/**
 * Print layout editor dialog. Page geometry is in millimetres. Each page's objects are held in
 * m_Layouts, and m_Layout is the list being edited on screen.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
    private RxTextField m_XField, m_YField, m_WField, m_HField;
    private AbstractButton m_ButtonCrop;
    /**
     * The defaults describe an A4 landscape page in millimetres. The margins, header and footer
     * are subtracted from this page size when "scale to fit" works out the usable area.
     */
    protected double m_PageWidth = 297.0; // A4 Landscape
    protected double m_PageHeight = 210.0;
    protected double m_TopMargin = 10.0;
    protected double m_BottomMargin = 10.0;
    protected double m_LeftMargin = 10.0;
    protected double m_RightMargin = 10.0;
    protected double m_HeaderHeight = 25.4;
    protected double m_FooterHeight = 25.4;
    /**
     * Page n in the thumbnail list corresponds to m_Layouts.get(n-1). The send-to-page and
     * copy-to-page menus rely on the two lists staying in the same order.
     */
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();
    /**
     * Objects are kept in paint order. Send to back moves an object to the head of the list and
     * bring to front moves it to the tail. Hit testing in mousePressed keeps the last match, so
     * the tail object wins where objects overlap.
     */
    protected LinkedList<LayoutObject> m_Layout = new LinkedList<>();
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();
    private int m_PageNumber;
    private ImgPrintEditorDocument m_Document;
    /**
     * This is the object that the mouse handlers, popup actions and coordinate fields act on. It
     * is set to null after a move, copy or remove to another page.
     */
    LayoutObject m_Selected;

    JComboBox m_ScaleCombo;
    JPanel m_PagesPanel;
    ImageList m_PageThumbnails;
    JScrollPane m_PageScroll;

    protected EditorPane editorPane;


    /**
     * These labels are also passed to m_ScaleCombo as its selected item, so they must match the
     * combo's entries as text.
     */
    String scale_strings[] = {"0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0"};

    /**
     * A small label-only popup shown next to the page thumbnails during a drag, naming the page
     * the object would be sent or copied to.
     */
    class HelpPopup extends JPopupMenu {
        String m_Title;
        JLabel m_TitleLabel;

        public HelpPopup(String title) {
            super(title);
            m_Title = title;
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            // The title is wrapped in an HTML table header cell so the label renders it as bold
            // HTML text.
            m_TitleLabel = new JLabel("<html><table><th>" + title);
            m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(11.0f));
            add(m_TitleLabel);
            setOpaque(false);
        }

        public void setText(String text) {
            m_TitleLabel.setText("<html><table><th>" + text);
        }
    }

    /**
     * While this popup is non-null, a drag over the thumbnails is in progress. mouseReleased uses
     * that to decide whether a drop should happen.
     */
    HelpPopup m_Pop = null;

    /**
     * Canvas that draws the current page and turns mouse input into moving, resizing, cropping and
     * dropping objects onto other pages.
     */
    class EditorPane extends JPanel implements TableModelListener {

        /**
         * m_MouseX and m_MouseY are screen pixels relative to the translated page origin, so
         * m_TranslateX and m_TranslateY are subtracted from the raw event position.
         */
        int m_MouseX, m_MouseY;
        /**
         * These are set on every mouseMoved. Because mouseDragged does not update them, they stay
         * fixed at the last position before the button went down, and every drag delta is measured
         * from that point.
         */
        int m_DragStartX, m_DragStartY;
        boolean m_Dragging;
        boolean m_Dropping;
        boolean m_CopyDropping;
        int m_DropPage;

        /**
         * This is a snapshot of the object's geometry taken on the first drag event. Later events
         * compute absolute positions from the snapshot instead of adding up increments.
         */
        double m_DragObjectX, m_DragObjectY;
        double m_DragObjectWidth, m_DragObjectHeight;
        /**
         * m_Scale is screen pixels per millimetre for the whole page. m_DragScale is the object's
         * own scale at the start of the drag.
         */
        double m_Scale, m_DragScale;
        LayoutObject m_UnderMouse;
        int m_TranslateX, m_TranslateY;
        boolean m_EditorPaneOpen = false;
        JDialog m_EditorDialog;
        JEditorPane m_EditorPane;
        LayoutObject m_EditorSelected;


        public EditorPane() {
            addMouseListener(new MouseAdapter() {
                public void mouseExited(MouseEvent e) {
                    EditorPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                // Release finishes three kinds of gesture, in this order: a drop onto a thumbnail
                // page, opening the context menu, and confirming a left-button drag or crop.
                public void mouseReleased(MouseEvent e) {
                    m_PagesPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    if (m_Pop != null) {
                        m_Pop.setVisible(false);
                        m_Pop = null;
                        // The object goes back to its pre-drag position before it moves to the
                        // target page, so it lands there where it stood on the source page. A copy
                        // is cloned without its cached screen image so the clone builds its own.
                        if (m_Dropping) {
                            m_Selected.m_X = m_DragObjectX;
                            m_Selected.m_Y = m_DragObjectY;
                            m_Dropping = false;
                            if (m_CopyDropping) {
                                LayoutObject clone = (LayoutObject) m_Selected.clone();
                                clone.m_ScreenImage = null;
                                m_Layouts.get(m_DropPage).add(clone);
                            }
                            else { // move
                                // A move must come off the current layout before it is added to
                                // the target, so the same object is never in two page lists.
                                m_Layout.remove(m_Selected);
                                m_Layouts.get(m_DropPage).add(m_Selected);
                            }
                            m_Selected = null;
                            setSelected();
                            repaint();
                            // Thumbnails are rebuilt because both the source page and the target
                            // page changed.
                            setThumbnails(m_Document);
                        }
                    }
                    // Some platforms report the popup trigger on press and others on release.
                    // mousePressed forwards a triggering press here, so the menu opens on either
                    // platform.
                    if (e.isPopupTrigger()) {
                        if (m_Selected != null) {
                            JPopupMenu pop = new JPopupMenu("Image");
                            AbstractAction remove = new AbstractAction(ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    int i = JOptionPane.showConfirmDialog(pop, ResImg.MSG_PRINT_EDITOR_ARE_YOU_SURE, ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                    if(i == JOptionPane.YES_OPTION) {
                                        m_Layout.remove(m_Selected);
                                        m_Selected = null;
                                        editorPane.setSelected();
                                        editorPane.repaint();
                                    }
                                }
                            };
                            JMenuItem removeitem = new JMenuItem(remove);

                            AbstractAction centerx = new AbstractAction(ResImg.MSG_PRINT_EDITOR_CENTER_HORIZONTALLY) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    // This centres the object on the whole page width, ignoring
                                    // the margins.
                                    m_Selected.m_X = (m_PageWidth - m_Selected.m_Width)/2.0;
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    m_XField.setText(df.format(m_Selected.m_X));
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem centerxitem = new JMenuItem(centerx);
                            AbstractAction centery = new AbstractAction(ResImg.MSG_PRINT_EDITOR_CENTER_VERTICALLY) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    m_Selected.m_Y = (m_PageHeight - m_Selected.m_Height)/2.0;
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    m_YField.setText(df.format(m_Selected.m_Y));
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem centeryitem = new JMenuItem(centery);

                            AbstractAction scaletofit = new AbstractAction(ResImg.MSG_PRINT_EDITOR_SCALE_TO_FIT) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    // The object is fitted into the area left after margins,
                                    // header and footer, keeping its aspect ratio by taking the
                                    // smaller factor. Example: on the default page the usable area
                                    // is 277 by 139.2 mm. A 1000 by 800 pixel crop at 0.1 mm per
                                    // pixel is 100 by 80 mm. That gives scalex 2.77 and scaley
                                    // 1.74, so the scale is 1.74 and the object is 174 by 139.2
                                    // mm. It is then centred at 61.5, 35.4.
                                    double scalex = (m_PageWidth - m_LeftMargin - m_RightMargin)/(m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm);
                                    double scaley = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight)/(m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm);
                                    m_Selected.m_Scale = Math.min(scalex, scaley);
                                    m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
                                    m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
                                    m_Selected.m_X = (m_PageWidth - m_Selected.m_Width)/2.0;
                                    m_Selected.m_Y = (m_PageHeight - m_Selected.m_Height)/2.0;
                                    editorPane.setSelected();
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem scaletofititem = new JMenuItem(scaletofit);


                            JMenu scalesitem = new JMenu(RxText.L_SCALE);
                            for (String scale : ImgPrintEditor.this.scale_strings) {
                                AbstractAction action = new AbstractAction(scale) {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        // The menu only sets the combo's selection. Any change to
                                        // the object's scale comes from the combo's own listener.
                                        m_ScaleCombo.setSelectedItem(scale);
                                    }
                                };
                                JMenuItem item = new JMenuItem(action);
                                scalesitem.add(item);
                            }

                            AbstractAction sendtoback = new AbstractAction(ResImg.MSG_PRINT_EDITOR_SEND_TO_BACK) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    m_Layout.remove(m_Selected);
                                    m_Layout.addFirst(m_Selected);
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem sendtobackitem = new JMenuItem(sendtoback);
                            AbstractAction sendtofront = new AbstractAction(ResImg.MSG_PRINT_EDITOR_BRING_TO_FRONT) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    m_Layout.remove(m_Selected);
                                    m_Layout.addLast(m_Selected);
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem sendtofrontitem = new JMenuItem(sendtofront);

                            AbstractAction applycrop = new AbstractAction(ResImg.MSG_PRINT_EDITOR_APPLY_CROP) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    // This action has three states. With no crop in progress, it
                                    // starts crop mode with the crop covering the full image.
                                    // While cropping, it commits the crop. When a crop already
                                    // exists, it reopens it for editing through onCrop.
                                    if ((m_Selected.m_CropMode || m_Selected.m_ExistingCrop) == false) {
                                        m_Selected.m_ExistingCrop = false;
                                        // The crop rectangle is in image pixels, not millimetres.
                                        m_Selected.m_CropRec.x = 0;
                                        m_Selected.m_CropRec.y = 0;
                                        m_Selected.m_CropRec.width = m_Selected.m_Image.getWidth();
                                        m_Selected.m_CropRec.height = m_Selected.m_Image.getHeight();
                                        m_Selected.m_CropMode = true;
                                        m_ButtonCrop.setSelected(true);
                                    }
                                    else {
                                        if (m_Selected.m_CropMode) {
                                            // The crop origin is converted from pixels to
                                            // millimetres at the object's scale and added to the
                                            // position. Because of this, the kept region stays
                                            // where it was on the page while the object's origin
                                            // moves to the crop corner. Example: an origin of 200
                                            // pixels at 0.1 mm per pixel and scale 1.5 shifts X by
                                            // 30 mm.
                                            m_Selected.m_X += m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                                            m_Selected.m_Y += m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                                            m_Selected.m_CropMode = false;
                                            m_Selected.m_ExistingCrop = true;
                                            m_ButtonCrop.setSelected(false);
                                            editorPane.setSelected();
                                            editorPane.repaint();
                                        }
                                        else if (m_Selected.m_ExistingCrop) {
                                            m_ButtonCrop.setSelected(true);
                                            onCrop();
                                        }
                                    }
                                }
                            };
                            JMenuItem applycropitem = new JMenuItem(applycrop);
                            AbstractAction resetcrop = new AbstractAction(ResImg.MSG_PRINT_EDITOR_RESET_CROP) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    if (m_Selected.m_ExistingCrop) {
                                        // This is the reverse of the shift made when the crop was
                                        // applied, so the uncropped image returns to its earlier
                                        // place. The shift is only undone when a crop was
                                        // committed, because X was only shifted at that point.
                                        m_Selected.m_X -= m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                                        m_Selected.m_Y -= m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                                    }
                                    m_Selected.m_CropMode = false;
                                    m_Selected.m_ExistingCrop = false;
                                    m_Selected.m_CropRec.x = 0;
                                    m_Selected.m_CropRec.y = 0;
                                    m_Selected.m_CropRec.width = m_Selected.m_Image.getWidth();
                                    m_Selected.m_CropRec.height = m_Selected.m_Image.getHeight();
                                    m_ButtonCrop.setSelected(false);
                                    editorPane.setSelected();
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem resetcropitem = new JMenuItem(resetcrop);
                            if (m_Selected.m_PureTextBox) {
                                AbstractAction edittext = new AbstractAction(ResImg.MSG_PRINT_EDITOR_EDIT_TEXT) {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        editTextBoxText();
                                    }
                                };
                                JMenuItem edittextitem = new JMenuItem(edittext);
                                pop.add(edittextitem);
                                pop.addSeparator();
                            }

                            JMenu sendtopage = new JMenu(ResImg.L_PRINT_EDITOR_SEND_TO_PAGE);
                                // Page numbers shown to the user are 1-based, and index is the
                                // matching 0-based position in m_Layouts. Each action captures its
                                // own index.
                                int no=1;
                                for (ImgPrintEditorPage page : m_Pages) {
                                    String pageno = "" + no;
                                    int index = no-1;
                                    no++;
                                    AbstractAction action = new AbstractAction(pageno) {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                            m_Layout.remove(m_Selected);
                                            m_Layouts.get(index).add(m_Selected);
                                            m_Selected = null;
                                            editorPane.setSelected();
                                            editorPane.repaint();
                                            // Only the source page and the target page need new
                                            // thumbnails.
                                            int pages[] = { m_PageNumber, index};
                                            updateThumbnails(pages);
                                        }
                                    };
                                    JMenuItem item = new JMenuItem(action);
                                    // The current page is listed but disabled as a target.
                                    if (index == m_PageNumber)
                                        item.setEnabled(false);
                                    sendtopage.add(item);
                                }

                            JMenu copytopage = new JMenu(ResImg.L_PRINT_EDITOR_COPY_TO_PAGE);
                            no=1;
                            for (ImgPrintEditorPage page : m_Pages) {
                                String pageno = "" + no;
                                int index = no-1;
                                no++;
                                AbstractAction action = new AbstractAction(pageno) {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        LayoutObject clone = (LayoutObject) m_Selected.clone();
                                        clone.m_ScreenImage = null;
                                        m_Layouts.get(index).add(clone);
                                        m_Selected = null;
                                        editorPane.setSelected();
                                        editorPane.repaint();
                                        int pages[] = { index };
                                        updateThumbnails(pages);
                                    }
                                };
                                JMenuItem item = new JMenuItem(action);
                                if (index == m_PageNumber)
                                    item.setEnabled(false);
                                copytopage.add(item);
                            }

                            pop.add(centerxitem);
                            pop.add(centeryitem);
                            pop.add(scalesitem);
                            pop.add(scaletofititem);
                            pop.addSeparator();
                            pop.add(sendtobackitem);
                            pop.add(sendtofrontitem);
                            pop.addSeparator();
                            pop.add(sendtopage);
                            pop.add(copytopage);
                            pop.addSeparator();
                            pop.add(applycropitem);
                            pop.add(resetcropitem);
                            pop.addSeparator();
                            pop.add(removeitem);
                            // Objects without an image, such as text boxes, cannot be scaled or
                            // cropped from this menu.
                            if (m_Selected.m_Image == null) {
                                scalesitem.setEnabled(false);
                                scaletofititem.setEnabled(false);
                                applycropitem.setEnabled(false);
                                resetcropitem.setEnabled(false);
                            }
                            // Sending or copying needs at least one other page.
                            if (m_Pages.size() < 2) {
                                sendtopage.setEnabled(false);
                                copytopage.setEnabled(false);
                            }

                            pop.show(editorPane, e.getX(), e.getY());
                        }
                    }
                    else if (SwingUtilities.isLeftMouseButton(e) && m_Dragging && m_Selected != null){
                        // Releasing after drawing a new crop rectangle marks the crop as existing.
                        // Crop mode stays on until the crop is applied.
                        if (m_Selected.m_CropMode && !m_Selected.m_ExistingCrop) { // Confirm cropping
                            m_Selected.m_ExistingCrop = true;
                        }
                        // An object without an image keeps its size in m_Width and m_Height. The
                        // drag scale is folded into those values and the scale is reset to 1, so
                        // later resizes start from the real size.
                        if (m_Selected.m_Image == null) {
                            m_Selected.m_Width = m_Selected.m_Width * m_Selected.m_Scale;
                            m_Selected.m_Height = m_Selected.m_Height * m_Selected.m_Scale;
                            m_Selected.m_Scale = 1.0;
                        }
                    }
                }

                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        mouseReleased(e);
                    }
                    // Any press outside the inline text dialog closes it, but only after copying
                    // its text back into the first custom text of the object being edited.
                    if (m_EditorPaneOpen && e.getSource() != m_EditorDialog) {
                        if (m_EditorSelected != null && m_EditorSelected.m_CustomTexts != null && m_EditorPane != null)
                            m_EditorSelected.m_CustomTexts[0] = m_EditorPane.getText();
                        m_EditorPaneOpen = false;
                        m_EditorDialog.dispose();
                        repaint();
                    }
                    // Only the left button selects or starts a drag.
                    if (SwingUtilities.isLeftMouseButton(e) == false) {
                        return;
                    }
                    m_MouseX = e.getX() - m_TranslateX;
                    m_MouseY = e.getY() - m_TranslateY;
                    // When the cursor is over a resize corner, the object found in mouseMoved is
                    // kept. Otherwise selection is redone by hit testing.
                    if (m_UnderMouse == null || m_UnderMouse.m_CurResizeDir == 0) {
                        m_Selected = null;
                        for (LayoutObject o : m_Layout) {
                            if (o.m_Editable == false)
                                continue;
                            double width = o.m_Width * m_Scale;
                            double heigth = o.m_Height * m_Scale;
                            // In crop mode the full uncropped image is drawn, so hit testing uses
                            // the whole image size instead of the cropped width and height.
                            if (o.m_CropMode) {
                                width = o.m_PixelSize_mm * o.m_Image.getWidth() * o.m_Scale * m_Scale;
                                heigth = o.m_PixelSize_mm * o.m_Image.getHeight() * o.m_Scale * m_Scale;
                            }
                            double x = o.m_X * m_Scale;
                            double y = o.m_Y * m_Scale;
                            double bh = o.m_BorderHeight * m_Scale;
                            double bw = o.m_BorderWidth * m_Scale;
                            // The hit area is grown on every side by the object's border,
                            // converted to screen pixels.
                            Rectangle r = new Rectangle((int) (x - bw), (int) (y - bh), (int) (width + 2 * bw), (int) (heigth + 2 * bh));
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_Selected = o;
                            }
                        }
                    }
                    else {
                        m_Selected = m_UnderMouse;
                    }
                    setSelected();
                }

                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e) == false) {
                        return;
                    }
                    // A double click on a text box opens its text editor and skips the code that
                    // closes the editor.
                    if (e.getClickCount() > 1) {
                        if (m_UnderMouse != null && m_Selected != null && m_Selected == m_UnderMouse && m_Selected.m_PureTextBox) {
                            editTextBoxText();
                            return;
                        }
                    }
                    if (m_EditorPaneOpen && e.getSource() != m_EditorDialog) {
                        m_EditorSelected.m_CustomTexts[0] = m_EditorPane.getText();
                        m_EditorPaneOpen = false;
                        m_EditorDialog.dispose();
                        repaint();
                    }
                }
            });

            addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e) {
                    // Dragging past the left edge of the canvas means the pointer is over the page
                    // thumbnails. Holding Control switches the pending drop from move to copy.
                    // Crop and resize drags are excluded.
                    if (m_Selected != null && m_Selected.m_CropMode == false && m_Selected.m_CurResizeDir == 0 && m_Dragging && e.getX() < 0) {
                        // set Control cursor
                        if (e.isControlDown() == true) {
                            m_PagesPanel.setCursor(ResImg.getCursor("c_drag_copy.png"));
                        }
                        else {
                            m_PagesPanel.setCursor(ResImg.getCursor("c_drag_move.png"));
                        }
                        Point cp = new Point(e.getPoint());
                        cp = SwingUtilities.convertPoint(EditorPane.this, cp, m_PageThumbnails);
                        // The thumbnail list is scrolled, so the list's scroll offset is added to
                        // the point before it is turned into a row index.
                        int offy = m_PageScroll.getVerticalScrollBar().getValue();
                        Point py = new Point(e.getPoint());
                        py.y += offy;
                        int index = m_PageThumbnails.locationToIndex(py);
                        if (index >=0 && m_PageThumbnails.getModel().getSize() > 0) {
                            String text = e.isControlDown() ? ResImg.L_PRINT_EDITOR_COPY_TO_PAGE : ResImg.L_PRINT_EDITOR_SEND_TO_PAGE;
                            text += " " + (index+1);
                            if (m_Pop == null)
                                m_Pop = new HelpPopup(text);
                            else {
                                m_Pop.setText(text);
                            }
                            Rectangle r = m_PageThumbnails.getCellBounds(index, index);
                            // The hint popup is kept inside the visible part of the list when the
                            // target row is partly scrolled out of view.
                            if (r.y < offy) {
                                r.y = offy;
                            }
                            m_Pop.show(m_PageThumbnails, r.x + 15, r.y + 3);
                            m_Dropping = true;
                            if (e.isControlDown()) {
                                m_CopyDropping = true;
                            }
                            else {
                                m_CopyDropping = false;
                            }
                            m_DropPage = index;
                            // While the pointer is over a thumbnail, the object stays at its
                            // pre-drag position on the canvas.
                            m_Selected.m_X = m_DragObjectX;
                            m_Selected.m_Y = m_DragObjectY;
                            repaint();
                            return;
                        }
                        m_Dropping = false;
                        m_CopyDropping = false;
                    }
                    // Coming back onto the canvas cancels the pending drop, and the drag goes on
                    // as a normal move.
                    if (m_Selected != null && m_Selected.m_CropMode == false && m_Selected.m_CurResizeDir == 0 && m_Dropping && m_Pop != null && e.getX() >= 0) { // dragged back into the editor
                        m_Pop.setVisible(false);
                        m_Pop = null;
                        m_Dropping = false;
                    }

                    m_MouseX = e.getX() - m_TranslateX;
                    m_MouseY = e.getY() - m_TranslateY;
                    if (m_Selected != null) {
                        // The first drag event after a mouseMoved records the starting geometry.
                        // Later events measure against it.
                        if (m_Dragging == false) {
                            m_DragObjectX = m_Selected.m_X;
                            m_DragObjectY = m_Selected.m_Y;
                            m_DragObjectWidth = m_Selected.m_Width;
                            m_DragObjectHeight = m_Selected.m_Height;
                            m_DragScale = m_Selected.m_Scale;
                            m_Dragging = true;
                        }
                        int deltax = m_DragStartX - m_MouseX;
                        int deltay = m_DragStartY - m_MouseY;
                        // The screen delta is turned into millimetres. A positive delta means the
                        // pointer moved left or up from where the drag started.
                        double deltaxo = deltax/m_Scale;
                        double deltayo = deltay/m_Scale;
                        if (m_Selected.m_CropMode == false) {
                            // Resize corners are 6 for top-left, 4 for bottom-left, 7 for
                            // top-right and 5 for bottom-right. The sign flips make a positive
                            // delta always mean the box grows.
                            if (m_Selected.m_CurResizeDir > 0) {
                                if (m_Selected.m_CurResizeDir == 7)
                                    deltaxo = -deltaxo;
                                if (m_Selected.m_CurResizeDir == 5) {
                                    deltayo = -deltayo;
                                    deltaxo = -deltaxo;
                                }
                                if (m_Selected.m_CurResizeDir == 4) {
                                    deltayo = -deltayo;
                                }
                                // Image boxes keep their aspect ratio by using the mean of the two
                                // deltas for both axes. Text boxes resize each axis on its own.
                                if (m_Selected.m_PureTextBox == false) { // Keep aspect ratio
                                    deltaxo = (deltaxo + deltayo) / 2;
                                    deltayo = deltaxo;
                                }
                            }
                            m_Selected.m_X = m_DragObjectX - deltaxo;
                            m_Selected.m_Y = m_DragObjectY - deltayo;
                            // Only plain moves go through checkPosition. The delta is then
                            // recomputed from the position that was actually kept, so the size
                            // follows the position after any adjustment.
                            if (m_Selected.m_CurResizeDir == 0) // moving
                                m_Selected.checkPosition(m_Layout);
                            deltaxo = m_DragObjectX - m_Selected.m_X;
                            deltayo = m_DragObjectY - m_Selected.m_Y;
                        }

                        // Drawing a new crop: the two corners are sorted so the drag can go in any
                        // direction. They are then converted to image pixels by dividing by the
                        // screen pixels per image pixel. Example: at 0.1 mm per pixel, object
                        // scale 2 and page scale 3, that is 0.6 screen pixels per image pixel.
                        if (m_Selected.m_CropMode && !m_Selected.m_ExistingCrop) { // create crop rectangle
                            double imagex = m_Selected.m_X * m_Scale; // screen origin for image in pixels
                            double imagey = m_Selected.m_Y * m_Scale;
                            int lowerx = m_DragStartX;
                            int higherx = m_MouseX;
                            if (m_MouseX < lowerx) {
                                lowerx = m_MouseX;
                                higherx = m_DragStartX;
                            }
                            int lowery = m_DragStartY;
                            int highery = m_MouseY;
                            if (m_MouseY < lowery) {
                                lowery = m_MouseY;
                                highery = m_DragStartY;
                            }
                            double newx = (lowerx - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                            double newy = (lowery - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                            double newwidth = (higherx - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                            double newheight = (highery - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                            newwidth -= newx;
                            newheight -= newy;
                            // The clamps keep the origin at least 2 pixels inside the image, make
                            // the size at least 1 pixel, and keep the crop within the image's
                            // right and bottom edges.
                            if (newx < 0)
                                newx = 0;
                            if (newx > m_Selected.m_Image.getWidth() - 2)
                                newx = m_Selected.m_Image.getWidth() - 2;
                            if (newy < 0)
                                newy = 0;
                            if (newy > m_Selected.m_Image.getHeight() - 2)
                                newy = m_Selected.m_Image.getHeight() - 2;
                            if (newwidth < 1)
                                newwidth = 1;
                            if (newwidth > m_Selected.m_Image.getWidth())
                                newwidth = m_Selected.m_Image.getWidth();
                            if (newwidth + newx > m_Selected.m_Image.getWidth())
                                newwidth = m_Selected.m_Image.getWidth() - newx;
                            if (newheight < 1)
                                newheight = 1;
                            if (newheight > m_Selected.m_Image.getHeight())
                                newheight = m_Selected.m_Image.getHeight();
                            if (newheight + newy > m_Selected.m_Image.getHeight())
                                newheight = m_Selected.m_Image.getHeight() - newy;
                            m_Selected.m_CropRec.x = newx;
                            m_Selected.m_CropRec.y = newy;
                            m_Selected.m_CropRec.width = newwidth;
                            m_Selected.m_CropRec.height = newheight;

                        }
                        // Moving one corner of an existing crop: the pointer is turned into image
                        // pixels and clamped. The edges on the opposite side stay where they are.
                        if (m_Selected.m_CurResizeDir > 0 && m_Selected.m_CropMode && m_Selected.m_ExistingCrop) { // Resize existing crop
                            double imagex = m_Selected.m_X * m_Scale; // screen origin for image in pixels
                            double imagey = m_Selected.m_Y * m_Scale;
                            double oldx = m_Selected.m_CropRec.x;
                            double oldy = m_Selected.m_CropRec.y;
                            double newx = oldx;
                            double newy = oldy;
                            double newwidth = m_Selected.m_CropRec.width;
                            double newheight = m_Selected.m_CropRec.height;

                            switch (m_Selected.m_CurResizeDir) {
                                case 4:
                                    newx = (m_MouseX - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newx < 0)
                                        newx = 0;
                                    if (newx > m_Selected.m_Image.getWidth() - 2)
                                        newx = m_Selected.m_Image.getWidth() - 2;
                                    newy = (m_MouseY - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newy < 0)
                                        newy = 0;
                                    if (newy > m_Selected.m_Image.getHeight() - 2)
                                        newy = m_Selected.m_Image.getHeight() - 2;
                                    // For the bottom-left corner (4), the right edge stays fixed
                                    // as X moves, and the height runs from the old top down to the
                                    // pointer. The top is then restored.
                                    newwidth = m_Selected.m_CropRec.width - (newx - oldx);
                                    if (newwidth < 1)
                                        newwidth = 1;
                                    if (newwidth > m_Selected.m_Image.getWidth())
                                        newwidth = m_Selected.m_Image.getWidth();
                                    newheight = newy - oldy;
                                    if (newheight < 1)
                                        newheight = 1;
                                    if (newheight > m_Selected.m_Image.getHeight())
                                        newheight = m_Selected.m_Image.getHeight();
                                    newy = oldy;
                                break;
                                case 5:
                                    newx = (m_MouseX - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    // For the bottom-right corner (5), the pointer gives the far
                                    // edges, so it is clamped to at least 2 and at most the image
                                    // size. The origin is left unchanged.
                                    if (newx < 2)
                                        newx = 2;
                                    if (newx > m_Selected.m_Image.getWidth())
                                        newx = m_Selected.m_Image.getWidth();

                                    newy = (m_MouseY - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newy < 2)
                                        newy = 2;
                                    if (newy > m_Selected.m_Image.getHeight())
                                        newy = m_Selected.m_Image.getHeight();

                                    newwidth = newx - oldx;
                                    if (newwidth < 1)
                                        newwidth = 1;
                                    if (newwidth > m_Selected.m_Image.getWidth())
                                        newwidth = m_Selected.m_Image.getWidth();
                                    newheight = newy - oldy;
                                    if (newheight < 1)
                                        newheight = 1;
                                    if (newheight > m_Selected.m_Image.getHeight())
                                        newheight = m_Selected.m_Image.getHeight();
                                    newx = oldx;
                                    newy = oldy;
                                break;
                                case 6:
                                    newx = (m_MouseX - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newx < 0)
                                        newx = 0;
                                    if (newx > m_Selected.m_Image.getWidth() - 2)
                                        newx = m_Selected.m_Image.getWidth() - 2;
                                    newy = (m_MouseY - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newy < 0)
                                        newy = 0;
                                    if (newy > m_Selected.m_Image.getHeight() - 2)
                                        newy = m_Selected.m_Image.getHeight() - 2;
                                    // For the top-left corner (6), the origin follows the pointer,
                                    // and the width and height shrink by the distance it moved.
                                    newwidth = m_Selected.m_CropRec.width - (newx - oldx);
                                    if (newwidth < 1)
                                        newwidth = 1;
                                    if (newwidth > m_Selected.m_Image.getWidth())
                                        newwidth = m_Selected.m_Image.getWidth();
                                    newheight = m_Selected.m_CropRec.height - (newy - oldy);
                                    if (newheight < 1)
                                        newheight = 1;
                                    if (newheight > m_Selected.m_Image.getHeight())
                                        newheight = m_Selected.m_Image.getHeight();
                                break;
                                case 7:
                                    // For the top-right corner (7), the width runs to the pointer
                                    // and the top edge follows the pointer. X is restored.
                                    newx = (m_MouseX - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newx < 2)
                                        newx = 2;
                                    if (newx > m_Selected.m_Image.getWidth())
                                        newx = m_Selected.m_Image.getWidth();

                                    newy = (m_MouseY - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newy < 2)
                                        newy = 2;
                                    if (newy > m_Selected.m_Image.getHeight())
                                        newy = m_Selected.m_Image.getHeight();

                                    newwidth = newx - oldx;
                                    if (newwidth < 1)
                                        newwidth = 1;
                                    if (newwidth > m_Selected.m_Image.getWidth())
                                        newwidth = m_Selected.m_Image.getWidth();
                                    newheight = m_Selected.m_CropRec.height - (newy - oldy);
                                    if (newheight < 1)
                                        newheight = 1;
                                    if (newheight > m_Selected.m_Image.getHeight())
                                        newheight = m_Selected.m_Image.getHeight();
                                    newx = oldx;
                                break;
                            }
                            m_Selected.m_CropRec.x = newx;
                            m_Selected.m_CropRec.y = newy;
                            m_Selected.m_CropRec.width = newwidth;
                            m_Selected.m_CropRec.height = newheight;
                        }

                        double scale2 = 0;
                        double scale3 = 0;
                        double origscale = m_Selected.m_Scale;
                        // Scale resize: the new scale is the box size at the start of the drag
                        // plus the delta, divided by the unscaled size, clamped to between 0.1 and
                        // 50. Example: for a 100 mm wide crop at scale 1, a 10 mm delta on both
                        // axes gives 1.1.
                        if (m_Selected.m_CurResizeDir > 0 && m_Selected.m_CropMode != true && m_Selected.m_ScaleWithBox) { // resize
                            double width;
                            double height;
                            if (m_Selected.m_CropRec != null) {
                                width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth();
                                height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight();
                            }
                            else {
                                width = m_Selected.m_Width;
                                height = m_Selected.m_Height;
                            }
                            double wb = width * m_DragScale;
                            double hb = height * m_DragScale;
                            scale2 = (deltaxo + wb)/width;
                            scale3 = (deltayo + hb)/height;
                            double scale4 = (scale2 + scale3)/2;
                            if (scale4 < 0.1)
                                scale4 = 0.1;
                            if (scale4 > 50)
                                scale4 = 50;
                            m_Selected.m_Scale = scale4;
                            // Image boxes use one scale on both axes. Text boxes keep separate
                            // values for placing the anchor corner.
                            if (m_Selected.m_PureTextBox == false) {
                                scale2 = scale4;
                                scale3 = scale4;
                            }
                            double xd, xd2, yd, yd2;
                            // Each case keeps the corner opposite the dragged handle fixed by
                            // moving X or Y by the drift between the start edge and the new edge.
                            // Bottom-right (5) keeps the original origin.
                            switch (m_Selected.m_CurResizeDir) {
                                case 4:
                                    yd = m_DragObjectY;
                                    yd2 = m_Selected.m_Y;

                                    m_Selected.m_Y += yd - yd2;
                                    xd = m_DragObjectX + width * m_DragScale;
                                    xd2 = m_Selected.m_X + width * scale2;

                                    m_Selected.m_X += xd - xd2;
                                break;
                                case 5:
                                    yd = m_DragObjectY;
                                    yd2 = m_Selected.m_Y;
                                    m_Selected.m_Y += yd - yd2;
                                    xd = m_DragObjectX;
                                    xd2 = m_Selected.m_X;
                                    m_Selected.m_X += xd - xd2;
                                break;
                                case 6:
                                    yd = m_DragObjectY + height * m_DragScale;
                                    yd2 = m_Selected.m_Y + height * scale3;
                                    m_Selected.m_Y += yd - yd2;
                                    xd = m_DragObjectX + width * m_DragScale;
                                    xd2 = m_Selected.m_X + width * scale2;
                                    m_Selected.m_X += xd - xd2;
                                break;
                                case 7: {
                                    yd = m_DragObjectY + height * m_DragScale;
                                    yd2 = m_Selected.m_Y + height * scale3;
                                    m_Selected.m_Y += yd - yd2;
                                    xd = m_DragObjectX;
                                    xd2 = m_Selected.m_X;
                                    m_Selected.m_X += xd - xd2;
                                }
                                break;
                            }
                        } else if (m_Selected.m_CropMode == false) {
                            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        }
                        // Objects that do not scale with their box keep their earlier scale
                        // whatever the drag did.
                        if (m_Selected.m_ScaleWithBox == false)
                            m_Selected.m_Scale = origscale;
                        // Listeners are detached while the fields and the combo are updated, so
                        // these writes do not trigger edits back onto the object.
                        removeActionListeners();
                        DecimalFormat df = new DecimalFormat("0.00");
                        m_XField.setText(df.format(m_Selected.m_X));
                        m_YField.setText(df.format(m_Selected.m_Y));
                        // Text boxes resize by changing width and height directly at scale 1, with
                        // a minimum of 10 mm on each side.
                        if (m_Selected.m_CurResizeDir > 0 && m_Selected.m_CropMode == false && m_Selected.m_PureTextBox) { // resize
                            m_Selected.m_Width = m_DragObjectWidth + deltaxo;
                            m_Selected.m_Height = m_DragObjectHeight + deltayo;
                            m_Selected.m_Scale = 1.0;
                            if (m_Selected.m_Width < 10)
                                m_Selected.m_Width = 10;
                            if (m_Selected.m_Height < 10)
                                m_Selected.m_Height = 10;
                        }
                        // For image objects the size is always derived from the crop or image
                        // pixels times the pixel size and scale, so width and height never drift
                        // from the scale.
                        if (m_Selected.m_CropRec != null) {
                            m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
                            m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
                        }
                        else if (m_Selected.m_Image != null) {
                            m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
                            m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
                        }

                        m_WField.setText(df.format(m_Selected.m_Width));
                        m_HField.setText(df.format(m_Selected.m_Height));
                        m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                        addActionListeners();
                    }
                    repaint();

                }

                // Mouse movement with no button held ends any drag state and records the new drag
                // origin. It also finds which object and resize corner are under the pointer.
                public void mouseMoved(MouseEvent e) {
                    m_MouseX = e.getX() - m_TranslateX;
                    m_MouseY = e.getY() - m_TranslateY;
                    m_DragStartX = m_MouseX;
                    m_DragStartY = m_MouseY;
                    m_Dragging = false;
                    m_Dropping = false;
                    m_UnderMouse = null;
                    for (LayoutObject o : m_Layout) {
                        if (o.m_Editable == false)
                            continue;
                        // Objects that neither scale with their box nor are in crop mode get no
                        // hover corners.
                        if (o.m_ScaleWithBox == false && o.m_CropMode == false)
                            continue;
                        double width = o.m_Width * m_Scale;
                        double height = o.m_Height * m_Scale;
                        double x = o.m_X * m_Scale;
                        double y = o.m_Y * m_Scale;
                        Rectangle cropr = new Rectangle();
                        // In crop mode the corner handles sit on the crop rectangle, converted
                        // from image pixels to screen pixels, instead of on the object's box.
                        if (o.m_CropRec != null && o.m_CropMode == true) {
                            cropr.x = (int) (o.m_CropRec.x * o.m_PixelSize_mm * o.m_Scale * m_Scale + x);
                            cropr.y = (int) (o.m_CropRec.y * o.m_PixelSize_mm * o.m_Scale * m_Scale + y);
                            cropr.width = (int) (o.m_CropRec.width * o.m_PixelSize_mm * o.m_Scale * m_Scale);
                            cropr.height = (int) (o.m_CropRec.height * o.m_PixelSize_mm * o.m_Scale * m_Scale);
                        }
                        {
                            Rectangle r = null;
                            r = new Rectangle((int) x, (int) y, (int) width, (int) height);
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                            }
                            // The resize direction is cleared before testing. Each handle is 20
                            // pixels square and centred on its corner. The first corner hit wins
                            // and stops the scan.
                            o.m_CurResizeDir = 0;
                            if (o.m_CropMode) {
                                r = new Rectangle(cropr.x - 10, cropr.y - 10, 20, 20);
                            } else {
                                r = new Rectangle((int) x - 10, (int) y - 10, 20, 20);
                            }
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                                setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                                m_UnderMouse.m_CurResizeDir = 6;
                                break;
                            }
                            if (o.m_CropMode) {
                                r = new Rectangle(cropr.x - 10, cropr.y + cropr.height - 10, 20, 20);
                            } else {
                                r = new Rectangle((int) x - 10, (int) (y + height - 10), 20, 20);
                            }
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                                setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                                m_UnderMouse.m_CurResizeDir = 4;
                                break;
                            }
                            if (o.m_CropMode) {
                                r = new Rectangle(cropr.x + cropr.width - 10, cropr.y - 10, 20, 20);
                            } else {
                                r = new Rectangle((int) (x + width - 10), (int) (y - 10), 20, 20);
                            }
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                                setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                                m_UnderMouse.m_CurResizeDir = 7;
                                break;
                            }

                            if (o.m_CropMode) {
                                r = new Rectangle(cropr.x + cropr.width - 10, cropr.y + cropr.height - 10, 20, 20);
                            } else {
                                r = new Rectangle((int) (x + width - 10), (int) (y + height - 10), 20, 20);
                            }
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                                setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                                m_UnderMouse.m_CurResizeDir = 5;
                                break;
                            }
                        }
                    }
                    // The cursor goes back to the default when the pointer is not on a resize
                    // handle.
                    if (m_UnderMouse == null || m_UnderMouse.m_CurResizeDir == 0) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                    repaint();
                }
            });
        }

    }
}
