/*
 * Represents one medical condition as a selectable leaf in the medical history tree. Each
 * visibility check, icon lookup and paint asks MedHistManager about the condition code: whether
 * the patient has it, whether it is an alert, and whether and when it needs review. paintNode
 * draws the selection highlight, then the title, then a right-aligned review-due label. paintNode
 * also stores the tree's selection state in the field that getNodeIcon reads, so the icon follows
 * the most recent paint. The category link only shifts where the review label is drawn.
 */
package sytavio.medicalhistory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import sytavio.menueditor.DragableTree;
import sytavio.res.ResDR;

import cyrerex.RomexisLookAndFeel;

public class MedicalHistoryItem extends MedicalHistoryNode
{
  /**
   * Loaded once for the class; getNodeIcon chooses among these four by selection state and by
   * whether the manager reports the condition as present.
   */
  private static Image      m_UnChecked          = ResDR.loadIcon("i_mdh_unchecked.gif").getImage();
  private static Image      m_Checked            = ResDR.loadIcon("i_mdh_checked.gif").getImage();
  private static Image      m_UnCheckedSelected  = ResDR.loadIcon("i_mdh_unchecked_selected.gif").getImage();
  private static Image      m_CheckedSelected    = ResDR.loadIcon("i_mdh_checked_selected.gif").getImage();
  private static final String m_ReviewRequiredText = ResDR.L_REVIEW_REQUIRED;

  /**
   * Flipped by toggle, but each paintNode call overwrites it with the tree's selection state.
   */
  private boolean           m_Selected;
  private int               m_ConditionCode;
  private String            m_FullTitle;
  private MedHistManager    m_HistoryMgr;
  /**
   * Created lazily from the first Graphics2D font painted, then shared by every item; later font
   * changes on the graphics do not affect it.
   */
  private static Font       m_BoldFont           = null;
  private String            m_ProbingLanguage    = "";
  private int               m_ReviewPeriod;
  private boolean           m_AutoAlert          = false;
  private boolean           m_ShowRelatedQuestions = true;
  private boolean           m_ShowMedication     = true;
  private boolean           m_ShowNotes          = true;
  private boolean           m_IsChiefConcern     = true;

  /**
   * Null when the short constructor is used or null is passed; paintNode then moves the review
   * label 17 px to the right.
   */
  private MedicalHistoryCategory m_Category      = null;
  
  /**
   * @return the showRelatedQuestions
   */
  public boolean showRelatedQuestions() {
    return m_ShowRelatedQuestions;
  }
  /**
   * @return the showMedication
   */
  public boolean showMedication() {
    return m_ShowMedication;
  }

  public boolean showNotes() {
    return m_ShowNotes;
  }


  public boolean isAutoAlert() {
    return m_AutoAlert;
  }
  
  public boolean isChiefConcern() {
    return m_IsChiefConcern;
  }


  public String getProbingLanguage()
  {
    return m_ProbingLanguage;
  }

  public void setReviewPeriod(int rp)
  {
    m_ReviewPeriod = rp;
  }

  public int getReviewPeriod()
  {
    return m_ReviewPeriod;
  }

  @Override
  public boolean isAlwaysVisible() {
    
    // Shown when the patient has the condition, it has never been reviewed, or its review period
    // says review is due now; a missing period counts as not due. Unlike the base node, children
    // are not consulted.
    boolean hasCondition = m_HistoryMgr.hasCondition(m_ConditionCode);
    boolean neverReviewed = m_HistoryMgr.isConditionNeverReviewed(m_ConditionCode);
    
    ReviewPeriod period = m_HistoryMgr.getReviewPeriod(m_ConditionCode);
    boolean reviewRequiredNow = false;
    if (period != null) {
      reviewRequiredNow = period.isReviewRequiredNow();
    }
    
    return hasCondition || neverReviewed || reviewRequiredNow;
  }
  
  public void toggle()
  {
    m_Selected = !m_Selected;
  }

  public int getConditionCode()
  {
    return m_ConditionCode;
  }

  public MedicalHistoryItem(MedHistManager mhmgr, String fulltitle, String title, int ccid, int rp, String pl )
  {
    super(title);
    m_ReviewPeriod    = rp;
    m_ProbingLanguage = pl;
    // A null full title falls back to the short title, so sorting and display by full title still
    // get text.
    m_FullTitle       = (fulltitle != null ? fulltitle : title);
    m_ConditionCode   = ccid;
    m_HistoryMgr      = mhmgr;
  }

  public MedicalHistoryItem(MedHistManager mhmgr, String fulltitle, String title, int ccid, int rp, String pl, boolean autoalert, boolean showrq, boolean showm, boolean shown, boolean isCC, MedicalHistoryCategory cat )
  {
    super(title);
    m_ReviewPeriod    = rp;
    m_ProbingLanguage = pl;
    m_FullTitle       = (fulltitle != null ? fulltitle : title);
    m_ConditionCode   = ccid;
    m_HistoryMgr      = mhmgr;
    m_AutoAlert = autoalert;
    m_ShowRelatedQuestions = showrq;
    m_ShowMedication = showm;
    m_ShowNotes = shown;
    m_IsChiefConcern = isCC;
    m_Category = cat;
  }

  public String getFullTitle()
  {
    return m_FullTitle;
  }

  @Override
  public boolean canBeSelected()
  {
    return true;
  }

  @Override
  public Image getNodeIcon()
  {
    boolean hasCondition = m_HistoryMgr.hasCondition(m_ConditionCode);
    if (m_Selected)
    {
      return (hasCondition ? m_CheckedSelected : m_UnCheckedSelected);
    }
    return (hasCondition ? m_Checked : m_UnChecked);
  }

  @Override
  public String getNodeText()
  {
    String s = super.getNodeText();
    // When review is required, the review-required label is appended after one space.
    boolean required = m_HistoryMgr.isReviewRequired(m_ConditionCode);
    if (required == true)
    {
      s = s + " " + m_ReviewRequiredText;
    }
    return s;
  }

  @Override
  public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle ir, Rectangle tr, int baseline, boolean selected)
  {
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
    // Stored so that a later getNodeIcon call matches what was just drawn.
    m_Selected = selected;
    if (selected)
    {
      g2.setColor(MedicalHistoryPanel.getSelectionColor());
      // The highlight has a fixed width of 1000 px and starts 4 px left of the icon, whatever the
      // text width.
      g2.fillRoundRect(ir.x - 4, tr.y - 1, 1000, tr.height, 8, 8);
      g2.setColor(Color.GRAY);
      g2.drawRoundRect(ir.x - 4, tr.y - 1, 1000, tr.height, 8, 8);
    }

    // The original font is restored before returning, so the bold font does not carry over to the
    // next node painted with the same Graphics2D.
    Font sf = g2.getFont();
    if (m_BoldFont == null)
    {
      m_BoldFont = g2.getFont().deriveFont(Font.BOLD);
    }

    g2.setColor(tree.getTextColor());
    // Alert takes precedence and gives red bold text; a present but non-alert condition gives bold
    // in the tree's text color.
    if( m_HistoryMgr.isAlertCondition( m_ConditionCode ) )
    {
      g2.setColor( Color.red ); // Change the color
      g2.setFont( m_BoldFont ); // Bold font
    }
    else if( m_HistoryMgr.hasCondition( m_ConditionCode ))
    {
      g2.setFont(m_BoldFont);
    }

    String txt = getNodeText();
    g2.drawString(txt, tr.x + 1 - 17, tr.y + baseline - 2);

    ReviewPeriod period = m_HistoryMgr.getReviewPeriod( m_ConditionCode );
    String s = getReviewText( period );
    int strw = g2.getFontMetrics().stringWidth(s);
    // Right-aligned so the label ends at tr.x + 255; for example, a 20 px wide label starts at
    // tr.x + 235, or tr.x + 252 when there is no category.
    int revx = tr.x + 255 - strw;
    if (m_Category == null) {
      revx += 17;
    }
    g2.drawString(s, revx, tr.y + baseline - 2);

    Image i = getNodeIcon();

    g2.setFont(sf);
    return true;
  }

  
  /**
   * Checks run in a fixed order: no period, review every visit, never reviewed, review never, due
   * now, then days left. For example, 3 days left gives "  <1", 5 days gives "  1", and 10 days
   * gives two spaces followed by the week count from MedHistTools.daysToWeeks.
   */
  private String getReviewText( ReviewPeriod period ) {
    if (period == null ) {
      return "E";
    }   
    
    if (period.getReviewAlways() ) {
      return "Every Visit";
    }
    
    // This comes before the review-never check, so a condition set never to be reviewed still
    // shows the review-now label until its first review.
    boolean neverReviewed = m_HistoryMgr.isConditionNeverReviewed(m_ConditionCode);
    if (neverReviewed) {
      return ResDR.L_REVIEW_NOW;
    }
    
    if (period.getReviewNever() ) {
      return "   -";
    }
    
    if (period.isReviewRequiredNow()) {
      return ResDR.L_REVIEW_NOW;
    }
    
    int daysLeft = period.daysToNextEvaluation();
    
    // Zero or negative days means the review is overdue.
    if (daysLeft <= 0) {
      return ResDR.L_REVIEW_NOW;
    }
    else if (daysLeft > 0 && daysLeft < 4) {
      return "  <1";
    }
    else if (daysLeft >= 4 && daysLeft < 7) {
      return "  1";
    }
    
    int weeks = MedHistTools.daysToWeeks(daysLeft);
    return "  " + weeks;
  }
  
}
