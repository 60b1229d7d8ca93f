package mailsim;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the clinic's mail server, which can't be had here: a plain receiving SMTP peer on
 * loopback (HELO/EHLO, MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT). Each message it accepts is
 * written, with its envelope as X-Envelope-From/X-Envelope-To lines, to MAIL_DIR/N.eml.
 *
 * Start: java mailsim.SmtpSim PORT MAIL_DIR   (client settings 400 = localhost, 401 = PORT)
 */
public class SmtpSim {

	private final File m_dir;
	private ServerSocket m_serverSocket;
	private int m_count;

	public SmtpSim(File dir) {
		m_dir = dir;
	}

	public void start(int port) throws IOException {
		m_dir.mkdirs();
		m_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!m_serverSocket.isClosed()) {
				try {
					Socket s = m_serverSocket.accept();
					new Thread(() -> session(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "smtpsim");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return m_serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		m_serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: SmtpSim PORT MAIL_DIR");
			return;
		}
		SmtpSim sim = new SmtpSim(new File(args[1]));
		sim.start(Integer.parseInt(args[0]));
		System.out.println("Mail stand-in on localhost:" + sim.getPort() + ", messages in " + args[1]);
	}

	private void session(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			say(out, "220 localhost SMTP stand-in ready");
			String from = null;
			List<String> to = new ArrayList<String>();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
				if (cmd.equals("HELO") || cmd.equals("EHLO")) {
					say(out, "250 localhost");
				} else if (cmd.equals("MAIL")) {
					from = address(line);
					to.clear();
					say(out, "250 OK");
				} else if (cmd.equals("RCPT")) {
					if (from == null) {
						say(out, "503 MAIL first");
					} else {
						to.add(address(line));
						say(out, "250 OK");
					}
				} else if (cmd.equals("DATA")) {
					if (to.isEmpty()) {
						say(out, "503 RCPT first");
						continue;
					}
					say(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder msg = new StringBuilder("X-Envelope-From: " + from + "\r\nX-Envelope-To: " + String.join(", ", to) + "\r\n");
					for (String d = in.readLine(); d != null && !d.equals("."); d = in.readLine()) {
						msg.append(d.startsWith(".") ? d.substring(1) : d).append("\r\n");
					}
					synchronized (this) {
						Files.write(new File(m_dir, (++m_count) + ".eml").toPath(), msg.toString().getBytes(StandardCharsets.ISO_8859_1));
					}
					from = null;
					to.clear();
					say(out, "250 OK message stored");
				} else if (cmd.equals("RSET")) {
					from = null;
					to.clear();
					say(out, "250 OK");
				} else if (cmd.equals("NOOP")) {
					say(out, "250 OK");
				} else if (cmd.equals("QUIT")) {
					say(out, "221 Bye");
					return;
				} else {
					say(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	private static String address(String line) {
		int lt = line.indexOf('<'), gt = line.indexOf('>');
		return lt >= 0 && gt > lt ? line.substring(lt + 1, gt) : line.substring(line.indexOf(':') + 1).trim();
	}

	private static void say(OutputStream out, String reply) throws IOException {
		out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
