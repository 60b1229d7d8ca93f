/*
 * Keeps one group of perio toggle buttons for a single measurement kind in step with the model's
 * active perio record and tooth. Each button is stored with its location, value and a hide flag.
 * When the active tooth changes, or there is no active perio, visibility or enabled state and
 * labels are recomputed through the `PerioButtonInterface`; on every change the button states are
 * refreshed. Clicks are forwarded to the same interface and then trigger an immediate refresh.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;

class PerioButtonGroup
  implements ChangeListener
{
  private Mouth m_Model;
  private PerioKindType m_Kind;
  private ToothSiteType m_LastToothNo = ToothSiteType.NONE;
  private PerioButtonInterface m_PerioLocation;
  
  /**
   * Fixed 25x21 button that cannot take keyboard focus, so clicking it leaves focus where it was.
   */
  private JToggleButton newButton()
  {
    JToggleButton button = new JToggleButton();
    
    button.setFocusable(false);
    button.setMargin(new Insets(0, 0, 0, 0));
    Dimension sz = new Dimension(25, 21);
    button.setMinimumSize(sz);button.setPreferredSize(sz);
    sz = new Dimension(25, 21);button.setMaximumSize(sz);button.setSize(sz);
    return button;
  }
  
  /**
   * A null `loc` makes the button independent of location; `hide` chooses hiding rather than
   * disabling when the button does not apply.
   */
  public AbstractButton newButton(final PerioLocType loc, int value, boolean hide)
  {
    final AbstractButton button = newButton();
    final ButtonInfo bi = new ButtonInfo(button, this.m_Kind, loc, value, hide);
    this.m_Buttons.add(bi);
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        PerioLocType loc2 = loc;
        if (loc2 != null)
        {
          int q = Tooth.quadrantNumber(PerioButtonGroup.this.m_Model.getActivePerioTootNo());
          // The stored location is swapped for the active tooth's quadrant before it is passed on,
          // the same mapping `stateChanged` uses.
          loc2 = Perio.swapLoc(q, loc2);
        }
        PerioButtonGroup.this.m_PerioLocation.buttonClicked(PerioButtonGroup.this.m_Model, button, loc2, bi.m_Value);
        // Refreshes the group at once instead of waiting for a model change event.
        PerioButtonGroup.this.stateChanged(null);
      }
    });
    return button;
  }
  
  private LinkedList m_Buttons = new LinkedList();
  
  public PerioButtonGroup(Mouth model, PerioKindType kind, PerioButtonInterface perioAction)
  {
    this.m_PerioLocation = perioAction;
    this.m_Model = model;
    this.m_Kind = kind;
    this.m_Model.addPerioListener(this);
  }
  
  /**
   * Also called directly with null after a click. The first pass runs only on a tooth change or
   * when no perio is active. Quadrant 0 is used when no tooth is active. The per-button state pass
   * needs an active perio.
   */
  public void stateChanged(ChangeEvent ce)
  {
    Perio m = this.m_Model.getActivePerio();
    ToothSiteType toothno = this.m_Model.getActivePerioTootNo();
    int q = toothno == ToothSiteType.NONE ? 0 : Tooth.quadrantNumber(toothno);
    if ((m == null) || (toothno != this.m_LastToothNo))
    {
      this.m_LastToothNo = toothno;
      for (Iterator i = this.m_Buttons.listIterator(); i.hasNext();)
      {
        ButtonInfo bi = (ButtonInfo)i.next();
        
        PerioLocType loc = bi.m_Loc;
        if (loc != null)
        {
          loc = Perio.swapLoc(q, loc);
          if (bi.m_Hide) {
            bi.m_Button.setVisible((m != null) && (m.canHaveMeasurement(bi.m_Kind, loc)));
          } else {
            bi.m_Button.setEnabled((m != null) && (m.canHaveMeasurement(bi.m_Kind, loc)));
          }
        }
        else if (bi.m_Hide)
        {
          bi.m_Button.setVisible(m != null);
        }
        else
        {
          bi.m_Button.setEnabled(m != null);
        }
        this.m_PerioLocation.configureText(bi.m_Button, loc, bi.m_Value);
      }
      // These shared buttons on `PerioButtonsPanel` are enabled only while a perio record is
      // active.
      PerioButtonsPanel.clearer.setEnabled(m != null);
      PerioButtonsPanel.skipper.setEnabled(m != null);
    }
    if (m != null) {
      for (Iterator i = this.m_Buttons.listIterator(); i.hasNext();)
      {
        ButtonInfo bi = (ButtonInfo)i.next();
        PerioLocType loc = bi.m_Loc;
        if (loc != null) {
          loc = Perio.swapLoc(q, loc);
        }
        this.m_PerioLocation.configureState(this.m_Model, bi.m_Button, loc, bi.m_Value);
      }
    }
  }
  
  static class ButtonInfo
  {
    public AbstractButton m_Button;
    public PerioKindType m_Kind;
    public PerioLocType m_Loc;
    public int m_Value;
    public boolean m_Hide;
    
    public ButtonInfo(AbstractButton button, PerioKindType kind, PerioLocType loc, int value, boolean hide)
    {
      this.m_Button = button;
      this.m_Kind = kind;
      this.m_Loc = loc;
      this.m_Value = value;
      this.m_Hide = hide;
    }
  }
}
