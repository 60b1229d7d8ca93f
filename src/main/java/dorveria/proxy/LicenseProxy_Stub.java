/*
 * Client-side RMI stub for ILicenseProxy that forwards insert, select, update and delete calls on
 * license, user, permission, feature and module records, plus a server version query, to a remote
 * object. Every method packs its arguments into an Object array and calls invoke on the inherited
 * remote reference with its Method and a long method hash. It then casts or unboxes the reply. The
 * Method fields are filled once in the static block and shared by all instances, so the block must
 * finish before any call. Each method declares Exception, so checked exceptions raised by the
 * server reach callers directly.
 */
package dorveria.proxy;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.LinkedList;

import obrera.iserver.ILicenseProxy;
import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.typesg.Feature;
import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;
import obrera.typesg.License;
import obrera.typesg.Module;

/**
 * > Class: LicenseProxy_Stub <br>
 * > Package: dorveria.proxy <br>
 * > Description : The RMI stub. <br>
 */
public final class LicenseProxy_Stub extends RemoteStub
  implements ILicenseProxy, Remote
{
  /**
   * Kept fixed so serialized stubs stay compatible between the JVMs that exchange them; a
   * differing value makes deserialization fail.
   */
  private static final long serialVersionUID = 2L;

  /**
   * Each remote operation has one Method field. The trailing number only keeps names unique, so
   * the four selectCLicense overloads get fields 12 to 15.
   */
  private static Method $method_deleteCLicense_0;
  private static Method $method_getCLicUser_1;
  private static Method $method_getPreviousHistCLicense_2;
  private static Method $method_getServerVersion_3;
  private static Method $method_insertCLicUser_4;
  private static Method $method_insertCLicense_5;
  private static Method $method_insertFeature_6;
  private static Method $method_insertLicUser_7;
  private static Method $method_insertLicUserPerm_8;
  private static Method $method_insertLicense_9;
  private static Method $method_insertModule_10;
  private static Method $method_selectCLicUser_11;
  private static Method $method_selectCLicense_12;
  private static Method $method_selectCLicense_13;
  private static Method $method_selectCLicense_14;
  private static Method $method_selectCLicense_15;
  private static Method $method_selectCLicenseHistory_16;
  private static Method $method_selectFeature_17;
  private static Method $method_selectLicUser_18;
  private static Method $method_selectLicUserPerm_19;
  private static Method $method_selectLicense_20;
  private static Method $method_selectModule_21;
  private static Method $method_updateCLicUser_22;
  private static Method $method_updateCLicense_23;
  private static Method $method_updateFeature_24;
  private static Method $method_updateLicUser_25;
  private static Method $method_updateLicUserPerm_26;
  private static Method $method_updateLicense_27;
  private static Method $method_updateModule_28;

  static
  {
    try
    {
      // Each lookup names exact parameter types, so getMethod resolves a single overload. If an
      // interface method is renamed or its parameters change, the lookup throws.
      $method_deleteCLicense_0 = obrera.iserver.ILicenseProxy.class.getMethod( "deleteCLicense", new Class[] { CLicense.class, CLicUser.class } );
      $method_getCLicUser_1 = obrera.iserver.ILicenseProxy.class.getMethod( "getCLicUser", new Class[] { LicUser.class } );
      $method_getPreviousHistCLicense_2 = obrera.iserver.ILicenseProxy.class.getMethod( "getPreviousHistCLicense", new Class[] { CLicense.class } );
      // A null parameter-type array asks for the no-argument form.
      $method_getServerVersion_3 = obrera.iserver.ILicenseProxy.class.getMethod( "getServerVersion", null );
      $method_insertCLicUser_4 = obrera.iserver.ILicenseProxy.class.getMethod( "insertCLicUser", new Class[] { CLicUser.class } );
      $method_insertCLicense_5 = obrera.iserver.ILicenseProxy.class.getMethod( "insertCLicense", new Class[] { CLicense.class } );
      $method_insertFeature_6 = obrera.iserver.ILicenseProxy.class.getMethod( "insertFeature", new Class[] { Feature.class } );
      $method_insertLicUser_7 = obrera.iserver.ILicenseProxy.class.getMethod( "insertLicUser", new Class[] { LicUser.class } );
      $method_insertLicUserPerm_8 = obrera.iserver.ILicenseProxy.class.getMethod( "insertLicUserPerm", new Class[] { LicUserPerm.class } );
      $method_insertLicense_9 = obrera.iserver.ILicenseProxy.class.getMethod( "insertLicense", new Class[] { License.class } );
      $method_insertModule_10 = obrera.iserver.ILicenseProxy.class.getMethod( "insertModule", new Class[] { Module.class } );
      $method_selectCLicUser_11 = obrera.iserver.ILicenseProxy.class.getMethod( "selectCLicUser", null );
      $method_selectCLicense_12 = obrera.iserver.ILicenseProxy.class.getMethod( "selectCLicense", null );
      $method_selectCLicense_13 = obrera.iserver.ILicenseProxy.class.getMethod( "selectCLicense", new Class[] { LinkedList.class } );
      // Boolean.TYPE matches the primitive boolean parameter. Passing Boolean.class would find no
      // such method and abort class loading.
      $method_selectCLicense_14 = obrera.iserver.ILicenseProxy.class.getMethod( "selectCLicense", new Class[] { LinkedList.class, Boolean.TYPE } );
      $method_selectCLicense_15 = obrera.iserver.ILicenseProxy.class.getMethod( "selectCLicense", new Class[] { License.class } );
      $method_selectCLicenseHistory_16 = obrera.iserver.ILicenseProxy.class.getMethod( "selectCLicenseHistory", new Class[] { License.class } );
      $method_selectFeature_17 = obrera.iserver.ILicenseProxy.class.getMethod( "selectFeature", new Class[] { Feature.class } );
      $method_selectLicUser_18 = obrera.iserver.ILicenseProxy.class.getMethod( "selectLicUser", new Class[] { LicUser.class } );
      $method_selectLicUserPerm_19 = obrera.iserver.ILicenseProxy.class.getMethod( "selectLicUserPerm", new Class[] { LicUserPerm.class } );
      $method_selectLicense_20 = obrera.iserver.ILicenseProxy.class.getMethod( "selectLicense", new Class[] { License.class } );
      $method_selectModule_21 = obrera.iserver.ILicenseProxy.class.getMethod( "selectModule", new Class[] { Module.class } );
      $method_updateCLicUser_22 = obrera.iserver.ILicenseProxy.class.getMethod( "updateCLicUser", new Class[] { CLicUser.class, CLicUser.class } );
      $method_updateCLicense_23 = obrera.iserver.ILicenseProxy.class.getMethod( "updateCLicense", new Class[] { CLicense.class, CLicense.class } );
      $method_updateFeature_24 = obrera.iserver.ILicenseProxy.class.getMethod( "updateFeature", new Class[] { Feature.class, Feature.class } );
      $method_updateLicUser_25 = obrera.iserver.ILicenseProxy.class.getMethod( "updateLicUser", new Class[] { LicUser.class, LicUser.class } );
      $method_updateLicUserPerm_26 = obrera.iserver.ILicenseProxy.class.getMethod( "updateLicUserPerm", new Class[] { LicUserPerm.class, LicUserPerm.class } );
      $method_updateLicense_27 = obrera.iserver.ILicenseProxy.class.getMethod( "updateLicense", new Class[] { License.class, License.class } );
      $method_updateModule_28 = obrera.iserver.ILicenseProxy.class.getMethod( "updateModule", new Class[] { Module.class, Module.class } );
    }
    catch ( NoSuchMethodException e )
    {
      // Any missing method becomes an Error, so the class fails to initialise rather than leaving
      // a null Method field for a later call to trip over.
      throw new NoSuchMethodError( "stub class initialization failed" );
    }
  }

  /**
   * Every method below calls through the reference supplied here.
   */
  public LicenseProxy_Stub(RemoteRef ref)
  {
    super( ref );
  }

  public boolean deleteCLicense( CLicense license, CLicUser user )
    throws Exception, RemoteException
  {
    // The boolean reply arrives boxed and is unboxed after the cast. A reply of another type
    // throws ClassCastException here rather than at the caller.
    Object result = ref.invoke( this, $method_deleteCLicense_0, new Object[] { license, user }, 7257406163069614773L );
    return ( ( Boolean ) result ).booleanValue();
  }

  public CLicUser getCLicUser( LicUser user )
    throws Exception, RemoteException
  {
    // A null reply passes the cast and reaches the caller as null.
    Object result = ref.invoke( this, $method_getCLicUser_1, new Object[] { user }, -327973727581328992L );
    return ( CLicUser ) result;
  }

  public CLicense getPreviousHistCLicense( CLicense license )
    throws Exception, RemoteException
  {
    // The argument array must list values in the same order as the parameter types used for this
    // method's lookup.
    Object result = ref.invoke( this, $method_getPreviousHistCLicense_2, new Object[] { license }, 4838023162033699444L );
    return ( CLicense ) result;
  }

  public LicenseManagerVersion getServerVersion()
    throws Exception, RemoteException
  {
    // No arguments are sent, so null is passed for the argument array, as in the two no-argument
    // select calls.
    Object result = ref.invoke( this, $method_getServerVersion_3, null, -3987384450202379999L );
    return ( LicenseManagerVersion ) result;
  }

  public int insertCLicUser( CLicUser user )
    throws Exception, RemoteException
  {
    // The long identifies the remote method to the server. Each constant belongs to exactly one
    // Method field, so copying a call line means changing both together.
    Object result = ref.invoke( this, $method_insertCLicUser_4, new Object[] { user }, -27003301369881241L );
    // The int result arrives as an Integer and is unboxed here. The same holds for every insert
    // method below.
    return ( ( Integer ) result ).intValue();
  }

  public int insertCLicense( CLicense license )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_insertCLicense_5, new Object[] { license }, 6267192891735508411L );
    return ( ( Integer ) result ).intValue();
  }

  public int insertFeature( Feature feature )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_insertFeature_6, new Object[] { feature }, 4462295917557213158L );
    return ( ( Integer ) result ).intValue();
  }

  public int insertLicUser( LicUser user )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_insertLicUser_7, new Object[] { user }, -3357811679009842036L );
    return ( ( Integer ) result ).intValue();
  }

  public int insertLicUserPerm( LicUserPerm perm )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_insertLicUserPerm_8, new Object[] { perm }, 1688810503641746285L );
    return ( ( Integer ) result ).intValue();
  }

  public int insertLicense( License license )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_insertLicense_9, new Object[] { license }, 4736301438605199114L );
    return ( ( Integer ) result ).intValue();
  }

  public int insertModule( Module module )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_insertModule_10, new Object[] { module }, -7680581133998975158L );
    return ( ( Integer ) result ).intValue();
  }

  public LinkedList selectCLicUser()
    throws Exception, RemoteException
  {
    // The LinkedList is raw, so element types are not checked here.
    Object result = ref.invoke( this, $method_selectCLicUser_11, null, 4088144431484218507L );
    return ( LinkedList ) result;
  }

  public LinkedList selectCLicense()
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_selectCLicense_12, null, 3176781343369029988L );
    return ( LinkedList ) result;
  }

  public LinkedList selectCLicense( LinkedList list )
    throws Exception, RemoteException
  {
    // Each selectCLicense overload reaches a different remote method because it passes its own
    // Method field and hash, not because of the Java overload itself.
    Object result = ref.invoke( this, $method_selectCLicense_13, new Object[] { list }, -7859029138130208312L );
    return ( LinkedList ) result;
  }

  public LinkedList selectCLicense( LinkedList list, boolean flag )
    throws Exception, RemoteException
  {
    // The primitive flag must be boxed to fit the Object array. Using the shared Boolean constants
    // avoids creating a new wrapper; for example, false is sent as Boolean.FALSE.
    Object result = ref.invoke( this, $method_selectCLicense_14, new Object[] { list, flag ? Boolean.TRUE : Boolean.FALSE }, -5039786269169659463L );
    return ( LinkedList ) result;
  }

  public LinkedList selectCLicense( License license )
    throws Exception, RemoteException
  {
    // At a call site, passing a bare null to selectCLicense is ambiguous between the LinkedList
    // and License overloads, so such a call must cast null to one of them.
    Object result = ref.invoke( this, $method_selectCLicense_15, new Object[] { license }, -4124929466333753600L );
    return ( LinkedList ) result;
  }

  public LinkedList selectCLicenseHistory( License license )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_selectCLicenseHistory_16, new Object[] { license }, 4805272841525765033L );
    return ( LinkedList ) result;
  }

  public LinkedList selectFeature( Feature feature )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_selectFeature_17, new Object[] { feature }, -8729224815790130634L );
    return ( LinkedList ) result;
  }

  public LinkedList selectLicUser( LicUser user )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_selectLicUser_18, new Object[] { user }, 3035028481442550458L );
    return ( LinkedList ) result;
  }

  public LinkedList selectLicUserPerm( LicUserPerm perm )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_selectLicUserPerm_19, new Object[] { perm }, -9216133749111036217L );
    return ( LinkedList ) result;
  }

  public LinkedList selectLicense( License license )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_selectLicense_20, new Object[] { license }, -8899946950367326078L );
    return ( LinkedList ) result;
  }

  public LinkedList selectModule( Module module )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_selectModule_21, new Object[] { module }, 7842855305664167871L );
    return ( LinkedList ) result;
  }

  public void updateCLicUser( CLicUser user1, CLicUser user2 )
    throws Exception, RemoteException
  {
    // The update methods ignore whatever invoke returns because the interface methods are void.
    // Both records go across in the order given.
    ref.invoke( this, $method_updateCLicUser_22, new Object[] { user1, user2 }, 3332870703706261871L );
  }

  public void updateCLicense( CLicense license1, CLicense license2 )
    throws Exception, RemoteException
  {
    // The two records are sent exactly as passed; the stub neither compares them nor checks them
    // for null.
    ref.invoke( this, $method_updateCLicense_23, new Object[] { license1, license2 }, 3216156128507419951L );
  }

  public void updateFeature( Feature feature1, Feature feature2 )
    throws Exception, RemoteException
  {
    ref.invoke( this, $method_updateFeature_24, new Object[] { feature1, feature2 }, 3310090295655734313L );
  }

  public void updateLicUser( LicUser user1, LicUser user2 )
    throws Exception, RemoteException
  {
    ref.invoke( this, $method_updateLicUser_25, new Object[] { user1, user2 }, 3479760876742194369L );
  }

  public void updateLicUserPerm( LicUserPerm perm1, LicUserPerm perm2 )
    throws Exception, RemoteException
  {
    ref.invoke( this, $method_updateLicUserPerm_26, new Object[] { perm1, perm2 }, 2821907192568578345L );
  }

  public void updateLicense( License license1, License license2 )
    throws Exception, RemoteException
  {
    ref.invoke( this, $method_updateLicense_27, new Object[] { license1, license2 }, -4613376613114961279L );
  }

  public void updateModule( Module module1, Module module2 )
    throws Exception, RemoteException
  {
    // As in every method here, any failure raised by invoke propagates untouched, and the stub
    // neither retries nor wraps it.
    ref.invoke( this, $method_updateModule_28, new Object[] { module1, module2 }, 1420641765781053149L );
  }
}
