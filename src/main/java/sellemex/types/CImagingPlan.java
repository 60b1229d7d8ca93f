/*
 * Holds an imaging plan with its list of planned image slots and answers questions about them: how
 * many slots are filled, how many are still free, and which free slot fits a given image type,
 * tooth mask and template. Plan-change listeners sit in one static list shared by all instances
 * and are notified through planChanged. cloneCPlan builds a new plan holding new PlanImage objects
 * made from the old ones.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.iclient.IPlanChangeListener;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;

public class CImagingPlan implements Serializable
{
	private ImagingPlan m_ImagingPlan;
	private LinkedList<PlanImage> m_PlanImages;
	/**
	 * Static, so every registered listener hears about changes to any plan; the list is created on
	 * first registration.
	 */
	private static LinkedList<IPlanChangeListener> m_Listeners;
	
	public CImagingPlan(ImagingPlan plan, LinkedList<PlanImage> planImages)
	{
		m_ImagingPlan=plan;
		m_PlanImages=planImages;
	}
	public ImagingPlan getPlan()
	{
		return m_ImagingPlan;
	}
	
	public static void addPlanChangeListener(IPlanChangeListener listener)
	{
		if (m_Listeners==null)
			m_Listeners=new LinkedList<IPlanChangeListener>();
		// contains compares with equals, so registering the same listener twice adds it only once.
		if (!m_Listeners.contains(listener))
			m_Listeners.add(listener);
	}
	
	public static void planChanged(CImagingPlan plan)
	{
		if (m_Listeners==null)
			return;
		for (IPlanChangeListener ls:m_Listeners)
		{
			ls.imagingPlanChanged(plan);
		}
	}
		
	public void setPlan(ImagingPlan plan)
	{
		m_ImagingPlan=plan;
	}
	public LinkedList<PlanImage> getPlanImages()
	{
		return m_PlanImages;
	}
	public int getImageCount()
	{
		int cnt=0;
		if (m_PlanImages!=null)
		{
			for (PlanImage pimage:m_PlanImages)
			{
				// A slot counts as filled only when its image ID is positive.
				if (pimage.getImageID()>0)
					cnt++;
			}
		}
		return cnt;
	}
	public int getFreeCount(int imageType)
	{
		int cnt=0;
		if (m_PlanImages!=null)
		{
			for (PlanImage pimage:m_PlanImages)
			{
				// An imageType of 0 or less counts free slots of every type; a slot is free when
				// both its image ID and its exposure date are 0.
				if (imageType>0 && pimage.getImageType()!=imageType)
					continue;
				if (pimage.getImageID()==0 && pimage.getExposureDate()==0)
					cnt++;
			}
		}
		return cnt;
	}
	public int getPlanImageCount()
	{
		int cnt=0;
		if (m_PlanImages!=null)
		{
			cnt=m_PlanImages.size();
		}
		return cnt;
	}
	
	public String getPlanTitle()
	{
		String title=null;
		if (m_ImagingPlan!=null)
		{
			title=m_ImagingPlan.getPlanTitle();
		}
		// Never returns null: a missing plan or a missing title gives an empty string.
		return title==null?"":title;
	}
	public void addPlanImage(PlanImage planImage)
	{
		if (m_PlanImages==null)
			m_PlanImages=new LinkedList<PlanImage>();
		m_PlanImages.add(planImage);
	}
	public PlanImage getPlanImage(int planImageID)
	{
		if (m_PlanImages!=null)
		{
			for (PlanImage planImage:m_PlanImages)
			{
				if (planImage.getPlanImageID()==planImageID)
				{
					return planImage;
				}
			}
		}		
		return null;
	}
	public PlanImage findFreeImage(int imageType, int toothMask, int templateImageID)
	{
		if (m_PlanImages==null)
			return null;
		for (PlanImage planImage:m_PlanImages)
		{
			// Returns the first matching slot in list order. imageType must always match exactly,
			// while toothMask and templateImageID filter only when positive.
			if (planImage.getImageID()>0 || planImage.getExposureDate()>0)
				continue;
			if (planImage.getImageType()!=imageType)
				continue;
			if (toothMask>0 && planImage.getToothMask()!=toothMask)
				continue;
			if (templateImageID>0 && planImage.getTemplateImageID()!=templateImageID)
				continue;
			return planImage;
		}
		return null;
	}
	//creates a new object from a CImagingPlan
	public static CImagingPlan cloneCPlan(CImagingPlan cplan)
	{
		ImagingPlan newPlan=new ImagingPlan(cplan.getPlan());
		
		
		LinkedList<PlanImage> planImages=cplan.getPlanImages();
		LinkedList<PlanImage> newPlanImages=new LinkedList<PlanImage>();
		// A null image list in the source becomes an empty list in the clone.
		if (planImages!=null)
		{
			for (PlanImage p:planImages)
			{
				PlanImage planImage=new PlanImage(p);
							
				newPlanImages.add(planImage);
			}
		}
		return new CImagingPlan(newPlan,newPlanImages);
	}
}
