/*
 * Restyles JOptionPane with its own message icons, a large title label above the message, padded
 * edges and a right-aligned button row. createMessageArea builds m_TitleLabel with a null m_Title,
 * because the dialog title is not known yet. installDefaults registers a MyPCListener that
 * finishes the job: on a property change seen once the pane sits in a JDialog and the label
 * exists, it copies the dialog's title into the label and replaces the dialog title with
 * RomexisLookAndFeel.getOptionPaneTitle(). If the dialog had no title, it uses a word chosen by
 * message type. Afterwards the listener removes itself, so m_Title and m_TitleLabel are the state
 * shared between building and that later event.
 */
package cyrerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

public class RomexisOptionPaneUI extends BasicOptionPaneUI {
	
	public static ComponentUI createUI(JComponent c) {
		return new RomexisOptionPaneUI();
	}
	
    
    class MyPCListener implements PropertyChangeListener 
    {    
        public MyPCListener() {}
        
        public void propertyChange(PropertyChangeEvent evt) 
        {
        	// Events that arrive before the pane is in a JDialog, or before the label is built, do
        	// nothing and leave the listener registered.
        	if (m_Title == null)
        	{
	       		if (optionPane.getTopLevelAncestor() instanceof JDialog &&
	       				m_TitleLabel != null)
	       		{
	       			
			        m_Title = ((JDialog)optionPane.getTopLevelAncestor()).getTitle();
			        String frameTitle = RomexisLookAndFeel.getOptionPaneTitle();
			        ((JDialog)optionPane.getTopLevelAncestor()).setTitle(frameTitle);
			        // A dialog with no title falls back to a word for the message type. Plain
			        // messages and unknown types both read "Information".
			        if (m_Title == null)
				        switch(optionPane.getMessageType())
				        {
				        	case JOptionPane.QUESTION_MESSAGE:
				        		m_Title = "Question";
				        		break;
				        	case JOptionPane.WARNING_MESSAGE:
				        		m_Title = "Warning";
				        		break;
				        	case JOptionPane.ERROR_MESSAGE:
				        		m_Title = "Error";
				        		break;
				        	case JOptionPane.INFORMATION_MESSAGE:
				        		m_Title = "Information";
				        		break;
				        	case JOptionPane.PLAIN_MESSAGE:
				        	default:
				        		m_Title = "Information";
				        }
			        
			        m_TitleLabel.setText(m_Title);
	
			        optionPane.removePropertyChangeListener(this);
       			}
        	}
        }
    }

	
	private static Image m_Disabled = ImageFactory.loadImage("button_unselected_disabled.png");
	
    private static final ImageIcon m_Error = ImageFactory.loadIcon("option_error.png");
    private static final ImageIcon m_Information = ImageFactory.loadIcon("option_information.png");
    private static final ImageIcon m_Warning = ImageFactory.loadIcon("option_warning.png");
    public static final ImageIcon m_Question = ImageFactory.loadIcon("option_question.png");
    /**
     * Plain messages reuse the same image file as information messages.
     */
    private static final ImageIcon m_Plain = ImageFactory.loadIcon("option_information.png");
    
    private static final Color m_Top = new Color(238, 238, 230);
    private static final Color m_Bot = new Color(196, 207, 230);

	private String m_Title = null;
	
	private Component m_Component;
	private JLabel m_TitleLabel;

	
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicOptionPaneUI#createButtonActionListener(int)
	 */
	protected ActionListener createButtonActionListener(int buttonIndex) {
		return super.createButtonActionListener(buttonIndex);
	}
	
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicOptionPaneUI#installDefaults()
	 */
	protected void installDefaults() {
        optionPane.addPropertyChangeListener(new MyPCListener());
        // Clearing m_Title lets the listener act again when the UI is installed again.
        m_Title = null;
	}

    
	/* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicOptionPaneUI#getIconForType(int)
     */
    protected Icon getIconForType(int messageType) {
        switch (messageType) {
            case JOptionPane.ERROR_MESSAGE:
                return m_Error;
            case JOptionPane.INFORMATION_MESSAGE:
                return m_Information;
            case JOptionPane.WARNING_MESSAGE:
                return m_Warning;
            case JOptionPane.QUESTION_MESSAGE:
                return m_Question;
            case JOptionPane.PLAIN_MESSAGE:
            default:
                return m_Plain;
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicOptionPaneUI#getIcon()
     */
    protected Icon getIcon() {
        // The icon is always chosen by message type, so this UI ignores an icon set with
        // JOptionPane.setIcon.
        return getIconForType(optionPane.getMessageType());
    }

	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicOptionPaneUI#createMessageArea()
	 */
	protected Container createMessageArea() {
		Container con = super.createMessageArea();
		BorderLayout bl = (BorderLayout) con.getLayout();
		bl.setHgap(10);
		bl.setVgap(16);
		
		// Every direct child of the message area, and every child of a JPanel among them, is
		// recoloured to the top colour.
		con.setBackground(m_Top);
		int i = con.getComponentCount();
		boolean onetitle = true;
		for (int j=0;j<i;j++)
		{
			m_Component = con.getComponent(j);			
			con.getComponent(j).setBackground(m_Top);

			if (con.getComponent(j) instanceof JPanel)
			{
				JPanel p = (JPanel)con.getComponent(j);
				int k = p.getComponentCount();
				for (int l=0;l<k;l++)
				{			
					p.getComponent(l).setBackground(m_Top);
				}
				// Only the first JPanel found is wrapped with the title label above it. The
				// onetitle flag stops any further wrapping.
				if (onetitle)
				{
					JPanel t = new JPanel(new BorderLayout());
					m_TitleLabel = new JLabel(m_Title);
					Font f = m_TitleLabel.getFont();
					float fs = f.getSize();
					// The title font is 1.5 times the label's default size, so 12 points becomes
					// 18.
					m_TitleLabel.setFont(f.deriveFont((float)(fs * 1.5)));
					m_TitleLabel.setForeground(new Color(55, 100, 130));
					t.add(m_TitleLabel, BorderLayout.NORTH);
					t.add(p, BorderLayout.SOUTH);
					con.remove(p);
					con.add(t);
					onetitle = false;
				}
			}
		}
		// The message area is centred in a BorderLayout with 16 by 16 fillers on all four sides,
		// which gives it an even margin.
		JPanel t = new JPanel();
		JLabel le = RomexisLAFUtil.createFiller(16,16,LAFConstants.DIALOG_TOP);
		JLabel lw = RomexisLAFUtil.createFiller(16,16,LAFConstants.DIALOG_TOP);
		JLabel ls = RomexisLAFUtil.createFiller(16,16,LAFConstants.DIALOG_TOP);
		JLabel ln = RomexisLAFUtil.createFiller(16,16,LAFConstants.DIALOG_TOP);

		t.setLayout(new BorderLayout());
		t.add(le,BorderLayout.EAST);
		t.add(lw,BorderLayout.WEST);
		t.add(con,BorderLayout.CENTER);
		t.add(ln,BorderLayout.NORTH);
		t.add(ls,BorderLayout.SOUTH);
		t.setBackground(m_Top);
		return t;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicOptionPaneUI#createSeparator()
	 */
	protected Container createSeparator() {
		// The separator is a bar from RomexisLAFUtil with the argument 8.
		return RomexisLAFUtil.createSeparatorBar(8);
	}

	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicOptionPaneUI#createButtonArea()
	 */
	protected Container createButtonArea() {
		Container con = super.createButtonArea();
		BasicOptionPaneUI.ButtonAreaLayout l = (BasicOptionPaneUI.ButtonAreaLayout) con.getLayout();
		// The buttons share one width and are centred inside their own container.
		l.setSyncAllWidths(true);
		l.setCentersChildren(true);
		con.setBackground(LAFConstants.DIALOG_BOT);
		int i = con.getComponentCount();
		for (int j=0;j<i;j++)
		{
			con.getComponent(j).setBackground(LAFConstants.DIALOG_BOT);
			if (con.getComponent(j) instanceof JButton)
			{
				JButton b = (JButton) con.getComponent(j); 
				Dimension d = b.getMinimumSize();
				// A button narrower than 74 pixels is pinned to 74 for its minimum, maximum and
				// preferred sizes, so a minimum width of 60 becomes 74. Wider buttons keep their
				// sizes.
				if (d.width < 74)
				{
					d.width = 74;
					b.setMinimumSize(d);
					b.setMaximumSize(d);
					b.setPreferredSize(d);
				}
			}
		}

		// Glue and 16-pixel fillers sit around the buttons. The blank label below adds one text
		// line of space, and placing t at EAST in tt pushes the whole group to the right edge.
		JPanel t = new JPanel();
		JLabel la = RomexisLAFUtil.createFiller(16,16,LAFConstants.DIALOG_BOT);
		JLabel lc = new JLabel(" ");
		JLabel lb = RomexisLAFUtil.createFiller(16,16,LAFConstants.DIALOG_BOT);
		t.setLayout(new BorderLayout());
		JPanel ttt = new JPanel();
		ttt.setBackground(LAFConstants.DIALOG_BOT);
		ttt.setLayout(new BoxLayout(ttt, BoxLayout.X_AXIS));
		ttt.add(la);
		ttt.add(Box.createHorizontalGlue());
		ttt.add(con);
		ttt.add(lb);
		
		t.add(ttt,BorderLayout.NORTH);
		t.add(lc,BorderLayout.SOUTH);
		t.setBackground(LAFConstants.DIALOG_BOT);
        JPanel tt = new JPanel(new BorderLayout());
        tt.setBackground(LAFConstants.DIALOG_BOT);
		tt.add(t,BorderLayout.EAST);
		return tt;
	}
	

	

}
