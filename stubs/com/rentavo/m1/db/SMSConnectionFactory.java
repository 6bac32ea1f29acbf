// Stand-in for the M1 platform's com.rentavo.m1.db.SMSConnectionFactory (not available): JDBC data sources from m1.properties, opened with DriverManager; keys com.rentavo.m1.db.SMSConnectionFactory[<name>].driver/url/user/password, the default data source without [<name>]; a name without its own url is unknown.
package com.rentavo.m1.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.rentavo.m1.util.ClassProperties;

public class SMSConnectionFactory {
	public static Connection getConnection() throws SQLException {
		return getConnectionEx("");
	}

	public static Connection getConnectionEx() throws SQLException {
		return getConnectionEx("");
	}

	/** a new connection of the named data source ("" or null: the default); the caller closes it */
	public static Connection getConnectionEx(String dataSourceName) throws SQLException {
		ClassProperties ds = new ClassProperties(SMSConnectionFactory.class.getName(), dataSourceName);
		String named = dataSourceName == null || dataSourceName.isEmpty() ? "" : "[" + dataSourceName + "]";
		String url = ClassProperties.global.getProperty(SMSConnectionFactory.class.getName() + named + ".url");
		if (url == null) throw new SQLException("data source not configured: [" + dataSourceName + "]");
		String driver = ds.getProperty("driver", "");
		if (!driver.isEmpty()) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		}
		return DriverManager.getConnection(url.trim(), ds.getProperty("user", ""), ds.getProperty("password", ""));
	}

	/** connections are not pooled (each caller closes its own), so there is nothing to release */
	public static void releaseAll() {
	}

	public static ClassProperties getProperties() {
		return new ClassProperties(SMSConnectionFactory.class.getName());
	}
}
