package belsatec.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a file from a URL (the web start location of the client) to a local file.
 */
public class FileTransfer
{
	/**
	 * Copies the resource at the URL to the local file, replacing it; the file is written to a
	 * temporary name first so that a broken download leaves no partial file.
	 */
	public void download(URL url, File local) throws IOException
	{
		// The temporary file is written beside the target, so the move stays in one directory.
		File tmp = new File(local.getAbsolutePath() + ".part");
		try (InputStream in = url.openStream())
		{
			try (OutputStream out = Files.newOutputStream(tmp.toPath()))
			{
				in.transferTo(out);
			}
			// The move happens only after the output is closed and complete; a failed download
			// leaves an existing target untouched.
			Files.move(tmp.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			// After a successful move there is nothing left to delete; after a failure the partial
			// file goes.
			tmp.delete();
		}
	}
}
