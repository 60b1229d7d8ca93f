package sytavio.notes;

import java.awt.Point;
import java.util.BitSet;
import java.util.Iterator;
import java.util.TreeMap;

import sytavio.enums.ExtraoralAreaType;

/**
 * The extraoral areas of a selection, each with the point where it was clicked. Stored as
 * "area,x,y;area,x,y" (asByteString), as the second part of "mucosal:extraoral"; add and remove
 * give a new set.
 */
public class ExtraoralAreaSet implements Iterable<ExtraoralAreaType>, Comparable<ExtraoralAreaSet>
{
   private TreeMap<ExtraoralAreaType, Point> m_Areas = new TreeMap<ExtraoralAreaType, Point>();

   public ExtraoralAreaSet()
   {
   }

   public ExtraoralAreaSet(ExtraoralAreaType area, Point p)
   {
      m_Areas.put(area, p);
   }

   /** Reads the second part of a stored "mucosal:extraoral" string; null or "null" give an empty set. */
   public ExtraoralAreaSet(String stored)
   {
      if (stored == null)
         return;
      String[] parts = stored.split(":", -1);
      if (parts.length <= 1 || parts[1].length() == 0 || parts[1].equals("null"))
         return;
      for (String s : parts[1].split(";"))
      {
         String[] v = s.split(",");
         ExtraoralAreaType area = ExtraoralAreaType.fromInt(ExtraoralAreaType.class, Integer.parseInt(v[0]));
         m_Areas.put(area, new Point(Integer.parseInt(v[1]), Integer.parseInt(v[2])));
      }
   }

   public ExtraoralAreaSet add(ExtraoralAreaType area, Point p)
   {
      ExtraoralAreaSet t = new ExtraoralAreaSet();
      t.m_Areas.putAll(m_Areas);
      t.m_Areas.put(area, p);
      return t;
   }

   public ExtraoralAreaSet remove(ExtraoralAreaType area)
   {
      ExtraoralAreaSet t = new ExtraoralAreaSet();
      t.m_Areas.putAll(m_Areas);
      t.m_Areas.remove(area);
      return t;
   }

   public boolean contains(ExtraoralAreaType area)
   {
      return m_Areas.containsKey(area);
   }

   public boolean isEmpty()
   {
      return m_Areas.isEmpty();
   }

   public Iterator<ExtraoralAreaType> iterator()
   {
      return m_Areas.keySet().iterator();
   }

   /** The point where the area of the given value was clicked, or null. */
   public Point getPoint(int area)
   {
      for (ExtraoralAreaType a : m_Areas.keySet())
         if (a.intValue() == area)
            return m_Areas.get(a);
      return null;
   }

   /** "area,x,y;area,x,y", or null for an empty set. */
   public String asByteString()
   {
      if (m_Areas.isEmpty())
         return null;
      StringBuilder sb = new StringBuilder();
      for (ExtraoralAreaType a : m_Areas.keySet())
      {
         Point p = m_Areas.get(a);
         if (sb.length() > 0)
            sb.append(';');
         sb.append(a.intValue()).append(',').append(p.x).append(',').append(p.y);
      }
      return sb.toString();
   }

   public int compareTo(ExtraoralAreaSet o)
   {
      return String.valueOf(asByteString()).compareTo(String.valueOf(o.asByteString()));
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof ExtraoralAreaSet && ((ExtraoralAreaSet) o).m_Areas.equals(m_Areas);
   }

   @Override
   public int hashCode()
   {
      return m_Areas.keySet().hashCode();
   }

   @Override
   public String toString()
   {
      return m_Areas.keySet().toString();
   }

   /** The area values of the set as bits. */
   public BitSet getSet()
   {
      BitSet set = new BitSet();
      for (ExtraoralAreaType a : m_Areas.keySet())
         set.set(a.intValue());
      return set;
   }

   /** The full names of the areas, separated by commas. */
   public String asString()
   {
      String s = "";
      for (ExtraoralAreaType a : m_Areas.keySet())
         s += (s.length() == 0 ? "" : ", ") + a.toString(0);
      return s;
   }
}
