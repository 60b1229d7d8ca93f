/*
 * Stands in for the sovereign unit's own GUI program (SovereignGui.exe, the unit maker's Windows program) that the
 * clinic module's unit view starts (beltalio.controlpanel.GuiPlaceholderPanel.launchGui through
 * beltalio.plangui.VncLauncher) and shows over VNC in its own VNC view (beltalio.controlpanel.VncClient on the VNC port).
 * Arguments as LaunchDataGui2.getLaunchCmd and VncLauncher give them: the unit's address, the launcher's listen and
 * control ports, the window's x and y, its width and height, and the VNC port. It draws a plain panel of that size
 * (the unit's address and the time, drawn again each second) into a framebuffer file and hands it to Debian's x11vnc,
 * which serves it over VNC on loopback at that port; ending this program ends x11vnc. It does not talk to the unit,
 * and it connects to no port of the launcher, which the unit view starts with no message broker.
 */
package sovereigngui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SovereignGuiSim
{
	/** The panel's background. */
	private static final Color BACKGROUND = new Color(0xDCE6F0);

	public static void main(String[] args) throws Exception
	{
		// Only the address, the size and the VNC port are read. Arguments 1 to 4, the launcher's
		// two ports and the window's x and y, go unused.
		String address = args[0];
		int width = Integer.parseInt(args[5].trim());
		int height = Integer.parseInt(args[6].trim());
		int vncPort = Integer.parseInt(args[7].trim()); // the launcher gives it with a space after it
		File fb = File.createTempFile("sovereigngui", ".fb");
		fb.deleteOnExit();
		IntBuffer pixels;
		try (FileChannel channel = FileChannel.open(fb.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE))
		{
			pixels = channel.map(FileChannel.MapMode.READ_WRITE, 0, 4L * width * height).order(ByteOrder.nativeOrder()).asIntBuffer();
		}
		BufferedImage panel = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		draw(panel, address, pixels);
		Process vnc = new ProcessBuilder("x11vnc", "-rawfb", "map:" + fb + "@" + width + "x" + height + "x32:ff0000/ff00/ff",
				"-rfbport", Integer.toString(vncPort), "-localhost", "-nopw", "-forever", "-shared", "-noncache", "-quiet")
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(vnc::destroy));
		while (!vnc.waitFor(1, TimeUnit.SECONDS))
			draw(panel, address, pixels);
		System.exit(vnc.exitValue());
	}

	private static void draw(BufferedImage panel, String address, IntBuffer pixels)
	{
		Graphics2D g = panel.createGraphics();
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, panel.getWidth(), panel.getHeight());
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, panel.getWidth() - 1, panel.getHeight() - 1);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		g.drawString("Sovereign unit", 12, 30);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		g.drawString("Unit: " + address, 12, 56);
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 12, 76);
		g.dispose();
		pixels.position(0);
		pixels.put(panel.getRGB(0, 0, panel.getWidth(), panel.getHeight(), null, 0, panel.getWidth()));
	}
}
