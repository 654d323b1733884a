package com.dalralin.backup.server.om;

/**
 * This class holds static methods for emulating functions on Derby that don't exist
 */
public class DerbyFunctions {

	/**
	 * Performs a bitwise and 
	 * @param op1 operand one which can be null
	 * @param op2 operand two
	 * @return 0 if op1 is null, otherwise op1 & op2
	 */
	public static int bitwiseAnd(Integer op1, int op2) {
		// A null first operand, as from a NULL column, yields 0 rather than null, so flag tests on
		// it read as no bits set.
		if (op1 == null) {
			return 0;
		}
		return op1 & op2; 
	}
	
	/**
	 * Performs a bitwise or
	 * @param op1 operand one which can be null
	 * @param op2 operand two
	 * @return 0 if op1 is null, otherwise op1 | op2
	 */
	public static int bitwiseOr(Integer op1, int op2) {
		if (op1 == null) {
			return 0;
		}
		return op1 | op2;
	}
}
