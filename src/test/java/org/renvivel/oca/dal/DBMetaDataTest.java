/*
 * Checks the JDBC metadata helpers against a named in-memory H2 database. getTableMetaData reads a
 * table's columns, getColumnMetaData looks one up in that result, and getNullValueForColumn turns
 * the column's SQL type into a typed null expression. A second test wraps the connection and its
 * DatabaseMetaData in dynamic proxies that record every ResultSet the helper opens, and it
 * requires each one to be closed, both when the table is found and when it is not.
 */
package org.renvivel.oca.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DBMetaDataTest {

  @Test
  void readsColumnsOfRealTableAndGivesTypedNull() throws Exception {
    // Each test uses its own in-memory database name, so the two create-table statements never
    // meet the same schema.
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:dbmeta")) {
      conn.createStatement().execute("create table raw_files (dpr_type varchar(20), det_binx int)");
      // H2 stores unquoted names in upper case, so the lookup must ask for RAW_FILES; column
      // lookups are case-sensitive, as the lower-case miss below shows.
      TableMetaData meta = DBMetaData.getTableMetaData(conn, "RAW_FILES");
      assertEquals("RAW_FILES", meta.name);
      assertEquals(2, meta.columns.length);
      ColumnMetaData binx = DBMetaData.getColumnMetaData(meta, "DET_BINX");
      assertEquals(Types.INTEGER, binx.type);
      assertEquals("INTEGER", binx.typeName);
      assertEquals(Types.VARCHAR, DBMetaData.getColumnMetaData(meta, "DPR_TYPE").type);
      assertEquals("convert(INTEGER, null)", DBMetaData.getNullValueForColumn(meta, "DET_BINX"));
      // an unknown column or table: the plain literal
      assertNull(DBMetaData.getColumnMetaData(meta, "det_binx"));
      assertEquals("null", DBMetaData.getNullValueForColumn(meta, "NO_SUCH"));
      assertNull(DBMetaData.getTableMetaData(conn, "NO_SUCH_TABLE"));
    }
  }

  @Test
  void closesTheColumnsResultSet() throws Exception {
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:dbmetaclose")) {
      conn.createStatement().execute("create table raw_files (dpr_type varchar(20))");
      List<ResultSet> opened = new ArrayList<>();
      DatabaseMetaData dbmd = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> {
            // Forwards each call to a freshly fetched real metadata object and keeps any ResultSet
            // it returns for the isClosed check at the end.
            Object result = method.invoke(conn.getMetaData(), args);
            if (result instanceof ResultSet) {
              opened.add((ResultSet) result);
            }
            return result;
          });
      Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {Connection.class}, (proxy, method, args) ->
              method.getName().equals("getMetaData") ? dbmd : method.invoke(conn, args));
      assertEquals(1, DBMetaData.getTableMetaData(watched, "RAW_FILES").columns.length);
      assertNull(DBMetaData.getTableMetaData(watched, "NO_SUCH_TABLE"));
      // Two lookups, one found and one not, each open exactly one columns ResultSet.
      assertEquals(2, opened.size());
      assertTrue(opened.get(0).isClosed() && opened.get(1).isClosed());
    }
  }
}
