package org.renvivel.util.dbrc;

/**
 * The configuration fields that follow an alias in a .dbrc file.
 */
public class DBConfig
{

	private String server;

	private String user;

	private String password;

	/**
	 * The values are stored as given; none is checked.
	 */
	public DBConfig(String server, String user, String password)
	{
		this.server = server;
		this.user = user;
		this.password = password;
	}

	public String getServer()
	{
		return server;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

}
