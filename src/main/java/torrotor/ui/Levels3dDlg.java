/*
 * Shows a histogram of a voxel cube's 12-bit data (0 to 4095) and lets the user pick a low/high
 * input range, a gamma and, when docolors is set, a pseudo-color gradient for the 3D renderer. The
 * constructor reads the current settings from the cube or from the shared renderer UI, builds the
 * histogram, square-root and cumulative tables, and lays out the panels. updateValues then pushes
 * edits back to the display, and onCancel restores the values saved at construction. The docolors
 * flag picks which target is read and written throughout.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.ui.EMFit;
import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;

public class Levels3dDlg extends LevelsDlg {

	static Levels3dDlg _instance = null;

	/**
	 * Cube whose data feeds the histogram; it stays null if the constructor returns early, and
	 * setVisible then refuses to show the dialog.
	 */
	VoxelCube m_Cube;
	AbstractUI m_CubeUI;
	/**
	 * Static, so it is shared by all dialogs and keeps the last non-null ui passed to any
	 * constructor.
	 */
	static AbstractUI m_VoxelCubeUI;
	
	public Levels3dDlg(Frame frm,VoxelCube cube,AbstractUI ui,boolean docolors) {
    	/** Call base-class constructor and set dialog's name. */
    	super (frm,ResImg3D.L_ADJUST_LEVELS,null);
    	this.setUndecorated(true);
    	Levels3dDlg.docolors = docolors;

    	// An early return here leaves m_Cube and m_CubeUI null, so setVisible later returns
    	// without showing the dialog.
    	if(cube==null) return;
    	if(cube.getData()==null) return;

		m_Cube=cube;
		m_CubeUI=ui;
		
		if(ui instanceof AbstractUI) {
			m_VoxelCubeUI = ui;
		}

		int level;
		int window;
		if(!docolors) {
			m_Gamma=m_Cube.getGammaValue();
			level=m_Cube.getLevelValue();
			window=m_Cube.getWindowValue();
		} else {
			// In color mode the settings come from the renderer UI, so without one there is
			// nothing to edit.
			if(m_VoxelCubeUI==null) return;
			m_Threshold = m_VoxelCubeUI.getRendThreshold();
			m_Gamma = m_VoxelCubeUI.getRendGamma();
			level = m_VoxelCubeUI.getRendLevel();
			window = m_VoxelCubeUI.getRendWindow();
		}

		// These old values are what onCancel writes back.
		m_OldThreshold = (int)m_Threshold;
		m_OldGamma=m_Gamma;
		m_OldLevel=level;
		m_OldWindow=window;
		
		// Turns level/window into a low/high range clamped to 0..4095 with low below high; e.g.
		// level 2048, window 1000 gives 1548..2548, while level 100, window 400 gives -100, raised
		// to 0, and 300.
		m_Low=level-window/2;
		m_High=level+window/2;
		if(m_Low<0)    m_Low=0;
		if(m_Low>4094) m_Low=4094;
		if(m_High<m_Low) m_High=m_Low+1;
		if(m_High>4095) m_High=4095;
		
		m_OldLow=(int)m_Low;
		m_OldHigh=(int)m_High;

		if(!docolors) {
			cube.getLookupTable();
		} else {
			m_VoxelCubeUI.getRendLookupTable();
		}

	    JPanel hg=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    hg.setPreferredSize(new Dimension(m_Width+2,m_Height));
	    hg.setBackground(Color.WHITE);
	    hg.setBorder(BorderFactory.createLineBorder(Color.BLACK,1));

	    this.getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK,1));

		// Create Histogram for Data
		short[][] cdata=m_Cube.getData();
		// Counts every voxel into one of 4096 bins, clamping negatives to bin 0 and anything above
		// 4095 into the last bin; datasize ends up as the total voxel count.
		int datasizez=cdata.length;
		int datasize=0;
		for(int i=0;i<4096;i++) 
			m_Histo[i]=0;
		int curid=m_Cube.getCImage().getImageID();
		  for(int i=datasizez,j,d;--i>=0;) {
			datasize+=cdata[i].length;
			for(j=cdata[i].length;--j>=0;) {
			  d=cdata[i][j];
			  if(d<0) d=0;
			  if(d>m_Histo.length-1) d=m_Histo.length-1;
			  m_Histo[d]+=1.0;
			}
		}
		if(curid!=0) m_LastImageID=curid;
		//
		// calculate square-root scaled histogram
		// + plot lookup-table
		//
		m_PlotLUTable[0]=0;
		// Bin 0 is skipped, so m_LogHisto[0] is not written here; the square root flattens tall
		// peaks so small bins stay visible in the plot.
		for(int i=1;i<4096;i++) {
			m_PlotLUTable[i]=i;
			double histoval=m_Histo[i];
			if(histoval>0)
				m_LogHisto[i]=Math.sqrt(m_Histo[i]);
			else
				m_LogHisto[i]=0;
		}

		maxhisto=1; minhisto=1;
		maxhistoval=m_Histo[1]; minhistoval=m_Histo[1];
		double cur=0,ave=0;
		// Voxels in bin 0 are left out of the total, so m_Cumulative runs from bin 1 and reaches
		// 1.0 at bin 4095; e.g. 1000 voxels with 200 zeros gives a divisor of 800.
		double datasized=datasize-m_Histo[0];
		for(int i=1;i<4096;i++) {
			double histoval=m_Histo[i];
			ave+=histoval;
			cur+=(histoval)/datasized;
			m_Cumulative[i]=cur;
			// Because of the else-if, a bin that sets a new minimum is not also checked for a new
			// maximum in the same step.
			if(histoval<minhistoval) {
				minhistoval=histoval;
				minhisto=i;
			}
			else if(histoval>maxhistoval) {
				maxhistoval=histoval;
				maxhisto=i;
			}
		}
		ave=ave/datasized;
		maxlogval=Math.sqrt(maxhistoval);
		
		ArrayList<Integer> nos = new ArrayList<Integer> ();
		for(int i=1;i<4096;i++) {
			nos.add(new Integer(i));
		}		
		Collections.sort(nos,new Comparator() {
			public int compare(Object o1, Object o2) {
				Integer i1=(Integer)o1;
				Integer i2=(Integer)o2;
				return (int)(m_Histo[i2.intValue()]-m_Histo[i1.intValue()]);
			}
		});

    final LevelsDlg.HistoPanel histoPanel = new LevelsDlg.HistoPanel(m_LogHisto,true);
    hg.add(histoPanel);

    JPanel inner=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    inner.add(hg);

    JPanel updown=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // Each scale button changes the histogram panel's vertical scale and then refreshes this label
    // to show the new factor.
    final JLabel scalelabel=new JLabel(""+histoPanel.getScale());
    AbstractAction upact=new AbstractAction("\u2191") {
    	public void actionPerformed(ActionEvent ae) {
    		histoPanel.scaleUp();
    		scalelabel.setText(""+histoPanel.getScale());
    	}
    };
    AbstractAction onetooneact=new AbstractAction("1:1") {
    	public void actionPerformed(ActionEvent ae) {
    		histoPanel.setScale(1.0);
    		scalelabel.setText(""+histoPanel.getScale());
    	}
    };
    AbstractAction downact=new AbstractAction("\u2193") {
    	public void actionPerformed(ActionEvent ae) {
    		histoPanel.scaleDown();
    		scalelabel.setText(""+histoPanel.getScale());
    	}
    };
    JButton upbutton=new JButton(upact);
    upbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
    updown.add(upbutton);
    updown.add(Box.createHorizontalStrut(4));
    
    JButton onebutton=new JButton(onetooneact);
    onebutton.setAlignmentY(JButton.TOP_ALIGNMENT);
    updown.add(onebutton);
    updown.add(Box.createHorizontalStrut(4));
    
    JButton downbutton=new JButton(downact);
    downbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
    updown.add(downbutton);

    JPanel minmaxpanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    minmaxpanel.add(new JLabel("0")); minmaxpanel.add(Box.createHorizontalGlue());
    minmaxpanel.add(new JLabel(ResImg3D.L_INPUT_VALUES)); minmaxpanel.add(Box.createHorizontalGlue());
    minmaxpanel.add(new JLabel("4095"));
    add(minmaxpanel);

    m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    if(docolors) {
    	add(m_ColorPanel);
    }
    
    add(inner);
    
    //setting data-values input fields
    JPanel valpanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // Initial texts only; updateValues overwrites them with the real range and gamma when the
    // dialog is first shown.
    low = new RxTextField(4,4); low.setText("0");
    low.setHorizontalAlignment(JTextField.CENTER);
    gamma = new RxTextField(4,5); gamma.setText("1.0");
    gamma.setHorizontalAlignment(JTextField.CENTER);
    high = new RxTextField(4,4); high.setText("4095");
    high.setHorizontalAlignment(JTextField.CENTER);
    valpanel.add(low);
    valpanel.add(Box.createHorizontalGlue());
    valpanel.add(m_GammaLabel);
    valpanel.add(gamma);
    valpanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));
    valpanel.add(Box.createHorizontalGlue());
    valpanel.add(high);
    add(valpanel);

    if(docolors) {
        //fit data range to 3d data
    	double zero=m_Histo[0];
    	m_Histo[0]=0;
        final EMFit pvem=new EMFit(m_Histo,histoPanel,m_Width,m_Height,4095);
    	m_Histo[0]=zero;
	    AbstractAction fitaction=new AbstractAction("F") {
	    	public void actionPerformed(ActionEvent ae) {
	    		pvem.StartEM();
	    	}
	    };


	    // Set up a gradient panel, this is what we are going to do our drawing of
	    gp = new LevelsDlg.GradientPanel(frm);
	    gp.setLayout(new BoxLayout(gp,BoxLayout.X_AXIS));
	    // fit-to-range button
	    fitbutton=new JButton(fitaction);
	    fitbutton.setAlignmentX(JButton.TOP_ALIGNMENT);
	    fitbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
	    fitbutton.setToolTipText(ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA);
	    Dimension bd=fitbutton.getPreferredSize();
	    // The gradient is made narrower by half the button height so that it fits beside the
	    // gradient menu button, which is created at that width.
	    gp.setMinimumSize(new Dimension(m_Width-bd.height/2,bd.height));
	    gp.setPreferredSize(new Dimension(m_Width-bd.height/2,bd.height));
	    gp.setMaximumSize(new Dimension(m_Width-bd.height/2,bd.height));
	    
	    // Default color button
	    createGradientMenu(bd.height/2,bd.height);

	    gp.setAlignmentY(JButton.TOP_ALIGNMENT);
	    m_GradientButton.setAlignmentY(JButton.TOP_ALIGNMENT);
	    m_GradientButton.setAlignmentX(JButton.TOP_ALIGNMENT);
	    
	    m_ColorPanel.add(gp);
	    m_ColorPanel.add(m_GradientButton);
	    m_ColorPanel.setMinimumSize(new Dimension(m_Width,bd.height));
	    m_ColorPanel.setPreferredSize(new Dimension(m_Width,bd.height));
	    m_ColorPanel.setMaximumSize(new Dimension(m_Width,bd.height));

	    //reset ranges button
	    AbstractAction resetAction=new AbstractAction("R") {
	    	public void actionPerformed(ActionEvent ae) {
	    		gp.reset();
	    		gp.repaint();
	    	}
	    };
	    resetbutton=new JButton(resetAction);
	    resetbutton.setToolTipText(ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT);
	    resetbutton.setAlignmentX(JButton.TOP_ALIGNMENT);
	    resetbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
	    fitbutton.setAlignmentX(JButton.TOP_ALIGNMENT);
	    fitbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
    }

    //setting cutoff/percentiles
    JPanel pctpanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // Both fields show percentages of non-zero voxels: the share below the low bound and the share
    // above the high bound.
    lowpct = new RxTextField(5,5);
    lowpct.setAlignmentY(JTextField.TOP_ALIGNMENT);
    highpct = new RxTextField(5,5);
    highpct.setAlignmentY(JTextField.TOP_ALIGNMENT);
    lowpct.setText("0.01"); lowpct.setHorizontalAlignment(JTextField.CENTER);
    highpct.setText("0.01"); highpct.setHorizontalAlignment(JTextField.CENTER);
    pctpanel.add(lowpct);
    JLabel pct1=new JLabel("%");
    pct1.setAlignmentY(JLabel.TOP_ALIGNMENT);
    pct1.setVerticalAlignment(JLabel.CENTER);
    pctpanel.add(pct1);
    
    if(docolors) {
    	pctpanel.add(Box.createHorizontalGlue());
    	pctpanel.add(fitbutton);
    }
    
    pctpanel.add(Box.createHorizontalGlue());
    pctpanel.add(updown);

    if(docolors) {
    	pctpanel.add(Box.createHorizontalGlue());
    	pctpanel.add(resetbutton);
    }

    
    pctpanel.add(Box.createHorizontalGlue());
    JLabel pct2=new JLabel("%");
    pct2.setAlignmentY(JLabel.TOP_ALIGNMENT);
    pct2.setVerticalAlignment(JLabel.CENTER);
    pctpanel.add(pct2);
    pctpanel.add(highpct);
    add(pctpanel);

    //make dialog draggable by the min/max label row
    addMouseMotionListener(new MouseMotionAdapter() {
    	// Screen point and dialog location captured by mouseMoved while the pointer is over the
    	// min/max label row; orig is null elsewhere, which disables dragging.
    	Point orig=null;
    	Point loca=null;
    	public void mouseMoved(MouseEvent me) {
    		if(minmaxpanel.getBounds().contains(me.getPoint())) {
    			Point conv=new Point(me.getPoint());
    			SwingUtilities.convertPointToScreen(conv,me.getComponent());
    			orig=conv;
    			loca=instance.getLocation();
    		}
    		else
    			orig=null;
    	}
    	public void mouseDragged(MouseEvent me) {
    		Point conv=new Point(me.getPoint());
    		SwingUtilities.convertPointToScreen(conv,me.getComponent());
    		final Point curp=conv;
    		if(orig!=null) SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				// Moves the dialog by the distance dragged; e.g. dialog at x 100, press at
    				// screen x 500, pointer now at 520 gives 100-(500-520)=120.
    				m_LocationX=loca.x-(orig.x-curp.x);
    				m_LocationY=loca.y-(orig.y-curp.y);
    				Levels3dDlg.this.setLocation(m_LocationX,m_LocationY);
    			}
    		});
    	}
    });

    addOkCancelPanel();

    /** Pack the dialog before presenting it */
    pack();


    //
    // Load Pseudo-colors, if stored
    //
    if(docolors) {
    	if(m_Cube!=null && m_Cube.getCImage()!=null) {
    		// These arrays are replaced right away by the stored or default points and colors.
    		m_Points = new Point2D[4];
    		m_Colors = new Color[4];
    		// Get the existing pseudo points/colors, if set
    		Point2D[] pointArray = m_Cube.getCImage().getPseudoPoints();
    		Color[] colorArray = m_Cube.getCImage().getPseudoColors();

    		// No pseudo points or colors are found, create defaults
    		if (pointArray == null) {
    			m_Points = PseudoColors.getDefaultPseudoPointsFor3D();
    		} else {
    			m_Points = pointArray;
    		}
    		if (colorArray == null) {
    			m_Colors = PseudoColors.getDefaultPseudoColors();
    		} else {
    			m_Colors = colorArray;
    		}
    		// Saves the loaded gradient first so that onCancel can restore it, then pushes it to
    		// the renderer so the view matches the dialog from the start.
    		saveOldGradientValues();
    		updateColorsToRenderer();
    	}
    }
    
    // A negative x means no position has been stored yet by dragging, so the dialog is centred on
    // the frame; otherwise it reopens where it was last dragged.
    if(m_LocationX<0) 
    	LoginDialog.centerOnComponent(frm,this);
    else
    	setLocation(m_LocationX,m_LocationY);
}

	/**
	 * Stores the current points and colors on the cube's image, then, if a renderer UI exists,
	 * rebuilds m_ColorLookup from them and tells the controller and renderer to redraw.
	 */
	public void updateColorsToRenderer() {
		if(m_Cube!=null && m_Cube.getCImage()!=null) {
			m_Cube.getCImage().setPseudoPoints(m_Points);
			m_Cube.getCImage().setPseudoColors(m_Colors);
		}

		if(m_VoxelCubeUI!=null) {
			Lut.calculatePseudoLUT(m_ColorLookup, m_Points, m_Colors);
    		m_VoxelCubeUI.m_RendererPanel.setColorLookupTable(m_ColorLookup);
    		m_VoxelCubeUI.getController().lookupTableChanged();
    		m_VoxelCubeUI.m_RendererPanel.updateImage();
		}
	}
	
    @Override
    public void updateValues() {
    	// Percentages read the cumulative table; e.g. if m_Cumulative[1548] is 0.25 the low field
    	// shows 25.00, and if m_Cumulative[2548] is 0.9 the high field shows 10.00.
    	low.setText(Integer.toString((int)m_Low));
    	high.setText(Integer.toString((int)m_High));
    	String str=String.format(Locale.US,"%.2f",m_Gamma);
    	gamma.setText(str);
    	str=String.format(Locale.US,"%.2f",(m_Cumulative[(int)m_Low]*100));
    	lowpct.setText(str);
    	str=String.format(Locale.US,"%.2f",((1-m_Cumulative[(int)m_High])*100));
    	highpct.setText(str);
    	try {
    		// The lookup table wraps m_NewLUTable16, so calcLut16 fills that array; its unsigned
    		// values go to the plot table before each entry is divided by 16.
    		LookupTable slt = new ShortLookupTable(0, m_NewLUTable16);
   			Lut.calcLut16(slt,true,(int)m_Low,(int)m_High,m_Gamma,4095);
   			for(int i=0;i<m_NewLUTable16.length;i++) {
   				m_PlotLUTable[i]=m_NewLUTable16[i]&0xFFFF;
   				m_NewLUTable16[i]/=16;
   			}
   			// Level is the middle of the range; e.g. 1548..2548 gives window 1000 and level 2048,
   			// which the slice UI receives divided by 16 as 62 and 128.
   			int window=(int)m_High-(int)m_Low;
   			int level=(int)m_Low+(window/2);
   			if(!docolors) {
   				m_Cube.setGammaValue(m_Gamma);
   				m_Cube.updateLookupTable((int)m_Low,(int)m_High,m_Gamma);
   				m_CubeUI.setLevel(level/16);
   				m_CubeUI.setWindow(window/16);
   				m_CubeUI.getController().lookupTableChanged();
   			}
   			else {
   				m_VoxelCubeUI.setRendThreshold((int)m_Threshold);
   				m_VoxelCubeUI.setRendGamma(m_Gamma);
   				m_VoxelCubeUI.setRendLevel(level);
   				m_VoxelCubeUI.setRendWindow(window);
   				m_VoxelCubeUI.updateRendVals();
   			}        		

   			double[] histo=new double[256];
   			if(!docolors) {
   				// Builds the output histogram from the lowest byte of each int pixel of the three
   				// slice images, counted into 256 bins; images without an int data buffer are
   				// skipped.
   				Object[] dirs={CubeOrientation.DIR_X,CubeOrientation.DIR_Y,CubeOrientation.DIR_Z};
   				for(int j=0;j<3;j++) {
   					SlicePanel p1=null;
   					try {p1=m_CubeUI.getPanel(dirs[j]);} catch(Exception ex) {};
   					if(p1!=null) {
   						BufferedImage b1=p1.m_Image;
   						if(b1!=null) {
   							DataBuffer db = b1.getData().getDataBuffer();
   							if(db instanceof DataBufferInt) {
   								DataBufferInt dbi = (DataBufferInt)db;
   								int[] data=dbi.getData();
   								for(int i=0;i<dbi.getData().length;i++) {
   									int off=data[i]&0xFF;
   									histo[off]++;
   								}
   							}
   						}
   					}
   				}
   				updateResultHistogram(histo);
   			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
    }

    protected void updateGradient() {
		// nothing to do
	}
    
    /**
     * Only acts in color mode while a dialog exists: it copies the renderer's 256-bin result
     * histogram, normalizes it and repaints the dialog.
     */
    public static void updateResultHistogram() {
    	if(instance!=null && docolors) {
    		double[] histo=new double[256];
    		int[] reshisto=m_VoxelCubeUI.m_RendererPanel.getResultHistogram();
    		if(reshisto!=null) for(int i=0;i<256;i++)
   				histo[i]=reshisto[i];
   			updateResultHistogram(histo);
    		instance.repaint();
    	}
    }

	private static void updateResultHistogram(double[] histo) {
		// With m_Scale set, bins are square-rooted first, just like the input histogram.
		if(m_Scale)
			for(int i=0;i<256;i++) 
				histo[i]=Math.sqrt(histo[i]);
		
		// The maximum is taken over bins 1..255 only, so a large bin 0 cannot flatten the plot;
		// bin 0 is still normalized but clamped to 1, e.g. 500 against a max of 100 gives 1.
		double maxval=histo[1];
		double minval=histo[1];
		for(int i=2;i<256;i++) {
			if(histo[i]>maxval) maxval=histo[i];
		}
		for(int i=0;i<256;i++) {
			float v=(float)histo[i]/(float)maxval;
			if(v>1) v=1;
			m_ResHisto3d[i]=v;
		}
	}
    
    /**
     * The first setVisible call runs updateValues once, so the fields, tables and display match
     * the loaded settings before the dialog appears.
     */
    boolean first=true;
	public void setVisible(boolean f) {
		if(m_Cube==null || m_CubeUI==null) return;
		if(first) { first=false; updateValues(); }
		super.setVisible(f);
	}

	public void onOK() {
		updateGradient();
		// Edits are already live through updateValues, so accepting only closes the dialog and
		// clears the shared instance.
		this.dispose();
		instance=null;
	}

	public void onCancel() {
		if(docolors) {
			// Restores the saved gradient and repaints it right away, then pushes it back to the
			// image and renderer.
			setOldGradientValuesBack();
			updateGradient();
			if(gp!=null && gp.getGraphics()!=null) {
				gp.paint(gp.getGraphics());
				updateColorsToRenderer();
			}
		}
		
    	this.dispose();
    	// Writes back the settings captured in the constructor; old level and window are in full
    	// 0..4095 units, so they get the same division by 16 for the slice UI as updateValues
    	// uses.
    	if(!docolors) {
			if(m_Cube!=null && m_CubeUI!=null) {
				m_Cube.setGammaValue(m_OldGamma);
				m_Cube.updateLookupTable(m_OldLow,m_OldHigh,m_OldGamma);
				m_CubeUI.setLevel(m_OldLevel/16);
				m_CubeUI.setWindow(m_OldWindow/16);
				m_CubeUI.getController().lookupTableChanged();
			}
    	} else {
    		if(m_VoxelCubeUI!=null) {
    			m_VoxelCubeUI.setRendThreshold(m_OldThreshold);
    			m_VoxelCubeUI.setRendGamma(m_OldGamma);
				m_VoxelCubeUI.setRendLevel(m_OldLevel);
				m_VoxelCubeUI.setRendWindow(m_OldWindow);
				m_VoxelCubeUI.updateRendVals();
    		}
    	}
    	instance=null;
	}

    /**
     * Applies the default color set whose index matches the clicked menu item, together with the
     * default 2D points, then repaints the gradient and updates the renderer.
     */
    public class MenuItemListener extends AbstractAction {	
    	public void actionPerformed(ActionEvent e) {
    		int set=0;
    		
    		// Find the menu item index
    		JMenuItem item = (JMenuItem)e.getSource();
    		// The loop does not stop at a match, so the last matching index wins; with no match,
    		// set 0 is used.
    		for(int i=0; i < m_Sets; i++) {
    			if(m_MenuItems[i].equals(item)) {
    				set = i;   				
    			}
    		}
    		// Update the pseudo colors and repaint
    		m_Colors = PseudoColors.getDefaultPseudoColors(set);
    		m_Points = PseudoColors.getDefaultPseudoPointsFor2D();

    		gp.repaint();
    		updateColorsToRenderer();
    	}
    }
}
