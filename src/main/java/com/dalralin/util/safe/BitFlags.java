/*
 * Static helpers for treating an int as a set of bit flags: testing, setting and clearing masks,
 * with the private constructor keeping the class from being instantiated.
 */
package com.dalralin.util.safe;

/**
 * BitFlags centralizes convenience methods for working with masks and bits.
 */
public class BitFlags {
    // Static Convenience
    private BitFlags(){}
    
    /**
     * True only when every bit of bits is also set in possessor; for example possessor 0b0110 with
     * bits 0b0010 gives true, with bits 0b0011 gives false, and bits 0 always gives true.
     */
    public static boolean hasBits( int possessor, int bits ){
        return (possessor&bits) == bits;
    }

    /**
     * Sets mask_on's bits when assert_bits is true, otherwise clears them by AND-ing with the
     * inverted mask; for example bits 0b1010, mask 0b0010, false gives 0b1000.
     */
    public static int applyBits(int bits, boolean assert_bits, int mask_on) {
    	if(  assert_bits ){
    		bits = bits | mask_on ;
    	}else{
    		bits = bits & BitFlags.invert(mask_on);
    	}
    	return bits;
    }
    
    public static int invert( int value ){
        return ~value;    
    }
    
    public static int and( int value, int mask ){
        return value & mask;
    }
    
    public static int or( int value, int mask ){
        return value | mask;
    }
    
    public static String toDisplayString( int flags ){
    	return FlagNames.describe( flags );
    }
}
