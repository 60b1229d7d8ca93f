package welsavel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Copies a file to a unit over SCP with the machine's OpenSSH client ("scp", Debian
 * openssh-client), signing in with the user's ssh keys; never asks for a password. A unit's host key
 * is taken on the first copy and must stay the same after that. The unit's SSH
 * port is 22, or the one of the setting garrerex.classic.sshport (a unit stand-in on this machine).
 */
public class ScpTo
{
	private static final Logger logger = Logger.getLogger(ScpTo.class);

	public boolean sendOverSCP(String user, String host, String localPath, String remotePath)
	{
		// BatchMode=yes makes scp fail instead of prompting. accept-new records an unknown host
		// key but refuses one that has changed. -q keeps progress output out of the log.
		ProcessBuilder builder = new ProcessBuilder("scp", "-q", "-P", System.getProperty("garrerex.classic.sshport", "22"), "-o", "BatchMode=yes",
				"-o", "StrictHostKeyChecking=accept-new", localPath, user + "@" + host + ":" + remotePath);
		// stderr is merged into stdout so the one reader below drains both streams.
		builder.redirectErrorStream(true);
		try
		{
			Process process = builder.start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// The output is read to its end before waitFor, so a full pipe cannot stall the child.
			while ((line = out.readLine()) != null)
				logger.debug("scp: " + line);
			int exit = process.waitFor();
			if (exit != 0)
				logger.warn("SCP to " + host + " failed with exit code " + exit);
			return exit == 0;
		}
		catch (IOException e)
		{
			logger.warn("SCP to " + host + " failed: " + e.getMessage(), e);
			return false;
		}
		catch (InterruptedException e)
		{
			logger.warn("SCP to " + host + " interrupted", e);
			return false;
		}
	}
}
