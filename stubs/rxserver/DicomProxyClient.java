/*
 * Part of the application server replacement (rxserver.RxServer): the IDicomProxy (valroro.iserver)
 * that the session hands to the client. The DICOM toolkit's AttributeList (the query/retrieve
 * filter) can't be serialized, so this proxy goes to the client by value and sends each call back
 * to the server's DicomService through an exported caller, with each AttributeList argument carried
 * as its DICOM encoding (explicit VR little endian) and read back on the server.
 */
package rxserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.TransferSyntax;

import valroro.iserver.IDicomProxy;
import zendania.iserver.IRomexisProxy;

public class DicomProxyClient implements InvocationHandler, Serializable {

	private static final long serialVersionUID = 1L;

	/** The server end: runs a call of the client's IDicomProxy on the service. */
	public interface Caller extends IRomexisProxy {
		Object call(String name, Class<?>[] types, Object[] args) throws RemoteException, Exception;
	}

	private final Caller m_Caller;

	private DicomProxyClient(Caller caller) {
		m_Caller = caller;
	}

	/** The client's IDicomProxy over the (exported) caller. */
	static IDicomProxy create(Caller caller) {
		return (IDicomProxy) Proxy.newProxyInstance(IDicomProxy.class.getClassLoader(),
				new Class<?>[] { IDicomProxy.class }, new DicomProxyClient(caller));
	}

	/** The caller that runs each call on the service, its filters read back from their encoding. */
	static Caller caller(final Object service) {
		return new Caller() {
			public boolean isAlive() {
				return true;
			}

			public Object call(String name, Class<?>[] types, Object[] args) throws Exception {
				for (int n = 0; args != null && n < args.length; n++) {
					if (types[n] == AttributeList.class && args[n] != null) {
						AttributeList list = new AttributeList();
						list.read(new DicomInputStream(new ByteArrayInputStream((byte[]) args[n]),
								TransferSyntax.ExplicitVRLittleEndian, false));
						args[n] = list;
					}
				}
				try {
					return service.getClass().getMethod(name, types).invoke(service, args);
				} catch (NoSuchMethodException e) {
					throw new UnsupportedOperationException("IDicomProxy." + name + " is not served by the server replacement");
				} catch (InvocationTargetException e) {
					throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
				}
			}
		};
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			return "IDicomProxy@" + Integer.toHexString(System.identityHashCode(proxy));
		}
		if (method.getName().equals("isAlive") && method.getParameterTypes().length == 0)
			return m_Caller.isAlive();
		Object[] sent = (args == null) ? null : args.clone();
		for (int n = 0; sent != null && n < sent.length; n++) {
			if (sent[n] instanceof AttributeList) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DicomOutputStream out = new DicomOutputStream(bytes, null, TransferSyntax.ExplicitVRLittleEndian);
				((AttributeList) sent[n]).write(out);
				out.close();
				sent[n] = bytes.toByteArray();
			}
		}
		return m_Caller.call(method.getName(), method.getParameterTypes(), sent);
	}
}
