package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.r1db.CAPI;
import com.dalralin.util.ExtentTree;
import com.dalralin.util.misc.UIInsulator;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.Lock;

import javax.crypto.Cipher;

import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

public abstract class SqliteBlockStore extends BlockStore2 {
	private static final mazz.i18n.Logger messageLogger = LoggerFactory.getLogger(SqliteBlockStore.class);
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(SqliteBlockStore.class.getName());

	/**
	 * SQL fragments and log texts, decoded once when the class is loaded.
	 */
	private static final String[] strings;

	static {
		final String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	/**
	 * XOR-decodes an obfuscated literal with a rotating five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 106;
					break;
				default:
					key = 92;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@I18NMessage("Failed to create block store")
	public static final String createStoreError = decode("");

	@I18NMessage("Failed to get block store page size")
	public static final String pageSizeError = decode("");

	@I18NMessage("Failed to detect the product type when setting default Disk Safe block store native heap size")
	public static final String productTypeError = decode("");

	@I18NMessage("Failed to get block store page cache size")
	public static final String pageCacheSizeError = decode("");

	@I18NMessage("Failed to read block store header")
	public static final String readHeaderError = decode("");

	@I18NMessage("Failed to load block store")
	public static final String loadError = decode("");

	@I18NMessage("Failed to save block store header stats")
	public static final String saveHeaderStatsError = decode("");

	@I18NMessage("Failed to read block store header stats")
	public static final String readHeaderStatsError = decode("");

	@I18NMessage("Failed to set temp table type to {0}")
	public static final String tempTableTypeError = decode("");

	@I18NMessage("Failed to get block store page free list count")
	public static final String freeListCountError = decode("");

	@I18NMessage("Failed to get block store temp path")
	public static final String tempPathError = decode("");

	@I18NMessage("Failed to get block store temp type")
	public static final String tempTypeError = decode("");

	@I18NMessage("Failed to get block store page count")
	public static final String pageCountError = decode("");

	@I18NMessage("Failed to get block store max page count")
	public static final String maxPageCountError = decode("");

	@I18NMessage("Failed to find blocks that were overwritten in newer recovery points")
	public static final String overwrittenBlocksError = decode("");

	@I18NMessage("Failed to get block sizes form delete list")
	public static final String deleteListSizeError = decode("");

	@I18NMessage("Failed to create temporary table {0}")
	public static final String createTempTableError = decode("");

	@I18NMessage("Failed to find blocks that were unallocated in newer recovery points")
	public static final String unallocatedBlocksError = decode("");

	@I18NMessage("Failed to insert blocks into temporary table for delete")
	public static final String insertTempBlocksError = decode("");

	@I18NMessage("Failed to delete blocks")
	public static final String deleteBlocksError = decode("");

	@I18NMessage("Failed to delete temporary block table")
	public static final String dropTempTableError = decode("");

	@I18NMessage("Failed to truncate temporary block table")
	public static final String truncateTempTableError = decode("");

	@I18NMessage("Failed to explain query")
	public static final String explainError = decode("");

	@I18NMessage("Cannot delete newest recovery point")
	public static final String newestDeleteError = decode("");

	@I18NMessage("Invalid recovery point ID ({0})")
	public static final String invalidRecoveryPointError = decode("");

	@I18NMessage("Failed to create statement for temporary table")
	public static final String tempStatementError = decode("");
	
	@I18NMessage("Failed to find blocks that were past the end of the newer recovery points")
	public static final String pastEndBlocksError = decode("");

	@I18NMessage("Failed to delete recovery point {0} from recovery points")
	public static final String deleteRecoveryPointListError = decode("");

	@I18NMessage("Failed to delete allocation extents from recovery point {0}")
	public static final String removeExtentsError = decode("");

	@I18NMessage("Failed to delete recovery point {0}")
	public static final String deleteRecoveryPointError = decode("");

	@I18NMessage("Failed to perform an incremental vacuum")
	public static final String incrementalVacuumError = decode("");

	@I18NMessage("Failed to get block sums for recovery point {0}")
	public static final String blockSumsError = decode("");

	@I18NMessage("Failed to vacuum block store")
	public static final String vacuumError = decode("");

	@I18NMessage("Disk Safe block store native heap memory soft limit: {0} (bytes)")
	public static final String softHeapLimitMessage = decode("");

	@I18NMessage("Disk Safe Page Cache Size: {0} (pages)")
	public static final String pageCacheSizeMessage = decode("");

	@I18NMessage("Starting Disk Safe block store")
	public static final String startingMessage = decode("");

	@I18NMessage("Shutting down Disk Safe block store")
	public static final String shutdownMessage = decode("");

	@I18NMessage("Failed to roll back changes")
	public static final String rollbackError = decode("");

	/**
	 * Page cache size, in pages.
	 */
	public static final int pageCachePages = 512;
	
	/**
	 * Soft heap limits per product edition.
	 */
	public static final int enterpriseHeapLimit = 160 * (1024 * 1024);
	public static final int advancedHeapLimit = 32 * (1024 * 1024);
	public static final int standardHeapLimit = 32 * (1024 * 1024);
	
	public static int getProductSoftHeapLimit() {
		if( UIInsulator.getInstance().isEnterpriseEdition() ) {
			return enterpriseHeapLimit;
		}else if( UIInsulator.getInstance().isAdvancedEdition() ) {
			return advancedHeapLimit;
		}else if( UIInsulator.getInstance().isStandardEdition() ) {
			return standardHeapLimit;
		}else {
			logger.warn(productTypeError);
			return standardHeapLimit;
		}
	}

	public static final String blockStoreFormat = decode("");
	public static final long unlimitedHeapLimit = 2147483647;
	public static final String tempStorePath = decode("");
	public static final String tempStoreTypeName = decode("");

	private static boolean started = false;

	public static enum VacuumMode {
		VACUUM_MODE_NONE(0),
		VACUUM_MODE_FULL(1),
		VACUUM_MODE_INCREMENTAL(2);

		private int numericValue;

		private VacuumMode(int numericValue) {
			this.numericValue = numericValue;
		}

		public int getNumericValue() {
			return numericValue;
		}
	}

	public static synchronized void start(Integer heapLimit) throws Exception {
		if (!started) {
			messageLogger.info(startingMessage);
			CAPI.loadNativeDB();
			if (heapLimit == null || heapLimit <= 0) {
				heapLimit = SqliteBlockStore.getProductSoftHeapLimit();
			}
			messageLogger.info(softHeapLimitMessage, heapLimit);
			messageLogger.info(pageCacheSizeMessage, pageCachePages);
			CAPI.sqlite3_soft_heap_limit(heapLimit);
			started = true;
		}
	}

	public static synchronized void shutdown() throws Exception {
		messageLogger.info(shutdownMessage);
	}
	
	private static final String tempTablePrefix = decode("");
	private static final String blockNumberColumn = decode("");
	private static final String blockSizeColumn = decode("");
	private static final String recoveryPointIdColumn = decode("");
	private static final String blockDataColumn = decode("");
	private static final String checksumColumn = decode("");
	private static final String allocationColumn = decode("");

	private final String deleteListTableName = strings[46];
	private final int batchSize = 500;

	private final String createBlockTableSql = strings[89];
	private final String createIndexSql = strings[93];
	private final String createAllocationTableSql = strings[90];
	private final String dropAllocationTableSql = strings[7];
	private final String createChecksumTableSql = strings[88];
	private final String createRecoveryPointsTableSql = strings[85];
	private final String createTempTableSql  = strings[91];
	private final String createTempIndexSql  = strings[95];

	private final String insertBlockSql = strings[86];
	private final String insertChecksumSql = strings[52];
	private final String insertAllocatedExtentSql = strings[83];

	private final String readBlockSql = strings[92];
	private final String readBlockSumSql = strings[82];
	private final String readAllocationExtentSql = strings[87];

	private final String newestRecoveryPointSql = strings[80];
	private final String insertRecoveryPointSql = strings[81];
	private final String readRecoveryPointSql = strings[53];
	private final String newerRecoveryPointSql = strings[84];
	private final String olderRecoveryPointSql = strings[94];

	private int pageSize;

	private VacuumMode vacuumMode;
	private File file;

	SqliteBlockStore(File file, int pageSize, VacuumMode vacuumMode, BlockBitmapFactory bitmapFactory) {
		super(file.getAbsolutePath(), bitmapFactory);
		this.file = file;
		this.pageSize = pageSize;
		setVacuumMode(vacuumMode);
	}
	
	SqliteBlockStore(File file, BlockBitmapFactory bitmapFactory) {
		super(file.getAbsolutePath(), bitmapFactory);
		this.file = file;
	}

	@Override
	protected synchronized void initialize() throws BlockStoreException {
		super.initialize();
	}

	private void setVacuumMode(VacuumMode vacuumMode) {
		this.vacuumMode = vacuumMode;
	}


	@Override
	protected String getReadBlockSQL() {
		return readBlockSql;
	}

	@Override
	protected String getReadBlockSumSQL() {
		return readBlockSumSql;
	}

	@Override
	protected String getReadAllocationExtentSQL() {
		return readAllocationExtentSql;
	}

	@Override
	protected String getInsertBlockSQL() {
		return insertBlockSql;
	}

	@Override
	protected String getInsertChecksumSQL() {
		return insertChecksumSql;
	}

	@Override
	protected String getInsertAllocatedExtentSQL() {
		return insertAllocatedExtentSql;
	}

	@Override
	protected String getCreateBlockTableSQL() {
		return createBlockTableSql;
	}
	
	@Override
	protected String getCreateAllocationTableSQL() {
		return createAllocationTableSql;
	}
	
	@Override
	protected String getDropAllocationTableSQL() {
		return dropAllocationTableSql;
	}

	@Override
	protected String getNewestRecoveryPointSQL() {
		return newestRecoveryPointSql;
	}

	@Override
	protected String getNewerRecoveryPointSQL() {
		return newerRecoveryPointSql;
	}

	@Override
	protected String getOlderRecoveryPointSQL() {
		return olderRecoveryPointSql;
	}

	@Override
	protected String getInsertRecoveryPointSQL() {
		return insertRecoveryPointSql;
	}

	@Override
	protected String getReadRecoveryPointSQL() {
		return readRecoveryPointSql;
	}

	private synchronized void configPragmas(Statement statement) throws SQLException {
		statement.execute(strings[126]);
		statement.execute(strings[127]);
		statement.execute(strings[125]);
	}

	private synchronized void configCreatePragmas(Statement statement) throws SQLException {
		statement.execute(strings[129] + pageSize);
		statement.execute(strings[128]);
		statement.execute(strings[130]);
		statement.execute(strings[131] + vacuumMode.getNumericValue());
	}

	public synchronized long getVacuumModeFromSqlite() throws SQLException {
		Statement statement = connection.createStatement();
		ResultSet result = statement.executeQuery(strings[75]);
		result.next();
		return result.getLong(1);
	}

	@Override
	protected synchronized void createDB(String name, int blockSize, EncryptionType encryptionType) throws BlockStoreException {
		this.name = name;
		this.blockSize = blockSize;
		this.encryption = encryptionType;
		try {
			Statement statement = connection.createStatement();
			try {
				configCreatePragmas(statement);
				configPragmas(statement);
			} finally {
				if (statement != null) {
					statement.close();
				}
			}

			createTables();

			PreparedStatement pstmt = connection.prepareStatement(strings[148]);
			try {
				pstmt.setString(1, this.name);
				pstmt.setInt(2, this.blockSize);
				pstmt.setString(3, this.encryption.toString());
				pstmt.setLong(4, 0);
				pstmt.setLong(5, 0);
				pstmt.executeUpdate();
			} finally {
				if (pstmt != null) {
					pstmt.close();
				}
			}
			createStatements();
			if (logger.isTraceEnabled()) {
				getMaxPageCount();
				getPageSize();
				getHeaderStats();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createStoreError);
		}
	}

	private synchronized void createTables() throws SQLException {
		Statement statement = connection.createStatement();
		try {
			//create temporary table
			statement.execute(createTempTableSql);
			//create live blocks
			statement.execute(createBlockTableSql);
			//create checksum blocks
			statement.execute(createChecksumTableSql);
			//create index
			statement.execute(createIndexSql);
			//create recovery points
			statement.execute(createRecoveryPointsTableSql);
			//create allocation table
			statement.execute(createAllocationTableSql);
			//create temp index
			statement.execute(createTempIndexSql);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	@Override
	protected synchronized void loadDB() throws BlockStoreException {
		try {
			Statement statement = connection.createStatement();
			try {
				configPragmas(statement);
				ResultSet rs = statement.executeQuery(strings[2]);
				try {
					if (rs.next()) {
						this.name = rs.getString(1);
						this.blockSize = rs.getInt(2);
						this.encryption = EncryptionType.valueOf(rs.getString(3));
						if( logger.isTraceEnabled() ) {
							getMaxPageCount();
							getPageSize();
							getPageCacheSize();
							getHeaderStats();
							getTempStoreType();
						}
						
						if( logger.isDebugEnabled() ) {
							getMemoryUsage();
						}
					} else {
						throw new BlockStoreException(readHeaderError);
					}
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
			createStatements();
		} catch (SQLException e) {
			throw new BlockStoreException(e, loadError);
		}
	}

	@Override
	public SharedBlockStore.SpaceUsage getHeaderStats() throws BlockStoreException {

		try {
			PreparedStatement pstmt = connection.prepareStatement(strings[146]);
			try {
				ResultSet rs = executeQueryPS(pstmt);
				try {
					if (!rs.next()) {
						throw new BlockStoreException(readHeaderStatsError);
					}
					SharedBlockStore.SpaceUsage stats =
						new SharedBlockStore.SpaceUsage(
								rs.getLong(1),
								rs.getLong(2)
						);
					if (logger.isTraceEnabled()) {
						logger.trace(strings[147] + stats.getBlocksInStore() + strings[3] + stats.getBlockBytesInStore() + "");
					}
					return stats;
				} finally { 
					rs.close();
				}
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, readHeaderStatsError);
		}
	}

	@Override
	protected void updateHeaderStats(long countDelta, long size) throws BlockStoreException {
		SharedBlockStore.SpaceUsage stats = getHeaderStats();
		long newBlockCount = stats.getBlocksInStore() + countDelta;
		long newBlockBytes = stats.getBlockBytesInStore() + size;
		if (logger.isDebugEnabled()) {
			logger.debug(strings[5] + stats.getBlocksInStore() + strings[6] + newBlockCount + strings[3] + stats.getBlockBytesInStore() + strings[6] + newBlockBytes + "");
		}
		try {
			PreparedStatement pstmt = connection.prepareStatement(strings[4]);
			try {
				pstmt.setLong(1, newBlockCount);
				pstmt.setLong(2, newBlockBytes);
				executeUpdatePS(pstmt);
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, saveHeaderStatsError);
		}
	}

	@Override
	public boolean destroy() throws BlockStoreException {
		close();
		return file.delete();
	}
	
	private synchronized ResultSet executeQueryPS(PreparedStatement pstmt, String queryIdMsg) throws SQLException {
		ResultSet rs = null;
		if (logger.isTraceEnabled() && queryIdMsg != null) {
			StopWatch sw = new StopWatch();
			sw.start();
			rs = pstmt.executeQuery();
			sw.stop();
			StringBuilder sb = new StringBuilder(queryIdMsg);
			sb.append(strings[48]).append(sw.getTime());
			logger.trace(sb.toString());
		}else {
			rs = pstmt.executeQuery();
		}
		return rs;
	}

	private ResultSet executeQueryPS(PreparedStatement pstmt) throws SQLException {
		return executeQueryPS(pstmt, null);
	}
	
	private synchronized void executePS(PreparedStatement pstmt, String queryIdMsg) throws SQLException {
		if (logger.isTraceEnabled() && queryIdMsg != null) {
			StopWatch sw = new StopWatch();
			sw.start();
			pstmt.execute();
			sw.stop();
			StringBuilder sb = new StringBuilder(queryIdMsg);
			sb.append(strings[48]).append(sw.getTime());
			logger.trace(sb.toString());
		}else {
			pstmt.execute();
		}
	}
	
	private void executePS(PreparedStatement pstmt) throws SQLException {
		executePS(pstmt, null);
	}
	
	private synchronized int executeUpdatePS(PreparedStatement pstmt, String queryIdMsg) throws SQLException {
		if (logger.isTraceEnabled() && queryIdMsg != null) { 
			StopWatch sw = new StopWatch();
			sw.start();
			int result = pstmt.executeUpdate();
			sw.stop();
			StringBuilder sb = new StringBuilder(queryIdMsg);
			sb.append(strings[48]).append(sw.getTime());
			logger.trace(sb.toString());
			return result;
		}else {
			return pstmt.executeUpdate(); 
		}
	}
	
	private int executeUpdatePS(PreparedStatement pstmt) throws SQLException {
		return executeUpdatePS(pstmt, null);
	}
	
	public synchronized int getTempStoreType() throws BlockStoreException {
		try {
			int result = 0;
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[77]);
			try {
				rs.next();
				result = rs.getInt(1);
			} finally {
				rs.close();
				stmt.close();
			}
			if (logger.isTraceEnabled()) {
				logger.trace(strings[76] + result);
			}
			return result;
		} catch (SQLException e) {
			throw new BlockStoreException(e, tempTypeError);
		}
	}
	
	@Override
	public synchronized long getFreeListCount() throws BlockStoreException {
		long freeListCount = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[138]);
			try {
				rs.next();
				freeListCount = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, freeListCountError);
		}
		
		return freeListCount;
	}
	
	@Override
	public synchronized long getPageCount() throws BlockStoreException {
		long pageCount = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[96]);
			try {
				rs.next();
				pageCount = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, pageCountError);
		}
		return pageCount;
	}
	
	public synchronized long getMaxPageCount() throws BlockStoreException {
		long maxPageCount = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[120]);
			try {
				rs.next();
				maxPageCount = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
			if (logger.isTraceEnabled()) {
				logger.trace(strings[119] + maxPageCount);
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, maxPageCountError);
		}
		return maxPageCount;
	}
	
	public static synchronized MemoryStatus getMemoryUsage() {
		MemoryStatus  memoryStatus = new MemoryStatus();
		memoryStatus.setStatusMemoryUsed(CAPI.sqlite3_status_current(0));
		memoryStatus.setStatusPageCacheUsed(CAPI.sqlite3_status_current(1));
		memoryStatus.setStatusPageCacheOverflow(CAPI.sqlite3_status_current(2));
		memoryStatus.setStatusScratchOverflow(CAPI.sqlite3_status_current(4));
		
		Logger l = logger;
		l.debug(strings[124] + memoryStatus.getStatusMemoryUsed());
		l.debug(strings[123] + memoryStatus.getStatusPageCacheUsed());
		l.debug(strings[122] + memoryStatus.getStatusPageCacheOverflow());
		l.debug(strings[121] + memoryStatus.getStatusScratchOverflow());
		
		return memoryStatus;
	}
	
	public synchronized long getPageCacheSize() throws BlockStoreException {
		long cacheSize = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[108]);
			try {
				rs.next();
				cacheSize = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
			if (logger.isTraceEnabled()) {
				logger.trace(strings[109] + cacheSize);
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, pageCacheSizeError);
		}
		return cacheSize;
	}
	
	@Override
	public synchronized long getPageSize() throws BlockStoreException {
		long size = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[149]);
			try {
				rs.next();
				size = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, pageSizeError);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(strings[150] + size);
		}
		return size;
	}
	
	private synchronized void createDeleteListTempTable(String delTab) throws BlockStoreException {
		try {
			final String delTabtmp = delTab + strings[105];
			final StringBuilder createDelTabSql = new StringBuilder();
			createDelTabSql.append(strings[100]);
			createDelTabSql.append(delTab).append("");
			createDelTabSql.append(strings[107]);
			createDelTabSql.append(blockNumberColumn).append(strings[101]);
			createDelTabSql.append(blockSizeColumn).append(strings[101]);
			createDelTabSql.append(allocationColumn).append(strings[101]);
			createDelTabSql.append(strings[103]).append(blockNumberColumn).append(strings[32]).append(blockSizeColumn).append(strings[106]);
			createDelTabSql.append("");
			final PreparedStatement pstmt = connection.prepareStatement(createDelTabSql.toString());
			try {
				pstmt.executeUpdate();
				final StringBuilder createDelTabTmpSql = new StringBuilder();
				createDelTabTmpSql.append(strings[102]);
				createDelTabTmpSql.append(delTabtmp).append(strings[104]);
				createDelTabTmpSql.append(delTab).append(strings[99]);
				connection.prepareStatement(createDelTabTmpSql.toString()).executeUpdate();
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createTempTableError, strings[46]);
		}
	}

	private synchronized void createBlockNumTempTable(String delTab) throws BlockStoreException {
		try {
			final StringBuilder createDelTabSql = new StringBuilder();
			createDelTabSql.append(strings[100]);
			createDelTabSql.append(delTab).append(strings[117]);
			createDelTabSql.append(strings[118]);
			final PreparedStatement pstmt = connection.prepareStatement(createDelTabSql.toString());
			try {
				pstmt.executeUpdate();
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createTempTableError, delTab);
		}
	}
	
	private synchronized void insertUnAllocatedBlockInTempTable(PreparedStatement pstmt, long blockNum) throws BlockStoreException {
		try {
			pstmt.setLong(1, blockNum);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, insertTempBlocksError);
		}
	}

	private synchronized void dropTempTable(String delTab) throws BlockStoreException {
		try {
			connection.prepareStatement(strings[137] + delTab).executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, dropTempTableError);
		}
	}
	
	private void truncateTempTable(String delTab) throws BlockStoreException {
		try {
			executeUpdatePS(connection.prepareStatement(strings[9] + delTab), strings[116]);
		} catch (SQLException e) {
			throw new BlockStoreException(e, truncateTempTableError);
		}
	}

	private synchronized String doExplainQuery(String explainType, String query) throws BlockStoreException {
		try {
			StringBuilder sb = new StringBuilder(explainType);
			sb.append(" ").append(query);
			PreparedStatement pstmt = connection.prepareStatement(sb.toString());
			ResultSet rs = pstmt.executeQuery();
			final int cols = rs.getMetaData().getColumnCount();
			final String newLine = System.getProperty(strings[79]);
			StringBuilder sb2 = new StringBuilder();
			while (rs.next()) {
				if (!rs.isFirst()) {
					sb2.append(newLine);
				}
				for (int col = 1; col <= cols; col++) {
					if (col != 1) {
						sb2.append("");
					}
					sb2.append(rs.getString(col));
				}
			}
			rs.close();
			return sb2.toString();
		} catch (SQLException e) {
			throw new BlockStoreException(e, explainError);
		}
	}
	
	private String explainQueryPlan(String query) throws BlockStoreException {
		return doExplainQuery(strings[97], query);
	}
	
	private String explainQuery(String query) throws BlockStoreException {
		return doExplainQuery(strings[47], query);
	}
	
	private void printExplainQueryDebug(String query) throws BlockStoreException {
		String queryPlan = explainQueryPlan(query);
		explainQuery(query);
		logger.debug(strings[140] + query + strings[141]);
		logger.debug(queryPlan);
		logger.debug("");
	}

	private long deleteBlocks(long rpid, BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws BlockStoreException, InterruptedException {
		if (blockStoreSignal != null) {
			blockStoreSignal.checkInterrupt();
		}
		if( deleteProgressListener != null ) {
			deleteProgressListener.startedDeleting();
		}
		final String delTab = strings[11] + rpid;
		
		PreparedStatement pstmtBlockCountQuery = null;
		PreparedStatement pstmtDelete = null;
		PreparedStatement pstmtDropTemp = null;

		PreparedStatement pstmtUnlinkBlocks = null;
		PreparedStatement pstmtRemoveIds = null;

		StopWatch sw = null;
		if (logger.isDebugEnabled()) {
			sw = new StopWatch();
		}

		long invocations = 0;
		long removedBlockCount = 0;
		long deletedByteCount = 0;
		try {
			createDeleteListTempTable(delTab);
			try {
				String pstmtBlockCountQueryStr = strings[37] + delTab;

				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(pstmtBlockCountQueryStr);
				}
				pstmtBlockCountQuery = connection.prepareStatement(pstmtBlockCountQueryStr);

				String pstmtDeleteStr = strings[8] + delTab
						+ strings[27] + strings[46] + strings[42]
						+ strings[32] + strings[46] + "" + blockNumberColumn
						+ strings[32] + strings[46] + "" + blockSizeColumn
						+ strings[32] + strings[46] + "" + allocationColumn
						+ strings[10] + strings[46]
						+ strings[43] + strings[24] + strings[36]
						+ strings[13] + batchSize;

				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(pstmtDeleteStr);
				}
				pstmtDelete = connection.prepareStatement(pstmtDeleteStr);

				String pstmtDropTempStr = strings[28] + delTab + "";

				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(pstmtDropTempStr);
				}
				pstmtDropTemp = connection.prepareStatement(pstmtDropTempStr);

				String pstmtUnlinkBlocksStr = strings[21] + delTab + "";
				
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(pstmtUnlinkBlocksStr);
				}
				pstmtUnlinkBlocks = connection.prepareStatement(pstmtUnlinkBlocksStr); 

				String pstmtRemoveIdsStr = strings[44] + delTab
					+ strings[23] + strings[29] + delTab
					+ strings[45] + strings[30] + delTab
					+ strings[33] + "";

				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(pstmtRemoveIdsStr);
				}
				pstmtRemoveIds = connection.prepareStatement(pstmtRemoveIdsStr); 

				long currDelBlockCount = 0;
				long currDelByteCount = 0;
				if (sw != null) {
					sw.start();
				}
				while( true ) {
					if (blockStoreSignal != null) {
						blockStoreSignal.checkInterrupt();
					}
					invocations++;
			
					executePS(pstmtDelete, strings[31]);
					//get the number of blocks we read
					final long cnt = pstmtDelete.getUpdateCount(); 
					if( cnt == 0) {
						if( sw != null ) { 
							sw.stop();
						}
						if (logger.isDebugEnabled() && sw != null && invocations != 0) {
							logger.debug(strings[34] + (sw.getTime() / invocations));
						}
						break;
					}
					//increment our counts
					removedBlockCount += cnt;
					
					ResultSet blockCountResult = executeQueryPS(pstmtBlockCountQuery, strings[25]);
					try {
						currDelBlockCount = blockCountResult.getLong(1);
					}finally {
						if( blockCountResult != null ) {
							blockCountResult.close();
						}
					}
					deletedByteCount += currDelBlockCount;
					
					if (logger.isDebugEnabled()) {
						logger.debug(strings[41] + currDelBlockCount);
					}
					executeUpdatePS(pstmtUnlinkBlocks, strings[26]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[35] + cnt);
					}
					executeUpdatePS(pstmtRemoveIds, strings[40]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[38] + pstmtRemoveIds.getUpdateCount());
					}
					if( deleteProgressListener != null ) {
						deleteProgressListener.deletedBlocks(cnt, currDelBlockCount);
					}
					executeUpdatePS(pstmtDropTemp, strings[39]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[22] + pstmtDropTemp.getUpdateCount());
					}
					//delete all the rows and reset to allow the table to grow
					truncateTempTable(delTab);
				}
			} finally {
				dropTempTable(delTab);
				//close all statements
				if (pstmtDelete != null) {
					pstmtDelete.close();
				}
				if (pstmtBlockCountQuery != null) {
					pstmtBlockCountQuery.close();
				}
				if (pstmtDropTemp != null) {
					pstmtDropTemp.close();
				}
				if (pstmtUnlinkBlocks != null) {
					pstmtUnlinkBlocks.close();
				}
				if (pstmtRemoveIds != null) {
					pstmtRemoveIds.close();
				}
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, deleteBlocksError);
		}
	
		deletedBlocks(removedBlockCount, deletedByteCount);
		return removedBlockCount;
	}

	private long addBlocksToDeleteList(String delTab, String insertSQL, String selectSQL, String deleteSQL, BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws SQLException, BlockStoreException, InterruptedException {
		if (blockStoreSignal != null) {
			blockStoreSignal.checkInterrupt();
		}
		PreparedStatement pstmtInsert = null;
		PreparedStatement pstmtSelect = null;
		PreparedStatement pstmtDelete = null;

		StopWatch sw = null;
		if (logger.isDebugEnabled()) {
			sw = new StopWatch();
		}

		long invocations = 0;
		long allocationCount = 0;
		long count = 0;
		if( delTab != null ) {
			createBlockNumTempTable(delTab);
		}
		try {
			if (logger.isDebugEnabled()) {
				printExplainQueryDebug(selectSQL);
			}
			pstmtSelect = connection.prepareStatement(selectSQL);
			if( insertSQL != null ) {
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(insertSQL);
				}
				pstmtInsert = connection.prepareStatement(insertSQL);
			}
			if( deleteSQL != null ) {
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(deleteSQL);
				}
				pstmtDelete = connection.prepareStatement(deleteSQL);
			}
			if (sw != null) {
				sw.start();
			}
			while( true ) {
				if (blockStoreSignal != null) {
					blockStoreSignal.checkInterrupt();
				}
				invocations++;
				if (pstmtInsert != null) {
					executePS(pstmtInsert, strings[49]);
				}
				executePS(pstmtSelect, strings[31]);
				//get the number of blocks we read
				final long cnt = pstmtSelect.getUpdateCount();
				if (logger.isDebugEnabled()) {
					logger.debug(strings[51] + cnt);
				}
				if( deleteProgressListener != null ) {
					deleteProgressListener.calculatedBlocks(cnt);
				}
				//increment our counts
				count += cnt;
				if( cnt == 0) {
					if( sw != null ) { 
						sw.stop();
					}
					if (logger.isDebugEnabled() && sw != null && invocations != 0) {
						logger.debug(strings[50] + (sw.getTime() / invocations));
					}
					return count;
				}
				if( pstmtDelete != null ) {
					executeUpdatePS(pstmtDelete, strings[39]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[22] + pstmtDelete.getUpdateCount());
					}
				}

				if( delTab != null ) {
					truncateTempTable(delTab);
				}
			}
		} finally {
			if( delTab != null ) {
				dropTempTable(delTab);
			}
			if( pstmtSelect != null ) {
				pstmtSelect.close();
			}
			if( pstmtDelete != null ) {
				pstmtDelete.close();
			}
		}
	}

	private long addBlocksInRangeAndListToDeleteList(long rpid, long lowerRPID, long upperRPID, String delTab, BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws SQLException, BlockStoreException, InterruptedException {
		final String delTabPrefix = strings[11] + rpid;
		final String selectSQL = strings[14] + lowerRPID
		+ strings[18] + upperRPID
		+ strings[16] + strings[12] + delTabPrefix
		+ strings[19] + "";
		final String insertSQL = strings[8] + delTabPrefix
		+ strings[15] + strings[10] + delTab
		+ strings[19] + strings[13] + batchSize;
		final String deleteSQL = strings[9] + delTab
		+ strings[17] + strings[20] + delTabPrefix + "";
		return addBlocksToDeleteList(delTabPrefix, insertSQL, selectSQL, deleteSQL, blockStoreSignal, deleteProgressListener);
	}
	
	private long buildUnAllocatedBlocksTempTable(long rpid, RecoveryPointReader reader, RecoveryPointReader upperReader, String delTab, BlockStoreSignal blockStoreSignal) throws BlockStoreException, InterruptedException {
		if (blockStoreSignal != null) {
			blockStoreSignal.checkInterrupt();
		}
		StopWatch sw = null;
		StopWatch sw2 = null;
		long count = 0;
		try { 
			final BlockBitmap bitmap = BlockStore2.readBlockBitmap(reader);
			final BlockBitmap upperBitmap = BlockStore2.readBlockBitmap(upperReader);
			PreparedStatement pstmt = null;
			long blockNum = 0;
			final long blockCount = Math.min(reader.getTotalBlockCount(), upperReader.getTotalBlockCount());
			if (logger.isDebugEnabled()) {
				sw = new StopWatch();
				sw2 = new StopWatch();
				sw.start();
				sw.suspend();
				sw2.start();
				sw2.suspend();
			}
			try {
				pstmt = connection.prepareStatement(strings[8] + delTab + strings[114]);
			} catch (SQLException e) {
				throw new BlockStoreException(e, tempStatementError);
			}
			Logger l = logger;
			if( l.isDebugEnabled() ) {
				l.debug(strings[115]);
			}
			while( blockNum < blockCount ) {
				if( blockStoreSignal != null ) {
					blockStoreSignal.checkInterrupt();
				}
				if (logger.isDebugEnabled() && sw != null) {
					sw.resume();
				}
				while( blockNum < blockCount && (!bitmap.isAllocated(blockNum) || upperBitmap.isAllocated(blockNum))) {
					while( blockNum < blockCount && !bitmap.isAllocated(blockNum) ) {
						blockNum++;
					}
					while( blockNum < blockCount && upperBitmap.isAllocated(blockNum)) {
						blockNum++;
					}
				}
				if (logger.isDebugEnabled() && sw != null) {
					sw.suspend();
				}
				if( blockNum >= blockCount ) {
					break;
				}
				if (logger.isDebugEnabled() && sw2 != null) {
					sw2.resume();
				}
				insertUnAllocatedBlockInTempTable(pstmt, blockNum);
				if (logger.isDebugEnabled() && sw2 != null) {
					sw2.suspend();
				}
				blockNum++;
				count++;
			}
			if (logger.isDebugEnabled() && sw != null && sw2 != null) {
				logger.debug(strings[112]);
				logger.debug(strings[110] + sw.getTime() );
				logger.debug(strings[111] + sw2.getTime());
				logger.debug(strings[113] + count);
			}
			return count;
		} catch ( FsException e ) {
			throw new BlockStoreException(e, deleteRecoveryPointError, rpid);
		} catch( IOException e ) {
			throw new BlockStoreException(e, deleteRecoveryPointError, rpid);
		}
	}
	
	private long deleteRecoveryPointStage1(long rpid, long lowerRPID, long upperRPID, RecoveryPointReader reader, RecoveryPointReader upperReader, BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener)
	throws BlockStoreException, InterruptedException {
		long count = 0;
		if (blockStoreSignal != null) {
			blockStoreSignal.checkInterrupt();
		}
		if( deleteProgressListener != null ) {
			deleteProgressListener.startedCalculatingUnallocated();
		}
		final ExtentTree extents = new ExtentTree(0, reader.getTotalBlockCount());
		final String delTab = strings[74] + rpid;
		createBlockNumTempTable(delTab);
		try {
			//build our unAllocatedBlocks Table
			final long rows = buildUnAllocatedBlocksTempTable(rpid, reader, upperReader, delTab, blockStoreSignal);
			if( rows > 0 ) { 
				try {
					count += addBlocksInRangeAndListToDeleteList(rpid, lowerRPID, upperRPID, delTab, blockStoreSignal, deleteProgressListener);
				} catch (SQLException e) {
					throw new BlockStoreException(e, unallocatedBlocksError);
				}
			}
		} finally {
			//drop temp table
			dropTempTable(delTab);
		}
		if( logger.isDebugEnabled() ) {
			logger.debug(strings[73]);
		}
		return count;
	}

	private long deleteRecoveryPointStage2(long rpid, long lowerRPID, long upperRPID, long blockCountOfReader, long blockCountOfUpperReader, BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws BlockStoreException, InterruptedException {
		long count = 0;
		if (blockStoreSignal != null) {
			blockStoreSignal.checkInterrupt();
		}
		if( deleteProgressListener != null ) {
			deleteProgressListener.startedCalculatingResized();
		}
		//build blocks past end
		if( blockCountOfUpperReader < blockCountOfReader ) {
			final String selectSQL = strings[14] + lowerRPID
			+ strings[18] + upperRPID
			+ strings[144] + blockCountOfUpperReader;
			
			try {
				PreparedStatement pstmt = null;
				try {
					if (logger.isDebugEnabled()) {
						printExplainQueryDebug(selectSQL);
					}
					pstmt = connection.prepareStatement(selectSQL);
					// build our selection set
					executePS(pstmt, strings[145]);
					count = pstmt.getUpdateCount();
					if (logger.isDebugEnabled()) {
						logger.debug(strings[142] + count);
					}
					if( deleteProgressListener != null ) {
						deleteProgressListener.calculatedBlocks(count);
					}
				} finally {
					if( pstmt != null ) {
						pstmt.close();
					}
				}
				if( logger.isDebugEnabled() ) {
					logger.debug(strings[143]);
				}
			} catch (SQLException e) {
				throw new BlockStoreException(e, pastEndBlocksError);
			}
		}
		return count;
	}

	private long deleteRecoveryPointStage3(long rpid, long lowerRPID, long upperRPID, BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws BlockStoreException,InterruptedException {
		if (blockStoreSignal != null) {
			blockStoreSignal.checkInterrupt();
		}
		long count = 0;
		if( deleteProgressListener != null ) {
			deleteProgressListener.startedCalculatingOverwritten();
		}
		final String delTab = strings[134] + rpid;
		try {
			createBlockNumTempTable(delTab);
			final String insertSQL = strings[8] + delTab
			+ strings[133] + upperRPID;
			if (logger.isDebugEnabled()) {
				printExplainQueryDebug(insertSQL);
			}
			PreparedStatement pstmt = connection.prepareStatement(insertSQL);
			executePS(pstmt, strings[132]);
			count = pstmt.getUpdateCount();
			if( logger.isDebugEnabled() ) { 
				logger.debug(strings[136] + count + strings[135]);
			}
			pstmt.close();
			return addBlocksInRangeAndListToDeleteList(rpid, lowerRPID, upperRPID, delTab, blockStoreSignal, deleteProgressListener);
		} catch (SQLException e) {
			throw new BlockStoreException(e, overwrittenBlocksError);
		} finally {
			//drop temp table
			dropTempTable(delTab);
		}
	}
		
	private synchronized void removeRecoveryPointFromRPS(long rpid) throws BlockStoreException {
		try {
			PreparedStatement pstmt = connection.prepareStatement(strings[98]);
			pstmt.setLong(1, rpid);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, deleteRecoveryPointListError, rpid);
		}
	}

	private synchronized void removeAllocationExtents(long rpid) throws BlockStoreException {
		try {
			PreparedStatement pstmt = connection.prepareStatement(strings[139]);
			pstmt.setLong(1, rpid);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, removeExtentsError, rpid);
		}
	}

	@Override
	public void deleteRecoveryPoint(long rpid, Cipher c,
			BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws BlockStoreException, InterruptedException {
		if( rpid < 0 ) {
			throw new IllegalArgumentException(strings[72]);
		}
		if( blockStoreSignal != null ) { 
			blockStoreSignal.checkInterrupt();
		}
		long deleteBlockCount = 0;
		long countNumber = 0;
		StopWatch sw = new StopWatch();
		sw.start();

		if (logger.isDebugEnabled()) {
			logger.debug(strings[59] + getPageCount() +
					strings[68] + getPageCacheSize() +
					strings[54] + getPageSize() +
					strings[63] + getFreeListCount() + "");
		}

		Lock l = getRecoveryPointRWLock(rpid).writeLock();
		l.lock();
		try {
			beginTransaction();
			boolean success = false;
			
			if( deleteProgressListener != null ) {
				deleteProgressListener.startedMerge();
				deleteProgressListener.setFreePagesBefore(getFreeListCount());
				deleteProgressListener.setFreePagesAfter(getFreeListCount());
			}
			
			try {
				long upperRPID = getNewestRecoveryPointID();

				if (rpid == upperRPID) {
					throw new BlockStoreException(newestDeleteError);
				}
				if (rpid > upperRPID || upperRPID < 0) {
					throw new BlockStoreException(invalidRecoveryPointError, rpid);
				}
				
				long lowerRPID = getOlderRecoveryPointID(rpid);
				upperRPID = getNewerRecoveryPointID(rpid);

				if (logger.isDebugEnabled()) {
					logger.debug(strings[62] + rpid + strings[64] + lowerRPID + strings[58] + upperRPID + "");
				}
				createDeleteListTempTable(deleteListTableName);
				try {
					//delete no longer allocated blocks
					final long blockCountOfReader;
					final long blockCountOfUpperReader;
					RecoveryPointReader reader = openRecoveryPoint(rpid, c);
					try {
						RecoveryPointReader upperReader = openRecoveryPoint(upperRPID, c);
						try {
							blockCountOfReader = reader.getTotalBlockCount();
							blockCountOfUpperReader = upperReader.getTotalBlockCount();
							//get new Blocks in the range
							countNumber += deleteRecoveryPointStage1(rpid, lowerRPID, upperRPID, reader, upperReader, blockStoreSignal, deleteProgressListener);
						} finally {
							if (upperReader != null) {
								upperReader.close();
							}
						}
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
					//get blocks beyond the end
					countNumber += deleteRecoveryPointStage2(rpid, lowerRPID, upperRPID, blockCountOfReader, blockCountOfUpperReader, blockStoreSignal, deleteProgressListener);
					//build to delete table
					countNumber += deleteRecoveryPointStage3(rpid, lowerRPID, upperRPID, blockStoreSignal, deleteProgressListener);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[55] + countNumber);
					}
					
					deleteBlockCount = deleteBlocks(rpid, blockStoreSignal, deleteProgressListener);

					if (logger.isDebugEnabled()) {
						logger.debug(strings[67] + deleteBlockCount);
					}
				} finally {
					dropTempTable(deleteListTableName);
				}
				removeRecoveryPointFromRPS(rpid);
				removeAllocationExtents(rpid);

				sw.stop();

				if (logger.isDebugEnabled()) {
					logger.debug(strings[65] + rpid + strings[61] + (sw.getTime() / 1000) + strings[69] + strings[57] + deleteBlockCount + strings[70]);
					logger.debug(strings[59] + getPageCount() +
							strings[54] + getPageSize() +
							strings[63] + getFreeListCount() + "");
				}
				success = true;
			} finally {
				if( success ) {
					if (logger.isDebugEnabled()) {
						logger.debug(strings[56]);
					}
					commitChanges();
					if (logger.isDebugEnabled()) {
						logger.debug(strings[66]);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(strings[60]);
					}
					try {
						rollbackChanges();
					}catch( BlockStoreException bse ) {
						messageLogger.error(bse, rollbackError);
					}
					if (logger.isDebugEnabled()) {
						logger.debug(strings[71]);
					}
				}
				if( deleteProgressListener != null ) {
					deleteProgressListener.finishedMerge(success);
					deleteProgressListener.setFreePagesAfter(getFreeListCount());
				}
			}
		} finally {
			l.unlock();
		}
	}

	@Override
	public VacuumHandle2 startVacuum(final int minFreePageCount)
	throws BlockStoreException {
		if (minFreePageCount <= 0) {
			throw new IllegalArgumentException(strings[1]);
		}
		
		try {
			return new VacuumHandle2() {
				Statement vacuumStmt = connection.createStatement();
				ResultSet vacuumRs = vacuumStmt.executeQuery("" + minFreePageCount + "");
				
				@Override
				public boolean continueVacuum() throws BlockStoreException {
					try {
						return vacuumRs.next();
					} catch (SQLException e) {
						throw new BlockStoreException(e, "");
					}
				}
				
				@Override
				public void close() throws BlockStoreException {
					try {
						vacuumStmt.close();
					} catch (SQLException e) {
						throw new BlockStoreException(e, "");
					}
				}
			};
		} catch (SQLException e) {
			e.printStackTrace();
			throw new BlockStoreException(e, strings[0]);

		}
	}

	@Override
	protected BlockSumCursor readAllBlockSums(long rpid)
	throws BlockStoreException {
		try {
			PreparedStatement pstmt;
			pstmt = connection.prepareStatement(strings[78]);
			pstmt.setLong(1, rpid);
			ResultSet rs = pstmt.executeQuery();
			return new BlockSumCursor(rpid, pstmt, rs);
		} catch (SQLException e) {
			throw new BlockStoreException(e, blockSumsError, rpid);
		}
	}
	
	@Override
	@Deprecated
	protected ResultSet oldReadAllBlockSums(long rpid)
	throws BlockStoreException {
		try {
			PreparedStatement pstmt;
			pstmt = connection.prepareStatement(strings[78]);
			pstmt.setLong(1, rpid);
			return pstmt.executeQuery();
		} catch (SQLException e) {
			throw new BlockStoreException(e, blockSumsError, rpid);
		}
	}
	
	@Override
	protected ExtentIterator readAllocationExtents(long rpid) throws BlockStoreException {
		try {
			PreparedStatement pstmt = connection.prepareStatement(strings[87]);
			pstmt.setLong(1, rpid);
			ResultSet rs = pstmt.executeQuery();
			return new ExtentIterator(rpid, pstmt, rs);
		} catch (SQLException e) {
			throw new BlockStoreException(e, blockSumsError, rpid);
		}
	}
}
