package org.renvivel.util.dbrc;

/**
 * Gives the database configuration stored in a .dbrc file under an alias.
 */
public interface DbrcParser
{

	/**
	 * @return the configuration of the alias, or null if the alias is unknown
	 */
	DBConfig getDBConfig(String alias);

}
