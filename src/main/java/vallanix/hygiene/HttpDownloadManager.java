package vallanix.hygiene;

import java.net.URL;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

/**
 *
 * Hygienepanelille tarvittavan javakielisen HTML katseluikkunan sisällön
 * lataustoiminnallisuus. Contains thread downloading data from the web server.
 *
 */
public class HttpDownloadManager
{

    private String m_serverIp = "localhost";
    private int m_serverPort = 8081;
    private boolean m_downloadActive = false;

    /**
     * Download requests.
     */
    private final LinkedList<HttpRequest> m_requestQueue = new LinkedList<HttpRequest>();

    public HttpDownloadManager(String serverIp, int serverPort) {
        m_serverIp = serverIp;
        m_serverPort = serverPort;
    }

    /**
     * Adds download request to the queue and starts download thread.
     *
     * @param request
     */
    public void addRequest(HttpRequest request) {
        if (request == null) {
            return;
        }
        m_requestQueue.addLast(request);

        // The flag is set only inside the thread, so quick successive calls can start more than
        // one thread draining the same queue.
        if (!m_downloadActive) {
            startDownloadThread();
        }
    }

    /**
     * Starts the download thread.
     *
     */
    private void startDownloadThread() {
        Thread downloadThread = new Thread(new Runnable() {

            public void run() {

                //process requests as long as queue is not empty
                while (m_requestQueue.size() > 0) {
                    m_downloadActive = true;

                    try {
                        HttpRequest request = m_requestQueue.removeFirst();

                        HttpClientConnection conn = createHttpConnection();

                        //download the file, let other requests wait...
                        String pageName = request.getPageName();
                        URL url = conn.getHtmlFiles(pageName); //blocking

                        IHttpDownloadListener listener = request.getListener();
                        // A null listener throws here. That is logged and the loop goes on to the
                        // next request.
                        listener.downloadComplete(url);

                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("HttpDownloadManager: downloadThread(): ", e);
                    }
                } //~ end of while

                // Cleared once the queue looks empty. A request added right before this line is
                // only handled by the next addRequest.
                m_downloadActive = false;
            }
        });

        downloadThread.start();
    }

    private HttpClientConnection createHttpConnection() {
        HttpClientConnection conn = new HttpClientConnection(m_serverIp, m_serverPort);
        return conn;
    }
} //~ end of class
