/*
 * Returns the vox-file bytes that the database controller links to an STL file, caching each
 * non-null result per instance under the STL file name.
 */
package belsatec.tools;

import java.util.Hashtable;

import ralradex.tools.Obfuscator;

public class STLSplitter
{
  private Hashtable<String, byte[]> m_VoxCache = new Hashtable<String, byte[]>();
  private DatabaseController m_DatabaseController;
  
  public STLSplitter( DatabaseController controller )
  {
    m_DatabaseController = controller;
  }
  
  public byte[] getVoxelBytes( String stlFile )
  {
    if( m_VoxCache.containsKey(stlFile) )
      return m_VoxCache.get(stlFile);
    
    // Find the corresponding vox file and return byte[] of it     
    String voxFile = m_DatabaseController.getVoxFile(stlFile);
    byte [] voxBytes = Obfuscator.getCryptedFileAsByteArray(voxFile);
    
    // Null results are not cached, so a later call for the same STL file repeats the lookup and
    // read.
    if( voxBytes != null )
      m_VoxCache.put(stlFile, voxBytes);
    
    return voxBytes;
  }
  
}
