package sellemex.types;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.TemplateImage;

/**
 * Class encapsulating functionality of template image.
 * It represents a position on the template that can hold images.
 */
public class CTemplateImage implements Serializable
{
    public static final int PAN_WIDTH = 2000;
    public static final int PAN_HEIGHT = 1000;
    public static final int CEPH_WIDTH = 1100;
    public static final int CEPH_HEIGHT = 1100;
    public static final int INTRA_WIDTH = 500;
    public static final int INTRA_HEIGHT = 350;
    public static final int PHOTO_WIDTH = 600;
    public static final int PHOTO_HEIGHT = 600;

    public static final int OR_RIGHT	= 0;
    public static final int OR_TOP	= 90;
    public static final int OR_LEFT	= 180;
    public static final int OR_BOTTOM	= 270;

    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_BOTTOM = 2;

    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    private TemplateImage m_TemplateImage;
    private int m_Width;
    private int m_Height;
    private boolean m_IsSelected;
    private LinkedList<CStudyImage> m_CStudyImages;

    /**
     * Create wrapper around TemplateImage instance
     * @param templateImage Image to wrap
     */
    public CTemplateImage(TemplateImage templateImage)
    {
        m_TemplateImage = templateImage;
        int imageType = templateImage.getImageType();
        // Sets the default size for the type and writes the same type back into the wrapped image.
        setImageType(imageType);
    }

    /**
     * Copy constructor; copies the wrapped template image and its size.
     * @param ctimage
     */
    public CTemplateImage(CTemplateImage ctimage)
    {
        // Study images and selection state are not copied; the clone starts with none and
        // unselected.
        m_TemplateImage = new TemplateImage(ctimage.m_TemplateImage);
        m_Width = ctimage.m_Width;
        m_Height = ctimage.m_Height;
    }

    public void setImageType(int imageType)
    {
        switch(imageType)
        {
            // Base sizes are in landscape form; getWidth, getHeight and getRect swap them for 90
            // and 270 degree orientations.
            case 1:
                m_Width = PAN_WIDTH;
                m_Height = PAN_HEIGHT;
                break;
            case 2:
                m_Width = CEPH_WIDTH;
                m_Height = CEPH_HEIGHT;
                break;
            case 3:
                m_Width = INTRA_WIDTH;
                m_Height = INTRA_HEIGHT;
                break;
            case 4:
                m_Width = PHOTO_WIDTH;
                m_Height = PHOTO_HEIGHT;
                break;
            // Any unknown type, including 0 and 5, gets the intra size 500x350.
            default:
                m_Width = INTRA_WIDTH;
                m_Height = INTRA_HEIGHT;
                break;

        }
        m_TemplateImage.setImageType(imageType);
    }

    public int getImageType()
    {
        return m_TemplateImage.getImageType();
    }

    /**
     * Return template id for wrapped template image
     * @return Template id
     */
    public int getTemplateID()
    {
        return m_TemplateImage.getTemplateID();
    }

    /**
     * Return template image id for wrapped template image
     * @return Template image id
     */
    public int getTemplateImageID()
    {
        return m_TemplateImage.getTemplateImageID();
    }

    /**
     * Return wrapped image
     * @return TemplateImage
     */
    public TemplateImage getTemplateImage()
    {
        return m_TemplateImage;
    }

    /**
     * Return exposure order for image
     * @return
     */
    public int getExposureOrder()
    {
        return m_TemplateImage.getExposureOrder();
    }

    /**
     * Set exposure order for image
     * @param order
     */
    public void setExposureOrder(int order)
    {
        m_TemplateImage.setExposureOrder(order);
    }
    /**
     * Return send order for image
     * @return
     */
    public int getSendOrder()
    {
        return m_TemplateImage.getSendOrder();
    }

    /**
     * Set send order for image
     * @param order
     */
    public void setSendOrder(int order)
    {
        m_TemplateImage.setSendOrder(order);
    }

    /**
     * Return true if image is void
     * @return
     */
    public boolean isVoid()
    {
        // Any non-zero flag counts as void.
        return m_TemplateImage.getIsVoid() != 0;
    }

    /**
     * Return tooth mask for image
     * @return Tooth mask
     */
    public int getToothMask()
    {
        return m_TemplateImage.getToothMask();
    }

    /**
     * Return orientation for image
     * @return
     */
    public int getOrientation()
    {
        return m_TemplateImage.getOrientation();
    }




    /**
     * Return width and height of the image. For top and bottom orientation
     * width and height are swapped.
     */
    public int getWidth()
    {
        int orientation = m_TemplateImage.getOrientation();
        // For 90 or 270 the stored size is swapped, so a pan image of 2000x1000 reports 1000x2000.
        // Only the exact values 90 and 270 swap.
        if(orientation == OR_TOP || orientation == OR_BOTTOM)
            return m_Height;
        return m_Width;
    }

    public int getHeight()
    {
        int orientation = m_TemplateImage.getOrientation();
        if(orientation == OR_TOP || orientation == OR_BOTTOM)
            return m_Width;
        return m_Height;
    }

    public Rectangle getRect()
    {
        Rectangle rect = new Rectangle();
        // A new Rectangle is filled on each call; the overload below lets callers reuse one.
        getRect(rect);
        return rect;
    }

    /**
     * This methods returns position and size of the image.
     * Width and height depend on orientation of the image
     * these properties are passed via rect field.
     * @param rect
     */
    public void getRect(Rectangle rect)
    {
        // Position comes straight from the template image and is not affected by orientation.
        rect.x = m_TemplateImage.getX();
        rect.y = m_TemplateImage.getY();
        int orientation = m_TemplateImage.getOrientation();
        if(orientation == OR_TOP || orientation == OR_BOTTOM)
        {
            rect.width = m_Height;
            rect.height = m_Width;
            return;
        }
        rect.width = m_Width;
        rect.height = m_Height;
    }


    /**
     * Mark the image selected
     * @param selected Selection flag
     */
    public void setSelected(boolean selected)
    {
        m_IsSelected = selected;
    }

    public boolean isSelected()
    {
        return m_IsSelected;
    }

    /**
     * In fact CTemplateImage instances may contain collection of CStudyImage instances.
     * When CStudyImage instance is added into CTemplateImage it is added into beginning
     * of list. Therefore last added CStudyImage instance is at top of the list.
     * This method returns that topmost CStudyImage instance from collection of instances associated with
     * image.
     *
     * @return CStudyImage instance assigned to CTemplateImage as first (last added) to collection
     */
    public CStudyImage getTopmostStudyImage()
    {
        // Returns null both when no list exists and when it is empty.
        if(m_CStudyImages == null || m_CStudyImages.size() <= 0)
            return null;
        return m_CStudyImages.getFirst();
    }


    /**
     * Return linked list of CStudyImage instances held by this image.
     * @return
     */
    public LinkedList<CStudyImage> getCStudyImages()
    {
        // The live list is returned and may be null; callers must check.
        return m_CStudyImages;
    }

    /**
     * Return CStudyImage instance that corresponds to StudyImage with given ID
     * @param imageID Image ID
     * @return CStudyImage instance for given ID
     */
    public CStudyImage getCStudyImage(int imageID)
    {
        if(m_CStudyImages == null)
            return null;
        for(CStudyImage cstudyImage : m_CStudyImages)
        {
            if(cstudyImage.getStudyImage().getImageID() == imageID)
                return cstudyImage;
        }
        return null;
    }
    /**
     * Set list of CStudyImage instances for wrapped template image
     * @param cstudyImages
     */
    public void setCStudyImages(LinkedList<CStudyImage> cstudyImages)
    {
        m_CStudyImages = cstudyImages;
    }

    /**
     * Add CStudyImage instance to list of CStudyImage instances the CTemplateImage holds.
     * The newly added CStudyImage instance goes to the beginning of list and becomes topmost
     * easily picked by getTopmostStudyImage() method.
     * @param cstudyImage CStudyImage instance to add to collection of CStudyImage instances
     */
    public void addCStudyImage(CStudyImage cstudyImage)
    {
        if(m_CStudyImages == null)
            m_CStudyImages = new LinkedList<CStudyImage>();
        // Adding at the front keeps the newest study image first for getTopmostStudyImage.
        m_CStudyImages.addFirst(cstudyImage);
    }

    /**
     * Remove CStudyImage instance from collection of CStudyImage instances
     * @param cstudyImage
     */
    public void removeCStudyImage(CStudyImage cstudyImage)
    {
        if(m_CStudyImages != null)
            m_CStudyImages.remove(cstudyImage);
    }
}
