/*
 * Stands in for the application server's firmware and class web server (GARREREX.getWebServerIp/Port,
 * settings 410/411, port 8081), which is not part of this tree. It keeps its files in one folder:
 * "GET /garrerex.firmwareupload file=NAME fileSize=N" takes a firmware file that the client pushes
 * (SoftwareUpdatePanel.tryPushFile: one line after each block of 128 KiB, then download=success),
 * "GET /garrerex.firmwareupload.filelist" lists the files, and "GET /PATH" gives a file's bytes as
 * they are (the hygiene pages under share/, a firmware file that a unit fetches).
 * The device server (garrerex.GARREREX -firmwarestorage DIR) updates a Compact V2 from the same folder.
 *
 * Start: java firmwareweb.FirmwareWebServer [PORT (8081)] [DIR (.)]
 */
package firmwareweb;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FirmwareWebServer {

	private final File m_Folder;
	private final ServerSocket m_Server;

	public FirmwareWebServer(int port, File folder) throws IOException {
		m_Folder = folder.getCanonicalFile();
		m_Server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!m_Server.isClosed()) {
				try {
					Socket socket = m_Server.accept();
					new Thread(() -> serve(socket), "web server request").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "firmware web server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return m_Server.getLocalPort();
	}

	public void stop() throws IOException {
		m_Server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String request = readLine(in);
			OutputStream out = s.getOutputStream();
			PrintWriter writer = new PrintWriter(out, true);
			if (request == null || !request.startsWith("GET /"))
				return;
			String path = request.substring(5).split(" ")[0];
			if (path.equals("garrerex.firmwareupload")) {
				String name = null;
				long size = -1;
				for (String param : request.split(" ")) {
					if (param.startsWith("file="))
						name = new File(param.substring(5)).getName();
					else if (param.startsWith("fileSize="))
						size = Long.parseLong(param.substring(9));
				}
				File file = new File(m_Folder, name);
				if (file.length() == size) {
					writer.print("ready=fileExist\n");
					writer.flush();
					return;
				}
				writer.print("ready=upload\n");
				writer.flush();
				File part = new File(m_Folder, name + ".part");
				try (OutputStream save = Files.newOutputStream(part.toPath())) {
					byte[] block = new byte[128 * 1024];
					for (long left = size; left > 0;) {
						int want = (int) Math.min(block.length, left), got = 0;
						while (got < want) {
							int n = in.read(block, got, want - got);
							if (n < 0)
								throw new IOException("upload ended early");
							got += n;
						}
						save.write(block, 0, got);
						left -= got;
						writer.print("received=" + (size - left) + "\n");
						writer.flush();
					}
				}
				Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				writer.print("download=success\n");
				writer.flush();
			} else if (path.equals("garrerex.firmwareupload.filelist")) {
				File[] files = m_Folder.listFiles();
				if (files != null)
					for (File file : files)
						if (file.isFile() && !file.getName().endsWith(".part"))
							writer.print(file.getName() + "\n");
				writer.print("eof\n");
				writer.flush();
			} else {
				File file = new File(m_Folder, path).getCanonicalFile();
				if (file.toPath().startsWith(m_Folder.toPath()) && file.isFile())
					out.write(Files.readAllBytes(file.toPath()));
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("web server: " + e);
		}
	}

	/** One request line, read byte by byte so that the bytes of a pushed file that follow stay in the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				return line.length() > 0 ? line.toString() : null;
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	public static void main(String[] args) throws Exception {
		FirmwareWebServer server = new FirmwareWebServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
				new File(args.length > 1 ? args[1] : "."));
		System.out.println("Web server listening on 127.0.0.1:" + server.getPort() + ", files in " + server.m_Folder);
		Thread.sleep(Long.MAX_VALUE);
	}
}
