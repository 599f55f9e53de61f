/*
 * Holds one shared MariaDB connection behind a singleton and reopens it when needed. getConnection
 * checks it with isConnectedToDatabase and, if it is missing or invalid, calls
 * establishConnection, which closes the old connection and tries the configured servers until one
 * accepts. run opens the connection the same way on another thread.
 */
package com.evlevia.rhasspy.shoppinglist;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseHandler implements Runnable {

    private static DatabaseHandler instance = null;
	static final String databaseConnectionEncoding = "utf8";
	Connection conn = null;

    private DatabaseHandler() {
	}

	public static DatabaseHandler getInstance() {
        if (instance == null) {
            instance = new DatabaseHandler();
        }

        return instance;
    }
	
	public Connection getConnection() {
		// Returns null if every configured server refused the connection.
		if (!isConnectedToDatabase()) establishConnection(true);
		return conn;
	}
	
	private synchronized void establishConnection(boolean force) {
		// With force true, a reconnect happens even when conn is set.
		if (conn == null | force) {
			// An old connection is closed before it is replaced.
			if (conn != null) disconnect();
			// Servers are tried in list order, and the first success stops the loop.
			for (String dbServer:Settings.databaseServerNames) {
				Miscellaneous.logEvent("Trying to connect to database "+Settings.databaseName+
											   "@"+dbServer+" as "+Settings.databaseUsername+"...", 3);
				String url = "jdbc:mariadb://"+dbServer+":"+Settings.databasePort+"/";
				String driver = "org.mariadb.jdbc.Driver";
				try {
					Class.forName(driver).newInstance();
					conn = DriverManager.getConnection(url+Settings.databaseName+"?characterEncoding="+ databaseConnectionEncoding, Settings.databaseUsername, Settings.databasePassword);
					Miscellaneous.logEvent("Connected to database.", 3);
					break;
				} catch (ClassNotFoundException cnfe) {
					Miscellaneous.logEvent(Settings.languageBlock.get("dbDriverNotFound"), 1);
				} catch (Exception e) {
					Miscellaneous.logEvent(Settings.languageBlock.get("dbCouldNotConnect"), 1);
					Miscellaneous.logEvent(Diverse.getStackTraceAsString(e), 2);
					// A failed attempt leaves conn null, so the next server starts clean.
					conn = null;
				}
			}
		}
	}
	
	public void disconnect() {
		if (conn != null) {
			Miscellaneous.logEvent("Disconnecting from database.", 3);
			try {
				conn.close();
			} catch (SQLException e) {
				Miscellaneous.logEvent(Diverse.getStackTraceAsString(e), 1);
			}
		} else {
			Miscellaneous.logEvent("Not disconnecting from database because not connected.", 4);
		}
		
		// conn is cleared even when close throws, so the next getConnection reconnects.
		conn = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		disconnect();
	}

	@Override
	public void run() {
		getConnection();
	}

	public boolean isConnectedToDatabase() {
		try {
			// isValid waits at most 5 seconds for the server's answer.
			if (conn == null || !conn.isValid(5)) return false;
		} catch (SQLException e) {
			Miscellaneous.logEvent(Diverse.getStackTraceAsString(e), 1);
			return false;
		}
		return true;
	}
}
