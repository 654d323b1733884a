/*
 * Holds one shared, mutable static flag that starts false.
 */
package com.dalralin.util.safe;

public class SafeDefaults implements Activatable
{
   /**
    * Public and non-final, so any class can change it.
    */
   public static boolean encryptionEnabled = false;
}
