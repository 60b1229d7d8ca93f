package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * This class is used together with the TextButtonPanel to create the Romexis
 * specific Toolbar. It handles, for example, storing and restoring toolbar
 * settings between sessions, and give some API to control the toolbar and it's
 * content.
 * 
 */

public class RomexisToolBar {

	/**
	 * Constructor. Creates variables and takes initials settings
	 * from given arguments.
	 * 
	 * @param app Reference to the running application
	 * @param gs Reference to the global settings
	 */
	public RomexisToolBar(IRxApplication app, LinkedList<GlobalSetting> gs) {
		m_Instance = this;
		m_App = app;
		m_BaseProxy = app.getBaseProxy();
		m_CLocalSettings = app.getLocalSettings();
		m_ClientWS = app.getClientWorkstation();
		m_GlobalSettings = gs;
	}

	/**
	 * Set the active user and reload global settings according to
	 * given user.
	 * 
	 * @param cuser New user.
	 */
	public void setUser(CUser cuser) {
		m_User = cuser;
		// With a null user the toolbars are left exactly as they were, with no reset.
		if (m_User == null) {
			return;
		}

		// Order matters here. Defaults come first, then the masks from the permissions block, then
		// the user's saved global setting (key 700), so each later step overrides the earlier
		// ones.
		resetToolbars(-1, -1);
		
		// go through the user permissions block and fetch relevant info
		for (int perm : cuser.getPermissions()) {
			// Only permission values above 65536 are read as packed toolbar masks. Smaller values
			// are ordinary permissions and are skipped.
			if (perm > 65536) {
				decodeBits(perm, -1, -1, false);
			}
		}

		if (m_GlobalSettings == null) {
			return;
		}
		resetToGlobalSettings(m_GlobalSettings, m_User, -1, -1);
	}

	/**
	 * Reset toolbars againts global settings
	 * @param gs Global settings used
	 * @param cuser User
	 * @param mainc Main toolbar mask. Negative for all.
	 * @param subc Sub toolbar mask. Negative for all.
	 */
	private static void resetToGlobalSettings(LinkedList<GlobalSetting> gs, CUser cuser, int mainc, int subc) {
		// fetch user specific settings from global settings
		for (GlobalSetting s : gs) {
			// Key 700 with the person ID as its int value identifies this user's saved toolbar
			// block. saveChanges writes it in the same format.
			if (s.getSKey() == 700 &&
					s.getIntValue() == cuser.getPersonID()) {
				String v = s.getStringValue();
				if (v == null) {
					continue;
				}
				String[] vs = v.split(";");

				if (vs == null || vs.length < 1) {
					continue;
				}
				for (String e : vs) {
					int bits = -1;
					try {
						// Entries are hex masks separated by ';'. A mask whose main ID is 64 or
						// more has the sign bit set, so its 8-digit hex fails parseInt here. bits
						// then stays -1 and the entry is skipped, and so are empty or zero
						// entries.
						bits = Integer.parseInt(e, 16);
					} catch (NumberFormatException nfe) {}
					if (bits > 0) {
						decodeBits(bits, mainc, subc, true);
					}
				}
			}
		}
	}

	/**
	 * Reset a single toolbar
	 * @param main Main toolbar mask. Negative for all.
	 * @param sub Sub toolbar mask. Negative for all.
	 */
	private static void resetToolbar(int main, int sub) {
		// This resets one toolbar and then replays the permission masks and the saved settings for
		// that toolbar only. A toolbar created after setUser therefore still picks up the user's
		// layout.
		resetToolbars(main, sub);
		// maybe there was some settings for this toolbar accurred from the user
		// permissions block and global settings. If so, apply it to this toolbar
		if (m_Instance != null && m_Instance.m_User != null) {
			for (int perm : m_Instance.m_User.getPermissions()) {
				if (perm > 65536) {
					decodeBits(perm, main, sub, false);
				}
			}
		}
		if (m_Instance != null && m_Instance.m_GlobalSettings != null && m_Instance.m_User != null) {
			resetToGlobalSettings(m_Instance.m_GlobalSettings, m_Instance.m_User, main, sub);
		}
	}

	/**
	 * Used to reset Toolbars before applying user settings.
	 * Basically sets all button visible and all titles and borders
	 * back to their default states.
	 * @param mainc Main ToolBar mask. Negative for all.
	 * @param subc Sub ToolBar mask. Negative for all.
	 */
	private static void resetToolbars(int mainc, int subc) {
		int subber = 0;
		// large outer loop to handle all main toolbars
		for (Integer main : m_MainToolBars.keySet()) {
			if (mainc > 0 && main != mainc) {
				continue;
			}
			LinkedList<ToolBarInfo> tbs = m_SubToolBars.get(main);
			if (tbs == null || tbs.isEmpty()) {
				continue;
			}
			ToolBarInfo tb;
			// subber is counted here but never read. Each main toolbar gets its own 10-try budget
			// for concurrent list changes.
			int retry = 10; subber += tbs.size();
			// sub toolbar mask. they are shown/hidden as groups
			int firstsubid = tbs.getFirst().subID;
			// retry loop, the list may be modified while iterating
			do {
				try {
					for (Iterator<ToolBarInfo> it = tbs.iterator();it.hasNext();) {
						tb = it.next();
						if (tb.panel.getParent() == null || !tb.panel.getParent().isDisplayable()) {
						}
						if (tb.subID == firstsubid) {
							tb.mini.setVisible(false);
						}

						if (subc > 0 && subc != tb.subID) {
							continue;
						}
						// Should we show the border / title
						boolean showborder = true;
						boolean showtitle = false;

						// Titles (button labels) default on only for horizontal toolbars, that is
						// perRow 0 or below other than -1.
						if (tb.perRow < 1 && tb.perRow != -1) {
							showtitle = true;
						}

						// perRow 1 and -1 toolbars never get a border or a title panel.
						if (tb.perRow == 1 || tb.perRow == -1) {
							showborder = false;
						}

						// if the application is running in a small screen, hide titles unconditionally
						if (m_Instance != null &&
								(m_Instance.m_App.isInSmallXMode() || m_Instance.m_App.isInSmallYMode())) {
							showtitle = false;
						}

						toggleTitleAndBorder(tb, showborder, showtitle);
						for (JPanel p : tb.panels) {
							p.setVisible(true);
							if (p instanceof TextButtonPanel) {
								((TextButtonPanel)p).m_FakeButton.setVisible(true);
							}
						}
						tb.panel.setVisible(true);
					}
					retry = 0;
				} catch (Exception e) {
					// wait a moment and try again
					try {
						Thread.sleep(100);
					} catch(Exception e2) {}
					retry--;
				}
			} while (retry > 0);
		}
	}

	/**
	 * Apply toolbar and it's element settings from given mask
	 * @param bits Mask to apply. Format is as follows:
	 * the left most 7 bits indicate the main toolbar and the next 7 bits
	 * indicate the sub toolbar of said toolbar. The next 2 bits hold the
	 * title / border decoration. The 16 bits on the right side of the mask
	 * indicate button visibilities. A zero means the button is visible and
	 * a one means the button is hidden.
	 * 
	 * @param mainc Mask main toolbar. Negative for all.
	 * @param subc Mask for sub toolbar. Negative for all.
	 * @param toggledecor If true, toggle title and border visibility accordingly
	 * as defined by given mask
	 */
	private static void decodeBits(int bits, int mainc, int subc, boolean toggledecor) {
		// Mask layout, high to low: bits 25-31 main toolbar ID, 18-24 sub toolbar ID, 16-17
		// decoration, 0-15 one hidden flag per button. For example, main 1, sub 2 with button 3
		// hidden is 0x02000000 | 0x00080000 | 0x8 = 0x02080008.
		int maintoolbar = (bits >> 25) & 0x0000007f;
		int subtoolbar = (bits >> 18) & 0x0000007f;
		int decor = (bits >> 16) & 0x00000003;

		// The filter applies only when both mainc and subc are positive. With either one zero or
		// negative, every mask is applied whatever toolbar it names.
		if (mainc > 0 && subc > 0 &&
				(maintoolbar != mainc || subtoolbar != subc)) {
			return;
		}

		LinkedList<ToolBarInfo> tbs = m_SubToolBars.get(maintoolbar);
		if (tbs != null) {
			// The sub toolbar lists can change while they are iterated. A failed pass is retried
			// up to 10 times with 100 ms pauses, so this waits about one second at most before
			// giving up silently.
			int retry = 10;
			do {
				try {
					for (ToolBarInfo tb : tbs) {
						if (tb.subID == subtoolbar) {
							int c = 0;
							for (JPanel p : tb.panels) {
								// Button c is hidden when bit c is set. Only the first 16 panels
								// can be addressed, and for c of 32 or more the shift wraps to the
								// low bits.
								if ((bits & (1 << c)) != 0) {
									p.setVisible(false);
								} else {
									p.setVisible(true);
								}
								c++;
							}
							if (toggledecor) {
								boolean showtitle = false; boolean showborder = false;
								if (decor == 1 || decor == 3) {
									showtitle = true;
								}

								if (decor == 2 || decor == 3) {
									showborder = true;
								}
								// The arguments go in (title, border) order to a method that takes
								// (border, title). In effect decor value 1 (0x10000) drives the
								// border and value 2 (0x20000) drives the button labels, which is
								// the same pairing encodeBits writes.
								toggleTitleAndBorder(tb, showtitle, showborder);
							}
						}
					}
					retry = 0;
				} catch (Exception e) {
					// wait a moment and try again
					try {
						Thread.sleep(100);
					} catch(Exception e2) {}
					retry--;
				}
			} while (retry > 0);
		}
	}

	/**
	 * Encode given toolbar button into mask format used by the
	 * decodeBits function.
	 * 
	 * @param maintoolbar ID of the main toolbar
	 * @param subtoolbar ID of the sub toolbar
	 * @param panel Panel (button) number to encode
	 * @return Encoded mask
	 */
	public static int encodeToolBarButton(int maintoolbar, int subtoolbar, int panel) {
		int bits = (maintoolbar & 0x0000007f) << 25;
		bits |= (subtoolbar & 0x0000007f) << 18;
		// A panel index outside 0..15 contributes no button bit, because the shift wraps and the
		// 0xffff mask cuts it off. The decoration bits are always left zero.
		bits |= (1 << panel) & 0x0000ffff;
		return bits;
	}

	/**
	 * Encode a toolbar info into mask format
	 * @param tbi Toolbar to encode
	 * @return Encoded mask
	 */
	private static int[] encodeBits(ToolBarInfo tbi) {
		// Only ret[0] is ever filled; ret[1] stays 0.
		int maintoolbar = tbi.mainID;
		int subtoolbar = tbi.subID;
		int panels = 0;
		int c = 0;
		boolean allvisible = true;
		for (JPanel p : tbi.panels) {
			if (!p.isVisible()) {
				allvisible = false;
				panels |= (1 << c);
			}
			c++;
		}
		int[] ret = new int[2];
		int bits = (maintoolbar & 0x0000007f) << 25;
		bits |= (subtoolbar & 0x0000007f) << 18;
		bits |= (panels & 0x0000ffff);
		ret[0] = bits;

		// This reads the title of the first button panel. It assumes tbi.panels is non-empty and
		// that each TextButtonPanel has its label at index 1.
		Component title = tbi.panels.get(0).getComponent(1);
		boolean titlevisible = false;
		if (tbi.perRow < 1 && tbi.perRow != -1 && title != null) {
			titlevisible = title.isVisible();
		}
		boolean hasborder = (tbi.panel.getBorder() != null);

		if (titlevisible) {
			// 0x00020000 is decor value 2 and 0x00010000 is decor value 1. See decodeBits for how
			// each value maps back.
			ret[0] |= 0x00020000;
		}

		if (hasborder) {
			ret[0] |= 0x00010000;
		}

		return ret;
	}

	/**
	 * Update given setting to database
	 * @param key Settings key
	 * @param newSetting Setting object containing the new value
	 */
	private void updateSetting(int key, LocalSetting newSetting) {
		// Failures are shown to the user in a dialog instead of being thrown.
		try {
			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, key,
					m_ClientWS.getDeviceID(), newSetting);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(m_App.getMainFrame(),
					e.getMessage(), AdmText.L_TAB_LOCAL_SETTINGS,
					JOptionPane.ERROR_MESSAGE);
		}

	}

	// Main Toolbar identifiers

	/** Identifier of 2D Imaging Horizontal ToolBar */
	public static int TOOLBAR_2DIMAGING_HORIZONTAL = 1;
	/** Identifier of first sub toolbar part. */
	public static int TOOLBAR_2DIMAGING_HORIZONTAL_S1 = 1;
	/** Identifier of second sub toolbar part. */
	public static int TOOLBAR_2DIMAGING_HORIZONTAL_S2 = 2;
	/** Identifier of third sub toolbar part. */
	public static int TOOLBAR_2DIMAGING_HORIZONTAL_S3 = 3;
	/** Identifier of fourth sub toolbar part. */
	public static int TOOLBAR_2DIMAGING_HORIZONTAL_S4 = 4;
	/** Identifier of 2D Imaging Vertical ToolBar */
	public static int TOOLBAR_2DIMAGING_VERTICAL = 2;
	/** Identifier of first sub toolbar part. */
	public static int TOOLBAR_2DIMAGING_VERTICAL_S1 = 1;
	/** Identifier of second sub toolbar part. */
	public static int TOOLBAR_2DIMAGING_VERTICAL_S2 = 2;
	/** Identifier of third sub toolbar part. */
	public static int TOOLBAR_2DIMAGING_VERTICAL_S3 = 3;
	/** Identifier of fourth sub toolbar part. */
	public static int TOOLBAR_2DIMAGING_VERTICAL_S4 = 4;
	/** Identifier of 2D Imaging title ToolBar */
	public static int TOOLBAR_2DIMAGING_TITLE = 3;
	/** Identifier of 2D Imaging Processing ToolBar */
	public static int TOOLBAR_2DIMAGING_PROCESSING = 4;

	/** Identifier of Print Editor Horizontal ToolBar */
	public static int TOOLBAR_PRINTEDITOR_HORIZONTAL = 10;
	/** Identifier of first sub toolbar part. */
	public static int TOOLBAR_PRINTEDITOR_HORIZONTAL_S1 = 1;
	/** Identifier of second sub toolbar part. */
	public static int TOOLBAR_PRINTEDITOR_HORIZONTAL_S2 = 2;
	/** Identifier of third sub toolbar part. */
	public static int TOOLBAR_PRINTEDITOR_HORIZONTAL_S3 = 3;
	/** Identifier of fourth sub toolbar part. */
	public static int TOOLBAR_PRINTEDITOR_HORIZONTAL_S4 = 4;
	/** Identifier of fifth sub toolbar part. */
	public static int TOOLBAR_PRINTEDITOR_HORIZONTAL_S5 = 5;
	/** Identifier of sixth sub toolbar part. */
	public static int TOOLBAR_PRINTEDITOR_HORIZONTAL_S6 = 6;

	/** Identifier of 3D Imaging Horizontal ToolBar */
	public static int TOOLBAR_3DIMAGING_HORIZONTAL = 20;
	/** Identifier of first sub toolbar part. */
	public static int TOOLBAR_3DIMAGING_HORIZONTAL_S1 = 1;
	/** Identifier of second sub toolbar part. */
	public static int TOOLBAR_3DIMAGING_HORIZONTAL_S2 = 2;
	/** Identifier of third sub toolbar part. */
	public static int TOOLBAR_3DIMAGING_HORIZONTAL_S3 = 3;
	/** Identifier of fourth sub toolbar part. */
	public static int TOOLBAR_3DIMAGING_HORIZONTAL_S4 = 4;
	/** Identifier of fifth sub toolbar part. */
	public static int TOOLBAR_3DIMAGING_HORIZONTAL_S5 = 5;

	static RomexisToolBar m_Instance;
	IRxApplication m_App;
	CUser m_User;
	private IBaseProxy m_BaseProxy;
	private CLocalSettings m_CLocalSettings;
	private Device m_ClientWS;
	private LinkedList<GlobalSetting> m_GlobalSettings;
	static Hashtable<Integer,LinkedList<Integer>> m_UserSettings;

	/** Hashtable of toolbar names */
	public static Hashtable<Integer,String> m_ToolBarNames = new Hashtable<Integer,String>();
	/** Hashtable of main toolbars */
	public static Hashtable<Integer,JPanel> m_MainToolBars = new Hashtable<Integer,JPanel>();
	/** Hashtable of sub toolbars */
	public static Hashtable<Integer,LinkedList<ToolBarInfo>> m_SubToolBars = new Hashtable<Integer,LinkedList<ToolBarInfo>>();

	public static void registerMainToolBar(final JPanel panel, final int panelID,
			final String toolBarName) {
		// add panel to maintoolbars tree and name of the toolbar
		m_MainToolBars.put(panelID, panel);
		m_ToolBarNames.put(panelID, toolBarName);
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.isPopupTrigger()) {
					// The press is replayed as a release because some platforms report the popup
					// trigger on press and others on release.
					mouseReleased(new MouseEvent((Component)me.getSource(), me.getID(), me.getWhen(), me.getModifiers(),
							me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger()));
				}
			}
			@Override
			public void mouseReleased(MouseEvent me) {
				// Without permission 22 the user cannot open the toolbar menus. With no instance
				// or no user the menu is allowed.
				if (m_Instance != null && m_Instance.m_User != null &&
						!m_Instance.m_User.hasPermission(22)) {
					return;
				}
				if (me.isPopupTrigger()) {
					final LinkedList<ToolBarInfo> tbs = m_SubToolBars.get(panelID);
					if (tbs == null || tbs.isEmpty()) {
						System.out.println("registerMainToolBar:MouseListener:no sub toolbars");
						return;
					}
					JPopupMenu toolbars = new JPopupMenu();
					JMenu it = new JMenu(ResBase.L_TOOLBAR_TOOLBARS);
					JMenuItem ha = new JMenuItem(ResBase.L_TOOLBAR_HIDE_ALL);
					ha.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							// sub toolbar mask. they are hidden as a group
							int firstsubid = tbs.getFirst().subID;
							for (ToolBarInfo tb : tbs) {
								tb.panel.setVisible(false);
								if (tb.subID == firstsubid) {
									tb.mini.setVisible(true);
								}
							}
							saveChanges();
						}
					});
					JMenuItem sa = new JMenuItem(ResBase.L_TOOLBAR_SHOW_ALL);
					sa.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							// sub toolbar mask. they are shown as a group
							int firstsubid = tbs.getFirst().subID;
							for (ToolBarInfo tb : tbs) {
								tb.panel.setVisible(true);
								if (tb.subID == firstsubid) {
									tb.mini.setVisible(false);
								}
							}
							saveChanges();
						}
					});
					it.add(ha);
					it.add(sa);
					// The sub IDs are counted first. The per-toolbar check list only appears when
					// the main toolbar has more than one distinct sub ID, and each sub ID is
					// listed once.
					LinkedList<Integer> added = new LinkedList<Integer>();
					for (ToolBarInfo tb : tbs) {
						if (!added.contains(new Integer(tb.subID))) {
							added.add(new Integer(tb.subID));
						}
					}
					int unique = added.size();
					added = new LinkedList<Integer>();
					if (unique > 1) {
						it.addSeparator();
						for (final ToolBarInfo tb : tbs) {
							final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(tb.title);
							if (tb.panel.isVisible()) {
								mi.setSelected(true);
							} else {
								mi.setSelected(false);
							}
							mi.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent ae) {
									if (mi.isSelected()) {
										tb.panel.setVisible(true);
									} else {
										tb.panel.setVisible(false);
									}
									// check if all toolbars are hidden
									boolean allhidden = true;
									for (ToolBarInfo tbc : tbs) {
										if (tbc.panel.isVisible()) {
											allhidden = false;
											break;
										}
									}
									// if so, show the mini button
									if (allhidden) {
										// When every sub toolbar is hidden, the mini button of the
										// first list entry becomes the only way back.
										tbs.getFirst().mini.setVisible(true);
									} else {
										tbs.getFirst().mini.setVisible(false);
									}
									saveChanges();
								}
							});
							if (!added.contains(new Integer(tb.subID))) {
								it.add(mi);
								added.add(new Integer(tb.subID));
							}
						}
					}
					toolbars.add(it);
					JMenuItem reset = new JMenuItem(ResBase.L_TOOLBAR_RESET_TOOLBARS);
					reset.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							// Unlike resetToolbar, this reset replays the permission masks but not
							// the saved global setting. The saveChanges call that follows then
							// overwrites that setting.
							resetToolbars(panelID, -1);
							if (m_Instance != null && m_Instance.m_User != null) {
								for (int perm : m_Instance.m_User.getPermissions()) {
									if (perm > 65536) {
										decodeBits(perm, panelID, -1, false);
									}
								}
							}
							saveChanges();
						}
					});
					toolbars.addSeparator();
					toolbars.add(reset);
					toolbars.show((Component)me.getSource(), me.getX(), me.getY());
				}
			}
		});
	}

	/**
	 * This rebuilds the whole saved string from the visible state of every registered toolbar. It
	 * runs before the user check, so without a user the work is done but nothing is stored.
	 */
	private static void saveChanges() {
		// Go through the Main Toolbars

		// Sub toolbar IDs already encoded for each main toolbar, so each sub toolbar is saved once
		Hashtable<Integer,LinkedList<Integer>> checked = new Hashtable<Integer,LinkedList<Integer>>();

		String saveString = "";
		for (Integer main : m_MainToolBars.keySet()) {
			LinkedList<ToolBarInfo> subs = m_SubToolBars.get(main);
			if (subs == null) {
				continue;
			}
			for (ToolBarInfo s : subs) {
				LinkedList<Integer> sc = checked.get(main);
				Integer sub = new Integer(s.subID);
				if (sc != null) {
					if (sc.contains(sub)) {
						continue;
					}
				} else {
					sc = new LinkedList<Integer>();
				}

				sc.add(sub);
				checked.put(main, sc);

				int[] bits = encodeBits(s);
				// Each sub toolbar adds one lowercase hex mask followed by ';', for example
				// "2080008;".
				saveString += Integer.toHexString(bits[0]) + ";";
			}
		}

		if (m_Instance == null || m_Instance.m_User == null ||
				m_Instance.m_GlobalSettings == null) {
			return;
		}
		// look for an existing toolbar setting of this user,
		// if we find it, we have it in oldsetting
		boolean settingfound = false;
		GlobalSetting oldsetting = null;
		for (GlobalSetting gs : m_Instance.m_GlobalSettings) {
			if (gs.getSKey() == 700 &&
					gs.getIntValue() == m_Instance.m_User.getPersonID()) {
				oldsetting = gs;
				settingfound = true;
				break;
			}
		}

		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(700);
		gs.setIntValue(m_Instance.m_User.getPersonID()); // used to identify the ToolBar block on user settings

		gs.setStringValue(saveString);
		gs.setUpdatedBy(m_Instance.m_User.getPersonID());

		try {
			// An existing block is replaced on the server and mirrored into the cached object. A
			// new one is inserted and added to RxSettings' global list, not to m_GlobalSettings.
			if (settingfound) {
				m_Instance.m_BaseProxy.replaceGlobalSettingValue(gs);
				oldsetting.setStringValue(gs.getStringValue());
				oldsetting.setClean();
			} else {
				GlobalSetting ngs = m_Instance.m_BaseProxy.insertGlobalSettingValue(gs);
				RxSettings.getGlobalSettings().add(ngs);
			}
		} catch(Exception ex) {
			// oops something went wrong
			System.out.println("RomexisToolBar:error saving changes:" + ex);
		}
	}

	private static void toggleTitleAndBorder(ToolBarInfo tb, boolean showborder, boolean showtitle) {
		// The label or title of the toolbar is the first part of the panel. Hide it if needed.
		Component title = tb.panel.getComponent(0);
		// The title panel (component 0) follows the border flag, not the title flag. The title
		// flag controls the button labels instead.
		if (!showborder) {
			title.setVisible(false);
		} else {
			title.setVisible(true);
		}
		// Border might be removed if it's set so
		if (!showborder) {
			tb.panel.setBorder(null);
		} else {
			Border inner = RoundedBorder.createRoundedBorder(10,1.5f, new Color(90,117,188));
			Border outer = BorderFactory.createEmptyBorder(1, 2, 2, 1);
			tb.panel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		}
		// Button includes label that can be shown if needed
		for (JPanel p : tb.panels) {
			if (showtitle) {
				// component 1 is the label
				p.getComponent(1).setVisible(true);
			} else {
				// hide the button label
				p.getComponent(1).setVisible(false);
			}
		}
	}

	public static ImageIcon getScaledIcon(AbstractButton but) {
		Icon myIcon = but.getIcon();
		BufferedImage b = new java.awt.image.BufferedImage(myIcon.getIconWidth(), myIcon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
		myIcon.paintIcon(but, b.createGraphics(), 0,0);
		// This produces a 26x16 image with the icon scaled to 16x16 at x = 10, the same as
		// getScaledIcon(icon, 10).
		BufferedImage bn = new BufferedImage(26,16,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bn.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(b,10,0,16,16,null);
		g2.dispose();
		return new ImageIcon(bn);
	}

	public static ImageIcon getScaledIcon(Icon myIcon) {
		return getScaledIcon(myIcon, 10);
	}

	// Scales the icon to 16x16 and places it xoffset pixels from the left edge
	public static ImageIcon getScaledIcon(Icon myIcon, int xoffset) {
		BufferedImage b = new BufferedImage(myIcon.getIconWidth(), myIcon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
		myIcon.paintIcon(new JButton(), b.createGraphics(), 0,0);
		// The width is 16 + xoffset. A negative xoffset below -15 gives a non-positive width, and
		// BufferedImage rejects that.
		BufferedImage bn = new BufferedImage(16 + xoffset,16,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bn.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(b,xoffset,0,16,16,null);
		g2.dispose();
		return new ImageIcon(bn);
	}

	/**
	 * Creates a ToolBar
	 * @param title Title or label of the Toolbar
	 * @param buttons List of buttons the toolbar will contain
	 * @param perRow If > 0, how much buttons per row.
	 * If -1, the buttons are laid out in a single row using their
	 * original icons and without labels.
	 * If equal to 1 or -1, the toolbar is drawn without border and
	 * its title panel is hidden.
	 * @param panelID ID of the main ToolBar this sub toolbar belongs to
	 * @param subParID ID of the sub toolbar this has as part of said main toolbar
	 * @return A panel containing and holding all the panels given
	 */
	public static JPanel createToolBarPanel(String title, final LinkedList<AbstractButton> buttons, final int perRow,
			final int panelID, final int subParID) {

		// The outer panel is what will be returned after filled with content
		final JPanel inputButtonPanelO = PanelFactory.createEmptyPanel(1);
		inputButtonPanelO.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		// Intermediate panel holds the inner button panel
		final JPanel inputButtonPanelIO = PanelFactory.createEmptyPanel(1);

		// perRow 1 and -1 use a plain panel. Other values use the gradient panel, which is
		// vertical when perRow is 1 or more.
		final JPanel inputButtonPanelI = (perRow == 1 || perRow == -1 ? new JPanel() :
			new GradientJPanel(new Color(222,228,241), true, perRow >= 1));
		inputButtonPanelI.setLayout(new BoxLayout(inputButtonPanelI,
				perRow < 1 ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		inputButtonPanelI.setAlignmentX(0.0f);
		inputButtonPanelI.setAlignmentY(0.0f);
		inputButtonPanelI.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		inputButtonPanelIO.setOpaque(false);
		inputButtonPanelO.setOpaque(false);
		inputButtonPanelI.setOpaque(false);

		 // we keep here all the panels of ToolBarButtons
		final ArrayList<JPanel> panels = new ArrayList<JPanel>();

		if (perRow > 0) {
			inputButtonPanelI.setAlignmentX(0.5f);
			int b = 0;
			while (b < buttons.size()) {
				JPanel row = PanelFactory.createEmptyPanel(0);
				row.setOpaque(false);
				for (int i=0;i < perRow && b < buttons.size();i++, b++) {
					AbstractButton button = buttons.get(b);
					JPanel tp = new TextButtonPanel(button, inputButtonPanelI);
					panels.add(tp);
					tp.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 1));
					// Component 1 of a TextButtonPanel is its label. Labels start hidden for
					// multi-row toolbars.
					Component s = tp.getComponent(1);
					s.setVisible(false);
					row.add(tp);
				}
				// line the row to middle of panel

				Dimension d = row.getPreferredSize();
				row.setMaximumSize(d);
				row.setAlignmentX(0.5f);
				inputButtonPanelI.add(Box.createHorizontalGlue());
				inputButtonPanelI.add(row);
				inputButtonPanelI.add(Box.createHorizontalGlue());
			}
		} else {
			inputButtonPanelI.add(Box.createHorizontalGlue());
			for (AbstractButton button : buttons) {
				JPanel tp = new TextButtonPanel(button, inputButtonPanelI);
				panels.add(tp);
				if (perRow == -1) {
					((TextButtonPanel)tp).m_UseOrigIcons = true;
					tp.setBorder(null);
					Component s = tp.getComponent(1);
					s.setVisible(false);
				}
				if (m_Instance != null &&
						(m_Instance.m_App.isInSmallXMode() || m_Instance.m_App.isInSmallYMode())) {
					Component s = tp.getComponent(1);
					s.setVisible(false);
				}
				inputButtonPanelI.add(tp);
			}
			inputButtonPanelI.add(Box.createHorizontalGlue());
		}
		Border inner = RoundedBorder.createRoundedBorder(10,1.5f, new Color(90,117,188));
		Border outer = BorderFactory.createEmptyBorder(1, 2, 2, 1);
		if (perRow != 1 && perRow != -1) {
			inputButtonPanelO.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		} else {
			inputButtonPanelO.setBorder(null);
		}
		Border inner2 = (perRow < 1 ?
				BorderFactory.createEmptyBorder(0, 1, 0, 1):
					BorderFactory.createEmptyBorder(2, 2, 2, 2));
		inputButtonPanelI.setBorder(inner2);
		inputButtonPanelIO.setBorder(outer);

		inputButtonPanelIO.add(inputButtonPanelI);

		AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {

				if (m_Instance != null && m_Instance.m_User != null &&
						!m_Instance.m_User.hasPermission(22)) {
					return;
				}
				JPopupMenu menu = new JPopupMenu();
				final JCheckBoxMenuItem m1 = new JCheckBoxMenuItem(ResBase.L_TOOLBAR_SHOW_LABELS);
				if (perRow < 1 && perRow != -1) {
					// Only horizontal toolbars with labels (perRow below 1, not -1) offer the
					// label toggle. The toggle's state comes from the first button panel.
					Component s = panels.get(0).getComponent(1);
					if (s.isVisible()) {
						m1.setSelected(true);
					} else {
						m1.setSelected(false);
					}
				} else {
					m1.setSelected(false);
					m1.setEnabled(false);
				}
				m1.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						LinkedList<ToolBarInfo> tbs = m_SubToolBars.get(panelID);
						// The label and border toggles act on every sub toolbar of this main
						// toolbar, not only this one.
						for (ToolBarInfo tb : tbs) {
							for (JPanel p : tb.panels) {
								Component s = p.getComponent(1);
								s.setVisible(m1.isSelected());
							}
						}
						saveChanges();
					}
				});

				final JCheckBoxMenuItem m2 = new JCheckBoxMenuItem(ResBase.L_TOOLBAR_SHOW_BORDERS);
				if (perRow == 1 || perRow == -1) {
					m2.setSelected(false);
					m2.setEnabled(false);
				}
				m2.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						LinkedList<ToolBarInfo> tbs = m_SubToolBars.get(panelID);
						for (ToolBarInfo tb : tbs) {
							// The title of the toolbar is the first part of the panel. Hide it if needed.
							Component title = tb.panel.getComponent(0);
							if (m2.isSelected()) {
								title.setVisible(true);
								Border inner = RoundedBorder.createRoundedBorder(10,1.5f, new Color(90,117,188));
								Border outer = BorderFactory.createEmptyBorder(1, 2, 2, 1);
								tb.panel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
							} else {
								title.setVisible(false);
								tb.panel.setBorder(null);
							}
						}
						saveChanges();
					}
				});

				// check whether we need to enable/disable items
				Component title = inputButtonPanelO.getComponent(0);
				if (title.isVisible()) {
					m2.setSelected(true);
				} else {
					m2.setSelected(false);
				}

				if (m1.isEnabled()) {
					menu.add(m1);
				}

				if (m2.isEnabled()) {
					menu.add(m2);
				}
				if (m1.isEnabled() || m2.isEnabled()) {
					menu.addSeparator();
				}
				JMenu m3 = new JMenu(ResBase.L_TOOLBAR_CUSTOMIZE);
				if (buttons != null) {
					int count = 0;
					for (final AbstractButton but : buttons) {
						ImageIcon newi = getScaledIcon(but);
						String btitle = (String)but.getClientProperty("Romexis.ButtonTitle");
						if (btitle == null) {
							btitle = but.getToolTipText();
						}
						final JCheckBoxMenuItem bi = new JCheckBoxMenuItem(btitle, newi);
						final int cur = count;
						bi.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								but.setVisible(bi.isSelected());
								LinkedList<ToolBarInfo> tbs = m_SubToolBars.get(panelID);
								for (ToolBarInfo tbi : tbs) {
									// The same button index is hidden in every registered copy of
									// this sub toolbar. The bound check skips copies that have
									// fewer panels.
									if (tbi.subID == subParID && cur < tbi.panels.size()) {
										tbi.panels.get(cur).setVisible(bi.isSelected());
									}
								}
								saveChanges();
							}
						});
						// panels and buttons are assumed to be the same length and in the same
						// order, so count indexes both.
						if (panels.get(count).isVisible()) {
							bi.setSelected(true);
						} else {
							bi.setSelected(false);
						}
						m3.add(bi);
						count++;
					}
				}

				menu.add(m3);
				menu.addSeparator();
				JMenuItem reset = new JMenuItem(ResBase.L_TOOLBAR_RESET_TOOLBAR);
				reset.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						resetToolbars(panelID, subParID);
						if (m_Instance != null && m_Instance.m_User != null) {
							for (int perm : m_Instance.m_User.getPermissions()) {
								if (perm > 65536) {
									decodeBits(perm, panelID, subParID, false);
								}
							}
						}
						saveChanges();
					}
				});
				menu.add(reset);

				menu.show((Component) ae.getSource(), 8, 8);
			}
		};

		// Decorated label and the menu button here
		JPanel lp = getLabelPanel(title, true, action);

		inputButtonPanelI.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (me.isPopupTrigger()) {
					// The popup trigger is checked on click only. On platforms that flag the
					// trigger on press or release, this may never fire.
					action.actionPerformed(new ActionEvent(me.getSource(), me.getID(), null));
				}
			}
		});
		inputButtonPanelO.add(lp);
		inputButtonPanelO.add(inputButtonPanelIO);

		if (inputButtonPanelI instanceof GradientJPanel) {
			((GradientJPanel)inputButtonPanelI).linkPanel(((GradientJPanel)lp));
			((GradientJPanel)lp).linkPanel(((GradientJPanel)inputButtonPanelI));
		}

		if (perRow < 1) {
			// limit the width of the panel
			Dimension d = inputButtonPanelO.getPreferredSize();
			inputButtonPanelO.setMaximumSize(d);
		}

		if (perRow == 1 || perRow == -1) {
			// no label panel for these toolbars
			lp.setVisible(false);
		}
		final JPanel panel;
		panel = inputButtonPanelO;

		// gather and data to defined toolbar button panels and add it to the
		// sub tree

		ToolBarInfo info = new ToolBarInfo();
		info.title = new String(title);
		info.buttons = buttons;
		info.subID = subParID;
		info.mainID = panelID;
		info.panel = panel;
		info.perRow = perRow;
		info.panels = panels;

		// Index 2 is the text label, because getLabelPanel adds a strut, then glue, then the
		// label.
		Component lc = lp.getComponent(2);
		if (lc instanceof JLabel) {
			info.titleLabel = ((JLabel)lc);
		}

		// add a mini
		JPanel main = m_MainToolBars.get(panelID);
		main.add(info.mini);
		info.main = main;

		// add the toolbar info to our handler

		LinkedList<ToolBarInfo> toolbars = m_SubToolBars.get(panelID);
		if (toolbars == null) {
			toolbars = new LinkedList<ToolBarInfo>();
		}

		boolean already = false;

		if (!already) {
			toolbars.add(info);
		}

		m_SubToolBars.put(panelID, toolbars);
		// We try and reset the toolbar each time one is created
		resetToolbar(panelID, subParID);

		// Listens when a toolbararea (main panel) is disposed
		inputButtonPanelO.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent ae) { }
			public void ancestorMoved(AncestorEvent ae) { }
			// An entry is dropped only when more than one entry with the same IDs and a hidden or
			// missing mini exists. That removes a duplicate left by re-creating the toolbar while
			// keeping the last copy.
			public void ancestorRemoved(AncestorEvent ae) {
				LinkedList<ToolBarInfo> toolbars = m_SubToolBars.get(panelID);
				int count = 0;
				for (ToolBarInfo tbi : toolbars) {
					if (tbi.mainID == info.mainID &&
							tbi.subID == info.subID &&
							(tbi.mini == null ||
							!tbi.mini.isVisible())) {
						count++;
					}
				}
				if (count > 1) {
					toolbars.remove(info);
				}
			}
		});

		// Returned outer panel is for caller to be added somewhere (i.e. in a drop panel)
		return inputButtonPanelO;
	}

	// Images used in the decorated label
	static Icon iup   = ResBase.loadIcon("i_toolbar_mod.png");
	static Icon iup_s = ResBase.loadIcon("i_toolbar_mod_s.png");
	static Icon iup_h = ResBase.loadIcon("i_toolbar_mod_h.png");

	/**
	 * Set main toolbars sub toolbars title
	 * @param mainID Main toolbar ID
	 * @param subID Sub toolbar ID
	 * @param title New title
	 */
	public static void setSubToolBarTitle(int mainID,int subID, String title) {
		// Throws if no sub toolbars are registered for mainID.
		LinkedList<ToolBarInfo> tbs = m_SubToolBars.get(mainID);
		for (ToolBarInfo tbi : tbs) {
			if (tbi.subID == subID && tbi.titleLabel != null) {
				tbi.titleLabel.setText(title);
			}
		}
	}

	/**
	 * Used to return a decorated label panel for a toolbar.
	 * They are customly modified as needed.
	 * 
	 * @param label String used as label
	 * @param open Not used.
	 * @param action ActionListener added to the menu button.
	 * If null, no button is created and returned panel is modified
	 * accordingly.
	 * @return Decorated label panel
	 */
	public static JPanel getLabelPanel(String label, boolean open, ActionListener action) {

		Icon icon = iup;

		JPanel p = new GradientJPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentX(0.0f);
		p.setAlignmentY(0.0f);
		p.setBorder(BorderFactory.createEmptyBorder(1, 0, 2, 0));
		Color dbc = new Color(90,117,188);

		JLabel textLabel = new JLabel(label) {
			@Override
			public void paintComponent(Graphics g) {
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				getDisplayedMnemonicIndex();
				g.setColor(getForeground());
				Font f = getFont();
				String t = getText();
				if(t == null || t.length()==0) return;
				// Text is drawn with its baseline at the font size, ignoring alignment and
				// mnemonic.
				g.drawString(t, 0, f.getSize());
			}
		};
		textLabel.setHorizontalTextPosition(JLabel.CENTER);
		textLabel.setBackground(dbc);
		p.setBackground(dbc);
		textLabel.setForeground(Color.WHITE);
		textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));

		p.add(Box.createHorizontalStrut(8));
		p.add(Box.createHorizontalGlue());
		p.add(textLabel);

		JButton b = null;
		if (action != null) {
			b = new JButton(icon);
			b.setRolloverIcon(iup_h);
			b.setSelectedIcon(iup_s);
			b.setPressedIcon(iup_s);
			b.addActionListener(action);

			Dimension d = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			b.setMaximumSize(d);
			b.setMinimumSize(d);
			b.setPreferredSize(d);
			b.setSize(d);
			b.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			b.setOpaque(false);
		}
		JLabel iconLabel = new JLabel(icon);

		iconLabel.setHorizontalTextPosition(JLabel.RIGHT);
		iconLabel.setBackground(dbc);

		if (b != null) {
			p.add(Box.createHorizontalGlue());	
			p.add(b);
			p.add(Box.createHorizontalStrut(8));
		} else {
			p.add(Box.createHorizontalGlue());
		}

		iconLabel.setHorizontalAlignment(JLabel.RIGHT);
		// The width may stretch freely while the height stays at the preferred size.
		p.setMaximumSize(new Dimension(9999,p.getPreferredSize().height));
		return p;
	}
}
