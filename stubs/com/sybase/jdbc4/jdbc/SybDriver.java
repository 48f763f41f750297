/*
 * Stand-in for the Sybase jConnect JDBC 4 driver (com.sybase.jdbc4.jdbc.SybDriver), which no
 * package registry reachable here serves, talking to a Sybase server that cannot be had here.
 * It accepts the jConnect URL jdbc:sybase:Tds:HOST:PORT/DB and hands the connection on to an H2
 * TCP server at that host and port, as jdbc:h2:tcp://HOST:PORT/mem:DB, so the statements the
 * callers send run for real on H2. Start the H2 server with
 * org.h2.tools.Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start().
 */
package com.sybase.jdbc4.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SybDriver implements Driver {

  private static final Pattern URL = Pattern.compile("jdbc:sybase:Tds:([^:/]+):(\\d+)/(.+)");

  static {
    try {
      DriverManager.registerDriver(new SybDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    Matcher m = URL.matcher(url);
    if (!m.matches()) {
      return null;
    }
    String h2Url = "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/mem:" + m.group(3);
    return new org.h2.Driver().connect(h2Url, info);
  }

  @Override
  public boolean acceptsURL(String url) {
    return URL.matcher(url).matches();
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 7;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
