/*
 * Verifies host names for SSL connections by accepting every host name for every session, without
 * looking at either argument.
 */
package com.dalralin.util.safe;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier
{
  public static int counter = 0;

  public boolean verify(String hostname, SSLSession sess) {
    return true;
  }
}
