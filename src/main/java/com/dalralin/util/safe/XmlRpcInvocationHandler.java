/*
 * Handles calls on the proxies that ActivationRequest creates. Each interface method becomes an
 * XML-RPC request, executed by the owner's client and named after the interface and method. The
 * owner's converter factory then turns the raw result into the method's declared return type.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.xmlrpc.XmlRpcException;

class XmlRpcInvocationHandler implements InvocationHandler {

    final Class proxyInterface;

    final ActivationRequest owner;

    private static final String faultMessage = "";

    XmlRpcInvocationHandler(final ActivationRequest xmlClient, final Class aInterface) {
        this.owner = xmlClient;
        this.proxyInterface = aInterface;
    }

    /**
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
     *      java.lang.reflect.Method, java.lang.Object[])
     */
    public Object invoke(final Object proxy, final Method method, final Object[] args)
            throws Throwable {
        if (owner.isEnabled()) {
            if (RsaKeys.isDebug || method.getDeclaringClass().equals(Object.class)) {
                return method.invoke(proxy, args);
            }
        }

        // For interface com.example.Foo and method bar, the request name is "com.example.Foo.bar".
        final String methodName = proxyInterface.getName() + "." + method.getName();
        final Object result;
        try {
            // An XmlRpcException is rethrown as a ServerException, so callers of the proxy see the
            // project's exception type.
            result = owner.client.execute(methodName, args);
        } catch (final XmlRpcException e) {
            throw new ServerException(e, faultMessage);
        }
        // The converter is chosen by the method's declared return type.
        return owner.converterFactory.getTypeConverter(method.getReturnType()).convert(result);
    }
}
