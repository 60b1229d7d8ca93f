package renvitec.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JPanel;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

public class ImageBrowserPanel extends JPanel {

  int mode = 0;
  
  Rectangle[][] imagerects = new Rectangle[5][];

  int thumbheight = 152;
  int thumbdist = 31;
  int thumbdesc = 36;
  int currentcat = -1;
  
  public int getScrollableUnitIncrement(Rectangle visibleRect,
                                        int orientation,
                                        int direction) {

return 20;


  }

  Dimension largesize = null;

  boolean prerend = false;
  boolean cardir = false;
  volatile boolean paintDone = true;
  int curCarouselImage = 0;
  int prevCarouselImage = 0;
  double jello = 0.0;
  /**
   * One thumbnail row: 152 + 31 + 36 = 219 pixels.
   */
  int maxUnitIncrement = thumbheight + thumbdist + thumbdesc;

  public Dimension getPreferredSize()
{
  if (largesize == null)
    return new Dimension(999, 999);
  else
    return largesize;
}

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }



  public boolean getScrollableTracksViewportWidth() {
    return false;
  }


  public boolean getScrollableTracksViewportHeight() {
    return false;
  }


  public int getScrollableBlockIncrement(Rectangle visibleRect,
                                         int orientation,
                                         int direction) {
    // Scrolls by half the minimum height, which assumes m_MinimumSize has been set.
    return m_MinimumSize.height / 2;
  }

  Dimension m_MinimumSize;


  public void setImages(ImgContext imgContext) {
    this.m_ImgContext = imgContext;
    createImageLists();

    if (m_DateFilter != null)
      filterImages(m_DateFilter);

  }


  ImgContext m_ImgContext;

  ArrayList<CDecodedImage> panImages;
  ArrayList<CDecodedImage> cbctImages;
  ArrayList<CDecodedImage> intraImages;
  ArrayList<CDecodedImage> otherImages;
  ArrayList<CDecodedImage> cephImages;
  ArrayList<CDecodedImage> photoImages;
  ArrayList<CDecodedImage> intraOtherImages;
  ArrayList<CDecodedImage> intraPeriapicalImages;
  ArrayList<CDecodedImage> intraBitewingImages;

  ArrayList<Object> panImagesStacked = new ArrayList<Object>();
  private ArrayList<Object> m_cbctImagesStacked = new ArrayList<Object>();
  /**
   * Rebuilds every category list from m_ImgContext, replacing the old lists. Pan and CBCT lists
   * are reduced to one middle image per stack, while the full stacks stay in panImagesStacked and
   * m_cbctImagesStacked.
   */
  private void createImageLists() {
    panImages = new ArrayList<CDecodedImage> ();
    panImages.addAll(m_ImgContext.getImages(1));


    panImagesStacked = new ArrayList<Object>();
    ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
    ImgOverviewPanel2.stackSmartPanImages(panImages, panImagesStacked);
    ImgOverviewPanel2.getListWithOnlyStackMiddle(panImagesStacked, panImagesOnlyStackMiddle);
    panImages = panImagesOnlyStackMiddle;
    
    cbctImages = new ArrayList<CDecodedImage> ();
    cbctImages.addAll(m_ImgContext.getImages(5));
    m_cbctImagesStacked = new ArrayList<Object>();
    ArrayList<CDecodedImage> cbctImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
    ImgOverviewPanel2.stackReslicerSlices(cbctImages, m_cbctImagesStacked);
    ImgOverviewPanel2.getListWithOnlyStackMiddle(m_cbctImagesStacked, cbctImagesOnlyStackMiddle);
    cbctImages = cbctImagesOnlyStackMiddle;

    intraImages = new ArrayList<CDecodedImage> ();
    intraImages.addAll(m_ImgContext.getImages(3));


    otherImages = new ArrayList<CDecodedImage>();
    otherImages.addAll(m_ImgContext.getImages(7));

    cephImages = new ArrayList<CDecodedImage> ();
    cephImages.addAll(m_ImgContext.getImages(2));
    photoImages = new ArrayList<CDecodedImage>() ;
    photoImages.addAll(m_ImgContext.getImages(4));

    if (otherImages != null)
      intraOtherImages = (ArrayList<CDecodedImage> )otherImages.clone();
    else
      intraOtherImages = new ArrayList<CDecodedImage>();

    intraPeriapicalImages = new ArrayList<CDecodedImage>();
    intraBitewingImages = new ArrayList<CDecodedImage>();

    if (intraImages != null) {
      // Placement 3 goes to the bitewing list; every other placement, including unknown ones,
      // counts as periapical.
      for (CDecodedImage cdi: intraImages) {
        if (cdi.getCImage().getImagePlacement()==3)
          intraBitewingImages.add(cdi);
        else
          intraPeriapicalImages.add(cdi);
      }
    }


    // The "other" images are appended only after the bitewing/periapical split, so they never land
    // in either sublist but still count toward the intra category.
    if (intraImages != null && otherImages != null)
      intraImages.addAll(otherImages);



    // pick the first category that has images
    if (currentcat == -1) {

      if (!panImages.isEmpty())
        currentcat = 0;
      else if (!cbctImages.isEmpty())
        currentcat = 1;
      else if (!cephImages.isEmpty())
        currentcat = 2;
      else if (!photoImages.isEmpty())
        currentcat = 3;
      else if (!intraImages.isEmpty())
        currentcat = 4;
    }

  }


  /**
   * Replaces the intra lists with the given selection and empties the other and intra-other lists,
   * so those images drop out until the next rebuild.
   */
  public void updateIntraNavigatorSelection(LinkedList<CDecodedImage> intraSel) {

    intraImages = new ArrayList<CDecodedImage>();
    intraImages.addAll(intraSel);
    intraPeriapicalImages = new ArrayList<CDecodedImage>();
    intraBitewingImages = new ArrayList<CDecodedImage>();
    otherImages = new ArrayList<CDecodedImage>();
    intraOtherImages = new ArrayList<CDecodedImage>();

    if (intraImages != null) {
    for (CDecodedImage cdi: intraImages) {
      if (cdi.getCImage().getImagePlacement()==3)
        intraBitewingImages.add(cdi);
      else
        intraPeriapicalImages.add(cdi);
    }
    }


    setMode(mode);
  }



  LinkedList<Integer> m_DateFilter;
  /**
   * Rebuilds the lists first, so each call filters the full image set instead of narrowing the
   * previous result. An image is kept only when its date is in okdates; an empty okdates removes
   * everything.
   */
  public void filterImages(LinkedList<Integer> okdates) {

    createImageLists();
    ArrayList<CDecodedImage>[] pics = new ArrayList[] {panImages, cbctImages, cephImages, photoImages,
                                      intraImages, intraOtherImages, intraPeriapicalImages, intraBitewingImages};

    for (int i = 0; i < pics.length; i++) {

      // Matches are collected and removed after the loop, because removing inside the for-each
      // would throw ConcurrentModificationException.
      ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();

      if (pics[i] != null && !pics[i].isEmpty()) {
        for (CDecodedImage cdi: pics[i]) {
          Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());
          if (!okdates.contains(cdidate))
            remove.add(cdi);
        }
        for (CDecodedImage cdi: remove) {
          pics[i].remove(cdi);
        }

      }
    }

    // The rectangle cache is cleared so setMode lays the filtered lists out afresh.
    imagerects = new Rectangle[5][];
    setMode(mode);
    // Saved after filtering so that setImages can apply the same filter to a new context.
    m_DateFilter = okdates;
  }





}
