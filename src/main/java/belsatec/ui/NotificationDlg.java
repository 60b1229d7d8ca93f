/*
 * Base for notification dialogs: a subclass supplies the message text or a custom panel, and
 * showNotification builds the content and shows the dialog. Any exception raised while doing so is
 * logged instead of thrown.
 */
package belsatec.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

public abstract class NotificationDlg extends RxDialog {
   
    public NotificationDlg(Frame frameOwner, String title, boolean modal, boolean largetitle) {
        super(frameOwner, title, modal, largetitle);
    }

    public NotificationDlg(Frame frameOwner, String title) {
        // Short form: modal, with largetitle set to true.
        this(frameOwner, title, true, true);
        
    }
    
    public abstract boolean checkNotification();
    public abstract String getMessage();
    /**
     * May return null, in which case a scrollable read-only text pane built from getMessage is
     * shown instead.
     */
    public abstract JPanel getMessagePanel();


    @Override
    protected void onOK()
    {
        m_ReturnValue = 0;
        dispose();
    }

    public void showNotification() {
        try {
            createGUI();
            setVisible(true);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("NotificationDlg: createGUI(): ", e);
        }
    }

    private void createGUI() 
    {
        Container contentPane = this.getContentPane();

        JPanel messagePanel = getMessagePanel();
        if(messagePanel == null) {
            messagePanel = createDefaultMessagePanel();
        }
        contentPane.add(messagePanel);
        addOkPanel(contentPane);

        this.pack();
        this.validate();
        // Left hidden here; showNotification makes it visible right after.
        this.setVisible(false);
    }

    private JPanel createDefaultMessagePanel() 
    {
        JPanel panel = PanelFactory.createEmptyPanel(1);
        
        String message = getMessage();

        JTextPane messagePane = new JTextPane();
        messagePane.setText(message);
        messagePane.setEditable(false);
        // Background matches the dialog and the scroll pane gets an empty border, so the text
        // reads like plain dialog text.
        messagePane.setBackground(getBackground());

        JScrollPane scroll = new JScrollPane(messagePane);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        panel.add(scroll);
        
        Dimension d = new Dimension(300, 20);
        panel.setMinimumSize(d);
        
        return panel;
    }

}
