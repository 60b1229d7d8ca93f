/*
 * Shows a help popup when the listened component becomes shown, and hides it when that component
 * is hidden. The popup is either passed in or built lazily from the help text on the first show.
 */
package sytavio.txplan;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class HelpShower implements ComponentListener  {
  HelpPopup m_Popup = null;
  Component m_Parent = null;
  HelpText m_HT = null;
  public HelpShower(HelpText ht) {
    m_HT = ht;
  }
  public HelpShower(HelpPopup hp) {
    m_Popup = hp;
  }
  public void show(Component c) {
    if(m_Popup == null)
      m_Popup = new HelpPopup(m_HT);
    m_Popup.show(c);
  }
  public void setParent(Component c) {
    m_Parent = c;
  }
  public Component getParent() {
    return m_Parent;
  }
  
  public void componentHidden(ComponentEvent e) {
    if(m_Popup != null)
      m_Popup.setVisible(false);
  }

  public void componentMoved(ComponentEvent e) {
    
  }

  public void componentResized(ComponentEvent e) {
    
  }

  public void componentShown(ComponentEvent e) {
    // Unregisters from the parent set through setParent, so later shows do not reopen the popup;
    // without a parent, the listener stays registered.
    show(e.getComponent());
    if(m_Parent != null)
      m_Parent.removeComponentListener(this);
  }
}
