package sytavio.notes;

import java.util.Iterator;
import java.util.TreeSet;

import sytavio.enums.AreaType;

/**
 * The areas of one tooth in a selection. It is stored as the int mask of its areas (asInt); an
 * area set is not changed in place: add and remove give a new set.
 */
public class AreaSet implements Iterable<AreaType>, Comparable<AreaSet>
{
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
      if (mask == 0)
         return;
      for (AreaType a = AreaType.FIRST; a != null; a = (AreaType) a.next())
      {
         if (a.intValue() == mask)
         {
            m_Areas.add(a);
            return;
         }
      }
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
      int mask = 0;
      for (AreaType a : m_Areas)
         mask |= a.intValue();
      return mask;
   }

   public int compareTo(AreaSet o)
   {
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
      return asInt();
   }

   @Override
   public String toString()
   {
      return m_Areas.toString();
   }
}
