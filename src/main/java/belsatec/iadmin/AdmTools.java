/*
 * Provides static helpers for admin screens: lazily loaded, shared caches of groups and clinics
 * fetched through an IResourceProxy, and builders that turn radio button or text field input into
 * GlobalSetting objects keyed by an int. Each builder looks up the old setting by key and sets the
 * input on a new GlobalSetting. It marks that setting clean when the input equals the old value.
 * The read helpers look up a key in a settings list and fall back to a default when the key is
 * absent.
 */
package belsatec.iadmin;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.typesg.GlobalSetting;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.typesg.Clinic;

public class AdmTools
{
	/**
	 * Static caches shared by all callers; null means nothing has been loaded yet or the load
	 * failed.
	 */
	static LinkedList<CGroup> m_CGroups = null;
	static LinkedList<Clinic> m_Clinics = null;

	private AdmTools()
	{
	}

	public static LinkedList<CGroup> getCGroups( Component parentComponent, IResourceProxy resourceProxy )
	{
		// The query runs only while the cache is null. A failure shows the message in a dialog,
		// leaves the cache null and returns null, so the next call tries again.
		if( m_CGroups == null )
		{
			try
			{
				m_CGroups = resourceProxy.selectCGroups();

			}
			catch( Exception ex)
			{
				String strCaption = RxText.T_ERR_DB;
				ex.printStackTrace();
				JOptionPane.showMessageDialog( parentComponent, ex.getMessage(),
						strCaption, JOptionPane.ERROR_MESSAGE );
			}
		}
		return m_CGroups;
	}

	public static void setGroups( LinkedList<CGroup> cgroups )
	{
		m_CGroups = cgroups;
	}

	public static String[] getGroupNames()
	{
		// Returns null rather than an empty array when no groups are cached. Names keep the list
		// order.
		if( m_CGroups == null || m_CGroups.isEmpty())
			return null;

		int n = 0;
		String[] groupNames = new String[m_CGroups.size()];

		for( CGroup cgroup : m_CGroups )
		{
			groupNames[n] = cgroup.getGroup().getGroupName();
			n++;
		}
		return groupNames;
	}

	public static LinkedList<Clinic> getClinics( Component parentComponent, IResourceProxy resourceProxy )
	{
		// Same lazy load as getCGroups, except that a failure returns null explicitly.
		if( m_Clinics == null )
		{

			try
			{
				m_Clinics = resourceProxy.selectClinics(null);
			}
			catch( Exception ex)
			{
				String strCaption = RxText.T_ERR_DB;
				ex.printStackTrace();
				JOptionPane.showMessageDialog( parentComponent, ex.getMessage(),
						strCaption, JOptionPane.ERROR_MESSAGE );
				return null;
			}

		}
		return m_Clinics;
	}

	public static void setClinics( LinkedList<Clinic> clinics )
	{

		m_Clinics = clinics;
	}

	public static GlobalSetting getRbSetting( JRadioButton[] rbuttons, int key, int[] values, LinkedList<GlobalSetting> old_settings )
	{
		int oldValue = -1;
		int value = -1;

		int index = UITools.getSelectedRadioButton( rbuttons );
		GlobalSetting gs = null;

		// If no option is selected (negative index) or the index is past the end of values, a bare
		// GlobalSetting is returned and this code sets no key on it.
		if( index < 0 || index >= values.length )
			gs = new GlobalSetting();
		else
		{
			value = values[index];
			gs = getNewSettingGN( key, value, old_settings );
		}
		
		return gs;
	}
	public static GlobalSetting getRbSetting( JRadioButton[] rbuttons, int key, LinkedList<GlobalSetting> old_settings )
	{

		// This overload stores the selected button's index itself as the value.
		int value = UITools.getSelectedRadioButton( rbuttons );

		return getNewSettingGN( key, value, old_settings );
	}

	public static GlobalSetting getTextFieldSettingD( int key, JTextField field, LinkedList<GlobalSetting> old_settings )
	{
		double value = 0;

		try
		{
			// Text that fails to parse stores 0.
			value = Double.parseDouble( field.getText() );
		}
		catch( Exception ex) {}

		return getNewSettingGD( key, value, old_settings );
	}

	public static GlobalSetting getNewSettingGD( int key, double value, LinkedList<GlobalSetting> old_settings )
	{
		// With no old setting, old_value stays -1, so an input of -1 for a new key is marked
		// clean.
		double old_value = -1;

		GlobalSetting gn =  getSetting( old_settings, key );

		if( gn != null )
		{
			old_value = gn.getDoubleValue();
			// The value is set on a GlobalSetting built from the found entry, not on the entry in
			// old_settings.
			gn = new GlobalSetting(gn);
		}
		else
		{
			gn = new GlobalSetting();
			gn.setSKey( key );
		}

		gn.setDoubleValue( value );

		if( value == old_value )
			gn.setClean();

		return gn;
	}
	public static GlobalSetting getTextFieldSetting( int key, JTextField field, LinkedList<GlobalSetting> old_settingsGN )
	{
		int value = 0;

		try
		{
			value = Integer.parseInt( field.getText() );
		}
		catch( Exception ex) {}

		return getNewSettingGN( key, value, old_settingsGN );
	}

	/**
	 * Example: an old value of 5 with an input of 5 gives a clean setting, while an input of 7
	 * does not call setClean.
	 */
	public static GlobalSetting getNewSettingGN( int key, int value, LinkedList<GlobalSetting> old_settings )
	{
		int old_value = -1;

		GlobalSetting gn =  getSetting( old_settings, key );

		if( gn != null )
		{
			old_value = gn.getIntValue();
			gn = new GlobalSetting(gn);
		}
		else
		{
			gn = new GlobalSetting();
			gn.setSKey( key );
		}

		gn.setIntValue( value );
		
		if( value == old_value )
			gn.setClean();

		return gn;
	}


	public static GlobalSetting getNewSettingGS( int key, String value, LinkedList<GlobalSetting> old_settings )
	{

		String old_value = "";
		GlobalSetting gn =  getSetting( old_settings, key );

		if( gn != null )
		{
			old_value = gn.getStringValue();
			gn = new GlobalSetting(gn);
		}
		else
		{
			gn = new GlobalSetting();
			gn.setSKey( key );
		}

		gn.setStringValue( value );

		// value must be non-null because equals is called on it.
		if( value.equals( old_value ) )
			gn.setClean();

		return gn;
	}

	/**
	 * Linear search that returns the first entry with a matching key. A null list or no match
	 * returns null.
	 */
	public static GlobalSetting getSetting(LinkedList<GlobalSetting> settings, int key )
	{
		if( settings != null )
		{
			for( GlobalSetting gs : settings )
			{
				if( gs.getSKey() == key )
					return gs;
			}
		}
		return null;
	}

	public static int getSettingsGNValue(LinkedList<GlobalSetting> settings, int key )
	{
		GlobalSetting gs = getSetting( settings, key );

		// An absent key yields -1. The three-argument overload lets the caller choose the default
		// instead.
		if( gs == null )
			return -1;
		else
			return gs.getIntValue();
	}

	public static int getSettingsGNValue(LinkedList<GlobalSetting> settings, int key, int defaultValue )
	{
		GlobalSetting gs = getSetting( settings, key );

		if( gs == null )
			return defaultValue;
		else
			return gs.getIntValue();
	}
	
	public static double getSettingsGDValue(LinkedList<GlobalSetting> settings, int key, double defaultValue )
	{
		GlobalSetting gs = getSetting( settings, key );

		if( gs == null )
			return defaultValue;
		else
			return gs.getDoubleValue();
	}
	public static String getSettingsGSValue(LinkedList<GlobalSetting> settings, int key )
	{
		GlobalSetting gs = getSetting( settings, key );

		if( gs == null )
			return "";
		else
			return gs.getStringValue();
	}
}
