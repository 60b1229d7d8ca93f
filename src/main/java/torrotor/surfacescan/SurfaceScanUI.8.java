package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Cursor;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {
    protected AbstractRenderingPanel		m_RendererPanel;

    protected JToggleButton                 m_WireframeButton;
    protected JToggleButton                 m_SurfaceButton;
    protected JToggleButton                 m_DeviationButton;

    private PMCanvas3D                      m_Canvas;
    private BranchGroup                     m_Scene;
    private JTree                           m_OBTree;
    private Runnable                        m_OBTreeUpdater;

    /** Calibration result format. */
    DecimalFormat               m_FitDecFormat = new DecimalFormat("0.000");

    private ControllableShape3D             m_DeviationControlCS = null;

    /**
     * Scene objects grouping selection.
     */
    public enum FITGroup                    {NONE, A, B};

    SurfaceDeviationCalculatorF             m_SdcF = null;
    SurfaceDeviationCalculator              m_Sdc = null;
    SurfaceModel                            m_SmDeviationA = null;

    public void onShowDeviation() {
        if (m_DeviationButton.isSelected()) {
            if ((getM_GroupA() != null) && (getM_GroupB() != null)) {
                SurfaceModel smP = (SurfaceModel)getM_GroupA().getUserData();
                SurfaceModel smX = (SurfaceModel)getM_GroupB().getUserData();
                if ((smP == null) || (smX == null)) return;
                // Deviation is only computed between two models of the same kind: both
                // ProFaceImage (grid meshes) or both ImportModel (node lists). Mixed pairs return
                // without a message, leaving the toggle selected.
                if (!((smP instanceof ProFaceImage) && (smX instanceof ProFaceImage)) && !((smP instanceof ImportModel) && (smX instanceof ImportModel))) return;
                m_DeviationControlCS = getM_GroupA();
                smP.setShowColorMap(true);
                long timer = System.currentTimeMillis();
                if ((smP instanceof ProFaceImage) && (smX instanceof ProFaceImage)) {
                    Point3d pOrig[] = ((ProFaceImage)smP).getMesh();
                    Point3d xOrig[] = ((ProFaceImage)smX).getMesh();
                    Vector3f nOrig[] = ((ProFaceImage)smP).getNormals();
                    boolean disabledVerticesX[] = ((ProFaceImage)smX).getDisabledVerticesArray();
                    // Working copies are made so the world transforms below do not alter the
                    // models' own mesh, normal and node arrays; null entries stay null and are
                    // skipped in every later loop.
                    Point3d p[] = new Point3d[pOrig.length];
                    Point3d x[] = new Point3d[xOrig.length];
                    Vector3f normals[] = new Vector3f[nOrig.length];
                    for (int i = 0; i < pOrig.length; i++) {
                        if (pOrig[i] != null) p[i] = new Point3d(pOrig[i]);
                    }
                    for (int i = 0; i < xOrig.length; i++) {
                        // Disabled vertices of model B are left null in the copy, so they take no
                        // part in the deviation calculation.
                        if (!disabledVerticesX[i] && (xOrig[i] != null)) x[i] = new Point3d(xOrig[i]);
                    }
                    ((ProFaceImage)smX).removeSinglePoints(x);
                    for (int i = 0; i < nOrig.length; i++) {
                        if (nOrig[i] != null) normals[i] = new Vector3f(nOrig[i]);
                    }
                    // Each model is moved into world space with its own group matrix, so both
                    // surfaces are compared in the same frame as they are shown.
                    Matrix4d pTfx = getM_GroupA().getMatrix();
                    Matrix4d xTfx = getM_GroupB().getMatrix();
                    for (int i = 0; i < p.length; i++) {
                        if (p[i] != null) {
                            pTfx.transform(p[i]);
                            // Normals go through the same matrix as the points, so they stay
                            // aligned with the transformed surface. The loop indexes normals by
                            // the point index, so the normals array is expected to be at least as
                            // long as the mesh.
                            pTfx.transform(normals[i]);
                        }
                    }
                    for (int i = 0; i < x.length; i++) {
                        if (x[i] != null) xTfx.transform(x[i]);
                    }

                    Cursor oldCursor = getCursor();
                    try {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // The calculator receives the grid sizes of both meshes, with B's grid
                        // passed before A's, unlike the point arrays which are in A, B order.
                        m_Sdc = new SurfaceDeviationCalculator(normals, p, x,
                                ((ProFaceImage)smX).getGridWidth(), ((ProFaceImage)smX).getGridHeight(),
                                ((ProFaceImage)smP).getGridWidth(), ((ProFaceImage)smP).getGridHeight());
                    }
                    catch (Exception ex) {
                        // Any failure in the calculation is shown as a dialog and logged; m_Sdc
                        // then keeps whatever value it held before.
                        JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - "+ex.getMessage(), true);
                    }
                    finally {
                        // The cursor is restored in finally, so the wait cursor does not remain
                        // after a failure.
                        setCursor(oldCursor);
                    }

                    // Dropping the local copies here lets large point arrays be collected before
                    // the method returns.
                    p=null;
                    x=null;
                    normals=null;
                }
                if ((smP instanceof ImportModel) && (smX instanceof ImportModel)) {
                    Point3f pOrig[] = ((ImportModel)smP).getNodes();
                    Point3f xOrig[] = ((ImportModel)smX).getNodes();
                    smP.getNormals();
                    boolean disabledVerticesP[] = ((ImportModel)smP).getDisabledVerticesArray();
                    boolean disabledVerticesX[] = ((ImportModel)smX).getDisabledVerticesArray();
                    Point3f p[] = new Point3f[pOrig.length];
                    Point3f x[] = new Point3f[xOrig.length];
                    for (int i = 0; i < pOrig.length; i++) {
                        // For imported models disabled vertices are removed from both A and B, not
                        // only from B.
                        if (!disabledVerticesP[i] && (pOrig[i] != null)) p[i] = new Point3f(pOrig[i]);
                    }
                    for (int i = 0; i < xOrig.length; i++) {
                        if (!disabledVerticesX[i] && (xOrig[i] != null)) x[i] = new Point3f(xOrig[i]);
                    }
                    Matrix4d pTfx = getM_GroupA().getMatrix();
                    Matrix4d xTfx = getM_GroupB().getMatrix();
                    for (int i = 0; i < p.length; i++) {
                        if (p[i] != null) pTfx.transform(p[i]);
                    }
                    for (int i = 0; i < x.length; i++) {
                        if (x[i] != null) xTfx.transform(x[i]);
                    }

                    Cursor oldCursor = getCursor();
                    try {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // The start time taken before the copies is passed on, so the calculator's
                        // timing includes the preparation work.
                        m_SdcF = new SurfaceDeviationCalculatorF(p, x, timer);
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map  - "+ex.getMessage(), true);
                    }
                    finally {
                        setCursor(oldCursor);
                    }

                    p=null;
                    x=null;
                }
                // Model A is remembered so updateDeviationColors knows which model receives the
                // colours, even if group A changes afterwards.
                m_SmDeviationA = smP;
            }
            else {
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            }
        }
        // The object tree is refreshed later on the event thread, and only while it is visible.
        if ((m_OBTree != null) && m_OBTree.isVisible()) SwingUtilities.invokeLater(m_OBTreeUpdater);
    }



    public void updateDeviationColors(Color3f colors[]) {
        // With the toggle off or no colours given, the else branch restores the normal look of the
        // model used for deviation.
        if (m_DeviationButton.isSelected() && (colors != null)) {
            if (m_SmDeviationA instanceof ImportModel) {
                ((ImportModel)m_SmDeviationA).setColors(colors);
                m_Canvas.setDeviationMapCS(getM_GroupA());
            }
            else
            if (m_SmDeviationA instanceof ProFaceImage) {

                LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
                ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
                ControllableShape3D shape;
                String comment = "";
                for (Iterator<ControllableShape3D> it= csList.iterator(); it.hasNext();) {
                    shape = it.next();
                    // For grid meshes every other controlled shape is hidden, so only the coloured
                    // model A stays visible; A's comment is kept for the rebuilt branch.
                    if (shape != getM_GroupA()) {
                        shape.setVisible(false);
                    }
                    else {
                        comment = shape.getComment();
                    }
                }

                m_Canvas.setDeviationMapCS(getM_GroupA());
                // The current local-to-world transform is captured before the branch is removed,
                // so the rebuilt branch keeps its placement.
                Transform3D tfxLocalInWorld = new Transform3D();
                getM_GroupA().getTransform(tfxLocalInWorld);


                FITGroup fitGrp = FITGroup.A;
                int childIndex = 0;
                javax.media.j3d.Group bgParent=null;
                try {
                    // The old branch is detached, and its index remembered, so the new branch can
                    // be inserted at the same position in the parent. If A is not attached, the
                    // exception is swallowed and bgParent stays null, so the insert below fails.
                    BranchGroup bg = (BranchGroup)getM_GroupA().getParent();
                    bgParent = (javax.media.j3d.Group)bg.getParent();
                    childIndex = bgParent.indexOfChild(bg);
                    bgParent.removeChild(bg);
                }
                catch (Exception e) {
                    //child not connected
                }
                // This is checked before rebuilding so the new branch keeps A's role as the
                // current shape.
                boolean isCurCS = getM_GroupA().equals(m_Canvas.getCurrentCS());
                BranchGroup bg = getImageBranchGroup(m_SmDeviationA, tfxLocalInWorld, colors, FITGroup.A, isCurCS, comment);
                bgParent.insertChild(bg, childIndex);

                if ((m_OBTree != null) && m_OBTree.isVisible()) SwingUtilities.invokeLater(m_OBTreeUpdater);
            }
        }
        else {
            //show non-deviation content again
            ControllableShape3D cs = m_DeviationControlCS;
            if ((cs != null) && (cs.getUserData()!=null) && (cs.getUserData() instanceof SurfaceModel)) {
                SurfaceModel sm = (SurfaceModel) cs.getUserData();
                // The display settings follow the current state of the surface and wireframe
                // toggles, and the colour map is turned off.
                sm.setShowTexture(!m_SurfaceButton.isSelected());
                sm.setFill(!m_WireframeButton.isSelected());
                sm.setShowColorMap(false);
                if (sm.getShowSelectionAsAppearance()) {
                    Shape3D shape = (Shape3D) cs.getShape();
                    shape.setAppearance(sm.getAppearance());
                }
                else {
                    // Without selection-as-appearance the selection overlay is replaced by an
                    // empty shape and hidden.
                    cs.setSelectionShape(new Shape3D());
                    cs.showSelection(false);
                }
            }

        }
    }


    /**
     * Remove all surface models grouping in both groups.
     */
    public void onRemoveAllGroupings() {
        // Both group references are cleared before removeGrouping runs for each group.
        setM_GroupA(null);
        setM_GroupB(null);
        removeGrouping(FITGroup.A, null);
        removeGrouping(FITGroup.B, null);
    }


    public void onRemoveGrouping(ControllableShape3D cs) {
        if ((cs!=null) && (cs.getUserData()!=null) && (cs.getUserData() instanceof SurfaceModel)) {
            SurfaceModel sm = (SurfaceModel) cs.getUserData();
            sm.clearPointSelection();
            if (sm instanceof ImportModel) {
                ((ImportModel)sm).resetColors();
            }
            int group = sm.getGroup();
            // The model's group number is compared with the enum ordinal, so NONE is 0, A is 1 and
            // B is 2. Reordering FITGroup would change this mapping.
            if (group == FITGroup.A.ordinal()) {
                setM_GroupA(null);
                removeGrouping(FITGroup.A, null);
            }
            else
            if (group == FITGroup.B.ordinal()) {
                setM_GroupB(null);
                removeGrouping(FITGroup.B, null);
            }
        }
    }

    protected void onSaveRenderingSnapshot() {
        // m_RendererPanel is used here before its null check below, so that later check never
        // guards this call.
        ProFaceImage pfiSnapshot = m_RendererPanel.getRenderingSnapshot();
        if (pfiSnapshot != null) saveNewProFaceImage(pfiSnapshot, null, null, true, null, null, null, 0);
        else
        if ((m_RendererPanel != null) && (m_RendererPanel.getRenderingType() == 1)) {
            if (((RendererPanelRT)m_RendererPanel).getMode() < 2)
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            else
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
        }
        else JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
    }

    public int viewCalibrationResult(double pfMSE, double ctMSE) {
        String pfGoodness = "FAIL";
        String ctGoodness = "FAIL";
        // Each MSE is graded against its own thresholds, with FAIL as the default. For example,
        // pfMSE 0.095 gives "OK" and ctMSE 0.031 gives "FAIL". Both values are printed with three
        // decimals.
        if (pfMSE < 0.09) pfGoodness = "Very Good";
        else if (pfMSE < 0.100) pfGoodness = "OK";
        else if (pfMSE < 0.120) pfGoodness = "Bad";
        if (ctMSE < 0.023) ctGoodness = "Very Good";
        else if (ctMSE < 0.026) ctGoodness = "OK";
        else if (ctMSE < 0.030) ctGoodness = "Bad";
        Object[] options = {"Yes", "No"};
        int n = JOptionPane.showOptionDialog(m_DialogOwner,
                "Proface Scan Fitting: "+pfGoodness+" ("+m_FitDecFormat.format(pfMSE)+")\n"
               +"Xray Scan Fitting: "+ctGoodness+" ("+m_FitDecFormat.format(ctMSE)+")\n\n"
               +"Would you like to save the calibration result?",
            "Calibration Result",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
        // Returns the JOptionPane result: 0 for Yes, 1 for No, or CLOSED_OPTION (-1) if the dialog
        // is closed.
        return n;

    }

}
