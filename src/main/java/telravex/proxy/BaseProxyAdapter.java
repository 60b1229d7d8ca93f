/*
 * Answers the base-server interface inside the viewer without a server connection. Only the three
 * local-setting calls do real work, and they forward to the ViewerData given at construction.
 * Liveness and workstation checks always return true, launch-target and file-name lookups return
 * new empty lists, and getManual returns null. Every other call prints its own name to standard
 * output and then throws UnsupportedOperationException. None of this code throws RemoteException
 * itself, so callers see either a local result or an unchecked exception.
 */
package telravex.proxy;

import java.io.File;
import java.rmi.RemoteException;
import java.util.LinkedList;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxDateTime;
import ralradex.types.CTaskConfig;
import ralradex.types.ClinicCareVersion;
import ralradex.types.Manual;
import ralradex.types.RomexisVersion;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;
import ralradex.typesg.TaskResult;

/**
 * Implementation of {@link IBaseProxy} for the viewer; local settings are delegated to {@link ViewerData}.
 */
public class BaseProxyAdapter implements IBaseProxy {

	/**
	 * Set only by the constructor and never null-checked, so a null passed in surfaces as a
	 * NullPointerException only when a local-setting method is called.
	 */
	private ViewerData m_ViewerData = null;
	
	public BaseProxyAdapter(ViewerData viewerdata) {
		m_ViewerData =  viewerdata;
	}
	
	@Override
	public boolean isAlive() throws RemoteException {
		// Reports alive unconditionally; no connection is checked, so callers polling liveness
		// never see this proxy fail.
		return true;
	}

	@Override
	public LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: selectGlobalSettings");
		// UnsupportedOperationException is unchecked, so it passes through callers that catch only
		// RemoteException; the printed name is the only other trace of the call.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> old_settings, LinkedList<GlobalSetting> new_settings) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: saveGlobalSettings");
		throw new UnsupportedOperationException();
	}

	@Override
	public GlobalSetting replaceGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: replaceGlobalSettingValue");
		throw new UnsupportedOperationException();
	}

	@Override
	public GlobalSetting insertGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: insertGlobalSettingValue");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getServerPath(int pathId) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getServerPath");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setServerPath(int pathId, String newPath) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: setServerPath");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: selectLocalSettings");
		// Passes the filter setting through unchanged; the returned list and any exception come
		// from ViewerData.
		return m_ViewerData.selectLocalSettings(setting);
	}

	@Override
	public LocalSetting insertLocalSetting(LocalSetting setting) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: insertLocalSetting");
		return m_ViewerData.insertLocalSetting(setting);
	}

	@Override
	public LocalSetting updateLocalSetting(LocalSetting old_setting, LocalSetting new_setting) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: updateLocalSetting");
		// Forwards old and new settings in that order; how the old one is matched against stored
		// settings is decided by ViewerData.
		return m_ViewerData.updateLocalSetting(old_setting, new_setting);
	}
	
	@Override
	public LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget target) throws RemoteException, Exception {
		// This is the only method whose log line depends on the debug flag.
		if(RxViewer.isDebug()) System.out.println("---___---BaseProxyAdapter: selectLaunchTargets");
		// A fresh empty list is returned on each call, so a caller that adds to it does not affect
		// later results.
		return new LinkedList<LaunchTarget>();
	}
	
	@Override
	public LaunchTarget insertLaunchTarget(LaunchTarget target) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: insertLaunchTarget");
		throw new UnsupportedOperationException();
	}

	@Override
	public LaunchTarget updateLaunchTarget(LaunchTarget oldTarget, LaunchTarget newTarget) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: updateLaunchTarget");
		throw new UnsupportedOperationException();
	}

	@Override
	public RomexisVersion getServerVersion() throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getServerVersion");
		throw new UnsupportedOperationException();
	}

	@Override
	public ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getServerClinicCareVersion");
		throw new UnsupportedOperationException();
	}

	@Override
	public RxDateTime getServerTime() throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getServerTime");
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isServerWorkstation(String clientName, String clientIp) throws RemoteException, Exception {
		// Both arguments are ignored, so every client is treated as a server workstation.
		return true;
	}

	@Override
	public byte[] getSysFile(String fileName) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getSysFile");
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getSysFile(String folder, String fileName) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getSysFile");
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveSysFile(String fileName, byte[] data) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: saveSysFile");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<String> getViewerFileNames() throws RemoteException, Exception {
		// Each of the three file-name lookups returns a new empty list, so callers iterating over
		// it simply find no files.
		return new LinkedList<String>();
	}

	@Override
	public LinkedList<String> getBurnerFileNames() throws RemoteException, Exception {
		return new LinkedList<String>();
	}

	@Override
	public LinkedList<String> getManualFileNames() throws RemoteException, Exception {
		return new LinkedList<String>();
	}

	@Override
	public Manual getManual(String language) throws RemoteException, Exception {
		// Returns null for every language rather than an empty Manual, so callers must null-check
		// the result.
		return null;
	}

	@Override
	public LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getTasks");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getTaskResults");
		throw new UnsupportedOperationException();
	}

	@Override
	public CTaskConfig updateTask(CTaskConfig oldTask, CTaskConfig newTask) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: updateTask");
		throw new UnsupportedOperationException();
	}

	@Override
	public CTaskConfig insertTask(CTaskConfig task) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: insertTask");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public File[] getAnalysisTypes() throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getAnalysisTypes");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public byte[] getAnalysisTypeFile(String fileName) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getAnalysisTypeFile");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getAnalysisTypeFileMD5(String fileName) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: getAnalysisTypeFileMD5");
		throw new UnsupportedOperationException();
	}
	@Override
	public void saveAnalysisTypeFile(String fileName, byte[] data) throws RemoteException, Exception {
		System.out.println("---___---BaseProxyAdapter: saveAnalysisTypeFile");
		throw new UnsupportedOperationException();
	}

}
