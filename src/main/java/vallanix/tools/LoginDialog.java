/*
 * Shows a login or approval dialog that takes a user name, typed or read from a card swipe, and
 * optionally a password, then passes them to LoginModule.login in getApproval. createUI builds the
 * fields, label rows, optional evaluation panel and buttons, and wires the listeners. The two
 * constructors that take a resource proxy call it; after the frame-only constructor the caller
 * must call createUI before using the dialog. Card input is recognised by a leading '%' or ';'.
 * Each Enter records in m_RowPos where a track starts, and a 500 ms timer, restarted per track,
 * cuts the user id and password out of the configured tracks and offsets. onOK, onChangePassword
 * and onCancel hide the dialog and leave m_UserName, m_Password and m_WasCancelled behind, which
 * getApproval then reads.
 */
package vallanix.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.User;

public class LoginDialog extends RxDialog {

	/** Password field that ignores paste. */
	public class JPasswordFieldNP extends JPasswordField {
		/**
		 * n is the column count handed to JPasswordField; it sets the preferred width, not a
		 * length limit.
		 */
		public JPasswordFieldNP(final short n) {
			super(n);
		}

		/**
		 * Empty override: calling paste() on this field does nothing.
		 */
		@Override
    public void paste() {
		}
	}

	/** Text field that ignores paste. */
	public class JTextFieldNP extends JTextField {
		public JTextFieldNP(final short n) {
			super(n);
		}

		@Override
    public void paste() {
		}
	}

	/**
	 * Left and top alignment keep rows flush inside a vertical BoxLayout, and the 10000x10000
	 * maximum lets BoxLayout stretch the row rather than cap it at its preferred size.
	 */
	public static JPanel createHorizontalBox() {
		final JPanel panel = new JPanel();
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		final Dimension max = new Dimension(10000, 10000);
		panel.setMaximumSize(max);
		return panel;
	}

	/**
	 * True while m_Timer is counting down to evaluate a swipe; getSwipeAndPassword and a failed
	 * swipe reset it.
	 */
	private boolean m_TimerOn = false;

	private Timer m_Timer;

	/**
	 * The active user name field: m_UserNameFieldNP when a password is required, otherwise the
	 * masked m_UserNameFieldNPP.
	 */
	private JTextField m_UserNameField;

	private JTextFieldNP m_UserNameFieldNP;

	private JPasswordFieldNP m_UserNameFieldNPP;

	private JPasswordFieldNP m_PasswordField;

	/**
	 * Set by onOK, onChangePassword or onCancel; clearUsername sets it to null, which getApproval
	 * uses to tell whether any of them ran.
	 */
	private String m_UserName;

	private String m_Password;

	private int m_SwipeInputCount;

	private IResourceProxy m_ResourceProxy;

	private String m_Title;

	private String m_Error;

	private JPanel m_Container;

	private JPanel m_OuterContainer;

	private boolean m_WasCancelled;

	private boolean m_PasswordRequired;

	private boolean m_SwipeRequired;

	private boolean m_bADLogonRequired = false;

	/**
	 * Start offset (inclusive) of the user id within its track; m_UIDEnd is exclusive once
	 * createUI adds one to it.
	 */
	private int m_UIDBeg;

	private int m_UIDEnd;

	/**
	 * Index into m_RowPos of the track that holds the user id.
	 */
	private int m_TrackNo;

	private int m_PassBeg;

	private int m_PassEnd;

	private int m_PassTrackNo;

	private JLabel m_SwipeError;

	/**
	 * Start offset of each card track within the user name text; entry 0 is always 0, and each
	 * Enter appends the current text length.
	 */
	private int[] m_RowPos = new int[] { 0 };

	private boolean m_IsSwipe;

	private static String m_HiddenText;

	private boolean m_Approval = false;

	private boolean m_GradeEvaluate = true;

	private boolean m_FreeEvaluate = true;

	private boolean m_EnforceEvaluate = true;

	private boolean m_MustEvaluate = true;

	private String m_FreeEvaluation;

	/**
	 * -1 means no grade chosen; otherwise it is the position among the non-blank grade texts
	 * loaded into m_GradeComboBox.
	 */
	private int m_GradeEvaluation = -1;

	private JTextField m_FreeEvalTextField;

	private JComboBox m_GradeComboBox;

	private JPanel m_EvaluationPanel;

	/**
	 * Builds no UI, so m_UserNameField, m_PasswordField and m_SwipeError stay null until createUI
	 * runs; calling clearPassword or getApproval before that throws NullPointerException.
	 */
	public LoginDialog(final Frame frame) {
		super(frame, "Romexis", false, true);
		m_bADLogonRequired = RxSettings.getGN(21, 0) > 0;
	}

	public LoginDialog(final Frame frame, final IResourceProxy resourceProxy, final boolean modal,
	        final boolean passreq, final String title, final String error, final boolean cancancel,
	        final boolean mustswipe) {
		super(frame, title, modal, true);
		m_bADLogonRequired = RxSettings.getGN(21, 0) > 0;
		createUI(getContentPane(), resourceProxy, modal, passreq, title, error, cancancel, mustswipe, false, false);
		pack();
		setResizable(false);
	}

	public LoginDialog(final Frame frame, final IResourceProxy resourceProxy, final boolean modal,
	        final boolean passreq, final String title, final String error, final boolean cancancel,
	        final boolean mustswipe, final boolean approval) {
		super(frame, title, modal, true);
		// m_Approval must be set before createUI, which picks the approval layout from it; only
		// this constructor replaces the evaluation flags' default of true with settings.
		m_Approval = approval;
		m_FreeEvaluate = RxSettings.getGN(304, 0) > 0;
		m_GradeEvaluate = RxSettings.getGN(303, 0) > 0;
		m_EnforceEvaluate = RxSettings.getGN(305, 0) > 0;
		m_bADLogonRequired = RxSettings.getGN(21, 0) > 0;
		createUI(getContentPane(), resourceProxy, modal, passreq, title, error, cancancel, mustswipe, false, false);
		pack();
		setResizable(false);
	}

	public String getEvaluationString() {
		return m_FreeEvaluation;
	}

	public int getEvaluationInt() {
		return m_GradeEvaluation;
	}

	public String getUsername() {
		return m_UserName;
	}

	public String getPassword() {
		return m_Password;
	}

	/**
	 * Clears the password field and the stored password.
	 */
	public void clearPassword() {
		m_PasswordField.setText("");
		m_Password = null;
	}

	/**
	 * Clears the username field, the swipe state and the stored username.
	 */
	public void clearUsername() {
		// A fresh array restarts track bookkeeping, so the next swipe's first track begins at
		// offset 0; the black foreground undoes the white used to hide swiped text.
		m_RowPos = new int[] { 0 };
		m_UserNameField.setText("");
		m_UserNameField.setForeground(Color.BLACK);
		m_IsSwipe = false;
		m_UserName = null;
	}

	/**
	 * Positions the cursor to the username input field.
	 */
	public void setUsernameFocus() {
		m_UserNameField.requestFocusInWindow();
	}

	/**
	 * Builds the login UI into the given container. In approval mode an
	 * evaluation panel and an ok/cancel panel are added; otherwise a login
	 * button panel (or ok/cancel panel without password) is added and the
	 * container may be made transparent.
	 */
	public void createUI(final Container container, final IResourceProxy resourceProxy, final boolean modal,
	        final boolean passreq, final String title, final String error, final boolean cancancel,
	        final boolean mustswipe, final boolean maketransparent, final boolean showChangePwd) {
		if (m_Approval) {
			setHelpText("-");
		}
		m_ResourceProxy = resourceProxy;
		m_Title = title;
		m_Error = error;
		m_PasswordRequired = passreq;
		m_SwipeRequired = mustswipe;
		// With the defaults 1 and 9, the increment makes the pair 1 and 10, so substring(1, 10)
		// takes nine characters and skips the sentinel at offset 0. An inverted or negative pair
		// falls back to 1 and 9.
		m_UIDBeg = RxSettings.getGN(4, 1);
		m_UIDEnd = RxSettings.getGN(5, 9);
		m_UIDEnd++;
		if ((m_UIDBeg >= m_UIDEnd) || (m_UIDBeg < 0) || (m_UIDEnd < 0)) {
			m_UIDBeg = 1;
			m_UIDEnd = 9;
		}
		m_TrackNo = RxSettings.getGN(6, 0);
		m_PassBeg = RxSettings.getGN(8, 1);
		m_PassEnd = RxSettings.getGN(9, 9);
		m_PassEnd++;
		if ((m_PassBeg >= m_PassEnd) || (m_PassBeg < 0) || (m_PassEnd < 0)) {
			m_PassBeg = 1;
			m_PassEnd = 9;
		}
		m_PassTrackNo = RxSettings.getGN(10, 0);
		m_IsSwipe = false;
		// Without a password the user name itself is masked in a password field; both variants
		// ignore paste().
		if (m_PasswordRequired) {
			m_UserNameFieldNP = new JTextFieldNP((short) 25);
			m_UserNameField = m_UserNameFieldNP;
		}
		else {
			m_UserNameFieldNPP = new JPasswordFieldNP((short) 25);
			m_UserNameField = m_UserNameFieldNPP;
		}
		m_UserNameField.setMaximumSize(new Dimension(m_UserNameField.getPreferredSize().width, 24));
		m_PasswordField = new JPasswordFieldNP((short) 25);
		m_PasswordField.setMaximumSize(new Dimension(m_PasswordField.getPreferredSize().width, 24));
		m_Container = new JPanel();
		m_Container.setLayout(new BoxLayout(m_Container, BoxLayout.Y_AXIS));
		final JPanel swipepanel1 = createHorizontalBox();
		final JLabel swipe1Label = new JLabel(ResResource.L_USERNAME);
		swipepanel1.setOpaque(false);
		swipe1Label.setOpaque(false);
		swipe1Label.setHorizontalAlignment(SwingConstants.RIGHT);
		swipepanel1.add(swipe1Label);
		swipepanel1.add(PanelFactory.createFillerX());
		swipepanel1.add(m_UserNameField);
		m_Container.add(swipepanel1);
		if (passreq) {
			m_Container.add(Box.createVerticalStrut(8));
			final JPanel pswpanel = createHorizontalBox();
			pswpanel.setOpaque(false);
			final JLabel pswlabel = new JLabel(ResResource.L_PASSWORD);
			pswlabel.setOpaque(false);
			pswlabel.setHorizontalAlignment(SwingConstants.RIGHT);
			pswpanel.add(pswlabel);
			pswpanel.add(PanelFactory.createFillerX());
			pswpanel.add(m_PasswordField);
			m_Container.add(pswpanel);
			// give both labels the same width so the fields line up
			Dimension pl = pswlabel.getPreferredSize();
			Dimension sl1 = swipe1Label.getPreferredSize();
			final int w = Math.max((int) pl.getWidth(), (int) sl1.getWidth());
			pl = new Dimension(w, (int) pl.getHeight());
			sl1 = new Dimension(w, (int) sl1.getHeight());
			pswlabel.setPreferredSize(pl);
			pswlabel.setMinimumSize(pl);
			pswlabel.setMaximumSize(pl);
			swipe1Label.setPreferredSize(sl1);
			swipe1Label.setMinimumSize(sl1);
			swipe1Label.setMaximumSize(sl1);
		}
		m_OuterContainer = new JPanel();
		m_OuterContainer.setAlignmentX(0.5f);
		m_OuterContainer.setAlignmentY(0.5f);
		m_OuterContainer.setLayout(new BoxLayout(m_OuterContainer, BoxLayout.Y_AXIS));
		TitledBorder bt = null;
		// Swipe help takes priority over password help; the same text feeds the border and the
		// help line.
		if (mustswipe) {
			bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP_SWIPE);
			setHelpText(ResResource.L_LOGIN_HELP_SWIPE);
		}
		else if (passreq) {
			bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP);
			setHelpText(ResResource.L_LOGIN_HELP);
		}
		else {
			bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP_NOPW);
			setHelpText(ResResource.L_LOGIN_HELP_NOPW);
		}
		// The titled border is shown only in approval mode.
		if (m_Approval) {
			m_Container.setBorder(bt);
		}
		final JTabbedPane tabbedPane = new JTabbedPane();
		final JPanel tpane = new JPanel();
		tpane.setLayout(new BoxLayout(tpane, BoxLayout.Y_AXIS));
		// The non-empty placeholder gives the label a text height before any swipe error is shown.
		m_SwipeError = new JLabel("  ", SwingConstants.CENTER);
		tpane.add(m_SwipeError);
		tpane.add(m_Container);
		if (m_Approval) {
			m_EvaluationPanel = new JPanel();
			m_EvaluationPanel.setLayout(new BoxLayout(m_EvaluationPanel, BoxLayout.Y_AXIS));
			m_EvaluationPanel.setBorder(BorderFactory.createTitledBorder("Evaluation"));
			boolean addeval = false;
			if (m_GradeEvaluate) {
				final JPanel grade = createHorizontalBox();
				m_GradeComboBox = new JComboBox<>();
				// Index 0 is the "Choose" entry, so subtracting one maps it to -1 and the first
				// loaded grade to 0.
				m_GradeComboBox.addActionListener(new ActionListener() {
					@Override
          public void actionPerformed(final ActionEvent ae) {
						m_GradeEvaluation = m_GradeComboBox.getSelectedIndex() - 1;
					}
				});
				m_GradeComboBox.addItem(new String("Choose"));
				// Blank grade texts are skipped, so indexes follow only the non-blank entries: if
				// key 311 is blank, the text of 312 gets index 0.
				final int[] gkeys = { 311, 312, 313, 314, 315, 316, 317, 318, 319, 320 };
				String g;
				for (final int key : gkeys) {
					g = RxSettings.getGS(key, "");
					if (g != null && g.trim().length() > 0) {
						m_GradeComboBox.addItem(new String(g));
					}
				}
				// The grade row appears only if at least one grade was loaded besides "Choose".
				if (m_GradeComboBox.getItemCount() > 1) {
					grade.add(new JLabel("Grade:"));
					grade.add(Box.createHorizontalStrut(2));
					grade.add(m_GradeComboBox);
					m_EvaluationPanel.add(grade);
					addeval = true;
				}
			}
			if (m_FreeEvaluate) {
				final JPanel fgrade = createHorizontalBox();
				fgrade.add(new JLabel("Free Evaluation:"));
				fgrade.add(Box.createHorizontalStrut(2));
				m_FreeEvalTextField = new JTextField(20);
				// Mirrors the text into m_FreeEvaluation on every edit, so getEvaluationString
				// returns the current value without reading the field.
				m_FreeEvalTextField.getDocument().addDocumentListener(new DocumentListener() {
					@Override
	        public void changedUpdate(final DocumentEvent de) {
						m_FreeEvaluation = m_FreeEvalTextField.getText();
					}
					@Override
	        public void removeUpdate(final DocumentEvent de) {
						m_FreeEvaluation = m_FreeEvalTextField.getText();
					}
					@Override
	        public void insertUpdate(final DocumentEvent de) {
						m_FreeEvaluation = m_FreeEvalTextField.getText();
					}
				});
				fgrade.add(m_FreeEvalTextField);
				m_EvaluationPanel.add(fgrade);
				addeval = true;
			}
			// m_EvaluationPanel always exists in approval mode but is added only when it holds a
			// row.
			if (addeval) {
				m_OuterContainer.add(m_EvaluationPanel);
			}
			m_OuterContainer.add(tpane);
			container.add(m_OuterContainer);
			addOkCancelPanel();
			if (!cancancel) {
				m_ButtonCancel.setVisible(false);
			}
		}
		else {
			m_OuterContainer.add(tpane);
			container.add(m_OuterContainer);
			// In plain login mode the panels are made non-opaque, so whatever lies behind the
			// container shows through.
			m_Container.setOpaque(false);
			m_OuterContainer.setOpaque(false);
			tabbedPane.setOpaque(false);
			tpane.setOpaque(false);
			super.setTitle(m_Title);
			JPanel loginPane = new JPanel();
			// With a password the panel is the login button panel, which may include
			// change-password; without one it is an ok/cancel panel.
			if (passreq) {
				loginPane = createLoginButtonPanel(showChangePwd);
				addPanel(loginPane, container);
			}
			else {
				loginPane = createOkCancelPanel();
				addPanel(loginPane, container);
			}
			if (container instanceof JPanel) {
				((JPanel) container).setOpaque(false);
			}
			if (maketransparent) {
				makeTransparent(container, new Color(195, 207, 230));
			}
			if (!cancancel) {
				if (m_ButtonCancel != null) {
					m_ButtonCancel.setVisible(false);
				}
			}
		}
		// Each time the dialog is shown, keyboard focus returns to the user name field.
		addComponentListener(new ComponentAdapter() {
			@Override
      public void componentShown(final ComponentEvent ce) {
				m_UserNameField.requestFocus();
			}
		});
		m_UserNameField.getDocument().addDocumentListener(new DocumentListener() {
			int oldlen = -1;

			@Override
      public void insertUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}
			@Override
      public void removeUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}
			@Override
      public void changedUpdate(final DocumentEvent e) {
				// input starting with a track sentinel comes from a card reader; hide it
				if (!m_IsSwipe
				        && (m_UserNameField.getText().startsWith("%") || m_UserNameField.getText().startsWith(";"))) {
					m_IsSwipe = true;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
            public void run() {
							m_UserNameField.setForeground(Color.WHITE);
						}
					});
				}
				// When a card is required, any text not starting with a sentinel is rejected as
				// soon as it is typed.
				if (m_UserNameField.getText().length() > 0 && m_SwipeRequired && !m_IsSwipe) {
					JOptionPane
					        .showMessageDialog(container, "To authorize you must use a valid swipe card.",
					                "Swipe Card Input Required", JOptionPane.ERROR_MESSAGE);
					// A Swing document cannot be changed during its own change notification, so
					// the cancel or reset is deferred. Clearing to empty text then re-enters this
					// method without showing the message again.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
            public void run() {
							if (cancancel) {
								onCancel();
							}
							else {
								m_UserNameField.setText("");
							}
						}
					});
				}
			}
		});
		m_UserNameField.addActionListener(new ActionListener() {
			@Override
      public void actionPerformed(final ActionEvent e) {
				m_SwipeInputCount++;
				// remember where each entered line (card track) starts
				final int i1 = m_RowPos.length;
				final int[] tpos = new int[i1 + 1];
				int j;
				for (j = 0; j < i1; j++) {
					tpos[j] = m_RowPos[j];
				}
				tpos[j] = m_UserNameField.getText().length();
				m_RowPos = tpos;
				if (m_UserNameField.getText().startsWith("%") || m_UserNameField.getText().startsWith(";")) {
					m_IsSwipe = true;
					// Any running timer is stopped and a new one started, so evaluation restarts
					// for every track.
					if (m_TimerOn) {
						m_Timer.stop();
						m_TimerOn = false;
					}
					if (!m_TimerOn) {
						m_TimerOn = true;
						// evaluate the swipe once no more tracks arrive
						final Action switchFocus = new AbstractAction() {
							@Override
              public void actionPerformed(final ActionEvent e) {
								m_Timer.stop();
								final String tName = checkUsername(m_UserNameField.getText());
								// checkUsername returns either exactly m_UIDEnd - m_UIDBeg
								// characters or an empty string, so a shorter result means
								// extraction failed; the field is then cleared for a new swipe.
								if (tName.length() < (m_UIDEnd - m_UIDBeg)) {
									clearUsername();
									m_TimerOn = false;
									m_SwipeError.setText(ResResource.T_ERR_SWIPE);
								}
								else {
									m_SwipeError.setText(" ");
									if (m_PasswordRequired) {
										final String tPassword = checkPassword(m_UserNameField.getText());
										// If the card yields no complete password the user types
										// it; otherwise it is filled in and the login completes
										// without further input.
										if (tPassword.length() < (m_PassEnd - m_PassBeg)) {
											m_PasswordField.requestFocus();
										}
										else {
											m_PasswordField.setText(tPassword);
											onOK();
										}
									}
									else {
										onOK();
									}
								}
							}
						};
						// The first tick stops the timer, so the action runs once, 500 ms after
						// the last track's Enter.
						m_Timer = new Timer(500, switchFocus);
						m_Timer.start();
					}
				}
				else {
					// Typed input: Enter moves to the password field, or completes the login when
					// no password is needed.
					m_IsSwipe = false;
					m_SwipeError.setText(" ");
					if (m_PasswordRequired) {
						m_PasswordField.requestFocus();
					}
					else {
						onOK();
					}
				}
			}
		});
		m_PasswordField.addActionListener(new ActionListener() {
			@Override
      public void actionPerformed(final ActionEvent e) {
				onOK();
			}
		});
	}

	/**
	 * createOkButton supplies the OK button in buttons[0]; the horizontal glue between it and the
	 * optional change-password button takes up the spare space.
	 */
	protected JPanel createLoginButtonPanel(final boolean showChangePwd) {
		final JComponent[] buttons = createOkButton();
		LayoutTools.checkMinWidth(buttons);
		final Action actionChangePassword = new AbstractAction(RxText.L_CHANGE_PWD) {
			@Override
      public void actionPerformed(final ActionEvent e) {
				onChangePassword();
			}
		};
		final JButton buttonChangePwd = new JButton(actionChangePassword);
		buttonChangePwd.setAlignmentX(.0f);
		final JPanel panel = PanelFactory.createEmptyPanel(0);
		// Change-password is offered only when the caller asks for it and m_bADLogonRequired is
		// false.
		if (showChangePwd && !m_bADLogonRequired) {
			panel.add(buttonChangePwd);
		}
		panel.add(Box.createHorizontalGlue());
		panel.add(buttons[0]);
		return panel;
	}

	/**
	 * Recursively makes JComponents non-opaque, except those whose background has the same RGB as
	 * not or is white; labels that turn non-opaque also get white text.
	 */
	private void makeTransparent(final Container c, final Color not) {
		final int cc = c.getComponentCount();
		for (int i = 0; i < cc; i++) {
			Component ch = c.getComponent(i);
			if (ch instanceof JComponent) {
				final Color bg = ((JComponent) ch).getBackground();
				// Only red, green and blue are compared, so a background matching not with a
				// different alpha is still kept opaque.
				if (bg.getRed() != not.getRed() || bg.getGreen() != not.getGreen() || bg.getBlue() != not.getBlue()) {
					if (!bg.equals(Color.WHITE)) {
						((JComponent) ch).setOpaque(false);
						if (ch instanceof JLabel) {
							((JLabel) ch).setForeground(Color.WHITE);
						}
					}
				}
			}
			if (ch instanceof Container) {
				makeTransparent((Container) ch, not);
			}
		}
	}

	/**
	 * Walks up to the root component and casts it; a root that is not a Frame throws
	 * ClassCastException.
	 */
	private static final Frame getFrame(final Component p) {
		Component t = p;
		while (t.getParent() != null) {
			t = t.getParent();
		}
		return (Frame) t;
	}

	/**
	 * Example: c is 800 wide at screen x 100 and the window is 300 wide, so x = (800 - 300) / 2 +
	 * 100 = 350. c must be showing on screen for getLocationOnScreen.
	 */
	public static void centerOnComponent(final Component c, final Window window) {
		final Dimension wnddim = window.getSize();
		final int x = ((c.getWidth() - wnddim.width) / 2) + c.getLocationOnScreen().x;
		final int y = ((c.getHeight() - wnddim.height) / 2) + c.getLocationOnScreen().y;
		window.setLocation(x, y);
	}

	/**
	 * Resets every piece of per-use state before showing, so one dialog instance can be reused for
	 * several logins or approvals.
	 */
	private void getSwipeAndPassword(final Component c, final String title) {
		if (!m_Approval) {
			setTitle(title);
		}
		clearUsername();
		clearPassword();
		if (m_GradeComboBox != null) {
			m_GradeComboBox.setSelectedIndex(0);
		}
		if (m_FreeEvalTextField != null) {
			m_FreeEvalTextField.setText("");
		}
		if (m_Approval) {
			// The evaluation panel is hidden only when neither the caller nor setting 305 asks for
			// an evaluation.
			if (!m_MustEvaluate && !m_EnforceEvaluate) {
				m_EvaluationPanel.setVisible(false);
			}
			else {
				m_EvaluationPanel.setVisible(true);
			}
		}
		// Setting the field to "" above may have stored "" through the document listener;
		// resetting to null means an untouched field yields null.
		m_FreeEvaluation = null;
		m_GradeEvaluation = -1;
		m_SwipeError.setText(" ");
		m_SwipeInputCount = 0;
		m_TimerOn = false;
		m_WasCancelled = false;
		centerOnComponent(getFrame(c), this);
		pack();
		setVisible(true);
	}

	/**
	 * m_MustEvaluate is kept for later calls to the one-argument overload as well.
	 */
	public CUser getApproval(final Component c, final boolean mustevaluate) {
		m_MustEvaluate = mustevaluate;
		return getApproval(c);
	}

	public CUser getApproval(final Component c) {
		getSwipeAndPassword(c, m_Title);
		// Still null means no close handler ran, so the raw field contents are taken instead.
		if (m_UserName == null) {
			m_UserName = m_UserNameField.getText();
		}
		if (m_Password == null) {
			m_Password = new String(m_PasswordField.getPassword());
		}
		if (m_UserName == null) {
			return null;
		}
		try {
			final User user = new User();
			user.setUsername(m_UserName);
			user.setPassword(m_Password);
			return LoginModule.login(m_ResourceProxy, null, m_PasswordRequired, user, m_bADLogonRequired, true);
		}
		catch (final IncorrectUserException e) {
			if (!m_WasCancelled) {
				JOptionPane.showMessageDialog(getFrame(c), m_Error + ": " + e.getMessage(), m_Title,
				        JOptionPane.ERROR_MESSAGE);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		// Null covers a cancelled or failed login as well as any other exception.
		return null;
	}

	// Extracts the user id from the configured track of the swiped input;
	// returns an empty string if the input is too short
	private String checkUsername(String uname) {
		String s = "";
		try {
			// A track index beyond m_RowPos throws ArrayIndexOutOfBoundsException, a subclass of
			// the caught exception, so it also yields "".
			uname = uname.substring(m_RowPos[m_TrackNo]);
			uname = uname.substring(m_UIDBeg, m_UIDEnd);
			s = uname;
		}
		catch (final IndexOutOfBoundsException e) {
			System.out.println("Username too short.");
		}
		return s;
	}

	/**
	 * Same extraction as checkUsername, applied to the same swipe text but with the password track
	 * and offsets.
	 */
	private String checkPassword(String uname) {
		String s = "";
		try {
			uname = uname.substring(m_RowPos[m_PassTrackNo]);
			uname = uname.substring(m_PassBeg, m_PassEnd);
			s = uname;
		}
		catch (final IndexOutOfBoundsException e) {
			System.out.println("Password too short.");
		}
		return s;
	}

	public boolean isSwipe() {
		return m_IsSwipe;
	}

	@Override
  public void onOK() {
		m_WasCancelled = false;
		setVisible(false);
		m_UserName = m_UserNameField.getText();
		final StringTokenizer token = new StringTokenizer(m_UserName, "@");
		if (token.countTokens() > 1) {
			final String ADusername = token.nextToken();
			m_UserName = ADusername + "@" + token.nextToken().toLowerCase();
		}
		m_Password = new String(m_PasswordField.getPassword());
		// Swiped text is replaced by the user id cut out of its track.
		if (m_UserName.startsWith("%") || m_UserName.startsWith(";")) {
			m_UserName = checkUsername(m_UserName);
		}
	}

	/**
	 * Only the user name is captured; m_Password keeps its earlier value, null after
	 * clearPassword.
	 */
	public void onChangePassword() {
		m_WasCancelled = false;
		setVisible(false);
		m_UserName = m_UserNameField.getText();
	}

	@Override
  protected int getHelpCode() {
		return 0;
	}

	@Override
  public void onCancel() {
		// Clearing the field fires the document listener with empty text, which shows no message;
		// m_UserName is "" rather than null, so getApproval does not read the field again.
		m_UserNameField.setText("");
		m_UserName = "";
		m_WasCancelled = true;
		setVisible(false);
	}
}
