package sellemex.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;

/**
 * Wrapper around a Template and the CTemplateImage items placed on it.
 * Each item on the plan is an instance of CTemplateImage and may hold
 * CStudyImage instances.
 */
public class CTemplate implements Serializable
{
    public static final int TEMPLATE_WIDTH = 1024;
    public static final int TEMPLATE_HEIGHT = 768;

    private Template m_Template;
    private LinkedList<CTemplateImage> m_CTemplateImages;

    private CTemplate()
    {

    }

    /**
     * Constructor needs template to create wrapper around it.
     * @param template Template wrapped by CTemplate instance
     */

    public CTemplate(Template template)
    {
        m_Template = template;
        m_CTemplateImages = new LinkedList<CTemplateImage>();
    }

    /**
     * Constructor needs template and list of CTemplateImages to create wrapper around it.
     * @param template Template to wrap
     * @param ctemplateImages LinkedList of CTemplateImage instances to wrap
     */
    public CTemplate(Template template, LinkedList<CTemplateImage> ctemplateImages)
    {
        m_Template = template;
        m_CTemplateImages = ctemplateImages;
    }

    /**
     * Return Template instance wrapped by CTemplate
     * @return
     */
    public Template getTemplate()
    {
        return m_Template;
    }

    /**
     * Return linked list of CTemplateImages that represents images on plan
     * @return
     */
    public LinkedList<CTemplateImage> getCTemplateImages()
    {
        // A null list yields a fresh empty list each call, so additions to it are not kept in this
        // template.
        if(m_CTemplateImages == null)
            return new LinkedList<CTemplateImage>();
        return m_CTemplateImages;
    }

    /**
     * Return image on plan by row and col.
     * @param row Row number
     * @param col Column number
     * @return Image on plan
     */
    public CTemplateImage getImageByRowAndCol(int row, int col)
    {
        if(m_CTemplateImages == null)
            return null;
        for(CTemplateImage ctimage : m_CTemplateImages)
        {
            TemplateImage timage = ctimage.getTemplateImage();
            // X is compared with the column and Y with the row, so the template image coordinates
            // are used directly as grid indices here.
            if(timage.getX() == col && timage.getY() == row)
                return ctimage;
        }
        return null;
    }


    /**
     * Return next free image on plan that can be used to store new exposed image.
     * This method scans list of images and finds the first non-void image without
     * study images that has the given type and an exposure order greater than the
     * given exposure order. If a plan is given, the image must also be free in the plan.
     *
     * @param imageType Type of the image
     * @param expOrder Order of the image
     * @param cimagingPlan Plan to check along
     * @return Next free image on plan
     */
    public CTemplateImage getNextFree(int imageType, int expOrder, CImagingPlan cimagingPlan)
    {
        if(m_CTemplateImages == null)
            return null;
        for(CTemplateImage ctimage : m_CTemplateImages)
        {
            if(ctimage.isVoid())
                continue;
            LinkedList<CStudyImage> csimages = ctimage.getCStudyImages();
            // Only positions that hold no study image list at all qualify; a position whose list
            // was created and later emptied is skipped.
            if(csimages == null)
            {
                TemplateImage timage = ctimage.getTemplateImage();
                if(timage.getImageType() != imageType)
                    continue;
                // The order must be strictly greater, so passing the order of the last used
                // position returns the next one; the first match in list order wins, not the
                // lowest order.
                if(timage.getExposureOrder() > expOrder)
                {
                    if(cimagingPlan != null)
                    {
                        boolean found = false;
                        int timageID = timage.getTemplateImageID();
                        // A plan is consulted with 0 as the second argument; a position the plan
                        // does not report as free is skipped even if it is free here.
                        if(cimagingPlan.findFreeImage(imageType, 0, timageID) == null)
                            continue;
                    }
                    return ctimage;
                }
            }
        }
        return null;
    }


    /**
     * Checks if a study image with given id is attached to any image of this template
     * @param imageID Image ID to check for
     * @return Return true if the image was found
     */
    public boolean isImageInStudy(int imageID)
    {
        boolean bRet = false;
        if(m_CTemplateImages == null)
            return false;
        for(CTemplateImage ctimage : m_CTemplateImages)
        {
            LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
            if(cstudyImages == null)
                continue;
            for(CStudyImage cstudyImage : cstudyImages)
            {
                // Every study image is expected to carry a StudyImage; the first match returns at
                // once.
                int id = cstudyImage.getStudyImage().getImageID();
                if(id == imageID)
                    return true;
            }
        }
        return bRet;
    }

    /**
     * Checks if any of images in this template instance is selected.
     * @return
     */
    public boolean isSelection()
    {
        if(m_CTemplateImages == null)
            return false;
        for(CTemplateImage ctimage : m_CTemplateImages)
        {
            if(ctimage.isSelected())
                return true;

        }
        return false;
    }


    /**
     * Select or deselect all CTemplate images that are not void.
     * @param select
     */
    public void selectAll(boolean select)
    {
        if(m_CTemplateImages == null)
            return;
        for(CTemplateImage ctimage : m_CTemplateImages)
        {
            // Void positions keep their current selection state.
            if(!ctimage.isVoid())
                ctimage.setSelected(select);
        }
    }


    /**
     * Return description string for wrapped template.
     * @return Description
     */
    public String getDescription()
    {
        return m_Template.getDescription();
    }

    /**
     * Return id for wrapped template
     * @return Template id
     */
    public int getTemplateID()
    {
        return m_Template.getTemplateID();
    }

    /**
     * Counts how many of the types 1 to 5 occur at least once among non-void positions; index 0
     * and indexes 6 to 9 are not counted.
     */
    public int getNumImageTypes()
    {
        int nTypes = 0;
        int[] types = getImageTypeArr();
        // For example counts {0,2,0,4,0,0,...} give 2 types.
        if(types[1] > 0)
            nTypes++;
        if(types[2] > 0)
            nTypes++;
        if(types[3] > 0)
            nTypes++;
        if(types[4] > 0)
            nTypes++;
        if(types[5] > 0)
            nTypes++;
        return nTypes;
    }

    /**
     * Returns the highest type index with a non-void position, or -1 when there is none; with
     * several types only the largest wins.
     */
    public int getTypeOfImages()
    {
        int[] types = getImageTypeArr();
        int type = -1;
        for(int n = 0; n < types.length; n++)
        {
            if(types[n] > 0)
                type = n;
        }
        return type;
    }

    /**
     * Return array of integers that represents number of images ordered per type on the plan
     * @return
     */
    public int[] getImageTypeArr()
    {
        // Image types are used as indexes, so a type outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException. Unlike the other methods this one does not guard against
        // a null list.
        int[] types = new int[10];
        for(CTemplateImage ctimage : m_CTemplateImages)
        {
            if(!ctimage.isVoid())
                types[ctimage.getImageType()]++;
        }
        return types;
    }

    /**
     * Set template status as deleted
     */
    public void deleteTemplate()
    {
        if(m_CTemplateImages != null)
        {
            Iterator<CTemplateImage> it = m_CTemplateImages.iterator();
            CTemplateImage ctimage = null;
            while(it.hasNext())
            {
                ctimage = it.next();
                ctimage.getTemplateImage();
                // Status 3 marks each position as deleted; list entries stay in place.
                ctimage.getTemplateImage().setStatus(3);
            }
        }
        // The template itself is marked after its positions, with the same status value 3.
        m_Template.setStatus(3);
    }

    public void deleteTemplateImage(CTemplateImage ctemplateImage)
    {
        int nExpOrder = ctemplateImage.getExposureOrder();
        // Positions with order 0 or less take no part in the sequence, so nothing is renumbered
        // for them.
        if(nExpOrder > 0)
        {
            Iterator<CTemplateImage> it = m_CTemplateImages.iterator();
            CTemplateImage ctimage = null;
            while(it.hasNext())
            {
                ctimage = it.next();
                TemplateImage timage = ctimage.getTemplateImage();
                // Only positions with status 1 are renumbered; others keep their order.
                if(timage.getStatus() != 1)
                    continue;
                int ord = timage.getExposureOrder();
                // Closes the gap in the sequence: deleting order 2 from 1,2,3,4 leaves 1,_,2,3.
                if(ord > nExpOrder)
                {
                    ord--;
                    timage.setExposureOrder(ord);
                }
            }
        }
        // The deleted position is only marked with status 3, not removed from the list.
        ctemplateImage.getTemplateImage().setStatus(3);
    }

    public CTemplate cloneTemplate()
    {
        // The Template and each position are copied through their copy constructors; study images
        // and selection are not carried into the clone.
        Template template = new Template(m_Template);
        LinkedList<CTemplateImage> ctemplateImages = new LinkedList<CTemplateImage>();
        Iterator<CTemplateImage> it = m_CTemplateImages.iterator();
        CTemplateImage ctimage = null;
        while(it.hasNext())
        {
            ctimage = it.next();
            CTemplateImage cti = new CTemplateImage(ctimage);
            ctemplateImages.add(cti);
        }
        return new CTemplate(template, ctemplateImages);
    }

    /**
     * Return template with given template id.
     * @param templateID
     * @return
     */
    public static Template findTemplate(LinkedList<Template> templates, int templateID)
    {
        // The first template with a matching id wins; a null list throws.
        for(Template temp : templates)
        {
            if(temp.getTemplateID() == templateID)
                return temp;
        }
        return null;
    }

    /**
     * Return default aspect ratio for template
     * @return Aspect ratio
     */
    public static double getDefaultAspectRatio()
    {
        // Height over width of the template, 768/1024 = 0.75.
        return 768.0/1024.0;
    }
}
