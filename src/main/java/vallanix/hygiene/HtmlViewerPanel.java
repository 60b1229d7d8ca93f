/*
 * Shows one page in a read-only editor pane inside a scroll pane, starting with a downloading
 * message. After init supplies the shared download manager, setPage queues a request that names
 * this panel as listener. The manager's worker later calls downloadComplete, which loads the
 * returned local URL, or clears the pane when the URL is null or loading throws.
 */
package vallanix.hygiene;

import java.awt.BorderLayout;
import java.awt.Color;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import vallanix.res.DiagResource;

import ralradex.tools.RxLogWriter;

public class HtmlViewerPanel extends JPanel  implements IHttpDownloadListener
{

    private String m_htmlPage;
    private HttpDownloadManager m_manager;
    private JEditorPane m_htmlPane;

    public HtmlViewerPanel() {
        try {
            createUI();

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("HtmlViewerPanel constructor: ", e);
        }
    }

    private void createUI() {
        setLayout(new BorderLayout());
        setAlignmentX(CENTER_ALIGNMENT);
        setAlignmentY(TOP_ALIGNMENT);

        setBackground(Color.WHITE);
        m_htmlPane = new JEditorPane();
        m_htmlPane.setEditable(false);
        JScrollPane js = new JScrollPane();
        js.getViewport().add(m_htmlPane);
        add(js);

        m_htmlPane.setText(DiagResource.L_DOWNLOADING);
    }

    public void init(HttpDownloadManager manager) {
        m_manager = manager;
    }

    /**
     * A null page clears the pane at once; without a manager a non-null page is only stored and
     * the pane keeps its downloading text.
     */
    public void setPage(String htmlPage) {
        m_htmlPage = htmlPage;
        if (m_htmlPage == null) {
            clearGUI();
            return;
        }

        if (m_manager != null) {
            HttpRequest request = new HttpRequest(m_htmlPage, this);
            m_manager.addRequest(request);
        }
    }

    /**
     * Runs on the download manager's worker thread, not the event thread; a null URL means the
     * page download failed.
     */
    public void downloadComplete(URL url) {
        try {

            if (url != null) {
                m_htmlPane.setPage(url);
            } else {
                clearGUI();
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("HtmlViewerPanel: downloadComplete(): ", e);
            clearGUI();
        }
    }

    /**
     * Posted to the event thread because downloadComplete runs on the worker thread.
     */
    private void clearGUI() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                m_htmlPane.setText("");
            }
        });
    }
}
