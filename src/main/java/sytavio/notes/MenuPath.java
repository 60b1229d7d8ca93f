package sytavio.notes;

import java.util.ArrayList;

import sytavio.menus.DentalMenuItem;
import sytavio.menueditor.RootDesc;

/**
 * The path of menu IDs that led to a note, from the top menu to the chosen item. A note stores
 * it as its attributes 200 on.
 */
public class MenuPath
{
   private ArrayList<Integer> m_IDs = new ArrayList<Integer>();

   public MenuPath()
   {
   }

   public MenuPath(int id)
   {
      m_IDs.add(id);
   }

   /** The path of the parent followed by the given ID. */
   public MenuPath(MenuPath parent, int id)
   {
      // A null parent gives a path of just id.
      if (parent != null)
         m_IDs.addAll(parent.m_IDs);
      m_IDs.add(id);
   }

   /**
    * Changes equals and hashCode, so do not change a path while it is a key in a hash map or set.
    */
   public void addToMenuPath(int id)
   {
      m_IDs.add(id);
   }

   /** The ID at the given level, or 0 where the path is shorter. */
   public int getMenuIDat(int i)
   {
      // Out of range, including -1 from an empty path in getFinalNodeText, gives 0.
      if (i < 0 || i >= m_IDs.size())
         return 0;
      return m_IDs.get(i);
   }

   public int size()
   {
      return m_IDs.size();
   }

   public boolean isEmpty()
   {
      return m_IDs.isEmpty();
   }

   /** The menu item that the path ends at, or null. */
   public DentalMenuItem getFinalNode(RootDesc cc)
   {
      // Checked because get(size - 1) would throw on an empty list.
      if (cc == null || m_IDs.isEmpty())
         return null;
      return cc.getMenu(m_IDs.get(m_IDs.size() - 1));
   }

   public String getFinalNodeText(RootDesc cc)
   {
      return getMenuText(cc, m_IDs.size() - 1);
   }

   /** The text of the menu item at the given level, or "" if it is unknown. */
   public String getMenuText(RootDesc cc, int i)
   {
      DentalMenuItem item = cc == null ? null : cc.getMenu(getMenuIDat(i));
      if (item == null || item.getDescription() == null)
         return "";
      return item.getDescription();
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof MenuPath && ((MenuPath) o).m_IDs.equals(m_IDs);
   }

   @Override
   public int hashCode()
   {
      return m_IDs.hashCode();
   }

   @Override
   public String toString()
   {
      return m_IDs.toString();
   }
}
