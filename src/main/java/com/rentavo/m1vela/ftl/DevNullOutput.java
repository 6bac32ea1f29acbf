/*
 * Output stream that throws away every byte written through either write method.
 */
package com.rentavo.m1vela.ftl;

import java.io.IOException;
import java.io.OutputStream;

public class DevNullOutput extends OutputStream {
	@Override
	public void write(int arg0) throws IOException {
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {

	}
}
