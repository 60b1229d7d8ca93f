/*
 * Each accepted connection runs its own session thread, which answers one command line at a time
 * and uses the data connection set up by a prior PASV, EPSV or PORT for a single upload.
 */
package ftpsim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's FTP upload server that receives 3D-print (guide) orders, which can't
 * be had here: a plain receiving FTP peer on loopback. It checks USER/PASS against the one account
 * it is given, answers SYST, FEAT, TYPE, MODE, PWD, CWD, NOOP, opens passive data connections
 * (PASV, EPSV) and active ones (PORT), and stores each STOR or APPE upload under UPLOAD_DIR.
 *
 * Start: java ftpsim.FtpSim PORT UPLOAD_DIR USER PASSWORD
 */
public class FtpSim {

	private final File m_dir;
	private final String m_user, m_password;
	private ServerSocket m_serverSocket;

	public FtpSim(File dir, String user, String password) {
		m_dir = dir;
		m_user = user;
		m_password = password;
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
		}, "ftpsim");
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
		if (args.length < 4) {
			System.out.println("usage: FtpSim PORT UPLOAD_DIR USER PASSWORD");
			return;
		}
		FtpSim sim = new FtpSim(new File(args[1]), args[2], args[3]);
		sim.start(Integer.parseInt(args[0]));
		System.out.println("FTP stand-in on localhost:" + sim.getPort() + ", uploads in " + args[1]);
		Thread.currentThread().join(); // the accept thread is a daemon: serve until the process is stopped
	}

	private void session(Socket s) {
		ServerSocket passive = null;
		InetSocketAddress active = null;
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			say(out, "220 FTP stand-in ready");
			String user = null;
			boolean loggedIn = false;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				int sp = line.indexOf(' ');
				String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
				String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
				if (cmd.equals("USER")) {
					user = arg;
					say(out, "331 Password required");
				} else if (cmd.equals("PASS")) {
					loggedIn = m_user.equals(user) && m_password.equals(arg);
					say(out, loggedIn ? "230 Logged in" : "530 Login incorrect");
				} else if (cmd.equals("QUIT")) {
					say(out, "221 Bye");
					return;
				} else if (!loggedIn) {
					say(out, "530 Not logged in");
				} else if (cmd.equals("SYST")) {
					say(out, "215 UNIX Type: L8");
				} else if (cmd.equals("FEAT")) {
					say(out, "211-Features:\r\n EPSV\r\n PASV\r\n211 End");
				} else if (cmd.equals("TYPE") || cmd.equals("MODE") || cmd.equals("STRU") || cmd.equals("NOOP") || cmd.equals("CWD")) {
					say(out, "200 OK");
				} else if (cmd.equals("PWD")) {
					say(out, "257 \"/\" is the current directory");
				} else if (cmd.equals("PASV") || cmd.equals("EPSV")) {
					if (passive != null) {
						passive.close();
					}
					passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
					active = null;
					int p = passive.getLocalPort();
					say(out, cmd.equals("PASV") ? "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 0xFF) + ")"
							: "229 Entering Extended Passive Mode (|||" + p + "|)");
				} else if (cmd.equals("PORT")) {
					String[] n = arg.split(",");
					active = new InetSocketAddress(n[0] + "." + n[1] + "." + n[2] + "." + n[3], Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
					say(out, "200 PORT command successful");
				} else if (cmd.equals("STOR") || cmd.equals("APPE")) {
					String name = new File(arg).getName();
					if (name.isEmpty() || name.startsWith(".") || (passive == null && active == null)) {
						say(out, "553 File name not allowed or no data connection");
						continue;
					}
					say(out, "150 Opening data connection");
					try (Socket data = passive != null ? passive.accept() : new Socket(active.getAddress(), active.getPort());
							InputStream din = data.getInputStream();
							OutputStream file = new FileOutputStream(new File(m_dir, name), cmd.equals("APPE"))) {
						din.transferTo(file);
					}
					if (passive != null) {
						passive.close();
						passive = null;
					}
					active = null;
					say(out, "226 Transfer complete");
				} else {
					say(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			try {
				if (passive != null) {
					passive.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static void say(OutputStream out, String reply) throws IOException {
		out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
