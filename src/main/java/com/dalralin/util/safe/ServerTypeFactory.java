package com.dalralin.util.safe;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactoryImpl;

/**
 * The type factory of the activation client's XML-RPC client.
 */
public class ServerTypeFactory extends TypeFactoryImpl {

    public ServerTypeFactory(XmlRpcClient client) {
        super(client);
    }
}
