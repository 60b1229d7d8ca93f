/*
 * Part of the application server replacement (rxserver.RxServer): serves one proxy interface of
 * the client (IBaseProxy, IResourceProxy, ...) from a plain service object that holds only the
 * members the client calls, with the same names and parameter types. A member the service does
 * not hold answers with UnsupportedOperationException. Arguments and results are passed as copies,
 * as over RMI, also when the proxy is called in the same process.
 */
package rxserver;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;

public class ProxyDispatcher implements InvocationHandler {

	private final Object m_Service;

	private ProxyDispatcher(Object service) {
		m_Service = service;
	}

	/** Makes an object of the proxy interface that hands each call to the service. */
	public static <T> T create(Class<T> proxyType, Object service) {
		return proxyType.cast(Proxy.newProxyInstance(proxyType.getClassLoader(),
				new Class<?>[] { proxyType }, new ProxyDispatcher(service)));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			return m_Service.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
		}
		// isAlive with no parameters always answers true here, without reaching the service.
		if (method.getName().equals("isAlive") && method.getParameterTypes().length == 0)
			return Boolean.TRUE;
		Method target;
		try {
			target = m_Service.getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			throw new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + method.getName()
					+ " is not served by the server replacement");
		}
		Object[] copies = (args == null) ? null : new Object[args.length];
		for (int n = 0; copies != null && n < args.length; n++)
			copies[n] = copy(args[n]);
		try {
			return copy(target.invoke(m_Service, copies));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static Object copy(Object value) {
		if (value instanceof Remote || !(value instanceof Serializable))
			return value;
		return RxStore.copy(value);
	}
}
