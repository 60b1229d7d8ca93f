package belsatec.uikit;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter by file extension (case ignored). Folders are always accepted so that
 * the user can browse; an empty extension stands for files without an extension.
 */
public class RxFileFilter extends FileFilter
{
	private final ArrayList<String> m_Extensions = new ArrayList<String>();
	private String m_Description;

	public RxFileFilter()
	{
	}

	public RxFileFilter(String[] extensions)
	{
		this(extensions, null);
	}

	public RxFileFilter(String[] extensions, String description)
	{
		for (String ext : extensions)
			addExtension(ext);
		m_Description = description;
	}

	public void addExtension(String extension)
	{
		String ext = extension.toLowerCase(Locale.ROOT);
		if (ext.startsWith("."))
			ext = ext.substring(1);
		if (!m_Extensions.contains(ext))
			m_Extensions.add(ext);
	}

	public void setDescription(String description)
	{
		m_Description = description;
	}

	public String[] getFilterExtensions()
	{
		return m_Extensions.toArray(new String[m_Extensions.size()]);
	}

	@Override
	public boolean accept(File f)
	{
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String ext = (dot > 0 && dot < name.length() - 1) ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
		return m_Extensions.contains(ext);
	}

	@Override
	public String getDescription()
	{
		StringBuilder sb = new StringBuilder();
		if (m_Description != null)
			sb.append(m_Description).append(' ');
		sb.append('(');
		for (int i = 0; i < m_Extensions.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append("*.").append(m_Extensions.get(i));
		}
		sb.append(')');
		return sb.toString();
	}
}
