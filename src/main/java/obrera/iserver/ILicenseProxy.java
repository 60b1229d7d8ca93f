/*
 * Declares the remote calls a client makes on the licence server, reached through
 * ILicenseServer.getLicenseProxy(), for licence, module, feature, licence-user and permission
 * records. The calls fall into a few kinds: inserts that return an int, selects that return a raw
 * LinkedList, updates that take two records of one type and return nothing, one delete, and a
 * version query. Every method declares both RemoteException and Exception, so a caller has to
 * catch Exception as a whole.
 */
package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.LinkedList;

import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.typesg.Feature;
import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;
import obrera.typesg.License;
import obrera.typesg.Module;

/**
 * Remote proxy of the licence server for licences, modules, features and licence users.
 */
public interface ILicenseProxy extends Remote {
	
	/**
	 * The only delete takes the licence together with a CLicUser, and it reports its outcome as a
	 * boolean rather than an int as the inserts do.
	 */
	boolean deleteCLicense( CLicense license, CLicUser user ) throws Exception, RemoteException;
	
	CLicUser getCLicUser( LicUser user ) throws Exception, RemoteException;
	
	CLicense getPreviousHistCLicense( CLicense license ) throws Exception, RemoteException;
	
	LicenseManagerVersion getServerVersion() throws Exception, RemoteException;
	
	int insertCLicUser( CLicUser user ) throws Exception, RemoteException;
	
	int insertCLicense( CLicense license ) throws Exception, RemoteException;
	
	int insertFeature( Feature feature ) throws Exception, RemoteException;
	
	int insertLicUser( LicUser user ) throws Exception, RemoteException;
	
	int insertLicUserPerm( LicUserPerm perm ) throws Exception, RemoteException;
	
	int insertLicense( License license ) throws Exception, RemoteException;
	
	int insertModule( Module module ) throws Exception, RemoteException;
	
	/**
	 * Every select returns a raw LinkedList, so the compiler checks no element type and the caller
	 * must cast each element.
	 */
	LinkedList selectCLicUser() throws Exception, RemoteException;
	
	LinkedList selectCLicense() throws Exception, RemoteException;
	
	/**
	 * These overloads differ only in their parameters, and an untyped LinkedList argument, unlike
	 * a License, gives the compiler no check on its contents.
	 */
	LinkedList selectCLicense( LinkedList list ) throws Exception, RemoteException;
	
	LinkedList selectCLicense( LinkedList list, boolean flag ) throws Exception, RemoteException;
	
	LinkedList selectCLicense( License license ) throws Exception, RemoteException;
	
	LinkedList selectCLicenseHistory( License license ) throws Exception, RemoteException;
	
	LinkedList selectFeature( Feature feature ) throws Exception, RemoteException;
	
	LinkedList selectLicUser( LicUser user ) throws Exception, RemoteException;
	
	LinkedList selectLicUserPerm( LicUserPerm perm ) throws Exception, RemoteException;
	
	LinkedList selectLicense( License license ) throws Exception, RemoteException;
	
	LinkedList selectModule( Module module ) throws Exception, RemoteException;
	
	/**
	 * In a remote call the arguments are serialized copies, so changes the server makes to either
	 * record do not reach the caller's objects.
	 */
	void updateCLicUser( CLicUser user1, CLicUser user2 ) throws Exception, RemoteException;
	
	void updateCLicense( CLicense license1, CLicense license2 ) throws Exception, RemoteException;
	
	void updateFeature( Feature feature1, Feature feature2 ) throws Exception, RemoteException;
	
	void updateLicUser( LicUser user1, LicUser user2 ) throws Exception, RemoteException;
	
	void updateLicUserPerm( LicUserPerm perm1, LicUserPerm perm2 ) throws Exception, RemoteException;
	
	void updateLicense( License license1, License license2 ) throws Exception, RemoteException;
	
	void updateModule( Module module1, Module module2 ) throws Exception, RemoteException;
	
}
