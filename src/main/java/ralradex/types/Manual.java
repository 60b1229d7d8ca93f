/*
 * Holds settings for opening a manual: language, default document file, server base path, an
 * external application path with its arguments, and a map from GUI ids to document ids.
 */
package ralradex.types;

import java.io.Serializable;
import java.util.Hashtable;

public class Manual implements Serializable
{
  private String m_appPath;
  private String m_appArgs;
  private String m_serverBasePath;
  private Hashtable<Integer, String> m_idMap;
  private String m_language;
  private String m_defaultFile;

  public Manual(String language, String defaultfile)
  {
    m_language = language;
    m_defaultFile = defaultfile;
    m_idMap = new Hashtable<Integer, String>();
  }

  /**
   * A null map is ignored, so the current map stays in place; it starts empty. A non-null map is
   * kept by reference.
   */
  public void setIdMapping(Hashtable<Integer, String> map)
  {
    if (map != null)
    {
      m_idMap = map;
    }
  }

  /**
   * The int is boxed to an Integer key; an unmapped id gives null.
   */
  public String getDocId(int guiId)
  {
    return m_idMap.get(guiId);
  }

  public String getLanguage()
  {
    return m_language;
  }

  public String getDocFilename()
  {
    return m_defaultFile;
  }

  public String getServerBasePath()
  {
    return m_serverBasePath;
  }

  public void setServerBasePath(String path)
  {
    m_serverBasePath = path;
  }

  public String getAppPath()
  {
    return m_appPath;
  }

  public String getAppArgs()
  {
    return m_appArgs;
  }

  public void setAppPath(String path)
  {
    m_appPath = path;
  }

  public void setAppArgs(String args)
  {
    m_appArgs = args;
  }
}
