/*
 * Builds a non-modal dialog that examines one implant of the plan at a time against the voxel
 * cube: four image panels, two graph panels, a table of inside and outside statistics, and
 * controls for measure ranges, colors and density coloring. Model change events from the
 * controller set the current implant and the list of browsable implants. setValues then derives a
 * coordinate frame from the implant's two control points and pushes sizes and orientations to the
 * panels. Three shared CubeOrientation objects tie the panels together: the slice orientation
 * (both sectional panels, ring and sectional graph), the axial orientation (axial panel and axial
 * graph) and the implant orientation (sectional panels, axial panel and sectional graph). The
 * panels call back into the dialog for sizes, colors, thicknesses and implant and nerve
 * projections, while slider moves, rotations and slice changes flow from the dialog back out to
 * them.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

/* HUDlg shows the current implant in sectional, axial and ring views, with its colors and diameters.
    It also calculates mean values and standard deviations of the HU values inside and outside the implant,
    allows to change the measure ranges for these calculations and provides projections of the implant
    and the nerves for the panels. */
public class HUDlg extends RxDialog implements ModelChangeListener,IColorReceiver {
    /**
     * Millimetres per voxel. It is used to turn every millimetre size into pixels and starts at
     * 0.16 until setValues reads the cube's real value.
     */
    private double m_PixelSize;

    JSlider m_UpperSlider = new JSlider();
    JSlider m_LowerSlider = new JSlider();

    /**
     * Implant shown by the dialog, replaced on each relevant model change event. It is null when
     * the plan has no current implant, and most methods below then cannot run.
     */
    protected ImplantModel m_CurrentImplant;
    protected VoxelCube m_Cube;
    /**
     * Frame built from the unrotated control points, shared by the sectional panels, the ring
     * panel and the sectional graph, and turned by rotateSections.
     */
    private CubeOrientation m_SliceOrientation;
    /**
     * Same starting frame as the slice orientation, kept separately so the axial views are not
     * turned by rotateSections.
     */
    private CubeOrientation m_AxialOrientation;
    /**
     * Frame built from the rotated control points of the implant. It is turned together with the
     * slice orientation in rotateSections.
     */
    private CubeOrientation m_ImplantOrientation;
    protected AbstractUI m_CubeContainer;

    private Frame m_DialogOwner;

    private PlanActionController m_Controller;

    private HUSectionalPanel m_CrossPanelA;
    private HUSectionalPanel m_CrossPanelB;
    private HUAxialPanel m_AxialPanel;
    private HURingPanel m_RingPanel;
    private HUSectionalGraphPanel m_CrossGraphPanel;
    private HUAxialGraphPanel m_AxialGraphPanel;
    /**
     * Fixed reference axis that rotateSections measures the rotated X and Y axes against to place
     * the ring panel's cross lines.
     */
    private Vec3 m_RefX;
    /**
     * Cross-section axes passed to the axial panel. setValues resets them to the unit axes, and
     * rotateSections turns all three about the current Z axis.
     */
    private Vec3 m_RotX;
    private Vec3 m_RotY;
    private Vec3 m_RotZ;

    /**
     * Density color stops, paired by index with m_PseudoColors. Both arrays are replaced by
     * reference in updatePseudoParameters.
     */
    private Point2D[] m_PseudoPnts;
    private Color[] m_PseudoColors;

    private JLabel m_MeanInValLabel;
    private JLabel m_StdInValLabel;
    private JLabel m_MeanOutValLabel;
    private JLabel m_StdOutValLabel;

    /**
     * Formats statistics and slider labels with two decimals, using the separators of the default
     * locale.
     */
    protected NumberFormat m_TwoDigitFormat;
    /**
     * Width of the outer measure shell in pixels, that is the slider millimetres divided by
     * m_PixelSize; 3 mm at 0.16 mm gives 18.75.
     */
    private double m_OuterThickness;
    /**
     * Depth of the inner measure shell in pixels, measured inward from the implant border.
     * updateInnerSlider overwrites it with the full implant radius.
     */
    private double m_InnerThickness;
    /**
     * Number of sample points on the ring, as returned by createRing. It is used as the width of
     * the sectional and axial panels.
     */
    private int m_Width;
    /**
     * View height in pixels: 1.5 times the implant length, so the views reach beyond the implant.
     */
    private int m_Height;
    private int m_Radius;
    private Color m_ImplantColor;
    private Color m_OutsideColor;
    private Color m_InsideColor;

    private JRadioButton m_ImplantButton;
    private JRadioButton m_OutsideButton;
    private JRadioButton m_InsideButton;
    private JToggleButton m_ColorButton; 
 private JToggleButton m_HistoButton; 
 /**
  * Toggle button that opened the dialog. onCancel deselects it, so setSource must be called before
  * the dialog can be closed.
  */
 private JToggleButton m_Source;
    private JButton m_PreviousButton;
    private JCheckBox m_PseudoMode;

    private ColorChooserDlg m_ColorDlg;
    private HUColorLevelsDlg m_ColorLevelDlg; 
 private JLabel m_OuterLabel; 
 private JLabel m_InnerLabel; 
 private JSlider m_InnerSlider; 
 private JSlider m_OuterSlider; 
 private ChangeListener m_InnerSliderListener; 
 private ChangeListener m_OuterSliderListener;

    /**
     * Ids of the browsable implants, with surface scans and crowns left out, in the order the
     * Hashtable enumerated them. It is rebuilt on each relevant model event.
     */
    private Vector<Integer> m_ImplantKeys; 
 /**
  * Nerve splines from the plan. The field stays null until an event with id 6 arrives, and the
  * nerve projection methods iterate it without a null check.
  */
 private Hashtable<Integer,SplineModel> m_Nerves;

    /** Creates a new instance of HUDlg */
    public HUDlg(Frame frameParent,
                 VoxelCube v,
                 AbstractUI container,
                 PlanActionController controller) {
        // The false and true flags are passed on to RxDialog. The dialog is labelled as the
        // implant verification view.
        super(frameParent,ResImg3D.L_IMPLANT_VERIFICATION,false,true);

        m_RefX = new Vec3(1,0,0);

        m_PixelSize = 0.16;
        // Default outer range of 3 mm in pixels; at 0.16 mm per voxel this is 18.75, matching the
        // outer slider's initial value of 30 tenths of a millimetre.
        m_OuterThickness = 3.0/m_PixelSize;
        m_InnerThickness = 1.0;

        m_ImplantColor = new Color(0,102,255);
        m_OutsideColor = new Color(204,0,204);
        m_InsideColor = new Color(255,153,0);
        m_PseudoPnts = new Point2D.Double[4];
        m_PseudoColors = new Color[4];

        m_DialogOwner = frameParent;
        m_CubeContainer = container;
        m_Cube = v;
        m_Controller = controller;
        // Registers for model events before the GUI exists, so the dialog learns its implant and
        // nerve list from later controller events.
        m_Controller.addModelChangeListener(this);

        m_SliceOrientation = new CubeOrientation(m_Cube);
        m_AxialOrientation = new CubeOrientation(m_Cube);         
 m_ImplantOrientation = new CubeOrientation(m_Cube);

        // create GUI
        createGUI();

        // setup default pseudo values;
        m_PseudoPnts[0] = new java.awt.geom.Point2D.Double(0.25,10);
        // Default density stops: x rises from 0.25 to 0.9 and every y is 10, paired by index with
        // black, red, orange and yellow below.
        m_PseudoPnts[1] = new java.awt.geom.Point2D.Double(0.56,10);
        m_PseudoPnts[2] = new java.awt.geom.Point2D.Double(0.69,10);
        m_PseudoPnts[3] = new java.awt.geom.Point2D.Double(0.9,10);

        m_PseudoColors[0] = Color.BLACK;
        m_PseudoColors[1] = Color.RED;
        m_PseudoColors[2] = Color.ORANGE;
        m_PseudoColors[3] = Color.YELLOW;

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // DecimalFormatSymbols() takes the default locale, so the decimal separator of the value
        // labels follows the user's locale.
        m_TwoDigitFormat = new DecimalFormat("0.00",dfs);

        setLocationRelativeTo(frameParent);
    }

    /**
     * Lays out the panels in two fixed-size rows: ring, two sectional panels and sectional graph
     * on top; statistics, options, axial panel and axial graph below. It also wires the sliders,
     * color controls and browse buttons. Every panel gets the same cube and this dialog as
     * callback, and the orientation objects passed in decide which panels move together.
     */
    private void createGUI() {
        Container contentPane = getContentPane();

        contentPane.add(PanelFactory.createFillerY());

        // pane for implant views
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        JPanel container = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel upperPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The minimum, preferred, maximum and actual size are all set to one value so BoxLayout
        // cannot stretch or shrink the row.
        upperPanel.setMinimumSize(new Dimension(860,300));
        upperPanel.setPreferredSize(new Dimension(860,300));
        upperPanel.setMaximumSize(new Dimension(860,300));        
        upperPanel.setSize(new Dimension(860,300));


        // The two sectional panels share the same orientations and differ only in the boolean flag
        // passed in; their green and red borders tell them apart.
        m_CrossPanelA = new HUSectionalPanel(m_Cube,m_SliceOrientation,
                m_ImplantOrientation, m_CubeContainer,false, this);
        m_CrossPanelA.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.GREEN,Color.GREEN));


        m_CrossPanelB = new HUSectionalPanel(m_Cube,m_SliceOrientation,
                m_ImplantOrientation, m_CubeContainer,true, this);
        m_CrossPanelB.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.RED,Color.RED));

        m_AxialPanel = new HUAxialPanel(m_Cube, m_AxialOrientation,
                m_ImplantOrientation, this);
        m_AxialPanel.setAlignmentX(0.0f);
        m_AxialPanel.setAlignmentY(0.0f);
        m_AxialPanel.setMinimumSize(new Dimension(250,250));
        m_AxialPanel.setPreferredSize(new Dimension(250,250));
        m_AxialPanel.setMaximumSize(new Dimension(250,250));
        m_AxialPanel.setSize(new Dimension(250,250));
        m_AxialPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.BLUE,Color.BLUE));

        m_RingPanel = new HURingPanel(m_Cube, m_SliceOrientation,
                m_CubeContainer, this);
        m_RingPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.CYAN,Color.CYAN));

        m_CrossGraphPanel = new HUSectionalGraphPanel(m_Cube, m_SliceOrientation,
                m_ImplantOrientation,  m_CubeContainer, this);
        m_CrossGraphPanel.setMinimumSize(new Dimension(270,300));
        m_CrossGraphPanel.setPreferredSize(new Dimension(270,300));
        m_CrossGraphPanel.setMaximumSize(new Dimension(270,300));
        m_CrossGraphPanel.setSize(new Dimension(270,300));


        m_AxialGraphPanel = new HUAxialGraphPanel(m_Cube, m_AxialOrientation,  this);
        m_AxialGraphPanel.setAlignmentX(0.0f);
        m_AxialGraphPanel.setAlignmentY(0.0f);
        m_AxialGraphPanel.setMinimumSize(new Dimension(270,250));
        m_AxialGraphPanel.setPreferredSize(new Dimension(270,250));
        m_AxialGraphPanel.setMaximumSize(new Dimension(270,250));
        m_AxialGraphPanel.setSize(new Dimension(270,250));

        upperPanel.add(m_RingPanel);
        upperPanel.add(Box.createHorizontalStrut(5));
        upperPanel.add(m_CrossPanelA);
        upperPanel.add(Box.createHorizontalStrut(5));
        upperPanel.add(m_CrossPanelB);
        upperPanel.add(Box.createHorizontalStrut(5));
        upperPanel.add(m_CrossGraphPanel);

        container.add(upperPanel);
        container.add(Box.createVerticalStrut(5));

        JPanel lowerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        lowerPanel.setMinimumSize(new Dimension(860,250));
        lowerPanel.setPreferredSize(new Dimension(860,250));
        lowerPanel.setMaximumSize(new Dimension(860,250));        
        lowerPanel.setSize(new Dimension(860,250));

        JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // A 3 by 3 grid filled row by row: an empty corner and two column titles, then the inside
        // row, then the outside row. The labels keep their placeholder numbers until
        // calculateStatistics overwrites them.
        valuePanel.setLayout(new GridLayout(3,3));
        valuePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_MEASUREMENTS));

        // header row
        JLabel meanTitleLabel = new JLabel(ResImg3D.L_MEAN_VALUE);
        JLabel stdTitleLabel = new JLabel(ResImg3D.L_STANDARD_DEVIATION);
        // value rows;
        m_MeanInValLabel = new JLabel("317.50");
        m_StdInValLabel = new JLabel("913.45");
        m_MeanOutValLabel = new JLabel("317.50");
        m_StdOutValLabel = new JLabel("913.45");
        // headers first column
        JLabel insideLabel = new JLabel(ResImg3D.L_INSIDE);
        JLabel outsideLabel = new JLabel(ResImg3D.L_OUTSIDE);

        valuePanel.add(new JLabel(""));
        valuePanel.add(meanTitleLabel);
        valuePanel.add(stdTitleLabel);

        valuePanel.add(insideLabel);
        valuePanel.add(m_MeanInValLabel);
        valuePanel.add(m_StdInValLabel);

        valuePanel.add(outsideLabel);
        valuePanel.add(m_MeanOutValLabel);
        valuePanel.add(m_StdOutValLabel);

        // create pseudo color check box and button for histogram
        JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        optionPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OPTIONS));
        m_PseudoMode = new JCheckBox(ResImg3D.L_DENSITY_COLORS);
        m_PseudoMode.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // update all panels that use pseudocolors
                    boolean on = m_PseudoMode.isSelected();
                    m_AxialPanel.setPseudoMode(on);
                    m_CrossPanelA.setPseudoMode(on);
                    m_CrossPanelB.setPseudoMode(on);
                    m_RingPanel.setPseudoMode(on);
                    m_CrossGraphPanel.setPseudoMode(on);
                    m_AxialGraphPanel.setPseudoMode(on);
                }
        });

        // create button to set the pseudocolor histogram
        ImageIcon icon = ResImg.loadIcon("i_measure_histogram.png"); // NOI18N
        // Pressed, rollover and selected states all use the selected icon. The button is then
        // fixed to the icon's pixel size, so the icon must load for the size to be valid.
        ImageIcon selectedIcon = ResImg.loadIcon("i_measure_histogram_s.png"); // NOI18N
        m_HistoButton = new JToggleButton();
        m_HistoButton.setIcon(icon);
        m_HistoButton.setSelectedIcon(selectedIcon);
        m_HistoButton.setPressedIcon(selectedIcon);
        m_HistoButton.setRolloverIcon(selectedIcon);
        m_HistoButton.setRolloverSelectedIcon(selectedIcon);
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_HistoButton.setMinimumSize(new Dimension(w,h));
        m_HistoButton.setPreferredSize(new Dimension(w,h));
        m_HistoButton.setMaximumSize(new Dimension(w,h));
        m_HistoButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
        m_HistoButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
        m_HistoButton.setAlignmentX(Component.RIGHT_ALIGNMENT);  
      m_HistoButton.addActionListener(new ActionListener(){ 
                   public void actionPerformed(ActionEvent e) { 
                      JToggleButton button = (JToggleButton)e.getSource();
                        // The levels dialog is created once and reused. Turning density colors on
                        // first fires the item listener above, so all panels already show density
                        // colors when the levels dialog opens.
                        if (m_ColorLevelDlg  == null)
                            m_ColorLevelDlg  = new HUColorLevelsDlg(m_DialogOwner,m_Cube,HUDlg.this,m_HistoButton);

                        if (!m_PseudoMode.isSelected())
                            m_PseudoMode.setSelected(true);

                        m_ColorLevelDlg.setVisible(true);
                    } 
                });

        JPanel pseudoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        pseudoPanel.add(m_PseudoMode);
        pseudoPanel.add(Box.createHorizontalGlue());
        pseudoPanel.add(m_HistoButton);


        // sliders for inner and outer thickness
        JPanel sliderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel outerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel innerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // max is set to 7 mm
        m_OuterSlider = new JSlider(JSlider.HORIZONTAL,10,70,30);
        // Slider units are tenths of a millimetre, so the range 10 to 70 is 1.0 to 7.0 mm. A value
        // of 30 gives 3.0 mm and 3.0/0.16 = 18.75 pixels.
        m_OuterSlider.setAlignmentX(0.0f);
        m_OuterSliderListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                double sliderVal = 0.1*m_OuterSlider.getValue();
                m_OuterThickness =  sliderVal/m_PixelSize;
                m_OuterLabel.setText(m_TwoDigitFormat.format(sliderVal)
                        +"  mm");

                // update statistics
                calculateStatistics();

                // repaint what needs to be updated
                m_AxialGraphPanel.repaint();
                // Only the graphs are repainted, because the new statistics change the graph
                // curves but not the image panels.
                m_CrossGraphPanel.repaint();
            }
        };
        m_OuterSlider.addChangeListener(m_OuterSliderListener);
        m_OuterLabel = new JLabel("3,00 mm");
        outerPanel.add(new JLabel(ResImg3D.L_MEASURE_RANGE_OUTSIDE));
        outerPanel.add(m_OuterSlider);
        outerPanel.add(m_OuterLabel);

        // max is set to 10.1 mm
        m_InnerSlider = new JSlider(JSlider.HORIZONTAL,5,101,50);
        // Range 5 to 101 tenths is 0.5 to 10.1 mm. updateInnerSlider later narrows the maximum to
        // the implant radius.
        m_InnerSlider.setAlignmentX(0.0f);
        m_InnerSliderListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                double sliderVal = 0.1*m_InnerSlider.getValue();
                // Stored in pixels like the outer thickness. For example, 20 tenths at 0.16 mm per
                // voxel gives 2.0/0.16 = 12.5 pixels.
                m_InnerThickness = 0.1*m_InnerSlider.getValue()/m_PixelSize;
                m_InnerLabel.setText(m_TwoDigitFormat.format(sliderVal)
                        +"  mm");

                // update statistics
                calculateStatistics();

                // repaint what needs to be updated
                m_CrossGraphPanel.repaint();

            }
        };
        m_InnerSlider.addChangeListener(m_InnerSliderListener);
        m_InnerLabel = new JLabel();
        innerPanel.add( new JLabel(ResImg3D.L_MEASURE_RANGE_INSIDE));
        innerPanel.add(m_InnerSlider);
        innerPanel.add(m_InnerLabel);

        sliderPanel.add(outerPanel);
        sliderPanel.add(innerPanel);

        // implant, outside, inside color
        JPanel radioPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // The radio group chooses which of the three colors the shared color chooser dialog writes
        // in setColor; the implant color is the default.
        m_ImplantButton = new JRadioButton(ResImg.L_IMPLANT);
        m_ImplantButton.setSelected(true);
        m_OutsideButton = new JRadioButton(ResImg3D.L_OUTSIDE);
        m_InsideButton = new JRadioButton(ResImg3D.L_INSIDE);

        radioPanel.add(m_ImplantButton);
        radioPanel.add(m_InsideButton);
        radioPanel.add(m_OutsideButton);

        ButtonGroup group = new ButtonGroup();
        group.add(m_ImplantButton);
        group.add(m_InsideButton);
        group.add(m_OutsideButton);

        // create button to set the color
        icon = ResImg.loadIcon("i_choose_color.png"); // NOI18N
        selectedIcon = ResImg.loadIcon("i_choose_color_s.png"); // NOI18N
        m_ColorButton = new JToggleButton();
        m_ColorButton.setIcon(icon);
        m_ColorButton.setSelectedIcon(selectedIcon);
        m_ColorButton.setPressedIcon(selectedIcon);
        m_ColorButton.setRolloverIcon(selectedIcon);
        m_ColorButton.setRolloverSelectedIcon(selectedIcon);
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);
        m_ColorButton.setMinimumSize(new Dimension(w,h));
        m_ColorButton.setPreferredSize(new Dimension(w,h));
        m_ColorButton.setMaximumSize(new Dimension(w,h));
        m_ColorButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
        m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
        m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);  
      m_ColorButton.addActionListener(new ActionListener(){ 
                   public void actionPerformed(ActionEvent e) { 
                      JToggleButton button = (JToggleButton)e.getSource();
                        if (m_ColorDlg  == null)
                            m_ColorDlg  = new ColorChooserDlg(m_DialogOwner,HUDlg.this,m_ColorButton);
                        m_ColorDlg.setVisible(true);
                    } 
                });

        radioPanel.add(Box.createHorizontalGlue());
        radioPanel.add(m_ColorButton);


        optionPanel.add(sliderPanel);
        optionPanel.add(Box.createVerticalGlue());
        optionPanel.add(pseudoPanel);
        optionPanel.add(Box.createVerticalGlue());
        optionPanel.add(radioPanel);

        JPanel lowerLeftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        lowerLeftPanel.add(valuePanel);
        lowerLeftPanel.add(Box.createVerticalStrut(10));
        lowerLeftPanel.add(optionPanel);

        lowerPanel.add(lowerLeftPanel);
        lowerPanel.add(Box.createHorizontalStrut(5));
        lowerPanel.add(m_AxialPanel);
        lowerPanel.add(Box.createHorizontalStrut(5));
        lowerPanel.add(m_AxialGraphPanel);

        container.add(lowerPanel);

        basePanel.add(container);

        add(basePanel);

        // Previous and the OK button, relabelled Next, step through m_ImplantKeys by -1 and +1.
        // Cancel is relabelled Close and is the only way the dialog closes itself.
        m_PreviousButton = new JButton(ResImg3D.L_PREVIOUS);
        m_PreviousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                activateImplant(-1);
            }
        });
        JPanel rxPanel = addOkCancelPanel();
        // Inserts Previous at index 2 of the OK/cancel panel.
        rxPanel.add(m_PreviousButton,2);

        m_ButtonCancel.setText(ResImg.L_CLOSE);
        m_ButtonOK.setText(ResImg3D.L_NEXT);

        pack();
    }

    /**
     * Resets the inner range to the whole implant radius and makes that radius the slider maximum.
     * A 4.0 mm display diameter gives radius 2.0 mm, a slider maximum and value of
     * (int)(20+0.5)=20 and an inner thickness of 2.0/0.16=12.5 pixels at 0.16 mm. The listener is
     * removed around setValue so this setup does not start a statistics pass and repaints;
     * thickness and label are set directly instead.
     */
    private void updateInnerSlider() {
        double implantRadius = m_CurrentImplant.getDisplayDiameter_mm()/2.0f;
        m_InnerThickness = implantRadius/m_PixelSize;
        int thickness = (int)(implantRadius*10.0+0.5);
        m_InnerSlider.removeChangeListener(m_InnerSliderListener);
        m_InnerSlider.setMinimum(5);
        m_InnerSlider.setMaximum(thickness);
        m_InnerSlider.setValue(thickness);
        m_InnerLabel.setText(m_TwoDigitFormat.format(implantRadius)
                +"  mm");
        m_InnerSlider.addChangeListener(m_InnerSliderListener);
    }

    /**
     * Puts the outer range back to 3 mm in pixels for the current pixel size, with the listener
     * detached so no statistics pass runs. It is called only when the pixel size has changed, so a
     * user's outer setting otherwise carries over from implant to implant.
     */
    private void updateOuterSlider() {
        m_OuterThickness = 3.0/m_PixelSize;
        m_OuterSlider.removeChangeListener(m_OuterSliderListener);
        m_OuterSlider.setValue(30);
        m_OuterLabel.setText("3,00  mm");
        m_OuterSlider.addChangeListener(m_OuterSliderListener);
    }

    /**
     * Handles controller events. Ids 1, 2 and 4 reload the current implant and browse list, and id
     * 6 reloads the nerves. Other ids are ignored. Panels are rebuilt only while the dialog is
     * visible, so a hidden dialog must be filled by setValues before it is shown.
     */
    public void modelChangePerformed(ModelChangeEvent event) {
        int id = event.getID();

        switch (id) {
            case 2:
            case 4:
            case 1:
                // check what the current implant model is
                PlanController plan = (PlanController)event.getSource();

                // The event source is cast to PlanController, so these event ids must only come
                // from a PlanController.
                m_CurrentImplant = plan.getCurrentImplantModel();

                if (m_CurrentImplant == null) {
                    // no active implant
                    if (isVisible()) {
                        // close the dialog if it is open
                        onCancel();
                    }

                } else {
                    // Surface scans and crowns cannot be examined here, so the open dialog is
                    // closed, much like when no implant is active.
                    if (m_CurrentImplant.isSurfaceScan()) {
                        // surface scan is not relevant,
                        if (isVisible())
                            onCancel();

                    } else if (m_CurrentImplant.isCrown()) {
                        if (isVisible())
                            onCancel();
                    }
                    else {
                        // new implant that needs to be activated.
                        Hashtable<Integer,ImplantModel> implants = plan.getImplants();
                        // collect new implant keys, after each change new key vector is set up
                        m_ImplantKeys = new Vector<Integer>();
                        // The browse order is the Hashtable's enumeration order, not sorted by id.
                        Enumeration e = implants.keys();
                        while (e.hasMoreElements()) {
                            Integer key = (Integer)e.nextElement();
                            ImplantModel implant = implants.get(key);
                            // surface scans and crowns are skipped
                            if (!implant.isSurfaceScan() && !implant.isCrown())
                                m_ImplantKeys.add(key);
                        }
                        // check current implant and decide whether to
                        // set browse buttons to active active and in what direction.
                        updateBrowseButtonState();
                        // The browse buttons are updated even while hidden, so they are correct
                        // when the dialog is shown.
                        if (isVisible()) {
                            // set up the image stacks
                            setValues();
                        }
                    }
                }
                break;

            case 6:
                // update list of nerves
                plan = (PlanController)event.getSource();
                // The nerve table is taken from the plan as is and read later by the nerve
                // projection methods.
                m_Nerves = plan.getNerves();
                if (isVisible()) {
                    // set up the image stacks
                    setValues();
                }
                break;
        }
    }

    /**
     * Asks the controller to activate the implant offset places from the current one in
     * m_ImplantKeys. The dialog then updates itself through the resulting model event, not
     * directly. Out-of-range targets are ignored. If the current id is not in the list, indexOf
     * gives -1 and offset +1 activates the first entry.
     */
    private void activateImplant(int offset) {
        // index of current object id in implant list
        int curr = m_CurrentImplant.getId();
        int prev = 0;
        // Boxed with Integer.valueOf so Vector.indexOf compares by value and not by list position.
        int currIndex = m_ImplantKeys.indexOf(Integer.valueOf(curr));
        int newIndex = currIndex + offset;
        if (newIndex > -1 && newIndex < m_ImplantKeys.size()) {
            int newId = m_ImplantKeys.get(newIndex).intValue();
            m_Controller.activateObject(newId);
        }
    }

    /**
     * Enables Previous when there is an entry before the current implant and Next (the OK button)
     * when there is one after it. With three keys and the current one at index 0, Previous is off
     * and Next is on; at index 2 it is the other way around.
     */
    private void updateBrowseButtonState() {
        int curr = m_CurrentImplant.getId();
        int currIndex = m_ImplantKeys.indexOf(Integer.valueOf(curr));
        if (currIndex > 0)
            m_PreviousButton.setEnabled(true);
        else m_PreviousButton.setEnabled(false);
        if (currIndex < m_ImplantKeys.size()-1)
            m_ButtonOK.setEnabled(true);
        else m_ButtonOK.setEnabled(false);
    }

    // sets color of assigned element
    public void setColor(Color color) {
        // Only the implant color is pushed into panels; the inside and outside colors are read
        // back through the getters, so a repaint of the graphs that draw them is enough.
        if (m_ImplantButton.isSelected()) {
            m_ImplantColor = color;
            m_CrossPanelA.setImplantColor(m_ImplantColor);
            m_CrossPanelB.setImplantColor(m_ImplantColor);
            m_AxialPanel.setImplantColor(m_ImplantColor);
            m_CrossGraphPanel.setImplantColor(m_ImplantColor);
        } else if (m_InsideButton.isSelected()) {
            m_InsideColor = color;
            // update graphs
            m_CrossGraphPanel.repaint();
        } else if (m_OutsideButton.isSelected()) {
            m_OutsideColor = color;
            // update graphs
            m_AxialGraphPanel.repaint();
            m_CrossGraphPanel.repaint();
        }
    }

    /**
     * Implant length in pixels at the current pixel size; for example 10 mm / 0.16 = 62.5.
     */
    public double getImplantHeight() {
        return m_CurrentImplant.getlength_mm()/m_PixelSize;
    }

    public double getImplantDiameter() {
        return m_CurrentImplant.getDisplayDiameter_mm()/m_PixelSize;
    }

    public Color getImplantColor() {
        return m_ImplantColor;
    }

    public Color getInsideColor(){
        return m_InsideColor;
    }

    public Color getOutsideColor() {
        return m_OutsideColor;
    }

    public double getOuterThickness() {
        return m_OuterThickness;
    }

    public double getInnerThickness() {
        return m_InnerThickness;
    }

    public Point2D[] getPseudoPoints() {
        return m_PseudoPnts;
    }

    public Color[] getPseudoColors() {
        return m_PseudoColors;
    }

    /**
     * Stores the arrays by reference and forwards them, with the reset flag, to all six panels so
     * every view uses the same density mapping.
     */
    public void updatePseudoParameters(Point2D[] points, Color[] colors, boolean reset) {
        m_PseudoPnts = points;
        m_PseudoColors = colors;

        m_AxialPanel.setPseudoParameters(m_PseudoPnts,m_PseudoColors,reset);
        m_CrossPanelA.setPseudoParameters(m_PseudoPnts,m_PseudoColors,reset);
        m_CrossPanelB.setPseudoParameters(m_PseudoPnts,m_PseudoColors,reset);
        m_RingPanel.setPseudoParameters(m_PseudoPnts,m_PseudoColors,reset);
        m_CrossGraphPanel.setPseudoParameters(m_PseudoPnts,m_PseudoColors,reset);
        m_AxialGraphPanel.setPseudoParameters(m_PseudoPnts, m_PseudoColors,reset);
    }

    /**
     * Rebuilds every view for the current implant and returns false, doing nothing, if there is
     * none or it is a surface scan or crown. It reads the pixel size, fixes the view sizes, builds
     * an orthonormal frame from the first two control points, fills the ring, sets the
     * orientations, computes the statistics, builds a second frame from the rotated control points
     * for the implant orientation, and then sets up each panel.
     */
    public boolean setValues() {
        if (m_CurrentImplant == null || m_CurrentImplant.isSurfaceScan() || m_CurrentImplant.isCrown())
            return false;

        // Compared before overwriting, so the outer slider is reset only when the cube's pixel
        // size differs from the one in use.
        boolean updateOuterSlider = m_PixelSize != m_Cube.getPixelSizeMM();
        m_PixelSize = m_Cube.getPixelSizeMM();

        // Example: a 10 mm implant at 0.16 mm gives (int)(1.5*62.5)=93 rows; a 4 mm diameter gives
        // a radius of (int)12.5=12 pixels.
        m_Height = (int)(1.5*m_CurrentImplant.getlength_mm()/m_PixelSize);
        m_Radius = (int)(m_CurrentImplant.getDisplayDiameter_mm()/(2*m_PixelSize));
        // set magnitude of drawing and ranges for inner and outer slider
        updateInnerSlider();

        // reset the outer slider when the pixel size has changed
        if (updateOuterSlider)
            updateOuterSlider();

        // Needs at least two control points; the first two define the implant axis.
        LinkedList<Point3d> ctrls = m_CurrentImplant.getCtrlPoints();
        Point3d ctrl1 = ctrls.get(0);
        Point3d ctrl2 = ctrls.get(1);

        // first vector corresponds to small indices,
        // in a planoramic image starting from the target position.
        // use the rear vector as the first origin
        Vector3d center;
        // The frame starts at the control point with the smaller z, and Z points from it to the
        // other point, so both orderings of the control points give the same frame.
        Vector3d baseZ;
        Vector3d baseX;
        Vector3d baseY;
        boolean flipImage = false;
        if (ctrl1.z > ctrl2.z) {
        	flipImage = true;
        }

        if (flipImage) {
            center = new Vector3d(ctrl2.x,ctrl2.y,ctrl2.z);
            baseZ = new Vector3d(ctrl1.x-ctrl2.x,ctrl1.y-ctrl2.y,ctrl1.z-ctrl2.z);
        } else {
            center = new Vector3d(ctrl1.x,ctrl1.y,ctrl1.z);
            baseZ = new Vector3d(ctrl2.x-ctrl1.x,ctrl2.y-ctrl1.y,ctrl2.z-ctrl1.z);
        }
        baseZ.scale(1.0/baseZ.length());
        // A component rotation of Z used only as a helper direction for the cross product, which
        // makes X perpendicular to Z; Y = X × Z then completes the set of perpendicular unit
        // vectors.
        Vector3d random = new Vector3d(baseZ.y,baseZ.z,baseZ.x);
        random.scale(1.0/random.length());
        baseX = new Vector3d();
        baseX.cross(baseZ,random);
        baseX.normalize();

        baseY = new Vector3d();
        baseY.cross(baseX,baseZ);

        // new conucs, correct base X to match panoramic views
        Vector3d baseXSca = new Vector3d(baseX);
        baseXSca.scale(-1.0);

        // setup all the panels with the correct information
        // set the ring panel
        m_Width = createRing(new Vec3(baseXSca),
                new Vec3(baseY),
                new Vec3(baseZ),
                new Vec3(center));

        // set the sectional panels and the axial panel
        m_SliceOrientation.setOrientation(baseX,baseY,baseZ,center);

        // The axial orientation gets the same starting frame as the slice orientation, but only
        // the slice orientation is later turned by rotateSections.
        m_AxialOrientation.setOrientation(baseX,baseY,baseZ,center);

        // calculate statistics and draw proper background images
        calculateStatistics(new Vec3(baseX),new Vec3(baseY),new Vec3(baseZ),new Vec3(center));

        // The implant orientation uses the rotated control points but keeps the flip decided from
        // the unrotated ones, so both frames start from the same end of the implant.
        boolean realistic = m_CurrentImplant.isRealistic();
        // calculate the coordinate system for the actual implant
        ctrls = m_CurrentImplant.getRotatedCtrlPoints();
        // baseX and baseY are reused here and overwritten in place by cross.
        ctrl1 = ctrls.get(0);
        ctrl2 = ctrls.get(1);

        // first vector corresponds to small indices,
        // in a planoramic image starting from the target position.
        // use the rear vector as the first origin
        if (flipImage) {
            center = new Vector3d(ctrl2.x,ctrl2.y,ctrl2.z);
            baseZ = new Vector3d(ctrl1.x-ctrl2.x,ctrl1.y-ctrl2.y,ctrl1.z-ctrl2.z);
        } else {
            center = new Vector3d(ctrl1.x,ctrl1.y,ctrl1.z);
            baseZ = new Vector3d(ctrl2.x-ctrl1.x,ctrl2.y-ctrl1.y,ctrl2.z-ctrl1.z);
        }
        baseZ.scale(1.0/baseZ.length());
        random = new Vector3d(baseZ.y,baseZ.z,baseZ.x);
        random.scale(1.0/random.length());
        baseX.cross(baseZ,random);
        baseX.normalize();

        baseY.cross(baseX,baseZ);

        m_ImplantOrientation.setOrientation(baseX,baseY,baseZ,center);

        // initialize the rotation vectors with plain standard transversal view.
        m_RotX = new Vec3(1,0,0);
        // Rotation state restarts from the unit axes on every rebuild, so any rotation made with
        // rotateSections is dropped when the implant changes.
        m_RotY = new Vec3(0,1,0);
        m_RotZ = new Vec3(0,0,1);

        // initialze pseudo data to default
        updatePseudoParameters(m_PseudoPnts,m_PseudoColors,false);

        // setup panel values
        // 1. axial
        m_AxialPanel.setupPanel(m_Radius,m_Height,m_Width,m_Width,realistic);
        // update cross slices, positions
        m_AxialPanel.updateCross(m_RotX,m_RotY,m_RotZ);

        // 2. transversal panel A and B
        m_CrossPanelA.setupPanel(m_Width,m_Height,realistic);
        // Every panel starts at the same slice, one eighth of the view height; with 93 rows that
        // is slice 11. This is the same offset by which createRing shifts the ring below the frame
        // origin.
        m_CrossPanelA.setAxialSlice((int)(m_Height*0.125));
        m_CrossPanelB.setupPanel(m_Width,m_Height,realistic);
        m_CrossPanelB.setAxialSlice((int)(m_Height*0.125));

        // 3. ring panel default slice
        m_RingPanel.setAxialSlice((int)(m_Height*0.125));

        // 4. Cross Graph panel, width determines length of graph is implant length is
        // slightly larger.
        m_CrossGraphPanel.setupPanel(m_Width+m_Radius+10,m_Height,realistic);
        // The graph is wider than the ring by the radius plus 10 pixels, for example 79+12+10=101.
        m_CrossGraphPanel.setAxialSlice((int)(m_Height*0.125));

        // 5. Axial Graph panel
        m_AxialGraphPanel.setupPanel(m_Height);

        // Returning true tells the caller that the panels now hold valid data for the implant.
        return true;
    }

    /**
     * Samples a circle of the implant's display radius around the axis and gives each point to the
     * ring panel, with the radial direction and the axis direction at that point. The count is
     * about one point per pixel of circumference: radius 12.5 gives (int)(2π*12.5+0.5)=79 points,
     * a step of 2π/79 rad, and 79 is returned as the panel width.
     */
    private int createRing(Vec3 baseX, Vec3 baseY, Vec3 baseZ, Vec3 center) {
        double radius = m_CurrentImplant.getDisplayDiameter_mm()/(2*m_PixelSize);
        int height = (int)(1.5*m_CurrentImplant.getlength_mm()/m_PixelSize);
        ArrayList<Vec3[]> pntVecs = new ArrayList<Vec3[]>();

        // get angular increment
        int pixelCnt = (int)(2*Math.PI*radius + 0.5 );
        // Equal angular steps, so after pixelCnt steps the frame has made one full turn about Z.
        double c = 2*Math.PI/pixelCnt;

        // Moves the ring center down the axis by one eighth of the 1.5× view height, in line with
        // the default axial slice the panels start on.
        center = center.add(baseZ.scale(-0.125*height));
        for (int i = 0; i < pixelCnt; i++) {
            // modify the vectors
            baseX= baseZ.transform(baseX,c);
            // Each step turns the frame by c about the current Z, so the i-th point lies at angle
            // (i+1)·c.
            baseY= baseZ.transform(baseY,c);
            baseZ= baseZ.transform(baseZ,c);

            // use rotation around baseZ to get the circular border.
            Vec3[] pntVec = new Vec3[3];
            // Point on the circle at the current angle; its copy and the current X and Z are
            // stored as separate Vec3 objects for each sample.
            Vec3 pnt = center.add(baseX.scale(radius));
            pntVec[0] = new Vec3(pnt); // pixel point
            pntVec[1] = new Vec3(baseX); // depth vector
            pntVec[2] = new Vec3(baseZ); // width horizontal vector
            pntVecs.add(pntVec);
        }
        // setup ring view panel with all values in one shot.
        m_RingPanel.setupPanel(pntVecs,height);

        // One entry per loop pass, so this equals pixelCnt.
        return pntVecs.size();
    }

    // calculate statistics used for display in transversal view
    private void calculateStatistics() {
        // Rebuilds the same unrotated frame as setValues (center at the lower-z control point, Z
        // toward the other) so the sliders can recompute the statistics without a full setValues
        // pass.
        LinkedList<Point3d> ctrls = m_CurrentImplant.getCtrlPoints();
        Point3d ctrl1 = ctrls.get(0);
        Point3d ctrl2 = ctrls.get(1);
        if (ctrl1.z > ctrl2.z) {
            Point3d tmpCtrl = ctrl1;
            ctrl1 = ctrl2;
            ctrl2 = tmpCtrl;
        }

        Vec3 center = new Vec3(ctrl1.x,ctrl1.y,ctrl1.z);
        Vec3 baseZ = new Vec3(ctrl2.x-ctrl1.x,ctrl2.y-ctrl1.y,ctrl2.z-ctrl1.z);
        baseZ = baseZ.scale(1.0/baseZ.len());
        Vec3 random = new Vec3(baseZ.y,baseZ.z,baseZ.x);
        random = random.scale(1.0/random.len());
        Vec3 baseX = Vec3.crossProduct(baseZ,random);
        baseX = baseX.scale(1.0/baseX.len());

        Vec3 baseY = Vec3.crossProduct(baseX,baseZ);

        calculateStatistics(baseX,baseY,baseZ,center);
    }

    /**
     * Computes mean and standard deviation over two shells around the implant axis and fills the
     * labels and graphs. Inside: a shell from innerRadius to borderRadius along the implant
     * height, with the full disc from 0 to borderRadius in the last rows. Outside: a shell from
     * borderRadius to outerRadius, with full discs for shellCnt rows past the implant end. Each
     * cube call is counted as shellCnt or baseCnt samples. 1000 is subtracted from each mean after
     * averaging.
     */
    private void calculateStatistics(Vec3 baseX,
            Vec3 baseY,
            Vec3 baseZ,
            Vec3 center) {
        try {
            Vec3 bX = new Vec3(baseX);
            Vec3 bY = new Vec3(baseY);
            Vec3 bZ = new Vec3(baseZ);
            Vec3 cR = new Vec3(center);

            // create 3 thickness ranges
            double borderRadius = m_CurrentImplant.getDisplayDiameter_mm()/(2*m_PixelSize);
            // Radii in pixels. With a 12.5 px border radius, inner thickness 12.5 and outer
            // thickness 18.75, the inner radius is 0 and the outer radius 31.25.
            double innerRadius = borderRadius - this.m_InnerThickness;
            double outerRadius = borderRadius + this.m_OuterThickness;

            int height = (int)(m_CurrentImplant.getlength_mm()/m_PixelSize);
            // get angular increment
            int pixelCnt = (int)(2*Math.PI*borderRadius + 0.5 );
            // Angular sampling as in createRing: radius 12.5 gives 79 directions.
            double c = 2*Math.PI/pixelCnt;
            int shellCnt = (int)(borderRadius-innerRadius + 0.5)+1;
            // Samples assumed per cube call: shellCnt covers the shell depth, baseCnt the full
            // radius. With the radii above both are (int)(12.5+0.5)+1=14.
            int baseCnt = (int)(borderRadius + 0.5)+1;


            // for inside color, set up corresponding HU values
            double[] meanIn = new double[height];
            // Per-height sums over all directions, later turned into the mean curve for the
            // sectional graph.
            double totalMeanIn = 0.0;
            int totalCnt = 0;

            double val = 0.0;
            // create value field points
            int innerHeight = height-(int)m_InnerThickness;
            // The last (int)m_InnerThickness rows use the full disc; at 62 rows and 12.5 pixels,
            // rows 0 to 49 sample the shell and rows 50 to 61 the disc.
            for (int i = 0; i < pixelCnt; i++) {
                // modify the vectors
                bX= bZ.transform(bX,c);
                bY= bZ.transform(bY,c);
                bZ= bZ.transform(bZ,c);

                // now sum the hu values along the perpendicular lines
                for (int h = 0; h < innerHeight; h++) {
                    // The sample center moves along the unrotated axis by h pixels; only the
                    // radial direction bX changes with the angle.
                    cR = center.add(baseZ.scale(h));

                    double huSum = m_Cube.getHUSum(cR,bX,innerRadius,borderRadius);
                    val += huSum;
                    meanIn[h] += huSum;
                    totalCnt += shellCnt;
                }
                // summooth connection
                for (int h = innerHeight; h < height; h++) {
                    cR = center.add(baseZ.scale(h));

                    double huSum = m_Cube.getHUSum(cR,bX,0.0,borderRadius);
                    val += huSum;
                    meanIn[h] += huSum;
                    totalCnt += baseCnt;
                }
                totalMeanIn += val;
                val = 0.0;
            }

            // correct values by 1000 to get into proper HU range
            totalMeanIn = (totalMeanIn/totalCnt) - 1000.0;
            // The mean is rounded to two decimals only for display; the full value is used as the
            // reference for the deviation pass below.
            m_MeanInValLabel.setText(m_TwoDigitFormat.format(totalMeanIn));
            // now correct graph values also by 1000 for appropriate graph
            // and divide by pixel count to get mean values.
            for (int i = 0; i < meanIn.length; i++) {
                // Each row divides by the count of the region it used, shellCnt or baseCnt samples
                // per direction times pixelCnt directions.
                double rowSum = meanIn[i];
                if (i < innerHeight)
                    meanIn[i] = (rowSum/(shellCnt*pixelCnt))-1000.0;
                else meanIn[i] = (rowSum/(baseCnt*pixelCnt))-1000.0;
            }

            // next standard deviation inside
            double totalStdIn = 0.0;
            // The deviation pass walks exactly the same directions and rows as the mean pass, so
            // totalCnt ends at the same number of samples.
            totalCnt = 0;
            val = 0.0;
            // reset basis
            cR = new Vec3(center);
            // The rotating frame is reset to the starting axes so the second pass starts at the
            // same angle as the first.
            bX = new Vec3(baseX);
            bY = new Vec3(baseY);
            bZ = new Vec3(baseZ);
            for (int i = 0; i < pixelCnt; i++) {
                // modify the vectors
                bX= bZ.transform(bX,c);
                bY= bZ.transform(bY,c);
                bZ= bZ.transform(bZ,c);

                // now sum the hu values along the perpendicular lines
                for (int h = 0; h < innerHeight; h++) {
                    cR = center.add(baseZ.scale(h));

                    val += m_Cube.getHUStdSum(cR,bX,innerRadius,borderRadius,totalMeanIn);
                    totalCnt += shellCnt;

                }
                totalStdIn += val;
                val = 0.0;

                // summooth connection

                for (int h = innerHeight; h < height; h++) {
                    cR = center.add(baseZ.scale(h));

                    val += m_Cube.getHUStdSum(cR,bX,0.0,borderRadius,totalMeanIn);
                    totalCnt += baseCnt;

                }
                totalStdIn += val;
                val = 0.0;
            }
            // divide by number of elements-1
            totalStdIn = totalStdIn/(totalCnt-1);
            // The sum of squared deviations over totalCnt-1 is the sample variance; its square
            // root is shown.
            m_StdInValLabel.setText(m_TwoDigitFormat.format(Math.sqrt(totalStdIn)));


            // Outside sampling is recomputed for the larger radius: 31.25 gives 196 directions,
            // shellCnt (int)(18.75+0.5)+1=20 and baseCnt (int)(31.25+0.5)+1=32.
            pixelCnt = (int)(2*Math.PI*outerRadius + 0.5 );
            c = 2*Math.PI/pixelCnt;
            shellCnt = (int)(outerRadius-borderRadius + 0.5)+1;
            baseCnt = (int)(outerRadius + 0.5)+1;
            // for outside color, now set up corresponding HU values
            double[] meanOut = new double[height+shellCnt];
            // One mean per direction, drawn by the axial graph as the value around the implant.
            double[] meanOutAxial = new double[pixelCnt];

            double totalMeanOut = 0.0;
            totalCnt = 0;
            val = 0.0;
            bX = new Vec3(baseX);
            bY = new Vec3(baseY);
            bZ = new Vec3(baseZ);
            // create value field points
            for (int i = 0; i < pixelCnt; i++) {
                // modify the vectors
                bX= bZ.transform(bX,c);
                bY= bZ.transform(bY,c);
                bZ= bZ.transform(bZ,c);

                // now sum the hu values along the perpendicular lines
                // for radial values, draw straight
                for (int h = 0; h < height; h++) {
                    cR = center.add(baseZ.scale(h));

                    double huSum = m_Cube.getHUSum(cR,bX,borderRadius,outerRadius);
                    val += huSum;
                    meanOut[h] += huSum;
                    totalCnt += shellCnt;
                }

                // Rows past the implant end, as many as the shell is thick, sample the full disc
                // out to the outer radius, so the region is closed at that end.
                for (int h = height; h < height+shellCnt; h++) {
                    cR = center.add(baseZ.scale(h));

                    double huSum = m_Cube.getHUSum(cR,bX,0.0,outerRadius);
                    val += huSum;
                    meanOut[h] += huSum;
                    totalCnt += baseCnt;
                }
                // Divides by the samples taken in this direction: height rows of shellCnt plus
                // shellCnt cap rows of baseCnt. At 62 rows, 20 and 32 that is 1240+640=1880.
                meanOutAxial[i] = val/(shellCnt*height+baseCnt*shellCnt)-1000.0;
                totalMeanOut += val;
                val = 0.0;

            }
            // The overall mean is the total over all directions divided by all counted samples.
            totalMeanOut = (totalMeanOut/totalCnt)-1000.0;
            m_MeanOutValLabel.setText(m_TwoDigitFormat.format(totalMeanOut));
            // now correct graph values also by 1000 to get proper measure along axis
            // and relative to pixel count, hence the -1000
            for (int i = 0; i < meanOut.length; i++) {
                // Rows up to the implant height divide by the shell count, cap rows by the
                // full-radius count, each times the number of directions.
                double rowSum = meanOut[i];
                if (i < height)
                    meanOut[i] = (rowSum/(shellCnt*pixelCnt))-1000.0;
                else meanOut[i] = (rowSum/(baseCnt*pixelCnt))-1000.0;
            }

            // next standard deviation outside
            double totalStdOut = 0.0;
            // Same traversal as the outside mean pass, measured against the overall outside mean.
            totalCnt = 0;
            val = 0.0;
            // reset basis
            cR = new Vec3(center);
            bX = new Vec3(baseX);
            bY = new Vec3(baseY);
            bZ = new Vec3(baseZ);
            for (int i = 0; i < pixelCnt; i++) {
                // modify the vectors
                bX= bZ.transform(bX,c);
                bY= bZ.transform(bY,c);
                bZ= bZ.transform(bZ,c);

                // now sum the hu values along the perpendicular lines
                for (int h = 0; h < height; h++) {
                    cR = center.add(baseZ.scale(h));

                    val += m_Cube.getHUStdSum(cR,bX,borderRadius,outerRadius,totalMeanOut);
                    totalCnt += shellCnt;

                }
                totalStdOut += val;
                val = 0.0;

                for (int h = height; h < height+shellCnt; h++) {
                    cR = center.add(baseZ.scale(h));

                    val += m_Cube.getHUStdSum(cR,bX,0.0,outerRadius,totalMeanOut);
                    totalCnt += baseCnt;

                }
                totalStdOut += val;
                val = 0.0;
            }
            // divide by number of elements-1
            totalStdOut = totalStdOut/(totalCnt-1);
            // Sample variance with the n-1 divisor, shown as its square root like the inside
            // value.
            m_StdOutValLabel.setText(m_TwoDigitFormat.format(Math.sqrt(totalStdOut)));

            // set graph values here, that is triggers repainting of graphs.
            m_CrossGraphPanel.setHUValues(meanIn,meanOut,totalMeanIn,totalMeanOut);
            // Both graphs get their data only after all four values are computed, so they never
            // show one side updated and the other stale.
            m_AxialGraphPanel.setHUValues(meanOutAxial);
        } catch (IndexOutOfBoundsException iob) {
            // Sampling outside the cube puts both graphs into error state and leaves the labels
            // holding whatever values they already had.
            m_CrossGraphPanel.errorState();
            m_AxialGraphPanel.errorState();
        }
    }

    /**
     * Turns the cross-section axes, the slice orientation and the implant orientation by da about
     * Z, refreshes the axial cross lines, and rebuilds both sectional panels. It then turns the
     * new X and Y directions into four fractions of a full turn for the ring panel's cross lines.
     */
    public void rotateSections(double da) {
        // modify the vectors
        m_RotX= m_RotZ.transform(m_RotX,da);
        // Each axis is turned about the current Z before Z itself is updated, so X and Y are
        // rotated about the old axis.
        m_RotY= m_RotZ.transform(m_RotY,da);
        // rotation around k-th axis
        m_RotZ= m_RotZ.transform(m_RotZ,da);
        m_SliceOrientation.rotate(CubeOrientation.DIR_Z,da);
        // also rotate orientation of implant panel
        m_ImplantOrientation.rotate(CubeOrientation.DIR_Z,da);

        // propagate changes
        m_AxialPanel.updateCross(m_RotX,m_RotY,m_RotZ);
        // setup panel for appropriate initial values
        int height = (int)(1.5*m_CurrentImplant.getlength_mm()/m_PixelSize);
         // The sectional panels are set up again with the same height formula as m_Height, so they
         // reflect the turned slice orientation.
         boolean realistic = m_CurrentImplant.isRealistic();
        m_CrossPanelA.setupPanel(m_Width,height,realistic);
        m_CrossPanelB.setupPanel(m_Width,height,realistic);

        // propagate changes
        // angles are in radians, convert to percent and determine the z combination:
        // angleX and angleY must be projected onto the reference axis
        double PI = Math.PI;
        double angleX = m_RotX.angle(m_RefX);
        double angleY = m_RotY.angle(m_RefX);

        // combine both angles
        // center this instead around 0, add PI
        double a1;
        // b1 takes angleY when X is within a quarter turn of the reference, otherwise its
        // complement 2π-angleY.
        double b1;
        if (angleX <= 0.5*PI) {
            if (angleY <= 0.5*PI)
                a1 = 2.0*PI - angleX;
            else a1 = angleX;
            b1 = angleY;
        } else {
            if (angleY < 0.5*PI)
                a1 = 2.0*PI - angleX;
            else a1 = angleX;
            b1 = 2.0*PI - angleY;
        }

        // a2 and b2 are the opposite ends of each line, half a turn away and wrapped into 0 to 1.
        // Continuing the example: a1=0.85, a2=1.35-1=0.35, b1=0.1, b2=0.6.
        double a2 = (a1+PI)/(2.0*PI);
        a1 = a1/(2.0*PI);
        if (a2 > 1.0) a2 -= 1.0;
        double b2 = (b1+PI)/(2.0*PI);
        b1 = b1/(2.0*PI);
        if (b2 > 1.0) b2 -= 1.0;

        // The ring panel receives the positions as fractions of a full turn, matching the order of
        // its sample points.
        m_RingPanel.updateCross(a1,a2,b1,b2);
    }

    /**
     * Moves the sectional panels, ring panel and sectional graph to one shared slice; the axial
     * views are left as they are.
     */
    public void setAxialSlice(int slice) {
        m_CrossPanelA.setAxialSlice(slice);
        m_CrossPanelB.setAxialSlice(slice);
        m_RingPanel.setAxialSlice(slice);
        m_CrossGraphPanel.setAxialSlice(slice);
    }

    /**
     * Returns null when there is no current implant, so callers must handle null. Otherwise it
     * projects the implant onto the given plane and tags the result with the current implant
     * color.
     */
    public Implant2D getImplantProjection(Vec3 corner, Vec3 unitWidth, Vec3 unitHeight, int rangeMax, int width) {
        Implant2D implant = null;
        if(m_CurrentImplant != null)
        {
            implant = m_CurrentImplant.get2DHURealisticProjection(corner, unitWidth, unitHeight, rangeMax,width,null);
            implant.setColor(m_ImplantColor);
        }
        return implant;
    }

    /**
     * Collects one cross-section projection per nerve in the table, skipping nerves without
     * control points; the result is a raw Vector of Spline2D.
     */
    public Vector getNerveSProjection(Vec3 corner, Vec3 rotX, Vec3 rotY, Vec3 rotZ, Vec3 unitW, int width, int height) {
        Vector n2d = new Vector();
        Enumeration e = m_Nerves.keys();
        while (e.hasMoreElements()) {
            Integer key = (Integer)e.nextElement();
            SplineModel nerve = m_Nerves.get(key);
            if (nerve.getCtrlPointCnt() >  0) {
                Spline2D nerve2D = nerve.getCrossSection2DProjection(corner,rotX,rotY,rotZ,unitW,width,height);
                n2d.add(nerve2D);
            }
        }
        return n2d;
    }

    /**
     * Same as the sectional variant, but projects each nerve onto a plane at the given slice.
     */
    public Vector getNerveAProjection(Vec3 corner, Vec3 rotX, Vec3 rotY, Vec3 rotZ, int width, int height, int slice) {
        Vector n2d = new Vector();
        Enumeration e = m_Nerves.keys();

        while (e.hasMoreElements()) {
            Integer key = (Integer)e.nextElement();
            SplineModel nerve = m_Nerves.get(key);
            if (nerve.getCtrlPointCnt() >  0) {
                Spline2D nerve2D = nerve.getPlane2DProjection(corner,rotX,rotY,rotZ,width,height,slice);
                n2d.add(nerve2D);
            }
        }
        return n2d;
    }

    /**
     * Stores the toggle button that opened the dialog so closing it can deselect the button.
     */
    public void setSource(JToggleButton button) {
        m_Source = button;
    }

    /**
     * OK is labelled Next, so it moves to the following implant instead of closing; the dialog
     * refreshes itself through the model event that follows.
     */
    @Override
    protected void onOK() {
        activateImplant(1);
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * Also used when the current implant disappears or cannot be shown. Deselecting the source
     * button keeps it in step with the closed dialog, and dispose frees the window.
     */
    @Override
    protected void onCancel() {
        m_Source.setSelected(false);
        dispose();
    }

}
