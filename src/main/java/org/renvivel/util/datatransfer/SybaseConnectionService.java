package org.renvivel.util.datatransfer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * Connections come from a pool built from the URL and credentials given to the constructor.
 */
public class SybaseConnectionService
{

	static final Logger logger = Logger.getLogger(SybaseConnectionService.class);

	private BasicDataSource dataSource;

	public SybaseConnectionService(String serverUrl, String userName, String userPassword)
	{

		dataSource = new BasicDataSource();
		dataSource.setDriverClassName("com.sybase.jdbc4.jdbc.SybDriver");
		dataSource.setUsername(userName);
		dataSource.setPassword(userPassword);
		dataSource.setUrl("jdbc:sybase:Tds:" + serverUrl);
	}

	/**
	 * This constructor always throws, so an instance cannot be built from an alias.
	 */
	public SybaseConnectionService(String databaseAlias) throws Exception
	{
		throw new Exception("ArchiveService::ArchiveService(String databaseAlias) - to be implemented.");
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
			// produced one; it is stored at index 0.
			if (statement.execute(query) && resultSet != null)
			{
				resultSet[0] = statement.getResultSet();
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
			// The connection is closed on every path, so a result set handed back in resultSet[0]
			// belongs to a closed connection.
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
