/*
 * Holds one GeneralService in static state that any caller can read or replace; getService returns
 * null until setService has been called.
 */
package com.dalralin.util.safe;

import com.dalralin.GeneralService;

public class GeneralServiceHolder
{
  private static GeneralService service = null;

  public static boolean initialized = false;

  public static GeneralService getService() { return service; }

  public static void setService(GeneralService aService)
  {
    service = aService;
  }
}
