/*
 * Adds a debug flag, false until set, to the Apache XML-RPC client through a plain accessor pair.
 */
package com.dalralin.util.safe;

import org.apache.xmlrpc.client.XmlRpcClient;

public class SecureXmlRpcClient extends XmlRpcClient {

    private boolean debugEnabled;

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
