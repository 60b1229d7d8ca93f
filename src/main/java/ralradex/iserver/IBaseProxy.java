/*
 * Declares the remote calls for global and local settings, server paths, launch targets, server
 * version and time, files kept on the server, tasks and analysis type files, on top of the remote
 * proxy interface it extends. Each method declares RemoteException and Exception. Lists here are
 * typed LinkedLists, and file content travels as whole byte arrays.
 */
package ralradex.iserver;

import java.io.File;
import java.rmi.RemoteException;
import java.util.LinkedList;

import ralradex.tools.RxDateTime;
import ralradex.types.CTaskConfig;
import ralradex.types.ClinicCareVersion;
import ralradex.types.Manual;
import ralradex.types.RomexisVersion;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;
import ralradex.typesg.TaskResult;

import zendania.iserver.IRomexisProxy;

/**
 * Remote proxy to the server's settings, server files, versions and tasks.
 */
public interface IBaseProxy extends IRomexisProxy {
	LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception;
	
	/**
	 * Takes two setting lists and hands back a third. In a remote call the returned list is a new
	 * copy, distinct from both arguments.
	 */
	LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> old_settings, LinkedList<GlobalSetting> new_settings) throws RemoteException, Exception;
	
	GlobalSetting replaceGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception;
	
	GlobalSetting insertGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception;
	
	/**
	 * Server paths are addressed by an int id, and this interface does not fix which ids are
	 * valid.
	 */
	String getServerPath(int pathId) throws RemoteException, Exception;
	
	void setServerPath(int pathId, String newPath) throws RemoteException, Exception;
	
	LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) throws RemoteException, Exception;
	
	LocalSetting insertLocalSetting(LocalSetting setting) throws RemoteException, Exception;
	
	LocalSetting updateLocalSetting(LocalSetting old_setting, LocalSetting new_setting) throws RemoteException, Exception;
	
	LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget target) throws RemoteException, Exception;
	
	LaunchTarget insertLaunchTarget(LaunchTarget target) throws RemoteException, Exception;
	
	LaunchTarget updateLaunchTarget(LaunchTarget oldTarget, LaunchTarget newTarget) throws RemoteException, Exception;
	
	RomexisVersion getServerVersion() throws RemoteException, Exception;
	
	ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception;
	
	RxDateTime getServerTime() throws RemoteException, Exception;
	
	boolean isServerWorkstation(String clientName, String clientIp) throws RemoteException, Exception;
	
	/**
	 * Each call returns the whole file as one byte array, so the file's full size is held in
	 * memory on both sides of the call; the second overload adds a folder.
	 */
	byte[] getSysFile(String fileName) throws RemoteException, Exception;
	
	byte[] getSysFile(String folder, String fileName) throws RemoteException, Exception;
	
	void saveSysFile(String fileName, byte[] data) throws RemoteException, Exception;
	
	LinkedList<String> getViewerFileNames() throws RemoteException, Exception;
	
	LinkedList<String> getBurnerFileNames() throws RemoteException, Exception;
	
	LinkedList<String> getManualFileNames() throws RemoteException, Exception;
	
	Manual getManual(String language) throws RemoteException, Exception;
	
	LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception;
	
	LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception;
	
	CTaskConfig updateTask(CTaskConfig oldTask, CTaskConfig newTask) throws RemoteException, Exception;
	
	CTaskConfig insertTask(CTaskConfig task) throws RemoteException, Exception;
	
	/**
	 * A serialized File carries only its path, so calls such as exists() or length() on these
	 * results check the caller's own disk, not the server's.
	 */
	File[] getAnalysisTypes() throws RemoteException, Exception;
	
	byte[] getAnalysisTypeFile(String fileName) throws RemoteException, Exception;
	
	String getAnalysisTypeFileMD5(String fileName) throws RemoteException, Exception;
	
	void saveAnalysisTypeFile(String fileName, byte[] data) throws RemoteException, Exception;
	
}
