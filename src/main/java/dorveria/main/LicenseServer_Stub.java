/*
 * Client-side RMI stub for ILicenseServer: each call forwards through the inherited remote
 * reference and casts the reply to the proxy interface the caller expects. Both Method objects are
 * looked up once, when the class loads, and are shared by every instance.
 */
package dorveria.main;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.iserver.ILicenseServer;

public final class LicenseServer_Stub extends RemoteStub
  implements ILicenseServer, Remote
{
  private static final long serialVersionUID = 2L;
  private static Method $method_getLeanProxy_0;
  private static Method $method_getLicenseProxy_1;

  /**
   * If either lookup fails, the class cannot initialise, so no instance can exist without both
   * Methods.
   */
  static
  {
    try
    {
      $method_getLeanProxy_0 = obrera.iserver.ILicenseServer.class.getMethod( "getLeanProxy" );
      $method_getLicenseProxy_1 = obrera.iserver.ILicenseServer.class.getMethod( "getLicenseProxy" );
    }
    catch ( NoSuchMethodException e )
    {
      throw new NoSuchMethodError( "stub class initialization failed" );
    }
  }

  public LicenseServer_Stub(RemoteRef ref)
  {
    super( ref );
  }

  public ILeanProxy getLeanProxy()
    throws Exception, RemoteException
  {
    // The long identifies the remote method to the server. Because the method declares Exception,
    // any checked exception from the server reaches the caller unchanged.
    Object result = ref.invoke( this, $method_getLeanProxy_0, null, -5351040226667257889L );
    return ( ILeanProxy ) result;
  }

  public ILicenseProxy getLicenseProxy()
    throws RemoteException
  {
    try
    {
      Object result = ref.invoke( this, $method_getLicenseProxy_1, null, -2183375536958691830L );
      return ( ILicenseProxy ) result;
    }
    catch ( RuntimeException e )
    {
      // Runtime and remote failures are rethrown unchanged here. They are caught before Exception
      // so that only other checked exceptions reach the wrapping branch below.
      throw e;
    }
    catch ( RemoteException e )
    {
      throw e;
    }
    // checked exceptions not declared by the interface are wrapped
    catch ( Exception e )
    {
      throw new UnexpectedException( "undeclared checked exception", e );
    }
  }
}
