/*
 * Singleton that hands configuration properties to Proxool and then opens pooled connections by
 * alias through DriverManager.
 */
package com.welrarix.gframe.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;

/**
 * Proxool连接池：按 jdbc-N.proxool.alias 配置的别名取连接
 */
public class ProxoolPool {
	private static final ProxoolPool instance = new ProxoolPool();

	private ProxoolPool() {
	}

	public static ProxoolPool getInstance() {
		return instance;
	}

	public void configure(Properties properties) throws ProxoolException {
		PropertyConfigurator.configure(properties);
	}

	public Connection getConnection(String alias) throws SQLException {
		// configure must run first so that the alias exists; the alias main becomes the URL
		// proxool.main, which the Proxool driver serves.
		return DriverManager.getConnection("proxool." + alias);
	}
}
