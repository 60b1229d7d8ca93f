/*
 * Builds a white help popup: a title row with an enlarged, coloured title and a help icon pushed
 * to the right, a blank spacer line, then an indented column of text lines. add(String) puts each
 * line into that column as an HTML label, and show(Component) places the popup against the
 * bottom-right of a visible component.
 */
package sytavio.txplan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import sytavio.res.ResDR;

public class HelpPopup extends JPopupMenu {
  String m_Title;
  ImageIcon m_HelpIcon = ResDR.loadIcon("i_help_small.png");
  JPanel m_TextPanel;
  public HelpPopup(HelpText ht) {
    // Delegates first so the text panel exists before the lines go through add.
    this(ht.m_Title);
    for(String s : ht.m_Help) 
      add(s);
  }
  public HelpPopup(String title) {
     super(title);
     m_Title = title;
     setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
     setBackground(Color.WHITE);
     JLabel m_TitleLabel;
     m_TitleLabel = new JLabel(m_Title);
     Font f = m_TitleLabel.getFont();
     float fs = f.getSize();
     m_TitleLabel.setFont(f.deriveFont((float) (fs*1.5)));
     m_TitleLabel.setForeground(new Color(55, 100, 130));
     m_TitleLabel.setAlignmentX(2.0F);
     m_TitleLabel.setOpaque(false);
     JPanel tpanel = new JPanel();
     tpanel.setOpaque(false);
     tpanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
     tpanel.setBackground(Color.WHITE);
     tpanel.setLayout(new BoxLayout(tpanel, BoxLayout.X_AXIS));
     tpanel.add(m_TitleLabel);
     tpanel.add(Box.createRigidArea(new Dimension(10, 0)));
     tpanel.add(Box.createHorizontalGlue());
     JLabel iconl = new JLabel(m_HelpIcon);
     iconl.setOpaque(false);
     iconl.setAlignmentX(2.0F);
     tpanel.add(iconl);
     add(tpanel);
     add(new JLabel(" "));

     JPanel textident = new JPanel(new BorderLayout());
     textident.setOpaque(false);
     textident.setBackground(Color.WHITE);
     textident.setAlignmentX(JPanel.LEFT_ALIGNMENT);
     textident.add(new JLabel("  "), BorderLayout.WEST);
     
     m_TextPanel = new JPanel();
     m_TextPanel.setOpaque(false);
     m_TextPanel.setBackground(Color.WHITE);
     m_TextPanel.setLayout(new BoxLayout(m_TextPanel, BoxLayout.Y_AXIS));
     m_TextPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
     textident.add(m_TextPanel, BorderLayout.CENTER);
     add(textident);
  }
  @Override
  public JMenuItem add(String txt) {
    // The "<html>" prefix lets lines carry HTML markup. The returned JMenuItem is not placed in
    // the popup; the text shows only as the label.
    JLabel l = new JLabel("<html>"+txt, JLabel.LEFT);
    l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
    m_TextPanel.add(l);
    return new JMenuItem(txt);
  }
  @Override
  public Insets getInsets() {
    Insets si = super.getInsets();
    // Adds 10 pixels of padding on every side.
    return new Insets(si.top+10, si.left+10, si.bottom+10, si.right+10);
  }
  /**
   * We don't want to show up if component is actually not on the screen
   */
  public boolean show(Component pl) {
    if(pl.isShowing()) {
      // Aligns the popup's right and bottom edges with the component's, moved 8 pixels left and 32
      // up. A 400×300 component and a 200×100 popup give x 192 and y 168.
      int y = pl.getHeight()-(int)getPreferredSize().getHeight() - 32;
      int x = pl.getWidth()-(int)getPreferredSize().getWidth() - 8;
      super.show(pl, x, y);
      return true;
    }
    return false;
  }
}
