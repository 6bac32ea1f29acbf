// Stand-in for the M1 platform's com.rentavo.m1.as.ActiveShareService (not available): duplicate-key registry shared by all processes of one M1_HOME (a marker file a key under $M1_HOME/activeshare), on with -Dm1.activeshare.
package com.rentavo.m1.as;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.rentavo.m1.util.ClassProperties;

public class ActiveShareService {
	public static boolean SERVICE_OFF = System.getProperty("m1.activeshare") == null;
	static ActiveShareService instance = null;
	Path dir;

	ActiveShareService() throws IOException {
		dir = Files.createDirectories(Paths.get(ClassProperties.m1Home(), "activeshare"));
	}

	public static synchronized ActiveShareService getInstance() {
		if (instance == null && !SERVICE_OFF) {
			try {
				instance = new ActiveShareService();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/** true when the key was registered before, else registers it */
	public boolean isDupKey(String key) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Files.createFile(dir.resolve(String.format("%064x", new BigInteger(1, h))));
			return false;
		} catch (FileAlreadyExistsException e) {
			return true;
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
