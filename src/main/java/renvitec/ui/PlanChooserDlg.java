/*
 * Modal dialog that lists imaging plans so the user can pick one. onOK stores the plan at the
 * selected row and onCancel stores nothing, so the caller reads getSelectedPlan after the dialog
 * closes and gets null if nothing was chosen. PlanListModel builds each row's text from the plan's
 * update date, its title with count placeholders filled in, its unused count and a short list of
 * tooth masks.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.JList;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;

import sytavio.notes.ADentalNote;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.types.CImagingPlan;
import sellemex.types.ToothMask;
import sellemex.typesg.PlanImage;

public class PlanChooserDlg extends RxDialog {

    private ArrayList<CImagingPlan> m_CImagingPlans;
    private CImagingPlan m_SelectedPlan;
    private JList m_PlanList;
    /**
     * Tooth numbering setting, read once, which is handed to makeQuadString when tooth masks are
     * turned into text.
     */
    private final int m_ToothIdSystem = RxSettings.getGN(100, 0);

    public PlanChooserDlg(Frame owner, Component source, ArrayList<CImagingPlan> cplans){
        super(owner, "Choose Imaging Plan", true);
        m_CImagingPlans = cplans;
        m_SelectedPlan = null;
        create_GUI();
        if (source != null)
            setLocationRelativeTo(source);            
        else
            setLocationRelativeTo(owner);
        // With exactly one plan, that plan is preselected so that OK returns it without a click.
        if (m_CImagingPlans.size() == 1)
            m_PlanList.setSelectedIndex(0);
    }

    public CImagingPlan getSelectedPlan(){
        return m_SelectedPlan;
    }

    public void onCancel(){
        dispose();
    }

    protected int getHelpCode(){
        return 0;
    }

    public void onOK(){
        int index = m_PlanList.getSelectedIndex();
        // With no row selected, m_SelectedPlan stays null, which is the same result as cancelling.
        if (index >= 0)
            m_SelectedPlan = m_CImagingPlans.get(index);
        dispose();
    }

    private void create_GUI(){
        m_PlanList =  new JList(new PlanListModel());
        JScrollPane sp = new JScrollPane();
        sp.getViewport().add(m_PlanList);
        sp.setAlignmentY(0f);
        getContentPane().add(sp);
        getContentPane().add(Box.createRigidArea(new Dimension(0,5)));
        addOkCancelPanel();
        pack();
        resizeDlg(null, 500, 300);
    }

    private class PlanListModel extends AbstractListModel {

        public Object getElementAt(int index) {
            if (m_CImagingPlans == null)
                return null;
            CImagingPlan cplan = m_CImagingPlans.get(index);
            String pt = cplan.getPlanTitle();
            int t=cplan.getPlanImageCount();
            int u=cplan.getImageCount();
            String value=""+u;
            // Placeholders in the title are replaced before tags are stripped: [iu] becomes the
            // image count and [in] becomes the plan image count.
            pt = ADentalNote.plugin(pt,"[iu]", value);
            value=""+t;
            pt = ADentalNote.plugin(pt,"[in]", value);
            String title = RxTimeTools.formatDate(cplan.getPlan().getUpdatedDate())+
                           "  "+StrTools.stripTags(pt)+
                           "  "+
                           " Unused: " + cplan.getFreeCount(0);            
            // Collect tooth masks of the plan images
            LinkedList<PlanImage> planImages = cplan.getPlanImages();
            if (planImages != null){
                // Starts as a single space, so the length > 1 test below is true only if at least
                // one nonzero mask was appended.
                String mask = " ";
                for (PlanImage planImage:planImages){
                    int toothMask = planImage.getToothMask();
                    if (toothMask != 0){
                        ToothMask tm = new ToothMask(toothMask);
                        String stm = tm.makeQuadString(m_ToothIdSystem);
                        mask = mask + stm + " ";
                    }
                    // The length is checked after each append, so the text can grow past 20
                    // characters before ",..." is added and the loop stops.
                    if (mask.length() > 20){
                        mask += ",...";
                        break;
                    }
                }
                if (mask.length() > 1)
                    title += "  Teeth: "+mask;
                return title;
            }
            return title;
        }

        /**
         * A null plan list gives an empty list instead of an error.
         */
        public int getSize() {
            if (m_CImagingPlans == null)
                return 0;
            else
                return m_CImagingPlans.size();
        }
        
    }
}
