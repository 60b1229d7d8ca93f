/*
 * Holds serializable UI settings: a small-mode flag, a duplicate-free list of resource paths, and
 * a class server address.
 */
package beltalio;

import java.io.Serializable;
import java.util.LinkedList;

public class UIConfiguration implements Serializable
{
    private boolean m_smallMode = false;

    private LinkedList<String> m_resourcePaths = new LinkedList<String>();
    private String m_classServerIp = null;
    /**
     * Stays 8081 unless setClassServerPath changes it.
     */
    private int m_classServerPort = 8081;

    public boolean isInSmallMode()
    {
        return m_smallMode;
    }

    public void setToSmallMode(boolean smallmode)
    {
        m_smallMode = smallmode;
    }

    //adds the path unless it is null or already added
    public void addResourcePath(String path)
    {
        if (path != null)
        {
            if (!m_resourcePaths.contains(path))
                m_resourcePaths.add(path);
        }
    }

    /**
     * Returns the live list, so items added through it skip the null and duplicate checks of
     * addResourcePath.
     */
    public LinkedList<String> getResourcePaths()
    {
        return m_resourcePaths;
    }

    public void setClassServerPath(String ip, int port)
    {
        m_classServerIp = ip;
        m_classServerPort = port;
    }

    public String getClassServerIP()
    {
        return m_classServerIp;
    }

    public int getClassServerPort()
    {
        return m_classServerPort;
    }
}
