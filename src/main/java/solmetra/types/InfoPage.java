/*
 * Holds a page title, the page URL and a group name. The constructor sets all three, and they are
 * exposed only through getters, with no setters.
 */
package solmetra.types;

import java.io.Serializable;

public class InfoPage
  implements Serializable
{
  private String m_title;
  private String m_page;
  private String m_group;
  
  public InfoPage(String title, String pageURL, String groupName)
  {
    this.m_title = title;
    this.m_page = pageURL;
    this.m_group = groupName;
  }
  
  public String getTitle()
  {
    return this.m_title;
  }
  
  public String getPage()
  {
    return this.m_page;
  }
  
  public String getGroupName()
  {
    return this.m_group;
  }
}
