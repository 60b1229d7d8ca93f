/*
 * Lays out a treatment plan as printed pages with the PF printing classes and opens them in a
 * print preview. print draws a header block, an odontogram for a single plan, and one table per
 * phase; when built with a list of plans, it draws one table per alternative plan instead. print2
 * is a single-plan variant whose last column shows each treatment's completion text. Both count
 * the rows a table needs first, then call addTable or addTable2 once, or in page-sized slices that
 * add a new printer page with a page number whenever space runs out. getParagraph builds every
 * text block, and the static header builder makes a logo header from a server proxy.
 */
package sytavio.txplan;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.LinkedList;

import belsatec.printing.PFDocument;
import belsatec.printing.PFFrame;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFMacro;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.PFVisualComponent;
import belsatec.printing.RomexisHeader;

import sytavio.res.ResDR;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxTimeTools;

import evronia.typesg.TreatmentPlan;

public class PrintPlan
{
  /**
   * Owner frame for the print preview, taken from the dental record's main frame, so both
   * constructors need a non-null dental record.
   */
  Frame m_Parent;
  /**
   * Single plan to print. When this is null, print and addTable switch to alternative-plans mode;
   * print2 and addTable2 always read it.
   */
  Plan m_Plan;
  /**
   * Alternative plans, one table each; only the second constructor sets this.
   */
  LinkedList<Plan> m_Plans;
  /**
   * Searched by addTable to fill the Scheduled column with a visit's completion text.
   */
  LinkedList<Visit> m_Visits;
  /**
   * Plan record that supplies the title, updater, update date, status and patient ID for the
   * header block.
   */
  TreatmentPlan m_ThePlan;
  Component m_Component;
  
  /**
   * Source of the tooth graphics panel and of the names shown for user and patient IDs.
   */
  DentalRecord m_DR;
  /**
   * Row pitch used for the header rows and for pagination. It is set from the text height of the
   * first header label in print or print2 and read before each table is sized.
   */
  PFUnit th;
  /**
   * Printed as it stands in the Approved row.
   */
  String m_Approver;
  
  /**
   * Single-plan mode: m_Plans stays null, so print draws phase tables and the odontogram.
   */
  public PrintPlan(TreatmentPlan tp,Plan p, LinkedList<Visit> v, Component c, DentalRecord dr,String approver)
  {
  	m_Parent=dr.getMainFrame();
  	
    m_Component=c;
    m_Plan=p;
    m_Visits=v;
    m_DR=dr;
    m_ThePlan=tp;
    m_Approver=approver;
  }
  /**
   * Alternative-plans mode: m_Plan stays null, so print draws one table per plan and no
   * odontogram.
   */
  public PrintPlan(TreatmentPlan tp,LinkedList<Plan> p, LinkedList<Visit> v, Component c, DentalRecord dr,String approver)
  {
  	m_Parent=dr.getMainFrame();
  	
    m_Component=c;
    m_Plans=p;
    m_Visits=v;
    m_DR=dr;
    m_ThePlan=tp;
    m_Approver=approver;
  }
  
 /**
  * Column widths in inches. Column 0 starts at 0, so TREATMENT is both its width and the x of the
  * Prognosis column. Adding PROGNOSIS gives 3.9 + 0.9 = 4.8, where Estimate begins.
  */
 final double TREATMENT=3.9;
 final double PROGNOSIS=0.9;
 final double ESTIMATE=1.3;
  
  /**
   * Builds the whole document, one page at a time, then shows the preview. The mode comes from
   * m_Plan: set means phase tables for one plan, null means one table per entry of m_Plans.
   * m_ThePlan and m_DR must be set, since the header reads them.
   */
  public void print()
  {
    PFDocument document=new PFDocument();
    PFPage page=document.getPrinterPage();
    
    PFPageFormat pageFormat=page.getPageFormat();
    PFSize ps=pageFormat.getPageSize();
    // Half-inch margins on three sides and none at the bottom; every new page created below
    // repeats these four values.
    pageFormat.setTopMargin(new PFInchUnit(0.5));
    pageFormat.setBottomMargin(new PFInchUnit(0.0));
    pageFormat.setLeftMargin(new PFInchUnit(0.5));
    pageFormat.setRightMargin(new PFInchUnit(0.5));
    page.setPageFormat(pageFormat);
    
    String pagetitle;
    // The page title names the plan record only in single-plan mode.
    if (m_Plan != null){
    	pagetitle = "Treatment Plan ("+m_ThePlan.getPlanTitle()+")";
    }else{
    	pagetitle = "Alternative Plans";
    }
    
    RomexisHeader.setRomexisHeader(page, pagetitle ,true);
    RomexisHeader.setRomexisFooter(page);
    
    // Add header table
    PFParagraph paragraph_created = getParagraph( "Created:", 0.0, 0.0, 5.0, false);
    // The first label's text height becomes th, the row pitch used for the header rows and for all
    // row counting below.
    page.add(paragraph_created);
    
    th = paragraph_created.getTextHeight();
    th.divide(12.0);
    
    // Labels sit at x 0 on rows y 0, th and 2·th; their values go at x 0.8 inches in bold on the
    // same rows.
    PFParagraph paragraph_approved = getParagraph( "Approved:", 0.0, th.getUnits(), 5.0, false);
    PFParagraph paragraph_patient = getParagraph( "Patient:", 0.0, th.multiply(2.0).getUnits(), 5.0, false);
    page.add(paragraph_approved);
    page.add(paragraph_patient);
    
    // Shows a dash unless an updater ID is recorded; otherwise it shows the formatted update date
    // followed by that user's name.
    String created = "-";
    if( (m_ThePlan != null) && (m_ThePlan.getUpdatedBy() != 0) ){
    created = RxTimeTools.formatDate(m_ThePlan.getUpdatedDate()) + ", " + m_DR.getDentalNotesMgr().getName(m_ThePlan.getUpdatedBy());
    }
    
    PFParagraph paragraph_created_t = getParagraph( created, 0.8, 0.0, 5.0, true);
    String approved = "-";
    //approved
    if(m_ThePlan.getStatus() == 1){
    	approved = "-";
    }    
    PFParagraph paragraph_approved_t = getParagraph(m_Approver, 0.8, th.getUnits(), 5.0, true);
    
    String patient;
    // The patient's name is looked up from the plan record's patient ID.
    patient = m_DR.getDentalNotesMgr().getName(m_ThePlan.getPatientID());
    PFParagraph paragraph_patient_t = getParagraph( patient, 0.8, th.multiply(2.0).getUnits(), 5.0, true);
    
    page.add(paragraph_created_t);
    page.add(paragraph_approved_t);
    page.add(paragraph_patient_t);
    
    // The odontogram is drawn 1.05 inches from the top, single-plan mode only.
    if(m_Plan != null)
    	addOdontogram(m_DR,page, new PFInchUnit(1.05),th);
    
    // Top of the first table in inches. The odontogram spans 1.05 to 1.05 + 2.86 = 3.91, so 4.25
    // leaves a gap below it; without the odontogram, tables start at 1.25.
    double ppos=4.25;
    
    
    if(m_Plan == null){
    	// No odontogram for alternative plans, so the tables start higher
    	ppos -= 3d;
    }
                    
    int pageno=1;
    
    // Column x positions and widths in inches: 0 / 3.9, 3.9 / 0.9, 4.8 / 1.3 and 6.1 / the
    // remainder.
    PFInchUnit c0=new PFInchUnit(0.0);
    PFInchUnit c0w=new PFInchUnit(TREATMENT);
    PFInchUnit c1=new PFInchUnit(TREATMENT);
    PFInchUnit c1w=new PFInchUnit(PROGNOSIS);
    PFInchUnit c2=new PFInchUnit(4.8);
    PFInchUnit c2w=new PFInchUnit(1.3);
    PFInchUnit c3=new PFInchUnit(6.1);
    // The last column fills the rest of the printable width; for a 7.5-inch width that is 7.5 −
    // 6.1 = 1.4 inches.
    PFInchUnit c3w=new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(6.1).getUnits());
    
    String old_plan_ce = null;
    int iterstart = 0;
    int itermax = 4;
    // The single plan's overall estimate is saved and set to empty for the whole loop, then
    // restored after it. Single mode walks phase numbers 0 to 3; alternative mode walks every plan
    // index.
    if(m_Plan != null){
    	old_plan_ce = m_Plan.getCostEstimate();
    	m_Plan.setCostEstimate("");
    }else{
    	//Print alternative plans - i.e. m_Plans exists
    	iterstart = 0;
    	itermax = m_Plans.size();
    }
    
    for(int phaseno=iterstart;phaseno<itermax;phaseno++)
    {
    	Plan curplan;
    	// curplan is the plan for this pass: the plan at index phaseno in alternative mode,
    	// otherwise the single plan on every pass.
    	if(m_Plans != null){
    		curplan = m_Plans.get(phaseno);
    	}else{
    		curplan = m_Plan;
    	}
    	
      // k counts the rows this table will draw. It must select the same treatments that addTable
      // prints, because it sets both the frame height and where the table splits.
      int k=0;
      if(m_Plan != null){
      	for(Treatment t:curplan.m_Treatments)
      	{
      		LinkedList<Treatment> c=TreatmentPlanDataModel.getTreatmentChildren(t,m_Plan.m_Treatments,t.m_Level+1);
      		String phase=t.getParentPhase(curplan.m_Treatments);
      		// Phase 1 also takes treatments whose parent phase is null or blank, so unassigned
      		// treatments land in the first table.
      		if(phaseno==1)
      		{
      			if((phase==null)||
      			(phase.trim().length()<1)||
      			(phase.equals(Node.intToPhase(phaseno,curplan.m_PlanType))))
      			{
      				k++; 
      			}
      		}
      		else
      		{
      			if((phase!=null)&&(phase.equals(Node.intToPhase(phaseno,curplan.m_PlanType)))) k++;
      		}
      	}
      }else{
      	// For alternative plans, every treatment of every option is one row, matching the
      	// flattened list that addTable builds.
      	for(Option o:curplan.m_Options)
        {
      		k += o.m_Treatments.size();
      		for(Treatment t:o.m_Treatments)
    	      {
    	        LinkedList<Treatment> c=TreatmentPlanDataModel.getTreatmentChildren(t,o.m_Treatments,t.m_Level+1);
    	      }
        }
      	
      }
      
      // A phase or plan with no rows gets no table, no total and no page number.
      if (k == 0)
        continue;
      
      String phasetitle;
      if(m_Plan != null){
      	// Phase tables take their title from the phase number; alternative plans use the plan name
      	// plus its prognosis when one is set.
      	phasetitle = Node.intToPhaseTitle(phaseno,m_Plan.m_IsShort,m_Plan.m_PlanType);
      }else{
      	phasetitle = curplan.getName();
      	if(curplan.getPrognosis() != null){
      		phasetitle += " (Prognosis: "+curplan.getPrognosis()+")";
      	}
      }
      
      
      // Rows that fit below ppos, minus a reserve of 7 rows. With 6.25 inches left and th at 0.2,
      // that is 31 − 7 = 24 rows.
      PFInchUnit remains=(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(ppos);
      int rowsleft=(int)(remains.getUnits()/th.getUnits());
      rowsleft-=7;
      
      PFInchUnit hpos = null;
      
      String phasestring;
      if(m_Plan != null){
    	  // Phase code that addTable filters on; it is empty and unused in alternative mode.
    	  phasestring = Node.intToPhase(phaseno,m_Plan.m_PlanType);
      }else{
    	  phasestring = "";
      }
      
      // Split the table over several pages when the rows don't fit
      if(rowsleft<(k+2))
      {
        // Split path, taken when rowsleft < k + 2. currow is the index of the first row still to
        // print.
        int currow=0;
        
        while(true)
        {
          if(rowsleft>0)
          {
            // Prints rows currow to last − 1, because addTable's range is half-open, with last
            // capped at k. count adds one for the header row. Example: with k 30, currow 0 and
            // rowsleft 10, last is 9, rows 0–8 print, and count is 10.
            int last=currow+rowsleft-1;
            
            int count=last-currow+1;
            if((last)>=k)
            {
              last=k;
              count=last-currow+1;
            }
            hpos=addTable(curplan,page,ppos,phasetitle,phasestring,currow,last,count);
            
            
            // The next content goes 1 inch below the last row drawn, and the next slice starts at
            // the first row not yet printed.
            ppos=hpos.getUnits()+1.0;
            currow=(last);
            
            remains=(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(ppos);
            rowsleft=(int)(remains.getUnits()/th.getUnits());
            rowsleft-=7;
            // Stays on this page only when the slice reached row k − 1 or later and more than 3
            // rows of space remain. Otherwise the page is closed and the loop runs again on a new
            // page.
            if(rowsleft>3)
              if(currow>=(k-1)) break;
          }
          
          // Marks a table that carries on past this page, placed under its last printed row in the
          // last column.
          if(hpos!=null)
          {
            PFParagraph t1=getParagraph("Continued...",c3,hpos,(PFInchUnit)c3w.substract(0.05),true);
            t1.setHorizontalAlignment(1);
            page.add(t1);
          }
          // The page number sits 4·th above the bottom of the printable area, in the last column.
          PFParagraph t2=getParagraph("Page "+pageno,c3,(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th.multiply(4.0)),(PFInchUnit)c3w.substract(0.05),false);
          t2.setHorizontalAlignment(1);
          page.add(t2);
          
          // The finished page goes to the document, and a fresh page gets the same margins. ppos
          // returns to the top and rowsleft is recounted over the full page height.
          document.addPage(page);
          page=document.getPrinterPage();
          pageFormat=page.getPageFormat();
          ps=pageFormat.getPageSize();
          pageFormat.setTopMargin(new PFInchUnit(0.5));
          pageFormat.setBottomMargin(new PFInchUnit(0.0));
          pageFormat.setLeftMargin(new PFInchUnit(0.5));
          pageFormat.setRightMargin(new PFInchUnit(0.5));
          page.setPageFormat(pageFormat);
          
          remains=(PFInchUnit)page.getPrintableAreaSize().getHeight();
          rowsleft=(int)(remains.getUnits()/th.getUnits());
          rowsleft-=7;
          ppos=0.0;
          
          pageno++;
          // Since currow never passes k, this test stays true, and the loop ends through the break
          // above.
          if(!(((currow)<(k+2)))) break;
        }
      }
      else
      {
        // Fits on the page: all k rows at once, plus one header row.
        hpos=addTable(curplan,page,ppos,phasetitle,phasestring,0,k,k+1);
        ppos=hpos.getUnits()+1.0;
      }
      
      // The Total line sits at hpos, just below the last row drawn, in the Prognosis column. The
      // estimate goes beside it in the Estimate column when it is not blank.
      PFParagraph t1=getParagraph("Total:",c1,hpos,c1w,true);
      t1.setHorizontalAlignment(1);
      page.add(t1);
      
      String coses1;
      if(m_Plan != null){
      	// The single plan gives a per-phase estimate; an alternative plan is asked for its
      	// estimate with a null phase.
      	coses1 = m_Plan.getCostEstimate(Node.intToPhase(phaseno,m_Plan.m_PlanType));
      }else{
      	coses1 = curplan.getCostEstimate(null);
      }
      if((coses1!=null)&&(coses1.trim().length()>0))
      {
        t1=getParagraph(coses1,c2,hpos,(PFInchUnit)c2w.substract(0.05),true);
        t1.setHorizontalAlignment(1);
        page.add(t1);
      }
      
      
      hpos=(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th).substract(5.0);
      PFInchUnit vpos=(PFInchUnit)page.getPrintableAreaSize().getWidth().substract(5.0);
      // Each table adds a page number at the same spot. pageno only grows on page breaks, so
      // tables sharing a page repeat the same number there.
      PFParagraph t2=getParagraph("Page "+pageno,c3,(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th.multiply(4.0)),(PFInchUnit)c3w.substract(0.05),false);
      t2.setHorizontalAlignment(1);
      page.add(t2);
      
      
    }
    
    // Puts back the overall estimate that was blanked before the loop.
    if(m_Plan != null){
    	m_Plan.setCostEstimate(old_plan_ce);
    }
    
    // The last page is added here, because inside the loop pages are only added at breaks.
    document.addPage(page);
    document.setDocumentName((m_Plan != null) ? m_Plan.getName() : m_ThePlan.getPlanTitle());
   
    // The page-setup dialog is off, the print dialog is on, and the preview opens over m_Parent.
    document.showPageDialog(false);
    document.showPrintDialog(true);
    document.printPreview(m_Parent);
    
  }
  
  /**
   * Draws one table starting at vertical position vpos in inches. It adds a title line, a gray
   * header frame, an outer frame count rows tall, rule frames for two columns, and the matching
   * treatments whose index falls in [first, last). Returns the y just below the last row drawn,
   * which print uses for the Total line and the next table's top.
   */
  private PFInchUnit addTable(Plan curplan,PFPage page,double vpos,String title,String phase,int first,int last, int count)
  {
    PFInchUnit c0=new PFInchUnit(0.0);
    PFInchUnit c0w=new PFInchUnit(TREATMENT);
    PFInchUnit c1=new PFInchUnit(TREATMENT);
    PFInchUnit c1w=new PFInchUnit(PROGNOSIS);
    PFInchUnit c2=new PFInchUnit(4.8);
    PFInchUnit c2w=new PFInchUnit(1.3);
    PFInchUnit c3=new PFInchUnit(6.1);
    PFInchUnit c3w=new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(6.1).getUnits());
    
    // The title spans the full printable width, in bold at 12 points.
    PFParagraph phasetitle=getParagraph(title,0.0,vpos,page.getPrintableAreaSize().getWidth().getUnits(),true);
    page.add(phasetitle);
    // This th is the title's own text height, apart from the field of the same name. voff, a
    // twelfth of it, insets text from the frame edges.
    PFUnit th=phasetitle.getTextHeight();
    PFUnit voff=th.divide(12.0);
    
    PFInchUnit hpos=new PFInchUnit(0.0);
    
    PFFrame plantable=new PFFrame();
    PFFrame titleframe=new PFFrame();
    
    page.add(plantable);
    
    hpos=(PFInchUnit)hpos.add(voff);
    
    // The header texts are added to titleframe rather than to the page, each at y voff.
    PFParagraph tabletitle0=getParagraph("Planned Treatment",(PFInchUnit)c0.add(0.05),hpos,c0w,true);
    titleframe.add(tabletitle0);
    PFParagraph tabletitle1=getParagraph("Prognosis",c1,hpos,c1w,true);
    tabletitle1.setHorizontalAlignment(2);
    titleframe.add(tabletitle1);
    PFParagraph tabletitle2=getParagraph("Estimate",c2,hpos,(PFInchUnit)c2w.substract(0.05),true);
    tabletitle2.setHorizontalAlignment(1);
    titleframe.add(tabletitle2);
    // The last column is headed Scheduled for a single plan and Phase for alternative plans.
    PFParagraph tabletitle3=getParagraph((m_Plan != null) ? "Scheduled" : "Phase",c3,hpos,(PFInchUnit)c3w.substract(0.05),true);
    tabletitle3.setHorizontalAlignment(1);
    titleframe.add(tabletitle3);
                    
    hpos=(PFInchUnit)hpos.substract(voff);
    		
    int k=1;
    k = count;
    // The outer frame is count rows high, the header row included: count 10 with th 0.2 gives 2
    // inches.
    PFInchUnit tableheight=new PFInchUnit(k+0.0);
tableheight=(PFInchUnit)tableheight.multiply(th);
    hpos=new PFInchUnit(vpos+.25); // 0.25 for text offset
    
    plantable.setSize(new PFSize(page.getPrintableAreaSize().getWidth(),tableheight));
    plantable.setPosition(new PFPoint(new PFInchUnit(0.0),hpos));
    plantable.setLineColor(Color.BLACK);
    
    titleframe.setSize(new PFSize(page.getPrintableAreaSize().getWidth(),th));
    titleframe.setPosition(new PFPoint(new PFInchUnit(0.0),hpos));
    titleframe.setLineColor(Color.BLACK);
    titleframe.setFillColor(Color.LIGHT_GRAY);
          
    // Only the Prognosis and Estimate columns get frames; their borders draw the column rules down
    // the full table height.
    PFFrame columnframe1=new PFFrame();
    columnframe1.setSize(new PFSize(c1w,tableheight));
    columnframe1.setPosition(new PFPoint(c1,hpos));
    
    PFFrame columnframe2=new PFFrame();
    columnframe2.setSize(new PFSize(c2w,tableheight));
    columnframe2.setPosition(new PFPoint(c2,hpos));
    
    page.add(titleframe);
    page.add(columnframe1);
    page.add(columnframe2);
    
    // The first row begins one row plus voff below the table top, under the header; the first
    // column's text is indented 0.05 inches.
    hpos=(PFInchUnit)hpos.add(th).add(voff);
    c0=(PFInchUnit)c0.add(0.05);
    PFInchUnit offset=null;
    
    k = 0;
    LinkedList<Treatment> treats;
    // A single plan supplies all its treatments, filtered by phase below. An alternative plan
    // supplies every option's treatments in option order, all of them printed.
    if(m_Plan != null){
    	treats = m_Plan.m_Treatments;
    }else{
    	treats = new LinkedList<Treatment>();
    	for(Option o:curplan.m_Options) treats.addAll(o.m_Treatments);
    }
    for(Treatment t:treats)    	
    {
    	
    	boolean pass = false;
    	if(m_Plan != null){
    		String tphase=t.getParentPhase(m_Plan.m_Treatments);
          
          // Phase "I" also accepts a null, blank or "I" parent phase; any other phase needs an
          // exact match.
          if((phase.equals("I")&&((tphase==null)||(tphase.trim().length()<1)||(tphase.equals("I"))))||
          ((tphase!=null)&&(tphase.equals(phase))))
          {
        	  pass = true;
          }
    	}else{
    		pass = true;
    	}
    	
    	if(pass){
    		// k counts every matching treatment, printed or not, so each slice skips the rows that
    		// earlier slices drew.
    		if((first<=k)&&(k<last))    
  	      {
  	    	
  	        // Indent is 0.2 inches per level, taken off the first column's width. A level-2 row
  	        // starts 0.4 inches in and is 3.9 − 0.4 = 3.5 inches wide.
  	        offset=new PFInchUnit((t.m_Level)*0.2);
  	        String tn;
  	        // Uses m_PrettyPrint when it is set; otherwise the name, plus the selection in
  	        // parentheses when the selection is not empty.
  	        if (t.m_PrettyPrint==null){
      	      tn=t.getName();
      	        if(!t.getSelection().isEmpty()) tn+=" ("+t.getSelection().asString()+")";
  	        }else{
  	        	
  	        	tn= new String(t.m_PrettyPrint);
  	        	
  	        }
  	      
  	        
  	        PFParagraph optiontitle=getParagraph(tn,(PFInchUnit)c0.add(offset),hpos,(PFInchUnit)c0w.substract(offset),false);
  	        optiontitle.setWidth((PFInchUnit)c0w.substract(offset));
  	        // Each row paragraph is given a fixed height of th, one row pitch.
  	        optiontitle.setHeight(th);
  	        page.add(optiontitle);
  	          
  	        // Blank prognosis and estimate cells are left empty.
  	        if((t.getPrognosis()!=null)&&(t.getPrognosis().trim().length()>0))
  	        {
  	          optiontitle=getParagraph(t.getPrognosis(),c1,hpos,c1w,false);
  	          optiontitle.setHorizontalAlignment(2);
  	          page.add(optiontitle);
  	        }
  	          
  	        if((t.getCostEstimate()!=null)&&(t.getCostEstimate().trim().length()>0))
  	        {
  	          optiontitle=getParagraph(t.getCostEstimate(),c2,hpos,(PFInchUnit)c2w.substract(0.05),false);
  	          optiontitle.setHorizontalAlignment(1);
  	          page.add(optiontitle);
  	        }
  	          
  	        if(m_Plan != null){
  	        	String visit=null;
  	        	// Scans every visit, matching each visit treatment's m_OldID against this
  	        	// treatment's ID. The break leaves only the inner loop, so when several visits
  	        	// hold the treatment, the last one's completion text wins.
  	        	for(Visit v:m_Visits)
  	        	{
  	        		for(Treatment vt:v.getTreatments())
  	        		{
  	        			if(vt.m_OldID==t.getID())
  	        			{
  	        				visit=v.m_CompletionS;
  	        				break;
  	        			}
  	        		}
  	        	}
  	        	if((visit!=null)&&(visit.trim().length()>0))
  	        	{
  	        		optiontitle=getParagraph(visit,c3,hpos,(PFInchUnit)c3w.substract(0.05),false);
  	        		optiontitle.setHorizontalAlignment(1);
  	        		page.add(optiontitle);
  	        	}
  	        }else{
  	        	//print phases for alternative plan
  	        	if((t.m_Phase!=null)&&(t.m_Phase.trim().length()>0))
    	          {
    	          	optiontitle=getParagraph(t.m_Phase,c3,hpos,(PFInchUnit)c3w.substract(0.05),false);
    	            optiontitle.setHorizontalAlignment(1);
    	            page.add(optiontitle);
    	          }
  	        }
  	          
  	        // hpos only advances for rows actually drawn, so the return value tracks the bottom of
  	        // this slice.
  	        hpos=(PFInchUnit)hpos.add(th);
  	      } //If this treatment in row range
    	      k++;
    	}
    	
    }
    
     return(hpos);
  }
  
  /**
   * Single-plan printout with fixed phases 1 to 3, the odontogram always drawn, and addTable2
   * tables whose last column is each treatment's completion text. m_Plan must be set.
   */
  public void print2()
  {
    PFDocument document=new PFDocument();
    PFPage page=document.getPrinterPage();
    
    PFPageFormat pageFormat=page.getPageFormat();
    PFSize ps=pageFormat.getPageSize();
    pageFormat.setTopMargin(new PFInchUnit(0.5));
    pageFormat.setBottomMargin(new PFInchUnit(0.0));
    pageFormat.setLeftMargin(new PFInchUnit(0.5));
    pageFormat.setRightMargin(new PFInchUnit(0.5));
    page.setPageFormat(pageFormat);
    
    // The page title uses the plan's own name, not the plan record's title.
    RomexisHeader.setRomexisHeader(page, "Treatment Plan ("+m_Plan.getName()+")",true);
    RomexisHeader.setRomexisFooter(page);
    
    // Add header table
    PFParagraph paragraph_created = getParagraph( "Created:", 0.0, 0.0, 5.0, false);
    page.add(paragraph_created);
    
    th = paragraph_created.getTextHeight();
    th.divide(12.0);
    
    PFParagraph paragraph_approved = getParagraph( "Approved:", 0.0, th.getUnits(), 5.0, false);
    PFParagraph paragraph_patient = getParagraph( "Patient:", 0.0, th.multiply(2.0).getUnits(), 5.0, false);
    page.add(paragraph_approved);
    page.add(paragraph_patient);
    
    String created = "-";
    if( (m_ThePlan != null) && (m_ThePlan.getUpdatedBy() != 0) ){
    created = RxTimeTools.formatDate(m_ThePlan.getUpdatedDate()) + ", " + m_DR.getDentalNotesMgr().getName(m_ThePlan.getUpdatedBy());
    }
    
    PFParagraph paragraph_created_t = getParagraph( created, 0.8, 0.0, 5.0, true);
    String approved = "-";
    //approved
    if(m_ThePlan.getStatus() == 1){
    	approved = "-";
    }    
    PFParagraph paragraph_approved_t = getParagraph(m_Approver, 0.8, th.getUnits(), 5.0, true);
    
    String patient;
    patient = m_DR.getDentalNotesMgr().getName(m_ThePlan.getPatientID());
    PFParagraph paragraph_patient_t = getParagraph( patient, 0.8, th.multiply(2.0).getUnits(), 5.0, true);
    
    page.add(paragraph_created_t);
    page.add(paragraph_approved_t);
    page.add(paragraph_patient_t);
    
    double ppos=4.25;
    
    addOdontogram(m_DR,page, new PFInchUnit(1.05),th);
    
                    
    int pageno=1;
    
    PFInchUnit c0=new PFInchUnit(0.0);
    PFInchUnit c0w=new PFInchUnit(TREATMENT);
    PFInchUnit c1=new PFInchUnit(TREATMENT);
    PFInchUnit c1w=new PFInchUnit(PROGNOSIS);
    PFInchUnit c2=new PFInchUnit(4.8);
    PFInchUnit c2w=new PFInchUnit(1.3);
    PFInchUnit c3=new PFInchUnit(6.1);
    PFInchUnit c3w=new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(6.1).getUnits());
    
    // The overall estimate is blanked during the loop and restored after it, as in print.
    String old_plan_ce = m_Plan.getCostEstimate();
    m_Plan.setCostEstimate("");
    for(int phaseno=1;phaseno<4;phaseno++)
    {
      m_Plan.m_Options.size();
      String phase=Node.intToPhase(phaseno,m_Plan.m_PlanType);
      
      // k counts rows with the same phase rule addTable2 applies; the two must agree for the frame
      // height and the split to match the rows drawn.
      int k=0;
      boolean hadsome=false;
      for(Treatment t:m_Plan.m_Treatments)
      {
        LinkedList<Treatment> c=TreatmentPlanDataModel.getTreatmentChildren(t,m_Plan.m_Treatments,1);
        String phase1=t.getParentPhase(m_Plan.m_Treatments);
        
        if(phaseno==1)
        {
          if((phase1==null)||
          (phase1.trim().length()<1)||
          (phase1.equals(Node.intToPhase(phaseno,m_Plan.m_PlanType))))
          {
            k++;
            hadsome=true;
          }
        }
        else
        {
          if((phase1!=null)&&(phase1.equals(Node.intToPhase(phaseno,m_Plan.m_PlanType))))
          {
            k++;
            hadsome=true;
          }
        }
      }
      if (k==0)
        continue;
      // phaseshort keeps the phase code for filtering, while phase is reused as the printed title.
      String phaseshort=phase;
      phase=Node.intToPhaseTitle(phaseno,m_Plan.m_IsShort,m_Plan.m_PlanType);
      
      // Same reserve-of-7-rows count as in print.
      PFInchUnit remains=(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(ppos);
      int rowsleft=(int)(remains.getUnits()/th.getUnits());
      rowsleft-=7;
      
      PFInchUnit hpos = null;
      
      // Split the table over several pages when the rows don't fit
      if(rowsleft<(k+2))
      {
        int currow=0;
        
        while(true)
        {
          if(rowsleft>0)
          {
            // Same half-open slicing as in print: rows currow to last − 1, with last capped at k
            // and count including the header row.
            int last=currow+rowsleft-1;
            
            int count=last-currow+1;
            if((last)>=k)
            {
              last=k;
              count=last-currow+1;
            }
            
            hpos=addTable2(page,ppos,phase,phaseshort,currow,last,count);
            ppos=hpos.getUnits()+1.0;
            currow=(last);
            
            remains=(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(ppos);
            rowsleft=(int)(remains.getUnits()/th.getUnits());
            rowsleft-=7;
            // Stays on this page only when the slice reached row k − 1 and more than 3 rows
            // remain; otherwise a new page follows.
            if(rowsleft>3)
              if(currow>=(k-1)) break;
          }
          
          if(hpos!=null)
          {
            PFParagraph t1=getParagraph("Continued...",c3,hpos,(PFInchUnit)c3w.substract(0.05),true);
            t1.setHorizontalAlignment(1);
            page.add(t1);
          }
          PFParagraph t2=getParagraph("Page "+pageno,c3,(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th.multiply(4.0)),(PFInchUnit)c3w.substract(0.05),false);
          t2.setHorizontalAlignment(1);
          page.add(t2);
          
          // Closes the page and starts a new one with the same margins, from the top.
          document.addPage(page);
          page=document.getPrinterPage();
          pageFormat=page.getPageFormat();
          ps=pageFormat.getPageSize();
          pageFormat.setTopMargin(new PFInchUnit(0.5));
          pageFormat.setBottomMargin(new PFInchUnit(0.0));
          pageFormat.setLeftMargin(new PFInchUnit(0.5));
          pageFormat.setRightMargin(new PFInchUnit(0.5));
          page.setPageFormat(pageFormat);
          
          remains=(PFInchUnit)page.getPrintableAreaSize().getHeight();
          rowsleft=(int)(remains.getUnits()/th.getUnits());
          rowsleft-=7;
          ppos=0.0;
          
          pageno++;
          if(!(((currow)<(k+2)))) break;
        }
      }
      else
      {
        hpos=addTable2(page,ppos,phase,phaseshort,0,k,k+1);
        ppos=hpos.getUnits()+1.0;
      }
      
      
      PFParagraph t1=getParagraph("Total:",c1,hpos,c1w,true);
      t1.setHorizontalAlignment(1);
      page.add(t1);
      
      // The phase's estimate is printed beside Total only when it is not blank.
      if((m_Plan.getCostEstimate(Node.intToPhase(phaseno,m_Plan.m_PlanType))!=null)&&(m_Plan.getCostEstimate(Node.intToPhase(phaseno,m_Plan.m_PlanType)).trim().length()>0))
      {
        t1=getParagraph(m_Plan.getCostEstimate(Node.intToPhase(phaseno,m_Plan.m_PlanType)),c2,hpos,(PFInchUnit)c2w.substract(0.05),true);
        t1.setHorizontalAlignment(1);
        page.add(t1);
      }
      
      hpos=(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th).substract(5.0);
      PFInchUnit vpos=(PFInchUnit)page.getPrintableAreaSize().getWidth().substract(5.0);
      PFParagraph t2=getParagraph("Page "+pageno,c3,(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th.multiply(4.0)),(PFInchUnit)c3w.substract(0.05),false);
      t2.setHorizontalAlignment(1);
      page.add(t2);
        
    }
    
    m_Plan.setCostEstimate(old_plan_ce);
    
    document.addPage(page);
    document.setDocumentName(m_Plan.getName());
   
    document.showPageDialog(false);
    document.showPrintDialog(true);
    document.printPreview(m_Parent);
  }
  
  
  
    
  /**
   * Same layout as addTable, always for m_Plan. Its last column is headed Est. Completion and
   * filled from each treatment's m_CompletionS. Returns the y just below the last row drawn.
   */
  private PFInchUnit addTable2(PFPage page,double vpos,String title,String phase,int first,int last, int count)
  {
    PFInchUnit c0=new PFInchUnit(0.0);
    PFInchUnit c0w=new PFInchUnit(TREATMENT);
    PFInchUnit c1=new PFInchUnit(TREATMENT);
    PFInchUnit c1w=new PFInchUnit(PROGNOSIS);
    PFInchUnit c2=new PFInchUnit(4.8);
    PFInchUnit c2w=new PFInchUnit(1.3);
    PFInchUnit c3=new PFInchUnit(6.1);
    PFInchUnit c3w=new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(6.1).getUnits());
    
    PFParagraph phasetitle=getParagraph(title,0.0,vpos,page.getPrintableAreaSize().getWidth().getUnits(),true);
    page.add(phasetitle);
    PFUnit th=phasetitle.getTextHeight();
    PFUnit voff=th.divide(12.0);
    
    PFInchUnit hpos=new PFInchUnit(0.0);
    
    PFFrame plantable=new PFFrame();
    PFFrame titleframe=new PFFrame();
    
    page.add(plantable);
    
    hpos=(PFInchUnit)hpos.add(voff);
    
		PFParagraph tabletitle0=getParagraph("Planned Treatment",(PFInchUnit)c0.add(0.05),hpos,c0w,true);
    titleframe.add(tabletitle0);
    PFParagraph tabletitle1=getParagraph("Prognosis",c1,hpos,c1w,true);
    tabletitle1.setHorizontalAlignment(2);
    titleframe.add(tabletitle1);
    PFParagraph tabletitle2=getParagraph("Estimate",c2,hpos,(PFInchUnit)c2w.substract(0.05),true);
    tabletitle2.setHorizontalAlignment(1);
    titleframe.add(tabletitle2);
    PFParagraph tabletitle3=getParagraph("Est. Completion",c3,hpos,(PFInchUnit)c3w.substract(0.05),true);
    tabletitle3.setHorizontalAlignment(1);
    titleframe.add(tabletitle3);
                    
    hpos=(PFInchUnit)hpos.substract(voff);
    m_Plan.m_Options.size();
    		
    int k=1;
    k = count;
    PFInchUnit tableheight=new PFInchUnit(k+0.0);
tableheight=(PFInchUnit)tableheight.multiply(th);
    // The frames start 0.25 inches below the title's top, as in addTable.
    hpos=new PFInchUnit(vpos+.25); // 0.25 for text offset
    
    plantable.setSize(new PFSize(page.getPrintableAreaSize().getWidth(),tableheight));
    plantable.setPosition(new PFPoint(new PFInchUnit(0.0),hpos));
    plantable.setLineColor(Color.BLACK);
    
    titleframe.setSize(new PFSize(page.getPrintableAreaSize().getWidth(),th));
    titleframe.setPosition(new PFPoint(new PFInchUnit(0.0),hpos));
    titleframe.setLineColor(Color.BLACK);
    titleframe.setFillColor(Color.LIGHT_GRAY);
          
    
    
    PFFrame columnframe1=new PFFrame();
    columnframe1.setSize(new PFSize(c1w,tableheight));
    columnframe1.setPosition(new PFPoint(c1,hpos));
    
    PFFrame columnframe2=new PFFrame();
    columnframe2.setSize(new PFSize(c2w,tableheight));
    columnframe2.setPosition(new PFPoint(c2,hpos));
    
    page.add(titleframe);
    page.add(columnframe1);
    page.add(columnframe2);
    
    // The first row goes one row plus voff below the frame top.
    hpos=(PFInchUnit)hpos.add(th).add(voff);
    c0=(PFInchUnit)c0.add(0.05);
    PFInchUnit offset=null;
    
    k = 0;
    for(Treatment t:m_Plan.m_Treatments)
    {
      String tphase=t.getParentPhase(t);
      
      // Phase "I" also takes a null, blank or "I" parent phase; other phases need an exact match.
      if((phase.equals("I")&&((tphase==null)||(tphase.trim().length()<1)||(tphase.equals("I"))))||
      ((tphase!=null)&&(tphase.equals(phase))))
      {
        // Half-open range: only rows first to last − 1 are drawn, but k counts every match.
        if((first<=k)&&(k<last))    
        {
        	
          offset=new PFInchUnit((t.m_Level)*0.2);
          String tn = t.getName();
          if(!t.getSelection().isEmpty()){
        	  tn += " ("+t.getSelection().asString()+")";
          }
          
          PFParagraph optiontitle=getParagraph(tn,(PFInchUnit)c0.add(offset),hpos,(PFInchUnit)c0w.substract(offset),false);
          optiontitle.setWidth((PFInchUnit)c0w.substract(offset));
          optiontitle.setHeight(th);
          page.add(optiontitle);
          
          if((t.getPrognosis()!=null)&&(t.getPrognosis().trim().length()>0))
          {
            optiontitle=getParagraph(t.getPrognosis(),c1,hpos,c1w,false);
            optiontitle.setHorizontalAlignment(2);
            page.add(optiontitle);
          }
          
          if((t.getCostEstimate()!=null)&&(t.getCostEstimate().trim().length()>0))
          {
            optiontitle=getParagraph(t.getCostEstimate(),c2,hpos,(PFInchUnit)c2w.substract(0.05),false);
            optiontitle.setHorizontalAlignment(1);
            page.add(optiontitle);
          }
          
          // A blank completion text leaves the cell empty.
          if((t.m_CompletionS!=null)&&(t.m_CompletionS.trim().length()>0))
          {
            optiontitle=getParagraph(t.m_CompletionS,c3,hpos,(PFInchUnit)c3w.substract(0.05),false);
            optiontitle.setHorizontalAlignment(1);
            page.add(optiontitle);
          }
          
          hpos=(PFInchUnit)hpos.add(th);
        }
        k++;
      }
    }
    
     return(hpos);
  }
  
  /**
   * Inch values as doubles, set in 12-point type.
   */
  public static PFParagraph getParagraph(String t,double hpos,double vpos,double w,boolean bold)
  {
  	PFParagraph p=getParagraph(t,new PFInchUnit(hpos),new PFInchUnit(vpos),new PFInchUnit(w),bold,12);
  	return(p);
  }
  
  /**
   * Unit values, set in 10-point type.
   */
  public static PFParagraph getParagraph(String t,PFInchUnit hpos,PFInchUnit vpos,PFInchUnit w,boolean bold)
  {
  	return(getParagraph(t,hpos,vpos,w,bold,10));
  }
  
  public static PFParagraph getParagraph(String t,PFInchUnit hpos,PFInchUnit vpos,PFInchUnit w,boolean bold,int fsize)
  {
  	// Null or empty text becomes a single space, because AttributedString.addAttribute throws
  	// IllegalArgumentException for an empty 0..0 range.
  	if((t==null)||(t.length()<1)) t=new String(" ");
  	
    PFParagraph p=new PFParagraph();
    AttributedString as=new AttributedString(t);
    // One font covers the whole text, bold or plain as asked.
    as.addAttribute(TextAttribute.FONT,new Font("sans serif",bold ? Font.BOLD : Font.PLAIN,fsize),0,t.length());
    PFMacro m=new PFMacro();
    p.setText(PFMacro.expandMacro(as));
    p.setPosition(new PFPoint(hpos,vpos));
    // Only position and width are set; callers set the height where a row needs it.
    p.setWidth(w);
    return(p);
  }
  
  /**
   * Places the tooth graphics panel as a 5 × 2.86 inch image, centred horizontally at vpos, and
   * frames it. Adds a gray title bar one th high just above it showing today's date, and writes
   * the Patient's Right and Patient's Left labels in the margins at mid-height. Returns th plus
   * 2.86.
   */
  public static PFUnit addOdontogram(DentalRecord m_DR, PFPage page,PFUnit vpos,PFUnit th)
  {
    PFUnit voff=th.divide(12.0);
    
    PFVisualComponent odonto=new PFVisualComponent();
    odonto.setComponent(m_DR.getToothGraphicsPanel());
    odonto.setSize(new PFSize(new PFInchUnit(5.0),new PFInchUnit(2.86)));
    // Centred: x = (printable width − 5) / 2, so a 7.5-inch width gives 1.25.
    odonto.setPosition(new PFPoint(page.getPrintableAreaSize().getWidth().substract(5.0).divide(2.0),vpos));
    page.add(odonto);
    
    PFFrame odontoframe=new PFFrame();
    odontoframe.setSize(odonto.getSize());
    odontoframe.setPosition(odonto.getPosition());
    odontoframe.setLineColor(Color.BLACK);
    page.add(odontoframe);
    
    PFFrame odontotitleframe=new PFFrame();
    PFSize otfs=new PFSize(odonto.getSize().getWidth(),odonto.getSize().getHeight());
    otfs.setHeight(th);
    odontotitleframe.setSize(otfs);
    PFPoint otp=new PFPoint(odonto.getPosition().getX(),odonto.getPosition().getY());
    // The title bar is moved up by th, so it sits directly on top of the image frame.
    otp.translate(new PFInchUnit(0.0),(new PFInchUnit(0.0)).substract(th));
    odontotitleframe.setPosition(otp);
    odontotitleframe.setFillColor(Color.LIGHT_GRAY);
    page.add(odontotitleframe);
    String ot="Odontogram (status on "+RxTimeTools.formatDate(RxTimeTools.getDateInt())+")";
    // The title text goes inside the bar, 0.05 inches in and voff down.
    PFParagraph odontotitle=getParagraph(ot,new PFInchUnit(0.05),(PFInchUnit)voff,(PFInchUnit)otfs.getWidth(),true);
    odontotitleframe.add(odontotitle);
    
    // Each side label is as wide as one margin beside the image, (7.5 − 5) / 2 = 1.25 inches on a
    // 7.5-inch width. Its y is the image's mid-height minus th.
    PFSize oyrs=new PFSize(page.getPrintableAreaSize().getWidth().substract(odonto.getSize().getWidth()).divide(2.0),odonto.getSize().getHeight());
    PFPoint oyrp=new PFPoint(new PFInchUnit(0.0),odonto.getPosition().getY().add(odonto.getSize().getHeight().divide(2.0)).substract(th));
    
    PFParagraph oyr=getParagraph("Patient's Right",new PFInchUnit(0.0),(PFInchUnit)oyrp.getY(),(PFInchUnit)oyrs.getWidth(),false);
    oyr.setHorizontalAlignment(2);
    page.add(oyr);
    PFSize oyls=new PFSize(oyrs.getWidth(),oyrs.getHeight());
    // The left label starts at the image's right edge, mirroring the right label in the left
    // margin.
    PFPoint oylp=new PFPoint(odonto.getPosition().getX().add(odonto.getSize().getWidth()),oyrp.getY());
    
    PFParagraph oyl=getParagraph("Patient's Left",(PFInchUnit)oylp.getX(),(PFInchUnit)oylp.getY(),(PFInchUnit)oyls.getWidth(),false);
    oyl.setHorizontalAlignment(2);
    page.add(oyl);
    
    return(th.add(2.86));
  }
  
  /**
   * Builds a page header frame 1 inch tall that fills the width. It holds a logo fetched from the
   * proxy as logo.png, a bundled logo image, and the given text in 18-point bold; text must not be
   * null.
   */
  public static void setRomexisHeader(IBaseProxy proxy, PFPage page, String text)
  {
      PFFrame rectangle=new PFFrame();
      rectangle.setLineColor(Color.WHITE);
      
      PFImage clientlogo=new PFImage();
      // Any exception while fetching or decoding the proxy logo is swallowed, so only that logo is
      // dropped and the rest of the header is still built.
      try
      {
          byte[] iv=proxy.getSysFile("logo.png");
          if(iv!=null)
          {
              Image img=Toolkit.getDefaultToolkit().createImage(iv);
              if(img!=null)
              {
                  Canvas webbu=new Canvas();
                  
                  // Wait until the logo is loaded so its size is known
                  MediaTracker mt=new MediaTracker(webbu);
                  mt.addImage(img,0);
                  try
                  {
                      mt.waitForID(0);
                  }
                  catch (InterruptedException ex)
                  {
                  }
                  
                  clientlogo.setImage(img);
                  // Scales the logo to 1.715 inches wide, keeping its aspect ratio: a 400 × 200
                  // pixel image gets 1.715 / 400 × 200 = 0.8575 inches of height.
                  double height=(1.715)/(double)(img.getWidth(webbu))*(double)(img.getHeight(webbu));
                  clientlogo.setSize(new PFSize(new PFInchUnit(1.715),new PFInchUnit(height)));
                  clientlogo.setVerticalSticky(2);
                  clientlogo.setHorizontalSticky(0);
                  rectangle.add(clientlogo);
              }
              else
              {
                  // A failed decode or a missing file is only written to standard output.
                  System.out.println("Print:getHeader:logo.png invalid file");
              }
          }
          else
          {
              System.out.println("Print:getHeader:logo.png missing from sconfig");
          }
      }
      catch (Exception ex)
      {
      }
      
      PFImage pmlogo=new PFImage();
      // The bundled logo is loaded by URL from resources beside ResDR, at a fixed 1.427 × 0.634
      // inches.
      pmlogo.setURL(ResDR.class.getResource("planmeca_logo.png").toString());
      pmlogo.setSize(new PFSize(new PFInchUnit(1.427),new PFInchUnit(0.634)));
      pmlogo.setVerticalSticky(2);
      pmlogo.setHorizontalSticky(1);
      rectangle.add(pmlogo);

      PFParagraph paragraph1 = new PFParagraph();
      rectangle.add(paragraph1);
      rectangle.setHeight(new PFInchUnit(1.0));
      rectangle.setHorizontalFill(true);

      AttributedString as=new AttributedString(text);
      as.addAttribute(TextAttribute.FONT,new Font("sans serif",Font.BOLD,18),0,text.length());
      PFMacro m=new PFMacro();
      paragraph1.setText(m.expandMacro(as));
      paragraph1.setHorizontalAlignment(2);
      // The title paragraph spans the printable width at 0.333 inches tall.
      paragraph1.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), new PFInchUnit(0.333)));
      paragraph1.setHorizontalSticky(2);
      paragraph1.setVerticalSticky(2);

      // The frame replaces the page's header.
      page.setHeader(rectangle);
  }
  
}
