/*
 * Filters a file chooser by extension. Directories always pass so the user can navigate, and files
 * pass when the text after their last dot matches a stored extension, ignoring case. The default
 * constructor stores no extensions, so only directories pass.
 */
package vallanix.monitoring;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public class  FileFilterImpl extends FileFilter
{
  
  private ArrayList<String> m_Filters = null;
  /** Helptext */
  String m_strDecription = "";
  
  /**
   * Constructor
   */
  public FileFilterImpl()
  {
    m_Filters = new ArrayList<String>();
  }
  
  public FileFilterImpl( String extention[], String description  )
  {
    m_Filters = new ArrayList<String>();
    for( int i=0; i<extention.length;i++ )
    {
      m_Filters.add(extention[i].toLowerCase());
    }
    m_strDecription = description;
  }
  
  @Override
  public boolean accept(File file)
  {
    if( file == null )
      return false;
    
    if (file.isDirectory())
    {
      return true;
    }
    
    String filename = file.getName();
    String ext = null;
    // For example, "scan.PNG" yields "png", while ".profile" (dot first) and "data." (dot last)
    // yield no extension and are rejected.
    int i = filename.lastIndexOf('.');
    
    if (i > 0 && i < filename.length() - 1)
    {
      ext = filename.substring(i+1).toLowerCase();
    }
    
    if (ext != null && m_Filters.contains(ext))
    {
      return true;
    } 
    
    return false;
  }
  
  /** @see javax.swing.filechooser.FileFilter#getDescription() */
  @Override
  public String getDescription()
  {
    // Description "Images" with extensions png and jpg gives "Images (*.png,*.jpg )".
    StringBuffer descr = new StringBuffer();
    descr.append( m_strDecription );
    descr.append( " (" );
    for( int i=0; i<m_Filters.size(); i++ )
    {
      descr.append( "*." );
      descr.append( m_Filters.get( i ).toLowerCase() );
      if( i < m_Filters.size() -1 )
        descr.append( "," );
    }
    descr.append( " )" );
    return descr.toString();
  }
  
}
