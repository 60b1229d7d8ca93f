/*
 * A modal dialog that lists the given file names, each shown as a label inside its own panel, in a
 * scrolling list with OK and cancel buttons.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class ImagePreviewDialog extends RxDialog
{
    ArrayList<JPanel> m_ImagePanes = new ArrayList<JPanel>();

    public ImagePreviewDialog(Frame owner, String[] files)
    {
        super(owner, ResImg3D.L_IMAGE_PREVIEW, true, true);
        for (String file : files)
        {
            JPanel ipane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            JLabel iname = new JLabel(file);
            ipane.add(iname);
            m_ImagePanes.add(ipane);
        }
        // The list holds the panels themselves rather than the file names, so the renderer can
        // return each entry directly.
        JList imagelist = new JList(m_ImagePanes.toArray());
        imagelist.setCellRenderer(new ListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                // The stored panel is returned as it is, ignoring selection and focus, so selected
                // rows look the same as others. Each value must be a Component.
                return (Component) value;
            }
        });
        JScrollPane scrollpane = new JScrollPane(imagelist);
        add(scrollpane);
        addOkCancelPanel();
        pack();
    }

    public void onOK()
    {
        // OK only closes the dialog; nothing is chosen or returned.
        dispose();
    }

    protected int getHelpCode()
    {
        return 0;
    }
}
