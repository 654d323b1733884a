/*
 * MySQL table index type that adds nothing to TableIndex.
 */
package com.dalralin.backup.server.db.mysql.info;

import com.dalralin.backup.server.db.info.TableIndex;

public class MySQLTableIndex extends TableIndex {

}
