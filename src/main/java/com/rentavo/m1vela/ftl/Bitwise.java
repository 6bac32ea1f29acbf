/*
 * Static helpers for int bit logic: masks, shifts, reading or writing one bit, and converting to
 * and from base-2 strings.
 */
package com.rentavo.m1vela.ftl;

public class Bitwise {
	public static int and( int i1, int i2) {
		return i1 & i2;
	}
	public static int or( int i1, int i2) {
		return i1 | i2;
	}
	public static int xor( int i1, int i2) {
		return i1 ^ i2;
	}
	public static int not( int i1) {
		return ~ i1 ;
	}
	/**
	 * A positive shift moves right without sign fill, and zero or negative moves left by its size,
	 * so shift(8,2) is 2 and shift(8,-2) is 32.
	 */
	public static int shift( int i1, int shift) {
		if( shift > 0) return i1 >>> shift;
		else return i1 << Math.abs( shift);
	}
	public static int get( int i1, int nbit) {
		if( (i1 & (1 << nbit)) > 0) return 1;
		else return 0;
	}
	public static int set( int i1, int nbit, int bitval) {
		if( bitval == 0) return i1 & ~(1 << nbit);
		else return i1 | (1 << nbit);
	}
	public static int set( int i1, int nbit) {
		return set( i1, nbit , 1);
	}
	public static String bstr( int num) {
		return Integer.toBinaryString( num);
	}	
	public static int strb( String bstr) {
		return Integer.parseInt( bstr, 2);
	}
}
