/*
 * Stores backup blocks in an SQLite database, reached through the CAPI native bindings and a JDBC
 * connection inherited from BlockStore2, and hands its SQL texts to the base class through the
 * get...SQL overrides. A static start call loads the native library and sets the soft heap limit
 * once. createDB or loadDB then configures each connection and prepares the base class statements.
 * Every SQL fragment and log text comes from the strings table decoded at class load, so queries
 * are built by concatenating entries picked by index. The longest path is deleteRecoveryPoint,
 * which works under a per-recovery-point write lock and one transaction: it gathers candidate
 * blocks in three stages through temporary tables, removes them in batches, deletes the recovery
 * point rows, then commits or rolls back.
 */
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

public abstract class SqliteBlockStore extends BlockStore2 {
	/**
	 * Two loggers are kept: messageLogger receives the localisable message keys declared below,
	 * while logger carries the plain trace and debug text assembled from the strings table.
	 */
	private static final mazz.i18n.Logger messageLogger = LoggerFactory.getLogger(SqliteBlockStore.class);
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(SqliteBlockStore.class.getName());

	/**
	 * SQL fragments and log texts, decoded once when the class is loaded.
	 */
	private static final String[] strings;

	static {
		// Entry order is significant: each SQL fragment and log text is referenced elsewhere by
		// its index, so inserting, removing or reordering an entry shifts every later strings[i]
		// use in this class.
		final String[] encoded = {
			"#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0032\005O\017\0079\010I\013\006q\020\\\011\037)\013\020\017\030.\011O",
			"\013T\004,.\003X:\013;\003~\005\0372\022\035\007\037/\022\035\010\017|\001O\017\013(\003OJ\0364\007SJZ",
			"5x&/\0372\035\004\0131\003\021J\0100\011^\0015/\017G\017F|\003S\011\030%\026I\003\0052F{8%\021FU\017\0138\003O",
			"J\035\010\023(\003NPJ",
			"3m.+\010#\035\002\017=\002X\030J\017#iJ\0100\011^\0015?\011H\004\036|[\035UF|\004Q\005\01179_\023\0369\025\035WJc",
			"3M\016\013(\017S\015J4\003\\\016\017.FN\036\013(\025\007J\0100\011^\001\031fF",
			"F\020TJ",
			"\"o%:|2|(&\031Ft,J\031>t9>\017F\\\006\0063\005\\\036\0033\010",
			"/s9/\0162\035#$\010)\035",
			"\"x&/\010#\035,8\023+\035",
			"F{8%\021F",
			"\022X\007\032\003\004\\\036\01149",
			"F\0259/\020#~>J>\012R\011\001\003\010H\007J\0324r'J",
			"Fq#'\0252\035",
			"/s9/\0162\035%8|/z$%\016#\035#$\010)\035\016\0170\003I\01750\017N\036Jt\004Q\005\01179S\037\007pFN\003\0209J\035\013\0060\011^5\030,9T\016C|5x&/\0372\035\010\0063\005V5\004)\013\021J\0315\034XFJ.\026b\003\016| o%'|\004Q\005\0117\025\035=\"\0314xJ\030,9T\016JbF",
			"Fn/&\031%iJ\0100\011^\00152\023P",
			"F|$.|\004Q\005\01179S\037\007|/s",
			"Fj\"/\016#\035\010\0063\005V5\004)\013",
			"F|$.|\024M5\0038F\001J",
			"Fr8.\0314\035(3|\004Q\005\01179S\037\007",
			"Ft$Jt5x&/\0372\035\010\0063\005V5\004)\013\035,8\023+\035",
			"\"x&/\010#\035,8\023+\035\010\0063\005V\031J\013.x8/|N_\006\005?\015b\004\0371J\035\030\032\003\017YCJ\025(\035B9\031*x)>|\004Q\005\01179S\037\007pF\\\006\0063\005b\030\032\003\017YJ,\016)pJ",
			"4R\035\031|\002X\006\017(\003YPJ",
			"O",
			"\002X\006\017(\003b\006\003/\022\023\003\016",
			"\"X\006\017(\003\035\010\013(\005UJ\0315\034XJ\033)\003O\023",
			"3S\006\0032\015\035\010\0063\005V\031J-\023X\030\023",
			"Fn/&\031%iJ",
			"\"x&/\010#\035,8\023+\035\011\0029\005V\031\0371\025\035=\"\0314xJB>\012R\011\001\003\010H\007F|\024M5\0038O\035#$|Nn/&\031%iJ\0100\011^\00152\023PFJ=\012Q\005\011\003\024M5\0038F{8%\021F",
			"F|$.|\017YJVaF\0259/\020#~>J\021'eB\0038O\035,8\023+\035",
			"F|$.|\017YJ#\022F\0259/\020#~>J5\002\035,8\023+\035",
			"5X\006\017?\022\035\033\0379\024D",
			"J\035",
			"O",
			"'K\017\030=\001XJ\0365\013XJ\0329\024\035\016\0170\003I\017J>\007I\011\002|NP\031CfF",
			"$Q\005\0117\025\035\037\0040\017S\001\0178\\\035",
			"F|9)",
			"5x&/\0372\0359?\021NN\003\0209O\035,8\023+\035",
			"/Y\031J.\003P\005\0349\002\035\014\0303\013\035\016\0170\003I\017J0\017N\036P|",
			"\"X\006\017(\003\035\033\0379\024D",
			"4X\007\005*\003\035\003\016/FL\037\017.\037",
			"$D\036\017/FT\004J8\003Q\017\0369F_\013\036?\016\007J",
			"HT\016",
			"Fr8.\0314\035(3|",
			"\"x&/\010#\035,8\023+\035\016\0170\003I\01750\017N\036J\013.x8/|\017YJTaF\0259/\020#~>J\021/sB\0038O\035,8\023+\035",
			"O",
			"\002X\006\017(\003b\006\003/\022",
			"#e:&\035/s",
			"FI\005\0057F\025\007\031u\\\035",
			"/S\031\017.\022\035\010\013(\005UJ\033)\003O\023",
			"'K\017\030=\001XJ\0365\013XJ\0329\024\035\010\013(\005UJB1\025\024PJ",
			"4R\035\031|\025X\006\017?\022X\016J5\010I\005J8\003Q\017\0369FQ\003\031(\\\035",
			"/s9/\0162\035#$\010)\035\011\0029\005V\031\0371\025\035B\0100\011^\00152\023PFJ.\026b\003\016pF^\002\017?\015N\037\007uFk+&\011#nJBcJ\035UF|Y\024",
			"5x&/\0372\035\036\005(\007Q5\0100\011^\001\031| o%'|\024X\011\005*\003O\0235,\011T\004\036/Fj\"/\016#\035\003\016|[\035U",
			"J\035\032\013;\003\035\031\003&\003\007J",
			"$Q\005\0117\025\035\003\004|\002X\006\017(\003\035\006\003/\022\007J",
			"%R\007\0075\022I\003\004;FO\017\0113\020X\030\023|\026R\003\004(FY\017\0069\022X",
			"\024X\007\005*\003YJ",
			"J\035\004\017+\003OPJ",
			"6\\\015\017|\005R\037\004(\\\035",
			"4R\006\0065\010ZJ\010=\005VJ\0309\005R\034\017.\037\035\032\0055\010IJ\0169\012X\036\017",
			"FT\004J",
			"\"X\006\017(\017S\015J.\003^\005\0349\024DJ\0323\017S\036J",
			"J\035\014\0309\003\035\006\003/\022\035\011\005)\010IPJ",
			"F\025\005\0068\003OPJ",
			"\"X\006\017(\003YJ\0309\005R\034\017.\037\035\032\0055\010IJ",
			"%R\007\0075\022I\017\016|\024X\011\005*\003O\023J,\011T\004\036|\002X\006\017(\003",
			"\"X\006\017(\003YJ\0100\011^\001\031fF",
			"J\035\032\013;\003\035\011\013?\016XJ\0315\034XPJ",
			"FNFJ",
			"F_\006\005?\015N",
			"4R\006\0069\002\035\010\013?\015\035\030\017?\011K\017\030%FM\005\0032\022\035\016\0170\003I\017",
			"4X\011\005*\003O\023J,\011T\004\036|\017YJ\007)\025IJ\0043\022\035\010\017|\010X\015\013(\017K\017",
			" T\004\003/\016X\016J:\017S\016\0032\001\035\010\0063\005V\031J)\010\\\006\0063\005\\\036\0178FT\004J(\016XJ\0049\021X\030J.\003^\005\0349\024DJ\0323\017S\036",
			"\022X\007\032\003\023S\013\0060\011^\013\0369\002b",
			"6o+-\021'\035\013\037(\011b\034\013?\023H\007",
			"2X\007\032|\025I\005\0309FI\023\0329\\\035",
			"6o+-\021'\035\036\0171\026b\031\0363\024X",
			"5x&/\0372\035\010\0063\005V5\004)\013\021J\0114\003^\001\031)\013\021J'\035>\025\030\032\003\017YCJ\0324r'J?\016X\011\001/\023P\031J\013.x8/|\024M5\0038F\001WJcFz8%\0116\035(3|\004Q\005\01179S\037\007|)o./\016F\1773J>\012R\011\001\003\010H\007",
			"\012T\004\017r\025X\032\013.\007I\005\030",
			"5x&/\0372\035#,\0223q&B\021'eB\0038O\021JGmO\035,8\023+\035\030\017?\011K\017\030%9M\005\0032\022N",
			"/s9/\0162\035#$\010)\035\030\017?\011K\017\030%9M\005\0032\022NJB(\011I\013\006\003\004Q\005\0117\025\024J<\035*h/9|N\002C",
			"5x&/\0372\035\011\0029\005V\031\0371F{8%\021F^\002\017?\015N\037\007/Fj\"/\016#\035\010\0063\005V5\004)\013\035WJcF|$.|\024M5\0038F\001WJcFr8.\0314\035(3|\024M5\0038Fy/9\037Fq#'\0252\035[",
			"/s9/\0162\035#$\010)\035\013\0060\011^\013\0365\011SJB.\026b\003\016pFN\036\013.\022\021J\0069\010Z\036\002uFk+&\011#nJBcJ\035UF|Y\024",
			"5x&/\0372\035#,\0223q&B\021/sB\0038O\021JGmO\035,8\023+\035\030\017?\011K\017\030%9M\005\0032\022NJ=\024#o/J5\002\035TJc",
			"%o/+\010#\035>+\036*xJ\0309\005R\034\017.\037b\032\0055\010I\031Jt\017YJ#\0222x-/\016Fm8#\021'o3J\027#dJ+\0112r#$\0374x'/\0222\021J\0363\022\\\0065>\012R\011\001/Ft$>\031!x8J\022)iJ$\011*qC",
			"/s9/\0162\035#$\010)\035\010\0063\005V\031Jt\004Q\005\01179S\037\007pFO\03255\002\021J\0113\013M\030\017/\025T\005\004pFX\004\011.\037M\036\0178J\035\031\003&\003\021J\016=\022\\CJ\012'q?/\017F\025UF|Y\021JUpF\002FJcJ\035UC",
			"5x&/\0372\035\031\036=\024IFJ0\003S\015\0364F{8%\021F\\\006\0063\005\\\036\0033\010\035=\"\0314xJ\030,9T\016JaF\002J%\016\"x8J\036?\035\031\036=\024I",
			"%o/+\010#\035>+\036*xJ\0114\003^\001\031)\013NJB>\012R\011\001\003\010H\007J\025(i/-\0314\035$%\010Fs?&\020J\035\030\032\003\017YJ#\0222x-/\016Fs%>|(h&&pF^\002\017?\015N\037\007|$q%(pFm8#\021'o3J\027#dJB>\012R\011\001\003\010H\007F|\024M5\0038O\024",
			"%o/+\010#\035>+\036*xJ\0100\011^\001\031|N_\006\005?\015b\004\0371Ft$>\031!x8J\022)iJ$\011*qFJ.\026b\003\016|/s>/\033#oJ$\0232\035$?\020*\021J\0113\013M\030\017/\025T\005\004|/s>/\033#oJ$\0232\035$?\020*\021J\0172\005O\023\032(\003YJ#\0222x-/\016Fs%>|(h&&pFN\003\0209Ft$>\031!x8J\022)iJ$\011*qFJ8\007I\013J\036*r(F|6o#'\0354dJ!\031?\035B\0100\011^\00152\023PFJ.\026b\003\016uO",
			"%o/+\010#\035>+\036*xJ\0130\012R\011\013(\017R\004Jt\024M5\0038Ft$>\031!x8J\022)iJ$\011*qFJ/\022\\\030\036|/s>/\033#oJ$\0232\035$?\020*\021J\0069\010Z\036\002|/s>/\033#oJ$\0232\035$?\020*\024",
			"%o/+\010#\035>+\036*xJ\0029\007Y\017\030|NS\013\0079Fi/2\010Fs%>|(h&&pF_\006\005?\015b\031\003&\003\035#$\010#z/8|(r>J\0223q&F|\003S\011\030%\026I\003\0052Fi/2\010Fs%>|(h&&pF_\006\005?\015b\011\005)\010IJ#\0222x-/\016Fs%>|(h&&pF_\006\005?\015b\010\023(\003NJ#\0222x-/\016Fs%>|(h&&u",
			"5x&/\0372\035\011\0051\026O\017\031/\017R\004F|\003S\011\030%\026I\017\016pFY\013\036=F{8%\021F_\006\005?\015NJ=\024#o/J>\012R\011\001\003\010H\007JaF\002J+\022\"\035\030\032\003\017YJVaF\002J%\016\"x8J\036?\035\030\032\003\017YJ.\0315~J&\025+t>Jm",
			"%o/+\010#\035#$\030#eJ\0100\011^\001\031\003\024M5\0038Fr$J>\012R\011\001/F\025\030\032\003\017YC",
			"5x&/\0372\035#,\0223q&B\021'eB\0038O\021JGmO\035,8\023+\035\030\017?\011K\017\030%9M\005\0032\022NJ=\024#o/J5\002\035VJc",
			"%o/+\010#\035#$\030#eJ\0130\012R\011\013(\017R\0045.\026b\003\016|)sJ\0130\012R\011\013(\017R\004Jt\024M5\0038O",
			"6o+-\021'\035\032\013;\003b\011\005)\010I",
			"#e:&\035/sJ;\011#o3J\014*|$",
			"\"x&/\010#\035,8\023+\035\030\017?\011K\017\030%9M\005\0032\022NJ=\024#o/J5\002\035WJc",
			"F\025\013\0060\011^5\030,9T\016F|\004Q\005\01179S\037\007u",
			"%o/+\010#\035>/\0216\035>+\036*xJ",
			"Ft$>\031!x8J\022)iJ$\011*qFJ",
			"%o/+\010#\035#$\030#eJ",
			"3s#;\011#\035B",
			"Fr$J",
			"9T\004\0169\036",
			"O",
			"\017YJ#\0222x-/\016Fm8#\021'o3J\027#dFJ",
			"6o+-\021'\035\011\013?\016X5\0315\034X",
			"6\\\015\017|\005\\\011\0029FN\003\0209\\\035",
			"2T\007\017|\025^\013\0042\017S\015J>\017I\007\013,\025\035B\007/O\007J",
			"2T\007\017|\017S\031\017.\022T\004\015|\004Q\005\0117FS\037\007>\003O\031Jt\013NCP|",
			"$H\003\006(FH\004\0130\012R\011\013(\003YJ\0100\011^\001J(\007_\006\017",
			"3S\013\0060\011^\013\0369\002\035\010\0063\005VJ\004)\013_\017\030/\\\035",
			"F\025\010\0063\005V5\004)\013\024J<\035*h/9|N\002C",
			"$H\003\0068\017S\015J)\010\\\006\0063\005\\\036\0178F_\006\005?\015\035\036\013>\012X",
			"2O\037\004?\007I\017J(\003P\032J(\007_\006\017|\027H\017\030%",
			"F\025\010\0063\005V5\004)\013",
			"Ft$>\031!x8J\0144t'+\016?\035!/\005O",
			"+\\\022J,\007Z\017J?\011H\004\036fF",
			"6o+-\021'\035\007\013$9M\013\01599^\005\0372\022",
			"5l&\003(\003\035\031\011.\007I\011\002|\011K\017\030:\012R\035P|",
			"5l&\003(\003\035\032\013;\003\035\011\013?\016XJ\005*\003O\014\0063\021\007J",
			"5l&\003(\003\035\032\013;\003\035\011\013?\016XJ\037/\003YPJ",
			"5l&\003(\003\035\007\0171\011O\023J)\025X\016P|",
			"6o+-\021'\035\036\0171\026b\031\0363\024XJW| t&/",
			"6o+-\021'\035\011\013?\016X5\0315\034XJW|S\014X",
			"6o+-\021'\035\031\0232\005U\030\0052\011H\031JaF{?&\020",
			"6o+-\021'\035\017\004?\011Y\003\004;F\000JH\0112{GR~",
			"6o+-\021'\035\032\013;\003b\031\003&\003\035WJ",
			"6o+-\021'\035\000\005)\024S\013\006\003\013R\016\017|[\035./\020#i/",
			"6o+-\021'\035\013\037(\011b\034\013?\023H\007JaF",
			")K\017\030+\024T\036\0369\010\035\010\0063\005V\031J-\023X\030\023",
			"Fn/&\031%iJ\0100\011^\00152\023PJ,\016)pJ\0100\011^\001\031|1u/8\031FO\03255\002\035WJ",
			"\022X\007\032\003\011K\017\030+\024T\036\0369\010b",
			"F_\006\005?\015NJ\0309\021O\003\036(\003SJ\0032FI\002\017|\010X\035\017.FO\017\0113\020X\030\023|\026R\003\004(",
			" R\037\0048F",
			"\"o%:|2|(&\031F",
			"6o+-\021'\035\014\0309\003Q\003\031(9^\005\0372\022",
			"\"x&/\010#\035,8\023+\035\013\0060\011^\013\0365\011SJ=\024#o/J.\026b\003\016|[\035U",
			"#E\032\006=\017SJ\033)\003O\023J\007",
			";",
			"$Q\005\0117\025\035\032\013/\022\035\036\0029FX\004\016|\011[J\0364\003\035\004\017+\003OJ\0309\005R\034\017.\037\035\032\0055\010IPJ",
			" T\004\003/\016X\016J:\017S\016\0032\001\035\010\0063\005V\031J,\007N\036J(\016XJ\0172\002\035\005\014|\022U\017J2\003J\017\030|\024X\011\005*\003O\023J,\011T\004\036",
			"F|$.|\004Q\005\01179S\037\007|X\000J",
			"6\\\031\036|\003S\016J-\023X\030\023",
			"5x&/\0372\035\010\0063\005V5\0113\023S\036F|\004Q\005\01179_\023\0369\025\035,8\023+\035\002\017=\002X\030",
			".X\013\0169\024\035\031\036=\022NPJ>\012R\011\001/\\\035",
			"/s9/\0162\035#$\010)\035\002\017=\002X\030Jt\010\\\007\017pF_\006\005?\015b\031\003&\003\021J\0172\005O\023\032(\017R\004F|\004Q\005\01179^\005\0372\022\021J\0100\011^\0015>\037I\017\031uFk+&\011#nJBcJ\035UF|Y\021JUpF\002C",
			"6o+-\021'\035\032\013;\003b\031\003&\003",
			"6\\\015\017|\025T\020\017fF"
		};
		// Decoded eagerly in the static initialiser, so every entry is ready before any instance
		// field, such as deleteListTableName, copies one of them during construction.
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	/**
	 * XOR-decodes an obfuscated literal with a rotating five-value key.
	 */
	private static String decode(String encoded) {
		// toCharArray returns a fresh array, so the loop rewrites that copy in place and the
		// literal passed in is left unchanged.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the character's position modulo 5: positions 0, 5, 10 use
			// 102, positions 1 and 6 use 61, positions 2, 3, 7 and 8 use 106, and positions 4 and
			// 9 use 92. The same cycle restarts every five characters whatever the content.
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
			// XOR with the same key is its own inverse, so running decode on its own output gives
			// back the input; the cast keeps each result a 16-bit char.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes decoded texts that are equal share one pooled String instance.
		return new String(chars).intern();
	}

	/**
	 * Each annotated constant is a message key: the annotation carries the default text, and the
	 * decoded value is what this class passes to BlockStoreException or messageLogger.
	 */
	@I18NMessage("Failed to create block store")
	public static final String createStoreError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\011.\003\\\036\017q\025I\005\0309KX\030\0303\024");

	@I18NMessage("Failed to get block store page size")
	public static final String pageSizeError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\032=\001XG\0315\034XG\017.\024R\030");

	@I18NMessage("Failed to detect the product type when setting default Disk Safe block store native heap size")
	public static final String productTypeError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\032.\011Y\037\011(KI\023\0329KX\030\0303\024");

	@I18NMessage("Failed to get block store page cache size")
	public static final String pageCacheSizeError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\032=\001XG\011=\005U\017G/\017G\017G9\024O\005\030");

	@I18NMessage("Failed to read block store header")
	public static final String readHeaderError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0309\007YG\0029\007Y\017\030q\003O\030\005.");

	@I18NMessage("Failed to load block store")
	public static final String loadError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0063\007YG\017.\024R\030");

	@I18NMessage("Failed to save block store header stats")
	public static final String saveHeaderStatsError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\031=\020XG\0029\007Y\017\030q\025I\013\036/KX\030\0303\024");

	@I18NMessage("Failed to read block store header stats")
	public static final String readHeaderStatsError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0309\007YG\0029\007Y\017\030q\025I\013\036/KX\030\0303\024");

	@I18NMessage("Failed to set temp table type to {0}")
	public static final String tempTableTypeError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0369\013MG\036=\004Q\017G(\037M\017G9\024O\005\030");

	@I18NMessage("Failed to get block store page free list count")
	public static final String freeListCountError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\014.\003XG\0065\025IG\0113\023S\036G9\024O\005\030");

	@I18NMessage("Failed to get block store temp path")
	public static final String tempPathError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0369\013MG\032=\022UG\017.\024R\030");

	@I18NMessage("Failed to get block store temp type")
	public static final String tempTypeError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0369\013MG\036%\026XG\017.\024R\030");

	@I18NMessage("Failed to get block store page count")
	public static final String pageCountError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\032=\001XG\0113\023S\036G9\024O\005\030");

	@I18NMessage("Failed to get block store max page count")
	public static final String maxPageCountError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\007=\036\020\032\013;\003\020\011\005)\010IG\017.\024R\030");

	@I18NMessage("Failed to find blocks that were overwritten in newer recovery points")
	public static final String overwrittenBlocksError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\005*\003O\035\0305\022I\017\004q\004Q\005\0117\025\020\017\030.\011O");

	@I18NMessage("Failed to get block sizes form delete list")
	public static final String deleteListSizeError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0169\012X\036\017q\012T\031\036q\025T\020\017q\003O\030\005.");

	@I18NMessage("Failed to create temporary table {0}")
	public static final String createTempTableError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\011.\003\\\036\017q\022X\007\032q\022\\\010\0069KX\030\0303\024");

	@I18NMessage("Failed to find blocks that were unallocated in newer recovery points")
	public static final String unallocatedBlocksError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0372\007Q\006\005?\007I\017\016q\004Q\005\0117\025\020\017\030.\011O");

	@I18NMessage("Failed to insert blocks into temporary table for delete")
	public static final String insertTempBlocksError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0032\025X\030\036q\022X\007\032q\004Q\005\0117\025\020\017\030.\011O");

	@I18NMessage("Failed to delete blocks")
	public static final String deleteBlocksError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0169\012X\036\017q\004Q\005\0117\025\020\017\030.\011O");

	@I18NMessage("Failed to delete temporary block table")
	public static final String dropTempTableError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\016.\011MG\0369\013MG\036=\004Q\017G9\024O\005\030");

	@I18NMessage("Failed to truncate temporary block table")
	public static final String truncateTempTableError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\036.\023S\011\013(\003\020\036\0171\026\020\036\013>\012XG\017.\024R\030");

	@I18NMessage("Failed to explain query")
	public static final String explainError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\017$\026Q\013\0032KX\030\0303\024");

	@I18NMessage("Cannot delete newest recovery point")
	public static final String newestDeleteError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0049\021X\031\036q\002X\006\017(\003\020\017\030.\011O");

	/**
	 * The placeholder is filled with the rejected rpid when deleteRecoveryPoint throws this key.
	 */
	@I18NMessage("Invalid recovery point ID ({0})")
	public static final String invalidRecoveryPointError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0032\020\\\006\0038KO\017\0113\020X\030\023q\026R\003\004(KX\030\0303\024");

	@I18NMessage("Failed to create statement for temporary table")
	public static final String tempStatementError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0369\013MG\031(\007I\017\0079\010IG\017.\024R\030");
	
	@I18NMessage("Failed to find blocks that were past the end of the newer recovery points")
	public static final String pastEndBlocksError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\032=\025IG\0172\002\020\010\0063\005V\031G9\024O\005\030");

	@I18NMessage("Failed to delete recovery point {0} from recovery points")
	public static final String deleteRecoveryPointListError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0169\012X\036\017q\024X\011\005*\003O\023G,\011T\004\036q\012T\031\036q\003O\030\005.");

	@I18NMessage("Failed to delete allocation extents from recovery point {0}")
	public static final String removeExtentsError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0309\013R\034\017q\003E\036\0172\022NG\017.\024R\030");

	@I18NMessage("Failed to delete recovery point {0}")
	public static final String deleteRecoveryPointError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0169\012X\036\017q\024X\011\005*\003O\023G,\011T\004\036q\003O\030\005.");

	@I18NMessage("Failed to perform an incremental vacuum")
	public static final String incrementalVacuumError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0032\005O\017\0079\010I\013\006q\020\\\011\037)\013\020\017\030.\011O");

	@I18NMessage("Failed to get block sums for recovery point {0}")
	public static final String blockSumsError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0100\011^\001G/\023P\031G9\024O\005\030");

	@I18NMessage("Failed to vacuum block store")
	public static final String vacuumError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\034=\005H\037\007q\003O\030\005.");

	/**
	 * The placeholder receives the heap limit chosen in start, after any fallback to the edition
	 * default.
	 */
	@I18NMessage("Disk Safe block store native heap memory soft limit: {0} (bytes)")
	public static final String softHeapLimitMessage = decode("+X\031\031=\001X\031D\021\007T\004D>\012R\011\001/\022R\030\017q\025R\014\036q\016X\013\032q\012T\007\003(");

	/**
	 * The placeholder receives pageCachePages when start logs it.
	 */
	@I18NMessage("Disk Safe Page Cache Size: {0} (pages)")
	public static final String pageCacheSizeMessage = decode("+X\031\031=\001X\031D\021\007T\004D>\012R\011\001/\022R\030\017q\026\\\015\017q\005\\\011\0029KN\003\0209");

	@I18NMessage("Starting Disk Safe block store")
	public static final String startingMessage = decode("+X\031\031=\001X\031D\021\007T\004D>\012R\011\001/\022R\030\017q\025I\013\030(\017S\015");

	@I18NMessage("Shutting down Disk Safe block store")
	public static final String shutdownMessage = decode("+X\031\031=\001X\031D\021\007T\004D>\012R\011\001/\022R\030\017q\025U\037\0368\011J\004");

	@I18NMessage("Failed to roll back changes")
	public static final String rollbackError = decode("#O\030\005.\025\023'\0135\010\023\010\0063\005V\031\0363\024XG\0303\012Q\010\013?\015\020\017\030.\011O");

	/**
	 * Page cache size, in pages.
	 */
	public static final int pageCachePages = 512;
	
	/**
	 * Soft heap limits per product edition.
	 */
	public static final int enterpriseHeapLimit = 160 * (1024 * 1024);
	/**
	 * 32 * 1024 * 1024 is 33,554,432 bytes and the enterprise value above is 167,772,160; both fit
	 * in an int, which is what start hands to sqlite3_soft_heap_limit.
	 */
	public static final int advancedHeapLimit = 32 * (1024 * 1024);
	public static final int standardHeapLimit = 32 * (1024 * 1024);
	
	/**
	 * Checks the editions in a fixed order and returns the first match, so enterprise wins
	 * whenever it is reported. An unrecognised edition logs productTypeError and falls back to the
	 * standard limit instead of failing.
	 */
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

	public static final String blockStoreFormat = decode("CND\016>");
	/**
	 * Equals Integer.MAX_VALUE, 2,147,483,647, the largest value an int limit can carry.
	 */
	public static final long unlimitedHeapLimit = 2147483647;
	public static final String tempStorePath = decode("\022X\007\032\003\025I\005\03099Y\003\0309\005I\005\030%");
	public static final String tempStoreTypeName = decode(" t&/");

	/**
	 * Set by start under the class lock and never cleared, so the native library and heap limit
	 * are configured only once per loaded class after a successful start.
	 */
	private static boolean started = false;

	/**
	 * The numeric value, not the enum name, reaches SQLite: configCreatePragmas appends it to
	 * strings[131], and getVacuumModeFromSqlite reads the stored setting back in the same numeric
	 * form.
	 */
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

	/**
	 * Synchronized on the class so concurrent first callers cannot load the native library twice.
	 * started is set only after every step succeeds, so a failure in loadNativeDB or in setting
	 * the limit lets the next call retry.
	 */
	public static synchronized void start(Integer heapLimit) throws Exception {
		if (!started) {
			messageLogger.info(startingMessage);
			CAPI.loadNativeDB();
			// A null or non-positive heapLimit selects the edition default. For example, a null
			// argument on an enterprise installation becomes 167,772,160 bytes, while an explicit
			// 50,000,000 is used unchanged.
			if (heapLimit == null || heapLimit <= 0) {
				heapLimit = SqliteBlockStore.getProductSoftHeapLimit();
			}
			messageLogger.info(softHeapLimitMessage, heapLimit);
			messageLogger.info(pageCacheSizeMessage, pageCachePages);
			CAPI.sqlite3_soft_heap_limit(heapLimit);
			started = true;
		}
	}

	/**
	 * Only logs; started stays true, so a later start call neither reloads the library nor changes
	 * the heap limit.
	 */
	public static synchronized void shutdown() throws Exception {
		messageLogger.info(shutdownMessage);
	}
	
	private static final String tempTablePrefix = decode("\022X\007\032\003");
	/**
	 * Column names spliced into SQL by createDeleteListTempTable and deleteBlocks; each must match
	 * the columns that the encoded statements for the same tables refer to.
	 */
	private static final String blockNumberColumn = decode("\004Q\005\01179S\037\007");
	private static final String blockSizeColumn = decode("\025T\020\017");
	private static final String recoveryPointIdColumn = decode("\024M5\0038");
	private static final String blockDataColumn = decode("\002\\\036\013");
	private static final String checksumColumn = decode("\005U\017\0117\025H\007");
	private static final String allocationColumn = decode("\007Q\006\005?9O\03255\002");

	/**
	 * Holds the same entry that deleteBlocks splices in directly as strings[46]. The delete list
	 * created under this name in deleteRecoveryPoint and the table those queries read are
	 * therefore one table only while both stay on index 46.
	 */
	private final String deleteListTableName = strings[46];
	/**
	 * Appended after strings[13] to the batched statements in deleteBlocks and
	 * addBlocksInRangeAndListToDeleteList. Their loops repeat until a pass affects no rows, so
	 * this value sets the work done per pass, not the total.
	 */
	private final int batchSize = 500;

	/**
	 * Each SQL text here is copied from the strings table by index when an instance is built, and
	 * the matching get...SQL override returns it unchanged for BlockStore2 to use.
	 */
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

	/**
	 * Read only by configCreatePragmas, so it affects only stores created through createDB.
	 */
	private int pageSize;

	/**
	 * Like pageSize, this is left unset by the two-argument constructor and read only by
	 * configCreatePragmas.
	 */
	private VacuumMode vacuumMode;
	private File file;

	/**
	 * Creating constructor: supplies the page size and vacuum mode that createDB applies through
	 * configCreatePragmas.
	 */
	SqliteBlockStore(File file, int pageSize, VacuumMode vacuumMode, BlockBitmapFactory bitmapFactory) {
		super(file.getAbsolutePath(), bitmapFactory);
		this.file = file;
		this.pageSize = pageSize;
		setVacuumMode(vacuumMode);
	}
	
	/**
	 * Opening constructor: pageSize stays 0 and vacuumMode stays null. loadDB never reads either
	 * field, so this form suits opening an existing store, while createDB needs both.
	 */
	SqliteBlockStore(File file, BlockBitmapFactory bitmapFactory) {
		super(file.getAbsolutePath(), bitmapFactory);
		this.file = file;
	}

	/**
	 * Differs from the base method only by synchronizing on this instance around it.
	 */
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

	/**
	 * Applied on every open: by createDB after the creation-only settings, and by loadDB before
	 * the header is read. The three statements always run in the order 126, 127, 125.
	 */
	private synchronized void configPragmas(Statement statement) throws SQLException {
		statement.execute(strings[126]);
		statement.execute(strings[127]);
		statement.execute(strings[125]);
	}

	/**
	 * The page size and the vacuum mode number are appended directly to their statement texts.
	 * createDB runs this before createTables, while the database still has no tables.
	 */
	private synchronized void configCreatePragmas(Statement statement) throws SQLException {
		statement.execute(strings[129] + pageSize);
		statement.execute(strings[128]);
		statement.execute(strings[130]);
		statement.execute(strings[131] + vacuumMode.getNumericValue());
	}

	/**
	 * Reads column 1 of the first row of strings[75]. The value is in the same numeric form as
	 * VacuumMode.getNumericValue.
	 */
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

			// Header parameters are the name, the block size, the encryption constant's toString,
			// and two counters that start at zero. loadDB reads the first three back by column
			// position.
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
			// Runs only after the tables and header row exist; loadDB calls it at the same point,
			// after reading the header.
			createStatements();
			// These calls are made only for their trace output. Each method logs its own value,
			// and the results returned here are dropped.
			if (logger.isTraceEnabled()) {
				getMaxPageCount();
				getPageSize();
				getHeaderStats();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createStoreError);
		}
	}

	/**
	 * Runs the schema statements on one Statement in a fixed order, with the temp index created
	 * last, after the allocation table. An SQLException stops at the failing step and reaches
	 * createDB, which wraps it.
	 */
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

	/**
	 * Only the first header row is used. An empty result throws readHeaderError from inside the
	 * try, and it reaches the caller unchanged because only SQLException is rewrapped as
	 * loadError.
	 */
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
						// valueOf needs the exact constant name, which matches what createDB
						// stored only while EncryptionType's toString returns that name. An
						// unknown text throws IllegalArgumentException, which is not wrapped here.
						this.encryption = EncryptionType.valueOf(rs.getString(3));
						// Diagnostic reads only: each method logs its result and the value is
						// discarded; getMemoryUsage follows below at debug level for the same
						// purpose.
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

	/**
	 * Reads one row whose first two columns become the block count and the block bytes, in that
	 * order. A missing row is reported as readHeaderStatsError, both from the explicit check and
	 * from the SQLException wrapper.
	 */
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

	/**
	 * Read-modify-write: current totals are read, the deltas added, and both written back. For
	 * example, 100 blocks and 409,600 bytes with countDelta -3 and size -12,288 are stored as 97
	 * and 397,312. Negative deltas are applied as given.
	 */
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

	/**
	 * Closes the store before deleting its file. The return value is File.delete's, so false means
	 * the file is still on disk.
	 */
	@Override
	public boolean destroy() throws BlockStoreException {
		close();
		return file.delete();
	}
	
	/**
	 * Timing applies only when trace is on and a label is given; the label is then logged with
	 * strings[48] and the elapsed milliseconds. The one-argument overload passes null, so its
	 * calls are never timed.
	 */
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
	
	/**
	 * Same timing rule as executeQueryPS. Callers that need the affected row count read it
	 * afterwards with getUpdateCount on the same statement.
	 */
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
	
	/**
	 * Same timing rule; the update count is returned in both branches, so callers see the same
	 * result whether or not trace is on.
	 */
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
	
	/**
	 * Single-value read: steps to the first row, takes column 1, and closes the result set and
	 * statement in finally. If no row comes back, getInt fails and the error surfaces as
	 * tempTypeError.
	 */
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
	
	/**
	 * Same pattern on strings[120]; the value is logged at trace level before it is returned.
	 */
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
	
	/**
	 * Static and independent of any connection. It samples four native status counters by their
	 * codes and logs each at debug level; the string concatenations run whatever the log level is.
	 */
	public static synchronized MemoryStatus getMemoryUsage() {
		MemoryStatus  memoryStatus = new MemoryStatus();
		memoryStatus.setStatusMemoryUsed(CAPI.sqlite3_status_current(0));
		memoryStatus.setStatusPageCacheUsed(CAPI.sqlite3_status_current(1));
		memoryStatus.setStatusPageCacheOverflow(CAPI.sqlite3_status_current(2));
		memoryStatus.setStatusScratchOverflow(CAPI.sqlite3_status_current(4));
		
		logger.debug(strings[124] + memoryStatus.getStatusMemoryUsed());
		logger.debug(strings[123] + memoryStatus.getStatusPageCacheUsed());
		logger.debug(strings[122] + memoryStatus.getStatusPageCacheOverflow());
		logger.debug(strings[121] + memoryStatus.getStatusScratchOverflow());
		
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
	
	/**
	 * Runs two statements around delTab. The first defines the table with the block number, block
	 * size and allocation columns, followed by strings[103] wrapped around the block number and
	 * block size columns. The second runs strings[102] with the name delTab plus strings[105] and
	 * then delTab itself. The inner statement is closed before the outer one.
	 */
	private synchronized void createDeleteListTempTable(String delTab) throws BlockStoreException {
		try {
			final String delTabtmp = delTab + strings[105];
			final StringBuilder createDelTabSql = new StringBuilder();
			createDelTabSql.append(strings[100]);
			createDelTabSql.append(delTab).append(decode("F\025"));
			createDelTabSql.append(strings[107]);
			createDelTabSql.append(blockNumberColumn).append(strings[101]);
			createDelTabSql.append(blockSizeColumn).append(strings[101]);
			createDelTabSql.append(allocationColumn).append(strings[101]);
			createDelTabSql.append(strings[103]).append(blockNumberColumn).append(strings[32]).append(blockSizeColumn).append(strings[106]);
			createDelTabSql.append(decode("O"));
			final PreparedStatement pstmt = connection.prepareStatement(createDelTabSql.toString());
			try {
				pstmt.executeUpdate();
				final StringBuilder createDelTabTmpSql = new StringBuilder();
				createDelTabTmpSql.append(strings[102]);
				createDelTabTmpSql.append(delTabtmp).append(strings[104]);
				createDelTabTmpSql.append(delTab).append(strings[99]);
				final PreparedStatement pstmtTmp = connection.prepareStatement(createDelTabTmpSql.toString());
				try {
					pstmtTmp.executeUpdate();
				} finally {
					pstmtTmp.close();
				}
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createTempTableError, strings[46]);
		}
	}

	/**
	 * Creates delTab with the fixed column text from strings[117] and strings[118]. It is used for
	 * the per-stage block number tables, each of which its caller drops in a finally block.
	 */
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
	
	/**
	 * Binds one block number and runs the caller's prepared insert. The statement stays open, so
	 * buildUnAllocatedBlocksTempTable reuses one statement for every row.
	 */
	private synchronized void insertUnAllocatedBlockInTempTable(PreparedStatement pstmt, long blockNum) throws BlockStoreException {
		try {
			pstmt.setLong(1, blockNum);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, insertTempBlocksError);
		}
	}

	/**
	 * Callers invoke this from finally blocks, so if it throws, its BlockStoreException replaces
	 * any exception that was already propagating.
	 */
	private synchronized void dropTempTable(String delTab) throws BlockStoreException {
		try {
			final PreparedStatement pstmt = connection.prepareStatement(strings[137] + delTab);
			try {
				pstmt.executeUpdate();
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, dropTempTableError);
		}
	}
	
	/**
	 * Empties delTab between batches so each pass of the delete loops starts from an empty table;
	 * it is timed under strings[116] when trace is on.
	 */
	private void truncateTempTable(String delTab) throws BlockStoreException {
		try {
			final PreparedStatement pstmt = connection.prepareStatement(strings[9] + delTab);
			try {
				executeUpdatePS(pstmt, strings[116]);
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, truncateTempTableError);
		}
	}

	/**
	 * Prefixes the query with the explain keyword and a space, then flattens the result into text.
	 * Columns of a row are joined with the one-character separator from decode("o"), and rows with
	 * the value of the system property named by strings[79]; nothing is added before the first
	 * row.
	 */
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
						sb2.append(decode("o"));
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
	
	/**
	 * Runs both explain forms but logs only the plan, wrapped between strings[140] and
	 * strings[141]. Every caller checks isDebugEnabled first, so normal runs never execute the
	 * explain queries.
	 */
	private void printExplainQueryDebug(String query) throws BlockStoreException {
		String queryPlan = explainQueryPlan(query);
		explainQuery(query);
		logger.debug(strings[140] + query + strings[141]);
		logger.debug(queryPlan);
		logger.debug("");
	}

	/**
	 * Drains the delete list in batches. Each pass fills delTab from the delete list and sums the
	 * batch's bytes, then runs the statements built from strings[21], strings[44] and strings[28]
	 * around delTab and truncates it. The loop stops on the first pass that moves no rows.
	 */
	private long deleteBlocks(long rpid, BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws BlockStoreException, InterruptedException {
		if (blockStoreSignal != null) {
			blockStoreSignal.checkInterrupt();
		}
		if( deleteProgressListener != null ) {
			deleteProgressListener.startedDeleting();
		}
		// Same name that addBlocksInRangeAndListToDeleteList uses for its working table. The
		// stages drop that table in finally before this method runs, so the two never exist at
		// once.
		final String delTab = strings[11] + rpid;
		
		PreparedStatement pstmtBatchBytesQuery = null;
		PreparedStatement pstmtDelete = null;
		PreparedStatement pstmtDropTemp = null;

		PreparedStatement pstmtUnlinkBlocks = null;
		PreparedStatement pstmtRemoveIds = null;

		StopWatch sw = null;
		// sw exists only at debug level; its total time divided by invocations gives the average
		// pass time logged at the end.
		if (logger.isDebugEnabled()) {
			sw = new StopWatch();
		}

		long invocations = 0;
		long removedBlockCount = 0;
		long deletedByteCount = 0;
		try {
			createDeleteListTempTable(delTab);
			try {
				String pstmtBatchBytesQueryStr = strings[37] + delTab;

				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(pstmtBatchBytesQueryStr);
				}
				pstmtBatchBytesQuery = connection.prepareStatement(pstmtBatchBytesQueryStr);

				// The delete list table name from strings[46] and its qualified columns are
				// spliced in, and batchSize is appended last. The update count of this statement
				// is the number of rows moved in a pass.
				String pstmtDeleteStr = strings[8] + delTab
						+ strings[27] + strings[46] + strings[42]
						+ strings[32] + strings[46] + decode("H") + blockNumberColumn
						+ strings[32] + strings[46] + decode("H") + blockSizeColumn
						+ strings[32] + strings[46] + decode("H") + allocationColumn
						+ strings[10] + strings[46]
						+ strings[43] + strings[24] + strings[36]
						+ strings[13] + batchSize;

				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(pstmtDeleteStr);
				}
				pstmtDelete = connection.prepareStatement(pstmtDeleteStr);

				String pstmtDropTempStr = strings[28] + delTab + decode("O");

				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(pstmtDropTempStr);
				}
				pstmtDropTemp = connection.prepareStatement(pstmtDropTempStr);

				String pstmtUnlinkBlocksStr = strings[21] + delTab + decode("O");
				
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
					// The update count drives the loop. For example, passes reporting 500, 500 and
					// 200 and then 0 give removedBlockCount 1,200 and four invocations, so the
					// debug average divides the elapsed time by 4.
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
					
					ResultSet batchBytesResult = executeQueryPS(pstmtBatchBytesQuery, strings[25]);
					try {
						// The byte total comes from column 1 of the query result. It is added to
						// deletedByteCount and reported to the listener together with this pass's
						// block count.
						currDelByteCount = batchBytesResult.getLong(1);
					}finally {
						if( batchBytesResult != null ) {
							batchBytesResult.close();
						}
					}
					deletedByteCount += currDelByteCount;
					
					if (logger.isDebugEnabled()) {
						logger.debug(strings[41] + currDelByteCount);
					}
					// The follow-up statements run in this fixed order every pass, and the
					// listener hears about the batch before the last one. All of them use delTab,
					// so they must finish before the truncation empties it.
					executeUpdatePS(pstmtUnlinkBlocks, strings[26]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[35] + cnt);
					}
					executeUpdatePS(pstmtRemoveIds, strings[40]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[38] + pstmtRemoveIds.getUpdateCount());
					}
					if( deleteProgressListener != null ) {
						deleteProgressListener.deletedBlocks(cnt, currDelByteCount);
					}
					executeUpdatePS(pstmtDropTemp, strings[39]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[22] + pstmtDropTemp.getUpdateCount());
					}
					//delete all the rows and reset to allow the table to grow
					truncateTempTable(delTab);
				}
			} finally {
				// Drops delTab even after an error or interrupt, then closes each statement that
				// was prepared; statements never prepared are still null and are skipped.
				dropTempTable(delTab);
				//close all statements
				if (pstmtDelete != null) {
					pstmtDelete.close();
				}
				if (pstmtBatchBytesQuery != null) {
					pstmtBatchBytesQuery.close();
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
	
		// Reached only after the loop ends normally; an exception or an interrupt leaves the
		// totals unreported to the base class.
		deletedBlocks(removedBlockCount, deletedByteCount);
		return removedBlockCount;
	}

	/**
	 * Batching loop used by stages 1 and 3 through addBlocksInRangeAndListToDeleteList. Each pass
	 * optionally runs insertSQL and always runs selectSQL; when the pass did work it optionally
	 * runs deleteSQL and empties delTab. With insertSQL present, the loop ends on the first pass
	 * where it affects no rows; without it, the loop ends when selectSQL affects none. A null
	 * delTab means no working table is created, truncated or dropped.
	 */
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
		// The working table is created before the try, so if creating it fails there is nothing to
		// drop.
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
				// Example with insertSQL present: if the insert moves 500, 500, 234 and then 0
				// rows, selectSQL runs four times and the fourth pass returns. The returned total
				// is the sum of all four select counts.
				if( (pstmtInsert != null ? pstmtInsert.getUpdateCount() : cnt) == 0) {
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
			// Cleanup mirrors setup: the working table is dropped only when this method created
			// it, and each statement is closed only if it was prepared before an error.
			if( delTab != null ) {
				dropTempTable(delTab);
			}
			if( pstmtInsert != null ) {
				pstmtInsert.close();
			}
			if( pstmtSelect != null ) {
				pstmtSelect.close();
			}
			if( pstmtDelete != null ) {
				pstmtDelete.close();
			}
		}
	}

	/**
	 * Builds the three statements for addBlocksToDeleteList. insertSQL fills the working table
	 * strings[11] + rpid from delTab with batchSize appended. selectSQL splices lowerRPID and
	 * upperRPID in as literal numbers and names the working table. deleteSQL removes rows from
	 * delTab with reference to the working table.
	 */
	private long addBlocksInRangeAndListToDeleteList(long rpid, long lowerRPID, long upperRPID, String delTab, BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws SQLException, BlockStoreException, InterruptedException {
		final String delTabPrefix = strings[11] + rpid;
		final String selectSQL = strings[14] + lowerRPID
		+ strings[18] + upperRPID
		+ strings[16] + strings[12] + delTabPrefix
		+ strings[19] + decode("O");
		final String insertSQL = strings[8] + delTabPrefix
		+ strings[15] + strings[10] + delTab
		+ strings[19] + strings[13] + batchSize;
		final String deleteSQL = strings[9] + delTab
		+ strings[17] + strings[20] + delTabPrefix + decode("O");
		return addBlocksToDeleteList(delTabPrefix, insertSQL, selectSQL, deleteSQL, blockStoreSignal, deleteProgressListener);
	}
	
	/**
	 * Walks both recovery points' bitmaps over the blocks they both cover and inserts each block
	 * number that the reader's bitmap allocates but upperReader's does not. The returned count is
	 * the number of rows inserted.
	 */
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
			// The scan bound is the smaller total count, so neither bitmap is read past the
			// other's end; blocks beyond the newer point's count are handled by stage 2 instead.
			final long blockCount = Math.min(reader.getTotalBlockCount(), upperReader.getTotalBlockCount());
			if (logger.isDebugEnabled()) {
				sw = new StopWatch();
				sw2 = new StopWatch();
				// Both stopwatches are started and suspended at once, so later resume calls add
				// only scanning time to sw and only insert time to sw2.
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
			if( logger.isDebugEnabled() ) {
				logger.debug(strings[115]);
			}
			while( blockNum < blockCount ) {
				if( blockStoreSignal != null ) {
					blockStoreSignal.checkInterrupt();
				}
				if (logger.isDebugEnabled() && sw != null) {
					sw.resume();
				}
				// Two alternating inner loops skip blocks the older bitmap leaves unallocated,
				// then blocks the newer one still allocates, until a block is allocated only in
				// the older one. Example: the older point allocates 0, 1, 2 and 5, the newer
				// allocates 1 and 5, and blockCount is 6. Block 0 is inserted, 1 is skipped to 2,
				// 2 is inserted, 3 and 4 are skipped to 5, 5 is skipped to 6, and the scan ends
				// with count 2.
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
	
	/**
	 * Stage 1 needs the readers still open, because their bitmaps are read here;
	 * deleteRecoveryPoint closes them only after this call. The stage table strings[74] + rpid is
	 * dropped in finally whether or not the batching step ran.
	 */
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
			// An empty stage table skips the batching loop entirely, so the stage contributes 0.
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

	/**
	 * Stage 2 runs only when the newer recovery point has fewer blocks than the one being deleted.
	 * It executes one statement built from the bounds and blockCountOfUpperReader and returns its
	 * update count; otherwise it returns 0 without touching the database. For example, 1,000
	 * blocks shrinking to 800 appends 800, while 800 growing to 1,000 skips the stage. It needs
	 * only the counts, not the readers.
	 */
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

	/**
	 * Stage 3 fills the stage table strings[134] + rpid with one statement keyed by upperRPID,
	 * then batches it through addBlocksInRangeAndListToDeleteList. It returns that method's total;
	 * the insert count itself is only logged. The stage table is dropped in finally on every path.
	 */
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
		
	/**
	 * Binds rpid as the only parameter. The update count is not checked, so an rpid with no
	 * matching row is not an error here.
	 */
	private synchronized void removeRecoveryPointFromRPS(long rpid) throws BlockStoreException {
		try {
			PreparedStatement pstmt = connection.prepareStatement(strings[98]);
			pstmt.setLong(1, rpid);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, deleteRecoveryPointListError, rpid);
		}
	}

	/**
	 * Same single-parameter pattern as removeRecoveryPointFromRPS; an rpid with no extents passes
	 * silently.
	 */
	private synchronized void removeAllocationExtents(long rpid) throws BlockStoreException {
		try {
			PreparedStatement pstmt = connection.prepareStatement(strings[139]);
			pstmt.setLong(1, rpid);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, removeExtentsError, rpid);
		}
	}

	/**
	 * Deletes one older recovery point inside one transaction, so a failure at any step undoes
	 * every stage and batch that ran before it.
	 */
	@Override
	public void deleteRecoveryPoint(long rpid, Cipher c,
			BlockStoreSignal blockStoreSignal, DeleteProgressListener deleteProgressListener) throws BlockStoreException, InterruptedException {
		// A negative id is rejected before the lock or the transaction is taken, and as an
		// unchecked IllegalArgumentException rather than a BlockStoreException.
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

		// Debug snapshot of the page statistics before the merge; a second snapshot after success
		// lets the two be compared in the log.
		if (logger.isDebugEnabled()) {
			logger.debug(strings[59] + getPageCount() +
					strings[68] + getPageCacheSize() +
					strings[54] + getPageSize() +
					strings[63] + getFreeListCount() + "");
		}

		// The write lock covers rpid only. It is held across the whole transaction, including
		// commit or rollback, and released in the outer finally even if beginTransaction throws.
		Lock l = getRecoveryPointRWLock(rpid).writeLock();
		l.lock();
		try {
			beginTransaction();
			boolean success = false;
			
			if( deleteProgressListener != null ) {
				deleteProgressListener.startedMerge();
				// Both free-page values are primed with the same count before any change; the
				// after value is overwritten in the finally block once the transaction has ended.
				deleteProgressListener.setFreePagesBefore(getFreeListCount());
				deleteProgressListener.setFreePagesAfter(getFreeListCount());
			}
			
			try {
				long upperRPID = getNewestRecoveryPointID();

				// Validation order: the newest point itself cannot be deleted, and an id above the
				// newest, or a store whose newest id is below 0, is invalid. Example: with newest
				// 12, rpid 12 gets newestDeleteError and rpid 15 gets invalidRecoveryPointError.
				if (rpid == upperRPID) {
					throw new BlockStoreException(newestDeleteError);
				}
				if (rpid > upperRPID || upperRPID < 0) {
					throw new BlockStoreException(invalidRecoveryPointError, rpid);
				}
				
				// After validation, upperRPID is reassigned from the newest point to rpid's next
				// newer neighbour, and lowerRPID is its older neighbour. Both go into the stage
				// statements as literal bounds.
				long lowerRPID = getOlderRecoveryPointID(rpid);
				upperRPID = getNewerRecoveryPointID(rpid);

				if (logger.isDebugEnabled()) {
					logger.debug(strings[62] + rpid + strings[64] + lowerRPID + strings[58] + upperRPID + decode("O"));
				}
				// The shared delete list must exist before the stages fill it and deleteBlocks
				// drains it; the matching finally drops it on every path.
				createDeleteListTempTable(deleteListTableName);
				try {
					//delete no longer allocated blocks
					final long blockCountOfReader;
					final long blockCountOfUpperReader;
					// Readers are opened only for stage 1's bitmaps. Their block counts are copied
					// first, so stages 2 and 3 can run after both readers are closed; the nested
					// finally blocks close upperReader before reader.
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
					
					// Runs only after all three stages have filled the delete list. Its count of
					// removed blocks can differ from countNumber, which sums what the stages
					// reported.
					deleteBlockCount = deleteBlocks(rpid, blockStoreSignal, deleteProgressListener);

					if (logger.isDebugEnabled()) {
						logger.debug(strings[67] + deleteBlockCount);
					}
				} finally {
					dropTempTable(deleteListTableName);
				}
				// The recovery point row and its allocation extents are removed only after the
				// blocks are handled and the delete list is dropped. A failure at any earlier step
				// skips both, and the transaction is rolled back.
				removeRecoveryPointFromRPS(rpid);
				removeAllocationExtents(rpid);

				sw.stop();

				if (logger.isDebugEnabled()) {
					logger.debug(strings[65] + rpid + strings[61] + (sw.getTime() / 1000) + strings[69] + strings[57] + deleteBlockCount + strings[70]);
					logger.debug(strings[59] + getPageCount() +
							strings[54] + getPageSize() +
							strings[63] + getFreeListCount() + "");
				}
				// Set only as the last step of the try, so any exception, including
				// InterruptedException from checkInterrupt, takes the rollback branch.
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
					// A rollback failure is logged and swallowed, so the caller sees the exception
					// that caused the rollback.
					try {
						rollbackChanges();
					}catch( BlockStoreException bse ) {
						messageLogger.error(bse, rollbackError);
					}
					if (logger.isDebugEnabled()) {
						logger.debug(strings[71]);
					}
				}
				// Runs after commit or rollback, so the final free-page count reflects the ended
				// transaction. If commitChanges throws, the exception leaves the finally block
				// before these calls.
				if( deleteProgressListener != null ) {
					deleteProgressListener.finishedMerge(success);
					deleteProgressListener.setFreePagesAfter(getFreeListCount());
				}
			}
		} finally {
			l.unlock();
		}
	}

	/**
	 * Returns a handle whose continueVacuum frees pages one incremental step per call, with
	 * minFreePageCount as the budget of calls that may run a step. A non-positive budget is
	 * rejected with IllegalArgumentException.
	 */
	@Override
	public VacuumHandle2 startVacuum(final int minFreePageCount)
	throws BlockStoreException {
		if (minFreePageCount <= 0) {
			throw new IllegalArgumentException(strings[1]);
		}
		
		try {
			return new VacuumHandle2() {
				// Initialised while the anonymous handle is constructed inside the try, so a
				// failure to create the statement is caught below and reported under strings[0].
				// Whoever receives the handle must close it to release this statement.
				Statement vacuumStmt = connection.createStatement();
				int vacuumPages = minFreePageCount;
				
				@Override
				public boolean continueVacuum() throws BlockStoreException {
					try {
						long freePages = getFreeListCount();
						// The budget is tested before it is decremented. With minFreePageCount 3,
						// calls one to three each run a step, seeing 3, 2 and 1, and the fourth
						// call sees 0 and returns false. An empty free list also ends the vacuum
						// without running a step.
						if (vacuumPages-- <= 0 || freePages == 0) {
							return false;
						}
						vacuumStmt.execute(decode("6o+-\021'\035\003\004?\024X\007\0172\022\\\0065*\007^\037\0371N") + 1 + decode("O"));
						// A step counts as progress only if the free list shrank; an unchanged
						// count returns false, telling the caller no progress was made.
						return getFreeListCount() < freePages;
					} catch (SQLException e) {
						throw new BlockStoreException(e, incrementalVacuumError);
					}
				}
				
				@Override
				public void close() throws BlockStoreException {
					try {
						vacuumStmt.close();
					} catch (SQLException e) {
						throw new BlockStoreException(e, vacuumError);
					}
				}
			};
		} catch (SQLException e) {
			e.printStackTrace();
			throw new BlockStoreException(e, strings[0]);

		}
	}

	/**
	 * Prepares strings[78] with rpid as its only parameter and hands both the statement and its
	 * open result set to BlockSumCursor, without closing either here.
	 */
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
	
	/**
	 * Runs the same strings[78] query but returns only the result set; the statement stays open
	 * behind it after this returns.
	 */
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
	
	/**
	 * Runs strings[87], the same text as readAllocationExtentSql, and gives the statement and its
	 * open result set to ExtentIterator without closing either.
	 */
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
