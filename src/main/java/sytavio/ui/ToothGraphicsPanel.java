/*
 * Draws the tooth chart into a cached image, shows a tooltip for the tooth area under the pointer,
 * and turns mouse presses into selection changes on the Mouth model. paint renders every tooth
 * site through View.paintItem into m_BImage once and reuses that image until clearIBuffer drops
 * it; the model and selection listeners call clearIBuffer so the next paint redraws. When the
 * DentalRecord has a selection restriction item and a highlight mode above zero, paint also
 * rebuilds m_AcceptSelection, the tooth and area pairs that item can act on, and grays, hatches or
 * illuminates the rest. toothClick later checks clicks against m_AcceptSelection, so a click is
 * only filtered against the acceptance set of the latest paint. Mouse moves go through
 * setToolTip(MouseEvent), which finds the first site hit and builds the tooltip text from that
 * tooth's recorded state.
 */
package sytavio.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sytavio.VBlayer.PictureBox;
import sytavio.enums.AcceptType;
import sytavio.enums.AreaType;
import sytavio.enums.CariesType;
import sytavio.enums.CrownKindType;
import sytavio.enums.CrownStateType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.OverhangType;
import sytavio.enums.RootFillingType;
import sytavio.enums.SelectionItemType;
import sytavio.enums.SelectionMode;
import sytavio.enums.SensitivityType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.PopupDesc;
import sytavio.menueditor.SelectionDesc;
import sytavio.menueditor.SelectionSpecifier;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;
import sytavio.view.View;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

/**
 * Holds the owning DentalRecord, the View that knows each tooth's geometry and draws it, and the
 * Mouth model whose teeth and selection are shown and changed by clicks.
 */
public class ToothGraphicsPanel extends JPanel{

    private DentalRecord    m_DR;
    private View            m_View;
    private Mouth           m_Model;
    /**
     * Tooth and area of the last tooltip build; setToolTip returns at once when both match, so
     * moving inside one area does not rebuild the text or the perio snapshot.
     */
    private ToothSiteType   m_LastToolTipTooth;
    private AreaType        m_LastToolTipArea;
    /**
     * Loaded once when the class is initialized and shared by all panels; it is only used to build
     * the 4x4 tile for the hatched highlight modes 3 and 4.
     */
    private static Image    m_RasterImage=ResDR.loadIcon("i_raster.png").getImage();
    /**
     * Created lazily on the first restricted paint and then reused for the life of the panel.
     */
    private TexturePaint    m_TexturePaint;

    /**
     * Static, so the value read by the most recent constructor applies to every panel; it gates
     * both places that call setToolTipText.
     */
    private static boolean  m_ShowOdontogramTooltips=true;


    /**
     * Vertical shift applied in paint and subtracted from hover and click points, so hit testing
     * lines up with what is drawn.
     */
    protected int           m_drawOffsetY=0;

    /**
     * When false, perio areas skip the image snapshot and fall through to the plain text tooltip.
     */
    private boolean         m_showToolTipImages=true;



    public ToothGraphicsPanel(DentalRecord DR, View DV, Mouth M){
        super();
        m_DR = DR;
        setAlignmentX(0.5f);
        setAlignmentY(0.0f);
        m_View=DV;
        m_Model=M;

        try {
            // Reads numeric setting 331 with default 1; any non-zero value turns tooltips on. If
            // the read throws, the static keeps its previous value.
            m_ShowOdontogramTooltips	=RxSettings.getGN(331,1)!=0;
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The tooltip is refreshed on every mouse move, not only on hover pauses.
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public  void mouseMoved(MouseEvent e) {
                setToolTip(e);
            }
        });

        // Every tooth site is offered the press; toothClick does its own hit test, so only a site
        // whose area under the point is not NONE reacts.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Point P=e.getPoint();
                for (ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;
                     i=(ToothSiteType)i.next()){
                    toothClick(i,e);
                }
            }
        });

        // A model change drops the cached chart before repainting; without clearIBuffer paint
        // would keep drawing the stale image.
        m_Model.addModelListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ce) {
                clearIBuffer();
                repaint();
            }
        });

        // A selection change only drops the cache, so the new selection appears on the next
        // repaint triggered elsewhere.
        m_Model.getSelection().addListener(new SelectionListener(){
            @Override
            public void selectionChanged(Selection s) {
                clearIBuffer();
            }
        });

        // Fires when the panel is added, removed or shown; the model is invalidated and the panel
        // repainted so the chart matches the new layout.
        addHierarchyListener(new HierarchyListener(){
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                m_Model.invalidate();
                repaint();
            }
        });
    }

    /**
     * Takes effect on the next paint and the next mouse event; it does not repaint by itself.
     */
    public void setDrawOffsetY(int y) {
        m_drawOffsetY=y;
    }

    public void showToolTipImages(boolean v) {
        m_showToolTipImages=v;
    }


    /**
     * Builds the tooltip from the tooth name plus descriptors of the tooth's recorded state, or
     * for perio areas from a scaled snapshot of the cached chart. Text pieces are appended with
     * trailing spaces, then "- " and the area word, then comma-separated findings for that area,
     * for example a name followed by "crown missing - occlusal,dentin caries,amalgam filling".
     */
    private void setToolTip(ToothSiteType tooth,AreaType area) {
        if (tooth==m_LastToolTipTooth && m_LastToolTipArea==area) {
            return;
        }
        m_LastToolTipTooth=tooth;
        m_LastToolTipArea=area;
        try {
            Tooth mt=m_Model.getTooth(tooth);

            String toothName=DentalRecord.toothName(tooth, mt.isPrimary());
            String toolTipText=toothName+" ";
            
            // Clears any earlier snapshot first, so moving from a perio area to a crown area does
            // not keep showing the old image.
            putClientProperty("CYREREX_TOOLTIP_IMAGE", null);
            
            if (area==AreaType.PERIO) {
                toolTipText+="perio";
                Perio p=mt.getPerio();
                String t="";
                // The snapshot path needs recorded perio data and images enabled; otherwise the
                // perio case keeps the text "name perio".
                if (p.containsData() && m_showToolTipImages) {
                	// Without a cached chart there is nothing to cut from; since the tooth and
                	// area were already recorded above, nothing more is set while the pointer
                	// stays in this area.
                	if (m_BImage==null) {
                		return;
                	}
                    toolTipText=toothName;
                    // The crop starts at the tooth box position and uses the box width for both w
                    // and h; only subh sets the real crop height.
                    PictureBox tb=m_View.getToothBox(tooth);
                    int x=tb.getRX();
                    int y=tb.getRY();
                    int w=tb.getWidth();
                    int h=tb.getWidth();
                    // Crop top is the box y plus the view's perio minimum y, minus 2, with a 46
                    // pixel height. Example: box y 100 and perio minimum 20 in quadrant 3 give
                    // suby 115 and subh 48; in large perio mode subh becomes 77 and suby 106.
                    int suby=y+m_View.m_PerioMinY-2;
                    int subh=46;
                    // Quadrants 3 and 4 get a crop moved 3 pixels up and 2 pixels taller than
                    // quadrants 1 and 2.
                    if (Mouth.getQuadrant(tooth)==3 || Mouth.getQuadrant(tooth)==4) {
                        suby-=3;
                        subh+=2;
                    }
                    if (DentalRecord.m_ShowLargePerio && m_Model.PerioMode()) {
                        subh=77;
                        if (Mouth.getQuadrant(tooth)==3 || Mouth.getQuadrant(tooth)==4) {
                            suby-=9;
                        }
                    }
                    // Negative values are clamped because getSubimage rejects a region outside the
                    // image; if the region still overruns, the exception is caught and logged
                    // below.
                    if (x<0) {
                        x=0;
                    }
                    if (suby<0) {
                        suby=0;
                    }
                    if (w<0) {
                        w=1;
                    }
                    if (subh<0) {
                        subh=1;
                    }
                    Image simage=m_BImage.getSubimage(x,suby,w,subh);

                    // now rescale the image
                    Image image=createImage(simage.getWidth(null)*2,simage.getHeight(null)*2);
                    Graphics2D g2=(Graphics2D)image.getGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2.drawImage(simage, 0,0, image.getWidth(null),image.getHeight(null), null);
                    g2.dispose();
                    // The scaled image is stored on the panel as a client property under this key.
                    putClientProperty("CYREREX_TOOLTIP_IMAGE", image);
                    
                    // In the snapshot case the text is only the tooth name, and the early return
                    // skips the text comparison at the end of the method.
                    if (m_ShowOdontogramTooltips) {
						setToolTipText(toolTipText);
                    }
                    return;
                }
            } else {
                // Non-perio areas start with the apex state in lower case; only when that is empty
                // does a missing crown add "crown missing".
                String t="";
                if (mt.getApexState()!=null) {
                    t=mt.getApexState().asString().toLowerCase();
                }
                if (t.trim().length()==0){
                    if (mt.getCrownState()==CrownStateType.MISSING) {
                        toolTipText+="crown missing ";
                    }
                } else {
                    toolTipText+=t+" ";
                }
                // Each crown kind check overwrites t, so when several hold the last matching one
                // in this list wins; a tooth reporting both CERAMIC and VENEER shows "veneer".
                t=null;
                if (mt.isCrown(CrownKindType.RESIN_BONDED))        t="resin bonded";
                if (mt.isCrown(CrownKindType.METAL_CERAMIC))    t="metal ceramic";
                if (mt.isCrown(CrownKindType.FULL_CAST))        t="full cast";
                if (mt.isCrown(CrownKindType.CERAMIC))          t="ceramic";
                if (mt.isCrown(CrownKindType.TEMPORARY))        t="provisional";
                if (mt.isCrown(CrownKindType.PREFABRICATED_METAL)) t="prefabricated metal";
                if (mt.isCrown(CrownKindType.VENEER))           t="veneer";
                if (mt.isCrown(CrownKindType.RESIN_VENEER))     t="resin veneer";
                if (mt.isCrown(CrownKindType.RESIN_COMPOSITE))  t="resin composite";
                if (mt.isCrown(CrownKindType.QUARTER))          t="quarter";
                if (mt.isCrown(CrownKindType.DENTURE))          t="denture";
                if (mt.isCrown(CrownKindType.TELESCOPIC))       t="telescopic";
                if (t!=null) {
                    toolTipText+=t+" ";
                }

                // Fissure sealing and mesial drift are each appended independently when present.
                t=null;
                if (mt.hasFissureSealing()) t="fissure sealing";
                if (t!=null) {
                    toolTipText+=t+" ";
                }


                t=null;
                if (mt.isMesialDrift()) t="mesial drift";
                if (t!=null) {
                    toolTipText+=t+" ";
                }


                t=null;
                // The occlusal area is named "incisal" for sites 11 to 13, 21 to 23, 31 to 33 and
                // 41 to 43, and "occlusal" for every other site.
                if (area==AreaType.CROWN_OCCLUSAL) {
                    if (tooth==ToothSiteType.TOOTH_11 ||
                        tooth==ToothSiteType.TOOTH_12 ||
                        tooth==ToothSiteType.TOOTH_13 ||
                        tooth==ToothSiteType.TOOTH_21 ||
                        tooth==ToothSiteType.TOOTH_22 ||
                        tooth==ToothSiteType.TOOTH_23 ||
                        tooth==ToothSiteType.TOOTH_31 ||
                        tooth==ToothSiteType.TOOTH_32 ||
                        tooth==ToothSiteType.TOOTH_33 ||
                        tooth==ToothSiteType.TOOTH_41 ||
                        tooth==ToothSiteType.TOOTH_42 ||
                        tooth==ToothSiteType.TOOTH_43) {
                        t="incisal";
                    } else {
                        t="occlusal";
                    }
                }

                // Crown and soft tissue areas on the same side map to the same word, so the
                // tooltip does not say which layer was hovered.
                if (area==AreaType.CROWN_BUCCAL || area==AreaType.SOFT_TISSUE_BUCCAL) t="buccal";
                if (area==AreaType.CROWN_LINGUAL || area==AreaType.SOFT_TISSUE_LINGUAL) t="lingual";
                if (area==AreaType.CROWN_MESIAL || area==AreaType.SOFT_TISSUE_MESIAL) t="mesial";
                if (area==AreaType.CROWN_DISTAL || area==AreaType.SOFT_TISSUE_DISTAL) t="distal";

                // Relies on the root surface areas and the root areas each forming a contiguous
                // range of AreaType int values; areas outside both ranges skip this block.
                if (area!=null && ((area.intValue()>=AreaType.ROOT_SURFACE_MESIAL.intValue() && area.intValue()<=AreaType.ROOT_SURFACE_LINGUAL.intValue()) ||
                                 (area.intValue()>=AreaType.ROOT_MESIAL.intValue() &&            area.intValue()<=AreaType.ROOT_LINGUAL.intValue()))) {
                    // root is true for root surface areas; only plain root areas get the per-root
                    // findings such as resection, apical state and root filling kind.
                    boolean root=false;
                    if (area.intValue()>=AreaType.ROOT_SURFACE_MESIAL.intValue() && area.intValue()<=AreaType.ROOT_SURFACE_LINGUAL.intValue()) {
                        t="root surface";
                        root=true;
                    } else {
                        t="root";
                    }
                    if (mt.hasRootFracture())    t+=" root fracture";
                    if (mt.hasPostAndCore())    t+=" post and core";
                    if (mt.hasPulpitis())        t+=" pulpitis";
                    if (mt.hasPulpNecrosis())    t+=" pulp necrosis";
                    if (mt.hasSensitivity(SensitivityType.HYPER)) t+=" hyper sensibility";
                    if (mt.hasSensitivity(SensitivityType.MINUS)) t+=" sensitivity negative";
                    if (mt.hasSensitivity(SensitivityType.PLUS))  t+=" sensitivity positive";
                    // After the tooth-wide findings the side word follows a dash, giving for
                    // example "root pulpitis - mesial,root filling".
                    t+=" -";
                    if (area==AreaType.ROOT_SURFACE_BUCCAL) t+=" buccal";
                    if (area==AreaType.ROOT_SURFACE_LINGUAL) t+=" lingual";
                    if (area==AreaType.ROOT_SURFACE_MESIAL) t+=" mesial";
                    if (area==AreaType.ROOT_SURFACE_DISTAL) t+=" distal";
                    if (area==AreaType.ROOT_BUCCAL) t+=" buccal";
                    if (area==AreaType.ROOT_LINGUAL) t+=" lingual";
                    if (area==AreaType.ROOT_MESIAL) t+=" mesial";
                    if (area==AreaType.ROOT_DISTAL) t+=" distal";
                    if (!root){
                        if (mt.isRootResected(area)) t+=",resected";
                        if (mt.hasAcuteApic(area)) t+=",acute apic";
                        if (mt.hasChronicApic(area)) t+=",chronic apic";
                        if (mt.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL, area)) t+=",root filling";
                        if (mt.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL, area)) t+=",short root filling";
                        if (mt.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL, area)) t+=",over apex root canal";
                        if (mt.hasRootCanalTreatment(RootFillingType.TEMPORARY, area)) t+=",temporary root filling";
                    }
                }
                // Same tooth as mt, fetched again; the per-area findings below read from it.
                Tooth tm=m_Model.getTooth(tooth);
                // Caries, filling, defect and overhang are only appended when an area word was
                // found; for areas without one, such as the whole tooth, the text stays at the
                // name and general state.
                if (t!=null) {
                    toolTipText+="- "+t;

                    CariesType ct=tm.getCaries(area);
                    t=null;
                    if (ct==CariesType.CARIES_ARRESTED) t="arrested caries";
                    if (ct==CariesType.CARIES_DENTIN) t="dentin caries";
                    if (ct==CariesType.CARIES_ENAMEL) t="enamel caries";
                    if (ct==CariesType.CARIES_INCIPIENT_1) t="incipient caries 1";
                    if (ct==CariesType.CARIES_INCIPIENT_2) t="incipient caries 2";
                    if (ct==CariesType.CARIES_PULPAL) t="pulpal caries";
                    if (ct==CariesType.CARIES_RESTORABLE) t="restorable caries";
                    if (ct==CariesType.CARIES_SICCA) t="caries sicca";
                    if (t!=null) toolTipText+=","+t;

                    FillingType ft=tm.getFilling(area);
                    t=null;
                    if (ft==FillingType.AMALGAM) t="amalgam filling";
                    if (ft==FillingType.CERAMIC_INLAY) t="ceramic inlay";
                    if (ft==FillingType.CERAMIC_ONLAY) t="ceramic onlay";
                    if (ft==FillingType.COMPOSITE) t="composite filling";
                    if (ft==FillingType.PREVENTIVE_RESIN) t="preventive resin filling";
                    if (ft==FillingType.GLASIONOMER) t="glasionomer filling";
                    if (ft==FillingType.INLAY) t="inlay";
                    if (ft==FillingType.ONLAY) t="onlay";
                    if (ft==FillingType.RESIN_COMPOSITE_INLAY) t="resin composite inlay";
                    if (ft==FillingType.RESIN_COMPOSITE_ONLAY) t="resin composite onlay";
                    if (ft==FillingType.TEMPORARY) t="temporary filling";
                    if (t!=null) toolTipText+=","+t;

                    DefectType dt=tm.getDefectType(area);
                    t=null;
                    if (dt==DefectType.MARGINAL) t="marginal defect";
                    if (dt==DefectType.PROFYLACTIC) t="profylactic defect";
                    if (dt==DefectType.NONSPECIFIC) t="defect";
                    if (t!=null) toolTipText+=","+t;

                    // MARGINAL gives "marginal overhang", NONE adds nothing, and any other value
                    // yields plain "overhang".
                    OverhangType ot=tm.getOverhang(area);
                    t=null;
                    if (ot==OverhangType.MARGINAL) t="marginal overhang";
                    else
                    if (ot==OverhangType.NONE) t=null; else t="overhang";
                    if (t!=null) toolTipText+=","+t;

                } else {
                    t=null;
                }
            }
            // setToolTipText is only called when the text changed and tooltips are enabled,
            // avoiding redundant updates on each mouse move.
            if (!toolTipText.equals(this.getToolTipText()) && m_ShowOdontogramTooltips) {
                setToolTipText(toolTipText);
            }
        } catch(Exception e){
            RxLogWriter.writeLogMsg("ToothGraphicsPanel: setToolTip: ", e);
            RxLogWriter.writeAllStackTraces();
        }
    }

    /**
     * Shifts the pointer by the draw offset, then tests sites in enumeration order; the first site
     * whose hit test is not NONE gets the tooltip and the search stops. If no site is hit, the
     * tooltip is left unchanged.
     */
    private void setToolTip(MouseEvent e){
        Point P=e.getPoint();
        P.y-=m_drawOffsetY;
        for (ToothSiteType tooth=ToothSiteType.FIRST;tooth!=ToothSiteType.END;
             tooth=(ToothSiteType)tooth.next()) {
            AreaType area=m_View.testClick(tooth,P);
            if (area!=AreaType.NONE){
                setToolTip(tooth,area);
                break;
            }
        }
    }

    PlainSelection m_OldSelection=null;
    /**
     * Cached rendering of the whole chart; null means the next paint must redraw every site.
     */
    BufferedImage m_BImage=null;
            /**
             * Rebuilt on every paint; it stays null until the first paint, and toothClick only
             * restricts clicks once it is non-null and a restriction item exists.
             */
            public PlainSelection m_AcceptSelection=null;


    /**
     * flush releases the image's resources before the reference is dropped; the next paint
     * allocates and draws a new image.
     */
    public void clearIBuffer(){
        if (m_BImage!=null) m_BImage.flush();
        m_BImage=null;
    }

    @Override
    public void paint(Graphics g) {
        
        // The background is painted before the translation so only the chart and overlays move by
        // the draw offset.
        super.paint(g);
        if (m_drawOffsetY!=0) g.translate(0, m_drawOffsetY);
        try {
            if (m_BImage==null) {
                // The image is 6 pixels smaller than the panel in each dimension and is drawn at
                // (4,3). The gray fill leaves the bottom 24 rows transparent; for a 600 by 400
                // panel the image is 594 by 394 and the gray area 593 by 370.
                m_BImage=new BufferedImage(getWidth()-6,getHeight()-6,BufferedImage.TYPE_INT_ARGB);
                Graphics2D tg=m_BImage.createGraphics();
                tg.setColor(DRColors.BackgroundGray);
                tg.fillRect(0,0,m_BImage.getWidth()-1,m_BImage.getHeight()-24);
                for (ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;
                       i=(ToothSiteType)i.next()){
                    m_View.paintItem(tg,i);
                }
                tg.dispose();
                g.drawImage(m_BImage, 4, 3,null);
            } else {
                g.drawImage(m_BImage, 4, 3,null);
            }
        } catch (Exception ee){
            System.out.println("ToothGraphicsPanel:paint:"+ee);
            for (StackTraceElement ste : ee.getStackTrace()) {
                System.out.println(ste);
            }
        }

        DentalMenuItem dmi=m_DR.getSelectionRestrictionItem();

        // The overlay pass only runs when there is a restriction item, the highlight mode is above
        // zero and the item does not disable guidance.
        if (dmi!=null && m_DR.m_HighlightMode>0 && !dmi.isDisableGuidance()) {
            // The acceptance set is built by testing every site and area pair as its own
            // single-surface selection against the restriction item.
            m_AcceptSelection=new PlainSelection();
            for (ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;
               i=(ToothSiteType)i.next()) {

                for (AreaType a=AreaType.FIRST;a!=AreaType.END;a=(AreaType)a.next()) {
                    PlainSelection s=new PlainSelection();
                    s.add(m_Model.getTooth(i).isPrimary(),i,a);

                    boolean cane=MenuViewItem.canExecute(m_DR,s,dmi,false,true);

                    // need to check if there are selection items in the accept collection
                    boolean haveImageRules=false;
                    boolean haveOtherRules=false;
                    boolean imageRuleAccepts=false;
                    boolean otherRuleAccepts=false;
                    // Each accept rule of the item is classed as an image rule or another rule.
                    // Five AcceptType values count as image rules, and a non-blank custom
                    // selection whose expression holds an IMAGE specifier turns the rule into an
                    // image rule and replaces its result with customSelectionRestrictionAllows.
                    Iterator li=dmi.getAcceptCollection().iterator();
                    while (li.hasNext()) {
                        AcceptType o=(AcceptType)li.next();
                        boolean ok=MenuViewItem.countEntries(m_DR,s,o)>0;
                        boolean isImageRule=false;
                        if (o== AcceptType.IMAGE_SELECTED ||
                            o==AcceptType.ONE_OR_MORE_IMAGES_SELECTED ||
                            o==AcceptType.APPROVED_EVALUATED_IMAGE_SELECTED ||
                            o==AcceptType.APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED ||
                            o==AcceptType.EVALUATED_DIAGNOSTIC_IMAGE_SELECTED)
                                isImageRule=true;

                        // a custom selection may change this !!
                        if (dmi.getCustomSelection()!=null && dmi.getCustomSelection().trim().length()>0) {
                            SelectionDesc sd=m_DR.getClinicalContent().getSelectionRoot().getSelection(dmi.getCustomSelection());
                            if (sd!=null) {
                                for (SelectionSpecifier ss:sd.getExpression()) {
                                    if (ss!=null && ss.getSelectionItemType()==SelectionItemType.IMAGE) {
                                        isImageRule=true;
                                        ok=MenuViewItem.customSelectionRestrictionAllows(m_DR, s, dmi, true);
                                    }
                                }
                            }
                        }

                        if (isImageRule) {
                            haveImageRules=true;
                            if (ok) imageRuleAccepts=true;
                        } else {
                            haveOtherRules=true;
                            if (ok) otherRuleAccepts=true;
                        }
                    }
                    // A pair that canExecute accepts is only added when the item has no image
                    // rules or has at least one other rule, so an item with image rules alone adds
                    // no pairs here.
                    if (cane) {
                        if (!haveImageRules || haveOtherRules) {
                            m_AcceptSelection.add(s);
                        }
                    } else {
                        // On rejection the same test is retried with the model's addition
                        // selection mode inverted, and the original mode is restored afterwards,
                        // so a pair passes if it passes in either mode.
                        boolean oldmode=m_Model.isInAdditionSelectionMode();
                        m_Model.setAdditionSelectionMode(!oldmode);
                        s=new PlainSelection();
                        s.add(m_Model.getTooth(i).isPrimary(),i,a);
                        cane=MenuViewItem.canExecute(m_DR,s,dmi,false,true);
                        if (cane) {
                            if (!haveImageRules || haveOtherRules) {
                                m_AcceptSelection.add(s);
                            }
                        }
                        m_Model.setAdditionSelectionMode(oldmode);
                    }
                }
            }

            Graphics2D gb=(Graphics2D)g;
            gb.getComposite();
            // Overlays are drawn with source-over blending at 0.7 opacity, or 0.46 in highlight
            // mode 2.
            int type=AlphaComposite.SRC_OVER;
            float alpha=0.7f;
            if (m_DR.m_HighlightMode==2) alpha=0.46f;
            if (m_DR.m_HighlightMode==4) alpha=0.7f;
            AlphaComposite ac= AlphaComposite.getInstance(type,alpha);

            if (m_TexturePaint==null) {
                // The raster icon is copied into a 4x4 image and tiled from a 4x4 anchor, giving a
                // repeating hatch.
                BufferedImage rasterb=new BufferedImage(4,4,BufferedImage.TYPE_INT_ARGB);
                rasterb.getGraphics().drawImage(m_RasterImage,0,0,null);
                m_TexturePaint = new TexturePaint(rasterb,new Rectangle(4,4));
            }
            // Only modes 3 and 4 switch to the hatch; other modes fill with the paint g already
            // carries.
            if (m_DR.m_HighlightMode==3 || m_DR.m_HighlightMode==4) {
                gb.setPaint(m_TexturePaint);
            }

            gb.setComposite(ac);
            // Matches the (4,3) position of the cached chart so the overlay rectangles line up
            // with the teeth.
            gb.translate(4,3);
            // Stays true only while no site is grayed or partly grayed; it decides whether the
            // restriction label is shown.
            boolean nosite=true;
            for (ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;
               i=(ToothSiteType)i.next()) {
                // The site's bounding box in chart coordinates; full and partial overlays are cut
                // from it.
                Rectangle r=m_View.getGrayItemRec(g,i,true);
                // A site with no accepted area at all hides soft tissue and root surfaces. Modes 1
                // and 4 also switch off all four illuminated parts, mode 4 additionally hatches
                // the whole box, and every other mode grays the whole box.
                if (!m_AcceptSelection.contains(i)) {
                    m_Model.setShowSoftTissue(i,false);
                    m_Model.setShowRootSurfaces(i,false);

                    if (m_DR.m_HighlightMode==1 || m_DR.m_HighlightMode==4 ) {
                        m_Model.getTooth(i).setIlluminated(false,AreaType.ROOT);
                        m_Model.getTooth(i).setIlluminated(false,AreaType.CROWN);
                        m_Model.getTooth(i).setIlluminated(false,AreaType.ROOT_SURFACE);
                        m_Model.getTooth(i).setIlluminated(false,AreaType.SOFT_TISSUE);
                        if (m_DR.m_HighlightMode==4) {
                            gb.fillRect(r.x,r.y,r.width,r.height);
                        }
                    } else {
                        gb.fillRect(r.x,r.y,r.width,r.height);
                    }

                    nosite=false; // we have a site with some restrictions in the tooth range
                } else {
                    // For accepted sites the item's target picks the extra layer shown: soft
                    // tissue for soft tissue targets, root surfaces for root surface targets,
                    // neither otherwise.
                    if (dmi.getTarget()==TargetType.SOFT_TISSUE_SURFACE) {
                        m_Model.setShowSoftTissue(i,true);
                        m_Model.setShowRootSurfaces(i,false);
                    } else

                    if (dmi.getTarget()==TargetType.ROOT_SURFACE) {
                        m_Model.setShowSoftTissue(i,false);
                        m_Model.setShowRootSurfaces(i,true);
                    } else {
                        m_Model.setShowSoftTissue(i,false);
                        m_Model.setShowRootSurfaces(i,false);
                    }
                    // Each of root, root surface and soft tissue is shown only if at least one of
                    // its areas is in the acceptance set.
                    boolean showrootsurface=true;
                    boolean showroot=true;
                    boolean showsofttissue=true;
                    if (    !m_AcceptSelection.contains(i, AreaType.ROOT) &&
                            !m_AcceptSelection.contains(i, AreaType.ROOT_BUCCAL) &&
                            !m_AcceptSelection.contains(i, AreaType.ROOT_DISTAL) &&
                            !m_AcceptSelection.contains(i, AreaType.ROOT_LINGUAL) &&
                            !m_AcceptSelection.contains(i, AreaType.ROOT_MESIAL)) {
                        showroot=false;
                    }
                    if (    !m_AcceptSelection.contains(i, AreaType.ROOT_SURFACE_BUCCAL) &&
                            !m_AcceptSelection.contains(i, AreaType.ROOT_SURFACE_DISTAL) &&
                            !m_AcceptSelection.contains(i, AreaType.ROOT_SURFACE_LINGUAL) &&
                            !m_AcceptSelection.contains(i, AreaType.ROOT_SURFACE_MESIAL)) {
                        showrootsurface=false;
                    }
                    if (    !m_AcceptSelection.contains(i, AreaType.SOFT_TISSUE_BUCCAL) &&
                            !m_AcceptSelection.contains(i, AreaType.SOFT_TISSUE_DISTAL) &&
                            !m_AcceptSelection.contains(i, AreaType.SOFT_TISSUE_LINGUAL) &&
                            !m_AcceptSelection.contains(i, AreaType.SOFT_TISSUE_MESIAL)) {
                        showsofttissue=false;
                    }


                    boolean showcrown=true;
                    // Root and apex targets hide crown, soft tissue and root surface regardless of
                    // the acceptance set.
                    if (dmi.getTarget()==TargetType.ROOT || dmi.getTarget()==TargetType.APEX) {
                        showcrown=false;
                        showsofttissue=false;
                        showrootsurface=false;
                    } else {
                        if (    !m_AcceptSelection.contains(i, AreaType.CROWN) &&
                                !m_AcceptSelection.contains(i, AreaType.CROWN_BUCCAL) &&
                                !m_AcceptSelection.contains(i, AreaType.CROWN_DISTAL) &&
                                !m_AcceptSelection.contains(i, AreaType.CROWN_LINGUAL) &&
                                !m_AcceptSelection.contains(i, AreaType.CROWN_MESIAL) &&
                                !m_AcceptSelection.contains(i, AreaType.CROWN_OCCLUSAL)) {
                            showcrown=false;
                        }
                    }

                    // For a jaw target the root is always treated as hidden, so the root region
                    // gets an overlay.
                    if (dmi.getTarget()==TargetType.MAX_MAND) {
                        showroot=false;
                    }


                    // Illumination modes set the flags from the visibility computed above and
                    // repaint the tooth straight onto g, over the cached chart. Mode 1 stops here,
                    // while mode 4 goes on to hatch the hidden parts.
                    if (m_DR.m_HighlightMode==1 || m_DR.m_HighlightMode==4) {
                        m_Model.getTooth(i).setIlluminated(showroot,AreaType.ROOT);
                        m_Model.getTooth(i).setIlluminated(showcrown,AreaType.CROWN);
                        m_Model.getTooth(i).setIlluminated(showrootsurface,AreaType.ROOT_SURFACE);
                        m_Model.getTooth(i).setIlluminated(showsofttissue,AreaType.SOFT_TISSUE);
                        m_View.paintItem(g, i);
                        if (m_DR.m_HighlightMode==1) continue;
                    }
                    // A root surface only counts as shown when the model is actually showing root
                    // surfaces for this site.
                    if (!m_Model.showRootSurfaces(i)) {
                        showrootsurface=false;
                    }
                    // Partial overlays cover hidden regions. For quadrants 3 and 4 the crown is
                    // the top 49 rows: with box height 200 and no root or root surface, rows 49 to
                    // 155 are grayed and the bottom 44 stay clear.
                    if (!showroot || !showcrown) {
                        nosite=false;
                        if (Mouth.getQuadrant(i)!=1 && Mouth.getQuadrant(i)!=2) {
                            if (!showroot) {
                                if (!showrootsurface) {
                                    gb.fillRect(r.x,r.y+49,r.width,r.height-49-44);
                                } else {
                                    gb.fillRect(r.x,r.y+49+17,r.width,r.height-110);
                                }
                            } else {
                                // With the root shown but the crown hidden, only a 14-row strip 58
                                // rows above the box bottom is grayed, plus the crown block below
                                // when soft tissue is hidden too.
                                gb.fillRect(r.x,r.y+r.height-58,r.width,14);
                            }
                            if (!showcrown && !showsofttissue) {
                                gb.fillRect(r.x,r.y,r.width,49);
                            }
                        } else {

                            // Quadrants 1 and 2 are laid out mirrored, with the root part starting
                            // 44 rows down and the crown in the bottom 49 rows; a 200-row box with
                            // no root grays rows 44 to 150.
                            if (!showroot) {
                                if (!showrootsurface) {
                                    gb.fillRect(r.x,r.y+44,r.width,r.height-49-44);
                                } else {
                                    gb.fillRect(r.x,r.y+44,r.width,r.height-49-17-44);
                                }
                            } else {
                                gb.fillRect(r.x,r.y+44,r.width,16);
                            }
                            if (!showcrown && !showsofttissue) {
                                gb.fillRect(r.x,r.y+r.height-49,r.width,49);
                            }
                        }
                        // special cases, like for occlusal crown
                        if (m_AcceptSelection.contains(i, AreaType.CROWN_BUCCAL) &&
                                m_AcceptSelection.contains(i, AreaType.CROWN_DISTAL) &&
                                m_AcceptSelection.contains(i, AreaType.CROWN_LINGUAL) &&
                                m_AcceptSelection.contains(i, AreaType.CROWN_MESIAL) &&
                                !m_AcceptSelection.contains(i, AreaType.CROWN_OCCLUSAL)) {
                        }
                    }
                }
            }
            // The label is only shown or hidden when its state must change, avoiding repeated
            // calls on every paint.
            if (nosite) {
                if (m_DR.isShowingSelectionRestrictionLabel()) {
                    m_DR.hideSelectionRestrictionLabel();
                }
            } else {
                if (!m_DR.isShowingSelectionRestrictionLabel()) {
                    m_DR.showSelectionRestrictionLabel();
                }
            }
        } else {
            // Without active guidance the acceptance set is emptied but not nulled. A restriction
            // item that is set while guidance is off therefore leaves every click rejected in
            // toothClick; in modes 1 and 4 all illumination is also switched off.
            m_AcceptSelection=new PlainSelection();
            for (ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;
           i=(ToothSiteType)i.next()) {
                if (m_DR.m_HighlightMode==1 || m_DR.m_HighlightMode==4) {
                    m_Model.getTooth(i).setIlluminated(false);
                    m_Model.getTooth(i).setIlluminated(false,AreaType.CROWN);
                    m_Model.getTooth(i).setIlluminated(false,AreaType.ROOT);
                    m_Model.getTooth(i).setIlluminated(false,AreaType.ROOT_SURFACE);
                    m_Model.getTooth(i).setIlluminated(false,AreaType.SOFT_TISSUE);
                }
            }
        }
    }

    /**
     * Only teeth with perio data react. In perio mode the recession display is turned off, and a
     * click on a different tooth clears the selection and makes that tooth's entry active; outside
     * perio mode the model is invalidated, recession is shown and the entry activated.
     */
    private void togglePerioMode(ToothSiteType i) {
        if (!m_Model.getTooth(i).hasPerio()) return;

        if (m_Model.PerioMode()) {
            m_Model.setShowRecession(false);

            if (m_Model.getActivePerioTootNo() != i) {
                // new perio, open it up
                m_Model.clearSelection();
                if (m_Model.getActivePerio()!= null) {
                    m_Model.setActivePerioEntry(i);
                }
            }
        } else {
            m_Model.invalidate();
            m_Model.setShowRecession(true);
            if (m_Model.getActivePerio()!= null) {
                m_Model.setActivePerioEntry(i);
            }
        }
    }

    /**
     * up walks toward Mouth.nextLeft, otherwise toward nextRight.
     */
    private ToothSiteType nextTooth(ToothSiteType t, boolean up){
        return up?Mouth.nextLeft(t):Mouth.nextRight(t);
    }

    /**
     * Steps at least once, so the starting tooth is never tested. It returns the first tooth with
     * a selected ABUTMENT, or null when the walk runs off the row.
     */
    private ToothSiteType findAbutment(ToothSiteType t, boolean up) {
        Selection selection=m_Model.getSelection();
        do {
            t=nextTooth(t, up);
        } while (t != null && selection.contains(t, AreaType.ABUTMENT)==false);
        return t;
    }

    /**
     * Every tooth strictly between the clicked abutment and the next selected abutment that can be
     * a pontic gets PONTIC added. With abutments three steps apart, the two teeth between are
     * marked; when no abutment is found nothing changes.
     */
    private void guessPontics(ToothSiteType from, boolean dir){
        ToothSiteType to=findAbutment(from,dir);
        if (to!=null) {
            for (ToothSiteType i=from;i!=to;i=nextTooth(i,dir))
                if (i!=to && i!=from && m_Model.getTooth(i).canBePontic()) {
                        m_Model.getSelection().addSurface(m_Model,i,AreaType.PONTIC);
                }
        }
    }

    /**
     * Guesses pontics on both sides, so a new abutment can close a gap to its left and to its
     * right.
     */
    private void guessPontics(ToothSiteType from) {
        guessPontics(from,false);
        guessPontics(from,true);
    }


    // here the actual surface is set
    private void toothClick(ToothSiteType i, MouseEvent me){
        // The point is shifted by 3 pixels for the chart margin and by the draw offset before the
        // hit test.
        Point click=me.getPoint();
        click.x-=3;
        click.y-=3;
        click.y-=m_drawOffsetY;
        AreaType area=m_View.testClick(i,click);
        if (area!=AreaType.NONE){
            // While the bridge popup is showing, a click toggles PONTIC off if it is already
            // selected, or on if the tooth can be a pontic, in addition mode; other teeth fall
            // through to normal handling.
            if (PopupDesc.m_Popup!=null &&
                    PopupDesc.m_Popup.isShowing() &&
                        PopupDesc.m_BType==SpecialButtonType.BRIDGE_BUTTON){

                if (!m_Model.isInAdditionSelectionMode()){
                    m_Model.activateAdditionSelectionMode();
                }

                if (m_Model.getSelection().getPlainSelection().contains(i, AreaType.PONTIC)){
                    m_Model.getSelection().toggleSurface(m_Model,i,AreaType.PONTIC);
                    return;
                }
                if (m_Model.getTooth(i).canBePontic()){
                    m_Model.getSelection().toggleSurface(m_Model,i,AreaType.PONTIC);
                    return;
                }
            }

            // Only active after a paint has built the acceptance set; a pair missing from it beeps
            // and ends the click. An empty set with a restriction item present rejects every
            // click.
            if (m_AcceptSelection!=null && m_DR.getSelectionRestrictionItem()!=null) {
                if (m_AcceptSelection.isEmpty()) {
                    System.out.println("ToothGraphicsPanel:toothClick:m_AcceptSelection is empty");
                }

                if (m_AcceptSelection.contains(i, area)) {
                } else {
                    System.out.println("ToothGraphicsPanel:toothClick:Selection not allowed:"+i.asString()+":"+area.asString());
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }

            // With a menu open, clicks add to the selection instead of replacing it.
            if (m_DR.getMenuPanel().isMenuOpen()) {
                m_Model.activateAdditionSelectionMode();
            }


            

            // Perio areas only switch perio display and never change the surface selection.
            if (area==AreaType.PERIO) {
                togglePerioMode(i);
            } else

            if (m_Model.getSelectionMode()==SelectionMode.SURFACE){
                // With a restriction item, the clicked area is replaced by the area the item
                // targets, so clicking any part of a tooth selects the tooth, crown, root,
                // abutment or pontic as the item needs.
                if (m_DR.getSelectionRestrictionItem()!=null) {
                    boolean toggle=true;
                    TargetType target=m_DR.getSelectionRestrictionItem().getTarget();
                    if (target!=TargetType.NONE)
                        if (target==TargetType.TOOTH)
                            area=AreaType.TOOTH;
                        else if (target==TargetType.ABUTMENT)
                            area=AreaType.ABUTMENT;
                        else if (target==TargetType.ROOT)
                            area=AreaType.ROOT;
                        else if (target==TargetType.CROWN)
                            area=AreaType.CROWN;
                        else if (target==TargetType.PONTIC)
                            area=AreaType.PONTIC;
                        else if (target==TargetType.MAX_MAND) {
                            // A jaw target marks every site of the clicked jaw: the jaw marker is
                            // cleared, then crown and jaw area are toggled with the extra flag
                            // false, and one change is broadcast at the end. toggle is set false
                            // so the click is not toggled again below.
                            toggle=false;
                            if (Tooth.quadrantNumber(i) == 1 || Tooth.quadrantNumber(i) == 2) {
                                area=AreaType.UPPER_JAW;
                                for (ToothSiteType ti=ToothSiteType.FIRST_Q1;
                                       ti!=ToothSiteType.END_Q2;
                                       ti=(ToothSiteType) ti.next()) {
                                    m_Model.getSelection().clearSite(ti, AreaType.UPPER_JAW);
                                    m_Model.getSelection().toggleSurface(m_Model,ti,AreaType.CROWN,false);
                                    m_Model.getSelection().toggleSurface(m_Model,ti,AreaType.UPPER_JAW,false);
                                }
                            }
                            if (Tooth.quadrantNumber(i) == 3 || Tooth.quadrantNumber(i) == 4) {
                                area=AreaType.LOWER_JAW;
                                for (ToothSiteType ti=ToothSiteType.FIRST_Q3;
                                       ti!=ToothSiteType.END_Q4;
                                       ti=(ToothSiteType) ti.next()) {
                                    m_Model.getSelection().clearSite(ti, AreaType.LOWER_JAW);
                                    m_Model.getSelection().toggleSurface(m_Model,ti,AreaType.CROWN,false);
                                    m_Model.getSelection().toggleSurface(m_Model,ti,AreaType.LOWER_JAW,false);
                                }
                            }
                            m_Model.getSelection().broadcastChange();
                        }
                    // For a tooth range the first click toggles one tooth; later clicks extend the
                    // range within the same jaw. minsite 33 and maxsite 0 mean no selected tooth
                    // shares the clicked tooth's jaw.
                    if (target==TargetType.TOOTH_RANGE) {
                        area=AreaType.TOOTH;
                        if (m_Model.getSelection().isEmpty()) {
                            m_Model.getSelection().toggleSurface(m_Model,i,area);
                        } else {
                            // check if the selected range and the clicked tooth are in the same jaw
                            Selection s=m_Model.getSelection();

                            int curq=Tooth.quadrantNumber(i);
                            ToothSiteType tst=null;
                            int minsite=33;
                            int maxsite=0;
                            for (SelectionEntry se : s.getPlainSelection()) {
                                int site=se.getToothSite().intValue();
                                int selq=Tooth.quadrantNumber(se.getToothSite());
                                if ((selq==1 || selq==2) &&
                                    (curq  ==1 || curq  ==2)) {
                                    if (site<minsite) minsite=site;
                                    if (site>maxsite) maxsite=site;
                                }  else
                                if ((selq==3 || selq==4) &&
                                        ( curq==3 ||  curq==4)) {
                                    if (site<minsite) minsite=site;
                                    if (site>maxsite) maxsite=site;
                                }
                            }
                            int cursite=i.intValue();
                            // The range is only extended when the selection and the click all lie
                            // on the same side of site 16; otherwise only the clicked tooth
                            // toggles.
                            if (minsite<33 && maxsite>0 &&
                                ((maxsite<17 && minsite<17 && cursite<17) ||
                                 (maxsite>16 && minsite>16 && cursite>16))) {
                                int lowval=minsite;
                                int highval=maxsite;
                                if (cursite<lowval) lowval=cursite;
                                // The range grows toward the click and the already selected teeth
                                // are skipped, so toggling leaves them selected and adds only the
                                // new teeth. With a selection of sites 5..8 and a click on 10,
                                // lowval becomes 9 and highval 10, so sites 9..10 are toggled.
                                if (cursite>maxsite) lowval=maxsite+1;
                                else if (cursite>lowval) lowval++;

                                // With sites 5 to 8 selected, a click on 2 gives lowval 2 and
                                // highval 4, so sites 2 to 4 are added. A click on 6 gives lowval
                                // 6 and highval 7, so 6 and 7 are toggled off.
                                if (cursite>highval) highval=cursite;
                                if (cursite<minsite) highval=minsite-1;
                                else if (cursite<highval) highval--;

                                for (int siteval=lowval;siteval<=highval;siteval++) {
                                    ToothSiteType cur=ToothSiteType.fromInt(siteval);
                                    m_Model.getSelection().toggleSurface(m_Model, cur, area);
                                }
                            } else {
                                m_Model.getSelection().toggleSurface(m_Model, i, area);
                            }
                        }
                    } else
                    if (toggle) {
                        m_Model.getSelection().toggleSurface(m_Model,i,area);
                    }
                }  else {
                    m_Model.getSelection().toggleSurface(m_Model,i,area);
                }
            } else
            if (m_Model.getSelectionMode()==SelectionMode.ABUTMENT){
                m_Model.getSelection().toggleSurface(m_Model,i,AreaType.ABUTMENT);
                guessPontics(i);
            }else
            if (m_Model.getSelectionMode()==SelectionMode.PONTIC){
                m_Model.getSelection().toggleSurface(m_Model,i,AreaType.PONTIC);
            }

            // In what/where mode the click also feeds the current menu item: a provisional note
            // gets the new selection, adjusted to the item's target, and is shown in the case
            // history, while items in the plan tab update their treatment option.
            if (m_Model.isInWhatWhereMode()){
                MenuViewItem mvi=m_Model.getCurrentMenuViewItem();
                if (mvi!=null) {
                    if (mvi.m_ProvisionalWW!=null) {
                        // The input dialog is opened only if none is already open, so repeated
                        // clicks reuse it.
                        if (!InputDialog.isNonModalOpen()) {
                        InputDialog.getNonModalInput(m_DR,m_DR.getParentForInputDialog(),
                        mvi,mvi.m_PopupX,mvi.m_PopupY,false);
                        }

                        mvi.m_ProvisionalWW.setSelection(m_Model.getCurrentSelection().adjustSelection(mvi.getMenuItem().getTarget()));

                        // Notes are replayed into the case history before the provisional note is
                        // appended, so the history shows the recorded notes followed by the one
                        // being edited.
                        m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
                        m_DR.getCaseHistoryPanel().addNote(mvi.m_ProvisionalWW);
                        m_DR.getCaseHistoryPanel().addedLastNote();

                        // If no dialog ended up open, focus returns to the parent menu and the
                        // close button is enabled.
                        if (!InputDialog.isNonModalOpen()) {
                            m_Model.getCurrentMenu().setFocusedMenu(mvi.getFather());
                            m_DR.getMenuPanel().getCloseButton().setEnabled(true);
                        }
                    } else {
                        if (mvi.isInPlanTab()) {
                            // Without a parent menu item the father id stays 0.
                            int fid=0;
                            if (mvi.getFather()!=null && mvi.getFather().getMenuItem()!=null)
                                fid=mvi.getFather().getMenuItem().getID();
                            m_DR.getTreatmentPlanPanel2().updateTreatmentOption(
                                    mvi.getCurrentTreeView(),fid,mvi.getMenuItem().getID(),
                                    m_Model.getCurrentSelection().adjustSelection(mvi.getMenuItem().getTarget()),true);
                            m_Model.getCurrentMenu().setFocusedMenu(mvi.getFather());
                            m_DR.getMenuPanel().getCloseButton().setEnabled(true);
                        }
                    }
                }
            }
        }
    }
}
