package torrotor.surfacescan;

import java.util.HashMap;

/**
 * Table keyed by EdgeT.
 */
class EdgeTableT
{
  public HashMap<EdgeT,Integer> edgeTable;  
  private static final int DEBUG = 0;
  
  Integer get(int a, int b)
  {
    return edgeTable.get(new EdgeT(a, b));
  }
  
  Integer get(EdgeT e)
  {
    return edgeTable.get(e);
  }
  
  /* Initialize the hash table with a capacity based on the number of
   * triangle indices.
   */
  EdgeTableT(int[] triangleIndices)
  {
    // Capacity with load factor 1.0 fits one entry per triangle index, three per triangle, without
    // rehashing.
    edgeTable = new HashMap<EdgeT,Integer>(triangleIndices.length + 2, 1.0f);
  }
    
  /* Fill entries corresponding to triangles in range [startc .. stopc) */
  void fill(int[] triangleIndices, int startc, int stopc)
  {
    // Map each directed edge of every triangle to the index of its opposite corner
    for(int t = startc; t < stopc; t += 3)
      for(int v = 0; v < 3; ++v)
        try {
          // Out-of-range indices are swallowed silently, so a stopc that is not a multiple of 3
          // past startc fills only whole triangles; a duplicate directed edge overwrites the
          // earlier corner.
          edgeTable.put(new EdgeT(triangleIndices[t + v], triangleIndices[t + (v+1)%3]), new Integer(t + (v+2)%3));
        } catch (Exception ex){ }
  }
}
