/*
 * Holds a sorted collection of selection entries for a dental chart. Tooth entries pair a tooth
 * site with a set of areas; the other entries carry mucosal or extraoral areas, each tied to a
 * point. The add and remove overloads locate the matching entry with a find overload and pass the
 * changed set to update. update swaps in a fresh entry, drops the entry once its set is empty, and
 * re-sorts. adjustSelection and adjusfForBridge reshape a selection for a target type or a bridge.
 * asString renders the selection as text, using two lazily built whole-jaw reference selections to
 * print jaw shorthands.
 */
package sytavio.notes;

import java.awt.Point;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.auxs.Funcs;
import sytavio.enums.AcceptType;
import sytavio.enums.AreaType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.ui.DentalRecord;

/**
 * Iteration follows the sorted entry order, and equals, equalsMax, equalsMand and asString all
 * depend on that order.
 */
public final class PlainSelection implements Serializable, Cloneable, Iterable<SelectionEntry> {
    static final long serialVersionUID = 1;
    /**
     * Raw list of SelectionEntry objects, put back in their natural order by sort after most
     * changes; add_no_sort leaves sorting to the caller.
     */
    private LinkedList m_Collection = new LinkedList();

    /**
     * Normalize the selection for the given target type.
     */
    public PlainSelection adjustSelection(TargetType type) {
        // Each handled target type builds a new selection. MAX_MAND with a jaw already present,
        // and any type not handled below, return this receiver itself, so later changes to the
        // result also change the receiver.
        PlainSelection c;
        Iterator i;

        // Every real tooth site becomes a single whole-tooth entry, which drops its individual
        // surfaces. Entries with mucosal or extraoral areas are copied whole through
        // add(SelectionEntry).
        if ( type == TargetType.TOOTH || type == TargetType.TOOTH_RANGE ) {
            c = new PlainSelection();
            i = iterator();

            while(i.hasNext()) {
                SelectionEntry se = (SelectionEntry) i.next();

                // The contains test keeps the first entry's primary flag for a site and skips a
                // redundant update and sort when a site repeats.
                if (se.getToothSite() != ToothSiteType.NONE && c.contains(se.getToothSite()) == false )
                    c.add(se.isPrimary(), se.getToothSite(), AreaType.TOOTH);

                if (se.getMucosalAreas().isEmpty() == false)
                    c.add(se);

                if (se.getExtraoralAreas().isEmpty() == false)
                    c.add(se);
            }
            
            c.sort();
            return c;
        }

        if ( type == TargetType.ROOT ) {
            c = new PlainSelection();
            i = iterator();

            while(i.hasNext()) {
                SelectionEntry se = (SelectionEntry) i.next();
                if (c.contains(se.getToothSite()) == false )
                    c.add(se.isPrimary(),se.getToothSite(),AreaType.ROOT);
            }
            
            c.sort();
            return c;
        }

        if ( type == TargetType.CROWN ) {
            c = new PlainSelection();
            i = iterator();

            while(i.hasNext()) {
                SelectionEntry se = (SelectionEntry) i.next();
                if (c.contains(se.getToothSite()) == false )
                    c.add(se.isPrimary(),se.getToothSite(),AreaType.CROWN);
            }

            c.sort();
            return c;
        }

        if ( type == TargetType.ABUTMENT ) {
            c = new PlainSelection();
            i = iterator();

            while(i.hasNext()) {
                SelectionEntry se = (SelectionEntry) i.next();
                // Teeth already marked pontic are skipped, so only the remaining teeth become
                // abutments.
                if (se.getAreas().contains(AreaType.PONTIC)) continue;
                if (c.contains(se.getToothSite()) == false )
                    c.add(se.isPrimary(),se.getToothSite(),AreaType.ABUTMENT);
            }

            c.sort();
            return c;
        }

        if ( type == TargetType.PONTIC ) {
            c = new PlainSelection();
            i = iterator();

            while(i.hasNext()) {
                SelectionEntry se = (SelectionEntry) i.next();
                // Only entries that already hold a pontic area survive, each reduced to a plain
                // pontic entry.
                if (se.getAreas().contains(AreaType.PONTIC) == false) continue;

                if (c.contains(se.getToothSite()) == false ) {
                    c.add(se.isPrimary(),se.getToothSite(),AreaType.PONTIC);
                }
            }

            c.sort();
            return c;
        }

        /*
          With the TargetType.MAX_MAND, the selection is reduced to the jaws its teeth
          belong to, unless it already holds a jaw.

          @return self or modified copy of self
        */
        if ( type == TargetType.MAX_MAND ) {
            // Checks every entry for a jaw area and returns the receiver unchanged if one is
            // found.
            if (contains(AreaType.UPPER_JAW) || contains(AreaType.LOWER_JAW) )
                return this;

            c = new PlainSelection();
            i = iterator();

            boolean maxadded = false;
            boolean mandadded = false;

            while(i.hasNext()) {
                SelectionEntry se = (SelectionEntry) i.next();
                ToothSiteType ts = se.getToothSite();
                if (ts == ToothSiteType.NONE) continue;
                // Sites whose int value lies between TOOTH_18 and TOOTH_28 inclusive count as
                // upper jaw, and every other real site counts as lower jaw. If one upper and one
                // lower tooth are selected, the second add finds the NONE entry made by the first
                // and merges into it. The result is a single NONE entry holding both jaw areas,
                // which is the shape equalsMaxMand accepts.
                if (ts.intValue() >= ToothSiteType.TOOTH_18.intValue() &&
                    ts.intValue() <= ToothSiteType.TOOTH_28.intValue()) {
                    if (!maxadded) {
                        maxadded = true;
                        c.add(false, ToothSiteType.NONE, AreaType.UPPER_JAW);
                    }
                    continue;
                }

                if (!mandadded) {
                    mandadded = true;
                    c.add(false, ToothSiteType.NONE, AreaType.LOWER_JAW);
                }
            }

            c.sort();
            return c;
        }

        return this;
    }

    /**
     * Rebuilds the copy through the public add overloads, so every entry in it is a new object
     * merged area by area. The mucosal and extraoral points passed in are the same Point objects.
     */
    public Object clone() {
        PlainSelection c = new PlainSelection();
        Iterator i = iterator();

        while (i.hasNext()) {
            SelectionEntry se = (SelectionEntry) i.next();
            boolean primary = se.isPrimary();
            ToothSiteType tooth = se.getToothSite();

            // Unlike add(PlainSelection), this method tolerates null area sets on an entry.
            if (se.getAreas() != null) {
                Iterator j = se.getAreas().iterator();

                while (j.hasNext()) {
                    AreaType a = (AreaType) j.next();
                    c.add(primary, tooth, a);
                }
            }

            if (se.getMucosalAreas() != null && !se.getMucosalAreas().isEmpty()) {
                System.out.println("MUCO:" + se.getMucosalAreas().toString());
                Iterator j = se.getMucosalAreas().iterator();
                while (j.hasNext()) {
                    MucosalAreaType a =  (MucosalAreaType) j.next();
                    // Each area's point is looked up in its set by the area's int value.
                    Point p = se.getMucosalAreas().getPoint(a.intValue());
                    c.add(a, p);
                }
            }

            if (se.getExtraoralAreas() != null && ! se.getExtraoralAreas().isEmpty()) {
                Iterator j = se.getExtraoralAreas().iterator();
                while (j.hasNext()) {
                    ExtraoralAreaType a =  (ExtraoralAreaType) j.next();
                    Point p = se.getExtraoralAreas().getPoint(a.intValue());
                    c.add(a, p);
                }
            }
        }
        return c;
    }

    public boolean isEmpty() {
        return m_Collection.isEmpty();
    }

    /**
     * Hash and equality come from the list, and list equality is order-sensitive. They therefore
     * match only when both selections are sorted the same way.
     */
    public int hashCode() {
        return m_Collection.hashCode();
    }

    public boolean equals(Object o) {
        if (o == null) return false;
        if (o instanceof PlainSelection == false) return false;
        return m_Collection.equals(((PlainSelection) o).m_Collection);
    }

    /**
     *
     * Add all elements of the given selection to self.
     *
     * @param s selection to copy from
     *
     */
    public void add(PlainSelection s) {
        // Merges the other selection area by area, so an existing entry for the same tooth gains
        // areas instead of being replaced. Each entry's three sets must be non-null here.
        Iterator i = s.iterator();

        while(i.hasNext()) {
            SelectionEntry se = (SelectionEntry) i.next();
            boolean primary = se.isPrimary();
            ToothSiteType tooth = se.getToothSite();

            Iterator j = se.getAreas().iterator();

            while (j.hasNext()) {
                AreaType a = (AreaType) j.next();
                add(primary,tooth,a);
            }

            j = se.getMucosalAreas().iterator();

            while (j.hasNext()) {
                MucosalAreaType a =  (MucosalAreaType) j.next();
                Point p = se.getMucosalAreas().getPoint(a.intValue());
                add(a, p);
            }

            j = se.getExtraoralAreas().iterator();

            while (j.hasNext()) {
                ExtraoralAreaType a =  (ExtraoralAreaType) j.next();
                Point p = se.getExtraoralAreas().getPoint(a.intValue());
                add(a, p);
            }
        }
    }

    /**
     * Matches the site by identity and returns the first hit. Passing NONE returns the first entry
     * without a tooth site.
     */
    private SelectionEntry find(ToothSiteType tooth) {
        Iterator i = m_Collection.iterator();

        while (i.hasNext()) {
            SelectionEntry se = (SelectionEntry) i.next();
            if (se.getToothSite() == tooth) return se;
        }
        return null;
    }


    /**
     * Returns the first entry whose mucosal set holds the area. Entries with a null set are
     * skipped.
     */
    private SelectionEntry find(MucosalAreaType area) {
        Iterator i = m_Collection.iterator();
        while (i.hasNext()) {
            SelectionEntry se = (SelectionEntry) i.next();
            if (se.getMucosalAreas() != null &&
                se.getMucosalAreas().contains(area)) return se;
        }
        return null;
    }

    private SelectionEntry find(ExtraoralAreaType area) {
        Iterator i = m_Collection.iterator();
        while (i.hasNext()) {
            SelectionEntry se = (SelectionEntry) i.next();
            if (se.getExtraoralAreas() != null &&
                se.getExtraoralAreas().contains(area)) return se;
        }
        return null;
    }


    /**
     * Entries are swapped rather than edited: the old one is removed and a new one is built with
     * the same primary flag and site. An empty set drops the entry without re-sorting, because a
     * removal keeps the remaining order.
     */
    private void update(SelectionEntry se, AreaSet as) {
        m_Collection.remove(se);
        if (as.isEmpty() == false) {
            m_Collection.add(new SelectionEntry(se.isPrimary(), se.getToothSite(), as));
            sort();
        }
    }

    /**
     * The replacement entry is built from the mucosal set alone.
     */
    private void update(SelectionEntry se, MucosalAreaSet as) {
        m_Collection.remove(se);
        if (as.isEmpty() == false) {
            m_Collection.add(new SelectionEntry(as));
            sort();
        }
    }

    private void update(SelectionEntry se, ExtraoralAreaSet as) {
        m_Collection.remove(se);
        if (as.isEmpty() == false) {
            m_Collection.add(new SelectionEntry(as));
            sort();
        }
    }

    /**
     *
     * Add (primary,tooth,area) in self.
     *
     */
    public void add(boolean primary, ToothSiteType tooth, AreaType area) {
        // A tooth with no entry gets a new one. Otherwise the set returned by adding the area goes
        // to update. For example, a tooth holding one area that gets a second ends up with one
        // entry holding both.
        SelectionEntry se = find(tooth);
        if (se == null) {
            add(new SelectionEntry(primary,tooth, new AreaSet(area)));
        }
        else update(se, se.getAreas().add(area));
    }

    /**
     *
     * Add (area,point) in self.
     *
     * @param area Mucosal area to be added.
     * @param p     Point of the area.
     *
     */
    public void add(MucosalAreaType area, Point p) {
        // The lookup is by the area itself. Re-adding a present area therefore updates the entry
        // that already holds it, passing the new point to its set.
        SelectionEntry se = find(area);
        if (se == null) {
            add(new SelectionEntry(new MucosalAreaSet(area, p)));
        }
        else update(se, se.getMucosalAreas().add(area, p));
    }

    /**
     *
     * Add (area,point) in self.
     *
     * @param area Extraoral area to be added.
     * @param p    Point of the area.
     *
     */

    public void add(ExtraoralAreaType area, Point p) {
        SelectionEntry se = find(area);
        if (se == null) {
            add(new SelectionEntry(new ExtraoralAreaSet(area, p)));
        }
        else update(se, se.getExtraoralAreas().add(area, p));
    }

    /**

       Add an entry without sorting the selection.

    */

    public void add_no_sort(SelectionEntry entry) {
        adder(entry, false);
    }

    public void add(SelectionEntry entry) {
        adder(entry, true);
    }

    /**
     * Replaces rather than merges. An entry with a real tooth site replaces the entry for that
     * site. Any other entry replaces whichever entry holds the lowest-valued MucosalAreaType,
     * whatever areas the new entry carries. When nothing matches, the entry is appended.
     */
    public void adder(SelectionEntry entry, boolean sorting) {
        SelectionEntry se;
        if (entry.getToothSite() != null && entry.getToothSite() != ToothSiteType.NONE) {
            se = find(entry.getToothSite());
        }
        else {
            se = find(
                      MucosalAreaType.
                      fromInt(MucosalAreaType.class,
                              MucosalAreaType.
                              minInt(MucosalAreaType.class)));
        }
        // Replacement discards every area the old entry held; use the area-wise add overloads to
        // merge.
        if (se == null) m_Collection.add(entry);
        else {
            m_Collection.remove(se);
            m_Collection.add(entry);
        }
        if (sorting) sort();
    }

    /**
     * LinkedList.remove(Object) removes only the first equal entry.
     */
    public void remove(SelectionEntry se) {
        m_Collection.remove(se);
        sort();
    }

    /**
     * Removing a tooth's last area drops its whole entry through update. The primary argument
     * plays no part in the lookup.
     */
    public void remove(boolean primary, ToothSiteType tooth, AreaType area) {
        SelectionEntry se = find(tooth);
        if (se == null) return;
        update(se, se.getAreas().remove(area));
    }

    public void remove(MucosalAreaType area) {
        SelectionEntry se = find(area);
        if (se == null) return;
        update(se, se.getMucosalAreas().remove(area));
    }

    public void remove(ExtraoralAreaType area) {
        SelectionEntry se = find(area);
        if (se == null) return;
        update(se, se.getExtraoralAreas().remove(area));
    }

    /**
     * Collects matching entries without sorting after each one, then sorts once. Passing NONE
     * gathers every entry without a tooth site.
     */
    public PlainSelection getSelectionOnTooth(ToothSiteType tooth) {
        PlainSelection t = new PlainSelection();
        Iterator li = iterator();

        while(li.hasNext()) {
            SelectionEntry z = (SelectionEntry) li.next();
            if (z.getToothSite() != tooth) continue;
            t.add_no_sort(z);
        }
        t.sort();
        return t;
    }

    public Iterator<SelectionEntry> iterator() {
        return m_Collection.iterator();
    }

    /**
     * ORs the int values of the tooth's areas into one mask. For example, areas with values 1 and
     * 4 give 5. A tooth with no entry gives 0.
     */
    public int getSurfacesOnTooth(ToothSiteType tooth) {
        SelectionEntry se = find(tooth);
        if (se == null) return 0;
        int s = 0;
        Iterator i = se.getAreas().iterator();
        while (i.hasNext()) s |= ((AreaType) i.next()).intValue();
        return s;
    }

    public void clear() {
        m_Collection.clear();
    }

    /*
      Replaces the selection with pontic or abutment entries for the teeth
      that can hold them.
    */
    public void adjusfForBridge(Mouth m) {
        // Pontic is tested first, so a tooth that can be either ends up as pontic only, because
        // the contains test then blocks the abutment add. The Mouth must resolve every entry's
        // site through getTooth.
        PlainSelection c = new PlainSelection();
        Iterator li = iterator();

        while(li.hasNext()) {
            SelectionEntry se = (SelectionEntry) li.next();
            if (m.getTooth(se.getToothSite()).canBePontic() == true &&
                c.contains(se.getToothSite()) == false )
                c.add(se.isPrimary(),se.getToothSite(),AreaType.PONTIC);

            if (m.getTooth(se.getToothSite()).canBeAbutment() == true &&
                c.contains(se.getToothSite()) == false )
                c.add(se.isPrimary(),se.getToothSite(),AreaType.ABUTMENT);
        }

        // Adopts the temporary selection's list outright; that selection is not used afterwards,
        // so the list is not shared.
        m_Collection = c.m_Collection;
        sort();
    }

    /**
     * Keeps an entry only when its abutment test equals pontics and its pontic test differs. With
     * true, only entries holding an abutment and no pontic survive, so pontics and every
     * non-bridge entry are removed. With false, only pontic-without-abutment entries survive.
     * Removals go through a second list so the list is never changed while its iterator is open.
     */
    public void clearBridge(boolean pontics) {
        LinkedList rl = new LinkedList();
        Iterator li = iterator();

        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getAreas().contains(AreaType.ABUTMENT) == pontics &&
                e.getAreas().contains(AreaType.PONTIC) != pontics) continue;
            rl.add(e);
        }

        Iterator li1 = rl.iterator();
        while(li1.hasNext()) {
            m_Collection.remove(li1.next());
        }
    }

    public boolean contains(SelectionEntry se) {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.equals(se)) return true;
        }
        return false;
    }

    public boolean contains(ToothSiteType tooth, AreaType surface) {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getToothSite() == tooth && e.getAreas().contains(surface)) return true;
        }
        return false;
    }

    /**
     * Requires the tooth's area set to equal the given set exactly; a subset does not match.
     */
    public boolean contains(ToothSiteType tooth, AreaSet areas) {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getToothSite() == tooth && e.getAreas().equals(areas)) return true;
        }
        return false;
    }

    /**
     * True if any entry, whatever its tooth site, holds the area.
     */
    public boolean contains(AreaType surface) {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getAreas().contains(surface)) return true;
        }
        return false;
    }

    public boolean contains(MucosalAreaType surface) {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getMucosalAreas().contains(surface)) return true;
        }
        return false;
    }

    public boolean contains(ExtraoralAreaType surface) {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getExtraoralAreas().contains(surface)) return true;
        }
        return false;
    }

    public boolean contains(ToothSiteType tooth) {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getToothSite() == tooth) return true;
        }
        return false;
    }

    /**
     * Shared by all instances. Each is built on the first call of equalsMax or equalsMand and is
     * never rebuilt.
     */
    static PlainSelection m_Max = null;
    static PlainSelection m_Mand = null;

    public boolean equalsMax() {
        if (m_Max == null) {
            m_Max = new PlainSelection();
            // Walks the sites through next() from FIRST_Q1 up to, but not including, END_Q2. CROWN
            // and UPPER_JAW merge into one entry per tooth.
            for (ToothSiteType ti = ToothSiteType.FIRST_Q1; ti != ToothSiteType.END_Q2; ti = (ToothSiteType) ti.next()) {
                m_Max.add(true, ti, AreaType.CROWN);
                m_Max.add(true, ti, AreaType.UPPER_JAW);
            }
        }

        /*
          Special look through for 'upper jaw' found
        */

        if (m_Collection.size() == 1) {
            // A lone entry whose whole area set equals UPPER_JAW counts as the full upper jaw.
            // That is what adjustSelection(MAX_MAND) yields when only upper teeth are selected.
            SelectionEntry se1 = iterator().next();
            if (se1.getAreas().asInt() == AreaType.UPPER_JAW.intValue()) return true;
        }

        // Compares pairwise in list order after checking sizes. This works only because both lists
        // are sorted, and it ignores primary flags.
        if (m_Max.m_Collection.size() != m_Collection.size()) return false;

        Iterator maxi = m_Max.iterator();
        Iterator i = iterator();

        while (i.hasNext()) {
            SelectionEntry se1 = (SelectionEntry) i.next();
            SelectionEntry se2 = (SelectionEntry) maxi.next();
            if (se1.getToothSite() != se2.getToothSite()) return false;
            if (se1.getAreas().equals(se2.getAreas()) == false) return false;
        }

        return true;
    }

    public boolean equalsMand() {
        if (m_Mand == null) {
            m_Mand = new PlainSelection();
            for (ToothSiteType ti = ToothSiteType.FIRST_Q3; ti != ToothSiteType.END_Q4; ti = (ToothSiteType) ti.next()) {
                m_Mand.add(true, ti, AreaType.CROWN);
                m_Mand.add(true, ti, AreaType.LOWER_JAW);
            }
        }

        /*
          Special look through for 'lower jaw' found
        */

        if (m_Collection.size() == 1) {
            // A lone entry whose whole area set equals LOWER_JAW counts as the full lower jaw.
            SelectionEntry se1 = iterator().next();
            if (se1.getAreas().asInt() == AreaType.LOWER_JAW.intValue()) return true;
        }

        if (m_Mand.m_Collection.size() != m_Collection.size()) return false;

        Iterator maxi = m_Mand.iterator();
        Iterator i = iterator();

        while (i.hasNext()) {
            SelectionEntry se1 = (SelectionEntry) i.next();
            SelectionEntry se2 = (SelectionEntry) maxi.next();
            if (se1.getToothSite() != se2.getToothSite()) return false;
            if (se1.getAreas().equals(se2.getAreas()) == false) return false;
        }
        return true;
    }

    public boolean equalsMaxMand(boolean reverse) {
        // Stays false until both references exist, and they are built only inside equalsMax and
        // equalsMand.
        if (m_Mand == null || m_Max == null) return false;

        /*
          Special look through for 'lower jaw' + 'upper jaw' found
        */

        if (m_Collection.size() == 1) {
            SelectionEntry se1 = iterator().next();
            // A single entry holding both jaw areas is accepted for either value of reverse, so
            // asString reports it as "max,mand".
            if ( se1.getAreas().contains(AreaType.LOWER_JAW) &&
                 se1.getAreas().contains(AreaType.UPPER_JAW)) return true;
        }

        // The size check guarantees that once the first reference is exhausted, the other iterator
        // still has an entry for each remaining item.
        if (m_Mand.m_Collection.size() + m_Max.m_Collection.size()
              != m_Collection.size()) return false;

        Iterator mandi = m_Mand.iterator();
        Iterator maxi = m_Max.iterator();
        Iterator i = iterator();

        while (i.hasNext()) {
            SelectionEntry se1 =  (SelectionEntry) i.next();

            // check max,mand (reverse == false)
            // or mand,max (reverse == true)

            SelectionEntry se2;
            if (reverse) {
                if (mandi.hasNext()) se2 = (SelectionEntry) mandi.next();
                else                 se2 = (SelectionEntry) maxi.next();
            }
            else {
                if (maxi.hasNext()) se2 = (SelectionEntry) maxi.next();
                else                se2 = (SelectionEntry) mandi.next();
            }

            if (se1.getToothSite() != se2.getToothSite()) return false;
            if (se1.getAreas().equals(se2.getAreas()) == false) return false;
        }
        return true;
    }

    public String asString() {
        return asString(false);
    }

    public String asString(boolean range) {
        // The combined checks run before equalsMax and equalsMand. The first of these calls
        // therefore cannot match a combined selection before the references have been built by an
        // earlier call.
        if (equalsMaxMand(false)) return "max,mand";
        if (equalsMaxMand(true))  return "mand,max";
        if (equalsMax())          return "max";
        if (equalsMand())         return "mand";

        StringBuilder out = new StringBuilder(16);
        // guard records tooth sites already printed, so only the first entry per site contributes
        // tooth text, NONE included. Mucosal and extraoral text is still appended for every entry.
        LinkedList guard = new LinkedList();
        int lastsite = -1;
        boolean doingrange = false;
        boolean sconsumed = false;
        String s = "";
        String lasts = "";

        boolean dobridge = false;
        Iterator i = iterator();

        // If any entry holds an abutment or a pontic, the whole selection is printed in bridge
        // style. Tooth text is then the name only, and runs of pontics are wrapped in parentheses.
        while (i.hasNext()) {
            SelectionEntry se1 = (SelectionEntry) i.next();
            if (se1.getAreas().contains(AreaType.ABUTMENT) == false &&
                se1.getAreas().contains(AreaType.PONTIC) == false) continue;
            dobridge = true;
        }

        boolean lastwaspontic = false;
        boolean lastwasabutment = false;
        boolean thisispontic = false;
        boolean thisisabutment = false;
        int rangecount = 0;
        boolean prewasieoral = false;

        Iterator i1 = iterator();
        while(i1.hasNext()) {
            SelectionEntry se1 = (SelectionEntry) i1.next();
            if (se1.getToothSite() != null && guard.contains(se1.getToothSite()) == false) {
                guard.addLast(se1.getToothSite());

                s = "";

                if (se1.getToothSite() != null && se1.getToothSite() != ToothSiteType.NONE)
                    s = s + DentalRecord.toothName(se1.getToothSite(),se1.isPrimary()) + " ";

                if (dobridge == false) s = s + se1.getAreas().asString(se1.getToothSite());
                else {
                   thisisabutment = false; if (se1.getAreas().contains(AreaType.ABUTMENT) == true) thisisabutment = true;
                   thisispontic   = false; if (se1.getAreas().contains(AreaType.PONTIC)   == true) thisispontic   = true;
                }
                sconsumed = false;

                if (range) { // range in display
                    // TOOTH_38 forces the difference to 0, so it never extends a run.
                    int toothdiff = se1.getToothSite().intValue() - lastsite;
                    if (se1.getToothSite() == ToothSiteType.TOOTH_38) toothdiff = 0;
                    // Without bridge entries, a run breaks whenever the site is not exactly one
                    // above the last. In bridge style, a run continues only for an adjacent site
                    // when both it and the last are pontics, or both are abutments. The first
                    // entry never breaks, because lastsite is still -1.
                    if (lastsite != -1 && (dobridge || toothdiff != 1) && (toothdiff != 1 || ((thisispontic == false || lastwaspontic == false) && (thisisabutment == false || lastwasabutment == false)))) {
                        if (doingrange == true) {
                            // A run is closed by "-" and the last text only if at least one entry
                            // extended it. For example, sites valued 5, 6, 7 then 9 print as
                            // "5-7,9" in their tooth texts.
                            if (rangecount > 0) out.append(((out.length() == 0 ? "" : "-") + lasts.trim()));
                            if (lastwaspontic) out.append(')');
                            out.append((out.length() == 0 ? "" : ","));
                            if (thisispontic) out.append('(');
                            out.append(s.trim());
                            sconsumed    = true;
                            rangecount = 0;
                        }
                        else {
                            out.append(((out.length() == 0 ? "" : ",")) + s.trim());
                            sconsumed = true;
                        }
                    }
                    else {
                        // Extends the current run. The first entry instead starts the run,
                        // printing its text and resetting the count.
                        rangecount++;
                        if (doingrange == false) {
                            out.append((out.length() == 0 ? "" : ","));
                            if (thisispontic) out.append('(');
                            out.append(s.trim());
                            sconsumed = true;
                            rangecount = 0;
                        }
                        doingrange = true;
                    }
                }

                else { // no range in display
                    // Opens a parenthesis when a pontic follows a non-pontic, and closes it when
                    // an abutment follows a pontic.
                    if (dobridge) {
                        if (lastwaspontic && thisisabutment)
                            out.append(')');
                        out.append((out.length() == 0?"":","));
                        if (thisispontic && lastwaspontic == false)
                            out.append('(');
                        out.append(s.trim());
                    }
                    else if (prewasieoral) {
                        // After an entry that printed mucosal or extraoral text, the next tooth is
                        // joined with " i.r. " instead of a comma.
                        out.append((out.length() == 0 ? "" : " i.r. ") + s.trim());
                    }
                    else {
                        out.append(((out.length() == 0 ? "" : ",")) + s.trim());
                    }
                }

                lastsite = se1.getToothSite().intValue();
                lasts = s;
                lastwaspontic = thisispontic;
                lastwasabutment = thisisabutment;
            }

            /*
             * Handle a mucosal or extraoral area.
             */

            prewasieoral = false;

            if (se1.getMucosalAreas().isEmpty() == false) {
                String sm = se1.getMucosalAreas().asString().trim();
                if (sm.length() > 0) {
                    out.append((out.length() == 0 ? "" : ",") + sm);
                }
                prewasieoral = true;
            }

            if (se1.getExtraoralAreas().isEmpty() == false) {
                String sm = se1.getExtraoralAreas().asString().trim();
                if (sm.length() > 0) {
                    out.append(((out.length() == 0 ? "" : ",")) + sm);
                }
                prewasieoral = true;
            }
        }

        // sconsumed is false only when the final entry extended the open run. Its text then closes
        // the run; for example, sites valued 5 and 6 print as "5-6".
        if (range && doingrange) {
            if (sconsumed == false) {
                out.append(((out.length() == 0 ? "" : "-")) + s.trim());
            }
        }

        // Closes a pontic run that reaches the end of the selection.
        if (dobridge && lastwaspontic) {
            out.append(')');
        }
        return out.toString();
    }

    public boolean hasManySurfacesOnCrown(ToothSiteType tooth) {
        int c = 0;
        // The tooth must have an entry, since find returns null otherwise. The result is true once
        // two or more areas pass Funcs.inCrown.
        SelectionEntry e = find(tooth);
        AreaSet a = e.getAreas();

        Iterator li = a.iterator();
        while(li.hasNext()) {
            AreaType z = (AreaType) li.next();
            if (Funcs.inCrown(z)) c++;
        }
        return c > 1;
    }

    public boolean containsMucosal() {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getMucosalAreas().isEmpty() == false) return true;
        }
        return false;
    }

    public boolean containsExtraoral() {
        Iterator li = iterator();
        while(li.hasNext()) {
            SelectionEntry e = (SelectionEntry) li.next();
            if (e.getExtraoralAreas().isEmpty() == false) return true;
        }
        return false;
    }

    public String acceptWhat(AcceptType type) {
        // Depends only on the argument, not on the selection. Types without a mapping get a
        // fallback built from their own asString.
        if (type == AcceptType.ALWAYS)                         return "anything";
        if (type == AcceptType.ABUTMENT)                       return "abutment";
        if (type == AcceptType.ADHESIVE)                       return "adhesive";
        if (type == AcceptType.SOMETHING_SELECTED)             return "anything";
        if (type == AcceptType.TOOTH_WITH_ARTIFICIAL_CROWN_SELECTED)   return "crown";
        if (type == AcceptType.DENTURE_SELECTED)               return "denture";
        if (type == AcceptType.ERUPTING_ROOT_SELECTED)         return "erupting tooth";
        if (type == AcceptType.IMPACTED_ROOT_SELECTED)         return "impacted tooth";
        if (type == AcceptType.IMPLANT_SELECTED)               return "implant";
        if (type == AcceptType.TOOH_WITH_MISSING_CROWN_SELECTED)       return "tooth with missing crown";
        if (type == AcceptType.TOOTH_WITH_MISSING_CROWN_AND_PILLAR_SELECTED)       return "tooth with missing crown and pillar";
        if (type == AcceptType.MISSING_ROOT_SELECTED)          return "tooth with missing root";
        if (type == AcceptType.MISSING_TOOTH_SELECTED)         return "missing tooth";
        if (type == AcceptType.ROOT_SURFACE_SELECTED)          return "root surface";
        if (type == AcceptType.NORMAL_CROWN_SELECTED)          return "tooth with normal crown";
        if (type == AcceptType.NORMAL_ROOT_SELECTED)           return "tooth with normal root";
        if (type == AcceptType.NOTHING_SELECTED)               return "nothing";
        if (type == AcceptType.PONTIC_SELECTED)                return "pontic";
        if (type == AcceptType.ROOT_TIP_SELECTED)              return "root tip";
        if (type == AcceptType.VALID_PRIMARY_TOOTH_SELECTED)                     return "valid primary tooth";
        if (type == AcceptType.NOT_VALID_PRIMARY_SELECTED)                    return "invalid primary tooth";
        if (type == AcceptType.SINGLE_ROOT_CANAL_SELECTED)               return "tooth with single root canal";
        if (type == AcceptType.MISSING_CROWN_WITH_NO_PILLAR)   return "tooth with missing crown and no pillar";
        if (type == AcceptType.ERUPTING_TOOTH_SELECTED)         return "missing tooth over erupting tooth";
        if (type == AcceptType.OCCLUSAL_SURFACE_SELECTED)      return "occlusal surface";
        if (type == AcceptType.BUCCAL_SURFACE_SELECTED)        return "buccal surface";
        if (type == AcceptType.DISTAL_SURFACE_SELECTED)        return "distal surface";
        if (type == AcceptType.LINGUAL_SURFACE_SELECTED)       return "lingual surface";
        if (type == AcceptType.MESIAL_SURFACE_SELECTED)        return "mesial surface";
        if (type == AcceptType.TOOTH_WITHOUT_MISSING_CROWN_SELECTED)               return "tooth with crown";
        if (type == AcceptType.IMPLANT_WITH_PONTIC_SELECTED)   return "implant with pontic";
        if (type == AcceptType.IMPLANT_WITH_ABUTMENT_SELECTED) return "implant with abutment";
        if (type == AcceptType.ALL_ROOTS_SELECTED)             return "all roots";
        if (type == AcceptType.IN_TREATMENT_PLAN)              return "???TREATMENT PLAN???";
        if (type == AcceptType.IMAGE_SELECTED)                 return "single image";
        if (type == AcceptType.ONE_OR_MORE_IMAGES_SELECTED)    return "one or more images";
        if (type == AcceptType.MUCOSAL_SELECTED)               return "intraoral area";
        if (type == AcceptType.EXTRAORAL_SELECTED)             return "extraoral area";
        if (type == AcceptType.APPROVED_EVALUATED_IMAGE_SELECTED)  return "approved evaluated image";
        if (type == AcceptType.APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED)  return "approved diagnostic image";
        if (type == AcceptType.EVALUATED_DIAGNOSTIC_IMAGE_SELECTED)    return "diagnostic image";
        if (type == AcceptType.RESTORED_SURFACE_SELECTED)      return "restored surface";
        if (type == AcceptType.NON_RESTORED_SURFACE_SELECTED)      return "non-restored surface";
        if (type == AcceptType.RESELECTED)                      return "a new selection";
        if (type == AcceptType.RESELECTED_SAME_TEETH)           return "a new selection within the original selection";
        if (type == AcceptType.RESELECTED_SAME_QUADRANT)      return "a new selection within the original quadrant";
        if (type == AcceptType.RESELECTED_SAME_JAW)             return "a new selection within the original jaw";
        if (type == AcceptType.ROOT_FILLING_SELECTED)              return "root with filling";
        if (type == AcceptType.ROOT_WITHOUT_FILLING_SELECTED)              return "root without filling";
        if (type == AcceptType.INITIAL_SELECTION)              return "the initial selection";
        if (type == AcceptType.LOWER_JAW)                      return "lower jaw";
        if (type == AcceptType.UPPER_JAW)                      return "upper jaw";
        return "missing explanation for " + type.asString();
    }

    private void sort() {
        // Uses the entries' natural ordering, so SelectionEntry must be Comparable or
        // Collections.sort throws ClassCastException.
        Collections.sort(m_Collection);
    }
}
