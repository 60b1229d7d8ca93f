/*
 * Represents an IP address string with an optional port and netmask, converting between that value
 * and text of the form ip:port/mask. parseFromString splits the text apart and toString rebuilds
 * it, leaving out unset parts.
 */
package ralradex.types;

import ralradex.tools.StrTools;

public class IPAddress
{
  public final static String PORT_SEPARATOR = ":";
  public final static String NETMASK_SEPARATOR = "/";
  private String m_ip;
  private int m_port;
  private String m_netMask;

  public IPAddress()
  {
    
  }
  
  public IPAddress(String ip, int port)
  {
    this(ip, port, null);
  }

  public IPAddress(String ip, int port, String netMask)
  {
    m_ip = ip;
    m_port = port;
    m_netMask = netMask;
  }

  public String getIp()
  {
    return m_ip;
  }

  public int getPort()
  {
    return m_port;
  }

  /**
   * The no-argument constructor leaves the ip unset, so such an instance reports true here.
   */
  public boolean isNull()
  {
    return m_ip == null;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    if (m_ip != null)
    {
      buf.append(m_ip);
      // A port of 0 or below counts as unset and is left out of the text.
      if (m_port > 0)
      {
        buf.append(PORT_SEPARATOR);
        buf.append(Integer.toString(m_port));
      }
      if (m_netMask != null)
      {
        buf.append(NETMASK_SEPARATOR);
        buf.append(m_netMask);
      }
    }

    return buf.toString();
  }

  public static IPAddress parseFromString(String str)
  {
    return parseFromString(str, 0);
  }
  
  public static IPAddress parseFromString(String str, int defaultPort)
  {
    if (str == null)
    {
      return null;
    }
    String ip = null;
    int port = defaultPort;
    String netMask = null;

    String[] split = str.split(PORT_SEPARATOR);
    if (split.length > 0)
    {
      ip = split[0];
      if (split.length > 1)
      {
        String portAndMask = split[1];
        if (portAndMask.contains(NETMASK_SEPARATOR))
        {
          String[] portSplit = portAndMask.split(NETMASK_SEPARATOR);
          port = StrTools.parseInt(portSplit[0], defaultPort);
          if (portSplit.length > 1)
          {
            netMask = portSplit[1];
          }
        }
        else
        {
          port = StrTools.parseInt(portAndMask, defaultPort);
        }
      }
    }
    
    // Empty input leaves an empty ip, so the result is null rather than an address.
    if (ip != null && ip.length() != 0)
    {
      return new IPAddress(ip, port, netMask);
    }
    else
    {
      return null;
    }
  }
}
