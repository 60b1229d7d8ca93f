package vallanix.admin.resource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.GroupAttrib;

// generates a list of ID's of mapped groups
public class ADGroupMap 
{
	
	// returns the IDs of the groups the user belongs to
  public static LinkedHashSet<Integer> getMappedIDList (IResourceProxy ResourceProxy, LinkedList<String> strUserADGroups)
  {
  	boolean bRet = true;
  	LinkedHashMap<String, LinkedList<Integer>> m_ADGroupMap = null;
		GroupAttrib selAttrib = new GroupAttrib();
		// A group ID of 0 asks for the attributes of all groups.
		selAttrib.setGroupID(0); // all attribs
    LinkedList<String> ladgroups = null;
      try 
      {
      	LinkedList<GroupAttrib> m_GroupAttribs = ResourceProxy.getGroupAttrib(selAttrib);
	      if (m_GroupAttribs != null)
	      {
	      	// Maps each AD group name to the Romexis group IDs that list it, e.g. "A" mapped by
	      	// groups 3 and 5 gives A -> [3, 5].
	      	m_ADGroupMap = new LinkedHashMap<String, LinkedList<Integer>>(); 
	      	for (GroupAttrib grAttr : m_GroupAttribs)
	      	{
	      		ladgroups = null;
	      		String strADGroupsToParse = grAttr.getStringValue();
	      		// rmx groupID:
	      		int nRmxGroupID = grAttr.getGroupID();
	      		// Empty stored strings are skipped, so those groups contribute no mapping.
	      		if (!strADGroupsToParse.isEmpty()) // sometime empty string is saved
	      		{
		      		// parse retrieved AD group names
		      		ladgroups = parseADGroups(strADGroupsToParse);
	      		}
	      		// ladgroups check could be null
	      		if (ladgroups != null) // AD group names which are mapped for a rmx rgoup
			      {
		      		for (int i = 0; i < ladgroups.size(); i++)
		      		{
		      			String strOneADName = ladgroups.get(i);
		      			// check if this AD group is in table
		      			
	      				LinkedList<Integer> nIDS = null;
			      		if (!m_ADGroupMap.containsKey(strOneADName)) // map contains not "AD grp A"
		      			{	
		      				// add new
		      				nIDS = new LinkedList<Integer>();
		      				nIDS.add(Integer.valueOf(nRmxGroupID));
		      				m_ADGroupMap.put(strOneADName, nIDS);
		      			}
		      			else // map has this AD group.
		      			{	// 1) find the current list for this name
		      				nIDS = m_ADGroupMap.get(strOneADName);
		      				nIDS.add(Integer.valueOf(nRmxGroupID));
		      				m_ADGroupMap.put(strOneADName, nIDS);
		      			}
			      	}  
			      }
	      	}
	      }
      } 
      catch (RemoteException ex)
      {
      	bRet = false;
        System.out.println("(GroupAttrib) DB error");
        ex.printStackTrace ();
        // Callers get null both on errors and when no mappings exist, so null does not mean "user
        // has no groups".
        return null;
      } 
      catch (Exception ex)
      {
      	System.out.println("(GroupAttrib)Handling error");
      	ex.printStackTrace ();
      	return null;
      }
      
      if (m_ADGroupMap == null)
      	return null;
      ArrayList<String> keys = new ArrayList<String>(m_ADGroupMap.keySet());
      // An empty mapping table returns null rather than an empty set.
      if (keys.size() == 0)
      	return null;
      
      LinkedHashSet<Integer> nListIDUserMapped = new LinkedHashSet<Integer>();
      
      // Loop AD-groups retrieved from AD and map id list if contains
      // are there any group names that are mapped
      for (String key : strUserADGroups)
      {
      	LinkedList<Integer> ntempIDS = m_ADGroupMap.get(key);
      	if (ntempIDS != null)
      	{
      		for (Integer val : ntempIDS)
      		{
        		try
        		{
        			nListIDUserMapped.add(val);
        		}
        		catch (Exception ex)
        		{
        			// just ignore
        		}
      		}
      	}
      }
      return nListIDUserMapped;
  }

  // find list of AD group names bx parsing comma separated string
  private static LinkedList<String> parseADGroups(String strLine)
  {
    LinkedList<String> list = null;
    // Tokens are not trimmed, so "A, B" yields "A" and " B". Empty fields are skipped, e.g. "A,,B"
    // gives [A, B].
    StringTokenizer tokens = new StringTokenizer(strLine, ",");
    int nCount = tokens.countTokens();
    if (nCount == 0)
    	return list;
    
    list = new LinkedList<String>();
    if (nCount == 1)
    {
      String value = tokens.nextToken();
      list.add(value);
    }
    else
    {
      while (tokens.hasMoreTokens())
      {
        String value = tokens.nextToken();
        list.add(value);
      }
    }
    return list;
  }
}
