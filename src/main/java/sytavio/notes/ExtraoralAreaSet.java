package sytavio.notes;

import java.awt.Point;

import sytavio.enums.ExtraoralAreaType;

/** The extraoral areas of a selection with their points, stored as the second part of "mucosal:extraoral". */
public class ExtraoralAreaSet extends PointAreaSet<ExtraoralAreaType, ExtraoralAreaSet>
{
   public ExtraoralAreaSet()
   {
   }

   public ExtraoralAreaSet(ExtraoralAreaType area, Point p)
   {
      m_Areas.put(area, p);
   }

   public ExtraoralAreaSet(String stored)
   {
      // Part 1 follows the colon; a string without a colon gives an empty set.
      read(stored, 1);
   }

   protected ExtraoralAreaSet create()
   {
      return new ExtraoralAreaSet();
   }

   protected ExtraoralAreaType area(int value)
   {
      return ExtraoralAreaType.fromInt(ExtraoralAreaType.class, value);
   }

   protected String name(ExtraoralAreaType area)
   {
      // Used by asString to list the areas.
      return area.toString(0);
   }
}
