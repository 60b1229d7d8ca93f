package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import belsatec.printing.RomexisHeader;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import renvitec.tools.ImagePaintTools;

import cyrerex.LAFConstants;
import ralradex.types.RxSettings;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImage;
import sellemex.types.CImplant;

/**
 * The print editor dialog. Its editor pane paints the page frame, margins and header/footer rules,
 * then draws each visible layout object with its image, crop marks, border and text box.
 */
@SuppressWarnings("serial")
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
	/**
	 * Page geometry is in millimetres; the defaults describe a landscape page of 297 x 210 mm.
	 */
	protected double m_PageWidth = 297.0;
	protected double m_PageHeight = 210.0;
	/**
	 * Size of one typographic point in millimetres, used to turn font point sizes into page sizes.
	 */
	double m_PointInMM = 0.3527d;
	protected double m_TopMargin = 10;
	protected double m_BottomMargin = 10;
	protected double m_LeftMargin = 10;
	protected double m_RightMargin = 10;
	protected double m_HeaderHeight = 25.4;
	protected double m_FooterHeight = 25.4;
	protected boolean m_ShowHeader = true;
	protected boolean m_ShowFooter = true;
	protected boolean m_DICOMMode = false;
	

	/**
	 * The list of objects laid out on the page.
	 */
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();

	LayoutObject m_Selected;
	JCheckBox m_ShowTextBox;
	private STLSplitter m_STLSplitter;
	
	/**
	 * The panel that paints the page layout.
	 */
	class EditorPane extends JPanel implements TableModelListener {
		volatile boolean m_Printing;
		volatile boolean m_SmallPrinting;
		int m_PrintWidth;
		int m_PrintHeight;
		double m_Scale;
		int m_TranslateX;
		int m_TranslateY;

        public volatile boolean m_Painting = false;


        public void paintInner(Graphics g) {

			m_Painting = true;

			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (m_Printing && !m_SmallPrinting)
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			else
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			g2.setColor(Color.BLACK);

			g2.getStroke();
			BasicStroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 1f, 2f }, 0.0f);
			g2.setStroke(dashedStroke);
			
			// While printing, the page is laid out in the print area size rather than the panel
			// size, so the same code serves screen and printer.
			double windowWidth = m_Printing ? m_PrintWidth : getWidth();
			double windowHeight = m_Printing ? m_PrintHeight : getHeight();
			double scale = 1;
			double scalex = (double) windowWidth / m_PageWidth; 
			double scaley = (double) windowHeight / m_PageHeight;
			// The smaller of the two axis scales keeps the whole page visible with its aspect
			// ratio; e.g. an 891x420 panel gives min(3.0, 2.0) = 2.0 pixels per mm, so the page is
			// 594x420.
			scale = Math.min(scalex, scaley);
			m_Scale = scale;
			final Rectangle page = new Rectangle(0, 0, (int) (m_PageWidth * scale), (int) (m_PageHeight * scale));
			// Centres the page in the window; with the numbers above the page is shifted
			// (891-594)/2 = 148 pixels to the right and not shifted vertically.
			m_TranslateX = (int) ((windowWidth - page.width) / 2);
			m_TranslateY = (int) ((windowHeight - page.height) / 2);

			// Everything after this point is drawn in page coordinates; the shading at the end
			// undoes this translation before painting outside the page.
			g2.translate(m_TranslateX, m_TranslateY);
	
			if (m_DICOMMode)
				g2.setColor(Color.BLACK);
			else
				g2.setColor(Color.WHITE);				
			
			g2.fillRect(0, 0, page.width, page.height);

			g2.setColor(Color.GRAY);

			// margin frame and header/footer lines are only shown on screen
			if (!m_Printing) {

				g2.drawRect((int) (m_LeftMargin * scale + 0.5), (int) (m_TopMargin * scale + 0.5), 
						(int) ((m_PageWidth - m_LeftMargin - m_RightMargin) * scale + 0.5), (int) ((m_PageHeight - m_TopMargin - m_BottomMargin) * scale + 0.5));

				// line under header if header height is nonzero
                if (m_ShowHeader && m_HeaderHeight > 0) {
    				if (m_DICOMMode)
    					g2.setColor(Color.LIGHT_GRAY);
    				else
    					g2.setColor(Color.DARK_GRAY);					
                    g2.drawLine(0, (int) ((m_HeaderHeight + m_TopMargin) * scale + 0.5), (int) (m_PageWidth * scale + 0.5), (int) ((m_HeaderHeight + m_TopMargin) * scale + 0.5));
                }
                // line above footer if footer height is nonzero
                if (m_ShowFooter && m_FooterHeight > 0) {
    				if (m_DICOMMode)
    					g2.setColor(Color.LIGHT_GRAY);
    				else
    					g2.setColor(Color.DARK_GRAY);					
                    g2.drawLine(0, (int) ((m_PageHeight - m_FooterHeight - m_BottomMargin) * scale + 0.5), (int) (m_PageWidth * scale + 0.5), (int) ((m_PageHeight - m_FooterHeight - m_BottomMargin) * scale + 0.5));
                }
			}
			
	        dashedStroke = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 2f, 1f }, 0.0f);
            g2.setStroke(dashedStroke);
			
            // o is not a copy, so field values will change as other code manipulates the real object
			for (Iterator<LayoutObject> it = m_Layout.iterator(); it.hasNext();) {
				LayoutObject o = (LayoutObject) it.next();

				if (!o.m_Visible)
					continue;

				double width;
				double height;
				// calculate position and size for object
				if (o.m_Image != null) {
					// display is adapted to a given mmpixel ratio not to the given width and height
					width = o.m_PixelSize_mm * (o.m_Image.getWidth()) * o.m_Scale * scale;
					height = o.m_PixelSize_mm * (o.m_Image.getHeight()) * o.m_Scale * scale;
				} else {
					width = o.m_Width * o.m_Scale * scale;
					height = o.m_Height * o.m_Scale * scale;
				}
				int ix = (int) (o.m_X * scale + 0.5);
				int iy = (int) (o.m_Y * scale + 0.5);
				int iw = (int) (width + 0.5);
				int ih = (int) (height + 0.5);

                // Objects that round to zero or negative size are skipped, which also avoids
                // creating a zero-sized BufferedImage below.
                if (iw <= 0 || ih <= 0) {
                    System.out.println("ImgPrintEditor:EditorPanel:paintInner:invalid image dimensions:w:"+iw+":h:"+ih);
                    continue;
                }

				if (o.m_Image != null) {

                    if (o.m_PaintedImage == null)
                        ;

                    // need this to both repaint scaled image to 
                    // resize visible one on screen
                    if (o.m_ScreenImage == null || o.m_ScreenImage.getWidth(null) != iw || o.m_ScreenImage.getHeight(null) != ih) {
					    int annotationFontSize = RxSettings.getGN(203, 12);
					    if (annotationFontSize < 1)
						    annotationFontSize = 12;
						double requestedFontSizeInMM = annotationFontSize * m_PointInMM;
						double pixelHeightInMM = o.m_PixelSize_mm * o.m_Scale;
						// Annotation text is sized in image pixels so that it prints at the
						// requested point size; e.g. 12 pt is 4.23 mm, and at 0.1 mm per pixel and
						// scale 1 that is about 42 pixels.
						double requestedFontSizeInPixels = requestedFontSizeInMM / pixelHeightInMM;
						
					    // In small printing an existing painted image is reused, so annotation and
					    // implant changes appear only once it is null.
					    if (!m_SmallPrinting || o.m_PaintedImage == null) {
                            ImageView paintView = new ImageView(o.m_Image);
						    paintView.setShowAnnotationsMode(o.m_ShowAnnotations);
						    paintView.setShowMeasurementsMode(o.m_ShowMeasurements);
                            
    						CImage cimage = o.m_Image.getCImage();
                            LinkedList<CImplant> implants = cimage.getImplants();
                            if (implants.size() > 0) {
                                Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
                                double pixelSize = cimage.getCalibScale();
                                if (implants != null)
                                    for (CImplant imp : implants) {
                                        if (imp.isDeleted())
                                            continue;
        
                                        ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);

                                        String stlSource = imp.getImplant().getSourceFile();
                                        if (stlSource != null) {
                                            // Implants with an STL source get voxel data from the
                                            // splitter; m_STLSplitter must be set before an image
                                            // containing such implants is painted.
                                            implant.setVoxelBytes(m_STLSplitter.getVoxelBytes(stlSource));
                                        }
                                        
                                        implantShapes.add(implant);
                                    }
                                paintView.updateImplants(implantShapes);
                            }
    						
            			    o.m_PaintedImage = ImagePaintTools.getPaintedImage(o.m_Image, paintView, -1, (int)(requestedFontSizeInPixels+0.5), false, false, !m_DICOMMode, false);
					    }
						/**
						 * Resize image
						 */
					    if (!m_Printing && !m_SmallPrinting) {
		                    // Casting assumes getPaintedImage returns a BufferedImage.
		                    o.m_ScreenImage = new BufferedImage(iw, ih, ((BufferedImage) o.m_PaintedImage).getType());
		
		                    Graphics2D sg2 = (Graphics2D) o.m_ScreenImage.getGraphics();
				            
				            if (m_Printing && !m_SmallPrinting)
				            	sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				            else
				            	sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				            
					        sg2.drawImage(o.m_PaintedImage, 0, 0, iw, ih, null);
					        sg2.dispose();
					    }
					    else
						    o.m_ScreenImage = o.m_PaintedImage;
                    }

				    if (o.m_CropRec != null) {// cropped
                        dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 2f, 1f }, 0.0f);
                        g2.setStroke(dashedStroke);
                        
                        double rwidth = o.m_PixelSize_mm * (o.m_CropRec.getWidth()) * o.m_Scale * scale;
                        double rheight = o.m_PixelSize_mm * (o.m_CropRec.getHeight()) * o.m_Scale * scale;
                        double rx = o.m_PixelSize_mm * (o.m_CropRec.getX()) * o.m_Scale * scale;
                        double ry = o.m_PixelSize_mm * (o.m_CropRec.getY()) * o.m_Scale * scale;
                        int rix = (int) (o.m_X * scale + rx + 0.5);
                        int riy = (int) (o.m_Y * scale + ry + 0.5);
                        int riw = (int) (rwidth + 0.5);
                        int rih = (int) (rheight + 0.5);
                        
						// in crop mode the whole image is shown with the area outside the crop rectangle shaded
						if (o.m_CropMode && (!m_Printing || m_SmallPrinting)) {
                            if (m_SmallPrinting)
    			                g.drawImage(o.m_ScreenImage, ix, iy, iw, ih, null);
                            else
    			                g.drawImage(o.m_ScreenImage, ix, iy, null);
					        
					        Composite oldcomposite = g2.getComposite();
					        AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
					        g2.setComposite(composite);
					        g2.setColor(Color.BLACK);
							
				    		// Each band is filled only if it has a positive height or width, so a
				    		// crop rectangle touching an edge draws nothing on that side.
				    		if (riy-iy > 0)
			    		    	g2.fillRect(ix,iy,iw,riy-iy);
				    		if ((iy+ih)-(riy+rih) > 0)
				    		    g2.fillRect(ix,riy+rih,iw,(iy+ih)-(riy+rih));
				    		if (rix-ix > 0)
				    		    g2.fillRect(ix,riy,rix-ix,rih);
				    		if ((ix+iw)-(rix+riw) > 0)
				    		    g2.fillRect(rix+riw,riy,(ix+iw)-(rix+riw),rih);
							
					        g2.setComposite(oldcomposite);
							
					        g.setColor(Color.BLUE.brighter());
					        g.drawRect(rix, riy, riw, rih);
							
					        g.setColor(Color.GRAY);
					        // Grab handles are 5x5 squares centred on the crop corners; the -2 and
					        // -3 offsets put the centre on the corner pixel.
					        g.fillRect(rix -2, riy -2, 5, 5);
					        g.fillRect(rix +riw -3, riy -2, 5, 5);
					        g.fillRect(rix +riw-3, riy +rih-3, 5, 5);
					        g.fillRect(rix -2, riy +rih-3, 5, 5);
						} else {
						    // Outside crop mode only the crop area is shown, so the object takes
						    // the crop size for its border, text box and selection frame.
						    iw = riw;
						    ih = rih;
						    
							drawBorder(g, o, ix, iy, iw, ih);
			                
			    		    if (o.m_ScreenImage != null) {
						        if (!m_Printing && !m_SmallPrinting)
							        g.drawImage(o.m_ScreenImage, ix, iy, ix + riw, iy + rih, (int) (rx), (int) (ry), (int) (rx) + riw, (int) (ry) + rih,  null);
						        else {
							        // The printed image is not pre-scaled, so screen offsets are
							        // mapped back to source pixels by image width over displayed
							        // width; e.g. a 2000 px image shown 500 px wide gives ss = 4.
							        double ss = o.m_Image.getWidth() / width;
							        g.drawImage(o.m_ScreenImage, ix, iy, ix + riw, iy + rih, (int) (rx * ss), (int) (ry * ss), (int) ((rx + riw) * ss), (int) ((ry + rih) * ss), null);
						        }
			    		    }
						}
					} else {
						drawBorder(g, o, ix, iy, iw, ih);
		                if (o.m_ScreenImage != null) {
	                        if (!m_Printing && !m_SmallPrinting)
		                        g.drawImage(o.m_ScreenImage, ix, iy, null);
	                        else
	                            g.drawImage(o.m_ScreenImage, ix, iy, iw, ih, null);
		                }
					}
					 
                } else if (!o.m_PureTextBox && o.m_ImageType != 0 && !m_Printing) {
                    drawBorder(g, o, ix, iy, iw, ih);

                    String imageRefText = getImageRefText(o);
                    if (m_DICOMMode)
                        g.setColor(Color.WHITE);
                    else
                        g.setColor(Color.BLACK);

                    g.setFont(new Font("SansSerif", Font.BOLD, 16));
                    int tw = ((Graphics2D) g).getFontMetrics().stringWidth(imageRefText);
                    int th = g.getFontMetrics().getHeight();
                    g.drawString(imageRefText, ix + iw / 2 - tw / 2, iy + ih / 2 - th / 2);
                    
                    dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 1f, 2f }, 0.0f);
                    g2.setStroke(dashedStroke);
                    
                    g2.drawRect(ix, iy, iw, ih);

                } else {
					drawBorder(g, o, ix, iy, iw, ih);
				}
				
				// This value is not used in the code below.
				double MMPerPixel = m_PageHeight / page.height;
                if (o.m_TextBoxContents != null && o.m_TextBoxContents.length > 0 && o.m_ShowTextBox) {
					
					Composite oldcomposite = g2.getComposite();
					
					if (o.m_TextBoxAlpha < 1.) {
					    AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)o.m_TextBoxAlpha);
					    g2.setComposite(composite);
					}
					
					int fontsize = o.m_Font.getSize();
					if (fontsize < 1)
					    fontsize = 6;
					double requestedFontSizeInMM = fontsize * m_PointInMM;
					// Text box fonts are scaled by the page scale only, so they keep their
					// physical size on paper at any zoom.
					double requestedFontSizeInPixels = requestedFontSizeInMM * m_Scale;
					o.m_DisplayFont = o.m_Font.deriveFont((float)requestedFontSizeInPixels);
					g.setFont(o.m_DisplayFont);
					int fh = g.getFontMetrics().getHeight();
					
					pos:
					for (int boxpos = 0; boxpos < 13; boxpos++) {
						int textheight = fh+2;
						// get single paragraphs to see what we have
						LinkedList<String> lines = new LinkedList<String>();
						int pars = o.m_TextBoxContents.length;
						int lc = 0;
						String curline = "";
						// directly use the text in the layoutobject
						int rulerpos = -1;
						int parsincluded = 0;

						int imageheight = 0;
						int imagewidth = 0;
						int imagepos = -1; // don't display it
						Image image = null;

						// Content codes 14, 15 and 16 place a logo or footer image; if several are
						// in one box, the last one wins.
						for (int i=0; i < pars; i++) {
							if (o.m_TextBoxPos[i] == boxpos) {
								parsincluded++;

								if (o.m_TextBoxContents[i] == 15) {
									image = RomexisHeader.getClientLogo();
									if (image != null) {	
										imageheight = image.getHeight(null);
										imagewidth = image.getWidth(null);
										imagepos = lc;
									}
								}
								if (o.m_TextBoxContents[i] == 14) {
									image = RomexisHeader.getRomexisLogo();
									if (image != null) {	
										imageheight = image.getHeight(null);
										imagewidth = image.getWidth(null);
										imagepos = lc;
									}
								}
								
								if (o.m_TextBoxContents[i] == 16) {
									image = RomexisHeader.getFooter();
									if (image != null) {	
										imageheight = image.getHeight(null);
										imagewidth = image.getWidth(null);
										imagepos = lc;
									}
								}
								
								// the diagnosis may have internal line breaks
								if (o.m_TextBoxContents[i] == 10) {
									String diag = addPar("", (int) o.m_TextBoxContents[i], o);
									if (diag.trim().length() > 0) {
										String[] diaglines = diag.split("\n");
										curline += diaglines[0];
										lines.add(curline);
										curline = "";
										lc++;
										for (int ii=1; ii < diaglines.length - 1; ii++) {
											lines.add(diaglines[ii]);
											lc++;
										}
										if (diaglines.length > 1)
											curline = diaglines[diaglines.length-1];
										
										if (o.m_CustomTexts[i] != null)
											curline += o.m_CustomTexts[i];
											
										curline += " ";
									}
								} else {
									int oldlen = curline.length();
									curline = addPar(curline, (int) o.m_TextBoxContents[i], o);
									// Code 0 always keeps its custom text even when addPar adds
									// nothing.
									if (oldlen != curline.length() || o.m_TextBoxContents[i] == 0) {
										if (o.m_PureTextBox) {
											if (o.m_CustomTexts[i].trim().length() > 0) {
												String[] diaglines = o.m_CustomTexts[i].split("\n");
												for (String dl : diaglines) {
													// Pure text boxes wrap each custom line to the
													// object width less a 10 pixel inner margin.
													String[] wrapped = lineWrap(dl, g, iw - 10, true);
													for (String w:wrapped) {
														curline += w;
														lines.add(curline);
														curline = "";
														lc++;
													}
												}
											}
										} else {
											if (o.m_CustomTexts[i] != null)
												curline += o.m_CustomTexts[i];
										}
										curline += " ";
									} 
								}
								// remember ruler, 
								if (o.m_TextBoxContents[i] == 17)
									rulerpos = lc;
									
								// A line break after the last paragraph is ignored because the
								// final line is added anyway after the loop.
								if (o.m_TextBoxLineBreaks[i] && i < pars - 1) {
									lines.add(curline);
									curline = "";
									lc++;
								}
							}
						}
						
						if (parsincluded == 0)
							continue pos;
						
						lines.add(curline);

						boolean hassomething = false;
						for (String line : lines) {
							if (line.trim().length() > 0) {
								hassomething = true;
								break;
							}
						}
						
						// Boxes with only blank text and no image are skipped, so no empty
						// background rectangle is drawn.
						if (!hassomething && image == null)
							continue pos;
						
						if (!hassomething)
							textheight = 0;
						
						if (image != null) {
							// scale the image to fit the object while keeping its aspect ratio
							double iscaleh = imageheight / (double)ih;
							double iscalew = imagewidth / (double)iw;
							double iscale = Math.max(iscaleh, iscalew);
							imagewidth = (int) (imagewidth / iscale);
							imageheight = (int) (imageheight / iscale);
						}

						curline = "";

						if (o.m_PureTextBox)
							textheight += lc * fh + imageheight;
						else
							textheight += lc * (fh + 2) + imageheight;
						
						// get textbox width
						int textwidth = 10;
						if (imagewidth > 0)
							textwidth = imagewidth;
						
						for (String line : lines) {
							int tw = (int) g.getFontMetrics().getStringBounds(line, g).getWidth() + 4;
							if (tw > textwidth)
								textwidth = tw;
						}

						int tbx = ix;
						int tby = iy;
						// Position 2 keeps the top-left corner of the object and is the default;
						// the other codes place the box inside or outside an edge, and 12 centres
						// it.
						switch(boxpos) {
						case 0:
							tbx = ix - textwidth;		
							break;
						case 1:
							tby = iy - textheight;		
							break;
						case 3:
							tbx = ix + iw;		
							break;
						case 4:
							tbx = ix + iw - textwidth;		
							break;
						case 5:
							tbx = ix + iw - textwidth;		
							tby = iy - textheight;		
							break;
						case 6:
							tbx = ix + iw;		
							tby = iy + ih - textheight;		
							break;
						case 7:
							tbx = ix + iw - textwidth;		
							tby = iy + ih;		
							break;
						case 8:
							tbx = ix + iw - textwidth;		
							tby = iy + ih - textheight;		
							break;
						case 9:
							tbx = ix - textwidth;		
							tby = iy + ih - textheight;		
							break;
						case 10:
							tby = iy + ih - textheight;		
							break;
						case 11:
							tby = iy + ih;		
							break;
						case 12:
							tbx = ix + iw / 2 - textwidth/2;		
							tby = iy + ih / 2 - textheight/2;		
							break;
						}
						if (hassomething && o.m_Background != null) {
							g.setColor(o.m_Background);
							g.fillRect(tbx, tby, textwidth, textheight);
						}
						
						if (o.m_Foreground != null)
							g.setColor(o.m_Foreground);
						
						int fontbaseline = g.getFontMetrics().getLeading() + g.getFontMetrics().getAscent();
						int cury = tby + fontbaseline;
						int curlc = 0;
						for (String line : lines) {
							if (line.trim().length() > 0) {
								
								if (line.indexOf("\t") >= 0) {
							
									// tab stop width
									double rw = g.getFontMetrics().getMaxAdvance()*3.5;
									
									String[] tabbed = line.split("\t");
									int posn = tbx+4;
									for (String tab : tabbed) {
										
									    int tabw = 0;
										// see whether we have a color specification at the end of the sentence
										if (tab.indexOf("\u2588") >= 0) {
											String[] ctab = tab.split("\u2588");
											if (ctab != null && ctab.length > 0)
												g.drawString(ctab[0],posn,cury);
											
											if (ctab != null && ctab.length > 1) {
												int tw = g.getFontMetrics().stringWidth(ctab[0]);
												Color oldcolor = g.getColor();
												int color = 0;
												try {
												    String number = new String(ctab[1].substring(0, ctab[1].length()-1));
												    long colorl = Long.parseLong(number,16);
												    color = (int)colorl;
												} catch (NumberFormatException ex) {
													// An unreadable colour falls back to 0, which gives
													// black.
													ex.printStackTrace(System.out);
												}
												String cs = Integer.toHexString(color);
												g.setColor(new Color(color));
												g.drawString("\u2588", posn + tw, cury);
												tw += g.getFontMetrics().stringWidth("\u2588 ");
												g.setColor(oldcolor);
												// The trailing text starts after the hex digits as
												// printed back by toHexString, so leading zeros in
												// the input shift this offset.
												String lastp = new String(ctab[1].substring(cs.length()+1,ctab[1].length()));
												g.drawString(lastp,posn+tw,cury);
												tabw = tw+g.getFontMetrics().stringWidth(lastp);
											}
										} else {
											g.drawString(tab,posn,cury);
										    tabw = g.getFontMetrics().stringWidth(tab);
										}
										
										int tabd = (int)((double)tabw/rw) + 1;
										
										posn = (int)(posn+rw*tabd);
									}
								} else
									g.drawString(line,tbx+4,cury);
							}
							
							if (curlc == rulerpos) {
								if (m_Printing && !m_SmallPrinting)
									g2.setStroke(new BasicStroke(4));
								else
									g2.setStroke(new BasicStroke(1));
								int rulery = cury + 4;
								g2.drawLine(ix,rulery,ix+iw-1,rulery);
								// end marks of the ruler
								g2.drawLine(ix,rulery, ix, rulery-(fh/4));
								g2.drawLine(ix+iw-1,rulery, ix+iw-1, rulery-(fh/4));
								
								// scale measurements
								// x times 10 mm-lines
								// get pixelscale image to screen
								double cmw = 10;
								// With an image, cmw is 10 mm at the displayed image scale;
								// without one it stays 10 pixels.
								if (o.m_Image != null) {
									double imagew = o.m_PixelSize_mm * (o.m_Image.getWidth());
									double imagesw = o.m_PixelSize_mm * o.m_Scale * scale * o.m_Image.getWidth();
									double xx = imagesw/imagew;
									cmw = xx*10;
								}
								// ticks is not used below; the do-while draws one tick every cmw
								// pixels, i.e. every 10 mm of image, skipping position 0.
								int ticks = iw/(int)(cmw+0.5);
								int cc = 0;
								int tickxpos = 0;
								do {
									if (tickxpos > 0)
										g2.drawLine(ix+tickxpos,rulery-1, ix+tickxpos, rulery-(fh/8)-1);
									
									cc++;
									tickxpos = (int)(cc*cmw+0.5);
								} while (tickxpos < iw-1);
							}
							
							// The image takes the place of one text line at the line where its
							// paragraph was reached, and advances by the image height.
							if (curlc == imagepos && image != null) {
								g2.drawImage(image,tbx,cury-fontbaseline,imagewidth,imageheight,null);
								cury += imageheight;
							} else {
								if (o.m_PureTextBox)
									cury += fh;
								else
								    cury += fh+2;
							}
							
							curlc++;
						}
					}
					
					g2.setComposite(oldcomposite);
						
				}
				
                // Corner points are stored here so mouse handling can hit-test the selected
                // object's handles in panel coordinates.
                if (o == m_Selected && !m_Printing) {
	                g2.setStroke(new BasicStroke(3));
					o.m_TopLeft = new Point(ix, iy);
					o.m_TopRight = new Point(ix + iw - 1, iy);
					o.m_BottomLeft = new Point(ix, iy + ih - 1);
					o.m_BottomRight = new Point(ix + iw - 1, iy + ih - 1);
					g.setColor(LAFConstants.BACKGROUND);
					
					g.drawRoundRect(ix, iy, iw - 1, ih - 1, 6, 6);
					if (!o.m_CropMode) {
						g.setColor(Color.GRAY);
						g.fillRect(ix -2, iy -2, 5, 5);
				        g.fillRect((int)(ix +iw -3), iy -2, 5, 5);
				        g.fillRect((int)(ix +iw -3), (int)(iy +ih -3), 5, 5);
				        g.fillRect(ix -2, (int)(iy +ih -3), 5, 5);
					}
				}
			}
			
			// shade areas outside
			if (!m_Printing) {
				// The translation is removed so the bands outside the page are shaded in window
				// coordinates; both bands use the same size because the page is centred.
				g2.translate(-m_TranslateX, -m_TranslateY);
				g2.setColor(Color.GRAY);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				
				// ABOVE
				if (m_TranslateY > 0) {
					g2.fillRect(0, 0, (int)windowWidth, m_TranslateY);
					// BELOW
					g2.fillRect(0, m_TranslateY + page.height, (int)windowWidth, m_TranslateY);
				}
				// LEFT
				if (m_TranslateX > 0) {
					g2.fillRect(0, 0, m_TranslateX, (int)windowHeight);
					// RIGHT
					g2.fillRect(m_TranslateX + page.width, 0, m_TranslateX, (int)windowHeight);
				}
			}

            m_Painting = false;
		}
	}
}
