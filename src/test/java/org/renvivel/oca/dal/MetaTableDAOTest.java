/*
 * Checks that MetaTableDAO.loadAll builds MetaTable objects from an H2 meta_tables table and from
 * the meta_columns rows that name those tables, whatever order the rows come in. A proxy
 * connection records every PreparedStatement it hands out, so the test can require a single query
 * per load that is closed afterwards.
 */
package org.renvivel.oca.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetaTableDAOTest {

  @Test
  void loadAllGroupsColumnsByTable() throws Exception {
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:metatables")) {
      Statement st = conn.createStatement();
      st.execute("create table meta_tables (instrume varchar(20), name varchar(30))");
      st.execute("create table meta_columns (tname varchar(30), name varchar(30),"
          + " type varchar(20), length int, keyword varchar(40))");
      st.execute("insert into meta_tables values ('FORS2', 'fors_raw'), ('UVES', 'uves_raw')");
      // one table's rows interleaved with another's
      st.execute("insert into meta_columns values"
          + " ('fors_raw', 'det_binx', 'int', 4, 'DET.BINX'),"
          + " ('uves_raw', 'exptime', 'float', 8, 'EXPTIME'),"
          + " ('fors_raw', 'ins_mode', 'varchar', 20, 'INS.MODE')");
      List<PreparedStatement> prepared = new ArrayList<>();
      // Forwards every call to the real connection and keeps any PreparedStatement it returns.
      Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            Object result = method.invoke(conn, args);
            if (result instanceof PreparedStatement) {
              prepared.add((PreparedStatement) result);
            }
            return result;
          });
      MetaTable[] tables = new MetaTableDAO().loadAll(watched);
      assertEquals(1, prepared.size());
      assertTrue(prepared.get(0).isClosed());
      assertEquals(2, tables.length);
      // The order of loadAll's result is not asserted, so both tables are picked out by name; the
      // same goes for the columns below.
      MetaTable fors = tables[0].getName().equals("fors_raw") ? tables[0] : tables[1];
      MetaTable uves = tables[0] == fors ? tables[1] : tables[0];
      assertEquals("FORS2", fors.getInstrume());
      assertEquals(2, fors.getMetaColumns().length);
      MetaColumn binx = fors.getMetaColumns()[0].getName().equals("det_binx")
          ? fors.getMetaColumns()[0] : fors.getMetaColumns()[1];
      assertEquals("int", binx.getType());
      // Type, length and keyword come straight from the det_binx row of meta_columns.
      assertEquals(4, binx.getLength());
      assertEquals("DET.BINX", binx.getKeyword());
      assertEquals("UVES", uves.getInstrume());
      assertEquals("EXPTIME", uves.getMetaColumns()[0].getKeyword());
      // no columns: no tables
      st.execute("delete from meta_columns");
      // meta_tables still holds both rows at this point, so a table row with no column rows
      // produces no MetaTable.
      assertEquals(0, new MetaTableDAO().loadAll(conn).length);
    }
  }
}
