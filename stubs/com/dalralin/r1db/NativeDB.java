/*
 * Stand-in for the native SQLite library the product shipped
 * (com.dalralin.r1db.NativeDB, a JNI wrapper that CAPI calls into). The block
 * stores reach SQLite through the org.xerial sqlite-jdbc driver
 * (jdbc:sqlite:FILE), so loading the library loads that driver, and the
 * soft heap limit is set through its PRAGMA. sqlite-jdbc exposes no memory
 * figures (sqlite3_memory_used, sqlite3_status), so those read 0.
 */
package com.dalralin.r1db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class NativeDB {

   public static boolean load() throws Exception {
      Class.forName("org.sqlite.JDBC");
      return true;
   }

   public static long sqlite3_memory_used() {
      return 0;
   }

   public static int sqlite3_status_current(int op) {
      return 0;
   }

   public static void sqlite3_soft_heap_limit(int limit) {
      try {
         Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
         try {
            Statement statement = connection.createStatement();
            statement.execute("PRAGMA soft_heap_limit = " + limit);
            statement.close();
         } finally {
            connection.close();
         }
      } catch (SQLException e) {
         throw new IllegalStateException(e);
      }
   }
}
