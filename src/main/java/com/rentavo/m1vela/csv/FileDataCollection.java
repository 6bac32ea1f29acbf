/*
 * Opens and closes a file source; the implementations shown return 0 on success and -1 when open
 * fails.
 */
package com.rentavo.m1vela.csv;

import java.io.File;

public interface FileDataCollection {
	public int open(File f);
	public int close();
}
