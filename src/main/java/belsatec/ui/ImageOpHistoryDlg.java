/*
 * Shows a non-modal, undecorated list of an image's operations with an original-image row on top,
 * and lets the user undo or redo by picking a row. Picking a row below the current one redoes and
 * picking one above undoes, by the difference in positions, through the UndoController. A wait
 * cursor stays on until the controller's undoDone, redoDone or revertToOriginalDone callback
 * resets it and rebuilds the list. updateLists rebuilds the rows from the image's operation list
 * and reselects the current position while its selection listener is detached. close() unregisters
 * from the controller before disposing.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

public class ImageOpHistoryDlg extends RxDialog implements IUndoListener
{
    private static final boolean IS_MODAL = false;
    private static final String TITLE = ResImg.T_IMAGE_OPERATIONS;
    private static final int WIDTH = 200;
    private static final int HEIGHT = 300;
    private Component m_Owner;
    private UndoController m_UndoController;
    /**
     * Row of the current position, where 0 is the original-image row; -1 until the first rebuild
     * sets it.
     */
    private int m_lastActiveIndex = -1;
    private JList m_List;
    private ListSelectionListener m_listSelectionListener;
    private CDecodedImage m_CDImage;

    /**
     * Registers as an undo listener before building the GUI; any exception during construction is
     * only logged, which can leave the dialog partly built.
     */
    public ImageOpHistoryDlg(Frame owner, CDecodedImage cdimage, UndoController undoController)
    {
        super(owner, TITLE, IS_MODAL);

        try {
            m_Owner = owner;
            m_CDImage = cdimage;
            m_UndoController = undoController;

            if (m_UndoController != null)
                m_UndoController.addListener(this);

            createGui();
            setLocationRelativeTo(m_Owner);
            // The first rebuild fills the rows and selects the current position.
            updateLists(true);
        }
        catch(Exception ex) {
            RxLogWriter.writeLogMsg("ImageOpHistoryDlg: constructor: ", ex);
        }
    }


    private void createGui()
    {
        Container contentPane = getContentPane();
        JPanel titlePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel titleSubPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        JLabel title = new JLabel(TITLE);
        title.setAlignmentY(Component.TOP_ALIGNMENT);
        titleSubPanel.add(title);
        titleSubPanel.add(Box.createHorizontalGlue());

        AbstractAction action = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                close();
            }
        };
        // The dialog is undecorated, so this button in the title row is how it gets closed.
        UITools.addButton(action, ResImg.loadIcon("i_image_close_16.png"), null, true, titleSubPanel);

        titlePanel.add(titleSubPanel);
        titlePanel.add(new JLabel(ResImg.L_CLICK_TO_EDIT_HISTORY));


        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BorderLayout());

        DefaultListModel model = new DefaultListModel();
        m_List = new JList(model);
        m_List.setCellRenderer(new OpListRenderer());
        m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_listSelectionListener = new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent ev)
                {
                    // Intermediate events while the selection is still moving are ignored, so each
                    // pick starts at most one undo or redo.
                    if (ev.getValueIsAdjusting()) {
                        return;
                    }

                    ListSelectionModel listModel = m_List.getSelectionModel();
                    int newIndex = listModel.getLeadSelectionIndex();

                    if (newIndex >= 0) 
                    {
                        // The step count is the distance from the current row: with the current
                        // row at 3, picking 5 calls redo(2) and picking 1 calls undo(2); picking
                        // the same row does nothing.
                        if (newIndex > m_lastActiveIndex) // redo
                        {
                            if (m_UndoController != null) 
                            {
                                int times = newIndex - m_lastActiveIndex;

                                if (times > 0) {
                                    setWaitCursor();
                                    m_UndoController.redo(times);
                                }
                            }
                        }
                        else if (newIndex < m_lastActiveIndex) // undo
                        {
                            if (m_UndoController != null) 
                            {
                                int times = m_lastActiveIndex - newIndex;

                                if (times > 0) {
                                    setWaitCursor();
                                    m_UndoController.undo(times);
                                }
                            }
                        }
                    }
                }
            };

        ListSelectionModel listModel = m_List.getSelectionModel();
        listModel.addListSelectionListener(m_listSelectionListener);

        // A click on row 0 also asks for a revert to the original when the image is
        // pseudo-coloured or contrast-optimized, besides any undo the selection change starts.
        m_List.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent me)
                {
                    if (m_UndoController != null && m_CDImage != null)
                    {
                        if (m_List.getSelectedIndex() == 0)
                        {
                            if (m_CDImage.isPseudoColored() || m_CDImage.isOptimizeContrast())
                                m_UndoController.revertToOriginal();
                        }
                    }
                }
            });

        listPanel.add(m_List, BorderLayout.CENTER);
        JScrollPane sp = new JScrollPane();
        // The list sits in a panel inside the viewport, and the viewport takes the panel's
        // background; only vertical scrolling is offered.
        sp.getViewport().add(listPanel);
        sp.setAlignmentY(Component.TOP_ALIGNMENT);
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        LayoutTools.setComponentSize(sp, WIDTH, HEIGHT);
        sp.getViewport().setBackground(listPanel.getBackground());
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setUnitIncrement(10);

        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        basePanel.add(titlePanel);
        basePanel.add(sp);
        contentPane.add(basePanel);

        // Undecorated, so a black line border marks the dialog's edge.
        setUndecorated(true);
        ((JComponent)contentPane).setBorder(BorderFactory.createLineBorder(Color.BLACK));

        pack();
    }

    private void setWaitCursor()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private void setDefaultCursor()
    {
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Switches to another image and rebuilds the rows without calling undo or redo.
     */
    public void setCDecodedImage(CDecodedImage cdimage)
    {
        m_CDImage = cdimage;
        updateLists();
    }

    private void updateLists()
    {
        updateLists(false);
    }

    private void updateLists(boolean firstCall)
    {
        try {
            LinkedList<CImageOp> opList = null;

            if (m_CDImage != null) {
                if (m_CDImage.getCImage() != null)
                    opList = m_CDImage.getCImage().getImageOps();
            }

            // With no image or no operation list, only the original-image row is shown and it is
            // selected.
            if (opList == null)
                opList = new LinkedList<>();

            ListSelectionModel listModel = m_List.getSelectionModel();
            // The listener is detached while the rows are cleared and reselected, so the
            // programmatic selection does not start an undo or redo; it is reattached at the end.
            listModel.removeListSelectionListener(m_listSelectionListener);

            DefaultListModel model = (DefaultListModel)m_List.getModel();
            model.clear();

            model.addElement(ResBase.L_ORIGINAL_IMAGE);

            int status = 0;
            int lastActiveIndex = 0;
            int index = 0;

            // list ops with status 1 or 5; the last one with status 1 is selected
            for(CImageOp op : opList){

                status = op.getStatus();

                // Only operations with status 1 or 5 get rows. Example: statuses 1,1,5,3,5 give
                // rows 1 to 4 (status 3 is skipped), and the last status-1 operation sits at row
                // 2, so row 2 is selected. With no status-1 operation, row 0 stays selected.
                if(status == 1 || status == 5) {

                    model.addElement(op);
                    index++;

                    if(status == 1)
                        lastActiveIndex = index;
                }
            }

            // Stored before reselecting, so the user's next pick is measured from this row.
            m_lastActiveIndex = lastActiveIndex;

            listModel.setSelectionInterval(lastActiveIndex, lastActiveIndex);
            listModel.addListSelectionListener(m_listSelectionListener);
        }
        catch(Exception ex) {
            RxLogWriter.writeLogMsg("ImageOpHistoryDlg: updateList(): ", ex);
        }
    }

    @Override
    public void onOK() {  }

    @Override
    public int getHelpCode() { return 0; }

    /**
     * Removing the listener first stops the controller from calling back into a disposed dialog.
     */
    public void close()
    {
        if (m_UndoController != null)
            m_UndoController.removeListener(this);

        dispose();
    }

    /**
     * Each completion callback ends the wait cursor set in the selection listener and rebuilds the
     * rows to match the new state.
     */
    @Override
    public void revertToOriginalDone()
    {
        setDefaultCursor();
        updateLists();
    }

    @Override
    public void undoDone()
    {
        setDefaultCursor();
        updateLists();
    }

    @Override
    public void redoDone()
    {
        setDefaultCursor();
        updateLists();
    }

    /**
     * Public entry point for other code to rebuild the rows from the current image.
     */
    public void update()
    {
        updateLists();
    }
}
