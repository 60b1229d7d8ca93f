package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.uikit.RxDialog;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CTemplate;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage{
                
                private Frame 								m_Owner;
                private IDentalRecordServices 				m_DentalRecordServices;
                private Device				 						m_ClientWS;
                private CLocalSettings 						m_CLocalSettings;
                private IImagingProxy       					m_ImagingProxy; 
                private IBaseProxy       						m_BaseProxy;
                private IntraNavigatorState 						m_IntraNavigatorState;
                private IRxApplication 							m_App;
                private ImgOverviewPanel2 						m_OverviewPopup;
                private ImgContext 							m_ImgContext;
                private MainImageFrame 						m_MainImageFrame;
                private XRayModule 							m_Module;
                private CPatient 								m_CPatient;
                private CUser 									m_CUser;
                private AbstractButton 						m_ButtonShowOverview;
                
                protected double 								m_PageWidth  = 297; // DIN A4 landscape;
                protected double 								m_PageHeight = 210;
                private int 									m_PageSize = 2;
                private int 									m_Orientation = 1;
                protected double 								m_TopMargin    = 10, 
                												m_BottomMargin = 10, 
                												m_LeftMargin   = 10, 
                												m_RightMargin  = 10;
                protected double 								m_HeaderHeight = 25.4;
                protected double 								m_FooterHeight = 25.4;
                
                protected boolean 								m_ShowHeader = true;
                protected boolean 								m_ShowFooter = true;
                
                
                private boolean 								m_EditableHeader = false;
                private boolean 								m_EditableFooter = false;
                
                protected boolean 								m_DICOMMode;
                
                protected LinkedList<LayoutObject>	 	m_Layout = new LinkedList<LayoutObject>();
                
                JPanel 												m_PagesPanel;
                protected EditorPane 							editorPane;
                
                public LayoutObject header1, header2, header3;
                public LayoutObject footer1, footer2, footer3;
                private STLSplitter 								m_STLSplitter;
                
                public ImgPrintEditor(Frame owner, Component source, Device clientWorkstation, IBaseProxy baseProxy, 
                					IImagingProxy imagingProxy, IDentalRecordServices dentalRecordServices, CLocalSettings clocalSettings,  
                					boolean DICOMmode, IRxApplication app, IntraNavigatorState intrastate, 
                					ImgContext imgcontext, MainImageFrame mainimageframe, XRayModule module, 
                					CPatient cpatient, CUser cuser, final LinkedList<CDecodedImage> cdimages, STLSplitter stlSplitter){
                    super(owner, ResImg.L_PRINT_EDITOR, true, false);
                    
                    m_Owner = owner;
                    m_Module = module;
                    m_ClientWS = clientWorkstation;
                                      
                    m_BaseProxy = baseProxy;
                    m_ImagingProxy = imagingProxy;
                    m_DentalRecordServices = dentalRecordServices;
                    m_CLocalSettings = clocalSettings;
                    m_DICOMMode = DICOMmode;
                    
                    m_App = app;
                    m_IntraNavigatorState = intrastate;
                    m_ImgContext = imgcontext;
                    m_MainImageFrame = mainimageframe;
                    
                    
                    m_CPatient = cpatient;
                    m_CUser = cuser;
                    m_STLSplitter = stlSplitter;
                    // DICOM mode uses a 10x14 inch page (254 x 355.6 mm), 10 mm header and footer,
                    // and no footer. Otherwise it uses A4 landscape with 25.4 mm header and
                    // footer. resetHeader and resetFooter set these heights again.
                    if (m_DICOMMode) {
                    		m_PageWidth  = 254; // 10*25.4 10 inches
            	    		  m_PageHeight = 355.6; // 14*25.4
            	    		  m_PageSize = 2;
                    		m_Orientation = 1;
                    	m_TopMargin = m_BottomMargin = m_LeftMargin = m_RightMargin = 10;
                    	m_HeaderHeight = 10;
                    	m_FooterHeight = 10;
                    	
                    	m_ShowFooter = false;
                    	m_ShowHeader = true;
                  } else {
                  	  m_PageWidth  = 297; // A4 DIN landscape
        	    		  m_PageHeight = 210;
        	    		  m_PageSize = 2;
        	    		  m_Orientation = 1;
                  	m_TopMargin = m_BottomMargin = m_LeftMargin = m_RightMargin = 10;
                  m_HeaderHeight = 25.4;
                  m_FooterHeight = 25.4;
                  
                  m_ShowFooter = true;
                  m_ShowHeader = true;
                  }
                    
                    
                   // The overview may stretch to 2000 wide and prefers 1000 wide. Its height is
                   // fixed at its minimum size in both cases.
                   m_OverviewPopup = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, true, true){
                        public Dimension getMaximumSize(){
                            Dimension d = new Dimension(m_MinimumSize);
                            d.width = 2000;
                            return d;
                        }
                        public Dimension getPreferredSize(){
                            Dimension d = new Dimension(m_MinimumSize);
                            d.width = 1000;
                            return d;
                        }
                    };
                    
                    m_OverviewPopup.clearImages();
                    
                    createGUI();
                    
                    // The dialog opens at the owner frame's size, centred on it.
                    Dimension scrd = m_Owner.getSize();
                    Rectangle bounds = new Rectangle(0,0,scrd.width, scrd.height);
                    setSize(scrd);
                    setLocationRelativeTo(owner);
                    setResizable(true);
                    
                    // The overview is filled only when the context already has its images loaded.
                    if ((m_ImgContext != null) && (m_ImgContext.imagesLoaded())) {
            	    				m_OverviewPopup.setImages(m_ImgContext, true);
                       
                    }
                    
                    // Images passed in directly are cascaded 30 units apart diagonally. Each one
                    // starts uncropped, with the crop equal to the full image. checkPosition runs
                    // against the objects already placed, before the new one is added.
                    if ((cdimages != null) && (!cdimages.isEmpty())) {
                    	int inc = 0;
                    	for (CDecodedImage cdi : cdimages) {
                    		LayoutObject lo = new LayoutObject(cdi, this);
                    		lo.m_X+=inc;
                    		lo.m_Y+=inc;
                    		lo.m_CropRec = new Rectangle2D.Double(0,0,cdi.getWidth(),cdi.getHeight());
                    		lo.checkPosition(m_Layout);
                    		m_Layout.add(lo);
                    		inc+=30;
                    	}
                    	m_OverviewPopup.setVisible(false);
                    	m_ButtonShowOverview.setSelected(false);
                    } else if (m_MainImageFrame.getImageList().isEmpty()) {
                    	m_OverviewPopup.setVisible(true);
                    	m_ButtonShowOverview.setSelected(true);
                    } else {
                    	m_OverviewPopup.setVisible(false);
                    	m_ButtonShowOverview.setSelected(false);
                    	
                    	Dimension dim = m_MainImageFrame.m_ImagePanel.getSize();
                    	// Ratio of the printable area's aspect to the image panel's aspect. For
                    	// example, on A4 landscape the area is (297-10-10)/(210-25.4-25.4) =
                    	// 277/159.2, about 1.74. With an 800x600 panel that gives 1.74*0.75, about
                    	// 1.30.
                    	double aspectRatio = ((m_PageWidth-m_LeftMargin-m_RightMargin)/(m_PageHeight-m_FooterHeight-m_HeaderHeight)) * (((double)dim.height)/((double)dim.width));
                    	
                    	
                    	// if in Study mode, take default study aspect ratio
                    	if (m_MainImageFrame.isInStudyMode()) aspectRatio = CTemplate.getDefaultAspectRatio();
                    	
                    	
                    	LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
              			
                           // Null entries in the frame's image list are skipped, so the type count
                           // below sees only real images.
                           for (CDecodedImage cdimage : m_MainImageFrame.getImageList()) {
                                  if (cdimage != null) {
                                  	images.add(cdimage);
                                  }
                              }

                           
							int numImageTypes = CDecodedImage.getNumImageTypes(images);
                    	
                          	double maxPixelSize = m_MainImageFrame.getMaxPixelSize_mm();
		                          	// With more than one image type there is no single pixel size
		                          	// to print at, so -1 is passed instead.
		                          	if (numImageTypes > 1) {
		                          		 maxPixelSize = -1;
                           }
                    	
                    	
                    	boolean hidden = false;
                    	ImageControl maximized = null;
                    	// If any control is hidden, the frame is showing a single image. maximized
                    	// ends as the last control that is showing, and only that image is placed,
                    	// as if double-clicked. With no control showing, nothing is placed.
                    	for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
                    		if (!ctrl.isShowing()) {
                    			hidden = true;
                    		} else {
                    			maximized = ctrl;
                    		}
                    	}
                    	
                    	if (!hidden) {
				    					arrangeFrame(aspectRatio, maxPixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
                    	} else {
                    		if (maximized != null) imageDblClicked(maximized.getImageView().getViewImage());
                    	}
                    }
                   
                    resetHeader();
                    resetFooter();
                    resizeHeaderAndFooter();
                    // Six of the layout objects are always the three headers and three footers
                    // added just above, so subtracting 6 leaves the number of image objects.
                    System.out.println("ImgPrintEditor:incoming images:"+(m_Layout.size()-6));
                    
                    readLayouts();
                    
                    // Background poller that refreshes the page thumbnail after layout edits. It
                    // compares m_Layout against a cloned snapshot every 2 seconds and hands the
                    // actual refresh to updateWaiter. It runs at minimum priority and stops only
                    // when interrupted.
                    thumbUpdater = new Thread(new Runnable(){
                        public void run() {
                            try {
                                
                                while (true){
					                    // While the pages panel is hidden, nothing is compared or
					                    // snapshotted. Edits made meanwhile are detected on the
					                    // first pass after it becomes visible.
					                    if (m_PagesPanel.isShowing()==false) {
					                        Thread.sleep(2000);
					                        continue;
					                    }
					                    
					                    // The first visible pass only records a baseline. Because
					                    // the snapshot now equals the layout, no refresh is
					                    // triggered.
					                    if (lastlist == null) {
					                    	lastlist = new LinkedList<LayoutObject>();
					                    	// The snapshot holds clones, so later in-place edits
					                    	// to m_Layout objects still show up as differences.
					                    	for (LayoutObject lo : m_Layout) lastlist.add((LayoutObject) lo.clone());
					                    }
					                    
					                    boolean diff = checkForLayoutChanges();
					                    
					                    if (diff) {
					                    	// Changes made during a drop or after a cancel are
					                    	// absorbed into the snapshot rather than triggering a
					                    	// refresh. Any pending waiter is interrupted and
					                    	// discarded.
					                    	if ((editorPane.m_Dropping) || (cancelUpdateFlag)) {
					                    		if (updateWaiter != null) updateWaiter.interrupt();
					                    		updateWaiter = null;
					                    		diff = false;
					                    		lastlist = new LinkedList<LayoutObject>();
						                    	for (LayoutObject lo : m_Layout) lastlist.add((LayoutObject) lo.clone());
					                    	}
					                    	
					                    }
					                    
					                    // Each new change replaces the snapshot and sets
					                    // waitingToUpdateFlag. That keeps an existing waiter
					                    // sleeping, so a burst of edits leads to one refresh.
					                    if (diff) {
					                    	lastlist = new LinkedList<LayoutObject>();
					                    	for (LayoutObject lo : m_Layout) lastlist.add((LayoutObject) lo.clone());
					                    
					                    	waitingToUpdateFlag = true;			                 
						                    // Only one waiter exists at a time. It clears the
						                    // field itself when it finishes or is cancelled, which
						                    // lets the next change start a new one.
						                    if (updateWaiter == null) {
						                    	updateWaiter = new Thread(new Runnable(){
						                    		public void run() {
						                              try {
						            			            		boolean go = false;
						    			                    // The waiter proceeds only after the poller has seen
						    			                    // a full 2-second cycle without changes, which
						    			                    // clears waitingToUpdateFlag at line 300. The
						    			                    // refresh therefore lags the last edit by about 2 to
						    			                    // 3 seconds.
						    			                    while (!go) {
						    			                    	if (cancelUpdateFlag) {
						    			                    		updateWaiter = null;
					                    									return;
						    			                    	}
						                                if (waitingToUpdateFlag) Thread.sleep(1000);
						                                else go = true;
						                            }
							                          
						                            try {
						                                updateCurrentThumbnail();
						                            } catch (Exception exx) {
						                                exx.printStackTrace(System.out);
						                                // If the refresh throws, the painting flag is reset
						                                // so the editor pane does not stay marked as
						                                // painting.
						                                if (editorPane.m_Painting) editorPane.m_Painting = false;
						                     			}
						                            
						                            // This runs after both success and a caught refresh
						                            // failure, so a failed refresh does not block later
						                            // ones.
						                            updateWaiter = null;
					                    			} catch (Exception ex) {
					                        		System.out.println("ImgPrintEditor:updateWaiter:interrupted:"+ex);
					                        	}
					                    		}
					                    	});
					                    	updateWaiter.setPriority(Thread.MIN_PRIORITY);
					                    	updateWaiter.start();     
						                    }      
					                    	
						                } else {
						                	// A cycle with no change is what releases a waiting
						                	// updateWaiter.
						                	waitingToUpdateFlag = false;
						                }
						                Thread.sleep(2000);
                                }
                            } catch (Exception e){
                            	if (e instanceof InterruptedException) {
                            		System.out.println("ImgPrintEditor:thumbUpdater:interrupted:"+e);
                            	} else {
                            		e.printStackTrace(System.out);
                            	}
                            }
                        }
                    });
                    thumbUpdater.setPriority(Thread.MIN_PRIORITY);
                    thumbUpdater.start();
                    
                    // PAGE_UP and PAGE_DOWN flip pages while this dialog is showing, and the event
                    // is consumed. The dispatcher is global, so it unregisters itself on the first
                    // key press seen while the dialog is not showing.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                    	    new KeyEventDispatcher() {
                    	        public boolean dispatchKeyEvent(KeyEvent ke) {
                    	        	
                    	        		if ((ke.getID() == KeyEvent.KEY_PRESSED)) {
                    	        			if (isShowing()) {
                    	        		
	                    	        			if (((ke.getKeyCode() == KeyEvent.VK_PAGE_UP))) {
	                    	        				onPrevPage();
	                    	        				return true;
	                    	        			} else if ((ke.getKeyCode() ==  KeyEvent.VK_PAGE_DOWN)) {
	                    	        				onNextPage();
	                    	        				return true;
	                    	        			}
                    	        			} else {
                    	        				System.out.println("ImgPrintEditor:keyEventDispatcher:removing");
                    	        				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
                    	        			}
                    	            }
                    	        		// Other keys, and key events other than presses, pass
                    	        		// through to normal dispatch.
                    	        		return false;
                    	        }
                    });
                    
                }
                
                public void addRadiologicalFindingsToLayout() {
                	try {
	                	// This iterates over a copy so the text objects added during the loop are
	                	// not themselves visited.
	                	LinkedList<LayoutObject> curObjects = new LinkedList<LayoutObject>(m_Layout);
	                	for (LayoutObject origObj : curObjects) {
	                		CDecodedImage cdimage = origObj.m_Image;
	                		if (cdimage != null) {
	                			CImage cimage = cdimage.getCImage();
	                			
	                			String diag = getRadiologicalFindings(cimage);
	                			// Only images with non-blank findings get a text object. It is
	                			// centred horizontally on the image and placed one fifth of the
	                			// image height below its top.
	                			if ((diag != null) && (diag.trim().length() > 0)) {
	                				LayoutObject textObj = addCustomTextLayoutObject(diag);
	                				
	                				textObj.m_X = origObj.m_X+(origObj.m_Width/2) - (textObj.m_Width/2);
	                				textObj.m_Y = origObj.m_Y+(origObj.m_Height/5);
	                			}
	                		}
	                	}
                	} catch (Exception e) {
                		 // Any failure is logged and stops the remaining images. Text objects
                		 // already added stay in the layout.
                		 RxLogWriter.writeLogMsg("ImgPrintEditor: addRadiologicalFindingsToLayout: exception: ", e);
                                e.printStackTrace();
                	}
                }
                
                volatile boolean waitingToUpdateFlag = false;
                volatile boolean cancelUpdateFlag = false;
                
                Thread thumbUpdater;
                Thread updateWaiter;
                LinkedList<LayoutObject> lastlist;
                
                /**
                 * True when the layout's size differs from the snapshot, or when any object at the
                 * same index is not equal to its stored clone. Order matters, so reordering counts
                 * as a change. Returns false before a snapshot exists.
                 */
                private boolean checkForLayoutChanges() {
                		int m = m_Layout.size();
                	
                		boolean diff = false;
                    
                    if (lastlist == null) return false;
                    
                    if (m == lastlist.size()) {
                    	for (int i = 0;i < m;i++) {
                    		LayoutObject stored = lastlist.get(i);
                    		LayoutObject current = m_Layout.get(i);
                    		
                    		if (!stored.equals(current)) {
                    			diff = true;
                    			break;
                    		}
                    	}
                    } else diff = true;

                    return diff;
                }
                
                /**
                 * The old header objects are removed before new ones are created, so repeated
                 * calls never leave duplicates in m_Layout. In DICOM mode only header1 gets
                 * content, and it is drawn in white on no background. header2 and header3 stay
                 * default.
                 */
                protected void resetHeader() {
                	if (m_DICOMMode) {
                		
                		m_HeaderHeight = 10;
                		
                		if ((header1 != null) && (m_Layout.contains(header1))) m_Layout.remove(header1);
                      if ((header2 != null) && (m_Layout.contains(header2))) m_Layout.remove(header2);
                      if ((header3 != null) && (m_Layout.contains(header3))) m_Layout.remove(header3);
                      
                		header1 = new LayoutObject(null, this);
                		header2 = new LayoutObject(null, this);
                		header3 = new LayoutObject(null, this);
                		
                		m_Layout.add(header1);
                		m_Layout.add(header2);
                		m_Layout.add(header3);			
                		
                		// The five entries of m_TextBoxContents, m_CustomTexts,
                		// m_TextBoxLineBreaks and m_TextBoxPos line up by index. Their arrays must
                		// keep the same length.
                		header1.m_TextBoxContents = new int[] {11, 0, 13, 0, 12};
                		
                		header1.m_CustomTexts = new String[]{",","","","ID",""};
                		
                		header1.m_TextBoxLineBreaks = new boolean[] {false, false, true, false, false};				
                		header1.m_TextBoxPos = new int[] {2,2,2,2,2};
                		
                		header1.m_Font = header1.m_Font.deriveFont(Font.PLAIN, 10f);
                		
                		header1.m_Background = null;  
                		header1.m_Foreground = Color.WHITE;
                		
                		header1.m_Editable = m_EditableHeader;
                       header2.m_Editable = m_EditableHeader;
                       header3.m_Editable = m_EditableHeader;
                       
                		
                	} else {
		                m_HeaderHeight = 25.4;
		                if ((header1 != null) && (m_Layout.contains(header1))) m_Layout.remove(header1);
		                if ((header2 != null) && (m_Layout.contains(header2))) m_Layout.remove(header2);
		                if ((header3 != null) && (m_Layout.contains(header3))) m_Layout.remove(header3);
		                header1 = new LayoutObject(null, this);
		                header2 = new LayoutObject(null, this);
		                header3 = new LayoutObject(null, this);
		                m_Layout.add(header1);
		                m_Layout.add(header2);
		                m_Layout.add(header3);
		                
		                // Only the first text box of header1 and header3 is set here. Their
		                // position arrays are shrunk to a single entry to match.
		                header1.m_TextBoxContents[0] = 15;
		                header1.m_TextBoxPos = new int[]{2};
		                
		                header2.m_TextBoxContents = new int[] {11, 0, 13, 0, 12};
		                
		                header2.m_CustomTexts = new String[]{"","DOB:","","ID:"," "};
		                
		                header2.m_TextBoxLineBreaks = new boolean[] {true, false, true, false, false};				
		    			header2.m_TextBoxPos = new int[] {12,12,12,12,12};
		    			
		                header2.m_Font = header2.m_Font.deriveFont(Font.BOLD, 16f);
		                
		                header2.m_Background = null; 
		                
		                header3.m_TextBoxContents[0] = 14;
		                header3.m_TextBoxPos = new int[]{4};
		                
		                header1.m_Editable = m_EditableHeader;
		                header2.m_Editable = m_EditableHeader;
		                header3.m_Editable = m_EditableHeader;
	                
                	}
 		               		
                	// The header slots are numbered 1 to 3, left to right, matching the X offsets
                	// set in resizeHeaderAndFooter.
                	header1.m_HeaderPos = 1;
 		               header2.m_HeaderPos = 2;
 		               header3.m_HeaderPos = 3;
                }
                
                /**
                 * Removal before re-adding again keeps exactly three footer objects in m_Layout.
                 * In DICOM mode the footers get no content and m_ShowFooter is forced off.
                 */
                protected void resetFooter() {
                	if (m_DICOMMode) { 			
            			m_FooterHeight = 10;
            			m_ShowFooter = false;
            			if ((footer1 != null) && (m_Layout.contains(footer1))) m_Layout.remove(footer1);
                   			      if ((footer2 != null) && (m_Layout.contains(footer2))) m_Layout.remove(footer2);
                   			      if ((footer3 != null) && (m_Layout.contains(footer3))) m_Layout.remove(footer3);
                   			      footer1 = new LayoutObject(null, this);
                   			      footer2 = new LayoutObject(null, this);
                   			      footer3 = new LayoutObject(null, this);
                   			      m_Layout.add(footer1);
                   			      m_Layout.add(footer2);
                   			      m_Layout.add(footer3);	
                		} else {
	                		m_FooterHeight = 25.4;
	                		if ((footer1 != null) && (m_Layout.contains(footer1))) m_Layout.remove(footer1);
	                		if ((footer2 != null) && (m_Layout.contains(footer2))) m_Layout.remove(footer2);
	                		if ((footer3 != null) && (m_Layout.contains(footer3))) m_Layout.remove(footer3);
	                		footer1 = new LayoutObject(null, this);
	                		footer2 = new LayoutObject(null, this);
	                		footer3 = new LayoutObject(null, this);
	                		m_Layout.add(footer1);
	                		m_Layout.add(footer2);
	                		m_Layout.add(footer3);
	             
	                		footer1.m_TextBoxContents[0] = 16;
	                			      
	                		footer1.m_Editable = m_EditableFooter;
	                    	footer2.m_Editable = m_EditableFooter;
	                    	footer3.m_Editable = m_EditableFooter;
                		}
                         footer1.m_FooterPos = 1;
	                      footer2.m_FooterPos = 2;
	                      footer3.m_FooterPos = 3;
                }
                
                /**
                 * This splits the width between the margins into three equal columns for the three
                 * headers and three footers. For example, A4 landscape gives (297-10-10)/3, about
                 * 92.33 mm each, and the DICOM page gives (254-20)/3 = 78 mm. It must run after
                 * resetHeader and resetFooter, because those set the heights and recreate the
                 * objects.
                 */
                private void resizeHeaderAndFooter() {
                	double hw = (m_PageWidth-m_LeftMargin-m_RightMargin)/3;
                    if (header1 != null) {
                    	  	header1.m_X = m_LeftMargin;
                        header1.m_Y = m_TopMargin;
                        header1.m_Width = hw;
                        header1.m_Height = m_HeaderHeight;
                    }
                    if (header2 != null) {
                    	  header2.m_X = m_LeftMargin+hw;
                        header2.m_Y = m_TopMargin;
                        header2.m_Width = hw;
                        header2.m_Height = m_HeaderHeight;
                    }
                    if (header3 != null) {
                    	  header3.m_X = m_LeftMargin+hw+hw;
                        header3.m_Y = m_TopMargin;
                        header3.m_Width = hw;
                        header3.m_Height = m_HeaderHeight;
                    }
                    if (footer1 != null) {
                    	  footer1.m_X = m_LeftMargin;
                        // Footers sit flush against the bottom margin. On A4 that puts them at
                        // 210-10-25.4 = 174.6 mm.
                        footer1.m_Y = m_PageHeight-m_BottomMargin-m_FooterHeight;
                        footer1.m_Width = hw;
                        footer1.m_Height = m_FooterHeight;
                    }
                    if (footer2 != null) {
                    	  footer2.m_X = m_LeftMargin+hw;
                        footer2.m_Y = m_PageHeight-m_BottomMargin-m_FooterHeight;
                        footer2.m_Width = hw;
                        footer2.m_Height = m_FooterHeight;
                    }
                    if (footer3 != null) {
                    	  footer3.m_X = m_LeftMargin+hw+hw;
                        footer3.m_Y = m_PageHeight-m_BottomMargin-m_FooterHeight;
                        footer3.m_Width = hw;
                        footer3.m_Height = m_FooterHeight;
                    }
                }
                
               
}
