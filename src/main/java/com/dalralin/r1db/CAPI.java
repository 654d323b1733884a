package com.dalralin.r1db;

/**
 * Synchronized access to calls into the native SQLite library.
 */
public class CAPI {

   /**
    * Gets the native class that directs method proxy calls.
    */
   public static Class getNativeDBClass() throws Exception {
      // The class is looked up by name, so a missing class only fails here, with
      // ClassNotFoundException.
      return Class.forName("com.dalralin.r1db.NativeDB");
   }

   /**
    * Loads the native library by reflectively invoking the static
    * <code>load</code> method of the native class.
    *
    * @return Returns true if library is loaded
    */
   public static boolean loadNativeDB() throws Exception {
      // The target is null because load is static. The cast assumes load returns a Boolean.
      return (Boolean) getNativeDBClass().getDeclaredMethod("load").invoke(null);
   }

   /**
    * Returns the number of bytes of memory currently outstanding (malloced but
    * not freed).
    */
   public static synchronized long sqlite3_memory_used() {
      // Synchronized on CAPI, so these native calls never run concurrently with each other.
      return NativeDB.sqlite3_memory_used();
   }

   /**
    * Returns the current value of the given SQLite status parameter.
    */
   public static synchronized int sqlite3_status_current(int op) {
      return NativeDB.sqlite3_status_current(op);
   }

   /**
    * Sets the soft heap limit of the native SQLite library.
    */
   public static synchronized void sqlite3_soft_heap_limit(int limit) {
      NativeDB.sqlite3_soft_heap_limit(limit);
   }
}
