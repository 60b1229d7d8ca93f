/*
 * Draws a dental menu as an indented, scrollable tree of rows and turns mouse hover and clicks
 * into menu actions on the dental record. buildMenu copies the menu items into MenuViewItem nodes,
 * keeping only those meant for the current context (progress notes, or the plan tab at scheduling,
 * high or low level). The private traverse walks the visible rows and gives each one its y
 * position and height through a TreeTraverser callback; paint, trackMouse and recalcHeight all lay
 * out rows this way. Hover is committed by a 50 ms one-shot timer, and clicks are handled in
 * mouseReleased. setCurrentMenu builds the tree, refreshes which items are enabled and then
 * resizes the component inside its viewport.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JViewport;
import javax.swing.Timer;

import sytavio.enums.AcceptType;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.ToothSiteType;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.res.ResDR;

import vallanix.res.ResResource;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.RomexisButtonUI;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

public class ProgressMenuView extends JComponent
{
	/**
	 * Font metrics of the bold font, refreshed by the public traverse before each walk; a row is
	 * m_Leading + m_Ascent + m_Descent + 3 pixels high.
	 */
	private int m_Leading;
	private int m_Ascent;

	private int m_Descent;
	/**
	 * Icons and colours are static, so they are loaded and shared once for every instance of the
	 * view.
	 */
	private static ImageIcon m_CloseIcon = ResDR.loadIcon("i_image_close_16.png");
	private static ImageIcon m_ExpandedIcon = ResResource.loadIcon("i_mv_expanded.gif");
	private static ImageIcon m_NonExpandedIcon = ResResource.loadIcon("i_mv_not_expanded.gif");
	private static ImageIcon m_ExpandedDisabledIcon = ResResource.loadIcon("i_mv_expanded_disabled.gif");
	private static ImageIcon m_NonExpandedDisabledIcon = ResResource.loadIcon("i_mv_not_expanded_disabled.gif");
	private static ImageIcon m_CheckedIcon = ResDR.loadIcon("i_mv_checked.gif");
	private static ImageIcon m_PlussedIcon = ResDR.loadIcon("i_mv_plussed.gif");
	private static ImageIcon m_UncheckedIcon = ResDR.loadIcon("i_mv_unchecked.gif");
	private static Font m_Font = RomexisLookAndFeel.getFont();
	private static Font m_BoldFont = RomexisLookAndFeel.getFont().deriveFont(Font.BOLD);
	private static Color m_BackGroundColor = new Color(222, 227, 239);
	private static Color m_HiliteColor = Color.white;
	private static Color m_DisabledColor = new Color(128, 128, 128);
	private static Color m_HiliteBgColor = LAFConstants.COMPONENT_BACKGROUND;
	/**
	 * Root of the built tree; it is null when no menu is set, and traverse then returns a height
	 * of 1.
	 */
	private MenuViewItem m_TreeTopItem;
	/**
	 * The menu the user is working in; recalcHeight records its row position in m_InMenuY so the
	 * view can scroll to it.
	 */
	private MenuViewItem m_InMenu;
	private DentalRecord m_DR;
	/**
	 * Alias of this, for use inside anonymous listeners where this means the listener.
	 */
	private JComponent m_PMV;
	public MenuViewItem getItemUnderMouse()
	{
		return m_ItemUnderMouse;
	}
	
	/**
	 * m_ItemUnderMouse is the committed hover item and m_ItemUnderMousePre the candidate waiting
	 * for the timer; m_ItemSelection is set by paint to the item it last highlighted.
	 */
	private MenuViewItem m_ItemUnderMouse;
	private MenuViewItem m_ItemUnderMousePre;
	private MenuViewItem m_ItemSelection;
	private MenuViewItem m_BlinkItem;
	
	private boolean m_MousePressed;
	/**
	 * Top and height of the row last hit-tested under the pointer, in component coordinates; they
	 * are used for the close-icon test and, minus m_ScrollOffset, passed to itemClicked.
	 */
	private int m_ItemUnderMouseY;
	private int m_ItemUnderMouseH;
	private boolean m_HasMouse;
	private static boolean m_ShowMenuNumbers = true;
	public static boolean m_ShowMenuTooltips = true;
	public static boolean m_ShowMenuGuidance = true;
	private boolean m_DoAntiAlias = true;
	private boolean m_InPlanTab;
	private boolean m_HighLevel;
	private boolean m_InScheduling;
	private SpecialButtonType m_ButtonType;
	private Timer m_Timer;
	private Graphics m_Gr = null;
	private ActionListener m_CloseAction;
	/**
	 * Set from outside and subtracted from the row y before it is handed to itemClicked.
	 */
	private int m_ScrollOffset = 0;
	/**
	 * Reads the three display flags from settings; a nonzero value turns a flag on, and if reading
	 * throws, every flag keeps its default of true.
	 */
	static
	{
		try
		{
			m_ShowMenuNumbers = RxSettings.getGN(300, 1) != 0;
			m_ShowMenuTooltips = RxSettings.getGN(330, 1) != 0;
			m_ShowMenuGuidance = RxSettings.getGN(332, 1) != 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void setCloseAction(ActionListener a)
	{
		m_CloseAction = a;
	}
	public ActionListener getCloseAction()
	{
		return m_CloseAction;
	}
	public boolean inPlanTab()
	{
		return m_InPlanTab;
	}
	public SpecialButtonType getButtonType()
	{
		return m_ButtonType;
	}
	public void setButtonType(SpecialButtonType t)
	{
		m_ButtonType = t;
	}
	/**
	 * Keeps the context flags and builds a five-entry radio popup of highlight modes; modes 2, 3,
	 * 4 and 0 first clear the illumination of every tooth site and area, while mode 1 only sets
	 * the mode.
	 */
	public ProgressMenuView(DentalRecord dr, boolean inPlanTab, boolean highLevel, boolean inScheduling)
	{
		m_DR = dr;
		m_PMV = this;
		m_InPlanTab = inPlanTab;
		m_HighLevel = highLevel;
		m_InScheduling = inScheduling;
		RomexisLookAndFeel.setFont(this);
		JPopupMenu highlight = new JPopupMenu();
		AbstractAction act1 = new AbstractAction("Guidance - Darken Valid Site BG")
		{
			public void actionPerformed(ActionEvent ae)
			{
				m_DR.m_HighlightMode = 1;
			}
		};
		AbstractAction act2 = new AbstractAction("Guidance - Darken InValid Site")
		{
			public void actionPerformed(ActionEvent ae)
			{
				for (ToothSiteType i=ToothSiteType.FIRST; i!=ToothSiteType.END; i=(ToothSiteType)i.next())
				{
					m_DR.getModel().getTooth(i).setIlluminated(false);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.CROWN);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT_SURFACE);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.SOFT_TISSUE);
				}
				
				m_DR.m_HighlightMode = 2;
			}
		};
		AbstractAction act3 = new AbstractAction("Guidance - Fade InValid Site")
		{
			public void actionPerformed(ActionEvent ae)
			{
				for (ToothSiteType i=ToothSiteType.FIRST; i!=ToothSiteType.END; i=(ToothSiteType)i.next())
				{
					m_DR.getModel().getTooth(i).setIlluminated(false);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.CROWN);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT_SURFACE);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.SOFT_TISSUE);
				}
				
				m_DR.m_HighlightMode = 3;
			}
		};
		AbstractAction act4 = new AbstractAction("Guidance - Darken Valid BG + Fade InValid Site")
		{
			public void actionPerformed(ActionEvent ae)
			{
				for (ToothSiteType i=ToothSiteType.FIRST; i!=ToothSiteType.END; i=(ToothSiteType)i.next())
				{
					m_DR.getModel().getTooth(i).setIlluminated(false);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.CROWN);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT_SURFACE);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.SOFT_TISSUE);
				}
				m_DR.m_HighlightMode = 4;
			}
		};
		AbstractAction act5 = new AbstractAction("Guidance - OFF")
		{
			public void actionPerformed(ActionEvent ae)
			{
				for (ToothSiteType i=ToothSiteType.FIRST; i!=ToothSiteType.END; i=(ToothSiteType)i.next())
				{
					m_DR.getModel().getTooth(i).setIlluminated(false);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.CROWN);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT_SURFACE);
					m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.SOFT_TISSUE);
				}
				m_DR.m_HighlightMode = 0;
			}
		};
		// With guidance turned off in settings, the record's highlight mode is forced to 0
		// whatever radio item is preselected.
		if (m_ShowMenuGuidance == false)
		{
			m_DR.m_HighlightMode = 0;
		}
		
		ButtonGroup bg = new ButtonGroup();
		JRadioButtonMenuItem mi1 = new JRadioButtonMenuItem(act1);
		JRadioButtonMenuItem mi2 = new JRadioButtonMenuItem(act2);
		JRadioButtonMenuItem mi3 = new JRadioButtonMenuItem(act3);
		JRadioButtonMenuItem mi4 = new JRadioButtonMenuItem(act4);
		JRadioButtonMenuItem mi5 = new JRadioButtonMenuItem(act5);
		// setSelected only marks the radio button; it does not run act4, so it does not change the
		// highlight mode.
		mi4.setSelected(true);
		bg.add(mi1);
		bg.add(mi2);
		bg.add(mi3);
		bg.add(mi4);
		bg.add(mi5);
		highlight.add(mi1);
		highlight.add(mi2);
		highlight.add(mi3);
		highlight.add(mi4);
		highlight.add(mi5);
		addMouseListener(new MouseAdapter()
		{
			// Makes paint draw the hovered row with the pressed image until release.
			public void mousePressed(MouseEvent me)
			{
				m_MousePressed = true;
				repaint();
			}
			// Before anything else, the pending hover switch is run at once, so the click acts on
			// the row now under the pointer even if the 50 ms timer has not fired yet.
			public void mouseReleased(MouseEvent me)
			{
				m_MousePressed = false;
				if (m_SwitchMenu != null)
					m_SwitchMenu.actionPerformed(new ActionEvent(this, 0, null));
				
				// Click on the close icon of the current what/where item cancels it
				if (m_DR.getModel().isInWhatWhereMode() && me.getX()>=getWidth()-16 && me.getX()<=getWidth()-4)
				{
					// The close band runs from 16 to 4 pixels left of the right edge and counts
					// only on the row of the current what/where item. Cancelling drops the
					// provisional entry, replays the notes, returns to the parent menu, restores
					// and remarks the initial selection and re-enables the close button.
					final MenuViewItem mvi = m_DR.getModel().getCurrentMenuViewItem();
					if (mvi != null && mvi == m_ItemUnderMouse && me.getY()>=m_ItemUnderMouseY && me.getY()<m_ItemUnderMouseY+m_ItemUnderMouseH)
					{
						mvi.m_ProvisionalWW = null;
						
						m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
						
						m_InMenu = mvi.getFather();
						m_DR.getModel().setCurrentMenuViewItem(null);
						m_DR.getModel().restoreInitialSelection(true);
						PlainSelection init = m_DR.getModel().getInitialSelection();
						
						m_DR.getModel().markSelection(init, true);
						m_DR.getMenuPanel().getCloseButton().setEnabled(true);
						if (InputDialog.m_NonModalOpen)
							InputDialog.closeNonModal();
						
						repaint();
						return;
					}
				}
				
				// A disabled item with children sets or clears the selection restriction and is
				// passed on only if it is expanded; any other case runs itemClicked.
				if (m_ItemUnderMouse != null)
				{
					if (m_ItemUnderMouse.isEnabled()==false && m_ItemUnderMouse.hasChildren())
					{
						// Outside the plan tab, a restriction is set only when the item has an
						// accept or reject collection or a non-blank custom precondition;
						// otherwise it is cleared.
						if ((!m_InPlanTab && 
							(m_ItemUnderMouse.getMenuItem().getAcceptCollection() != null || m_ItemUnderMouse.getMenuItem().getRejectCollection() != null
							  || m_ItemUnderMouse.getMenuItem().getCustomPreconditon().trim().length()>0)))
							m_DR.setSelectionRestrictionItem(m_ItemUnderMouse.getMenuItem());
						else
							m_DR.setSelectionRestrictionItem(null);
						
						// A collapsed disabled item cannot be opened, so the click only beeps.
						if (m_ItemUnderMouse.hasChildren() && m_ItemUnderMouse.isExpanded())
							m_ItemUnderMouse.itemClicked(ProgressMenuView.this, m_ItemUnderMouseH, m_ItemUnderMouseY-m_ScrollOffset);
						else
							Toolkit.getDefaultToolkit().beep();
					}
					else
					{
						if (m_ItemUnderMouse.isEnabled() && m_ItemUnderMouse.hasChildren()==false)
						{
							// Blink the clicked leaf item a few times
							m_BlinkItem = m_ItemUnderMouse;
							// With 7 counts and a 100 ms timer the leaf flashes for about 700 ms:
							// each tick decrements the count, paint swaps images on odd and even
							// counts, and at 0 the timer stops and m_BlinkItem is cleared.
							m_BlinkItem.setBlinkCount(7);
							m_Timer = new Timer(100, new ActionListener()
							{
								public void actionPerformed(ActionEvent evt)
								{
									if (m_BlinkItem==null)
										return;

									m_BlinkItem.decreaseBlinkCount();
									if (m_BlinkItem.getBlinkCount() <= 0)
									{
										m_Timer.stop();
										m_BlinkItem = null;
										repaint();
									}
									else
									{
										repaint();
									}
								}
							});
							
							// Paints once straight away, inside the clip, so the first blink frame
							// appears before the timer's first tick.
							Dimension d = m_PMV.getSize();
							
                            m_PMV.getGraphics().setClip(0, 0, d.width-1, d.height-1);
							paint(m_PMV.getGraphics());
							m_Timer.start();
						}
						else
						
						if (m_DR.getMenuPanel().getNoteType() == NoteTypeType.PROGRESS_NOTE)
						{
							m_InMenu = m_ItemUnderMouse;
							if (!m_ItemUnderMouse.hasChildren())
								m_DR.setSelectionRestrictionItem(m_ItemUnderMouse.getMenuItem());
						}
						
						// Runs for every item except the disabled parents handled above, including
						// the blinking leaf.
						m_ItemUnderMouse.itemClicked(ProgressMenuView.this, m_ItemUnderMouseH, m_ItemUnderMouseY-m_ScrollOffset);
						
						// After a leaf is handled outside what/where mode, the restriction is
						// lifted and soft tissue and root surfaces are hidden for every site; in
						// highlight modes 1 and 4 all illumination is cleared too.
						if (m_ItemUnderMouse!=null && !m_ItemUnderMouse.hasChildren() && m_DR.getModel().isInWhatWhereMode()==false)
						{
							m_DR.setSelectionRestrictionItem(null);
							
							for (ToothSiteType i=ToothSiteType.FIRST; i!=ToothSiteType.END; i=(ToothSiteType)i.next())
							{
								m_DR.getModel().setShowSoftTissue(i, false);
								m_DR.getModel().setShowRootSurfaces(i, false);
								if (m_DR.m_HighlightMode == 1 || m_DR.m_HighlightMode == 4)
								{
									m_DR.getModel().getTooth(i).setIlluminated(false);
									m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.CROWN);
									m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT);
									m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT_SURFACE);
									m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.SOFT_TISSUE);									
								}
							}
						}
						
						// In the plan tab outside scheduling, an auto-execute flag for the current
						// level fires the close action, so setCloseAction must have been called
						// before such a click.
						if ( m_ItemUnderMouse!=null && m_InPlanTab && !m_InScheduling)
						{

							if (m_HighLevel)
							{
								if ((m_ItemUnderMouse.getMenuItem()).isAutoExecuteHTx())
								{
									m_CloseAction.actionPerformed(new ActionEvent(this, 0, null));
								}
							}
							else
							{
								if ((m_ItemUnderMouse.getMenuItem()).isAutoExecuteLTx())
								{
									m_CloseAction.actionPerformed(new ActionEvent(this, 0, null));
								}
							}
						}
					}
					// Each click on a row refreshes enable states and the preferred height,
					// because the click can expand, collapse or check items.
					updateEnableStatus(m_DR);
					
					recalcHeight();
				}
			}
			
			public void mouseEntered(MouseEvent me)
			{
				trackMouse(me);
				m_HasMouse = true;
			}
			// Stopping the pending timer keeps a hover switch from landing after the pointer has
			// left.
			public void mouseExited(MouseEvent me)
			{
				m_HasMouse = false;
				if (m_CurrentTimer != null)
					m_CurrentTimer.stop();
				
				repaint();
			}
			});
		addMouseMotionListener(new MouseMotionListener()
		{
			public void mouseMoved(MouseEvent me)
			{
				trackMouse(me);
			}
			public void mouseDragged(MouseEvent me)
			{
				trackMouse(me);
			}
		});
	}
	/**
	 * m_CurrentTimer is the one-shot hover timer, m_SwitchMenu its listener, created once, and
	 * m_TempItem the raw hit-test result of the latest mouse event.
	 */
	private Timer m_CurrentTimer;
	private ActionListener m_SwitchMenu;
	private MenuViewItem m_TempItem;
	
	public DentalRecord getDR()
	{
		return m_DR;
	}
	
	/**
	 * Hit-tests only while the pointer is inside the component horizontally; m_TempItem keeps its
	 * last hit otherwise.
	 */
	private void trackMouse(final MouseEvent e)
	{
		if (m_HasMouse && e.getX()>=0 && e.getX()<getWidth() )
		{
		
			this.traverse(this.getGraphics(), new ProgressMenuView.TreeTraverser()
			{
				public void traverse(Graphics g, MenuViewItem parent, MenuViewItem previous, MenuViewItem item, int x, int y, int h, int depth)
				{
					if (e.getY()>=y && e.getY()<y+h)
					{
						m_TempItem = item;
						m_ItemUnderMouseY = y;
						m_ItemUnderMouseH = h;
					}
				}
			});
		}
		
		if (m_TempItem != m_ItemUnderMouse)
		{
			// Items that are not focused never become hover candidates, and their tooltip is
			// removed.
			if (!m_TempItem.isFocused(this))
			{
				if (ProgressMenuView.m_ShowMenuTooltips)
					setToolTipText(null);
				
				return;
			}
			
			m_ItemSelection = null;
			m_ItemUnderMousePre = m_TempItem;
			// Created on first use and reused; it commits m_TempItem if the pointer has moved on
			// to another focused row, clears the hover if that row is not focused, and otherwise
			// commits the candidate.
			if (m_SwitchMenu == null)
				m_SwitchMenu = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if (!m_HasMouse)
							return;
						
						m_ItemSelection = null;
						
						if (m_ItemUnderMousePre == null)
							return;
						
						if (m_TempItem!=null && m_TempItem != m_ItemUnderMousePre)
						{
							if (!m_TempItem.isFocused(ProgressMenuView.this))
							{
								m_ItemUnderMouse = null;
								return;
							}
							m_ItemUnderMouse = m_TempItem;
						}
						else
						{
							m_ItemUnderMouse = m_ItemUnderMousePre;
						}
						
						DentalMenuItem menuitem = m_ItemUnderMouse.getMenuItem();
						if (menuitem != null)
						{
							if (!menuitem.isDisableGuidance())
							{
								
							}
							m_DR.setSelectionRestrictionItem(null);
							
							repaint();
						}
					}
				};
			
			// Each new candidate restarts the 50 ms timer, so during fast movement only the row
			// the pointer settles on is committed.
			if (m_ItemUnderMousePre != null)
			{
				// Switch the hovered item after a short delay
				if (m_CurrentTimer !=null)
				{
					if (m_CurrentTimer.isRunning())
					{
						m_CurrentTimer.stop();
					}
				}
				m_CurrentTimer = new Timer(50, m_SwitchMenu);
				m_CurrentTimer.setRepeats(false);
				m_CurrentTimer.start();
				
				// Only disabled items get a tooltip: the item text without tags in an HTML header,
				// followed by whyCannotExecute's reason; enabled items get null, which removes the
				// tooltip.
				String ntip = "<html><body><table><tr><th>";
				DentalMenuItem menuitem = m_ItemUnderMousePre.getMenuItem();
				if (!m_ItemUnderMousePre.isEnabled())
				{
					ntip += StrTools.stripTags(m_ItemUnderMousePre.toStriGng()) + "</table>";
					ntip += MenuViewItem.whyCannotExecute(m_DR, menuitem, false);
				}
				else
				{					
					ntip = null;
				}
				String ftip = ntip;
				
				if (ProgressMenuView.m_ShowMenuTooltips)
				{
					setToolTipText(ftip);
				}
				repaint();
			}
		}
	}
	
	/**
	 * Needs the parent to be a JViewport and uses m_InMenuY as last set by recalcHeight.
	 */
	public void scrollToInMenu()
	{
		Container parent = getParent();
		JViewport jv = (JViewport)parent;
		Point p = jv.getViewPosition();
		p.y = m_InMenuY;
		jv.setViewPosition(p);
	}
	
	int m_InMenuY;
	Timer m_Scroller;
	int m_ScrollCount;
	/**
	 * The y returned by traverse is the bottom of the last row and becomes the preferred height;
	 * the width of 100 is nominal.
	 */
	public void recalcHeight()
	{
		Container parent = getParent();
		int oldh = getPreferredSize().height;
		int parh = parent.getHeight();
		int y = traverse(this.getGraphics(), new ProgressMenuView.TreeTraverser()
		{
			public void traverse(Graphics g, MenuViewItem parent, MenuViewItem previous, MenuViewItem item, int x, int y, int h, int indent)
			{
				if (item.equals(m_InMenu))
				{
					m_InMenuY = y;
				}
			}
		});
		Dimension d = new Dimension(100,y);
		setPreferredSize(d);
		revalidate();
		repaint();
		// Grown taller than the viewport: scroll down, keeping the focused menu visible
		if (oldh < y && parh > 0 && y>parh )
		{
			JViewport jv = (JViewport)parent;
			Point oldpos = jv.getViewPosition();
			
			int toscroll = Math.min(y-parh, y-oldh);
			if (toscroll > (parh-40))
				toscroll = parh-40;
			
			// m_InMenuY becomes relative to the current view position here, so the 20-pixel margin
			// is kept above the focused menu.
			m_InMenuY -= oldpos.y;
			
			if (toscroll > (m_InMenuY-20))
				toscroll = (m_InMenuY-20);
			
			// Rounding down to a multiple of 20 means a scroll of under 20 pixels does not happen
			// at all.
			toscroll /= 20;
			toscroll *= 20;
			
			if (toscroll == 0)
				return;
			
			int diff = toscroll/8;
			int fdiff = toscroll-7*diff;
			
			int fdiff2 = fdiff/2;
			int fdiff1 = fdiff-fdiff2;
			
			Point p = jv.getViewPosition();
			p.y += toscroll;
			jv.setViewPosition(p);
		}
	}
	
	/**
	 * Pixels per nesting level; it is also the slot for the expand icon before the text.
	 */
	final static int INDENT = 16;
	
	/**
	 * Called once for each visible row with its parent, previous sibling (null for the first
	 * child), x, top y, row height and depth.
	 */
	interface TreeTraverser
	{
		
		void traverse(Graphics g, MenuViewItem parent, MenuViewItem previous, MenuViewItem current, int x, int y, int h, int indent);
	}
	
	/**
	 * Depth-first walk. The root comes in at depth 0 and gets no row; depth 1 rows are always
	 * shown; deeper rows are shown only if checked, in an expanded menu, or holding expanded or
	 * checked children. Children are walked whether or not their parent was shown.
	 */
	private int traverse(Graphics g, MenuViewItem parent, MenuViewItem previous, MenuViewItem item, int x, int y, int indent, TreeTraverser traverser)
	{
		if (item == null)
			return y;
		if (item != null)
		{
			int h = m_Leading + m_Ascent + m_Descent + 3;
			boolean doit = 	indent==1 ||
							(item.isChecked() || item.inExpandedMenu() || item.hasExpandedChildren() || item.hasCheckedChildren());
			doit = doit && indent>0;
			
			if (doit)
			{
				traverser.traverse(
						g,
						parent,
						previous,
						item,
						x,
						y,
						h,
						indent);
				// In the plan tab a tx-hidden item still reaches the callback but takes no height,
				// and paint skips it.
				if (!m_InPlanTab || !item.getMenuItem().isTxHidden())
					y += h;
			}
			
			previous = null;
			int newIndent = indent+1;
			
			// Children of a tx-hidden item in the plan tab stay at the item's own depth, so they
			// line up as its siblings.
			if (m_InPlanTab && item.getMenuItem().isTxHidden())
				newIndent--;
			
			for (ListIterator i=item.getChildren().listIterator(); i.hasNext();)
			{
				MenuViewItem subItem = (MenuViewItem)i.next();
				// x comes from the child's depth: depth 1 is at 0 and depth 2 at 16.
				y = traverse(g, item, previous, subItem, (newIndent-1)*INDENT, y, newIndent, traverser);
				previous = subItem;
			}
		}
		return y;
	}
	
	/**
	 * Starts at y = 1, below a one-pixel top gap, and returns the total height used.
	 */
	public int traverse(Graphics g, TreeTraverser traverser)
	{
		FontMetrics fm = getFontMetrics(m_BoldFont);
		m_Leading = fm.getLeading();
		m_Descent = fm.getDescent();
		m_Ascent = fm.getAscent();
		return traverse(g, null, null, m_TreeTopItem, 0, 1, 0, traverser);
	}
	
	/**
	 * The integer part is right-aligned to end 14 pixels past x and the decimal part starts there.
	 * A decimal of "0" is dropped, and the integer is left out when the previous sibling shares
	 * it: 3.1 then 3.2 is drawn as "3.1" then ".2".
	 */
	private void paintMenuNumber(Graphics g, MenuViewItem parent, MenuViewItem previous, MenuViewItem item, int x, int y)
	{
		x += 14;
		
		item.getIntegerPart();
		String ip = item.getIntegerPart();
		String dp = item.getDecimalPart();
		if ("0".equals(dp))
			dp = null;
		
		if (previous!=null && dp!=null && ip !=null && ip.equals(previous.getIntegerPart()))
			ip = null;
		
		if (ip!=null)
		{
			int w = g.getFontMetrics().stringWidth(ip);
			g.drawString(ip, x-w, y);
		}
		
		if (dp!=null)
		{
			g.drawString("."+dp, x, y);
		}
	}
	
	/**
	 * The background is chosen in order: blinking item, hovered item, last highlighted item, then
	 * a plain fill in the focus colour. Drawing the hovered row also updates m_ItemSelection.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		m_Gr = g;
		Graphics2D g2 = (Graphics2D)g;
		if (m_DoAntiAlias)
		{
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		}
		
		g.setColor(Color.black);
		traverse(g, new TreeTraverser()
		{
			public void traverse(Graphics g, MenuViewItem parent, MenuViewItem previous, MenuViewItem item, int x, int y, int h, int indent)
			{
				if (m_InPlanTab && item.getMenuItem().isTxHidden())
				{
					return;
				}
				Color c = item.isFocused(ProgressMenuView.this) ? m_HiliteColor : m_BackGroundColor;
				if (item == m_BlinkItem)
				{
					Image src = RomexisButtonUI.m_Rollover;
					// An odd blink count shows the selected image, so the image changes on every
					// timer tick.
					if (m_BlinkItem.getBlinkCount() % 2 == 1)
					{
						src = RomexisButtonUI.m_Selected;
					}
					Image img = ImageFactory.strechImage(src, 4, 4, 4, 4, getWidth(), h+3, true, null, null);
					g.drawImage(img, 0, y-2, null);
				}
				else
					if (item == m_ItemUnderMouse)
					{
						if (item.isFocused(ProgressMenuView.this) && item.isEnabled())
						{
							Image src = RomexisButtonUI.m_Rollover;
							if (m_MousePressed)
							{
								src = RomexisButtonUI.m_Selected;
							}
							Image img = ImageFactory.strechImage(src, 4, 4, 4, 4, getWidth(), h+3, true, null, null);
							g.drawImage(img, 0, y-2, null);
							m_ItemSelection = item;
                            
						}
						
						else
						{
							// A hovered row that is disabled or not focused gets the disabled
							// image, unless it is the current what/where item, which gets the
							// selected image and the close icon in the band tested by
							// mouseReleased.
							Image src = RomexisButtonUI.m_Disabled;
							if (m_DR.getModel().getCurrentMenuViewItem() == item)
							{
								src = RomexisButtonUI.m_Selected;
							}
							Image img = ImageFactory.strechImage(src, 4, 4, 4, 4, getWidth(), h+3, true, null, null);
							g.drawImage(img, 0, y-2, null);
							
							if (m_DR.getModel().getCurrentMenuViewItem() == item)
								g.drawImage(m_CloseIcon.getImage(), getWidth()-m_CloseIcon.getIconWidth()-2, y+1,  null);
							
							m_ItemSelection = item;
						}
					}
					else
						if (item == m_ItemSelection)
						{
							Image src = RomexisButtonUI.m_Enabled;
							if (!item.isEnabled())
							{
								src = RomexisButtonUI.m_Disabled;
							}
							
							Image img = ImageFactory.strechImage(src, 4, 4, 4, 4, getWidth(), h+3, true, null, null);
							g.drawImage(img, 0, y-2, null);
                            
						}
						else
						{
							g.setColor(c);
							// The fill is a fixed 1000 pixels wide rather than the component
							// width.
							g.fillRect(0, y, 1000, h);
						}
				// In progress-note mode a focused but disabled item keeps black text in italics;
				// otherwise disabled or unfocused items are grey, and checked items are bold.
				if ( m_DR.getMenuPanel().getNoteType() != NoteTypeType.PROGRESS_NOTE)
				{
					g.setColor(item.isFocused(ProgressMenuView.this) && item.isEnabled() ? Color.black : m_DisabledColor);
					g.setFont(item.isChecked() ? m_BoldFont : m_Font );
				}
				else
				{
					g.setColor(item.isFocused(ProgressMenuView.this) ? Color.black : m_DisabledColor);
					if (item.isFocused(ProgressMenuView.this) && !item.isEnabled())
						g.setFont(g.getFont().deriveFont(Font.ITALIC));
					else
						g.setFont(item.isChecked() ? m_BoldFont : m_Font );
				}
				ImageIcon image = null;
				// A multi-select item shows the plus icon even if it has children; parents
				// otherwise show expanded or collapsed arrows, greyed when not focused and
				// enabled.
				if (item.getMenuItem().allowMultiple())
				{
					image = m_PlussedIcon;
					
				}
				else
					if (item.hasChildren())
					{
						
						if (item.isExpanded())
						{
							if (item.isFocused(ProgressMenuView.this) && item.isEnabled())
								image = m_ExpandedIcon;
							else
								image = m_ExpandedDisabledIcon;
							
						}
						else
						{
							if (item.isFocused(ProgressMenuView.this) && item.isEnabled())
								image = m_NonExpandedIcon;
							else
								image = m_NonExpandedDisabledIcon;
						}
						
					}
				
				if (image != null)
				{
					g.drawImage(image.getImage(), x+3, y+2, null );
				}
				String txt = item.getDescription(m_DR);
				// Value placeholders are shown as "..." before the tags and anchor markers are
				// removed.
				txt = ADentalNote.plugin(txt, "[n]", "...");
				txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.WIDTH), "...");
				txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.HEIGHT), "...");
				txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.LENGTH), "...");
                
				txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.SIZE), "...");
                
				txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.DECIMAL), "...");
				txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.INTEGER), "...");
				txt = StrTools.stripTags(txt);
				txt = txt.replace("<a>", "");
				txt = txt.replace("</a>", "");
				// The number column takes 34 pixels after the icon slot; text and numbers share a
				// baseline at y + leading + ascent + 1.
				if (m_ShowMenuNumbers)
					paintMenuNumber(g, parent, previous, item, x+INDENT, y+m_Leading+m_Ascent+1);
				g.drawString(txt, x+INDENT + (m_ShowMenuNumbers ? 34 : 0), y+m_Leading+m_Ascent+1);
				if (item.hasChildren())
				{
					int w = (int)(g.getFontMetrics().getStringBounds(txt, g).getWidth());
				}
			}
		});
	}
	
	public MenuViewItem getTreeTopItem()
	{
		return m_TreeTopItem;
	}
	public void focusOnMenu(MenuViewItem item)
	{
		m_InMenu = item;
	}
	public MenuViewItem getFocusedMenu()
	{
		return m_InMenu;
	}
	public void setFocusedMenu(MenuViewItem mvi)
	{
		m_InMenu = mvi;
		repaint();
	}
	/**
	 * Non-zero prefix ids start the menu path; the new root becomes the current menu. A null top
	 * clears both.
	 */
	private void setActiveProgressMenu(int prefixid, int prefixid2, DentalMenuItem visibletop)
	{
		if (visibletop==null)
		{
			m_TreeTopItem = null;
			m_InMenu = null;
		}
		else
		{
			MenuPath path = new MenuPath();
			if (prefixid != 0)
				path.addToMenuPath(prefixid);
			if (prefixid2 != 0)
				path.addToMenuPath(prefixid2);
			
			m_TreeTopItem = buildMenu(this.getDR().getModel(), null, path, visibletop);
			
			m_InMenu = m_TreeTopItem;
		}
	}
	public void setScrollOffset(int offset)
	{
		m_ScrollOffset = offset;
	}
	public void updateEnableStatus(DentalRecord DR)
	{
		if (m_TreeTopItem != null)
		{
			m_TreeTopItem.updateEnableStatus(DR, m_TreeTopItem);
			repaint();
		}
	}
	/**
	 * Works on a clone of each menu item, so the INHERITED collections are replaced on the copy by
	 * the parent's collections. An item not shown in the current context returns its parent and
	 * its whole subtree is left out; at the top this leaves the tree null.
	 */
	public MenuViewItem buildMenu(Mouth model, MenuViewItem parent, MenuPath menuPath, DentalMenuItem item)
	{
		item = (DentalMenuItem)item.clone();
		
		if (item.getAcceptCollection().contains(AcceptType.INHERITED) && parent !=null)
		{
			item.setAcceptCollection(parent.getMenuItem().getAcceptCollection());
		}
		
		if (item.getRejectCollection().contains(AcceptType.INHERITED) && parent !=null)
		{
			item.setRejectCollection(parent.getMenuItem().getRejectCollection());
		}
		
		// Items not shown in the current context are skipped together with their children
		if (m_InPlanTab)
		{
			if (m_InScheduling)
			{
				
				if (!item.m_ShowInScheduling)
					return parent;
			}
			else
				if (m_HighLevel)
				{
					
					if (!item.m_ShowInHighLevel)
						return parent;
					
				}
				else
				{
					
					if (!item.m_ShowInLowLevel)
						return parent;
				}
			
		}
		else
		{
			if (!item.m_ShowInProgress)
				return parent;
		}
		// Hidden items do not add their ID to the menu path, so their children's paths skip them.
		if (!item.isHidden())
			menuPath = new MenuPath(menuPath, item.getID());
		MenuViewItem node = new MenuViewItem(m_DR, parent, item, menuPath);
		node.setInPlanTab(m_InPlanTab);
		if (item.isDefaultChecked())
		{
			node.setChecked(true);
		}
		
		// In the plan tab every node starts expanded.
		if (item.isAutoExpand() || m_InPlanTab)
		{
			node.setExpanded(true);
		}
		
		// The return value of each recursive call is ignored; the child is added under node
		// through the parent passed in.
		for (int i = 0; i < item.getChildCount(); i++)
		{
			DentalMenuItem menu = (DentalMenuItem) item.getChildAt(null, i);
			buildMenu(model, node, menuPath, menu);
		}
		
		// Numbering runs after all children are built, so numbers follow the position among the
		// children that were kept.
		for (int i = 0; i < node.getChildren().size(); i++)
		{
			node.getChildAt(i).addjustNumbers(node, i);
		}
		
		return node;
	}
	/**
	 * Order matters: build the tree, then compute enable states on it, then size the component
	 * from the visible rows.
	 */
	public void setCurrentMenu(int prefixid, int prefixid2, DentalMenuItem visibletop)
	{
		setActiveProgressMenu(prefixid, prefixid2, visibletop);
		updateEnableStatus(m_DR);
		
		recalcHeight();
	}
}
