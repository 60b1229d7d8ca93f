/*
 * Stands in for the external intraoral camera program (IntraCamExe.jar with its camera libraries) that the 2D
 * module starts (renvitec.module.XRayModule.onCaptureCamThread: `java -Xmx300m -jar IntraCamExe.jar PORT MONITOR`).
 * It serves renvitec.cam.IRMIEventListener over SSL RMI on loopback (its registry on PORT, the name
 * IRMIEventListener.INTRACAM_RMI_SERVER) and shows a camera window with a generated test picture as the live
 * video. The window's Save button or the dental unit's save request (passed on by the module) writes the
 * current frame as TEMP/PmIntraCamN.png (N = 0, 1, ...), the freeze request stops and starts the video, command 8
 * brings the window to the front, and command 1 (shutdown) or closing the window ends the program; the module
 * then imports the saved frames.
 */
package intracamsim;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import garrerex.DentalUnitEvent;
import garrerex.Unit;
import renvitec.cam.IRMIEventListener;
import rxserver.LoopbackSSLServerSocketFactory;
import zendania.rmissl.RMISSLClientSocketFactory;

public class IntraCamSim implements IRMIEventListener {

	private final BufferedImage m_Frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
	private int m_FrameNo;
	private boolean m_Frozen;
	private int m_Saved;
	private JFrame m_Window;

	/** Draws the next video frame: a gradient, a bar moving across and the frame number. */
	synchronized void grab() {
		if (m_Frozen)
			return;
		m_FrameNo++;
		Graphics2D g = m_Frame.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(170, 50, 60), 640, 480, new Color(250, 215, 200)));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.WHITE);
		g.fillRect(m_FrameNo * 8 % 640, 0, 24, 480);
		g.setColor(Color.BLACK);
		g.drawString("frame " + m_FrameNo, 20, 30);
		g.dispose();
	}

	/** Writes the current frame as the next numbered image for the module. */
	synchronized void save() throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), "PmIntraCam" + m_Saved++ + ".png");
		ImageIO.write(m_Frame, "png", file);
		System.out.println("IntraCamSim: saved " + file);
	}

	void show(int monitor) {
		JLabel view = new JLabel(new ImageIcon(m_Frame));
		JButton save = new JButton("Save");
		save.addActionListener(e -> {
			try {
				save();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		});
		m_Window = new JFrame("Intraoral camera");
		m_Window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		m_Window.add(view);
		m_Window.add(save, BorderLayout.SOUTH);
		m_Window.pack();
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		Rectangle bounds = screens[Math.min(monitor, screens.length - 1)].getDefaultConfiguration().getBounds();
		m_Window.setLocation(bounds.x + 40, bounds.y + 40);
		m_Window.setVisible(true);
		new Timer(100, e -> {
			grab();
			view.repaint();
		}).start();
	}

	public void eventReceived(Unit unit, int eventCode, int value, boolean update) throws RemoteException {
		try {
			if (eventCode == DentalUnitEvent.Types.IMAGE_SAVE_REQUEST.getCode())
				save();
			else if (eventCode == DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST.getCode())
				synchronized (this) {
					m_Frozen = !m_Frozen;
				}
		} catch (IOException e) {
			throw new RemoteException("saving the frame failed", e);
		}
	}

	public void eventReceived(int cmd) throws RemoteException {
		if (cmd == INTRACAM_SHUTDOWN_CMD_TYPE)
			new Thread(() -> {
				try {
					Thread.sleep(200); // lets this call return first
				} catch (InterruptedException e) {
				}
				System.exit(0);
			}).start();
		else if (cmd == 8 && m_Window != null)
			SwingUtilities.invokeLater(m_Window::toFront);
	}

	public int getReturnPID() throws RemoteException {
		return (int) ProcessHandle.current().pid();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : INTRACAM_RMI_PORT;
		int monitor = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMISSLClientSocketFactory csf = new RMISSLClientSocketFactory();
		LoopbackSSLServerSocketFactory ssf = new LoopbackSSLServerSocketFactory();
		IntraCamSim cam = new IntraCamSim();
		cam.grab();
		Registry registry = LocateRegistry.createRegistry(port, csf, ssf);
		registry.rebind(INTRACAM_RMI_SERVER, UnicastRemoteObject.exportObject(cam, port, csf, ssf));
		if (!GraphicsEnvironment.isHeadless())
			SwingUtilities.invokeLater(() -> cam.show(monitor));
	}
}
