package belsatec.tools;

import java.io.File;

import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;

/**
 * RxClientTools is set of common utility methods for the client side
 * to be used from different places.
 */
public class RxClientTools
{

	private final static String CLIENT_INI_FILE = "RomexisClient.ini";

	private RxClientTools()
	{
		// prevent instantiation
	}
	
	/**
	 * Reads the RomexisClient.ini file and checks if the
	 * file contains a property jre32path in section JVM pointing to a 32-bit
	 * java executable. If the property exists the path is 
	 * returned in quotes.
	 * 
	 * @return null if java32 is not found.
	 */
	public static String get32bitJavaCmd()
	{
		String jvmPath = null;

		try
		{
			// Resolved against the working directory, not the install folder.
			final File iniFile = new File(CLIENT_INI_FILE);
			if(iniFile.exists())
			{
				try
				{
					final RxIniReader reader = new RxIniReader(CLIENT_INI_FILE);
					jvmPath = reader.getParameter("JVM", "jre32path", null);
					if(jvmPath != null)
					{
						jvmPath = jvmPath.trim();
						// A blank value counts as not configured.
						if(jvmPath.length() == 0)
							jvmPath = null;
						else
							jvmPath = "\"" + jvmPath + "\"";
					}
				}
				catch(final Throwable e)
				{ //catch all
				}
			}
			else
				RxLogWriter.writeLogMsg("Could not read 32 bit java cmd, file doesn't exist: " + CLIENT_INI_FILE);
		}
		catch(final Exception ex)
		{
			RxLogWriter.writeLogMsg("RxClientTools: get32bitJavaCmd: exception while reading file: " + CLIENT_INI_FILE, ex);
		}
		return jvmPath;
	}
}
