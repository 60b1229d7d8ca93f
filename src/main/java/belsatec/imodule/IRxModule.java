/*
 * Contract that every pluggable module implements. initModule hands the module its IRxApplication
 * and is the only member declared to throw a checked exception. The other calls build and tear
 * down the module's UI, report its name, version and help code, and pass in patient and user
 * changes.
 */
package belsatec.imodule;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public interface IRxModule {

	// Constants to support cmd choose functionality.
	final static String CMD_PATIENTS 	= "patients";
	final static String CMD_FILES 		= "files";
	final static String CMD_APP_BOOK 	= "app_book";
	final static String CMD_CLINIC 		= "clinic";
	final static String CMD_RECORD 	= "record";
	final static String CMD_XRAY		= "xray";
	final static String CMD_IMG3D		= "img3d";
	final static String CMD_IMPLANT		= "implant";
	final static String CMD_EDU			= "edu";
	final static String CMD_CEPH		= "ceph";
	final static String CMD_CADCAM		= "cadcam";
	final static String CMD_ADMIN		= "admin";
	final static String CMD_LOGIN		= "login";
	final static String CMD_LOGOUT		= "logout";
	
	
	abstract void initModule(IRxApplication app) throws Exception;
	abstract void loadServices();
	abstract void createUI();
	abstract void exitModule();
	abstract String getName();
	abstract int[] getVersion();
	abstract int getHelpCode();
	abstract void setSelected();
	abstract void frameMoved();
	abstract JComponent getMainPanel();
	abstract IAdminModule getAdminModule();
	abstract boolean needsPatient();
	abstract boolean canClose();
	abstract void setPatient(CPatient patient);
	abstract void setUser(CUser user);
}
