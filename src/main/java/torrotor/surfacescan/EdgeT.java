package torrotor.surfacescan;

/**
 * Edge with public fields that can be modified to serve as a temporary
 * buffer. Has to be used with care.
 */
class EdgeT
{
  public int v1, v2;  

  // Both vertex indices are multiplied by this number and v1 is shifted
  // before XORing, so that swapped or equal indices hash differently
  private static final int HASHCONST = 0xedcba987;
  
  @Override
  public int hashCode()
  {
    // Shift binds tighter than XOR, so this is (v1*HASHCONST)<<2 ^ (v2*HASHCONST); multiplication
    // overflow wraps, which is harmless for a hash.
    return v1*HASHCONST<<2 ^ v2*HASHCONST;
  }
  
  @Override
  public boolean equals(Object x)
  {
    if (!(x instanceof EdgeT)) return false;
    EdgeT e = (EdgeT) x;
    // Equality is directional: (a,b) and (b,a) are different keys, matching the directed edges
    // stored by EdgeTableT.
    return v1 == e.v1 && v2 == e.v2;
  }
  
  @Override
  public String toString()
  {
    return "(" + v1 + ", " + v2 + ")";
  } 
  
  public EdgeT(int a, int b) { v1 = a; v2 = b; }
  
  public EdgeT(EdgeT e) { v1 = e.v1; v2 = e.v2; }
  
  public EdgeT() {}
}
