package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.planmeca.jicp.JICP;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.Background;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.panoramic.Model2D;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.SlicePanel;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ViewAttrib;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener,ModuleChangeListener, IFittingReporter{
    
    SurfaceScanActionController m_Controller;

    //Right
    protected JPanel m_LowerRightPanel;
    protected AbstractRenderingPanel m_RendererPanel;
    protected FittingSettingsDlg m_FittingSettingsDlg;
    
    //buttons
    protected LinkedList<Object> m_ButtonList=new LinkedList<Object>();

    private PMCanvas3D m_Canvas;

    private Background m_Background;
    Vector3d m_EulerAngles=new Vector3d();
    DecimalFormat m_FitDecFormat=new DecimalFormat("0.000");
    JICP m_JICP=null;
    Component m_OldGlassPane = null;
    ProgressMonitor m_ProgressMonitor = null;
    int m_Progress = 0;
    private CameraView m_Camera1 = null;
    private CameraView m_Camera2 = null;
    private CameraView m_Camera3 = null;
    private CameraView m_Camera4 = null;
    private ImageComponent2D m_BlackBackground;
    private ImageComponent2D m_GradientBackground;
    /**
     * Builds the view menu from stored views, grouping items by key and adding groups in a fixed
     * order: user views, axial, right, then left, with a separator between groups that are
     * present.
     */
    @Override
    public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu)
    {
        String name=null;
        boolean show=false;
        String groupKey=null;
        Hashtable<String,Vector<JRadioButtonMenuItem>> cache=new Hashtable<String,Vector<JRadioButtonMenuItem>>();

        for (CView3d view : views){
            final CView3d menuview=view;
            show=false;
            // Type 4 views are named as "prefix:layer:label"; fewer than two parts throws on
            // sp[1], and fewer than three on sp[2] for the labelled layers.
            if (view.getViewType() == 4){
                String[] sp=view.getViewName().split(":");
                name=sp[1];

                if (name.equals("TA")){ //axial Layer
                    groupKey=name;
                    name=sp[0]+" "+ResImg3D.L_AXIAL+": "+sp[2];
                    show=true;
                }
                else if (name.endsWith("L")){ //left Layer
                    groupKey="L";
                    name=sp[0]+" Left: "+sp[2];
                    show=true;
                }
                else if (name.endsWith("R")){ //right Layer
                    groupKey="R";
                    name=sp[0]+" Right: "+sp[2];
                    show=true;
                }

            }else if(view.getViewType() == 1){ //get user views
                // Type 1 user views are listed only when the part after the colon equals this UI's
                // key "S", so views saved by other modules are hidden.
                groupKey="user";
                String[] sp=view.getViewName().split(":");
                if (sp.length>1){
                    if (sp[1].equals(getUIKey())){
                        name=sp[0];
                        show=true;
                    }
                    else
                        show=false;
                }
            }
            
            if (show){
                AbstractAction menuaction;
                // The same list serves both menus: with deleteMenu each item removes its view,
                // otherwise it applies it.
                if (deleteMenu){
                    menuaction=new AbstractAction(name){
                        public void actionPerformed(ActionEvent e) {
                            deleteView(menuview);
                        }
                    };
                
                }
                else{
                    menuaction=new AbstractAction(name){
                        public void actionPerformed(ActionEvent e) {
                            setView(menuview, true, true);
                        }
                    };
                }
                JRadioButtonMenuItem item=new JRadioButtonMenuItem(menuaction);
                
                // groupKey is not reset per view, so an item with no group of its own joins the
                // group of the previous shown view.
                if (groupKey!=null){
                    Vector<JRadioButtonMenuItem> items;
                    if (!cache.containsKey(groupKey)){
                        items=new Vector<JRadioButtonMenuItem>();
                        cache.put(groupKey,items);
                    }
                    else
                        items=cache.get(groupKey);
                    
                    items.add(item);
                }
            }
        }
        

        String key;
        Iterator<JRadioButtonMenuItem> iterator;
        Vector<JRadioButtonMenuItem> items;
        // first stays true until a group is added, so no separator is put before the first
        // non-empty group.
        boolean first = true;

        key="user";
        if (cache.containsKey(key)){
            items=cache.get(key);
            iterator=items.iterator();
            while (iterator.hasNext()){
                JRadioButtonMenuItem item=iterator.next();
                viewmenu.add(item);
            }
            first=false;
        }

        key="TA";
        if (cache.containsKey(key)){
            if (!first)
                viewmenu.addSeparator();

            items=cache.get(key);
            iterator=items.iterator();
            while (iterator.hasNext()){
                JRadioButtonMenuItem item=iterator.next();
                viewmenu.add(item);
            }
            first=false;
        }

        key="R";
        if (cache.containsKey(key)){
            if (!first)
                viewmenu.addSeparator();
                
            items=cache.get(key);
            iterator=items.iterator();
            while (iterator.hasNext()){
                JRadioButtonMenuItem item=iterator.next();
                viewmenu.add(item);
            }
            first=false;
        }

        key="L";
        if (cache.containsKey(key)){
            if (!first)
                viewmenu.addSeparator();

            items=cache.get(key);
            iterator=items.iterator();
            while (iterator.hasNext()){
                JRadioButtonMenuItem item=iterator.next();
                viewmenu.add(item);
            }
            first=false;
        }
    }

    @Override
    public void onMeasureMode(boolean selected, int mode){
    }
    
    @Override
    public void deleteView(CView3d view){
        m_ImageController.removeVoxelCubeView(m_VoxelCube, view.getViewName());
        // Only layer views (type 4) trigger a refresh of the view list after removal.
        if (view.getViewType()==4)
            updateViews();
    }

    @Override
    public Model2D getCurrentModel2D(){
        return m_CurrentModel2D;
    }

    @Override
    public void deleteCurrentModel2D(){
        // Only a model whose viewType() is true has a stored view to delete; a null model is
        // ignored.
        if (m_CurrentModel2D!=null && m_CurrentModel2D.viewType()){
            CView3d view=m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
            deleteView(view);
        }
    }

    @Override
    public void setGenerationState(boolean state) {

    }

    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer){

        return null;
    }

    public void reportIntermediateResult(int iterations, double mse, Matrix4d offset) {
        // A singular offset (determinant 0) is skipped so Transform3D is never built from a
        // degenerate matrix; the progress update below still runs.
        if (offset!=null && offset.determinant()!=0){
            Transform3D tfx = new Transform3D(offset);
            Transform3D geometryOffset=getM_GroupA().getGeometryTfx();
            // The fitted offset includes the geometry transform of group A; multiplying by its
            // inverse leaves only the extra pose to store on the group, so applying it later does
            // not count the geometry twice.
            tfx.mulInverse(geometryOffset);
            Matrix4d geometryOffsetRemoved=new Matrix4d();
            tfx.get(geometryOffsetRemoved);
            getM_GroupA().setMatrix(geometryOffsetRemoved);
            SurfaceModel sm=null;
            if (getM_GroupA().getUserData()!=null && getM_GroupA().getUserData() instanceof SurfaceModel)
                sm=(SurfaceModel)getM_GroupA().getUserData();
            // Euler angles are read from the same matrix that was set on the group, so the stored
            // rotation parameters match what is displayed.
            MatrixOp.getEulerAngles(geometryOffsetRemoved, m_EulerAngles);
            // sm stays null when the user data is not a SurfaceModel, and this call then throws;
            // the code relies on group A always carrying a SurfaceModel during fitting.
            if (sm.getSurfaceParams()!=null){
                // m03, m13 and m23 are the translation column of the 4x4 matrix, stored as X, Y
                // and Z.
                sm.getSurfaceParams().setX(geometryOffsetRemoved.m03);
                sm.getSurfaceParams().setY(geometryOffsetRemoved.m13);
                sm.getSurfaceParams().setZ(geometryOffsetRemoved.m23);
                sm.getSurfaceParams().setRotX(m_EulerAngles.x);
                sm.getSurfaceParams().setRotY(m_EulerAngles.y);
                sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
            }
        }

        if (m_ProgressMonitor!=null) {
            // On cancel the fitter is stopped, the glass pane blocking input is hidden and the
            // monitor is dropped, so later callbacks skip this block.
            if (m_ProgressMonitor.isCanceled() && m_JICP!=null) {
                m_JICP.cancel();
                m_OldGlassPane.setVisible(false);
                m_ProgressMonitor=null;
                return;
            }
            m_ProgressMonitor.setNote("Iteration "+String.valueOf(iterations)+"/"+String.valueOf(m_FittingSettingsDlg.getMaxIterations()));
            // Progress advances by one per reported iteration, so the monitor's maximum must match
            // the iteration limit for the bar to fill.
            m_Progress++;
            m_ProgressMonitor.setProgress(m_Progress);
        }
    }

    public void reportFinalResult(int iterations, double mse, Matrix4d offset) {

        // The monitor is closed before the result dialog so it cannot stay on top of the modal
        // message.
        if (m_ProgressMonitor!=null)
            m_ProgressMonitor.close();

        // Unlike reportIntermediateResult, offset is not null-checked here, so a null final offset
        // throws before the dialog and glass pane cleanup run.
        if (offset.determinant()!=0){
            SurfaceModel sm=null;

            Transform3D tfx = new Transform3D(offset);
            Transform3D geometryOffset=getM_GroupA().getGeometryTfx();

            tfx.mulInverse(geometryOffset);
        
            Matrix4d geometryOffsetRemoved=new Matrix4d();
            tfx.get(geometryOffsetRemoved);
            getM_GroupA().setMatrix(geometryOffsetRemoved);
            if (getM_GroupA().getUserData()!=null && getM_GroupA().getUserData() instanceof SurfaceModel)
                sm=(SurfaceModel)getM_GroupA().getUserData();

            MatrixOp.getEulerAngles(geometryOffsetRemoved, m_EulerAngles);
            if (sm.getSurfaceParams()!=null){
                sm.getSurfaceParams().setX(geometryOffsetRemoved.m03);
                sm.getSurfaceParams().setY(geometryOffsetRemoved.m13);
                sm.getSurfaceParams().setZ(geometryOffsetRemoved.m23);
                sm.getSurfaceParams().setRotX(m_EulerAngles.x);
                sm.getSurfaceParams().setRotY(m_EulerAngles.y);
                sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
            }
        }

        // The shown MSE comes from m_JICP, not the mse argument, so m_JICP must still be set when
        // the final result arrives.
        JOptionPane.showMessageDialog(m_DialogOwner,
                ResImg3D.MSG_FITTING_READY+", "+ResImg3D.MSG_MSE+": "+m_FitDecFormat.format(m_JICP.getMSEError()),
                ResImg3D.MSG_FITTING_RESULT, JOptionPane.INFORMATION_MESSAGE);

        // The glass pane installed for fitting is hidden only after the modal dialog is dismissed,
        // so input stays blocked until the user acknowledges the result.
        m_OldGlassPane.setVisible(false);
        if (m_ProgressMonitor!=null) {
            m_ProgressMonitor.close();
            m_ProgressMonitor=null;
        }
    }


    @Override
    public LinkedList getButtonList(){
        return m_ButtonList;
    }

    @Override
    public SurfaceScanActionController getController() {
        return m_Controller;
    }

    @Override
    public String getUIKey(){
        return "S";
    }

    @Override
    public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders) {
    }

    @Override
    protected void onShowAxial() {
        this.m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override
    protected void onShowCoronal() {
        m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override
    protected void onShowSagittal() {
        m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.doUpdate();
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    @Override
    protected void onShowAll() {
        m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());

        m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
        m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());

        m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
        m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());

        m_RendererPanel.doUpdate();
    }

    /**
     * Always returns null; the snapshot is handed to the module on a background thread instead.
     */
    public LinkedList<CDecodedImage> onProfaceQuickshot(final BufferedImage buffImage){
        if (buffImage==null) {
            System.out.println("SurfaceScanUI:onProfaceQuickshot:null image");
            return null;
        }

        // A still-running earlier print job is joined first, so two jobs never share
        // m_PrintedCDimages; this blocks the caller until it ends.
        if (m_GeneratePrintImages!=null && m_GeneratePrintImages.isAlive()){
            try {
                m_GeneratePrintImages.join();
            } catch (InterruptedException ex) {
            }
        }

        m_GeneratePrintImages = new Thread(new Runnable() {
            public void run()
            {
                CImage cimage;
                CDecodedImage cdimage;
                LinkedList<ImageAttrib> attribs;
                LinkedList<ImageParam> params;
                m_PrintedCDimages = new LinkedList<CDecodedImage>();

                CImage image = new CImage(new ImageInfo(), null);
                ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
                imageInfo.setImageID(0);
                imageInfo.setImageType(4);
                imageInfo.setImageSubType(2);

                // The snapshot scale is cast to int, so any fraction is dropped; for example 2.7
                // is stored as pixel size 2.
                double scale=m_Canvas.getScaleFor2DSnapshot();
                imageInfo.setPixelSize((int)scale);

                cimage = new CImage(imageInfo, null);

                //copy attributes
                attribs = image.cloneAttributes();
                cimage.setAttributes(attribs);

                // The new image gets the source image ID as attribute 8 before its parameters are
                // copied, so the ID is read from the empty template image.
                cimage.replaceAttribute(8, image.getImageInfo().getImageID());
                cimage.replaceAttribute(190, 13);

                //Do param copy
                params = image.getImageParams();
                cimage.setImageParams(params);

                cdimage = new CDecodedImage(cimage);
                cdimage.setImage(buffImage);
                m_PrintedCDimages.add(cdimage);

                m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);
                m_PrintedCDimages = null;
            }
        });
        m_GeneratePrintImages.start();

        //Wait for the print image thread to finish
        Thread progress = new Thread(new Runnable(){
            public void run() {
                int progress = 10;
                try {
                    while (progress != 99) {
                        Thread.sleep(100);
                        progress++;
                        if (!(m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive())) {
                            break;
                        }
                    }
                    if (m_GeneratePrintImages != null && !m_GeneratePrintImages.isAlive()) {
                        return;
                    }
                    return;
                }catch (Exception e) {}
            }
        });
        progress.start();

        return null;
    }

    @Override
    public void onRendComboAction(){
    }

    @Override
    public void onRendSettingsComboAction(){
    }

    @Override
    public void onAdjustLevels(){
        // Only one levels dialog is opened at a time; a second request while one exists is
        // ignored.
        if(Levels3dDlg.instance!=null){
            return;
        }

        Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
        dlg.setVisible(true);
    }

    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        super.actionModeChangePerformed(event);
        int id = event.getID();
        event.on();

        // Event 70 carries a PMCanvas3D as source; its snapshot goes to the quickshot path.
        if(id == 70){
            PMCanvas3D pmc = (PMCanvas3D)event.getSource();
            onProfaceQuickshot(pmc.getSnapShot());
        }
    }

    public void moduleChangePerformed(ModuleChangeEvent event){
        int id = event.getID();
        boolean on = event.on();

        if (id == 1)
        {
            m_Controller.setZoomMode(on);

        }
        else if (id == 2){
            m_Controller.showOverlay(on);

            //Stop using arrow and text buttons
            if (!on){
                m_DrawArrowButton.setSelected(false);
                m_DrawTextButton.setSelected(false);
            }

        }
        else if (id == 3)
        {
            m_Controller.setDefaultEditState();
            m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
            m_CurrentModel2D=null;

            String moduleKey=event.getModuleKey();
            if (m_RendereringEnabled){
                if (getUIKey().equals(moduleKey)) {
                    m_LowerRightPanel.add(m_RendererPanel);
                    m_RendererPanel.setGenerationState(getUIKey());
                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_Selected=true;
                    m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
                    if (m_FirstVisit){
                        m_FirstVisit=false;
                    }

                    this.revalidate();
                    // The canvas size is set after revalidate so the panel is laid out before the
                    // size is applied.
                    m_RendererPanel.setCanvasSize(new Dimension(300,300));
                    updateRendButtonStates();
                    updateRendSliderValues();
                    onShowAll();
                    if (m_Threshold1Slider!=null)
                        m_Threshold1Slider.requestFocus();
                }
                else{
                    m_Selected=false;
                    m_Controller.setGenerationState(false);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_LowerRightPanel.remove(m_RendererPanel);
                    m_RendererPanel.setShowTMJAxial(false);
                    m_RendererPanel.setShowRightPA(false);
                    m_RendererPanel.setShowLeftPA(false);
                    m_RendererPanel.setShowRightCross(false);
                    m_RendererPanel.setShowLeftCross(false);
                    m_RendererPanel.doUpdate();
                }
                // Overlay values are restored on every module switch, but only after the overlay
                // list has been set up.
                if (m_OverlayListInitDone)
                    if (m_Img3DModule.getOverlayListElementValues()!=null)
                        updateOverlayListElementValues(m_Img3DModule.getOverlayListElementValues());
            }
            else{
                if (getUIKey().equals(moduleKey)) {
                    m_Controller.setGenerationState(true);
                    if (m_FirstVisit){
                        m_FirstVisit=false;
                    }
                }
                else {
                    m_Controller.setGenerationState(false);
                }
            }
        }

    }

    public void imageChangePerformed(ImageChangeEvent event)
    {

    }

    /**
     * Sets four extra cameras at 90, 45, -90 and -45 degrees and takes snapshots of them and the
     * main canvas, all sized to the main canvas.
     */
    @Override
    protected void setPrintablePanels()
    {
        m_Camera1.getViewPlatformTransformGroup().setTransform(m_Canvas.getCameraTfx(90, 0));
        m_Camera2.getViewPlatformTransformGroup().setTransform(m_Canvas.getCameraTfx(45, 0));
        m_Camera3.getViewPlatformTransformGroup().setTransform(m_Canvas.getCameraTfx(-90, 0));
        m_Camera4.getViewPlatformTransformGroup().setTransform(m_Canvas.getCameraTfx(-45, 0));
        Point point = m_Canvas.getLocationOnScreen();
        Dimension dim = m_Canvas.getSize();

        // Snapshots are taken on a black background, and the gradient is put back afterwards; an
        // exception in between leaves the background black.
        m_Background.setImage(m_BlackBackground);

        m_Canvas.generateSnapShot(m_Canvas, point, dim, m_Canvas.getView());
        m_Camera1.getCanvas3D().generateSnapShot(m_Canvas,point,dim, m_Camera1.getView());
        m_Camera2.getCanvas3D().generateSnapShot(m_Canvas,point,dim, m_Camera2.getView());
        m_Camera3.getCanvas3D().generateSnapShot(m_Canvas,point,dim, m_Camera3.getView());
        m_Camera4.getCanvas3D().generateSnapShot(m_Canvas,point,dim, m_Camera4.getView());
        
        m_Background.setImage(m_GradientBackground);

        m_ViewSaveDlg.setActionController(m_Controller);
        if (m_RendererPanel!=null){

            // Panels are added in the order 90, 45, main, -45, -90 degrees, so the printout runs
            // from one side through the front to the other.
            IPrintablePanel[] panels=new IPrintablePanel[]{m_Camera1.getCanvas3D()};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);

            panels=new IPrintablePanel[]{m_Camera2.getCanvas3D()};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);

            panels=new IPrintablePanel[]{m_Canvas};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);

            panels=new IPrintablePanel[]{m_Camera4.getCanvas3D()};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);

            panels=new IPrintablePanel[]{m_Camera3.getCanvas3D()};
            m_ViewSaveDlg.addPanelGroup(panels, 1, true, false, true, false);
        }
        m_ViewSaveDlg.setupDialog();
    }

    @Override
    public void setVisible(boolean aFlag){
        super.setVisible(aFlag);
    }

    /**
     * Both known directions yield no panel; any other direction throws.
     */
    @Override
    public SlicePanel getPanel(Object dir) {
        if (dir == CubeOrientation.DIR_X)
        {
            return null;
        }
        else if (dir == CubeOrientation.DIR_Z)
        {
            return null;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }
}
