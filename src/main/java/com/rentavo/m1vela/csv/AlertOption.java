/*
 * Holds alert timing values; both timestamps are taken when the object is constructed.
 */
package com.rentavo.m1vela.csv;

class AlertOption
{
	long last = System.currentTimeMillis();;
	long first = System.currentTimeMillis();;
	long backoff = 60000;
	int exponent = 2;	
}
