package vallanix.hygiene;

/**
 *
 * Contains info for image or html page download request.
 *
 */
public class HttpRequest
{

    /**
     * May be null. The client then returns a null URL and the listener clears its pane.
     */
    private String m_pageName; //layout file name, PNG or JPG
    private IHttpDownloadListener m_listener;

    public HttpRequest(String pageName, IHttpDownloadListener listener) {
        m_listener = listener;
        m_pageName = pageName;
    }

    /**
     * Get page name.
     *
     * @return html name, i.e. index.html
     */
    public String getPageName() {
        return m_pageName;
    }

    public IHttpDownloadListener getListener() {
        return m_listener;
    }
}
