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
        synchronized (m_requestQueue) {
            m_requestQueue.addLast(request);

            // The flag is set under the queue lock, so only one thread drains the queue.
            if (!m_downloadActive) {
                m_downloadActive = true;
                startDownloadThread();
            }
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
                while (true) {
                    HttpRequest request;
                    synchronized (m_requestQueue) {
                        if (m_requestQueue.size() == 0) {
                            // Cleared under the queue lock, so the next addRequest starts a new thread.
                            m_downloadActive = false;
                            break;
                        }
                        request = m_requestQueue.removeFirst();
                    }

                    try {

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
            }
        });

        downloadThread.start();
    }

    private HttpClientConnection createHttpConnection() {
        return new HttpClientConnection(m_serverIp, m_serverPort);
    }
} //~ end of class
