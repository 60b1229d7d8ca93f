package renvitec.ui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;

public class ImageBrowserPanel 
extends JPanel
{
    String[] catnames1 = new String[]{RxText.L_PANORAMIC, RxText.L_CBCT, RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL };

    int mode = 0;
    int currentedit = -1;
    int currenteditcat = -1;
    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();
    boolean showToothSites = true, showImageDate = true, showEvaluation = true, showPatches = true, showSmallHeadings = false, showUpdateDate = true;
    boolean showComment = true;
    boolean showIntraNavigator = true;
    boolean showIntraCategories = true;
    boolean closeOnDoubleClick = false;
    boolean showProperties=true;
    public int m_ManPopX, m_ManPopY;
    RxDialog m_PropertiesDialog;
    // Builds and shows the browser's popup menu: sort order, shown categories,
    // default view, display toggles, and view/properties actions for the current image.
    protected void showBrowserOptions(Component invoker, int x, int y, boolean onimage)
    {
        JPopupMenu menu = new JPopupMenu();

        JMenu sort = new JMenu(ResImg.L_BROWSER_SORT);
        // Sort modes 0 to 3 match m1 to m4. The menu selects the item for the current m_SortMode,
        // and a listener calls setSortMode only when its item becomes selected.
        JRadioButtonMenuItem m1 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_0);
        JRadioButtonMenuItem m2 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_1);
        JRadioButtonMenuItem m3 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_2);
        JRadioButtonMenuItem m4 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_3);
        sort.add(m1);
        sort.add(m2);
        sort.add(m3);
        sort.add(m4);
        // These radio items are not in a ButtonGroup, so only the state read from m_SortMode
        // decides which one starts ticked.
        if (m_Parent.m_SortMode == 0) m1.setSelected(true);
        if (m_Parent.m_SortMode == 1) m2.setSelected(true);
        if (m_Parent.m_SortMode == 2) m3.setSelected(true);
        if (m_Parent.m_SortMode == 3) m4.setSelected(true);
        m1.addActionListener(new ActionListener()
        {@Override
             public void actionPerformed(ActionEvent ae) {
                 if (m1.isSelected()) m_Parent.setSortMode(0);
             }
         });
        m2.addActionListener(new ActionListener()
        {@Override
             public void actionPerformed(ActionEvent ae) {
                 if (m2.isSelected()) m_Parent.setSortMode(1);
             }
         });
        m3.addActionListener(new ActionListener()
        {@Override
             public void actionPerformed(ActionEvent ae) {
                 if (m3.isSelected()) m_Parent.setSortMode(2);
             }
         });
        m4.addActionListener(new ActionListener()
        {@Override
            public void actionPerformed(ActionEvent ae) {
                if (m4.isSelected()) m_Parent.setSortMode(3);
            }
        });
        
        JMenu showc = new JMenu("Categories");
        JCheckBoxMenuItem sc1 = new JCheckBoxMenuItem(catnames1[0]);
        JCheckBoxMenuItem sc2 = new JCheckBoxMenuItem(catnames1[1]);
        JCheckBoxMenuItem sc3 = new JCheckBoxMenuItem(catnames1[2]);
        JCheckBoxMenuItem sc4 = new JCheckBoxMenuItem(catnames1[3]);
        JCheckBoxMenuItem sc5 = new JCheckBoxMenuItem(catnames1[4]);
        
        showc.add(sc1);
        showc.add(sc2);
        showc.add(sc3);
        showc.add(sc4);
        showc.add(sc5);
        // Each category takes one bit of m_ShowCats, in the same order as catnames1: bit 0 for the
        // first name through bit 4 for the fifth. For example, 0b00101 ticks the first and third
        // categories.
        if ((m_Parent.m_ShowCats&(0b1))>0) sc1.setSelected(true);
        if ((m_Parent.m_ShowCats&(0b10))>0) sc2.setSelected(true);
        if ((m_Parent.m_ShowCats&(0b100))>0) sc3.setSelected(true);
        if ((m_Parent.m_ShowCats&(0b1000))>0) sc4.setSelected(true);
        if ((m_Parent.m_ShowCats&(0b10000))>0) sc5.setSelected(true);
        System.out.println("TEST:"+(m_Parent.m_ShowCats&(0b1)));
        // One listener serves all five category boxes and rebuilds the whole mask from their
        // current states. Unticking the second of five ticked boxes sends 0b11101, which is 29.
        ActionListener showCatsAct = new ActionListener()
        {@Override
             public void actionPerformed(ActionEvent ae) {
                 // This local mode is the category mask only and shadows the field mode that the
                 // display toggles pass to setMode.
                 int mode = 0;
                 if (sc1.isSelected()) mode |= 0b1;
                 if (sc2.isSelected()) mode |= 0b10;
                 if (sc3.isSelected()) mode |= 0b100;
                 if (sc4.isSelected()) mode |= 0b1000;
                 if (sc5.isSelected()) mode |= 0b10000;
                 
                 
                 m_Parent.setShowCats(mode);
             }
         };
         sc1.addActionListener(showCatsAct);
         sc2.addActionListener(showCatsAct);
         sc3.addActionListener(showCatsAct);
         sc4.addActionListener(showCatsAct);
         sc5.addActionListener(showCatsAct);
        
        JMenu defview = new JMenu(ResImg.L_BROWSER_DEFAULT_VIEW);
        JRadioButtonMenuItem d1 = new JRadioButtonMenuItem(ResImg.L_BROWSER_CATEGORIES);
        JRadioButtonMenuItem d2 = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT);
        JRadioButtonMenuItem d3 = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES);
        JRadioButtonMenuItem d4 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_GRID);
        JRadioButtonMenuItem d5 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_FILMSTRIP);
        JRadioButtonMenuItem d6 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_CAROUSEL);
        
        JMenu defviewSub = new JMenu("Grid View With Category");
        JRadioButtonMenuItem d7 = new JRadioButtonMenuItem(catnames1[0]);
        JRadioButtonMenuItem d8 = new JRadioButtonMenuItem(catnames1[1]);
        JRadioButtonMenuItem d9 = new JRadioButtonMenuItem(catnames1[2]);
        JRadioButtonMenuItem d10 = new JRadioButtonMenuItem(catnames1[3]);
        JRadioButtonMenuItem d11 = new JRadioButtonMenuItem(catnames1[4]);
        

        defviewSub.add(d7);
        defviewSub.add(d8);
        defviewSub.add(d9);
        defviewSub.add(d10);
        defviewSub.add(d11);
        
        // Default modes 0 to 5 match d1 to d6; modes 6 to 10 match the five per-category grid
        // entries in catnames1 order. A value outside 0 to 10 leaves no item selected.
        switch (m_Parent.m_DefaultMode)
        {
            case 0: d1.setSelected(true); break;
            case 1: d2.setSelected(true); break;
            case 2: d3.setSelected(true); break;
            case 3: d4.setSelected(true); break;
            case 4: d5.setSelected(true); break;
            case 5: d6.setSelected(true); break;

            case 6: d7.setSelected(true); break;
            case 7: d8.setSelected(true); break;
            case 8: d9.setSelected(true); break;
            case 9: d10.setSelected(true); break;
            case 10: d11.setSelected(true); break;
        }
        // These items are not put in a ButtonGroup, so more than one can look ticked while the
        // menu is open; the value last written to m_DefaultMode is the one that counts.
        d1.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 0;
            }
        });
        d2.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 1;
            }
        });
        d3.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 2;
            }
        });
        d4.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 3;
            }
        });
        d5.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 4;
            }
        });
        d6.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 5;
            }
        });
        d7.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 6;
            }
        });
        d8.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 7;
            }
        });
        d9.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 8;
            }
        });
        d10.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 9;
            }
        });
        d11.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 10;
            }
        });

        defview.add(d1);
        defview.add(d2);
        defview.add(d3);
        defview.add(d4);
        // In DR mode the filmstrip and carousel defaults, and the close-on-double-click option,
        // are never added. A stored m_DefaultMode of 4 or 5 then has no visible item.
        if (!m_Parent.m_isDR)
        {
            defview.add(d5);
            defview.add(d6);
        }
        defview.add(defviewSub);

        JMenu options = new JMenu(ResImg.L_BROWSER_OPTIONS);
        JMenu show = new JMenu(ResImg.L_BROWSER_SHOW);
        JCheckBoxMenuItem s1 = new JCheckBoxMenuItem(ResImg.L_BROWSER_EXPOSURE_DATE);
        JCheckBoxMenuItem s2 = new JCheckBoxMenuItem(ResImg.L_BROWSER_UPDATED_DATE);
        JCheckBoxMenuItem s3 = new JCheckBoxMenuItem(ResImg.L_BROWSER_IMAGE_COMMENT);
        JCheckBoxMenuItem s4 = new JCheckBoxMenuItem(ResImg.L_BROWSER_TOOTH_SITES);
        JCheckBoxMenuItem s5 = new JCheckBoxMenuItem(ResImg.L_BROWSER_INTRAORAL_NAVIGATOR);
        JCheckBoxMenuItem s6 = new JCheckBoxMenuItem(ResImg.L_BROWSER_DIVIDE_INTRAORAL);
        JCheckBoxMenuItem s7 = new JCheckBoxMenuItem(ResImg.L_BROWSER_CLOSE_ON_DOUBLE_CLICK);
        JCheckBoxMenuItem s8 = new JCheckBoxMenuItem(ResImg.L_BROWSER_EVALUATION);
        JCheckBoxMenuItem s9 = new JCheckBoxMenuItem("Image Tags");
        JCheckBoxMenuItem s10 = new JCheckBoxMenuItem("Small Category Headings");
        show.add(s1);
        show.add(s2);
        show.add(s3);
        show.add(s4);
        show.add(s8);
        show.add(s5);
        show.add(s9);
        options.add(show);
        options.add(s6);
        options.add(s10);
        if (!m_Parent.m_isDR) options.add(s7);
        s1.setSelected(showImageDate);
        s2.setSelected(showUpdateDate);
        s3.setSelected(showComment);
        s4.setSelected(showToothSites);
        s5.setSelected(showIntraNavigator);
        s6.setSelected(showIntraCategories);
        s7.setSelected(closeOnDoubleClick);
        s8.setSelected(showEvaluation);
        s9.setSelected(showPatches);
        s10.setSelected(showSmallHeadings);
        // Each display toggle updates its flag and then calls setMode with the current mode, so
        // the view is rebuilt with the new setting.
        s1.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showImageDate = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s2.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showUpdateDate = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s3.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showComment = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s4.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showToothSites = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        // The navigator toggle runs setMode again on a later event and invalidates the panel,
        // presumably because the layout changes and a single pass may not settle it.
        s5.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showIntraNavigator = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setMode(mode);
                    }
                });
                invalidate();
            }
        });
        s6.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showIntraCategories = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });

        s7.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                closeOnDoubleClick = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s8.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showEvaluation = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s9.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showPatches = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s10.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showSmallHeadings = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        JMenuItem viewi = new JMenuItem(m_Parent.m_isDR ? "View in 2D Imaging Module" : ResImg.L_BROWSER_VIEW);
        viewi.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {

                try
                {
                    ArrayList<CDecodedImage>[] pics = getPics();
                    // A stale or out-of-range index throws here, and the catch around this block
                    // swallows it, so the action silently does nothing.
                    final CDecodedImage cdimage = pics[currenteditcat].get(currentedit);
                    // The ID is captured before the listener and service calls, so the deferred
                    // cache removal below uses the ID of the image that was opened.
                    final Integer id = new Integer(cdimage.getImageID());
                    if (m_ImgOverviewListener != null && cdimage != null)
                    {
                        // image type 1 may have a stacked panoramic counterpart to open instead
                        if (cdimage.getImageType() == 1)
                        {
                            // panImagesStacked is indexed by the same position as the image within
                            // its category; when that list is shorter, the image itself is opened
                            // instead.
                            if (currentedit < panImagesStacked.size())
                            {
                                // Outside DR mode the image goes to the overview listener as a
                                // double click; in DR mode it is handed to the imaging service,
                                // which selects it.
                                if (!m_Parent.m_isDR) m_ImgOverviewListener.imageDblClicked(panImagesStacked.get(currentedit));
                                else
                                {

                                    IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                    is.setSelectedWithImage((CDecodedImage) panImagesStacked.get(currentedit), true);
                                }
                            } else
                            {
                                if (!m_Parent.m_isDR) m_ImgOverviewListener.imageDblClicked(cdimage);
                                else
                                {
                                    IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                    is.setSelectedWithImage(cdimage, true);
                                }
                            }
                        } else
                        {
                            if (!m_Parent.m_isDR) m_ImgOverviewListener.imageDblClicked(cdimage);
                            else
                            {
                                IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                is.setSelectedWithImage(cdimage, true);
                            }
                        }
                        // The cached thumbnails for this image ID are dropped only after the
                        // current event finishes, so the next paint rebuilds them from the image
                        // as it is now.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    thumbcache.remove(id);
                                    catmodecache.remove(id);
                                } catch (Exception e)
                                {

                                }
                            }
                        });

                        onDoubleClick();
                    }
                } catch (Exception e)
                {}
                
            }
        });
        // The label reflects showProperties at the time the menu is built. The menu is rebuilt
        // each time it opens, so the text is current on every opening.
        JMenuItem showp = new JMenuItem(showProperties ? ResImg.L_BROWSER_HIDE_PROPERTIES : ResImg.L_BROWSER_SHOW_PROPERTIES);
        showp.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // When properties are hidden, the dialog's position is saved in m_ManPopX and
                // m_ManPopY before it is disposed, and the reference is cleared. Showing
                // properties again only flips the flag here.
                showProperties=!showProperties;
                if (!showProperties)
                {
                    if(m_PropertiesDialog!= null)
                    {
                        m_ManPopX = m_PropertiesDialog.getLocation().x;
                        m_ManPopY = m_PropertiesDialog.getLocation().y;
                        m_PropertiesDialog.dispose();
                        m_PropertiesDialog=null;
                    }
                }
            }
        });
        
        // Both indices must be set before view or properties can act, because the view action
        // reads pics[currenteditcat].get(currentedit); with either at -1 the items stay visible
        // but disabled.
        if (currentedit >= 0 && currenteditcat >= 0)
        {
            viewi.setEnabled(true);
            showp.setEnabled(true);
        } else
        {
            viewi.setEnabled(false);
            showp.setEnabled(false);
        }
        // The view and properties items appear only when the menu was opened on an image and the
        // panel is not in mode 0; otherwise the menu starts with the default view submenu.
        if (onimage && mode != 0)
        {
            menu.add(viewi);
            menu.add(showp);
            menu.addSeparator();
        }
        menu.add(defview);
        menu.addSeparator();
        menu.add(options);
        menu.addSeparator();
        menu.add(showc);
        menu.addSeparator();
        menu.add(sort);
        menu.addSeparator();
        JMenuItem defaults = new JMenuItem(ResImg.L_BROWSER_RESET_TO_DEFAULTS);
        defaults.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                resetToDefaults();
            }
        });
        menu.add(defaults);
        
        // The menu is built again on every call, so each opening reflects the current parent and
        // panel state, and no listener outlives its menu.
        menu.show(invoker, x, y);
    }
    IRxApplication m_App;
    IImgOverviewListener m_ImgOverviewListener;
    ImgOverviewPanel2 m_Parent;
    /**
     * This list holds entries typed as Object. The DR branch casts them to CDecodedImage when
     * passing them to the imaging service.
     */
    ArrayList<Object> panImagesStacked = new ArrayList<Object>();

}
