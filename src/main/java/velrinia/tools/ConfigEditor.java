package velrinia.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the licence manager's settings (the path of the licence file it writes) in
 * licensemanager.properties in the user's home folder.
 */
public class ConfigEditor
{
	private static final String KEY_PATH = "licenseFilePath";
	private static ConfigEditor s_instance;

	private final File m_configFile;
	private final Properties m_properties = new Properties();

	/**
	 * A missing or unreadable file leaves the settings empty, so getPath uses its default. A read
	 * error is only printed.
	 */
	private ConfigEditor(File configFile)
	{
		m_configFile = configFile;
		if (configFile.isFile())
		{
			try
			{
				InputStream in = new FileInputStream(configFile);
				try
				{
					m_properties.load(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				System.out.println("ConfigEditor: could not read " + configFile + ": " + e);
			}
		}
	}

	/**
	 * Synchronized so two threads cannot create two instances that each hold and save their own
	 * settings.
	 */
	public static synchronized ConfigEditor getInstance()
	{
		if (s_instance == null)
			s_instance = new ConfigEditor(new File(System.getProperty("user.home"), "licensemanager.properties"));
		return s_instance;
	}

	/** @return the licence file path; "license.lic" in the working folder until one is set */
	public String getPath()
	{
		// The default is resolved against the working folder at each call and is not stored.
		return m_properties.getProperty(KEY_PATH, new File("license.lic").getAbsolutePath());
	}

	/** Sets the licence file path and saves the settings. */
	public void set(String path) throws IOException
	{
		m_properties.setProperty(KEY_PATH, path);
		// The whole file is rewritten. If opening it fails, the new path stays in memory but is
		// not saved.
		OutputStream out = new FileOutputStream(m_configFile);
		try
		{
			m_properties.store(out, "Licence manager settings");
		}
		finally
		{
			out.close();
		}
	}
}
