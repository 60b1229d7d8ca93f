package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter
{
	//GUI
	protected AbstractRenderingPanel m_RendererPanel;
	protected FittingDialog			 m_FittingDialog = null;
	
	
	//Toolbar
	protected JToggleButton m_MoveButton;
	protected JToggleButton m_WireframeButton;
	protected JToggleButton m_SurfaceButton;
	protected JToggleButton m_TrimPaintbrush;
	
	protected LinkedList<Object>     m_ButtonList = new LinkedList<Object>();
	
	private PMCanvas3D m_Canvas;
	private View m_View;
	private BranchGroup m_Scene;
	private TransformGroup m_ControlInWorldTfxGrp = null;
	
	private boolean m_calibrating = false;
	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;
	
	CImage m_CurrentScan;
	private ControllableShape3D m_DeviationControlCS = null;
	
	public enum FITGroup {
		NONE,
		A,
		B
	};
	
	private TransformGroup m_VpTG;
	
	private class OBTreePanelMouseListener extends MouseAdapter
	{
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D m_CS = null;
				
		public OBTreePanelMouseListener(ControllableShape3D cs)
		{
			m_CS = cs;
		}		

		@Override
		public void mousePressed(MouseEvent e) 
		{
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
			for (ControllableShape3D cs : controlledShapes)
			{
				cs.setSelected(false);				
			}
			
			m_CS.setSelected(true);
		}
		
		public void finalize()
		{
			
		}
	}
	
	public void onTrim()
	{
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS==null)
			return;
		
		SurfaceModel sm = null;
		if (selectedCS.getUserData()!=null && selectedCS.getUserData() instanceof SurfaceModel)
		{
			sm = (SurfaceModel)selectedCS.getUserData();
			if (!sm.getSupportsROIOperations())
			{
				showROIOpsNotSupportedError();
				return;
			}
			
			Transform3D tfxLocalInWorld = new Transform3D();
			selectedCS.getTransform(tfxLocalInWorld);
				
			Transform3D tfxWithOffset = new Transform3D(tfxLocalInWorld);
			tfxWithOffset.mul(selectedCS.m_TfxOffset);

			if (sm instanceof ProFaceImage)
			{
				
				int[] indices = sm.getIndices();
				Point3d[] mesh = sm.getMesh(); 
	
				int[] trianglesToRemove = null;
				if (!m_TrimPaintbrush.isSelected())
				{
					// Sized to the original index count, which bounds the total of all passes
					// because each pass removes its hits from the indices it searches.
					int[] allVisibleTriangles = new int[indices.length];
					boolean redoTrim = true;
					int count=0;
					// Repeatedly asks the canvas for ROI triangles, then retries on the remaining
					// triangles until the canvas yields none or reports no outside set, so layered
					// geometry behind the first hit is removed too.
					do
					{
						int[] visibleTriangles = null;	
						visibleTriangles = m_Canvas.getTrianglesWithinROI(indices, mesh, null, tfxLocalInWorld, true, false);
						if (visibleTriangles.length == 0)
							redoTrim = false;
						
						// Every remaining triangle falling inside the ROI would leave an empty
						// mesh, so trimming is cancelled before anything is cut.
						if (indices.length == visibleTriangles.length)
						{
							JOptionPane.showMessageDialog(m_DialogOwner, "All triangles can't be removed from mesh.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
							return;
						}
						
						System.arraycopy(visibleTriangles, 0, allVisibleTriangles, count, visibleTriangles.length);
						count +=visibleTriangles.length;
						
						// The next pass searches only the triangles outside the ROI; this array is
						// exactly as long as the remaining count, so the copy below fills it.
						indices = new int[indices.length - visibleTriangles.length];
						
						if (m_Canvas.getTrianglesOutsideROI()!=null)
							System.arraycopy(m_Canvas.getTrianglesOutsideROI(), 0, indices, 0, indices.length);
						else
							redoTrim = false;
					}
					while (redoTrim);
					
					// Trims the accumulated buffer to the triangles actually collected, e.g.
					// passes of 40 and 12 hits give an array of 52.
					trianglesToRemove = new int[count];
					System.arraycopy(allVisibleTriangles, 0, trianglesToRemove, 0, count);
				}
				else
				{
					// Paintbrush mode takes the painted region in one pass with no repeat loop.
					trianglesToRemove = m_Canvas.getTrianglesWithinPaintedROI(indices, mesh, null, tfxLocalInWorld);
				}

				sm.cutData(trianglesToRemove);
			}
			else if (sm instanceof ImportModel)
			{
				int[] indices = sm.getIndices();
				Point3f[] meshF = sm.getNodes();
				
				boolean paintedROI = false;
				if (m_TrimPaintbrush.isSelected())
					paintedROI = true;
	
				boolean[] currentDisabledTriangleArray = sm.getDisabledTriangleArray();
				// Imported models are not cut; triangles are disabled instead, and the canvas gets
				// the transform including the shape offset.
				boolean[] newDisabledTriangleArray = m_Canvas.getTrimmedSTL(indices, meshF, tfxWithOffset, paintedROI);

				//Set all the new disabled triangles in the current disabled triangle array, if the arrays match.
				if (currentDisabledTriangleArray!=null && currentDisabledTriangleArray.length==newDisabledTriangleArray.length)
				{
					for (int i=0; i<currentDisabledTriangleArray.length; i++)
					{
						if (newDisabledTriangleArray[i]==true)
							currentDisabledTriangleArray[i] = true;
					}
				}
					
				// Checked after the merge but before storing it, so a trim that would hide
				// everything leaves the model's disabled array as it was.
				if (m_Canvas.getTriangleCountOutsideROI()==0)
				{
					JOptionPane.showMessageDialog(m_DialogOwner, "All triangles can't be removed from mesh.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				sm.setDisabledTriangleArray(currentDisabledTriangleArray);				
			}

			
			boolean isCutDirty = false;
			if (sm instanceof ProFaceImage)
			{
				ProFaceImage profaceImage = (ProFaceImage) sm;
				isCutDirty = profaceImage.isCutDirty();
			}
			else if (sm instanceof ImportModel)
			{
				ImportModel importModel = (ImportModel) sm;
				isCutDirty = importModel.isCutDirty();
			}

			// Only a changed cut is persisted; the disabled triangles are packed into a bit array
			// and saved as an image-specific binary file of type 300, then the image record is
			// updated.
			if (isCutDirty)
	        {
	        	CImage cimage = null;
				try 
				{
					boolean getPixels = true;
					boolean getThumbnail = false;
					ImageInfo ii = new ImageInfo();
					ii.setImageID(sm.m_ImageID);
					cimage = m_Img3DModule.m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
					if (cimage!=null)
					{
						boolean[] disabledTriangleArray = sm.getDisabledTriangleArray();
						byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(disabledTriangleArray);
						if (triangleBitArray!=null)
						{
					    	int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
						    ImageAttrib attrib = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile(userID,
						    				cimage, 300, triangleBitArray);
							if (attrib!=null)
								cimage.replaceAttribute(attrib);
							m_Img3DModule.m_ImagingProxy.updateImage(cimage);
						}
					}
				}
				catch (Exception e) 
				{
					// A failed save is only logged; the in-memory trim still goes ahead and the
					// scene is rebuilt below.
					System.out.println("Failed to save disable triangle array");
				}
	        }

			
			// The trimmed model is shown by replacing its whole branch group; the comment,
			// position in the parent, current-shape flag and fit group are captured first so the
			// new node takes them over.
			String comment = selectedCS.getComment();
			Group bgParent = null;
			int childIndex = 0;
			
			try
			{
				BranchGroup bg = (BranchGroup)selectedCS.getParent();
				bgParent = (Group)bg.getParent();
				childIndex = bgParent.indexOfChild(bg);
				bgParent.removeChild(bg);
			}
			catch(Exception ex)
			{}
			
			boolean isCurCS = selectedCS.equals(m_Canvas.getCurrentCS());
			
			FITGroup fitGrp = FITGroup.NONE;
			if (getM_GroupA()==selectedCS)
				fitGrp = FITGroup.A;
			else if (getM_GroupB()==selectedCS)
				fitGrp = FITGroup.B;
			
			// Detaching the model from the old shape leaves the model attached only to the
			// replacement node.
			selectedCS.setUserData(null);
			selectedCS = null;
			
			boolean selected = true;				
			// The rebuilt shape is created selected and reuses the untrimmed local transform
			// without the offset.
			BranchGroup bg = getImageBranchGroup(sm, tfxLocalInWorld, null, fitGrp, isCurCS, selected, comment);
			bgParent.insertChild(bg, childIndex);
			
			if (isCurCS && sm instanceof ProFaceImage)
			{
				ProFaceImage pfi = (ProFaceImage)sm;

				//Refresh the overlay that shows the freshly trimmed current scan
				Overlay overlay = m_ImageController.getOverlay(1);
				if (overlay!=null)
				{
					// The overlay is redrawn only when it shows the current scan, and it is saved
					// with the grid-sized bit array so the overlay matches the new trim.
					if (overlay.getPfImageID()==m_CurrentScan.getImageID() )
					{
						//The currently overlaying image has changed, needs to be re-trimmed
						try
						{
							boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
							if (disabledTriangleArray!=null)
							{
								byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), disabledTriangleArray);
								if (triangleBitArray!=null)
								{
							    	int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
								    ImageAttrib attrib = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile(userID,
								    				m_CurrentScan, 300, triangleBitArray);
									if (attrib!=null)
										m_CurrentScan.replaceAttribute(attrib);
								}
							}
						}
						catch (Exception e) 
						{
						}


						if (m_RendererPanel!=null)
						{
							// Delete then add forces the renderer to rebuild the overlay from the
							// updated attributes.
							m_RendererPanel.deleteOverlay(overlay, false);
							m_RendererPanel.addOverlay(overlay, true);
						}
					}
				}
			}

			// The object tree is refreshed later on the event thread, and only while it is
			// visible.
			if (m_OBTree!=null && m_OBTree.isVisible())
				SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}
	
	/**
	 * Convenience overload that builds the shape unselected.
	 */
	protected BranchGroup getImageBranchGroup(SurfaceModel sm, Transform3D offset, Color3f[] colors, FITGroup fitGrp, boolean setAsCurrentCS, String comment)
	{
		boolean selected = false;
		return getImageBranchGroup(sm, offset, colors, fitGrp, setAsCurrentCS, selected, comment);
	}
	
	/**
	 * Wraps a surface model in a ControllableShape3D with its tree leaf panel and puts it in a
	 * detachable BranchGroup. It may also make it the canvas's current shape, a fit group member,
	 * or the deviation color map shape.
	 */
	protected BranchGroup getImageBranchGroup(SurfaceModel sm, Transform3D offset, Color3f[] colors, FITGroup fitGrp, boolean setAsCurrentCS, boolean selected, String comment)
	{
		Shape3D shape = null;
		if (colors==null)
			shape = sm.getShape3D();
		else
			shape = sm.getShape3D(colors);
		
		Color bbColor = setAsCurrentCS ? Color.GRAY : Color.DARK_GRAY; 
		ControllableShape3D cs = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp, shape, sm.getName(), bbColor, (sm instanceof ImportModel));
		cs.setUserData(sm);
		cs.setSkipControlVolume(true);
		cs.setComment(comment);
		
		Color labelColor = setAsCurrentCS ? Color.WHITE : Color.GRAY; 
		boolean visible = true;
		if (sm.getSurfaceParams()!=null)
		{
			// A stored visible value of 0 means shown; any other value hides the shape.
			visible = sm.getSurfaceParams().getVisible()==0;
			if (!visible)
				cs.setVisible(false);
		}
		
		createOBTreeLeafPanel(cs, sm.getName(), labelColor, visible, comment);
		
		if (offset!=null)
			cs.setTransform(offset);
		
		if (setAsCurrentCS)
		{
			m_Canvas.setCurrentCS(cs);
		}
		
		if (fitGrp==FITGroup.A)
		{
			setM_GroupA(cs);
		}
		else if (fitGrp==FITGroup.B)
		{
			setM_GroupB(cs);
		}
		
		if (sm.getShowColorMap()==true)
			m_DeviationControlCS = cs;

		cs.setSelected(selected);		

		BranchGroup bg = new BranchGroup();
		// ALLOW_DETACH is needed so onTrim can remove this group from the live scene after
		// compile.
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.addChild(cs);
		bg.compile();
		
		return bg;
	}
	
	/**
	 * Keeps one object-tree leaf in step with its shape: a border marks selection, and the
	 * checkbox follows visibility.
	 */
	private class CSListener implements CSSelectionListener, CSVisibilityListener
	{
		Border m_NotSelectedBorder;
		Border m_SelectedBorder;
		JPanel m_Panel;
		JLabel m_Label;
		JCheckBox m_ChkBox;
		
		public CSListener(JPanel panel, JLabel label, JCheckBox chkBox)
		{
			m_Panel = panel;
			m_Label= label;
			m_ChkBox = chkBox;
			
			m_NotSelectedBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
			m_SelectedBorder =  BorderFactory.createLineBorder(Color.GRAY);
			
			m_Panel.setBorder(m_NotSelectedBorder);
		}

		@Override
		public void selectionChanged(boolean selected) 
		{
			if (selected)
				m_Panel.setBorder(m_SelectedBorder);
			else
				m_Panel.setBorder(m_NotSelectedBorder);			
			
			ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
			if (cs!=null && cs.getUserData()!=null && cs.getUserData() instanceof SurfaceModel)
			{
				SurfaceModel sm = (SurfaceModel) cs.getUserData();
				// Slider values follow the selected or only shape, not necessarily the shape whose
				// selection changed.
				setSliders(sm.getSurfaceParams().getImageID());
				// The coordinate system is shown only in move mode, for a selected shape whose
				// visibility box is checked.
				if (m_MoveButton.isSelected())
				{
					if (selected && m_ChkBox.isSelected())
						ControllableShape3D.setShowCoordSys(true);
					else
						ControllableShape3D.setShowCoordSys(false);
				}
			}
			// Tree repaints are skipped during calibration.
			if (!m_calibrating)
				m_OBTree.updateUI();
		}

		@Override
		public void visibilityChanged(boolean visible) 
		{
			m_ChkBox.setSelected(visible);
			if (!m_calibrating)
				m_OBTree.updateUI();
		}

		@Override
		public void overlaySelectionChanged(boolean isOverlay) 
		{
			if (!m_calibrating)
				m_OBTree.updateUI();
		}
	}
	
	/**
	 * Builds the object-tree row: a fixed-width name label that selects the shape on click, a
	 * visibility checkbox, and the comment. The panel is attached to the shape so the tree can
	 * show it.
	 */
	private JPanel createOBTreeLeafPanel(ControllableShape3D cs, String name, Color textColor, boolean selected, String comment)
	{
		JPanel chkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		chkBoxPanel.setBackground(Color.BLACK);		
		
		chkBoxPanel.setPreferredSize(new Dimension(300, 24));
		
		JLabel chkBoxLabel = new JLabel(name);
		// All size limits are pinned so names line up in one column regardless of length.
		chkBoxLabel.setMinimumSize(new Dimension(100, 24));
		chkBoxLabel.setPreferredSize(new Dimension(100, 24));
		chkBoxLabel.setMaximumSize(new Dimension(100, 24));
		chkBoxLabel.setSize(new Dimension(100, 24));
		chkBoxLabel.addMouseListener(new OBTreePanelMouseListener(cs));
		chkBoxLabel.setForeground(textColor);
		chkBoxLabel.setBackground(Color.BLACK);
				
		JCheckBox chkBox = new JCheckBox();
		chkBox.setSelected(selected);
		chkBox.addActionListener(new ChkBoxAction(cs));
		
		
		chkBoxPanel.add(chkBoxLabel);
		chkBoxPanel.add(Box.createRigidArea(new Dimension(10,0)));
		chkBoxPanel.add(chkBox);
		chkBoxPanel.add(Box.createRigidArea(new Dimension(10,0)));		
		
		JLabel commentLabel = new JLabel(comment);
		commentLabel.setForeground(textColor);
		commentLabel.setBackground(Color.BLACK);
		
		chkBoxPanel.add(commentLabel);
		
		cs.setAttachedObject(chkBoxPanel);		 
		
		CSListener csl = new CSListener(chkBoxPanel, chkBoxLabel, chkBox);
		cs.addSelectionListener(csl);
		cs.addVisibilityListener(csl);
		
		return chkBoxPanel; 
	}
	
	protected JPanel createRendModeControlsPanel() 
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);

		Action action = null;
		boolean isModeButton   = true;		
		boolean toggleButton   = true;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();		
		
		//Wireframe mode
		 action = new AbstractAction(){
			public void actionPerformed(ActionEvent e)
	        {
		        JToggleButton wireframeButton = (JToggleButton) e.getSource();			        
		        
		        LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		        ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		        for (ControllableShape3D cs : controlledShapes)
		        {
		        	if (cs!=null && cs.getUserData()!=null && cs.getUserData() instanceof SurfaceModel)
					{
						SurfaceModel sm = (SurfaceModel)cs.getUserData();
						if (sm!=null)
						{
							sm.setFill(!wireframeButton.isSelected());

							Appearance app = sm.getAppearance();
							if (app!=null && cs.getShape()!=null)
								cs.getShape().setAppearance(app);
						}
					}
		        }
	        }
		 };
		
		 m_WireframeButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_wireframe.png"),
					ResImg3D.loadIcon("i_prof_wireframe_s.png"), ResImg3D.loadIcon("i_prof_wireframe_h.png"), ResImg3D.TIP_WIREFRAME, isModeButton, toggleButton);
		 buttonList.add(m_WireframeButton);			

		//Surface mode
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e)
	        {
		        JToggleButton surfaceButton = (JToggleButton) e.getSource();

		        LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		        ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		        for (ControllableShape3D cs : controlledShapes)
		        {
		        	if (cs!=null && cs.getUserData()!=null && cs.getUserData() instanceof SurfaceModel)
					{
						SurfaceModel sm = (SurfaceModel)cs.getUserData();
						if (sm!=null)
						{
							//Imported models never show a texture and keep their appearance
							if (sm instanceof ImportModel)
							{
								sm.setShowTexture(false);
								continue;
							}
							sm.setShowTexture(!surfaceButton.isSelected());

							Appearance app = sm.getAppearance();
							if (app!=null && cs.getShape()!=null)
								cs.getShape().setAppearance(app);
						}
					}
		        }
	        }
		};

		m_SurfaceButton = (JToggleButton)createButton( action, ResImg3D.loadIcon("i_prof_surface.png"),
					ResImg3D.loadIcon("i_prof_surface_s.png"), ResImg3D.loadIcon("i_prof_surface_h.png"), ResImg3D.TIP_SURFACE,
					isModeButton, toggleButton );

		buttonList.add(m_SurfaceButton);
		
		
		//Parallel projection mode
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton parallelProjectionButton = (JToggleButton)e.getSource();
				
				if (parallelProjectionButton.isSelected())
				{
					m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PARALLEL);
					// The fitting dialog is created lazily the first time parallel projection is
					// enabled and then kept.
					if (m_FittingDialog == null)
					{
						initFittingDialog();
					}
				}					
				else
					m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PERSPECTIVE);
			}
		};
		
		JToggleButton button = (JToggleButton)createButton(action, ResImg3D.loadIcon("i_show_vbox.png"),
				ResImg3D.loadIcon("i_show_vbox_s.png"), ResImg3D.loadIcon("i_show_vbox_h.png"), ResImg3D.TIP_PARALLEL_PROJECTION,
				isModeButton, toggleButton);
		buttonList.add(button);
			
		
		int buttonsPerRow = 4;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
			
		buttonPanel.setOpaque(false);
		
		// The list holds a section title string followed by its buttons, so it mixes Strings and
		// buttons.
		m_ButtonList.add(new String(ResImg3D.L_REND_MODE));
		m_ButtonList.addAll(buttonList);
		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		return panel;
	}
}
