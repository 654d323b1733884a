package com.dalralin.util.safe;

import java.lang.reflect.Proxy;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

public class ActivationRequest {

    @I18NMessage("Exception occurred while contacting DalraLin Server")
    public static final String contactErrorMessage = "Errors.ActivationRequest.contact-error";

    private static Logger logger = Logger.getLogger(ActivationRequest.class.getName());

    /** The client used to execute XML-RPC requests. */
    final XmlRpcClient client;

    /** Which TypeConverterFactory implementation is used */
    final TypeConverterFactory converterFactory;

    /** Enabled flag */
    private boolean enabled;

    /** The number of retry attempts */
    private int retryCount = 0;

    public static int defaultRetries;

    /** The request type the activation client set */
    private int type;

    public ActivationRequest(final XmlRpcClient xmlClient, final TypeConverterFactory aFactory) {
        this.converterFactory = aFactory;
        this.client = xmlClient;
    }

    public ActivationRequest(final XmlRpcClient xmlClient) {
        this(xmlClient, new TypeConverterFactoryImpl());
    }

    public ActivationRequest(final XmlRpcClient xmlClient, final int retries) {
        this(xmlClient);
        this.retryCount = retries;
    }

    /**
     * gets the number of retry attempts
     * 
     * @return the number of retry attempts
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * sets the number of retry attempts
     * 
     * @param count
     *            the number of retry attempts
     */
    public void setRetryCount(final int count) {
        retryCount = count;
    }

    public XmlRpcClient getClient() {
        return client;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    /**
     * Returns a proxy of the given remote interface whose calls are sent through the client.
     */
    public Object send(final Class protectedInterface) {
        return createProxy(protectedInterface);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public Object createProxy(final Class protectedInterface) {
        return createProxyWithLoader(Thread.currentThread().getContextClassLoader(),
                                     protectedInterface);
    }

    public Object createProxyWithLoader(final ClassLoader loader, final Class protectedInterface) {
        return Proxy.newProxyInstance(loader, new Class[] { protectedInterface },
                                      new XmlRpcInvocationHandler(this, protectedInterface));
    }

}
