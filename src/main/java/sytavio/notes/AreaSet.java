package sytavio.notes;

import java.util.Iterator;
import java.util.TreeSet;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;

/**
 * The areas of one tooth in a selection. It is stored as the int mask of its areas (asInt); an
 * area set is not changed in place: add and remove give a new set.
 */
public class AreaSet implements Iterable<AreaType>, Comparable<AreaSet>
{
   /**
    * TreeSet, so iteration, asString and toString follow the order of AreaType.
    */
   private TreeSet<AreaType> m_Areas = new TreeSet<AreaType>();

   public AreaSet()
   {
   }

   public AreaSet(AreaType area)
   {
      m_Areas.add(area);
   }

   /**
    * The set of a stored mask: the area whose value is the whole mask, otherwise the single areas
    * of its bits.
    */
   public AreaSet(int mask)
   {
      // 0 gives the empty set, matching asInt of an empty set.
      if (mask == 0)
         return;
      // An exact match wins, so an area of several bits comes back as itself rather than as its
      // bits.
      for (AreaType a = AreaType.FIRST; a != null; a = (AreaType) a.next())
      {
         if (a.intValue() == mask)
         {
            m_Areas.add(a);
            return;
         }
      }
      // Only single-bit areas are taken here: mask 6 with no area of value 6 gives the areas of
      // values 2 and 4, if they exist. Bits without such an area are dropped.
      for (AreaType a = AreaType.FIRST; a != null; a = (AreaType) a.next())
      {
         if (Integer.bitCount(a.intValue()) == 1 && (mask & a.intValue()) != 0)
            m_Areas.add(a);
      }
   }

   public AreaSet add(AreaType area)
   {
      AreaSet t = new AreaSet();
      t.m_Areas.addAll(m_Areas);
      t.m_Areas.add(area);
      return t;
   }

   public AreaSet remove(AreaType area)
   {
      AreaSet t = new AreaSet();
      t.m_Areas.addAll(m_Areas);
      t.m_Areas.remove(area);
      return t;
   }

   public boolean contains(AreaType area)
   {
      return m_Areas.contains(area);
   }

   public boolean isEmpty()
   {
      return m_Areas.isEmpty();
   }

   public Iterator<AreaType> iterator()
   {
      return m_Areas.iterator();
   }

   /** The mask of all areas of the set. */
   public int asInt()
   {
      // Overlapping bits merge, so different sets can give the same mask.
      int mask = 0;
      for (AreaType a : m_Areas)
         mask |= a.intValue();
      return mask;
   }

   public int compareTo(AreaSet o)
   {
      // Orders by mask, so sets with equal masks compare as 0 even when equals is false.
      return Integer.compare(asInt(), o.asInt());
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof AreaSet && ((AreaSet) o).m_Areas.equals(m_Areas);
   }

   @Override
   public int hashCode()
   {
      // Equal sets have equal masks, so this agrees with equals.
      return asInt();
   }

   @Override
   public String toString()
   {
      return m_Areas.toString();
   }

   /**
    * The areas as surface letters (M, B, D, L, O) for the crown, "root" and "root surface" letters,
    * "soft tissue" letters, "abutment" and "pontic"; an area of the whole tooth gives "".
    */
   public String asString(ToothSiteType site)
   {
      // Example: CROWN_MESIAL with ROOT_BUCCAL gives "M root B"; PONTIC alone gives "pontic".
      String crown = "", root = "", rootSurface = "", softTissue = "", other = "";
      for (AreaType a : m_Areas)
      {
         if (a == AreaType.CROWN_MESIAL) crown += "M";
         else if (a == AreaType.CROWN_BUCCAL) crown += "B";
         else if (a == AreaType.CROWN_DISTAL) crown += "D";
         else if (a == AreaType.CROWN_LINGUAL) crown += "L";
         else if (a == AreaType.CROWN_OCCLUSAL) crown += "O";
         else if (a == AreaType.ROOT_MESIAL) root += "M";
         else if (a == AreaType.ROOT_BUCCAL) root += "B";
         else if (a == AreaType.ROOT_DISTAL) root += "D";
         else if (a == AreaType.ROOT_LINGUAL) root += "L";
         else if (a == AreaType.ROOT_SURFACE_MESIAL) rootSurface += "M";
         else if (a == AreaType.ROOT_SURFACE_BUCCAL) rootSurface += "B";
         else if (a == AreaType.ROOT_SURFACE_DISTAL) rootSurface += "D";
         else if (a == AreaType.ROOT_SURFACE_LINGUAL) rootSurface += "L";
         else if (a == AreaType.SOFT_TISSUE_MESIAL) softTissue += "M";
         else if (a == AreaType.SOFT_TISSUE_BUCCAL) softTissue += "B";
         else if (a == AreaType.SOFT_TISSUE_DISTAL) softTissue += "D";
         else if (a == AreaType.SOFT_TISSUE_LINGUAL) softTissue += "L";
         else if (a == AreaType.ABUTMENT) other += " abutment";
         else if (a == AreaType.PONTIC) other += " pontic";
         else if (a == AreaType.ROOT) root += "all";
         else if (a == AreaType.CROWN) other += " crown";
      }
      String s = crown;
      if (root.length() > 0) s += " root " + root;
      if (rootSurface.length() > 0) s += " root surface " + rootSurface;
      if (softTissue.length() > 0) s += " soft tissue " + softTissue;
      return (s + other).trim();
   }
}
