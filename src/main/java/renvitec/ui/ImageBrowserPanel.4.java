package renvitec.ui;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;

import cyrerex.RomexisLookAndFeel;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageAttrib;

public class ImageBrowserPanel extends JPanel {	
	int mode = 0;
	Rectangle[] catrects = new Rectangle[5];
	Rectangle[][] imagerects = new Rectangle[5][];
	Hashtable<Integer, Rectangle> carouselrects;
	int[] catcurs = new int[5];
	int[] catcurspre = new int[5];
	int catcurscroll = -1;
	boolean[] hasmouse = new boolean[5];
	int thumbheight = 152;
	int thumbdesc = 36;
	int thumbedgedist = 20;
	Timer clicktimer;
	Timer fadetimer;
	Timer scrolltimer;
	Timer catscrolltimer;
	int currentcat = -1;
	int currentsel = -1;
	int currentedit = -1;
	int currenteditcat = -1;
	int m_AddCommentFadeCount = 0;
	int m_PopX;
	int m_PopY;
	boolean[] expandedcats = expandedcats1;
	boolean[] oncatheader = new boolean[5];
	int maxcats = 5;
	Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<>();
	Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<>();
	boolean showImageDate = true;
	boolean showSmallHeadings = false;
	boolean showUpdateDate = true;
	boolean showComment = true;
	boolean intramode = false;
	JScrollPane m_ImagePanelScroll;
	JPanel m_IntraNavigatorPanel;
	JPanel m_ScrollerContainer;
	JSlider m_SliderScale;
	IRxApplication m_App;
	IImgOverviewListener m_ImgOverviewListener;
	JLabel m_LabelCategory;
	JPanel m_IntraBorder;
	Dimension m_MinimumSize;
	AbstractButton m_ButtonGrid;
	ImgOverviewPanel2 m_Parent;

	Dimension largesize = null;
	JScrollBar m_CarouselScrollBar;
	BufferedImage scrb;

	boolean prerend = false;
	int curCarouselImage = 0;
	int prevCarouselImage = 0;
	double jello = 0.0;

	ArrayList<Object> panImagesStacked = new ArrayList<>();
	private ArrayList<Object> m_cbctImagesStacked = new ArrayList<>();

	public ImageBrowserPanel(IRxApplication app, IImgOverviewListener overviewListener,
			JPanel intraNavigator, JScrollPane scrollPane, JSlider slider,
			JLabel catTitle, JPanel intraBorder, Dimension minimumSize,
			AbstractButton buttonGrid, JPanel scrollerContainer, ImgOverviewPanel2 parent) {
		
		//build the gui
		this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));

		this.setAlignmentX(0.0f);
		this.setAlignmentY(0.0f);

		m_App = app;
		m_ImgOverviewListener = overviewListener;
		m_IntraNavigatorPanel = intraNavigator;
		m_ImagePanelScroll = scrollPane;
		m_SliderScale = slider;
		m_LabelCategory = catTitle;
		m_IntraBorder = intraBorder;
		m_MinimumSize = minimumSize;
		m_ButtonGrid = buttonGrid;
		m_ScrollerContainer = scrollerContainer;
		m_Parent = parent;
	
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				setToolTipText(null);
				if(mode==0)return;

        		// A non-null scrolltimer means a smooth scroll is still running, so wheel events
        		// are dropped until it finishes and clears itself.
        		if(scrolltimer!=null) return;				
				int r=mwe.getWheelRotation();
				if(mwe.isControlDown()) {
					// Ctrl+wheel zooms instead of scrolling: wheel up (negative rotation) raises
					// the scale slider by one step per notch.
					int val = m_SliderScale.getValue();
					val+=-r;
					m_SliderScale.setValue(val);
					return;
				} else {
					if(mode==4) {
						startScrollerThread(r);
						if(m_CarouselScrollBar!=null) {
							m_CarouselScrollBar.setValue(curCarouselImage);
						}
						return;
					}
				}
				// Snapping only runs for modes 1 to 3; mode 4 has already returned, so p keeps the
				// current view position.
				Point p=m_ImagePanelScroll.getViewport().getViewPosition();
				Point o=new Point(p);
				Dimension d=m_ImagePanelScroll.getViewport().getExtentSize();
				if(mode>=1) {
					//snap to the next (wheel down) or previous (wheel up)
					//category heading or thumbnail row/column, then clamp
					//to the scrollable area below.
					outerloop:
					for(int i=0; i<maxcats; ++i) {
						if(imagerects[i]==null) continue;
						if(!intramode && mode>=2 && i!=currentcat) continue;
						if(mode==1 || intramode) {

						// The category heading sits above its first thumbnail row, 40 px above it
						// with small headings and 100 px above it otherwise.
						int catedge=imagerects[i][0].y-(showSmallHeadings ? 40 : 100);
						// On wheel down the first edge below the current position wins and the
						// loop stops there. On wheel up the loop keeps overwriting p with every
						// edge above the original position o, so the last such edge is the one
						// used.
						if(r>0) {	
							if(catedge>p.y) {
								p.y=catedge;
								break;
							}
						} else {
							if(catedge<o.y) {
								p.y=catedge;
							}
						}
						}
						// Collapsed categories in mode 1, and in intra mode 2, add no thumbnail
						// edges; only their heading can be a snap target.
						boolean expanded=true;
						if(mode==1 || (mode==2&&intramode)) {
							expanded=expandedcats[i];
						}
						if(!expanded) continue;
						for(Rectangle rec : imagerects[i]) {
							// Mode 3 lays thumbnails out horizontally, so it snaps on x; the other
							// modes snap on y.
							if(mode==3) {
								if(r>0) {
									if(rec.x-thumbedgedist>p.x) {
										p.x=rec.x-thumbedgedist;
										break outerloop;
									}
								} else {
									if(rec.x-thumbedgedist<o.x) {
										p.x=rec.x-thumbedgedist;
									}
								}
							} else {
								if(r>0) {
									if(rec.y-thumbedgedist>p.y) {
										p.y=rec.y-thumbedgedist;
										break outerloop;
									}
								} else {
									if(rec.y-thumbedgedist<o.y) {
										p.y=rec.y-thumbedgedist;
									}									
								}
							}
						}
					}
				}
				// The target is clamped to the scrollable range 0..(content size - viewport size).
				// This relies on largesize having been set by layout before any wheel event
				// arrives.
				if(p.y<0) p.y=0;
				if(p.y>largesize.height-d.height) p.y=largesize.height-d.height;
				if(p.x<0) p.x=0;
				if(p.x>largesize.width-d.width) p.x=largesize.width-d.width;				
				final Point from=new Point(o);
				final Point to=new Point(p);
				// This animates the scroll over 10 ticks of 10 ms. Each tick moves to from +
				// jello/10 * (to - from). For example, from y=0 to y=200 it visits 20, 40, ...
				// 200. The short sleeps at steps 8 and 9 slow the final approach.
				scrolltimer=new Timer(10, new ActionListener() {
					double jello=1.0;
					public void actionPerformed(ActionEvent ae) {
						int newx=(int) (((10-jello)*from.x+jello*to.x)/10.0);
						int newy=(int) (((10-jello)*from.y+jello*to.y)/10.0);
						m_ImagePanelScroll.getViewport().setViewPosition(new Point(newx,newy));
						jello+=1.0;
						if(jello==8) try{ Thread.sleep(10L); } catch(InterruptedException ex) {}
						if(jello==9) try{ Thread.sleep(20L); } catch(InterruptedException ex) {}
						// The timer stops after the tick with jello 10 has placed the view exactly
						// on the target.
						if(jello<=10) return;
						scrolltimer.stop();
						scrolltimer=null;
					}					
				});
				scrolltimer.start();
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent me) {
				ArrayList<CDecodedImage>[] pics = getPics();
		    	if(mode==0) {
		    		if(catrects==null) return;
	    			for(int i=0;i<maxcats;++i) {
	    				if(catrects[i]!=null) {
	    					if(catrects[i].contains(me.getPoint())) {
	    						// The mouse x inside the strip is mapped to an image index by
	    						// rounding. For example, with a width of 200, 5 images and an
	    						// offset of 100: 0.5*4+0.5 = 2.5, which gives index 2. The index
	    						// is then clamped to 0..size-1.
	    						int off=me.getPoint().x-catrects[i].x;
	    						double ratio=(double)off/(double)catrects[i].width;
	    						int newcur = (int) ((ratio*(pics[i].size()-1))+0.5);
	    						if(newcur>=pics[i].size()) newcur=pics[i].size()-1;
	    						if(newcur<0) newcur=0;
	    						// State only changes when the hovered index moves or the mouse has
	    						// just entered this strip.
	    						if(newcur!=catcurs[i] || !hasmouse[i]) {
	    		        			catcurspre[i]=catcurs[i];
	    		        			catcurs[i]=newcur;
	    		        			// catcurscroll runs from 0 to 9 to animate the slide from
	    		        			// catcurspre to catcurs over 10 ticks of 20 ms. A value of -1
	    		        			// means no slide is in progress.
	    		        			catcurscroll=0;
	    		        			if(hasmouse[i]) {
	    			        			//scroll left to right.
	    			        			if(catscrolltimer!=null)catscrolltimer.stop();
	    			        			catscrolltimer=new Timer(20, new ActionListener() {
	    			            			public void actionPerformed(ActionEvent ae) {
	    			            				catcurscroll++;
	    			            				if(catcurscroll>=10) {				
	    			            					catcurscroll=-1;
	    			            					catscrolltimer.stop();
	    			            					catscrolltimer=null;
	    			            				}
	    			            				repaint();
	    			            			}
	    					    		});
	    					    		catscrolltimer.start();	    		        			
	    		        			} else {
	    		        				if(catscrolltimer!=null) {
	    		        					catcurscroll=-1;
	    		        					catscrolltimer.stop();
	    		        					catscrolltimer=null;
	    		        				}
	    		        				catcurspre[i]=newcur;
	    		        			}
		    		        		repaint();
	    						}
	    		        		hasmouse[i]=true;
	    					} else {
	    						//turned off.
	    						if(hasmouse[i]) repaint();
	    						hasmouse[i]=false;
	    					}
	    				}
	    			}
		    	} else { //other modes
		    		int sel=-1;
		    		int cat=-1;
					if(mode==4) {
    					sel=curCarouselImage;
    					cat=currentcat;
					} else {
					outerloop:
	    			for(int i=0; i<maxcats; ++i) {
	    				if(!intramode && mode>=2 && i!=currentcat) continue;
	    				if(imagerects[i]==null) continue;
	    				Rectangle catrec=null;
	    				if(showSmallHeadings) {
					    	// This is the hit area of the category header icon. Its geometry must
					    	// match where the heading is painted for each heading size.
					    	catrec=new Rectangle(12, imagerects[i][0].y-50+10+2, 56, 26);
	    				} else {
					    	catrec=new Rectangle(18, imagerects[i][0].y-100+10+2, 56, 56);	    					
	    				}
		    				if(catrec.contains(me.getPoint())) {
			    				oncatheader[i]=true;
			    			} else {
			    				oncatheader[i]=false;
			    			}
	    				if((mode==1 || (mode==2&&intramode))&&!expandedcats[i]) continue;
	    				int c=0;
	    				for(Rectangle rec : imagerects[i]) {
	    					Rectangle test=new Rectangle(rec);
	    					// The hover area includes the description text below the thumbnail,
	    					// thumbdesc pixels high.
	    					test.height+=thumbdesc;
	    					if(test.contains(me.getPoint())) {
	    						//mouse on!
	    						sel=c;cat=i;
	    						break outerloop;
	    					}
	    					c++;
	    				}
	    			}
					}
	    			// When the mouse is over no valid image, any running comment fade is reset and
	    			// stopped.
	    			if(pics==null || cat<0 || cat>=pics.length || pics[cat]==null || sel<0 || sel>=pics[cat].size()) {
						//no need to edit:  just cancel any fade and reset timer.
	    				//repaint to get rid of "still" text
	    				if(fadetimer!=null) {
	    					m_AddCommentFadeCount=0;
	    					fadetimer.stop();
	    				}
    					repaint();
	    			} else {
	    				//not already editing this one; reset edit stuff
	    				if(currentedit!=sel || currenteditcat!=cat) {
	    					//stop any fade in progress
	    					if(fadetimer!=null) fadetimer.stop();
	    					//setup new edit
		    				currentedit=sel;
		    				m_AddCommentFadeCount=0;
		    				currenteditcat=cat;
		    				//setup new fade timer for text
		    			    fadetimer=new Timer(50, new ActionListener() {
		    			    	public void actionPerformed(ActionEvent ae) {
		    			    		m_AddCommentFadeCount++;
		    			    		repaint();
		    			    		if(m_AddCommentFadeCount>10) {
		    			    			if(fadetimer!=null) fadetimer.stop();
		    			    			fadetimer=null;
		    			    		}
		    			    	}
		    			    });
		    			    fadetimer.setRepeats(true);
		    			    fadetimer.start();		    				
	    				}
	    				setPropertiesWindow(sel, cat);
	    			}
		    	}
			}
			public void mouseDragged(MouseEvent me) {				
			}
		});

		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent me) {
				// Which mouse event is the popup trigger differs by platform, so pressed, released
				// and clicked all check for it.
				if(me.isPopupTrigger()) {
					me.consume();
					showBrowserOptions(ImageBrowserPanel.this, me.getX(), me.getY(), true);
					return;
				}
				if(SwingUtilities.isRightMouseButton(me)) return;
		    	if(mode==0) {
		    		if(me.getClickCount()==2) {
		    			// A double click cancels the single-click timer that would otherwise
		    			// switch to category view.
		    			if(clicktimer!=null) clicktimer.stop(); //cancel the pending single-click action
		    			//double click.  see if we are hovering over an image.
		    			//only one will have mouse since hover sets catcurs.
		    			int sel=-1;
		    			for(int i=0; i<maxcats;++i) {
		    				if(hasmouse[i]) {
		    					sel=i;
		    					break;
		    				}
		    			}
		    			//hovering over a thumbnail in sel.  get the
		    			//image we are hovering over at current position
		    			//in that category:
		    			if(sel>=0 && catcurs!=null && sel<catcurs.length) {
		    				ArrayList<CDecodedImage>[] pics = getPics();
		    				if(sel<pics.length && sel < catcurs.length && catcurs[sel]<pics[sel].size()) {
		    					CDecodedImage cdimage=(CDecodedImage)pics[sel].get(catcurs[sel]);
		    					if(m_ImgOverviewListener!=null && cdimage!=null) {
									// Image type 1 goes to the pan stack and type 5 to the CBCT
									// stack. All other types are passed to the listener directly.
									if(cdimage.getImageType()==1) {
		    							doubleClickImageStack(panImagesStacked, catcurs[sel], cdimage);
									} else if (cdimage.getImageType()==5) {
		    		    				doubleClickImageStack(m_cbctImagesStacked, catcurs[sel], cdimage);
		    						} else {
		    	    			    	m_ImgOverviewListener.imageDblClicked(cdimage);
		    						}
		    			    		onDoubleClick();
		    					}
		    				}
		    			}
		    		}
		    		if(me.getClickCount()==1) {
		    			int sel=-1;
		    			for(int i=0; i<maxcats;++i) {
		    				if(hasmouse[i]) {
		    					sel=i;
		    					break;
		    				}
		    			}
	    				if(sel>=0) {
	    		    		//go from normal to category view
	    					currentcat=sel;

    					    // The single-click action is delayed by the system double-click
    					    // interval, so that a following double click can cancel it.
    					    Integer timerinterval=(Integer) Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    					    clicktimer=new Timer(timerinterval, new ActionListener() {
		    			    	public void actionPerformed(ActionEvent ae) {
	        						m_ButtonGrid.setSelected(true);
	            					//select the category button and switch to category view
	            					m_Parent.setCategoryButtonSelected(currentcat);
		    			    		setMode(2);
		    			    	}
		    			    });
    					    clicktimer.setRepeats(false);
    					    clicktimer.start();
	    				}
		    			return;
		    		}
		    	} else {
					System.out.println("MAXCATS:"+maxcats+":CURRENTCAT:"+currentcat);
		    		if(imagerects==null || currentcat<0) {
		    			return;
		    		}
    				ArrayList<CDecodedImage>[] pics = getPics();
		    		if(me.getClickCount()==2) {
		    			if(mode==4) currentsel=curCarouselImage;
		    			if(currentsel>=0 && currentsel<pics[currentcat].size()) {
	    					CDecodedImage cdimage=(CDecodedImage)pics[currentcat].get(currentsel);
	    					final Integer id=new Integer(cdimage.getImageID());
	    					if(m_ImgOverviewListener!=null && cdimage!=null) {
								if(cdimage.getImageType()==1) {
	    							doubleClickImageStack(panImagesStacked, currentedit, cdimage);
								} else if(cdimage.getImageType()==5) {
	    		    				doubleClickImageStack(m_cbctImagesStacked, currentedit, cdimage);
	    						} else {
	    					    	m_ImgOverviewListener.imageDblClicked(cdimage);
	    						}
	    			    		onDoubleClick();
	    			    		// The cached thumbnails for this image are dropped after the
	    			    		// double click has been handled, so they are rebuilt on the next
	    			    		// paint.
	    			    		SwingUtilities.invokeLater(new Runnable() {
	    			    			public void run() {
	    			    				try {
	    			    					thumbcache.remove(id); //force reload
	    			    					catmodecache.remove(id); //force reload
	    			    				} catch (Exception ex) {}
	    			    			}
	    			    		});
				    		}
	    			    }
		    		}
		    		if(me.getClickCount()==1) {
	    				int sel=-1;
	    				int lowsel=-1;
	    				Rectangle lowrec=null;
	    				int cat=-1;
	    				int lowrecheight=0;
	    				// This is the height of the clickable comment strip under a thumbnail.
	    				// With thumbdesc = 36 it is 36 when both comment and a date are shown, 18
	    				// when only one of them is shown, and 0 when neither is shown.
	    				if(showComment) {
		    				if(showImageDate || showUpdateDate) lowrecheight+=thumbdesc;
		    				if(!showImageDate && !showUpdateDate) lowrecheight+=thumbdesc/2;
	    				}
	    				if(!showComment) {
		    				if(showImageDate || showUpdateDate) lowrecheight+=thumbdesc/2;	    					
	    				}
	    				int expandedcat=-1;
		    			if(mode!=4) {

		    				System.out.println("mode:"+mode+":intramode:"+intramode+":currentcat:"+currentcat+":maxcats:"+maxcats);
			    			outerloop:
		    				for(int i=0; i<maxcats; ++i) {
		    					if(!intramode && mode>=2 && i!=currentcat) continue;
		    					if(imagerects[i]==null) continue;
		    					int c=0;
		    	    			Rectangle catrec=null;
		    					if(showSmallHeadings) {
		    						catrec=new Rectangle(12, imagerects[i][0].y-50+10+2, 56, 26);
			    				} else {
			    					catrec=new Rectangle(18, imagerects[i][0].y-100+10+2, 56, 56);	    					
			    				}	    					
	    		    				if(catrec.contains(me.getPoint())) {
	    		    					expandedcat=i;
	    		    				}
	    	    				boolean expanded=true;
	    	    				if(mode==1 || (mode==2&&intramode)) {
	    	    					expanded=expandedcats[i];
	    	    				}
	    	    				if(!expanded) continue;
		    					for(Rectangle rec : imagerects[i]) {
		    						lowrec=new Rectangle(rec.x, rec.y+rec.height, rec.width, lowrecheight);
		    						if(rec.contains(me.getPoint())) {
		    							sel=c;cat=i;
		    							break outerloop;
		    						}
		    						if(lowrec.contains(me.getPoint())) {
		    							lowsel=c;cat=i;
		    							break outerloop;
		    						}
		    						c++;
		    					}
		    				}
		    				// A click on a category header toggles its expanded state.
		    				// setMode(mode) then rebuilds the layout with the same mode.
		    				if(expandedcat>=0) {
		    					expandedcats[expandedcat]=!expandedcats[expandedcat];
			    				setMode(mode);
		    				}
		    			} else {
		    				//presentation mode
		    				//find the image under the mouse.  change position if
		    				//click is over a secondary image.
		    				if(carouselrects!=null) {
					    		outerloop:
					    		for(Integer reci : carouselrects.keySet()) {
					    			if(reci==null) continue;
									Rectangle rec=(Rectangle)carouselrects.get(reci);
				    				if(rec!=null && rec.contains(me.getPoint())) {
				    					//swap if reci isn't centre.
				    					final int ci=reci;
				    					// For a click on a side image, the current index is set to
				    					// the neighbour of ci on the side of the old centre, and
				    					// the scroll bar is set to ci. startScrollerThread then
				    					// animates in direction r.
				    					if(curCarouselImage!=ci) {
				    						int r=0;
				    						if(curCarouselImage>ci) {
				    							r=-1;
				    							curCarouselImage=ci+1;
				    							prevCarouselImage=ci+2;				    									    							
				    						} else {
				    							r=1;
				    							curCarouselImage=ci-1;
				    							prevCarouselImage=ci-2;
				    						}
			        						if(m_CarouselScrollBar!=null) {
			        							m_CarouselScrollBar.setValue(ci);
			        						}
				    						startScrollerThread(r);
				    						return; //done
				    					}
				    				}
					    			int lowrecheight2=lowrecheight;
    								lowrec=new Rectangle(rec.x,rec.y+thumbheight+3+6,rec.width,lowrecheight2);
				    				if(lowrec.contains(me.getPoint())) {
				    					lowsel=reci;
				    					cat=currentcat;
		    							break outerloop;
				    				}
					    		}
		    				}
		    				// In presentation mode, a click that is not on a comment strip selects
		    				// the centre image.
		    				if(lowsel<0) {
		    					sel=curCarouselImage;
		    				}
		    				cat=currentcat;
		    			}
		    			// A single click toggles the selection of the image and makes it the
		    			// cursor of its category.
		    			if(sel>=0 && pics!=null && pics[cat]!=null && sel < pics[cat].size()) {
		    				//single click.  toggle selection on/off.
		    				currentsel=sel;
		    				CDecodedImage cdimage=(CDecodedImage)pics[cat].get(currentsel);
		    				cdimage.toggleSelection();
		    				catcurs[cat]=sel;
		    				currentcat=cat;	      				
		    				m_ImgOverviewListener.selectionChanged();
		    				repaint();
		    				// Presentation mode re-renders through setMode so the selection state
		    				// is shown.
		    				if(mode==4) setMode(mode);
		    			}
		    			//comment place.  set up the little popup
		    			if(lowsel<0) return;
		    			if(!showComment) return;
		    			final Rectangle r=new Rectangle(lowrec);
		    			final int l=lowsel;
		    			final int fcat=cat;
		    			//popup with a text field for editing the comment
		    	        SwingUtilities.invokeLater(new Runnable() {
		    	        	public void run() {
		    	        		CDecodedImage cdimage=(CDecodedImage)pics[fcat].get(l);
		    	        		final JPopupMenu pop=new JPopupMenu();
		    	        		pop.setLayout(new BoxLayout(pop, BoxLayout.X_AXIS));
		    	        		pop.setBorderPainted(false);
		    	        		final JTextField jt=new JTextField(cdimage.getCImage().getStringAttrib(2));
		    	        		jt.setBorder(null);
		    	        		jt.setFont(cyrerex.RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		    	        		jt.setHorizontalAlignment(JTextField.CENTER);
		    	        		pop.add(jt);
		    	        		jt.addPropertyChangeListener(new PropertyChangeListener() {
										public void propertyChange(PropertyChangeEvent ce) {
											// Edits are only stored while the popup is showing.
											// Otherwise the focus is requested again and nothing
											// is saved.
											if(pop.isShowing()) {
												System.out.println("P:"+ce.getPropertyName()+":"+ce.getNewValue());
											} else {
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														jt.requestFocus(true);
													}
												});
												return;
											}
											String t=jt.getText(); //get text
											// Whitespace-only text is treated as no comment
											// (null).
											if(t.trim().length()<1) t=null; //trim it and check for null
											ImageAttrib olda=cdimage.getCImage().getAttrib(2);
											String oldsval=(olda==null || olda.getStringValue()==null ? null : new String(olda.getStringValue()));
											System.out.println("OLDSVAL:"+oldsval);
											//take the local copy
											if(olda!=null) {
												olda=new ImageAttrib(olda);
												if(olda.getStringValue()!=null) olda.setStringValue(new String(olda.getStringValue()));
											}
											// A missing attribute, or one with an ID below 1, is
											// inserted as a new comment. A null text needs no
											// insert.
											if(olda==null || olda.getAttribID()<1) {
												System.out.println("ImageBrowserPanel:insert new comment attrib:"+t);
												olda=null;
												ImageAttrib ia=new ImageAttrib();
												ia.setAttribType(2);
												ia.setImageID(cdimage.getCImage().getImageID());
												if(t==null) {
													System.out.println("ImageBrowserPanel:no need to insert new null attrib:"+t);
													repaint();
													return; //done
												}
												ia.setStringValue(t);
												ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
												try {
													ImageAttrib inserted=m_App.getImagingProxy().updateImageAttrib(olda, ia);
													cdimage.getCImage().replaceAttribute(inserted);
												} catch (Exception ex) {
													System.out.println("ImageBrowserPanel:error updating comment attrib");
													ex.printStackTrace(System.out);
												}
											} else {
												System.out.println("ImageBrowserPanel:update comment attrib:"+t);
												ImageAttrib ia=new ImageAttrib(olda);
												// An unchanged comment is not sent again.
												if(oldsval!=null && oldsval.equals(t)) {
													System.out.println("ImageBrowserPanel:no need to update duplicate attrib:"+t);
													repaint();
													return; //no need.
												}
												ia.setStringValue(t);
												ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
												try {
													ImageAttrib inserted=m_App.getImagingProxy().updateImageAttrib(olda, ia);
													cdimage.getCImage().replaceAttribute(inserted);
												} catch (Exception ex) {
													System.out.println("ImageBrowserPanel:error updating comment attrib");
													ex.printStackTrace(System.out);
												}
											}
											// The in-memory comment is set to t even when the
											// proxy call above threw.
											cdimage.getCImage().replaceAttribute(2,t);
											if(mode==4) {
												//re-render the presentation buffer
												Graphics g=scrb.getGraphics();
												g.setClip(0,0,(int)largesize.getWidth(),(int)largesize.getHeight());
												prerend=true;
												paint(g);
												prerend=false;
												g.dispose();
											}
					    					repaint();
										}		    	        			
		    	        		});
		    	        		jt.requestFocus();
		    	        		jt.addActionListener(new ActionListener() {
		    	        			public void actionPerformed(ActionEvent ae) {
		    	        				pop.setVisible(false);
		    	        			}
		    	        		});
		    	        		jt.addKeyListener(new KeyAdapter() {
		    	        			@Override
		    	        			public void keyPressed(KeyEvent ke) {
		    	        				// Escape restores the stored comment and closes the popup
		    	        				// without going through the save path.
		    	        				if(ke.getKeyCode()==KeyEvent.VK_ESCAPE) {
		    	        					jt.setText(cdimage.getCImage().getStringAttrib(2));
		    	        					pop.setVisible(false);
		    	        					repaint();
		    	        				}
		    	        			}
		    	        		});
		    	        		//make the popup right size.
		    	        		//the popups position on screen
		    	        		m_PopX=r.x+1;
		    	        		m_PopY=r.y+r.height-jt.getPreferredSize().height+1;
		    	        		//size of popup contents
		    	        		r.height=jt.getPreferredSize().height;
		    	        		if(mode==4) r.width-=13;
		    	        		final Dimension jtd=new Dimension(r.width,r.height);
		    	        		jt.setMinimumSize(jtd);
		    	        		jt.setPreferredSize(jtd);
		    	        		jt.setMaximumSize(jtd);
		    	        		jt.setSize(jtd);
				    	        pop.show(ImageBrowserPanel.this, m_PopX+(mode==4 ? 6 : 0), m_PopY);
		    	        	}
		    	        });
		    		}
		    	}
			}
			@Override
			public void mouseExited(MouseEvent me) {				
			}
			@Override
			public void mouseEntered(MouseEvent me) {				
			}
			@Override
			public void mouseReleased(MouseEvent me) {
				if(me.isPopupTrigger()) {
					me.consume();
					showBrowserOptions(ImageBrowserPanel.this, me.getX(), me.getY(), true);
					return;
				}
			}
			@Override
			public void mousePressed(MouseEvent me) {
				if(me.isPopupTrigger()) {
					me.consume();
					showBrowserOptions(ImageBrowserPanel.this, me.getX(), me.getY(), true);
					return;
				}
			}
		});
	}

}
