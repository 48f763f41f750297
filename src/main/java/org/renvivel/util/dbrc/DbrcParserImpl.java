/*
 * Reads the file once at construction into a map from alias to configuration, and answers every
 * later lookup from that map. Lines starting with "#", empty lines, and lines without four
 * whitespace-separated fields are skipped.
 */
package org.renvivel.util.dbrc;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DbrcParserImpl implements DbrcParser
{

	static final Logger logger = Logger.getLogger(DbrcParserImpl.class);

	private Map<String, DBConfig> dbConfigurations;

	public DbrcParserImpl(String dbrcFile) throws IOException
	{
		parse(dbrcFile);
	}

	private void parse(String dbrcFile) throws IOException
	{
		// A repeated alias overwrites the earlier entry, so the last line for that alias wins.
		dbConfigurations = new HashMap<String, DBConfig>();
		// alias followed by three whitespace-separated configuration fields
		Pattern p = Pattern.compile("([^\\s]*)\\s+([^\\s]*)\\s+([^\\s]*)\\s+([^\\s]*)\\s*");
		@SuppressWarnings("unchecked")
		List<String> lines = FileUtils.readLines(new File(dbrcFile));
		for (String line : lines)
		{
			if (line.startsWith("#") || line.length() == 0)
			{
				continue;
			}
			Matcher m = p.matcher(line);
			// matches() needs the whole line to fit, so "prod host:5000 sa pw" yields alias "prod"
			// plus three fields.
			if (m.matches())
			{
				dbConfigurations.put(m.group(1), new DBConfig(m.group(2), m.group(3), m.group(4)));
			}
			else
			{
				logger.debug("Ignoring line in file [" + dbrcFile + "]: " + line);
			}
		}
	}

	@Override
	public DBConfig getDBConfig(String alias)
	{
		// An alias that is not in the file gives null.
		return dbConfigurations.get(alias);
	}

}
