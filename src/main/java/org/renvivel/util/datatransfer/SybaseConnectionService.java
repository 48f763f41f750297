package org.renvivel.util.datatransfer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.renvivel.util.dbrc.DBConfig;
import org.renvivel.util.dbrc.DbrcParserImpl;

/**
 * Connections come from a pool built from the URL and credentials given to the constructor.
 */
public class SybaseConnectionService
{

	static final Logger logger = Logger.getLogger(SybaseConnectionService.class);

	private BasicDataSource dataSource;

	public SybaseConnectionService(String serverUrl, String userName, String userPassword)
	{
		connect(serverUrl, userName, userPassword);
	}

	/**
	 * Connects with the server, user and password that the user's .dbrc gives the alias.
	 */
	public SybaseConnectionService(String databaseAlias) throws Exception
	{
		DBConfig config = new DbrcParserImpl(System.getProperty("user.home") + "/.dbrc").getDBConfig(databaseAlias);
		if (config == null)
		{
			throw new Exception("ArchiveService::ArchiveService(String databaseAlias) - no alias " + databaseAlias + " in .dbrc");
		}
		connect(config.getServer(), config.getUser(), config.getPassword());
	}

	private void connect(String serverUrl, String userName, String userPassword)
	{
		dataSource = new BasicDataSource();
		dataSource.setDriverClassName("com.sybase.jdbc4.jdbc.SybDriver");
		dataSource.setUsername(userName);
		dataSource.setPassword(userPassword);
		dataSource.setUrl("jdbc:sybase:Tds:" + serverUrl);
	}

	public boolean executeQuery(String query)
	{
		return executeQuery(query, null);
	}

	public boolean executeQuery(String query, ResultSet[] resultSet)
	{
		boolean result = false;
		String logHead = "ArchiveService::executeQuery() - ";

		Connection connection = null;
		try
		{
			connection = dataSource.getConnection();
			logger.debug(logHead + "Acquired connection to the database.");
			Statement statement = connection.createStatement();
			// A result set is handed back only when the caller passes an array and the statement
			// produced one; a disconnected copy of its rows is stored at index 0.
			if (statement.execute(query) && resultSet != null)
			{
				CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
				rows.populate(statement.getResultSet());
				resultSet[0] = rows;
			}
			logger.debug(logHead + "Query successfully executed (" + query + ").");
			result = true;
		}
		catch (SQLException e)
		{
			logger.error(logHead + "Error while executing query. Reason: " + e.getMessage());
		}
		finally
		{
			// The connection is closed on every path; resultSet[0] holds a copy, so it stays readable.
			try
			{
				if (connection != null)
				{
					connection.close();
					logger.debug(logHead + "Released connection to the database.");
				}
			}
			catch (Exception e)
			{
				logger.error(logHead + "Cannot release connection to the database. Reason: " + e.getMessage());
			}
		}
		return result;
	}

}
