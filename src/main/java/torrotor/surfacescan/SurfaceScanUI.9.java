package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI 
								implements ActionModeChangeListener,
										   ModuleChangeListener,
										   IFittingReporter
{
	private PMCanvas3D	m_Canvas;
	private BranchGroup m_Scene;
	protected JToggleButton m_DeviationButton;
	private JTree		m_OBTree;
	private Runnable	m_OBTreeUpdater;
	public enum FITGroup
	{
		NONE,
		A,
		B
	}
	
	CImage	m_CurrentScan;
	private CImage	m_CImageA;
	private CImage	m_CImageB;
	/**
	 * Returns the shape that the given fit group should work on, or null if none is found. With
	 * the wizard, it finds the shape whose SurfaceModel carries the group's image ID. If that
	 * image is not yet in the scene, it loads and adds it first. Without the wizard, it uses the
	 * selected or only shape in the scene. Both m_CImageA and m_CImageB must be set before the
	 * wizard path runs.
	 */
	private ControllableShape3D selectControllableShape3DToGroup(FITGroup fitGroup, boolean usedWizard, Matrix4d matWtoA)
	{
		ControllableShape3D cs = null;
		
		if(usedWizard)
		{
			int id = m_CImageA.getImageID();
			if(fitGroup == FITGroup.B)
				id = m_CImageB.getImageID();
			boolean alreadyInScene = false;
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
 			for(ControllableShape3D shape : controlledShapes)
			{
				if(shape != null)
					if(shape.getUserData() != null)
						if(shape.getUserData() instanceof SurfaceModel)
						{
							SurfaceModel sm = (SurfaceModel)shape.getUserData();
							// If several shapes carry the same image ID, the last one in the
							// traversal wins.
							if(sm.m_ImageID == id)
							{
								alreadyInScene = true;
								cs = shape;
							}
						}
			}
 			CImage cimage = m_CImageB;
 			if(fitGroup == FITGroup.A)
 				cimage = m_CImageA;
 			if(cimage != null)
 			{
				if(alreadyInScene)
				{
					// If A and B share an image ID, both this block and the A block below run on
					// the same shape.
					if(cimage.getImageID() == m_CImageB.getImageID())
					{
						// Only for subtype 110 is the B pose restored from attributes 301 to 306.
						// These hold translation X, Y, Z and then rotation X, Y, Z.
						if(cimage.getImageSubType() == 110)
						{
							LinkedList<SurfaceParams> surfaceParamsList = m_CurrentScan.getSurfaceParamsList();
							if(surfaceParamsList != null)
							{
								for(SurfaceParams surfaceParams : surfaceParamsList)
								{
									if(surfaceParams.getImageID() == cimage.getImageID())
									{	
										surfaceParams.setX(cimage.getDoubleAttrib(301));
										surfaceParams.setY(cimage.getDoubleAttrib(302));
										surfaceParams.setZ(cimage.getDoubleAttrib(303));
										surfaceParams.setRotX(cimage.getDoubleAttrib(304));
										surfaceParams.setRotY(cimage.getDoubleAttrib(305));
										surfaceParams.setRotZ(cimage.getDoubleAttrib(306));
										Transform3D initPosition = new Transform3D();
										// setEuler replaces the whole transform, translation
										// included, so the translation has to be set after it.
										initPosition.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ())); 
										initPosition.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));
										cs.setTransform(initPosition);
									}
								}
							}
						}
						cs.setVisible(true);
						m_Canvas.updateView();
					}
					if(cimage.getImageID() == m_CImageA.getImageID())
					{
						LinkedList<SurfaceParams> surfaceParamsList = m_CurrentScan.getSurfaceParamsList();
						if(surfaceParamsList != null)
						{
							for(SurfaceParams surfaceParams : surfaceParamsList)
							{
								if(surfaceParams.getImageID() == cimage.getImageID())
								{
									if(cimage.getImageSubType() == 100)
									{
										// When B is subtype 110, A is reset to the identity pose.
										// Otherwise A takes the current pose of B's shape.
										if(m_CImageB.getImageSubType() == 110)
										{
											surfaceParams.setX(0);
											surfaceParams.setY(0);
											surfaceParams.setZ(0);
											surfaceParams.setRotX(0);
											surfaceParams.setRotY(0);
											surfaceParams.setRotZ(0);
										} else
										{
											for(ControllableShape3D shape : controlledShapes)
											{
												if(shape != null)
												{
													// This cast assumes every controlled shape holds a
													// SurfaceModel. The null user-data check used in the
													// first scan is not repeated here.
													SurfaceModel sm = (SurfaceModel)shape.getUserData();
													if(sm.m_ImageID == m_CImageB.getImageID())
													{
														surfaceParams.setX(sm.getSurfaceParams().getX());
														surfaceParams.setY(sm.getSurfaceParams().getY());
														surfaceParams.setZ(sm.getSurfaceParams().getZ());
														surfaceParams.setRotX(sm.getSurfaceParams().getRotX());
														surfaceParams.setRotY(sm.getSurfaceParams().getRotY());
														surfaceParams.setRotZ(sm.getSurfaceParams().getRotZ());
													}
												}
											}
										}
									}
									else if(cimage.getImageSubType() == 111)
									{
										//	W to B
										for(ControllableShape3D shape : controlledShapes)
										{
											if(shape != null)
											{
												SurfaceModel sm = (SurfaceModel)shape.getUserData();
												if(sm.m_ImageID == m_CImageB.getImageID())
												{
													Transform3D tfxWtoB = new Transform3D();
													tfxWtoB.setEuler(new Vector3d(sm.getSurfaceParams().getRotX(),sm.getSurfaceParams().getRotY(),sm.getSurfaceParams().getRotZ())); 
													tfxWtoB.setTranslation(new Vector3d(sm.getSurfaceParams().getX(),sm.getSurfaceParams().getY(),sm.getSurfaceParams().getZ()));
													Matrix4d matWtoB = new Matrix4d();
													tfxWtoB.get(matWtoB);
													
													// This makes matWtoA = matWtoB * matWtoA, and it
													// overwrites the caller's matrix in place. If more
													// than one shape carries B's image ID, the product
													// is applied again for each one.
													matWtoA.mul(matWtoB, matWtoA);
													Vector3d eulerAnglesA = new Vector3d();
													MatrixOp.getEulerAngles(matWtoA, eulerAnglesA);
													surfaceParams.setX(matWtoA.m03);
													surfaceParams.setY(matWtoA.m13);
													surfaceParams.setZ(matWtoA.m23);
													surfaceParams.setRotX(eulerAnglesA.x);
													surfaceParams.setRotY(eulerAnglesA.y);
													surfaceParams.setRotZ(eulerAnglesA.z);
												}
											}
										}
									}
									Transform3D initPosition = new Transform3D();
									// setEuler must come before setTranslation here too, otherwise
									// the translation would be reset.
									initPosition.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ())); 
									initPosition.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));
									cs.setTransform(initPosition);
									cs.setVisible(true);
									m_Canvas.updateView();
								}
							}
						}
					}
				} else
				{
					// Add the image to the scene
					try
					{
						boolean getPixels = true;
						boolean getThumbnail = false;
						// The image is fetched again with pixels, and the local variable now
						// points to the fetched copy. IDs and subtypes below are read from that
						// copy.
						cimage = m_Img3DModule.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
						SurfaceParams surfaceParams = new SurfaceParams();
						surfaceParams.setImageID(cimage.getImageID());
						surfaceParams.setName("");
						if(cimage.getImageID() == m_CImageB.getImageID() 
								&& cimage.getImageSubType() == 110
								&& cimage.getAttrib(301) != null)
						{
							surfaceParams.setX(cimage.getDoubleAttrib(301));
							surfaceParams.setY(cimage.getDoubleAttrib(302));
							surfaceParams.setZ(cimage.getDoubleAttrib(303));
							surfaceParams.setRotX(cimage.getDoubleAttrib(304));
							surfaceParams.setRotY(cimage.getDoubleAttrib(305));
							surfaceParams.setRotZ(cimage.getDoubleAttrib(306));
						}
						else if(cimage.getImageID() == m_CImageA.getImageID()
							&& cimage.getImageSubType() == 100
							&& m_CImageB.getImageSubType() != 110)
						{
							for(ControllableShape3D shape : controlledShapes)
							{
								if(shape != null)
								{
									SurfaceModel sm = (SurfaceModel)shape.getUserData();
									if(sm.m_ImageID == m_CImageB.getImageID())
									{
										surfaceParams.setX(sm.getSurfaceParams().getX());
										surfaceParams.setY(sm.getSurfaceParams().getY());
										surfaceParams.setZ(sm.getSurfaceParams().getZ());
										surfaceParams.setRotX(sm.getSurfaceParams().getRotX());
										surfaceParams.setRotY(sm.getSurfaceParams().getRotY());
										surfaceParams.setRotZ(sm.getSurfaceParams().getRotZ());
									}
								}
							}
						} else if(cimage.getImageID() == m_CImageA.getImageID()
								&& cimage.getImageSubType() == 111)
						{		
							for(ControllableShape3D shape : controlledShapes)
							{
								if(shape != null)
								{
									SurfaceModel sm = (SurfaceModel)shape.getUserData();
									if(sm.m_ImageID == m_CImageB.getImageID())
									{									
										Transform3D tfxWtoB = new Transform3D();
										tfxWtoB.setEuler(new Vector3d(sm.getSurfaceParams().getRotX(),sm.getSurfaceParams().getRotY(),sm.getSurfaceParams().getRotZ())); 
										tfxWtoB.setTranslation(new Vector3d(sm.getSurfaceParams().getX(),sm.getSurfaceParams().getY(),sm.getSurfaceParams().getZ()));
										Matrix4d matWtoB = new Matrix4d();
										tfxWtoB.get(matWtoB);
										
										// This also overwrites the caller's matWtoA with matWtoB *
										// matWtoA. The translation read below is column 3 of that
										// product.
										matWtoA.mul(matWtoB, matWtoA);
										Vector3d eulerAnglesA = new Vector3d();
										MatrixOp.getEulerAngles(matWtoA, eulerAnglesA);
										surfaceParams.setX(matWtoA.m03);
										surfaceParams.setY(matWtoA.m13);
										surfaceParams.setZ(matWtoA.m23);
										surfaceParams.setRotX(eulerAnglesA.x);
										surfaceParams.setRotY(eulerAnglesA.y);
										surfaceParams.setRotZ(eulerAnglesA.z);
									}
								}
							}
						}
						if(cimage.getImageID() == m_CImageB.getImageID() 
								&& cimage.getImageSubType() == 111)
						{
							
						}
						// Without a current scan, the parameters are not stored in any scan's
						// surface list.
						if(m_CurrentScan != null)
						{						
							surfaceParams.setRefImageID(m_CurrentScan.getImageID());
							m_CurrentScan.addSurfaceParams(surfaceParams);
						}
						// B becomes the main image when there is no current scan. Every other
						// image is added as an overlay, and subtype 111 passes true.
						if( (cimage.getImageID() == m_CImageB.getImageID()) &&(m_CurrentScan == null)){
							setCImage(cimage);
						}
						else 
							addCImage(cimage, surfaceParams, (cimage.getImageSubType() == 111), null);	
						
							// Adding the image creates a new shape, so the scene is scanned again
							// to find it by the ID taken at the start. If nothing matches, cs
							// stays null.
							controlledShapes = new LinkedList<ControllableShape3D>();
							ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
				 			for(ControllableShape3D shape : controlledShapes)
							{
								if(shape != null)
									if(shape.getUserData() != null)
										if(shape.getUserData() instanceof SurfaceModel)
										{
											SurfaceModel sm = (SurfaceModel)shape.getUserData();
											if(sm.m_ImageID == id)
											{
												cs = shape;
											}
										}
							}
					}
					catch(Exception ex)
					{
						// On any failure the error is only logged. cs may stay null, and the
						// caller then skips grouping.
						RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - Failed to add image " + 
								"(id=" + String.valueOf(cimage.getImageID()) + ")" + 
						 " - " + ex.getMessage(), true);
					}
				}
			
				if(cs != null)
					cs.setVisible(true);
				// The tree refresh is queued on the Swing event thread and runs only while the
				// tree is visible.
				if(m_OBTree != null && m_OBTree.isVisible())
					SwingUtilities.invokeLater(m_OBTreeUpdater);
 			}
		} else
		{
			cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		}
		return cs;
	}
	
	/**
	 * The argument order is before, then after. "before" fills group B and "after" fills group A.
	 */
	public void setCImagesForAfterAndBeforeGroup(CImage before, CImage after)
	{
		m_CImageA = after;
		m_CImageB = before;
	}
	
	/**
	 * Puts the whole chosen shape into a fit group and resets the selection display and the
	 * deviation view.
	 */
	public void addToGroup(Color selectionColor, FITGroup fitGroup, boolean usedWizard, Matrix4d matWtoA)
	{
		ControllableShape3D cs = selectControllableShape3DToGroup(fitGroup, usedWizard, matWtoA);
		if(cs != null)
		{
			if(cs.getUserData() != null)
			{
				if(cs.getUserData() instanceof SurfaceModel)
				{
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					// The group is stored as the enum ordinal, so NONE, A and B map to 0, 1 and 2.
					// Reordering the enum changes the stored values.
					sm.setToGroup(fitGroup.ordinal());
					if(fitGroup == FITGroup.A)
						setM_GroupA(cs);
					else
						setM_GroupB(cs);
					sm.clearPointSelection();
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(selectionColor);
					sm.setShowColorMap(false);
					m_DeviationButton.setSelected(false);
					// Any open deviation adjustment panel is closed, because the color map is
					// switched off.
					if(m_AdjustmentPanel != null)
					{
						m_AdjustmentPanel.dispose();
						m_AdjustmentPanel = null;
					}
					// The old selection shape is removed before one of the three display modes
					// below is applied.
					cs.removeSelectionShape();
					cs.showSelection(false);
					
					if ( sm.getShowSelectionAsAppearance() )
					{
						Shape3D shape = cs.getShape();
						
						shape.setAppearance( sm.getAppearance() );
					}
					else if ( sm instanceof ImportModel )
					{
						((ImportModel)sm).setUseSelectionColor();
					}
					else
					{
						cs.setSelectionShape(sm.getSelectionShape3D(selectionColor));
						cs.showSelection(true);
					}
					
					// This is called after the shape has been assigned to its group.
					removeGrouping(fitGroup, cs);
				}
			}
		}
	}
	
	/**
	 * Adds the points inside the current ROI, or the given indices, to a fit group. It can also
	 * erase them from the existing selection.
	 */
	public void addROIToGroup(Color selectionColor, FITGroup fitGroup, boolean eraserOperation, int[] visibleIndices, Matrix4d matWtoA)
	{
		boolean usedWizard = false;
		// Passing visibleIndices implies the wizard path. A null value uses the selected or only
		// shape and the canvas ROI.
		if(visibleIndices != null)
		{
			usedWizard = true;
		}
		ControllableShape3D cs = selectControllableShape3DToGroup(fitGroup, usedWizard, matWtoA);
		
		if (cs != null)
		{
			if(cs.getUserData() != null)
			{
				if(cs.getUserData() instanceof SurfaceModel)
				{
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					
					if ( !sm.getSupportsROIOperations() )
					{
						showROIOpsNotSupportedError();
						return;
					}
					
					boolean isImportModel = false;
					if ( sm instanceof ImportModel )
					{
						isImportModel = true;
					}
					
					if ( eraserOperation )
					{
						// An eraser operation with no existing selection does nothing.
						if ( sm.getIndicesInSelection() == null )
						{
							return;
						}
						
                        // When erasing, the shape keeps the group it already belongs to. The
                        // colors are fixed to green for A and blue for B, whatever color was
                        // passed in.
                        if ( getM_GroupA() == cs )
						{
							fitGroup = FITGroup.A;
							selectionColor = Color.GREEN;
						}
						else
						{
							fitGroup = FITGroup.B;
							selectionColor = Color.BLUE;
						}
					}
					else
					{
						if(fitGroup == FITGroup.B)
						{
							sm.setToGroup(FITGroup.B.ordinal());
							setM_GroupB(cs);
						}
						else
						{
							sm.setToGroup(FITGroup.A.ordinal());
							setM_GroupA(cs);
						}
					}
					
					Point3d[] mesh = null;
					Point3f[] meshF = null;
					
					// Import models supply float nodes, and other models supply double mesh
					// points. Exactly one of the two arrays is non-null.
					if ( isImportModel )
					{
						meshF = sm.getNodes();
					}
					else
					{
						mesh = sm.getMesh();
					}

					int[] indices = sm.getIndices();
					
					Transform3D tfxLocalInWorld = new Transform3D();
					cs.getTransform(tfxLocalInWorld);
					// The world transform is the shape transform followed by its offset. The ROI
					// test needs both to compare mesh points with screen positions.
					tfxLocalInWorld.mul(cs.m_TfxOffset);
					
					if(visibleIndices == null)
					{
						boolean selectOnlyVisible = true;
						boolean paintedROI = false;
						
						if ( m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH )
						{
							paintedROI = true;
						}
						
						// Only points visible from the view are taken. A paintbrush ROI is handled
						// differently from other ROI types.
						visibleIndices  = m_Canvas.getPointsWithinROI(indices, mesh, meshF, tfxLocalInWorld, selectOnlyVisible, paintedROI);
					}
					// The given or computed indices replace or erase the selection, depending on
					// eraserOperation.
					sm.setPointsInSelection( visibleIndices, eraserOperation );
					
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(selectionColor);
					sm.setShowColorMap(false);
					m_DeviationButton.setSelected(false);
					if(m_AdjustmentPanel != null)
					{
						m_AdjustmentPanel.dispose();
						m_AdjustmentPanel = null;
					}				
					cs.removeSelectionShape();
					cs.showSelection(false);
					if ( sm.getShowSelectionAsAppearance() )
					{
						Shape3D shape = cs.getShape();
						
						shape.setAppearance( sm.getAppearance() );
					}
					else if ( sm instanceof ImportModel )
					{
						((ImportModel)sm).setUseSelectionColor();
					}
					else
					{
						cs.setSelectionShape(sm.getSelectionShape3D(selectionColor));
						cs.showSelection(true);
					}
					
					if(fitGroup == FITGroup.B)
						removeGrouping(FITGroup.B, cs);
					else
						removeGrouping(FITGroup.A, cs);
				}
			}
		}
	}
	
	/**
	 * Always works on the selected or only shape and recomputes the ROI points. Unlike
	 * addROIToGroup, it always changes the shape's group to fitGroup.
	 */
	public void removeROIFromGroup(Color selectionColor, FITGroup fitGroup, boolean eraserOperation)
	{
		ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (cs != null)
		{
			if(cs.getUserData() != null)
			{
				if(cs.getUserData() instanceof SurfaceModel)
				{
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					
					if ( !sm.getSupportsROIOperations() )
					{
						showROIOpsNotSupportedError();
						return;
					}
					
					boolean isImportModel = false;
					if ( sm instanceof ImportModel )
					{
						isImportModel = true;
					}
					
					if(fitGroup == FITGroup.B)
					{
						sm.setToGroup(FITGroup.B.ordinal());
						setM_GroupB(cs);
					}
					else
					{
						sm.setToGroup(FITGroup.A.ordinal());
						setM_GroupA(cs);
					}
					
					Point3d[] mesh = null;
					Point3f[] meshF = null;
					
					if ( isImportModel )
					{
						meshF = sm.getNodes();
					}
					else
					{
						mesh = sm.getMesh();
					}

					int[] indices = sm.getIndices();
					
					Transform3D tfxLocalInWorld = new Transform3D();
					cs.getTransform(tfxLocalInWorld);
					tfxLocalInWorld.mul(cs.m_TfxOffset);
					
					int[] visibleIndices = null;
					
					boolean selectOnlyVisible = true;
					boolean paintedROI = false;
						
					if ( m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH )
					{
						paintedROI = true;
					}
						
					visibleIndices = m_Canvas.getPointsWithinROI(indices, mesh, meshF, tfxLocalInWorld, selectOnlyVisible, paintedROI);
					sm.setPointsInSelection( visibleIndices, eraserOperation );
					
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(selectionColor);
					sm.setShowColorMap(false);
					m_DeviationButton.setSelected(false);
					if(m_AdjustmentPanel != null)
					{
						m_AdjustmentPanel.dispose();
						m_AdjustmentPanel = null;
					}				
					cs.removeSelectionShape();
					cs.showSelection(false);
					
					if ( sm.getShowSelectionAsAppearance() )
					{
						Shape3D shape = cs.getShape()	;
						
						shape.setAppearance( sm.getAppearance() );
					}
					else if ( sm instanceof ImportModel )
					{
						((ImportModel)sm).setUseSelectionColor();
					}
					else
					{
						cs.setSelectionShape(sm.getSelectionShape3D(selectionColor));
						cs.showSelection(true);
					}
					
					if(fitGroup == FITGroup.B)
						removeGrouping(FITGroup.B, cs);
					else
						removeGrouping(FITGroup.A, cs);
				}
			}
		}
	}
	
	/**
	 * These flags are only stored here.
	 */
	private boolean m_SaveOverlayOffset = false;
	
	public void setOverlayOffset(boolean saveOverlayOffset)
	{
		m_SaveOverlayOffset = saveOverlayOffset;
	}
	
	private boolean m_ShowDeviationMap = false;
	
	public void setShowDeviationMap(boolean showDeviationMap)
	{
		m_ShowDeviationMap = showDeviationMap;
	}
	
	DeviationMapAdjustmentPanel m_AdjustmentPanel = null;
	
}
