package sytavio.notes;

import java.awt.Point;
import java.util.BitSet;
import java.util.Iterator;
import java.util.TreeMap;

import sytavio.enums.EnumeratedType;

/**
 * Areas of a selection, each with the point where it was clicked, of the mucosal or extraoral chart.
 * Stored as "area,x,y;area,x,y" (asByteString), as one part of "mucosal:extraoral"; add and remove
 * give a new set.
 */
public abstract class PointAreaSet<T extends EnumeratedType, S extends PointAreaSet<T, S>> implements Iterable<T>, Comparable<S>
{
   /**
    * TreeMap, so stored strings list areas in T's order and each area appears once with its last
    * point.
    */
   protected TreeMap<T, Point> m_Areas = new TreeMap<T, Point>();

   /** A new empty set of the same kind. */
   protected abstract S create();

   /** The area of the given value. */
   protected abstract T area(int value);

   /** The full name of the area. */
   protected abstract String name(T area);

   /** Reads the given part of a stored "mucosal:extraoral" string; null or "null" give an empty set. */
   protected void read(String stored, int part)
   {
      if (stored == null)
         return;
      // Limit -1 keeps empty trailing parts: "1,10,20:" has an empty part 1.
      String[] parts = stored.split(":", -1);
      if (parts.length <= part || parts[part].length() == 0 || parts[part].equals("null"))
         return;
      for (String s : parts[part].split(";"))
      {
         String[] v = s.split(",");
         // A malformed entry throws NumberFormatException or ArrayIndexOutOfBoundsException; a
         // repeated area keeps its last point.
         m_Areas.put(area(Integer.parseInt(v[0])), new Point(Integer.parseInt(v[1]), Integer.parseInt(v[2])));
      }
   }

   public S add(T area, Point p)
   {
      S t = create();
      t.m_Areas.putAll(m_Areas);
      t.m_Areas.put(area, p);
      return t;
   }

   public S remove(T area)
   {
      S t = create();
      t.m_Areas.putAll(m_Areas);
      t.m_Areas.remove(area);
      return t;
   }

   public boolean contains(T area)
   {
      return m_Areas.containsKey(area);
   }

   public boolean isEmpty()
   {
      return m_Areas.isEmpty();
   }

   public Iterator<T> iterator()
   {
      return m_Areas.keySet().iterator();
   }

   /** The point where the area of the given value was clicked, or null. */
   public Point getPoint(int area)
   {
      for (T a : m_Areas.keySet())
         if (a.intValue() == area)
            return m_Areas.get(a);
      return null;
   }

   /** "area,x,y;area,x,y", or null for an empty set. */
   public String asByteString()
   {
      // Null, not "", for an empty set; read turns the text "null" back into an empty set.
      if (m_Areas.isEmpty())
         return null;
      StringBuilder sb = new StringBuilder();
      for (T a : m_Areas.keySet())
      {
         Point p = m_Areas.get(a);
         if (sb.length() > 0)
            sb.append(';');
         sb.append(a.intValue()).append(',').append(p.x).append(',').append(p.y);
      }
      return sb.toString();
   }

   public int compareTo(S o)
   {
      // String.valueOf turns null into "null", so an empty set compares as that text.
      return String.valueOf(asByteString()).compareTo(String.valueOf(o.asByteString()));
   }

   @Override
   public boolean equals(Object o)
   {
      // Same class only, so a mucosal and an extraoral set are never equal; the points count too.
      return o != null && o.getClass() == getClass() && ((PointAreaSet<?, ?>) o).m_Areas.equals(m_Areas);
   }

   @Override
   public int hashCode()
   {
      // Keys only: equal sets have equal keys, so this agrees with equals.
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
      for (T a : m_Areas.keySet())
         set.set(a.intValue());
      return set;
   }

   /** The full names of the areas, separated by commas. */
   public String asString()
   {
      String s = "";
      for (T a : m_Areas.keySet())
         s += (s.length() == 0 ? "" : ", ") + name(a);
      return s;
   }
}
