/*
 * Stands in for the application server's IBaseProxy (ralradex.iserver): global and local
 * settings, launch targets, server time and the server's files, kept in the replacement's
 * in-memory store (rxserver.RxStore). Only the members that the client calls.
 */
package rxserver;

import java.io.File;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.Manual;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

public class BaseService {

	private static final String GLOBAL = "GlobalSetting";
	private static final String LOCAL = "LocalSetting";
	private static final String LAUNCH = "LaunchTarget";

	private final RxStore m_Store;

	public BaseService(RxStore store) {
		m_Store = store;
	}

	public LinkedList<GlobalSetting> selectGlobalSettings() {
		return m_Store.select(GLOBAL, null, false);
	}

	/** Replaces the value of the setting with the same key, or adds it. */
	public GlobalSetting replaceGlobalSettingValue(GlobalSetting setting) {
		synchronized (m_Store) {
			for (GlobalSetting old : m_Store.<GlobalSetting>table(GLOBAL)) {
				if (old.getSKey() == setting.getSKey()) {
					setting.setSettingID(old.getSettingID());
					return m_Store.replace(GLOBAL, "getSettingID", setting);
				}
			}
			return m_Store.insert(GLOBAL, "setSettingID", setting);
		}
	}

	public GlobalSetting insertGlobalSettingValue(GlobalSetting setting) {
		return m_Store.insert(GLOBAL, "setSettingID", setting);
	}

	public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) {
		return m_Store.select(LOCAL, setting, true);
	}

	public LocalSetting insertLocalSetting(LocalSetting setting) {
		return m_Store.insert(LOCAL, "setSettingID", setting);
	}

	public LocalSetting updateLocalSetting(LocalSetting oldSetting, LocalSetting newSetting) {
		newSetting.setSettingID(oldSetting.getSettingID());
		return m_Store.replace(LOCAL, "getSettingID", newSetting);
	}

	public LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget target) {
		return m_Store.select(LAUNCH, target, true);
	}

	public RxDateTime getServerTime() {
		return RxTimeTools.getRxDateTime();
	}

	public byte[] getSysFile(String fileName) {
		return m_Store.<byte[]>map("SysFile").get(fileName);
	}

	public byte[] getSysFile(String folder, String fileName) {
		return getSysFile(folder.endsWith("/") ? folder + fileName : folder + "/" + fileName);
	}

	public void saveSysFile(String fileName, byte[] data) {
		m_Store.<byte[]>map("SysFile").put(fileName, data);
	}

	public LinkedList<String> getViewerFileNames() {
		return fileNames("ViewerFile");
	}

	public LinkedList<String> getBurnerFileNames() {
		return fileNames("BurnerFile");
	}

	/** The sorted names of the files kept in the named map of the store. */
	private LinkedList<String> fileNames(String mapName) {
		Map<Object, byte[]> files = m_Store.<byte[]>map(mapName);
		TreeSet<String> names = new TreeSet<String>();
		synchronized (files) {
			for (Object name : files.keySet())
				names.add((String) name);
		}
		return new LinkedList<String>(names);
	}

	public LinkedList<String> getManualFileNames() {
		return new LinkedList<String>();
	}

	/** No manual is installed with the replacement. */
	public Manual getManual(String language) {
		return null;
	}

	public File[] getAnalysisTypes() {
		LinkedList<String> names = fileNames("AnalysisType");
		File[] result = new File[names.size()];
		int n = 0;
		for (String name : names)
			result[n++] = new File(name);
		return result;
	}

	public byte[] getAnalysisTypeFile(String fileName) {
		return m_Store.<byte[]>map("AnalysisType").get(fileName);
	}

	public String getAnalysisTypeFileMD5(String fileName) throws Exception {
		byte[] data = getAnalysisTypeFile(fileName);
		if (data == null)
			return null;
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	public void saveAnalysisTypeFile(String fileName, byte[] data) {
		m_Store.<byte[]>map("AnalysisType").put(fileName, data);
	}
}
