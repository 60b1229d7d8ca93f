package sytavio.notes;

import java.awt.Point;

import sytavio.enums.MucosalAreaType;

/** The mucosal areas of a selection with their points, stored as the first part of "mucosal:extraoral". */
public class MucosalAreaSet extends PointAreaSet<MucosalAreaType, MucosalAreaSet>
{
   public MucosalAreaSet()
   {
   }

   public MucosalAreaSet(MucosalAreaType area, Point p)
   {
      m_Areas.put(area, p);
   }

   public MucosalAreaSet(String stored)
   {
      // Part 0: a string without a colon is read whole as the mucosal part.
      read(stored, 0);
   }

   protected MucosalAreaSet create()
   {
      return new MucosalAreaSet();
   }

   protected MucosalAreaType area(int value)
   {
      return MucosalAreaType.fromInt(MucosalAreaType.class, value);
   }

   protected String name(MucosalAreaType area)
   {
      // Full label, e.g. "upper lip mucosa", not the abbreviated toString().
      return area.toString(0);
   }
}
