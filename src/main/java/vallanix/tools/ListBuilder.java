package vallanix.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import vallanix.res.DiagResource;

import cyrerex.LAFConstants;

public class ListBuilder extends JPanel {
	/**
	 * Current contents of the right list. Moves never edit this array; they build a new one and
	 * hand it to the JList with setListData, so the field and the list always show the same order.
	 */
	public Object [] m_DataR;
	public Object [] m_DataL;
	/**
	 * Both buttons start disabled and are switched on only by the selection listeners, when a
	 * movable row is selected.
	 */
	private JButton m_AddButton;
	private JButton m_RemoveButton;
	/**
	 * Help text keyed by an item's display text. When null, the help area is left out of the
	 * layout and the button row gets no extra leading strut.
	 */
	private HashMap<String,String> m_Help;
	private JList m_DataListL;
	private JList m_DataListR;
	private JTextArea m_HelpText;
	/**
	 * Snapshot of the left contents taken at construction, before any move. findOldPosR and
	 * findOldPosL read it to put a moved item back next to its first-order neighbours.
	 */
	private LinkedList<Object> m_OrigL;
	private LinkedList<Object> m_OrigR;


	public ListBuilder ( Object [] left, Object [] right, HashMap<String,String> help, String labelLeft, String labelRight ) {
		this(left,right,help,labelLeft,labelRight,400);
	}

	public ListBuilder ( Object [] left, Object [] right, HashMap<String,String> help, String labelLeft, String labelRight, int maxheight ) {
		super();
		m_DataR = right;
		m_DataL = left;
		m_Help = help;
		m_DataListL = new JList(m_DataL);
		m_DataListR = new JList(m_DataR);
		// The loops copy each element, so later swaps of m_DataR and m_DataL leave these snapshots
		// unchanged.
		m_OrigR = new LinkedList<Object>();
		for ( Object r : m_DataR ) {
			m_OrigR.add(r);
		}
		m_OrigL = new LinkedList<Object>();
		for ( Object r : m_DataL ) {
			m_OrigL.add(r);
		}
		// On a double-click, the left row is moved right unless its text starts with "<html". Such
		// rows act as fixed headings that never move. After the move, the item is selected at its
		// new right-hand index.
		MouseListener mouseListenerLeft = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int index = m_DataListL.locationToIndex(e.getPoint());
					if ( index >= 0 ) {
						Object item = m_DataListL.getModel().getElementAt(index);
						if ( !getString(item).toLowerCase().startsWith("<html") ) {
							addItem(item);
							m_DataListR.setSelectedIndex(getRPos(item));
						}
					}
				}
			}
		};
		m_DataListL.addMouseListener(mouseListenerLeft);
		// Mirror of the left handler: a double-click sends a non-heading row back to the left list
		// and selects it there.
		MouseListener mouseListenerRight = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int index = m_DataListR.locationToIndex(e.getPoint());
					if ( index >= 0 ) {
						Object item = m_DataListR.getModel().getElementAt(index);
						if ( !getString(item).toLowerCase().startsWith("<html") ) {
							removeItem(item);
							m_DataListL.setSelectedIndex(getLPos(item));
						}
					}
				}
			}
		};
		m_DataListR.addMouseListener(mouseListenerRight);
		JScrollPane scrollpaneleft = new JScrollPane(m_DataListL);
		scrollpaneleft.setAlignmentX(Component.LEFT_ALIGNMENT);
		JPanel listpane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel listpaneleft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Both columns get one width: the widest preferred label width over all items in both
		// lists, plus 32, but at least 320. For example, a widest label of 250 gives 282, which is
		// raised to 320. Items are measured through getString, so anything that is neither String
		// nor JLabel measures as an empty label.
		int w = 0;
		int cw;
		for ( Object ob : m_DataL ) {
			if ( ob instanceof JLabel ) {
				cw = ((JLabel)ob).getPreferredSize().width;
			} else {
				String b = getString(ob);
				JLabel l = new JLabel(b);
				cw = l.getPreferredSize().width;
			}
			if ( cw > w ) {
				w = cw;
			}
		}
		for ( Object ob : m_DataR ) {
			if ( ob instanceof JLabel ) {
				cw = ((JLabel)ob).getPreferredSize().width;
			} else {
				String b = getString(ob);
				JLabel l = new JLabel(b);
				cw = l.getPreferredSize().width;
			}
			if ( cw > w ) {
				w = cw;
			}
		}
		w = w + 32;
		if ( w < 320 ) {
			w = 320;
		}
		listpaneleft.setMinimumSize(new Dimension(w,maxheight));
		listpaneleft.setPreferredSize(new Dimension(w,maxheight));
		listpaneleft.setMaximumSize(new Dimension(w,maxheight));
		JPanel listpanecenter = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel listpaneright = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		listpaneright.setMinimumSize(new Dimension(w,maxheight));
		listpaneright.setPreferredSize(new Dimension(w,maxheight));
		listpaneright.setMaximumSize(new Dimension(w,maxheight));
		listpane.add(listpaneleft);
		listpane.add(Box.createHorizontalStrut(4));
		listpane.add(listpanecenter);
		listpane.add(Box.createHorizontalStrut(4));
		listpane.add(listpaneright);
		JLabel l1 = new JLabel(labelLeft);
		l1.setAlignmentX(Box.LEFT_ALIGNMENT);
		listpaneleft.add(l1);
		listpaneleft.add(scrollpaneleft);
		// Labels come from DiagResource, with arrows showing the direction of the move.
		m_AddButton = new JButton(DiagResource.L_BTN_ADD + " >");
		m_RemoveButton = new JButton("< " + DiagResource.L_BTN_REMOVE);
		m_AddButton.setEnabled(false);
		m_RemoveButton.setEnabled(false);
		m_HelpText = new JTextArea(12,10);
		m_HelpText.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_HelpText.setEditable(false);
		m_HelpText.setWrapStyleWord(true);
		m_HelpText.setLineWrap(true);
		m_HelpText.setBackground(LAFConstants.DIALOG_TOP);
		m_HelpText.setBorder(BorderFactory.createTitledBorder( "Help" ));				
		// Same path as a double-click on the left list, driven by the current selection. The
		// selection listener keeps the button disabled for heading rows.
		m_AddButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {		
				int i = m_DataListL.getSelectedIndex();
				if ( i >= 0 ) {
					Object t = m_DataListL.getSelectedValue();
					addItem(t);
					m_DataListR.setSelectedIndex(getRPos(t));
				}
			}			
		});
		m_RemoveButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {		
				int i = m_DataListR.getSelectedIndex();
				if ( i >= 0 ) {
					Object t = m_DataListR.getSelectedValue();
					removeItem(t);
					m_DataListL.setSelectedIndex(getLPos(t));
				}
			}			
		});
		listpanecenter.add(Box.createVerticalGlue());
		listpanecenter.add(new JLabel(" "));
		JPanel buttonso = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel buttonsi = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttonsi.add(m_AddButton);
		buttonsi.add(Box.createVerticalStrut(4));
		buttonsi.add(m_RemoveButton);
		buttonso.add(Box.createHorizontalGlue());
		// The strut is added only when help is shown, which offsets the buttons inside the centre
		// column.
		if ( m_Help != null ) {
			buttonso.add(Box.createHorizontalStrut(12));
		}
		buttonso.add(buttonsi);
		buttonso.add(Box.createHorizontalGlue());
		listpanecenter.add(buttonso);
		if ( m_Help != null ) {
			listpanecenter.add(Box.createVerticalStrut(4));
			listpanecenter.add(m_HelpText);
		}
		listpanecenter.add(Box.createVerticalGlue());
		LayoutTools.makeSameSize(new JComponent[] {m_AddButton,m_RemoveButton},(short)1);		
		// Enables Remove only for a non-heading selection and shows that item's help text, if any.
		// With no selection, only the button is disabled and the help text stays as it was.
		m_DataListR.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if ( m_DataListR.getSelectedIndex() >= 0 ) {
					String sel = getString(m_DataListR.getSelectedValue());
					if ( !sel.toLowerCase().startsWith("<html") ) {
						m_RemoveButton.setEnabled(true);
					} else {
						m_RemoveButton.setEnabled(false);
					}
					if ( m_Help != null ) {
						m_HelpText.setText(m_Help.get(sel));
					}
				} else {
					m_RemoveButton.setEnabled(false);
				}
			}			
		});
		// Same as the right listener for the Add button, except that losing the selection also
		// clears the help text.
		m_DataListL.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if ( m_DataListL.getSelectedIndex() >= 0 ) {
					String sel = getString(m_DataListL.getSelectedValue());
					if ( !sel.toLowerCase().startsWith("<html") ) {
						m_AddButton.setEnabled(true);
					} else {
						m_AddButton.setEnabled(false);
					}
					if ( m_Help != null ) {
						m_HelpText.setText(m_Help.get(sel));
					}
				} else {
					m_AddButton.setEnabled(false);
					m_HelpText.setText("");
				}
			}			
		});
		// One renderer serves both lists. A non-heading JLabel item is returned as the cell
		// itself, with opacity toggled to show selection. Any other item is drawn by the default
		// renderer using its getString text.
		DefaultListCellRenderer r = new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String v = getString(value);
				if ( v != null && !v.toLowerCase().startsWith("<html") && value instanceof JLabel ) {
					JLabel l = (JLabel)value;
					if (isSelected) {
						l.setBackground(list.getSelectionBackground());
						l.setForeground(list.getSelectionForeground());
						l.setOpaque(true);
					} else {
						l.setOpaque(false);
					}
					return l;
				} else {
					value = v;
					boolean s = isSelected;
					// Heading rows are always drawn as selected and then given the TAB_BLUE
					// background, so they stand out and never look like ordinary rows.
					if ( v != null && v.toLowerCase().startsWith("<html") ) {
						s = true;
					}
					Component c = super.getListCellRendererComponent(list,value,index,s,cellHasFocus);
					if ( c instanceof JLabel ) {
						JLabel l = (JLabel)c;
						if ( v != null && v.toLowerCase().startsWith("<html") ) {
							l.setBackground(LAFConstants.TAB_BLUE);
						}
					}
					return c;
				}
			}
		};
		m_DataListL.setCellRenderer(r);
		m_DataListR.setCellRenderer(r);
		JScrollPane scrollpaneright = new JScrollPane(m_DataListR);
		scrollpaneright.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l2 = new JLabel(labelRight);
		l2.setAlignmentX(Box.LEFT_ALIGNMENT);
		listpaneright.add(l2);
		listpaneright.add(scrollpaneright);
		add(listpane);
	}

	/**
	 * Gives the index of the first right-hand item whose text equals t's text. If there is no
	 * match, the result is m_DataR.length.
	 */
	private int getRPos(Object t) {
		int oldpos = 0;
		for ( Object os: m_DataR ) {
			String s = getString(os);
			if ( s.equals(getString(t)) ) {
				break;
			}
			oldpos++;
		}
		return oldpos;
	}

	/**
	 * Left-hand counterpart of getRPos, with the same rule when nothing matches.
	 */
	private int getLPos(Object t) {
		int oldpos = 0;
		for ( Object os: m_DataL ) {
			String s = getString(os);
			if ( s.equals(getString(t)) ) {
				break;
			}
			oldpos++;
		}
		return oldpos;
	}
	
	/**
	 * Moves t from left to right. The left array shrinks by one and drops every item whose text
	 * matches t. The item is then inserted on the right at the index chosen by findOldPosR.
	 */
	public void addItem(Object t) {
		// The size assumes exactly one left item matches t's text.
		Object [] newl = new Object[m_DataL.length-1];
		int i = 0;
		for ( Object ool: m_DataL ) {
			String ol = getString(ool);
			if ( !ol.equals(getString(t)) ) {
				newl[i] = ool;
				i++;
			}
		}
		m_DataL = newl;
		m_DataListL.setListData(m_DataL);
		int oldpos = findOldPosR(t);
		Object [] newr = new Object[m_DataR.length+1];
		i = 0;
		// An empty right list just takes t, because there is no neighbour to place it after.
		if ( m_DataR.length == 0 ) {
			newr[i] = t;
		} else {
			// Copies the right items, writing t first when the write index reaches oldpos. For
			// example, with right [X,B] and oldpos 1, the result is [X,t,B].
			for ( Object ol: m_DataR ) {
				if ( i == oldpos ) {
					newr[i] = t;
					i++;
				}
				newr[i] = ol;
				i++;
			}
			// Covers insertion at the end. With right [X,B] and oldpos 2, the loop stops at i=2
			// and t lands in the last slot.
			if ( i == oldpos ) {
				newr[i] = t;
			}
		}
		m_DataR = newr;
		m_DataListR.setListData(m_DataR);		
	}

	/**
	 * Items are compared and looked up by this text alone. Any other type maps to "", so all such
	 * items count as equal.
	 */
	private String getString(Object os) {
		if ( os instanceof String ) {
			return (String)os;
		} else if ( os instanceof JLabel ) {
			return ((JLabel)os).getText();
		} else {
			return "";
		}
	}

	/**
	 * Chooses where t goes on the right. It finds t's index in the left snapshot, then walks back
	 * through its earlier snapshot neighbours. It returns one past the first neighbour already on
	 * the right, or 0 if none is there. For example, with a snapshot of [A,B,C,D] and right [X,B],
	 * adding D checks C (absent) and then B (index 1), so it returns 2.
	 */
	private int findOldPosR(Object t) {
		int oldpos;
		int newpos;
		String prevcand;
		if ( m_OrigL == null || m_OrigL.isEmpty() ) {
			return 0;
		}
		oldpos = 0;
		for ( Object os: m_OrigL ) {
			String s = getString(os);
			if ( s.equals(getString(t)) ) {
				break;
			}
			oldpos++;
		}
		// An item first in the snapshot, or a search that found nothing before index 0, goes to
		// the front.
		if ( oldpos == 0 ) {
			return oldpos;
		}
		do {
			prevcand = getString(m_OrigL.get(oldpos-1));
			newpos = 0;
			for ( Object os: m_DataR ) {
				String s = getString(os);
				if ( s.equals(prevcand) ) {
					// found!
					return newpos+1;
				}
				newpos++;
			}
			oldpos--;
		} while ( oldpos > 0 );
		return 0;
	}

	/**
	 * Same algorithm as findOldPosR, but it searches the current left array for the nearest
	 * earlier neighbour taken from m_OrigL.
	 */
	private int findOldPosL(Object t) {
		int oldpos;
		int newpos;
		String prevcand;
		if ( m_OrigL == null || m_OrigL.isEmpty() ) {
			return 0;
		}
		oldpos = 0;
		for ( Object os: m_OrigL ) {
			String s = getString(os);
			if ( s.equals(getString(t)) ) {
				break;
			}
			oldpos++;
		}
		if ( oldpos == 0 ) {
			return oldpos;
		}
		do {
			prevcand = getString(m_OrigL.get(oldpos-1));
			newpos = 0;
			for ( Object os: m_DataL ) {
				String s = getString(os);
				if ( s.equals(prevcand) ) {
					// found!
					return newpos+1;
				}
				newpos++;
			}
			oldpos--;
		} while ( oldpos > 0 );
		return 0;
	}

	/**
	 * Mirror of addItem. It removes every right item whose text matches t, then inserts t into a
	 * left array one longer, at the index from findOldPosL, using the same insertion loop.
	 */
	private void removeItem(Object t) {
		Object [] newr = new Object[m_DataR.length-1];
		int i = 0;
		for ( Object ool: m_DataR ) {
			String ol = getString(ool);
			if ( !ol.equals(getString(t)) ) {
				newr[i] = ool;
				i++;
			}
		}
		m_DataR = newr;
		m_DataListR.setListData(m_DataR);
		int oldpos = findOldPosL(t);
		Object [] newl = new Object[m_DataL.length+1];
		i = 0;
		// An empty left list receives t at index 0.
		if ( m_DataL.length == 0 ) {
			newl[i] = t;
		} else {
			for ( Object ol: m_DataL ) {
				if ( i == oldpos ) {
					newl[i] = t;
					i++;
				}
				newl[i] = ol;
				i++;
			}
			// Appends t when its target index equals the number of left items already copied.
			if ( i == oldpos ) {
				newl[i] = t;
			}
		}
		m_DataL = newl;
		m_DataListL.setListData(m_DataL);
	}
}
