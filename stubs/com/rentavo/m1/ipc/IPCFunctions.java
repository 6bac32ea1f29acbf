// Stand-in for the M1 platform's com.rentavo.m1.ipc.IPCFunctions (not available): the IPC channels live in folders under $M1_HOME, so the subsystem is ready when $M1_HOME is a folder.
package com.rentavo.m1.ipc;

import java.io.File;

import com.rentavo.m1.util.ClassProperties;

public class IPCFunctions {
	public static boolean initialized() {
		return new File(ClassProperties.m1Home()).isDirectory();
	}
}
