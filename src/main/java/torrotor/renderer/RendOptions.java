/*
 * Shows a dialog of rendering presets as a scrolling list of thumbnail cards. Selecting a card
 * pushes that preset's level, window, gamma, threshold, transparency, smoothing, color curve and
 * mode into the UI and the rendering panel. Presets live in a static vector shared by every
 * dialog: the constructor loads them from the server's system files through readPresets and falls
 * back to eight hard-coded presets, while add and delete rewrite the whole set with updatePresets.
 * The XML list and each thumbnail PNG are stored separately and matched by list position, so the
 * order written must equal the order read. The default preset is a static index that the popup
 * menu changes and also stores as a local setting.
 */
package torrotor.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.FileTools;
import ralradex.typesg.LocalSetting;

import sellemex.tools.DicomTools;
import sellemex.tools.Lut;

/**
 * Instances hold the panel and UI that presets are applied to, but the preset data is static, so
 * every open dialog works on the same list.
 */
public class RendOptions extends RxDialog {
	AbstractRenderingPanel m_Panel;
	AbstractUI m_UI;
	/**
	 * Replaced by resetList after each add or delete, so the renderer and listeners are attached
	 * to each new list rather than once.
	 */
	JList presetList; 
	JScrollPane sp;
	
	int sbw; // scrollbar width
	int fh; // Fonthoehe
	Dimension d; // aktuelle Size der Liste.
	
	IRxApplication m_App;
	
	/**
	 * Shared by all dialogs and by static callers such as getDefaultPreset; readPresets replaces
	 * the reference, while add and delete change it in place.
	 */
	static Vector<RendPreset> presets = new Vector<RendPreset>();
	/**
	 * Holds a position in presets rather than a reference to a preset; it starts at 2, the third
	 * built-in entry.
	 */
	public static int m_DefaultPreset = 2;
	// Classes and calls that XMLEncoder writes for the presets
	private static final Set<String> PRESET_CLASSES = new HashSet<String>(Arrays.asList(
		XMLDecoder.class.getName(), Vector.class.getName(), RendPreset.class.getName(),
		Color.class.getName(), "double"));
	/**
	 * Paired with PRESET_CLASSES in readPresets, which checks the stored XML against both sets
	 * before decoding it.
	 */
	private static final Set<String> PRESET_METHODS = new HashSet<String>(Arrays.asList("add", "getField", "set"));
	
	public RendOptions(IRxApplication app, AbstractRenderingPanel panel, AbstractUI UI ) {
		super(app.getMainFrame(),ResImg3D.L_RENDERING_OPT,false,true,true);
		this.m_Panel = panel;
		this.m_UI = UI;
		this.m_App = app;
		
		JPanel p = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		p.setOpaque(false);
		p.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		String[] preset_names = {ResImg3D.L_REND_MODE_MIP,ResImg3D.L_REND_MODE_XRAY,ResImg3D.L_REND_MODE_XRAY_SHADED,
				ResImg3D.L_REND_MODE_COMBO,ResImg3D.L_REND_MODE_SHINY,ResImg3D.L_REND_MODE_SURFACE,ResImg3D.L_REND_MODE_BW_XRAY,ResImg3D.L_REND_MODE_SOFT_TISSUE};
		String[] preset_images = {"i_rend_preset_0.png","i_rend_preset_1.png","i_rend_preset_2.png","i_rend_preset_3.png","i_rend_preset_4.png","i_rend_preset_5.png","i_rend_preset_6.png","i_rend_preset_7.png"}; 
		
		// Loads from the server only while the shared list is empty, so a later dialog reuses what
		// an earlier one read or edited.
		if (presets == null || presets.size() < 1) {

			readPresets(m_App);

		}
		System.out.println("RendOptions:read:"+presets.size()+" presets");
		// An empty result, from a missing file or a failed check or decode, falls back to the
		// eight built-ins; these are not written back here, only after an add or delete.
		if (presets.isEmpty()) presets = getBuildInPresets(preset_names, preset_images);
		// The list model wraps the shared vector, and resetList rebuilds the list after changes.
		presetList  = new JList(presets);
		sp = new JScrollPane(presetList);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		presetList.setOpaque(false);
		m_OutermostPanel.add(sp);
		sp.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		sp.getViewport().setBorder(null);
	
		// The renderer derives the cell width from d.width, so d, sbw and fh must all be set
		// before addListRendererAndSelectionListener runs below.
		d = new Dimension(110,320);
		sp.setMinimumSize(d);
		sp.setPreferredSize(d);
		sp.setMaximumSize(d);
		sp.setSize(d);
				
		sp.setAlignmentX(0);
		sp.setAlignmentY(0);
		sp.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack",true);
		sbw = sp.getVerticalScrollBar().getPreferredSize().width;

		fh = RomexisLookAndFeel.getFont().getSize();
		sp.getVerticalScrollBar().setBlockIncrement(presetList.getFixedCellHeight()/3); 

		addListRendererAndSelectionListener();
		
		JPanel addPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		addPanel.setOpaque(false);
		JButton addButton = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
		addButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(addButton);
		final JButton delButton = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
		delButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(delButton);
		addButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		delButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(addButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(delButton);
		addPanel.add(Box.createHorizontalGlue());	
		m_OutermostPanel.add(Box.createVerticalStrut(4));
		m_OutermostPanel.add(addPanel);
		m_OutermostPanel.add(Box.createVerticalStrut(8));
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				onAddPreset();

			}
		});
		delButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				onDeletePreset();

			}
		});
		// The delete button's height is the font size plus 10 pixels; the add button keeps its own
		// size.
		Dimension bdim = new Dimension(delButton.getMinimumSize().width,delButton.getFont().getSize()+10);
		delButton.setPreferredSize(bdim);

		Border b0 = BorderFactory.createLineBorder(Color.BLACK, 1);
		Border b1 = BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);


		pack();
		
	}


	/**
	 * Sets each cell to d.width minus the scrollbar width, and its height to that width plus one
	 * font line. For example, a 15-pixel bar and a 12-point font give cells 110 - 15 = 95 wide and
	 * 95 + 12 = 107 high. It then installs the card renderer, the apply-on-select listener and the
	 * default-preset popup.
	 */
	private void addListRendererAndSelectionListener() {
		presetList.setFixedCellWidth(d.width-sbw);
		presetList.setFixedCellHeight(d.width-sbw+fh);
		ListCellRenderer lcr = new DefaultListCellRenderer() {
			// Holds one cached card per preset for the life of this renderer; resetList installs a
			// new renderer, so the cache starts empty again.
			Hashtable<RendPreset, BufferedImage> imagecache = new Hashtable<RendPreset, BufferedImage>();
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected, boolean cellHasFocus) {
				final Component c = super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				if (value instanceof RendPreset) {
					final RendPreset rp = (RendPreset) value;
					
					final boolean is = isSelected;
					// Compares the row index with the stored default position.
					final boolean de = index == m_DefaultPreset;

					JPanel h = new JPanel() {
						public void paint(Graphics g) {
							
							// With a 95-pixel cell and a 15-pixel bar, w is 80 and h is 80 + fh.
							int w = presetList.getFixedCellWidth();
							w = w-sbw;
							int h = w+fh;
							BufferedImage cached = imagecache.get(rp);
							// The thumbnail, frame and name are drawn once into an ARGB image
							// sized to the panel. Selection and default outlines are not cached
							// and are drawn over it on every paint, so selection changes never
							// need a new cache entry.
							if (cached == null) {
								cached = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
								imagecache.put(rp,cached);
								Graphics cg = cached.createGraphics();
								((Graphics2D) cg).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
								((Graphics2D) cg).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
								((Graphics2D) cg).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
								cg.setColor(Color.BLACK);
								cg.fillRoundRect(5,5,w-5-1,h-fh-5-1,16,16);	
								// Scales the thumbnail into the card area above the text strip.
								cg.drawImage(rp.bi,2,2,w-5-4,h-5-4-fh,null);
								cg.setColor(Color.DARK_GRAY);
								((Graphics2D) cg).setStroke(new BasicStroke(3));
								cg.drawRoundRect(1,1,w-5-2,h-fh-5-2,10,10);;
								cg.setColor(Color.WHITE);
								cg.setFont(RomexisLookAndFeel.getFont().deriveFont((float)(RomexisLookAndFeel.getFontSize()-1)));
								Rectangle2D rr = ((Graphics2D) cg).getFontMetrics().getStringBounds(rp.m_Name, cg);
								// Centers the name within the card width and puts its baseline at
								// h, in the font-height strip left under the image.
								cg.drawString(rp.m_Name,(int)((w-5-rr.getWidth())/2),h);
							}
							g.drawImage(cached,0,0,null);
							
							// An unselected default preset gets a blue outline.
							if (!is && de) {
								((Graphics2D) g).setStroke(new BasicStroke(3));
								
								g.setColor(LAFConstants.TAB_BLUE);
								g.drawRoundRect(1,1,w-5-2,h-fh-5-2,10,10);
							}
							
							// The outline of the selected card is white when that card is also the
							// default and light gray otherwise, and it takes the place of the blue
							// outline.
							if (is) {
								((Graphics2D) g).setStroke(new BasicStroke(3));
								g.setColor(de ? Color.WHITE : Color.LIGHT_GRAY);
								g.drawRoundRect(1,1,w-5-2,h-fh-5-2,10,10);
							}

							
						}
					};
					// The component size uses the scroll pane's preferred width minus the current
					// scrollbar width.
					int pw = sp.getPreferredSize().width - sp.getVerticalScrollBar().getWidth();
					int ph = pw + fh;
					Dimension d = new Dimension(pw,ph);
					h.setSize(d);
					h.setMinimumSize(d);
					h.setPreferredSize(d);
					h.setMaximumSize(d);
					return h;				
				}
				return c;
			}
		};
		presetList.setCellRenderer(lcr);
		presetList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Applies the preset on every selection change, so keyboard navigation through the
				// list also switches the rendering.
				Object o = presetList.getSelectedValue();
				if (o != null && o instanceof RendPreset) {
					RendPreset rp = (RendPreset) o;
					setPreset(m_UI, m_Panel, rp);				
				}



			}
		});
		presetList.addMouseListener(new MouseAdapter() {
			// isPopupTrigger is checked on click, press and release because platforms report the
			// trigger on different events.
			public void mouseClicked(MouseEvent me) {
				if (me.isPopupTrigger()) popup(me);
			}
			public void mousePressed(MouseEvent me) {
				if (me.isPopupTrigger()) popup(me);
			}
			public void mouseReleased(MouseEvent me) {
				if (me.isPopupTrigger()) popup(me);
			}
			private void popup(MouseEvent me) {
				// The popup acts on the current selection, not on the row under the mouse.
				Object o = presetList.getSelectedValue();
				if (o != null && o instanceof RendPreset) {
					JPopupMenu def = new JPopupMenu();
					JMenuItem setas = new JMenuItem(ResImg3D.L_SET_AS_DEFAULT_PRESET);
					setas.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent ae) {
							// Stores the selected index as a local setting for this workstation,
							// recorded with the current user's ID. A failed update is only
							// printed, and the in-memory default still changes.
							LocalSetting ns = new LocalSetting();
							ns.setIntValue(presetList.getSelectedIndex());
							ns.setUpdatedBy(m_App.getCurrentUser().getPersonID());
							try {
							DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 63, m_App.getClientWorkstation().getDeviceID(), ns);
							} catch (Exception ex) {
								ex.printStackTrace(System.out);
							}
							m_DefaultPreset = presetList.getSelectedIndex();
						}
					});
					def.add(setas);
					def.show(presetList,me.getX(),me.getY());
				}

			}});
	}

	/**
	 * Builds the eight fixed presets by position, and any field a case does not set keeps its
	 * RendPreset default. Non-null names require both arrays to hold at least eight entries. With
	 * null names the presets are called Preset_0 to Preset_7 and get no thumbnail.
	 */
	public static Vector<RendPreset> getBuildInPresets(String[] preset_names, String[] preset_images) {
		Vector<RendPreset> buildInSet = new Vector<RendPreset>(); 
		for (int i=0;i<8;i++) {
			RendPreset rp = new RendPreset();
			
			switch (i) {
			case 0: rp.mode = 0;
					rp.transparency = 0;
					rp.threshold = 50;
					rp.gamma = 0.65;
					rp.brightness = 1800;
					rp.contrast = 3500;
					break;
			case 1: rp.mode = 1;
					rp.transparency = 4;
					rp.threshold = 1200;
					rp.brightness = 2050;
					rp.contrast = 2000;
					break;
			case 2: rp.mode = 2;
					rp.transparency = 2;
					rp.smoothing = true;
					rp.threshold = 1300;
					rp.brightness = 2200;
					rp.contrast = 2000;
					break;
			case 3: rp.mode = 3;
					rp.transparency = 1;
					rp.threshold = 1500;
					rp.brightness = 2500;
					break;
			case 4: rp.mode = 4;
					rp.transparency = 1;
					rp.threshold = 1500;
					rp.brightness = 2500;
					break;				
			case 5: rp.mode = 5;
					rp.transparency = 0;
					rp.threshold = 1500;
					rp.brightness = 2500;
					break;
			case 6: rp.mode = 1;
					rp.transparency = 5;
					rp.gamma = 0.85;
					rp.threshold = 1200;
					rp.brightness = 2050;
					rp.contrast = 2000;		
					// All four curve points sit at y 10, with x running from 0 to 1, paired with a
					// four-color black-to-white ramp; readPresets rebuilds stored points with the
					// same y.
					rp.pointArray = new Point2D.Double[] { new Point2D.Double(0,10),new Point2D.Double(0.2,10),new Point2D.Double(0.5,10),new Point2D.Double(1.0,10) };
			        rp.colorArray = new Color[] { new Color(0.0f,0.0f,0.0f),new Color(0.33f,0.33f,0.33f),new Color(0.66f,0.66f,0.66f),new Color(1.0f,1.0f,1.0f) };
					break;
			case 7: rp.mode = 2;
					rp.transparency = 2;
					rp.gamma = 0.9;
					rp.threshold = 250;
					rp.brightness = 1100;
					rp.contrast = 1800;
					rp.smoothing = true;
					// Uses the same curve shape but ends at x 0.8, with a ramp from dark red to
					// near-white.
					rp.pointArray = new Point2D.Double[] { new Point2D.Double(0,10),new Point2D.Double(0.2,10),new Point2D.Double(0.5,10),new Point2D.Double(0.8,10) };
			        rp.colorArray = new Color[] { new Color(20,0,0),new Color(136,52,38),new Color(186,167,103),new Color(255,255,250) };
					break;
			}
			rp.m_Name = preset_names == null ? String.format("Preset_%d",i) : preset_names[i];
			if (preset_names != null) {
				BufferedImage stored = null;
				try {
					// Any failure while loading or copying the icon leaves stored null, which
					// switches to the no-preview image.
					ImageIcon icon = ResImg3D.loadIcon(preset_images[i]);
				
			
					// Copies the icon into an ARGB BufferedImage that the card renderer and the
					// PNG writer can use.
					stored = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = stored.createGraphics();
					g2.drawImage(icon.getImage(),0,0,null);
					g2.dispose();

					} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
			

				if (stored != null) rp.bi = stored;
				else {
				
				 ImageIcon m_NoPreviewImage = ResImg.loadIcon("icon_no_preview.png");
			
				 rp.bi = new BufferedImage(m_NoPreviewImage.getIconWidth(), m_NoPreviewImage.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				 Graphics2D g2 = rp.bi.createGraphics();
			
				 g2.drawImage(m_NoPreviewImage.getImage(),0,0,null);
				g2.dispose();
				}
				
			}
			buildInSet.add(rp);
		}

		return buildInSet;
	}

	/**
	 * Pushes a preset into the UI in this order: it resets the settings combo to index 0, sets the
	 * level, window, gamma, threshold, transparency and smoothing, and updates the cube's pseudo
	 * colors and points when present. It then rebuilds the panel's 256-entry lookup table from the
	 * curve, notifies the controller and sets the mode last.
	 */
	public static void setPreset(AbstractUI UI, AbstractRenderingPanel panel, RendPreset rp) {
		UI.setRendSettingsComboIndex(0);
		UI.setRendLevel(rp.brightness);
		UI.setRendWindow(rp.contrast);
		UI.setRendGamma(rp.gamma);
		UI.setRendThreshold(rp.threshold);
		UI.setRendTransparency(rp.transparency);
		UI.setRendSmoothing(rp.smoothing);
		int[] m_ColorLookup = new int[256];
		// Colors and points are applied separately, each only when the preset carries them and a
		// cube image exists.
		if (rp.colorArray != null && UI.getCube() != null && UI.getCube().getCImage() != null) { 
			UI.getCube().getCImage().setPseudoColors(rp.colorArray);
		}
		if (rp.pointArray != null && UI.getCube() != null && UI.getCube().getCImage() != null) { 
			UI.getCube().getCImage().setPseudoPoints(rp.pointArray);
		}
		// The lookup table is rebuilt only when the preset has colors; presets without colors
		// leave the panel's previous table in place.
		if (rp.colorArray != null) {
			Lut.calculatePseudoLUT(m_ColorLookup, rp.pointArray, rp.colorArray);
			panel.setColorLookupTable(m_ColorLookup);
		}
		// The controller is notified even when no new table was set.
		UI.getController().lookupTableChanged();
		UI.updateRendVals();
		UI.setRendMode(rp.mode);
	}

	@Override
	public void onCancel() {
		dispose();

	}
	
	public void onDeletePreset() {
		Object o = presetList.getSelectedValue();
		if (o != null && o instanceof RendPreset) {
			RendPreset rp = (RendPreset) o;
			// A built-in preset cannot be removed; the user gets a message and nothing changes.
			if (rp.builtin) {
				JOptionPane.showMessageDialog(this, null,ResImg3D.E_DELETE_BUILTIN_PRESET,JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Removes the preset from the shared vector, rebuilds the list and rewrites all stored
			// presets.
			presets.remove(rp);
			resetList();
			updatePresets(presets);
		}
	}

	@Override
	public void onOK() {
		dispose();
	}

	public void onAddPreset() {
		String[] vals = null;
		String inputs = new String();
		// With null selection values the dialog shows a text field; it returns null on cancel, in
		// which case nothing is added.
		Object input = JOptionPane.showInputDialog(null, ResImg3D.L_ENTER_NAME_FOR_PRESET, ResImg3D.L_ADD_NEW_PRESET, JOptionPane.QUESTION_MESSAGE,null,vals, inputs);
		if (input != null) {
			 RendPreset newrp = new RendPreset();
			 newrp.m_Name = (String) input;
			 BufferedImage bi = m_Panel.getImage(false);
		     // Crops a non-square snapshot to a top-left square of the shorter side; for example,
		     // 400x300 becomes the 300x300 area at (0,0).
		     if (bi.getWidth() != bi.getHeight()) {
		    	 int min = bi.getWidth();
		    	 if (bi.getHeight() < min) min = bi.getHeight();
		    	 bi = bi.getSubimage(0,0,min,min);
		     }
			 newrp.bi = bi;
			 newrp.mode = m_UI.getRendMode();
			 newrp.brightness = m_UI.getRendLevel();
			 newrp.contrast = m_UI.getRendWindow();
			 newrp.gamma = m_UI.getRendGamma();
			 newrp.threshold = m_UI.getRendThreshold();
			 newrp.transparency = m_UI.getRendTransparency();
			 newrp.builtin = false;
			 // The curve points and colors come from the current cube image.
			 newrp.pointArray = m_UI.getCube().getCImage().getPseudoPoints();
			 newrp.colorArray = m_UI.getCube().getCImage().getPseudoColors();
			 // Only the x coordinates are copied into points, and readPresets later recreates the
			 // curve points with y 10.
			 if (newrp.pointArray != null) {
				 newrp.points = new double[newrp.pointArray.length];
					int c=0;
					for (Point2D p:newrp.pointArray) {
						newrp.points[c] = p.getX();
						c++;
					}
			 }
			 // The new preset is appended at the end, which is why resetList scrolls to the bottom
			 // to show it.
			 presets.add(newrp);
			 resetList();
			 updatePresets(presets);
			

		}
		
	}
	/**
	 * Wraps the same vector in a fresh JList and reattaches the renderer and listeners, which
	 * drops the old image cache.
	 */
	private void resetList() {
		
		presetList  = new JList(presets);
		sp.getViewport().setView(presetList);
		sp.getViewport().setOpaque(false);
		presetList.setOpaque(false);
		addListRendererAndSelectionListener();
		// Deferred so that the new list has been laid out and reports its full height before the
		// view is moved to the end.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				sp.getViewport().setViewPosition(new Point(0,presetList.getPreferredSize().height));


			}
		});
		
	}
	
	@Override
	protected int getHelpCode() {

		return 0;
	}

	public static Vector<RendPreset> getPresets() {
		return presets;
	}
	/**
	 * Returns null when the stored default index is past the end of the list.
	 */
	public static RendPreset getDefaultPreset() {
		if (presets == null || m_DefaultPreset >= presets.size()) return null;
		return presets.get(m_DefaultPreset);
	}
	/**
	 * Downloads and decodes the preset list, fetches thumbnail i for the i-th entry and rebuilds
	 * each curve from its stored x values. The result replaces the shared presets even when it is
	 * empty.
	 */
	public static Vector<RendPreset> readPresets(IRxApplication app) {
		Vector<RendPreset> list = new Vector<RendPreset>();
		ObjectInputStream objStream = null;
		ByteArrayInputStream inBStream = null;
		byte[] stream = null;
		
				try {
					// A missing file or a fetch error leaves stream null and the list empty.
					stream = app.getBaseProxy().getSysFile("rend_presets/rend_presets.xml"); 
				} catch (Exception ex) {
				}
				if (stream != null) {
					try {
						// The XML is checked against the allowed classes and methods before
						// XMLDecoder runs; any exception from the check or the decode leaves the
						// list empty.
						DicomTools.checkContentXml(stream, PRESET_CLASSES, PRESET_METHODS);
						inBStream = new ByteArrayInputStream(stream);
						XMLDecoder d = new XMLDecoder(
			                    new BufferedInputStream(inBStream));
						list =  (Vector<RendPreset>) d.readObject();
						d.close();

					} catch (Exception ex) {
					}
				}
				int c=0;
				
				// Thumbnails are matched by position, so rend_preset_0.png belongs to the first
				// entry; updatePresets writes them in the same order.
				for (RendPreset rp : list) {
					stream = null;
					
					
					try {
						stream = app.getBaseProxy().getSysFile("rend_presets/rend_preset_"+c+".png"); 
					} catch (Exception ex) {
					}
					// If the image is missing or unreadable, bi keeps whatever the decoder left.
					if (stream != null) {
						try {
							BufferedImage bi = ImageIO.read(new ByteArrayInputStream(stream));
							rp.bi = bi;
						} catch (IOException ex) {
						}
					}
					// only the x coordinates are stored; rebuild the curve points
					if (rp.points != null && rp.points.length > 0) {
					rp.pointArray = new Point2D[rp.points.length];
					int cc=0;
					for (double x : rp.points) {
						// Fixes y at 10, matching the built-in curves.
						rp.pointArray[cc] = new Point2D.Double(x,10);
						cc++;
					}
					
					}
					c++;
				}
			
		presets = list;
		return list;

	}

	/**
	 * Writes the list as XML to a temp file and uploads it as the presets file, then uploads each
	 * preset's thumbnail as a numbered PNG in list order.
	 */
	public void updatePresets(Vector<RendPreset> list) {
		File xmlFile=null;
        FileOutputStream xmlStream=null;
        XMLEncoder e = null;
        
        try {
            // The temp file only stages the bytes for upload and is deleted after a successful
            // save.
            xmlFile=File.createTempFile("rend_presets","xml");
            xmlStream=new FileOutputStream(xmlFile);

 
            e = new XMLEncoder(
                  new BufferedOutputStream(xmlStream));
            
            e.writeObject(list);
            // Closing the encoder flushes the XML before the bytes are read back below.
            e.close();
         } catch (IOException ioe) {
        	 System.out.println("RendOptions:Unable to save presets:"+ioe);
        }finally {
            try {
                if (xmlStream!=null)
                	xmlStream.close();
            }catch (IOException ioe) {}
        
		}
        
		try {
			byte[] filebytes = FileTools.readAsBytes(xmlFile);
			m_App.getBaseProxy().saveSysFile("rend_presets/rend_presets.xml", filebytes);
			xmlFile.delete();
		} catch (Exception ee) {
			System.out.println("RendOptions:Unable to save presets:"+ee);

		}
		int c=0;

		// Each thumbnail is saved on its own, and a failure is printed while the counter still
		// advances, so later files keep their list positions.
		for (RendPreset rp : presets) {
			try {
				BufferedImage b = rp.bi;
				File tf = File.createTempFile("rend_preset", "png");
				ImageIO.write(b, "png", tf);
				byte[] filebytes = FileTools.readAsBytes(tf);
				m_App.getBaseProxy().saveSysFile("rend_presets/rend_preset_"+c+".png", filebytes);
				tf.delete();
			} catch (Exception ee) {
				System.out.println("RendOptions:Unable to save presets:"+ee);
			}
			
			c++;
		}
		
	
	}
	
}
