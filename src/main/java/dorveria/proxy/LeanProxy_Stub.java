/*
 * Client-side RMI stub for ILeanProxy: getDealer and getFECodes each send the String key through
 * the inherited remote reference and cast the reply to a raw collection. Both Method objects are
 * looked up once at class load, and a failed lookup stops the class from loading.
 */
package dorveria.proxy;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.Hashtable;

import obrera.iserver.ILeanProxy;

/**
 * > Class: LeanProxy_Stub <br>
 * > Package: dorveria.proxy <br>
 * > Description : The RMI stub. <br>
 */
public final class LeanProxy_Stub extends RemoteStub
  implements ILeanProxy, Remote
{
  private static final long serialVersionUID = 2L;
  private static Method $method_getDealer_0;
  private static Method $method_getFECodes_1;

  static
  {
    try
    {
      $method_getDealer_0 = obrera.iserver.ILeanProxy.class.getMethod( "getDealer", new Class[] { String.class } );
      $method_getFECodes_1 = obrera.iserver.ILeanProxy.class.getMethod( "getFECodes", new Class[] { String.class } );
    }
    catch ( NoSuchMethodException e )
    {
      throw new NoSuchMethodError( "stub class initialization failed" );
    }
  }

  public LeanProxy_Stub(RemoteRef ref)
  {
    super( ref );
  }

  public ArrayList getDealer( String key )
    throws Exception, RemoteException
  {
    // The key travels in a one-element argument array. The long tells the server which method to
    // run, and checked exceptions pass through because Exception is declared.
    Object result = ref.invoke( this, $method_getDealer_0, new Object[] { key }, 4646751295403461939L );
    return ( ArrayList ) result;
  }

  public Hashtable getFECodes( String key )
    throws Exception, RemoteException
  {
    Object result = ref.invoke( this, $method_getFECodes_1, new Object[] { key }, -4785862277764980511L );
    return ( Hashtable ) result;
  }
}
