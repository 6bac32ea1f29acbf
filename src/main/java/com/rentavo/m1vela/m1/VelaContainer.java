/*
 * An empty class with only a no-argument constructor and no state.
 */
package com.rentavo.m1vela.m1;

public class VelaContainer {
	
	public VelaContainer() { }

}
