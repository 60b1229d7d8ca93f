package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;

public class ImageBrowserPanel
    extends JPanel
{
    /*=================================================================================================================*
     * ATTRIBUTES
     *=================================================================================================================*/
    /** image mode: 0 normal, 1 large previews, 2 categories, 3 film strip, 4 carousel */
    int mode = 0;
    /** rects of all images currently in each category */
    Rectangle imagerects[][] = new Rectangle[5][];
    /** current index of image cursor in category */
    int catcurs[] = new int[5];
    /** basic image dimensions in pixels in image view modes */
    int thumbwidth = 217;
    int thumbheight = 152;
    /** default distance in pixels between image thumbnails */
    int thumbdist = 31;
    /** additional description block after each image */
    int thumbdesc = 36;
    /** default distance in pixels for stuff around the thumbnail area */
    int thumbedgedist = 20;
    /** additional distance between neighbouring categories */
    int catdist = 2;
    
    Thread scrollerthread;
    
    /** index of the current category, -1 if none */
    int currentcat = -1;
    /** variable to store last location of the properties dialog */
    public int m_ManPopX, m_ManPopY;
    
    /** localized text names of categories1 */
    String catnames1[] = { RxText.L_PANORAMIC, RxText.L_CBCT, RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL };
    /** localized text names of categories2 (intraoral categories) */
    String catnames2[] = { RxText.L_INTRAORAL + " - " + RxText.L_OTHER, RxText.L_INTRAORAL + " - " + ResImg.L_PERIAPICALS, RxText.L_INTRAORAL + " - " + ResImg.L_BITEWINGS };
    /** pointer to one of above arrays containing text names of categories */
    String catnames[] = catnames1;
    /** min - max pat image date in a category for overview display */
    String minmaxdates[] = new String[5];
    /** flag if category contains no images */
    boolean[] empties = new boolean[5];
    /** expanded/hidden state of overview categories */
    boolean expandedcats1[] = new boolean[5];
    boolean expandedcats2[] = new boolean[5];
    /** pointer to one of above arrays containing categories states */
    boolean expandedcats[] = expandedcats1;
    /** maximum number of categories to scroll through (categories1 => 5) */
    int maxcats = 5;
    
    /** Show image date in content-overview  */
    boolean showImageDate = true;
    /** Show small section dividers (40% height)  */
    boolean showSmallHeadings = false;
    /** Show update image date in content-overview when available  */
    boolean showUpdateDate = true;
    /** Show comments in content-overview when present */
    boolean showComment = true;
    /** Show vertical right navigator in intraoral modalities */
    boolean showIntraNavigator = true;
    /** Show internal intraoral categories expansion in intraoral modalities */
    boolean showIntraCategories = true;
    /** Currently the intraoral sequences are displayed instead overview-modalities */
    boolean intramode = false;
    /** stored scroll position, restored after the layout */
    Point storedPosition = null;
    
    /** Scroll pane opened instead of full-screen in image content modes, accessible
     * for setting preferred size etc.. */
    JScrollPane m_ImagePanelScroll;
    /** panel on the right to hold right edge buttons navigating intra views */
    JPanel m_IntraNavigatorPanel;
    /** panel which holds carousel panorama */
    JPanel m_ScrollerContainer;
    /** slider to select image scaling/size in image overview mode */
    JSlider m_SliderScale;
    /** application instance */
    IRxApplication m_App;
    /** label displaying current category */
    JLabel m_LabelCategory;
    JPanel m_IntraBorder;

    /** properties dialog of the image categories, if open */
    RxDialog m_PropertiesDialog;
    
    /** ImageOverviewPanel of this right panel, if any */
    ImgOverviewPanel2 m_Parent;
    
    /** All loaded intra-oral files - in case of using Intra-Navigator */
    ArrayList<CDecodedImage> intraImages;
    
    // following dimension properties can be initiated/set externally
    /** vertical available size for all images together */
    int m_AllImagesHeight = 100;
    /** vertical height of grid modality */
    int m_CategoryGridHeight = 100;
    /** vertical height of film-strip view modality */
    int m_CategoryFilmstripHeight = 100;
    /** default carousel height for picture presentation */
    int m_CategoryCarouselHeight = 100;
    
    /** size of the laid out content of this panel */
    Dimension largesize = null;
    private volatile boolean inSetMode = false; //flag to query if we are in setMode to avoid infinite recursion
    
    /** Own scroll-bar of the carousel */
    JScrollBar m_CarouselScrollBar;
    
    /** pre-rendered carousel image */
    BufferedImage scrb;

    /** set while the carousel is pre-rendered into scrb */
    boolean prerend = false;
    /** index of the current image in the carousel */
    int curCarouselImage = 0;
            
    /******************************************************************************************************************
     * METHODS
     ******************************************************************************************************************/

    /** Switches the display mode and lays out the thumbnails for it
     * @param modein 0 normal, 1 large previews, 2 categories, 3 film strip, 4 carousel
     */
    public void setMode(int modein)
    {
        // Guard against re-entry: layout calls made from inside this method can lead back into
        // setMode. Every return path below has to reset the flag.
        if(inSetMode) {
            System.out.println("ImageBrowserPanel:setMode already called:" + modein + ":" + mode);
            return;
        }
        inSetMode = true;
        
        // Any open properties dialog is closed, and its position is saved so it can reopen in the
        // same place.
        if(m_PropertiesDialog != null) {
            
            m_ManPopX = m_PropertiesDialog.getLocation().x;
            m_ManPopY = m_PropertiesDialog.getLocation().y;
            
            m_PropertiesDialog.dispose();

            m_PropertiesDialog = null;
        }
        
        int prevmode = mode;
        mode = modein;
        // The stored scroll position and the carousel cursor belong to the old mode, so they are
        // reset on a mode change.
        if(mode != prevmode) { //modes differ => clear precise recorded scroll position
            storedPosition = null;
            curCarouselImage = 0;
        }
        
        boolean slider = false;
        if(mode == 1) {
            slider = true; //display slider
            thumbheight = m_AllImagesHeight;
            // Thumbnails use a 3:2 aspect ratio, and the gap is a tenth of the width plus 10. For
            // example a height of 100 gives width 150 and gap 25.
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist =  (thumbwidth / 10) + 10;
        }
        
        if(mode == 2) {
            slider = true; //display slider
            if(showIntraCategories && (intramode || currentcat == 4)) { //slide actually only on intra-oral images
                thumbheight = m_AllImagesHeight;
            } else {
                thumbheight = m_CategoryGridHeight;
            }
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist =  (thumbwidth / 10) + 10;
        }
        
        if(mode == 3) {
            thumbheight = m_CategoryFilmstripHeight;
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist = 20;
        }
        
        if(mode == 4) {
            thumbheight = m_CategoryCarouselHeight;
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist = 20;
        }
        m_SliderScale.setEnabled(slider);
        m_SliderScale.getParent().setVisible(slider);

        // Entering the categories grid on the intraoral category switches to the three intraoral
        // sub-categories. Their names and expanded states are separate from the five main
        // categories.
        if(showIntraCategories && !intramode && mode == 2 && currentcat == 4) { //switch to intra-mode
            intramode = true;
            currentcat = 0;
            catnames = catnames2; //give consolidated names of intraoral categories
            maxcats = 3; //only 3 intra-categories
            expandedcats = expandedcats2; //overtake expanded-state
        } else {
            if(mode != 2 || (!showIntraCategories)) {
                intramode = false;
            }
            if(mode != 2 || (!intramode)) {
                expandedcats = expandedcats1; //overtake expanded-state
                catnames = catnames1;
                maxcats = 5;
            }
        }
        
        // imagerects is sized to the active number of categories: 5 normally and 3 in intra mode.
        imagerects = new Rectangle[maxcats][];
        // count images in each category
        ArrayList<CDecodedImage> pics[] = getPics();
        
        // Dates and empty flags are always sized for all five categories, even though only maxcats
        // of them are filled.
        minmaxdates = new String[5]; //5 = number of all(!) categories including intra-oral
        empties = new boolean[5];
        String intraminmax = "";
        if(intramode) {
            // compute min-max dates from intra-oral images directory
            if(intraImages == null || intraImages.isEmpty()) {
                intraminmax = new String("-");
            } else {
                int c = intraImages.size();
                int ldate = intraImages.get(0).getImageInfo().getImageDate();
                int mdate = intraImages.get(0).getImageInfo().getImageDate();
                for(int j = 1; j < c; j++) {
                    int cdate = intraImages.get(j).getImageInfo().getImageDate();
                    if(cdate < ldate) ldate = cdate;
                    if(cdate > mdate) mdate = cdate;
                }
                if(ldate == mdate) {
                    intraminmax = RxTimeTools.formatDate(ldate);
                } else {
                    intraminmax = RxTimeTools.formatDate(ldate) + " - " + RxTimeTools.formatDate(mdate);
                }
            }
        }
        for(int i = 0; i < maxcats; i++) {
            if(pics[i] != null && !pics[i].isEmpty()) {
                int c = pics[i].size();
                int ldate = pics[i].get(0).getImageInfo().getImageDate();
                int mdate = pics[i].get(0).getImageInfo().getImageDate();
                for(int j = 1; j < c; j++) {
                    int cdate = pics[i].get(j).getImageInfo().getImageDate();
                    if(cdate < ldate) ldate = cdate;
                    if(cdate > mdate) mdate = cdate;
                }
                if(ldate == mdate) {
                    minmaxdates[i] = RxTimeTools.formatDate(ldate);
                } else {
                    minmaxdates[i] = RxTimeTools.formatDate(ldate) + " - " + RxTimeTools.formatDate(mdate);
                }
            } else {
                minmaxdates[i] = new String("-");
                empties[i] = true;
            }
        }
        
        // create (header) label to have always icon of current cat active and its name
        if(mode >= 2) {
            ArrayList<CDecodedImage> curpics;
            if(currentcat >= 0) {
                curpics = (intramode ? intraImages : pics[currentcat]);
            } else {
                curpics = new ArrayList<CDecodedImage>();
            }
            
            int images = 0;
            
            Image iconb = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
            
            Graphics2D g2 = (Graphics2D)iconb.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            
            if(curpics != null && curpics.size() > 0) {
                images = curpics.size();
                BufferedImage bi = curpics.get(0).getImageThumbnail();
                if(bi == null) bi = curpics.get(0).getDisplayImage(true);
                if(bi != null) {
                    int pw = bi.getWidth();
                    int ph = bi.getHeight();
                    int sxoff = 0, syoff = 0, sw = pw, sh = ph;
                    // Crop a centred square from the longer side so the 24 px icon is not
                    // distorted.
                    if(pw <= ph) { //take center area of short side
                        sxoff = 0; sh = pw; syoff = (ph - pw) / 2;
                    } else {
                        syoff = 0; sw = ph; sxoff = (pw - ph) / 2;
                    }
                    g2.drawImage(bi, 1, 1, 25, 25, sxoff, syoff, sxoff+sw, syoff+sh, null);
                }
                Composite oldc = g2.getComposite();
                // Src compositing with a transparent colour erases the icon corners outside the
                // rounded rectangle.
                g2.setComposite(AlphaComposite.Src);
                g2.setColor(new Color(0, 0, 0, 0));
                g2.setStroke(new BasicStroke(2));
                g2.drawRoundRect(-1, -1, 27, 27, 10, 10);
                g2.setComposite(oldc);
                GradientPaint gp = new GradientPaint(0, 21, new Color(0, 0, 0, 200), 0, 25, new Color(255, 255, 255, 200));
                Paint oldp = g2.getPaint();
                g2.setPaint(gp);
                g2.setStroke(new BasicStroke(1));
                g2.drawRoundRect(0, 0, 25, 25, 10, 10);
                g2.setPaint(oldp);
                ImageIcon ic = new ImageIcon(iconb);
                if(m_Parent.m_isDR) {
                    m_LabelCategory.setIcon(null);
                } else {
                    m_LabelCategory.setIcon(ic);
                }
                
                // currentcat is assumed valid here, because curpics is non-empty only when
                // currentcat >= 0.
                String datestring = (intramode ? intraminmax : minmaxdates[currentcat]);
                if(UITools.isInSmallXMode()) {
                    // In small mode only the text before the first hyphen is kept, which is the
                    // earliest date of a range.
                    datestring = datestring.split("-")[0]; //show only first of min-max days
                }
                m_LabelCategory.setText("<html>" + (intramode ? catnames1[4] : catnames[currentcat]) + "<br><small>" + (m_Parent.m_isDR ? "" : datestring + ", ") + images + " " +
                        (images > 1 ? ResImg.L_BROWSER_COUNT_IMAGES : ResImg.L_BROWSER_COUNT_IMAGE)
                        );
                
            } else {
                m_LabelCategory.setIcon(null);
                
                String catname = "";
                if(currentcat >= 0 && currentcat < catnames.length) {
                    catname = (intramode ? catnames1[4] : catnames[currentcat]);
                }
                
                m_LabelCategory.setText("<html>" + catname + "<br><small>" + ResImg.L_BROWSER_NO_IMAGES);
            }
            m_LabelCategory.setIconTextGap(8);
            if(m_Parent.m_CatButtons) { //keep category-buttons at vertical left bar
                m_LabelCategory.setVisible(false);
            } else {
                m_LabelCategory.setVisible(true);
            }
        } else {
            m_LabelCategory.setIcon(null);
            m_LabelCategory.setText("<html>&nbsp<br><small>&nbsp");
        }
        
        m_IntraBorder.isVisible();
        boolean showIntraNav = false;
        if((mode >= 2 && showIntraNavigator && currentcat == 4) || (intramode && showIntraNavigator)) {
            m_IntraBorder.setVisible(true);
            showIntraNav = true;
        } else {
            m_IntraBorder.setVisible(false);
        }
        
        // The available area is taken from the grandparent size minus the date panel. Before the
        // first layout that size can be zero, so the viewport's preferred size is used instead.
        Dimension extentSize = m_ImagePanelScroll.getParent().getParent().getSize(); //size of ImageOverviewPanel2 parent
        extentSize.width -= (ImgOverviewPanel2.m_DatePanelWidth + 6); //reduce by date panel
        if(extentSize.width <= 0 || extentSize.height <= 0) {
            extentSize = m_ImagePanelScroll.getViewport().getPreferredSize(); //fall back to preferred size of the viewport
        }
        // take intra-nav size into account
        if(showIntraNav) {
            extentSize.width -= (m_IntraNavigatorPanel.getPreferredSize()).width;
        }
        
        // pre-adjust vertical scroll according to mode
        switch(mode) {
            case 0:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                // Mode 0 is a single full-size image with no scroll bars, so it gets just a small
                // margin.
                extentSize.height -= 8; //basic margin
                break;
            case 1:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                extentSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth(); //subtract small scroll-bar for correct layout
                break;
            case 2:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                extentSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth(); //subtract small scroll-bar for correct layout
                break;
            case 3:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                extentSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight(); //subtract small scroll-bar for correct layout
                break;
            case 4:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                extentSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight(); //subtract small scroll-bar for correct layout
                break;
            default:
                break;
        }
        
        if(mode == 4) {
            int piccount = 0;
            if(currentcat >= 0 && pics != null && pics[currentcat] != null) {
                piccount = pics[currentcat].size();
            }
            // The bar and its listeners are created only once, the first time carousel mode runs
            // while the container is showing. getLocationOnScreen would throw if the container
            // were not showing.
            if(m_CarouselScrollBar == null && m_ScrollerContainer.isShowing()) {
                // create own scroll-bar of the carousel on the palette layer of the main frame
                if(piccount < 1) {
                    // With no images the bar gets an empty range, so it cannot be moved.
                    m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
                } else {
                    // The cursor is clamped into [0, piccount-1] before it becomes the scroll bar
                    // value. An out-of-range value would otherwise be adjusted by the model and
                    // would then trigger the adjustment listener.
                    if(curCarouselImage < 0) curCarouselImage = 0;
                    if(curCarouselImage + 1 > piccount) curCarouselImage = piccount - 1;
                    m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, curCarouselImage, 1, 0, piccount);
                }
                m_CarouselScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
                m_CarouselScrollBar.setBackground(Color.BLACK);
                // The carousel bar sits on the main frame's palette layer and is not inside this
                // panel. It has to be positioned by hand and its visibility kept in step through
                // the listeners below.
                m_App.getMainFrame().getLayeredPane().add(m_CarouselScrollBar, JLayeredPane.PALETTE_LAYER);
                Point pos = m_ScrollerContainer.getLocationOnScreen();
                Point mfpos = m_App.getMainFrame().getLocationOnScreen();
                Insets mfinsets = m_App.getMainFrame().getInsets();
                // Convert the container's screen position into layered-pane coordinates by
                // removing the frame's position and insets. The 15 px bar is placed along the
                // container's bottom edge.
                m_CarouselScrollBar.setLocation(pos.x - mfpos.x - mfinsets.left,
                        pos.y - mfpos.y + m_ScrollerContainer.getHeight() - 15 - mfinsets.top);
                m_CarouselScrollBar.setAlignmentX(0.0F);
                m_CarouselScrollBar.setAlignmentY(0.0F);
                m_CarouselScrollBar.setSize(new Dimension(extentSize.width, 15));
                // keep scroll-bar visibility in line with the scroller container
                m_ScrollerContainer.addHierarchyListener(new HierarchyListener() {
                    public void hierarchyChanged(HierarchyEvent he) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if(!m_ScrollerContainer.isShowing()) {
                                    if(m_CarouselScrollBar != null) {
                                        m_CarouselScrollBar.setVisible(false);
                                    }
                                } else if(mode == 4 && m_CarouselScrollBar != null) {
                                    m_CarouselScrollBar.setVisible(true);
                                }
                            }
                        });
                    }
                });
                XRayModule.m_Instance.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentShown(ComponentEvent ce) {
                        if(m_ScrollerContainer != null) {
                            if(!m_ScrollerContainer.isShowing()) {
                                if(m_CarouselScrollBar != null) {
                                    m_CarouselScrollBar.setVisible(false);
                                }
                            } else if(mode == 4 && m_CarouselScrollBar != null) {
                                m_CarouselScrollBar.setVisible(true);
                            }
                        }
                    }

                    @Override
                    public void componentHidden(ComponentEvent ce) {
                        if(m_ScrollerContainer != null) {
                            if(!m_ScrollerContainer.isShowing()) {
                                if(m_CarouselScrollBar != null) {
                                    m_CarouselScrollBar.setVisible(false);
                                }
                            } else if(mode == 4 && m_CarouselScrollBar != null) {
                                m_CarouselScrollBar.setVisible(true);
                            }
                        }
                    }
                });
                m_ScrollerContainer.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentShown(ComponentEvent ce) {
                        if(mode == 4) {
                            if(m_CarouselScrollBar != null) {
                                m_CarouselScrollBar.setVisible(true);
                            }
                        } else if(m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(false);
                        }
                    }

                    @Override
                    public void componentHidden(ComponentEvent ce) {
                        if(m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(false);
                        }
                    }
                });
                // scrolling the bar starts the carousel scroller thread towards the new value
                m_CarouselScrollBar.addAdjustmentListener(new AdjustmentListener() {
                    public void adjustmentValueChanged(AdjustmentEvent ae) {
                        int v = m_CarouselScrollBar.getValue();
                        // Programmatic updates that match the current image must not restart the
                        // scroller.
                        if(v == curCarouselImage) {
                            return;
                        }
                        // r is the signed distance to the new position. curCarouselImage is set
                        // one step short of the target, and the scroller thread started with r is
                        // expected to carry it the final step. Any running scroller thread is
                        // interrupted first, so only one animation runs at a time.
                        int r = v - curCarouselImage;
                        curCarouselImage = (r > 0 ? v - 1 : v + 1);
                        if(scrollerthread != null) {
                            try {
                                scrollerthread.interrupt();
                            } catch(Throwable ex) {}
                            scrollerthread = null;
                        }
                        startScrollerThread(r);
                    }
                });
            } else if(m_ScrollerContainer.isShowing() && m_CarouselScrollBar != null) {
                // reposition existing scroll-bar and update its range
                Point pos = m_ScrollerContainer.getLocationOnScreen();
                Point mfpos = m_App.getMainFrame().getLocationOnScreen();
                Insets mfinsets = m_App.getMainFrame().getInsets();
                m_CarouselScrollBar.setLocation(pos.x - mfpos.x - mfinsets.left,
                        pos.y - mfpos.y + m_ScrollerContainer.getHeight() - 15 - mfinsets.top);
                m_CarouselScrollBar.setSize(new Dimension(extentSize.width, 15));
                // On later layouts the range is kept in step with the current image count without
                // firing an adjusting event.
                m_CarouselScrollBar.getModel().setRangeProperties(curCarouselImage, 1, 0, piccount, false);
            }
            if(isShowing() && m_CarouselScrollBar != null) {
                m_CarouselScrollBar.setVisible(true);
            }
        } else {
            if(m_CarouselScrollBar != null) {
                m_CarouselScrollBar.setVisible(false);
            }
            m_ImagePanelScroll.getHorizontalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.FALSE);
            m_ImagePanelScroll.getHorizontalScrollBar().setBackground(Color.GRAY);
        }
        m_ImagePanelScroll.revalidate();
        m_ImagePanelScroll.invalidate();
        m_ImagePanelScroll.validate();
        
        int neededh;
        int neededw;
        int w = extentSize.width;
        // Images per row: n thumbnails need n*thumbwidth + (n-1)*thumbdist plus both edge
        // distances, so one thumbdist is added back before dividing. With w=1000 and the defaults,
        // (1000-40+31)/248 = 3.
        int maxperline = ((w-(thumbedgedist*2) + thumbdist) / (thumbwidth+thumbdist)); //how many images fit into a line
        // A panel narrower than one thumbnail still gets one image per row; this also keeps the
        // later division by maxperline from failing.
        if(maxperline < 1) maxperline = 1;
        
        // Mode 0 ends here with the panel sized exactly to the extent, so the image is never
        // scrolled. inSetMode has to be cleared before this early return.
        if(mode == 0) { //single image selected => full size of parent panel to make sure image will not be scrolled
            m_ImagePanelScroll.setToolTipText(null);
            largesize = extentSize;
            setPreferredSize(largesize);
            revalidate();
            inSetMode = false;
            return;
        }
        
        ///////////////////// IMAGE OVERVIEW MODE(S) /////////////////////////////////////////////////
        
        neededh = 0;
        neededw = 0;
        // Height of one layout row: the thumbnail plus the gap below it, plus room for the
        // description block. Date and comment together add the full thumbdesc, either one alone
        // adds half. With the defaults 152 + 31 + 36 gives 219.
        int recheight = thumbheight+thumbdist;
        if(showComment && (showImageDate || showUpdateDate)) recheight += thumbdesc;
        if(showComment && !showImageDate && !showUpdateDate) recheight += thumbdesc / 2;
        if(!showComment && (showImageDate || showUpdateDate)) recheight += thumbdesc / 2;
        for(int cat = 0; cat < maxcats; cat++) {
            if(intramode || mode < 2 || cat == currentcat) {  //category modes lay out only the current category
                
                if(pics == null || pics[cat] == null) continue;
                int piccount = pics[cat].size();
                if(piccount < 1) {
                    continue;
                }
                // Height of the category header: 40 with small headings, otherwise 100. Only mode
                // 1 and intra mode draw headers.
                if(mode == 1 || intramode) neededh += (showSmallHeadings ? 40 : 100); //top header
                if(mode >= 2 && !intramode) {
                    neededh += thumbedgedist;
                    neededw += thumbedgedist;
                }
                // if there are so little items that they can be vertically positioned centered
                int preneeded = neededh;
                // In film-strip mode a single row that is lower than the extent is pushed down by
                // half the spare height to centre it vertically. Only the rects move; neededh is
                // not changed.
                if(mode == 3 && extentSize.height > thumbedgedist+recheight) {
                    preneeded += (extentSize.height - (thumbedgedist+recheight)) / 2;
                }
                boolean expanded = true;
                if(mode == 1 || (mode == 2 && intramode)) {
                    expanded = expandedcats[cat];
                }
                // Single-row case: strip and carousel always use one row, and so does a category
                // that fits in one line or is collapsed. A collapsed category adds no height or
                // width and only keeps the extent as the minimum size.
                if(mode == 3 || mode == 4 || piccount <= maxperline || (!expanded)) {
                    if(expanded) {
                        neededh += recheight;
                        if(mode == 3) neededw += (thumbwidth+thumbdist) * piccount;
                        if(mode == 4) neededw += (thumbwidth+thumbdist) * piccount;
                    }
                    // This aliases extentSize rather than copying it, so the following growth also
                    // changes extentSize.
                    largesize = extentSize;
                    if(neededh > largesize.height) largesize.height = neededh;
                    if(neededw > largesize.width) largesize.width = neededw;
                } else {
                    // Row count rounded up, so a partial last row still gets its height. For
                    // example 7 images at 3 per row give 2, then 3 rows.
                    int lines = piccount / maxperline; //count of lines
                    if(lines*maxperline < piccount) lines++;
                    neededh += lines*recheight;
                    largesize = new Dimension(w, neededh);
                    if(largesize.width < extentSize.width) largesize.width = extentSize.width;
                    if(largesize.height < extentSize.height) largesize.height = extentSize.height;
                }
                imagerects[cat] = new Rectangle[piccount];
                int x = thumbedgedist;
                int y = preneeded;
                for(int i = 0, j = 0; i < piccount; i++, j++) {
                    Rectangle imagerec;
                    imagerec = new Rectangle(x, y, thumbwidth, thumbheight);
                    // Film strip and carousel never wrap. In the grid, j counts positions within
                    // the current row and is reset to -1 on a wrap, so the increment at the end of
                    // the loop brings it back to 0.
                    if(mode == 3 || mode == 4 || j < maxperline-1) { //horizontal display for carousel & film-strip
                        x += thumbwidth+thumbdist;
                    } else {
                        x = thumbedgedist;
                        j = -1;
                        // A collapsed category stacks all its rows at one y, so it takes only the
                        // height already counted for it.
                        if(expanded) y += recheight;
                    }
                    imagerects[cat][i] = imagerec;

                    if(mode >= 2 && !intramode) {
                        // Scrolling to the cursor is skipped when a stored position exists,
                        // because that position is restored at the end of this method. The scroll
                        // is queued on the event thread so it runs after the scroll bars and
                        // layout have been updated.
                        if(storedPosition == null && i == catcurs[currentcat]) { //scroll to current picture
                            final int scrtoy = imagerec.y - thumbedgedist;
                            SwingUtilities.invokeLater(new Runnable() { //later, as the scrollbar has to be created before setting the position
                                public void run() {
                                    m_ImagePanelScroll.getViewport().setViewPosition(new Point(0, scrtoy)); 
                                    revalidate();
                                }
                            });
                        }
                    }
                }
                // A small gap after each category. With small headings the value is -2, which
                // pulls the next header 2 px up.
                if(mode == 1 || intramode) neededh += (showSmallHeadings ? -2 : catdist);
            }
        }
        // If no category has images, largesize is still null here and the panel just fills the
        // visible extent.
        if(largesize == null) largesize = extentSize; //at least fill all available
        
        if(mode == 2) {
            largesize.height -= 2; //remove 2 pixels that otherwise can make vertical scroll-bar become visible without reason
        }
        setPreferredSize(largesize);
        if(m_ImagePanelScroll != null) {
            if(m_ImagePanelScroll.getViewport() != null) {
                m_ImagePanelScroll.getViewport().setViewSize(largesize);
            }
            m_ImagePanelScroll.revalidate();
        }
        
        
        // The carousel is painted once into scrb, and prerend tells paint that it is drawing into
        // that buffer. The buffer is recreated only when the laid-out size changes.
        if(mode == 4) {
            // pre-render the carousel into its buffer
            if(scrb == null || scrb.getWidth() != (int)largesize.getWidth() || scrb.getHeight() != (int)largesize.getHeight()) {
                scrb = (BufferedImage)createImage((int)largesize.getWidth(), (int)largesize.getHeight());
            }
            Graphics g = scrb.getGraphics();
            g.setClip(0, 0, (int)largesize.getWidth(), (int)largesize.getHeight());
            prerend = true; //marks pre-rendering for paint
            paint(g);
            prerend = false;
            g.dispose();

            m_IntraNavigatorPanel.setBackground(Color.BLACK); //correct also intra-navigator's area
            m_IntraNavigatorPanel.getParent().setBackground(Color.BLACK);
        } else {
            m_IntraNavigatorPanel.setBackground(this.getBackground());
            m_IntraNavigatorPanel.getParent().setBackground(this.getBackground());
        }
        
        repaint();

        // A stored position is applied after the new size is set, so the viewport can reach it. It
        // is then cleared so it is used only once.
        if(storedPosition != null) {
            m_ImagePanelScroll.getViewport().setViewPosition(storedPosition);
            storedPosition = null;
        }
        
        inSetMode = false;
    }
    
}
