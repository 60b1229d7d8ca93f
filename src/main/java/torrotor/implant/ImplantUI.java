package torrotor.implant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanoramaEditor;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.RendPreset;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.OverlayList;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.SliceViewOptionsGroup;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;

import vallanix.tools.LoginDialog;

import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
* Implant planning view.<br> <br>
* Displays axial, panoramic and cross-section slice panels. 3D rendering can be enabled as an option.
* If that is enabled, a JSplitPane separates the cross-section panel from the 3D renderer.
*/
public abstract class ImplantUI extends AbstractUI
                               implements ActionModeChangeListener, ModuleChangeListener, SliceChangeListener
{
    /// InitDone
    private boolean        m_InitDone         = false;
    /// PixelSize
    private double         m_PixelSize        = .16;
    /// The cross-section slice panel
    private SectionalScrollPanelPlan       m_PanelSS;
    /// The Axial slice panel
    private AxialScrollPanelPlan          m_PanelAS;
    /// The current cube orientation
    private CubeOrientation         m_Orientation;
    /// The action controller
    private PlanActionController    m_Controller;
    /// The panoramic slice panel
    private PanoramicScrollPanelPlan          m_PanoramicPanelUnused_placeholder_do_not_use;

    protected ImplantUI(JFrame owner, VoxelCube cube, CubeOrientation orient, boolean enableRenderer, AbstractRenderingPanel rendererPanel, Img3DModule img3DModule, ImageController imageController) {
        super(owner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);
    }
}
