package renvitec.ui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.archive.ArchiveTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImgContext;

/**
 * Print editor dialog for arranging images on a page layout.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage 
{
   private IntraNavigatorState m_IntraNavigatorState;
   
   private IRxApplication m_App;
   private ImgOverviewPanel2 m_OverviewPopup;
   private ImgContext m_ImgContext;
   private MainImageFrame m_MainImageFrame;
   private XRayModule m_Module;
   
   private AbstractButton m_ButtonShowOverview;
   
   // layout variables
   protected double m_PageWidth = 297;
   protected double m_PageHeight = 210;

   protected double m_LeftMargin = 10;
   protected double m_RightMargin = 10;
   protected double m_HeaderHeight = 25.4;
   protected double m_FooterHeight = 25.4;
   
   protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
   
   LayoutObject m_Selected;
   
   protected EditorPane editorPane;
   
   
   /**
    * Adds every selected image as a new layout object and clears its selection flag, so calling
    * this again with the same list adds nothing more.
    */
   private void viewSelected(AbstractList<CDecodedImage> images) 
   {
      if (images != null) {
         for (CDecodedImage cdimage : images) {
            if (cdimage.isSelected()) {
               getFullSizedImage(cdimage);
               
               LayoutObject o = new LayoutObject(cdimage, this);
               m_Layout.add(o);
               m_Selected = o;
               m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());

               cdimage.setSelected(false);
            }
         }
      }
   }
   
   public void viewSelected(boolean studyView) {
      // Without a loaded context there is nothing to add, and the wait cursor is never set.
      if (m_ImgContext == null || !m_ImgContext.imagesLoaded()) {
         return;
      }
      setCursor(UITools.WAIT_CURSOR);

      boolean showArchiveMsg = false;

      try {
         LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();

         allImages.addAll(m_ImgContext.getImages(1));
         allImages.addAll(m_ImgContext.getImages(2));
         allImages.addAll(m_ImgContext.getImages(4));
         allImages.addAll(m_ImgContext.getImages(7));
         allImages.addAll(m_ImgContext.getImages(5));

         if (studyView) {
            allImages.addAll(m_ImgContext.getImages(3));
         }
         else {
            allImages.addAll(m_IntraNavigatorState.getImageSelection());
         }
         
         // Only selected images go on; archived ones are then removed and reported once, after the
         // dialog has repainted.
         allImages = keepOnlySelected(allImages);
         
         LinkedList<CDecodedImage> validImages;
         validImages = ArchiveTools.removeArchivedImages(allImages);
         if (validImages.size() != allImages.size()) {
            showArchiveMsg = true;
         }
         viewSelected(validImages);

         if (m_OverviewPopup != null) {
            m_OverviewPopup.clearSelection();
         }

      } catch (Throwable ex) {
         ex.printStackTrace();
      }

      // Update previews
      editorPane.repaint();
      repaint();

      final boolean showMsg = showArchiveMsg;
      // Deferred so the selection update and the archive message run after the repaint requests
      // already queued.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            editorPane.setSelected();
            if (showMsg) {
               JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA,
                     JOptionPane.OK_OPTION);
            }
         }
      });
      setCursor(UITools.DEFAULT_CURSOR);
   }
   
   private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images) {
      if (images == null) {
         return null;
      }

      LinkedList<CDecodedImage> selected = new LinkedList<CDecodedImage>();
      for (CDecodedImage cdimage : images) {
         if (cdimage.isSelected()) {
            selected.add(cdimage);
         }
      }
      return selected;
   }
   
   public void viewStudy(CStudy cstudy) {
      setCursor(UITools.WAIT_CURSOR);
      m_Module.viewStudy(cstudy);
      setCursor(UITools.DEFAULT_CURSOR);
      if (m_MainImageFrame.getImageList().isEmpty() ) return;
      String [] options = { RxText.L_CLEAR, ResImg.L_PRINT_EDITOR_KEEP };
      // Only asks when the layout already has content; answer 0 (Clear) empties it, any other
      // answer keeps the objects.
      if (m_Layout.size() > 0) {
         int i = JOptionPane.showOptionDialog(this, ResImg.MSG_PRINT_EDITOR_KEEP, ResImg.L_VIEW_STUDY, 
                                              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
       		  null, options, options[0]);
         if (i == 0) {
            m_Layout.clear();
            m_Selected = null;
            editorPane.setSelected();
         }
         
      }
      m_OverviewPopup.setVisible(false);
      m_ButtonShowOverview.setSelected(false);
      
      Dimension dim = m_MainImageFrame.m_ImagePanel.getSize();
      // Ratio of the printable page area (page minus margins, header and footer) times the panel's
      // height-to-width ratio. With the default A4 landscape values the printable area is 277 x
      // 159.2 mm, about 1.74, so an 800 x 600 panel gives about 1.74 * 0.75 = 1.30.
      double aspectRatio = (m_PageWidth - m_LeftMargin - m_RightMargin) / (m_PageHeight - m_FooterHeight - m_HeaderHeight) * ((double) dim.height / (double) dim.width);
      if (m_MainImageFrame.isInStudyMode()) {
         aspectRatio = CTemplate.getDefaultAspectRatio();
      }

      int numImageTypes = CDecodedImage.getNumImageTypes(m_MainImageFrame.getImageList());
      
      double maxPixelSize = m_MainImageFrame.getMaxPixelSize_mm();
      // With more than one image type a shared pixel size makes no sense, so -1 is passed to
      // arrangeFrame instead.
      if (numImageTypes > 1)
         maxPixelSize = -1;
      
      arrangeFrame(aspectRatio, maxPixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
   }
   
   public boolean deleteStudy(CStudy cstudy) {
      return false;
   }

   public void imageRightClicked(Object image, int x, int y) {
   }
   
   public void imageDblClicked(Object image) {
      CDecodedImage cdimage = null;
      if (image instanceof CDecodedImage) {
         cdimage = (CDecodedImage) image;
      }
      else if (image instanceof ArrayList<?>) {
         @SuppressWarnings("unchecked")
         ArrayList<CDecodedImage> cdimageStack = (ArrayList<CDecodedImage>) image;
         // Using the top layer, we get information about the image stack type
         if (cdimageStack.isEmpty()) {
            return;
         }
         Object [] options = new Object[2];
         boolean isSmartPan = false;

         cdimage = cdimageStack.get(0);
         if (cdimage == null) {
            return;
         }
         if (cdimage.getCImage().isSmartPanImage()) {
            // For smart pan stacks the middle layer replaces the top one as the single image used
            // when the user does not pick the whole stack.
            cdimage = cdimageStack.get(cdimageStack.size() / 2);
            
            options[0] = ResBase.T_WHOLE_STACK;
            options[1] = ResBase.T_MIDDLE_LAYER;
         }
         else {
            options[0] = ResBase.T_WHOLE_STACK;
            options[1] = ResBase.T_TOP_LAYER;
         }
         // The default choice is options[1], so dismissing or pressing Enter opens one layer; only
         // answer 0 opens every non-null layer by recursing with each single image.
         if (JOptionPane.showOptionDialog(this, ResBase.T_HOW_TO_OPEN_STACK, ResBase.T_IMAGE_OPEN, 
                                          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
                                          null, options, options[1]) == 0) {
            for (CDecodedImage cdi : cdimageStack) {
               if (cdi != null) {
                  imageDblClicked(cdi);
               }
            }
            return;
         }
      }
      boolean isArchived = cdimage.getCImage().isArchived();
      if (isArchived) {
         JOptionPane.showMessageDialog(this, ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA, 
                                       JOptionPane.OK_OPTION);
         return;
      }

      //a) If the image is already in the layout, ask whether to add it again.
      //b) Check for an empty slot for this image type.
      //c) If we don't find such a slot, try whether there is any empty slot of this image type.
      //d) If this fails, create a new layout object.
      boolean found = false;
      LayoutObject slot = null;
      for (LayoutObject o : m_Layout) {
         // Images are matched by ID, not by object, so a different decoded copy of the same image
         // still counts as a duplicate.
         if (o.m_Image != null && o.m_Image.getImageID() == cdimage.getImageID()) {
            found = true;
            break;
         }
      }
      
      // The search for an empty slot runs even when the image is already in the layout, so after
      // confirming "add again" the duplicate may fill an empty slot instead of a new object.
      for (LayoutObject o : m_Layout) {
         // find a slot fitting of the image type and sub-type
         if (o.m_Image == null &&
             o.m_ImageType == cdimage.getImageType() && o.m_ImageSubType > 0 &&
             o.m_ImageSubType == cdimage.getCImage().getIntAttrib(190)) {
            slot = o;
            break;
         }
      }
      if (slot == null) {
         for (LayoutObject o : m_Layout) {
            if (o.m_Image == null &&
                o.m_ImageType == cdimage.getImageType()) {
               slot = o;
               break;
            }
         }
      }
      if (found) {
         int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_ADD_AGAIN, ResImg.MSG_PRINT_EDITOR_IMAGE_EXISTS, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
         // Index 1 is the "No" button of the YES_NO dialog; closing the dialog returns -1 and
         // continues as if the user said yes.
         if (i == 1) { // no
            return;
         }
      }

      // retrieve the fullsized image if necessary
      getFullSizedImage(cdimage);
      
      if (slot != null) {
         slot.m_Image = cdimage;
         slot.m_PixelSize_mm = cdimage.getCImage().getCalibScale();
         // m_NotCalibrated is assigned isCalibrated() as it stands; code reading the flag sees
         // that value.
         slot.m_NotCalibrated = cdimage.getCImage().isCalibrated();
         double imagew_in_mm = (double) cdimage.getWidth() * (double) slot.m_PixelSize_mm;
         double imageh_in_mm = (double) cdimage.getHeight() * (double)slot.m_PixelSize_mm;
         // Picks the smaller of the two scales so the whole image fits the slot. Example: a 100 x
         // 50 mm slot and a 1000 x 1000 pixel image at 0.1 mm per pixel (100 x 100 mm) give scales
         // 1.0 and 0.5, so the scale is 0.5.
         double scale1 = (double) slot.m_Width /  imagew_in_mm;
         double scale2 = (double) slot.m_Height / imageh_in_mm;
         slot.m_Scale = Math.min(scale1, scale2);
         m_Selected = slot;
         // The crop rectangle is in image pixels and starts as the whole image.
         m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
      }
      else {
         LayoutObject o = new LayoutObject(cdimage, this);
         m_Layout.add(o);
         m_Selected = o;
         m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
      }
      editorPane.setSelected();

      editorPane.repaint();
      repaint();
      
   }

   /**
    * Returns false only after a failure has been logged and shown to the user; archived images and
    * images that are not thumbnails are left as they are and return true.
    */
   public boolean getFullSizedImage(CDecodedImage cdimage) {
      // If the image is a thumbnail, we need to retrieve the full-sized image
      if (cdimage.getCImage().isThumbnail() && !cdimage.getCImage().isArchived()) {
         CImage cimage = cdimage.getCImage();
         boolean getPixels = true;
         boolean getThumbnail = false;
         CImage fullSizedImage = null;
         try {
            fullSizedImage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), true, false);
         }
         catch (Throwable e) {
            String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() + "\n\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.OK_OPTION);
            return false;
         }
         CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
         try {
            boolean resetImageArr = true;
            cdimageFS.decode(resetImageArr);
         } catch (Throwable e) {
            String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.OK_OPTION);
            return false;
         }
         // exchange the contents of the thumbnail with the full-sized image
         cimage.updateContents(fullSizedImage);
         // take the pixels of the decoded full-sized image
         BufferedImage image = cdimageFS.getOrigImage();
         cdimage.setImage(image);
         // The thumbnail flag is cleared only after the contents and pixels have been swapped, so
         // a failed fetch or decode leaves the image marked as a thumbnail and a later call
         // retries.
         cimage.setIsThumbnail(false);
         try {
            cdimage.regenerateImage();
         } catch (Throwable e) {
            String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.OK_OPTION);
            return false;
         }
         // Forces the overview to rebuild its previews now that the image is no longer a
         // thumbnail.
         m_OverviewPopup.m_Resize = true;
         m_OverviewPopup.repaint();
         
      }
      
      return true;
   }
   
   public boolean getSelectedAsFullSized() {
      return false;
   }

   public void setOverviewImages(boolean resetImageFrame) {
      
   }

public boolean deleteImage(Component source, CDecodedImage cdimage) {
	return false;
}

public boolean inactivateImage(Component source, CDecodedImage cdimage) {
	return false;
}

public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
	return false;
}

public boolean moveImage(Component source, CDecodedImage cdimage) {
	return false;
}

public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
	return false;
}

public void showOverview(boolean show) {
	
}

@Override
public void exportImages(AbstractList<CDecodedImage> cdimages) {
	
}
public void refreshImageList(boolean flushOldImageList) {
	
}

public ImgContext getImageContext(){
	return m_ImgContext;
}

public IRxApplication getApp(){
	return m_App;
}

}
