/*
 * Pairs a Module record with its Feature list and exposes the module's code, user count and expiry
 * date. clone builds a new Module and a new copy of each Feature, while the copy constructor
 * shares both objects with its source. isDirty combines the module's and the features' flags, and
 * getFeatureCodes flattens the module and its features into one list of codes.
 */
package obrera.types;

import java.io.Serializable;
import java.util.LinkedList;

import obrera.typesg.Feature;
import obrera.typesg.Module;

public class CModule implements Serializable 
{
	private Module 	m_Module;
	private LinkedList<Feature>	m_Features;

	public CModule()
	{
		m_Module = new Module();
		m_Features = new LinkedList<Feature>();
	}

	public CModule(Module module, LinkedList<Feature> features)
	{
		m_Module 		= module;
		m_Features 		= features;
	}

	/**
	 * Both fields point at the same objects as the source, so edits made through either instance
	 * affect the other.
	 */
	public CModule(CModule cmodule)
	{
		m_Module 		= cmodule.m_Module;
		m_Features 		= cmodule.m_Features;
	}

	/*
	 * Returns a deep clone
	 */
	@Override
	public CModule clone()
	{
		Module 	module = new Module(m_Module);
		LinkedList<Feature>	features = new LinkedList<Feature>();
		for(Feature feature : m_Features)
		{
			Feature	lf = new Feature(feature);
			features.add(lf);
		}
		return new CModule(module, features);
	}

	/** Prüft ob ein Objekt modifiziert wurde und
	 * speichern notwendig wird */
	public boolean isDirty()
	{
		// Prüfen ob Teilobjekte geändert worden sind
		boolean bDirty = m_Module.isDirty();

		// Prüfen ob Teilobjekte geändert worden sind
		if(m_Features != null && !bDirty)
		{
			// Features are only checked when the module record itself is clean; a null feature
			// list counts as unchanged.
			for(Feature l : m_Features)
			{
				if(l.isDirty())
				{
					bDirty = true;
					break;
				}
			}
		}
		return bDirty;
	}

	public Module getModule() {
		return m_Module;
	}

	public int getModuleID() {
		return m_Module.getModuleID();
	}

	public FeatureCode getModuleCode() {
		return FeatureCode.fromInt(m_Module.getModuleCode());
	}
	public int getModuleCodeInt() {
		return m_Module.getModuleCode();
	}
	
	public int getNumberUsers() {
		return m_Module.getNumberUsers();
	}

	public int getExpiryDate() {
		return m_Module.getExpiryDate();
	}

	public void setModuleID(int id) {
		m_Module.setModuleID(id);
	}

	public void setModuleCode(FeatureCode code) {
		m_Module.setModuleCode(code.intValue());
	}
	public LinkedList<Feature> getFeatures()
	{
		return m_Features;
	}

	public void setFeatures(LinkedList<Feature> features)
	{
		m_Features = features;
	}

	public Feature getFeature(int code)
	{
		// Returns the first feature whose code matches, or null when none does or the list is
		// null.
		if(m_Features != null)
		{
			for(Feature f : m_Features)
			{
				if(f.getFeatureCode() == code)
					return f;
			}
		}
		return null;
	}

	public void addFeature(Feature feature)
	{
		if(m_Features == null)
			m_Features = new LinkedList<Feature>();
		m_Features.add(feature);
	}

	/** Returns a list of FeatureCodes:
	 * the ModuleCode first, followed by the
	 * codes of all features of this CModule
	 * */
	public LinkedList<FeatureCode> getFeatureCodes()
	{
		LinkedList<FeatureCode> codes = new LinkedList<FeatureCode>();
		// The module's own code always comes first, so a module with features 12 and 15 yields
		// [module code, 12, 15].
		codes.add(FeatureCode.valueOf(m_Module.getModuleCode()));
		for(Feature feature : m_Features)
		{
			codes.add(FeatureCode.valueOf(feature.getFeatureCode()));
		}
		return codes;
	}
}
