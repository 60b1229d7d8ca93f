package beltalio.controlpanel;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Panel that shows the external control-panel GUI through its VNC server on this machine: it
 * connects, adds a VncCanvas and runs the canvas's protocol loop on its own thread.
 */
public class VncClient extends JPanel
{
	private static final Logger logger = Logger.getLogger(VncClient.class);
	private static final int CONNECT_ATTEMPTS = 20;

	RfbSession rfb;
	private volatile boolean m_rfbThreadStopped = false;

	public VncClient(final int port)
	{
		super(new BorderLayout());
		Thread rfbThread = new Thread(new Runnable() {
			public void run()
			{
				try
				{
					// Up to CONNECT_ATTEMPTS + 1 tries 500 ms apart, about 10 s, before the last
					// failure ends the thread.
					for (int i = 0; rfb == null; i++)
					{
						try
						{
							rfb = new RfbSession("localhost", port);
						}
						catch (IOException e)
						{
							// the GUI may still be starting its VNC server
							if (i >= CONNECT_ATTEMPTS)
								throw e;
							Thread.sleep(500);
						}
					}
					final VncCanvas canvas = new VncCanvas(VncClient.this);
					// Swing components are added on the event dispatch thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							add(canvas, BorderLayout.CENTER);
							revalidate();
						}
					});
					// Blocks for the whole session; any exception ends it and is logged.
					canvas.processNormalProtocol();
				}
				catch (Exception e)
				{
					logger.warn("VNC session ended: " + e.getMessage(), e);
				}
				finally
				{
					if (rfb != null)
						rfb.close();
					// Set last, after the socket is closed; volatile so other threads see it.
					m_rfbThreadStopped = true;
				}
			}
		}, "VNC client [" + port + "]");
		rfbThread.start();
	}

	public boolean isRfbThreadStopped()
	{
		return m_rfbThreadStopped;
	}
}
