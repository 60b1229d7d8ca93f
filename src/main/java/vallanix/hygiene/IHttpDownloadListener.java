package vallanix.hygiene;

import java.net.URL;

/**
 * After download complete, clients get notify through listener.
 *
 *
 */
public interface IHttpDownloadListener
{

    /**
     * Invoked when download is complete or failed (if input URL is null).
     *
     * @param url
     */
    public abstract void downloadComplete(URL url);
}
