/*
 * Converts an image's 3D views between the nested CView3d form and a flat Hashtable from View3d to
 * its ViewAttrib list, in both directions. Export flattens each top-level view and its sub views
 * into one table and links children to parents through parent ids. Import rebuilds the tree from
 * those ids and then clears them, and it maps type 444 back to 4.
 */
package sellemex.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class ContentConverter
{
	// Annotation views (type 4) are written with type 444 when annoTypeToUnknown is set
	public static Hashtable<View3d,LinkedList<ViewAttrib>> convertExportSetCView3d(LinkedList<CView3d> cviews,
																				   boolean annoTypeToUnknown)	
	{
		// Returns an empty table rather than null when there are no views, so the result can be
		// stored directly.
		Hashtable<View3d,LinkedList<ViewAttrib>> viewHash = new Hashtable<View3d,LinkedList<ViewAttrib>>();
		if (cviews == null)
			return viewHash;
		ListIterator itr = cviews.listIterator();
		while (itr.hasNext())
		{
			CView3d cview = (CView3d)itr.next();
			View3d view = new View3d(cview.getView3d());
			view.setImageID(0);
			LinkedList<CView3d> subcviews = cview.getSubViews();
			if (subcviews != null)
			{
				ListIterator subitr = subcviews.listIterator();
				// A parent whose id is 0 gets a generated id so that its sub views point at
				// something non-zero, because on import a parent id of 0 marks a top-level view.
				int id = cview.getViewID();
				if (id == 0)
				{
					id = (int) System.nanoTime();
					view.setViewID(id);
				}
				while (subitr.hasNext())
				{
					CView3d subcview = (CView3d)subitr.next();
					View3d subview = new View3d(subcview.getView3d());
					subview.setImageID(0);
					subview.setParentID(id);
					if (subview.getViewType() == 4 && annoTypeToUnknown)
					{
						subview.setViewType(444);
						viewHash.put(subview, subcview.getViewAttributes());
					}
					else
						viewHash.put(subview, subcview.getViewAttributes());
				}
			}
			if (cview.getViewType() == 4 && annoTypeToUnknown)
			{
				view.setViewType(444);
				viewHash.put(view, cview.getViewAttributes());
			}
			else
				viewHash.put(view, cview.getViewAttributes());
		}
		return viewHash;
	}
	
	public static LinkedList<CView3d> convertImportSetCView3d(Hashtable<View3d,LinkedList<ViewAttrib>> viewHash)
	{
		LinkedList<CView3d> cviews = new LinkedList<CView3d>();
		LinkedList<CView3d> subcviews = new LinkedList<CView3d>();
		// Hashtable enumeration order is unspecified, so top-level views come back in no fixed
		// order, not in the order they were exported.
		Enumeration e = viewHash.keys();
		while (e.hasMoreElements())
		{
			View3d view = (View3d)e.nextElement();
			LinkedList<ViewAttrib> viewAttribs = viewHash.get(view);
			ListIterator attribitr = viewAttribs.listIterator();
			while(attribitr.hasNext())
			{
				ViewAttrib attrib = (ViewAttrib)attribitr.next(); 
				// Attribute ids and view ids read from the file are cleared in the decoded lists
				// themselves and are not kept.
				attrib.setAttribID(0);
				attrib.setViewID(0);
			}
			CView3d cview = new CView3d(view);
			if (view.getViewType() == 444)
				cview.setViewType(4);
			cview.setViewAttributes(viewAttribs);
			// A parent id of 0 marks a top-level view, and any other value is the view id of the
			// parent.
			if (view.getParentID() == 0)
				cviews.add(cview);
			else
				subcviews.add(cview);
		}	
		
		// attach each sub view to the top-level view whose id matches its parent id
		ListIterator subitr = subcviews.listIterator();
		// A sub view whose parent id matches no top-level view is not attached to anything, so it
		// is absent from the returned list.
		while(subitr.hasNext())
		{
			CView3d subcv = (CView3d)subitr.next();
			int parentId = subcv.getView3d().getParentID();
			ListIterator itr = cviews.listIterator();
			while(itr.hasNext())
			{
				CView3d parcv = (CView3d)itr.next();
				int id = parcv.getViewID();
				if (parentId == id)
				{
					subcv.getView3d().setViewID(0);
					subcv.getView3d().setParentID(0);
					parcv.addSubView(subcv);
					break;
				}
			}
		}
		// Top-level ids are cleared only after matching is finished, because the matching loop
		// compares sub views against them.
		ListIterator itr = cviews.listIterator();
		while(itr.hasNext())
		{
			CView3d parcv = (CView3d)itr.next();
			parcv.getView3d().setViewID(0);
		}
		return cviews;
	}
}
