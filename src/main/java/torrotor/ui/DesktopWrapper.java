package torrotor.ui;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;

import ralradex.tools.RxLogWriter;

// Platform independent launching of a document or a url using the default application
// for the file or protocol.
public class DesktopWrapper
{
	public DesktopWrapper() throws Error
	{
	}

	// Open the url in the operating system default browser
	public void browse(final String URLStr)
	{
		// Any failure, including a malformed URL or a platform without desktop support, is only
		// logged, so callers never see an exception.
		try
		{
			URL myUrl = new URL(URLStr);
			Desktop desktop = java.awt.Desktop.getDesktop();
			desktop.browse(myUrl.toURI());
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("DesktopWrapper:browse() - Failed to open browser: "+e.getMessage());
		}
	}

	// Launch the document using the operating system default application for the file type
	public void open(final File document)
	{
		// Failures such as a missing file or no associated application are logged and swallowed;
		// the caller gets no signal.
		try
		{
			Desktop desktop = java.awt.Desktop.getDesktop();
			desktop.open(document);
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("DesktopWrapper:open() - Failed to open document: "+e.getMessage());
		}
	}
}
