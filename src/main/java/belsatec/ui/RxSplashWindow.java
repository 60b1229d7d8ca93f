/*
 * Shows an undecorated, always-on-top splash frame, centred on the screen, with an image chosen by
 * the clinic flag, a progress message, a licensee line and a version string. The constructor
 * builds the layout and starts a background thread. That thread adds a dot to the message every
 * 300 ms and copies in any text given to setMessage. It hides and disposes the frame when the wait
 * time runs out or closeSplash has been called, and a mouse press also closes it. paint sets
 * paintCalled on the first paint and wakes threads waiting on the window; setMessage and
 * setLicensedTo clear it again, so callers can poll isPainted.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.res.ResBase;
import belsatec.res.app.ResApp;

import ralradex.types.RomexisVersion;

public class RxSplashWindow extends JFrame
{
	/**
	 * Volatile because setMessage writes it on the caller's thread while the splash thread reads
	 * it after each sleep.
	 */
	private volatile String splashMessage =
		ResApp.MSG_STARTING_UP +
		"...                                                           ";

	/**
	 * Set by closeSplash and read by the splash thread once per 300 ms step to end the loop early.
	 */
	private boolean 	m_InitDone;
	
	/**
	 * True once a paint has run since construction or since the last setMessage or setLicensedTo.
	 */
	private boolean paintCalled = false;
	final JLabel	m_MessageLabel;
	final JLabel	m_LicensedToLabel;
	
	/**
	 * waitTime is in milliseconds and is cut into 300 ms steps: 3000 gives 10 steps, and anything
	 * under 300 gives zero steps, so the window closes almost at once.
	 */
	public RxSplashWindow (int waitTime, boolean isClinicCare)
	{
		setUndecorated (true);
		m_InitDone = false;
		
		Color bgColor = new Color(151, 169, 207);
		final Container container = this;
		ImageIcon icon = null;
		
		if (isClinicCare)
		{
			icon = ResBase.loadIcon ("cliniccare_splash.png");
		} 
		else 
		{
			icon = ResBase.loadIcon ("rss.png");
		}
		
		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		
		final JLabel l = new JLabel (icon);
		l.setBorder (BorderFactory.createMatteBorder (9, 9, 9, 9, bgColor));
		
		final JLabel versionLabel = new JLabel (new RomexisVersion().toString() + "   ");
		versionLabel.setFont (new Font ("LucidaSans", Font.BOLD, 14));
		versionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		versionLabel.setForeground(new Color (255, 255, 255));
		versionLabel.setBackground (bgColor);
		
		l.setOpaque (false);
		versionLabel.setOpaque (false);
		// The version row takes the image label's width but a fixed height of 40 pixels.
		Dimension dimen = l.getPreferredSize();
		dimen.height = 40;
		versionLabel.setPreferredSize(dimen);
		versionLabel.setBorder (BorderFactory.createMatteBorder (0, 9, 9, 9, bgColor));
		
		final JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
		
		messagePanel.setBackground (bgColor);
		m_MessageLabel = new JLabel (splashMessage);
		m_MessageLabel.setBorder (BorderFactory.createMatteBorder (0, 9, 7, 9, bgColor));
		m_MessageLabel.setForeground (new Color (255, 255, 255));
		m_MessageLabel.setBackground (bgColor);
		m_MessageLabel.setFont (new Font ("LucidaSans", Font.PLAIN, 10));
		m_MessageLabel.setOpaque(false);
		// The message label is pinned to the icon width and its own text height, so new text or
		// added dots cannot resize the column; this needs a loaded icon.
		Dimension d = new Dimension(icon.getIconWidth(), 
				m_MessageLabel.getPreferredSize().height);
		m_MessageLabel.setMinimumSize(d);
		m_MessageLabel.setPreferredSize(d);
		m_MessageLabel.setMaximumSize(d);
		m_MessageLabel.setSize(d);
		messagePanel.setOpaque(false);
		
		// The blank text reserves width in the centred row until setLicensedTo supplies the real
		// text.
		m_LicensedToLabel = new JLabel ("                                                                                 ");
		m_LicensedToLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_LicensedToLabel.setBorder (BorderFactory.createMatteBorder (0, 9, 7, 9, bgColor));
		m_LicensedToLabel.setForeground (new Color (255, 255, 255));
		m_LicensedToLabel.setBackground (bgColor);
		m_LicensedToLabel.setFont (new Font ("LucidaSans", Font.BOLD, 14));
		m_LicensedToLabel.setOpaque(false);
		m_LicensedToLabel.setHorizontalAlignment(SwingConstants.CENTER);
		m_LicensedToLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		messagePanel.add(Box.createHorizontalGlue());
		messagePanel.add(m_LicensedToLabel);
		messagePanel.add(Box.createHorizontalGlue());
		
		// Every child of the vertical BoxLayout gets LEFT_ALIGNMENT, because mixed alignments
		// would shift the rows against each other.
		l.setAlignmentX(LEFT_ALIGNMENT);
		container.add (l);
		m_MessageLabel.setAlignmentX(LEFT_ALIGNMENT);
		container.add (m_MessageLabel);
		messagePanel.setAlignmentX(LEFT_ALIGNMENT);
		container.add (messagePanel);
		
		JPanel verPanel = new JPanel();
		verPanel.setLayout(new BoxLayout(verPanel, BoxLayout.X_AXIS));
		verPanel.add(Box.createHorizontalGlue());
		verPanel.add(versionLabel);
		verPanel.setOpaque(false);
		verPanel.setAlignmentX(LEFT_ALIGNMENT);
		container.add(verPanel);
		
		getContentPane().setBackground (bgColor);
			
		Dimension dim = new Dimension (492, 316);
		setMinimumSize (dim);
		setPreferredSize (dim);
		setMaximumSize (dim);
		setSize (dim);
		
		// Centring uses the image label's size, not the frame size: a 1920x1080 screen and a
		// 474x298 label put the frame at (723, 391).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = l.getPreferredSize();
		setLocation (
				screenSize.width / 2 - frameSize.width / 2, 
				screenSize.height / 2 - frameSize.height / 2);
		addMouseListener (
				new MouseAdapter()
				{
					@Override
					public void mousePressed (MouseEvent e)
					{
						RxSplashWindow.this.setVisible (false);
						RxSplashWindow.this.dispose();
					}
				});
		
		final int pause = waitTime;
		final Runnable closeRunner = new Runnable()
		{
			public void run()
			{
				RxSplashWindow.this.setVisible (false);
				RxSplashWindow.this.dispose();
			}
		};
		// Appends progress dots until the wait time runs out or init is done, then closes
		final Runnable waitRunner = new Runnable ()
		{
			// Holds the message last copied in, so the label text is replaced only when
			// splashMessage really changes.
			String lastmsg;
			
			public void run()
			{
				try
				{
					lastmsg = new String (splashMessage);
					int steps = pause / 300;
					for (int step = 0; step < steps ; ++step) 
					{
						// Paints straight away through the container's graphics instead of waiting
						// for a repaint request.
						m_MessageLabel.setText (m_MessageLabel.getText() + ".");
						paint (container.getGraphics());
						
						// The flag is checked before sleeping, so closeSplash ends the loop within
						// about one step.
						if (m_InitDone)
							break;
						
						Thread.sleep (300);
						
						// A new message replaces the label text, which drops the dots added so
						// far.
						if (!lastmsg.equals (splashMessage))
						{
							m_MessageLabel.setText (splashMessage);
							lastmsg = new String (splashMessage);
						}
					}
					
					RxSplashWindow.this.setVisible (false);
					RxSplashWindow.this.dispose();
					
				}
				catch (Exception e )
				{
					e.printStackTrace();
				}
			}
			
		};
		setAlwaysOnTop (true);
		
		final Thread splashThread = new Thread (waitRunner, "SplashThread");
		splashThread.setPriority (Thread.MAX_PRIORITY);
		splashThread.start();
		// The first paint here sets paintCalled and wakes anyone waiting on the window.
		this.paint (container.getGraphics());
	}
	
	public void paint (Graphics g)
	{
		super.paint (g);
		if (!paintCalled)
		{
			paintCalled = true;
			// notifyAll must hold the window's monitor; without the synchronized block it throws
			// IllegalMonitorStateException.
			synchronized (this)
			{
				this.notifyAll();
			}
		}
	}
	
	/**
	 * Updates both the field and the label, so the splash thread's change check does not bring
	 * back an older message, and clears paintCalled so isPainted reports the next paint.
	 */
	public void setMessage (String text)
	{
		splashMessage = text;
		m_MessageLabel.setText (splashMessage);
		paintCalled = false;
	}
	
	public void setLicensedTo (String text)
	{
		m_LicensedToLabel.setText (ResApp.L_LICENSED_TO + ": " + text);
		paintCalled = false;
	}
	
	public boolean isPainted()
	{
		return paintCalled;
	}
	
	/**
	 * Only sets the flag; the frame closes from the splash thread after its current step.
	 */
	public void closeSplash ()
	{
		m_InitDone = true;
	}
}
