package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Texture2D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import sellemex.types.CImage;
import sellemex.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

	protected AbstractUI.PanelFiFo m_PanelFiFo;
	protected AbstractRenderingPanel m_RendererPanel;
	protected ProFaceImageControl m_ProfaceImageControl = null;
	private int m_Contrast = 0;
	private int m_Brightness =0 ;
	private int m_Sharpen = 0;
	private boolean m_ImageChanged = false;
	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;

	protected JToggleButton m_MoveButton;
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	
	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	private JTree m_OBTree;

	public RootNode m_ROOT = new RootNode();	
	private Runnable m_OBTreeUpdater;
	JPanel m_ChkBoxPanel;
	int m_MainImageId = 0;
	
	JToggleButton[] m_ModeButtons = null;	
	/**
	 * Function sets sliders enabled if the main image is selected and
	 * disabled if a non-main image is selected.
	 * @param imageID ID of selected image!
	 */
	private void setSliders(int imageID){
		// Any image whose ID differs from m_MainImageId gets locked sliders with an explanatory
		// tooltip; the main image restores the resource tooltips.
		if (imageID != m_MainImageId ){
			m_WindowSlider.setEnabled(false);
			m_WindowSlider.setToolTipText("Only main image contrast can be changed");
			m_LevelSlider.setEnabled(false);
			m_LevelSlider.setToolTipText("Only main image brightness can be changed");
			m_SharpenSlider.setEnabled(false);
			m_SharpenSlider.setToolTipText("Only main image softness can be changed");
		}
		else {
			m_WindowSlider.setEnabled(true);
			m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
			m_LevelSlider.setEnabled(true);
			m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
			m_SharpenSlider.setEnabled(true);
			m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
		}
	}
	
	private void updateProfaceTexture(int eventSource){
		ControllableShape3D csAdjust = null;

		// Returns the selected shape or, failing that, the only shape; null leaves both sliders
		// and texture untouched.
		csAdjust = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);

		// Fist check what to adjust!
		if (csAdjust == null || csAdjust.getUserData() == null ||
				!(csAdjust.getUserData() instanceof SurfaceModel))
			return;
		
		SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();
		SurfaceScanUI.this.setSliders(sm.getSurfaceParams().getImageID());
		// Slider state is synced to the selected shape first; textures are adjusted only for the
		// main image, matching the disabled sliders for any other image.
		if (sm.getSurfaceParams().getImageID() == m_MainImageId ){
			updateProfaceTexture(csAdjust,eventSource);
		}
	}
	
	private void updateProfaceTexture(ControllableShape3D csAdjust , int eventSource) {
		Appearance app = null;
		
		// Fist check what to adjust!
		if (csAdjust == null || csAdjust.getUserData() == null ||
				!(csAdjust.getUserData() instanceof SurfaceModel))
			return;
		
		SurfaceModel sm = (SurfaceModel)csAdjust.getUserData();
		if (!(sm instanceof ProFaceImage))
			return;
		
		// if adjustment is applied for first time or the image has changed, create new ProfaceImageControl()
		if(m_ProfaceImageControl == null || m_ImageChanged)
		{
			m_ProfaceImageControl = new ProFaceImageControl();
			
			// This is for marking whether the image already has brightness, contrast and sharpen adjustments!
			((ProFaceImage)sm).setAdjustBrightnessContrastSharpness(false);
		}
		
		// If the brightness, contrast and sharpen are not yet adjusted
		// and texture is supported then set the corresponding fields in
		// ProFaceImageControl object!
		if (sm != null && sm.getTextureSupport() && 
				!((ProFaceImage)sm).getAdjustBrightnessContrastSharpness())
		{	
			sm.setShowTexture(true);
			((ProFaceImage)sm).setAdjustmentStarted(true);
			
			app = sm.getAppearance();
			Texture2D texture = (Texture2D)app.getTexture();
			BufferedImage bImage = sm.getTexture();
			
			// Set fields for the ProfaceImageControl
			m_ProfaceImageControl.setFields(texture, app, bImage);
			
			// Cleared only after setFields, so the next call reuses this control instead of
			// rebuilding it.
			m_ImageChanged = false;

			if (app != null && csAdjust.getShape() != null)
				csAdjust.getShape().setAppearance(app);
		}
		
		// If eventSource is 1 then WindowSlider has moved i.e. especially contrast has changed
		// so update the field of contrast.
		// If eventSource is 2 then LevelSlider has moved i.e. especially brightness has changed
		// so update the field of brightness.
		// In both cases do the updateImage(m_Contrast, m_Brightness!
		if (eventSource == 1 || eventSource == 2) {
			// Both values are reread on either event so contrast and brightness are always applied
			// together; moving one slider never loses the other's current setting.
			m_Contrast = m_WindowSlider.getValue();
			m_Brightness = m_LevelSlider.getValue();
			m_WindowLabel.setText(Integer.toString(m_Contrast));
			m_LevelLabel.setText(Integer.toString(m_Brightness));
			if (sm != null && sm.getTextureSupport())
				m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
		}
		
		// If eventSource is neither 1 nor 2 then SharpenSlider has moved i.e. especially sharpen has changed
		// so update the field of sharpen!
		else{
			// Any eventSource other than 1 or 2 is treated as the sharpen slider, so a new source
			// value would fall through to a sharpen update.
			m_Sharpen = m_SharpenSlider.getValue();
			m_SharpenLabel.setText(Integer.toString(m_Sharpen));				
			if (sm != null && sm.getTextureSupport())
				m_ProfaceImageControl.updateImage(m_Sharpen);				
		}
	}
	
	/**
	 * Helper class to adjust controllable shape as selected from object browser
	 *
	 */
	private class OBTreePanelMouseListener extends MouseAdapter {
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D m_CS = null;
		
		public OBTreePanelMouseListener(ControllableShape3D cs) {
			m_CS  = cs;
		}

		public void mousePressed(MouseEvent e) {
			// The scene is walked again on every press so shapes added or removed since the
			// listener was made are included; this keeps at most one shape selected.
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
			for(ControllableShape3D cs : controlledShapes) {
				cs.setSelected(false);
			}
			
			m_CS.setSelected(true);
		}
		
		public void finalize() {
			
		}
	}
	
	private class ChkBoxAction extends AbstractAction {		
		ControllableShape3D m_CS = null;
		
		public ChkBoxAction() {		
		}
		
		public ChkBoxAction(ControllableShape3D cs) {
			m_CS = cs;
		}
		
		public void actionPerformed(ActionEvent ae) {
			JCheckBox chkBox = (JCheckBox)ae.getSource();
			if (m_CS != null) {
				m_CS.setVisible(chkBox.isSelected());
				m_Canvas.updateView();
				if (!chkBox.isSelected()) {
					m_CS.setSelected(false);
				}
				if (m_CS.getUserData() != null && m_CS.getUserData() instanceof SurfaceModel){
					SurfaceModel sm = (SurfaceModel)m_CS.getUserData();
					if (sm.getSurfaceParams() != null){
						int visible = chkBox.isSelected()?0:1;
						// The flag stored in the params is inverted: a checked box stores 0 and an
						// unchecked box stores 1.
						sm.getSurfaceParams().setVisible(visible);
					}
				}
			}
			m_OBTree.revalidate();
			m_OBTree.repaint();
		}
	}
	
	/**
	 * Helper class for object browser 
	 *
	 */
	public class ObjectBrowserModel extends DefaultTreeModel {
		LinkedList<ControllableShape3D> m_CSList  = new LinkedList<ControllableShape3D>();
		public ObjectBrowserModel() {
			super(m_ROOT);
		}
		/**
		 * Listener registration is ignored, so the tree is never notified by the model and is
		 * refreshed through revalidate, repaint or m_OBTreeUpdater instead.
		 */
		public void addTreeModelListener(TreeModelListener l) {
			
		}

		/**
		 * Every tree query rebuilds the shape list from the scene graph, so child indices follow
		 * the current scene order and are never cached between calls.
		 */
		public Object getChild(Object parent, int index) {
			if (parent.equals(m_ROOT)){
				m_CSList.clear();
				LinkedList<ControllableShape3D> csList = 
					ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);	
				if (csList != null && csList.size()>0){
					// An index past the end throws from LinkedList.get; an empty scene returns
					// null.
					return csList.get(index);
				}
			}
			return null;
		}

		public int getChildCount(Object parent) {
			if (parent.equals(m_ROOT)){
				m_CSList.clear();
				LinkedList<ControllableShape3D> csList = 
					ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
				return csList.size();
				
			}
			return 0;
		}

		public int getIndexOfChild(Object parent, Object child) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			if (csList != null && csList.size()>0){
				int i = 0;
				Iterator<ControllableShape3D> csIter = csList.iterator();
				ControllableShape3D cs;
				while(csIter.hasNext()){
					cs = csIter.next();
					if (cs.equals(child)){
						return i;
					}
					i++;
				}
			}
			// A child not found in the scene reports index 0, not -1, so it cannot be told apart
			// from the first shape.
			return 0;
		}

		public Object getRoot() {
			
			return m_ROOT;
		}

		public boolean isLeaf(Object node) {
			if (node instanceof ControllableShape3D ){
				return true;
			}
			return false;
		}

		public void removeTreeModelListener(TreeModelListener l) {
			
		}

		public void valueForPathChanged(TreePath path, Object newValue) {
			
		}
	}
	

	/*
	 * Inner class which is root node for object browser tree. Run time build from
	 * scene graph
	 */
	private class RootNode implements TreeNode {
		LinkedList<ControllableShape3D> m_CSList  = new LinkedList<ControllableShape3D>();
		public Enumeration children() {
			
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			return Collections.enumeration(csList);
		}

		public boolean getAllowsChildren() {
			
			return true;
		}

		public TreeNode getChildAt(int childIndex) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			if (csList != null && csList.size()>0){
				// The cast assumes every ControllableShape3D in the scene is a TreeNode.
				return (TreeNode)csList.get(childIndex);
			}
			return null;
		}

		public int getChildCount() {
			
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			if (csList != null){
				return csList.size();
			}
			return 0;
		}

		public int getIndex(TreeNode node) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = 
				ControllableShape3D.recurseAllControlledShapes(m_Scene, m_CSList);
			int i = 0;
			if (csList != null){
				Iterator<ControllableShape3D> csIter = csList.iterator();
				ControllableShape3D cs;
				while(csIter.hasNext()){
					cs = csIter.next();
					if (cs.equals(node)){
						return i;
					}
					i++;
				}		
			}
			// A node not found returns the shape count, one past the last valid index.
			return i;
		}

		public TreeNode getParent() {			
			return null;
		}

		public boolean isLeaf() {
			return false;
		}
		public String toString() {
			return " " + ResImg3D.L_IMAGES.toUpperCase();
		}
	}
	
	class CheckRenderer implements TreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if (value instanceof ControllableShape3D) {
				// Each shape row is drawn by the panel attached to that shape, so the renderer and
				// editor show the same component.
				return (JPanel)((ControllableShape3D)value).getAttachedObject();
			}

			return m_ChkBoxPanel;
		}
	}

	class CheckEditor implements TreeCellEditor {
		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row) {
			if (value instanceof ControllableShape3D) {
				return (JPanel)((ControllableShape3D)value).getAttachedObject();
			}

			return m_ChkBoxPanel;
		}

		public Object getCellEditorValue() {
			return this;
		}

		public void addCellEditorListener(CellEditorListener l) {
			
		}

		public void removeCellEditorListener(CellEditorListener l) {
			
		}

		public void cancelCellEditing() {
			
		}

		public boolean stopCellEditing() {
			return true; 
		}

		/**
		 * A null event (programmatic start) or a single click begins editing, which lets one click
		 * reach the row's check box; double clicks do not.
		 */
		public boolean isCellEditable(EventObject eventObject) {
			if (eventObject == null)
				return true;

			if (eventObject instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent)eventObject;
				if (mouseEvent.getClickCount() == 1) {
					return true;
				}
			}
			return false;
		}

		public boolean shouldSelectCell(EventObject eventObject) {
			return true;
		}
	}

	/**
	 * Closes all possible panels
	 */
	public void closeAllPanels() {
		
		try {
			// Every panel slot from 0 to 7 is closed; an exception from one slot skips all later
			// slots.
			m_PanelFiFo.close(0);
			m_PanelFiFo.close(1);
			m_PanelFiFo.close(2);
			m_PanelFiFo.close(3);
			m_PanelFiFo.close(4);
			m_PanelFiFo.close(5);
			m_PanelFiFo.close(6);
			m_PanelFiFo.close(7);
			}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Open default panels
	 */
	public void openDefaultPanels() {
		
		try {	
			// Slot 7 is opened only when the cube renderer holds a volume; slots then open from 6
			// down to 0.
			if (m_RendererPanel.getCubeRenderer().getVolume()!=null) {
				m_PanelFiFo.open(7);
			}	
			m_PanelFiFo.open(6);
			m_PanelFiFo.open(5);
			m_PanelFiFo.open(4);
			m_PanelFiFo.open(3);
			m_PanelFiFo.open(2);
			m_PanelFiFo.open(1);
			m_PanelFiFo.open(0);		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * This handle untoggling of all other mode buttons when new mode selected
	 */
	protected void untoggleModeButtons(JToggleButton activeButton) {
		
		// doClick fires each other selected button's action so it leaves its own mode, not just
		// visually untoggles.
		for(JToggleButton button : m_ModeButtons) {
			if(button != null && !button.equals(activeButton) && button.isSelected())
				button.doClick();
		}
	}
	
	/*
	 * This creates panel which consists of general buttons for canvas: set move mode, reset offset,
	 * add/remove profaceimage
	 */
	protected JPanel createGeneralControlsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);					
				

		JPanel generalButtonPanel = createGeneralButtonPanel();
		panel.add(generalButtonPanel);
		generalButtonPanel.setAlignmentX(0.5f);
		
		return panel;
	}
	     
	
	/*
	 * This panel creates general button panel
	 */
	private JPanel createGeneralButtonPanel() {
		JPanel panel;
		Action action = null;
		AbstractButton button = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
			
		// Move
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_Canvas == null)
					return;
				if (m_MoveButton.isSelected()) {
					ControllableShape3D.setMovable(true);
					// The coordinate system is shown only when there is a shape to move.
					if (ControllableShape3D.getSelectedOrOnlyShape(m_Scene) != null) {
						ControllableShape3D.setShowCoordSys(true);
					}
					untoggleModeButtons(m_MoveButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MOVE);
					// Only MOVE is remembered as the last mode; turning move off returns the
					// canvas to VIEW without updating m_LastGUIMode.
					m_LastGUIMode = PMCanvas3D.GUIMode.MOVE;
				}
				else {
					ControllableShape3D.setMovable(false);
					ControllableShape3D.setShowCoordSys(false);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_MoveButton = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_prof_move.png"), ResImg3D.loadIcon("i_prof_move_s.png"), 
				ResImg3D.loadIcon("i_prof_move_h.png"), ResImg3D.TIP_SET_MOVE_MODE, isModeButton, toggleButton);				
		buttonList.add(m_MoveButton);
				
		// Restore offset
		isModeButton = false;
		toggleButton = false;
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onResetImageOffset();
			}
		};
		button = (JButton) createButton(action, ResImg3D.loadIcon("i_prof_restore.png"),
				ResImg3D.loadIcon("i_prof_restore_s.png"), ResImg3D.loadIcon("i_prof_restore_h.png"), 
				ResImg3D.TIP_RESET_OFFSET, isModeButton, toggleButton);		
		buttonList.add(button);
				
		// Add image
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {			
				SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, m_Img3DModule.m_ImagingProxy,
						m_Img3DModule.m_CPatient);
				sssd.setPreferredSize(new Dimension(400, 400));
				sssd.setMinimumSize(new Dimension(400, 400));
				sssd.setLocationRelativeTo(SurfaceScanUI.this);
				sssd.setVisible(true);
				if (sssd.getReturnValue() == JOptionPane.OK_OPTION) {
					CImage cimage = sssd.getSelectedImage();
					if (cimage != null) {
						addProFaceImage(cimage);
					}
				}
			}
		};
		button = createButton(action, ResImg3D.loadIcon("i_prof_addface.png"), ResImg3D.loadIcon("i_prof_addface_s.png"), 
				ResImg3D.loadIcon("i_prof_addface_h.png"), ResImg3D.TIP_ADD_PROFACE_IMAGE, isModeButton, toggleButton);		
		buttonList.add(button);
		
		// Remove image
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ControllableShape3D selectedCS = ControllableShape3D.
				getSelectedOrOnlyShape(m_Scene);
				
				if (selectedCS == null)
					return;
				
				//do not delete main image!
				if (m_Canvas != null && m_Canvas.getCurrentCS() != null && 
						m_Canvas.getCurrentCS().equals(selectedCS)) {
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_THE_MAIN_IMAGE_CANT_BE_REMOVED,
							ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				SurfaceModel sm = (SurfaceModel)selectedCS.getUserData();
				if (sm != null) {
					SurfaceParams sp = sm.getSurfaceParams();
					if (sp!=null){
						// Status 3 is set on the params before the model is detached, so it is
						// stored while the params are still reachable from the shape.
						sp.setStatus(3);
					}
				}
				if (selectedCS == null)
					return;
				
				selectedCS.setUserData(null);				
				BranchGroup bg = null;
				Group bgParent = null;
				try {
				// The shape's parent is expected to be a BranchGroup whose own parent is a Group;
				// any failure in this chain is swallowed and the shape stays in the scene with its
				// user data already cleared.
				bg = (BranchGroup)(selectedCS.getParent());
				bgParent = (Group)bg.getParent();
				bgParent.removeChild(bg);
				}		
				catch (Exception ex){}
				
				selectedCS = null;
				if (m_OBTree != null && m_OBTree.isVisible()) {
					// The tree is refreshed later on the event thread, after the removal, and only
					// when it is visible.
					SwingUtilities.invokeLater(m_OBTreeUpdater);
				}				
			}
		};
		button = (JButton)createButton(action, ResImg3D.loadIcon("i_prof_removeface.png"),
				ResImg3D.loadIcon("i_prof_removeface_s.png"), ResImg3D.loadIcon("i_prof_removeface_h.png"), 
				ResImg3D.TIP_REMOVE_PROFACE_IMAGE, isModeButton, toggleButton);			
		buttonList.add(button);		
		
		// Four buttons per row puts all four general buttons on one row.
		int buttonsPerRow = 4;
		panel = PanelFactory.createEmptyPanel(1);
		UITools.addButtonsToPanel(panel, buttonList, buttonsPerRow);
		panel.setOpaque(false);

		//insert into button list!
		m_ButtonList.add(new String(ResImg3D.L_GENERAL));
		m_ButtonList.addAll(buttonList);
		
		return panel;
	}
	
}
