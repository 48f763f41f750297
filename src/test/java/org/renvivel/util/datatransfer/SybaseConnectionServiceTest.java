/*
 * Checks SybaseConnectionService against an H2 TCP server started on a free port. The first test
 * connects with an explicit host:port/db string, user and password. It creates a table, inserts a
 * row and queries it, then reads the row back through a direct H2 connection to the same in-memory
 * database. The second test resolves the connection from an alias in a .dbrc file placed under a
 * temporary user.home.
 */
package org.renvivel.util.datatransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SybaseConnectionServiceTest {

  @Test
  void runsStatementsThroughSybaseUrl() throws Exception {
    // Port 0 lets H2 pick a free port, which the next line reads back; -ifNotExists lets remote
    // clients create the database on first connect.
    Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
    String hostPort = "localhost:" + server.getPort();
    // this connection keeps the in-memory database alive and reads it back
    try (Connection check = DriverManager.getConnection(
        "jdbc:h2:tcp://" + hostPort + "/mem:qcdb", "ops", "secret")) {
      SybaseConnectionService service = new SybaseConnectionService(hostPort + "/qcdb", "ops", "secret");
      assertTrue(service.executeQuery("create table qc1 (dp_id varchar(40), median float)"));
      assertTrue(service.executeQuery("insert into qc1 values ('FORS.2020-01-01T00:00:00.000', 12.5)"));
      // A one-element array serves as an out parameter: executeQuery stores the result set in slot
      // 0.
      ResultSet[] rs = new ResultSet[1];
      assertTrue(service.executeQuery("select dp_id, median from qc1", rs));
      assertTrue(rs[0].next());
      assertEquals("FORS.2020-01-01T00:00:00.000", rs[0].getString(1));
      assertEquals(12.5, rs[0].getDouble(2));
      ResultSet back = check.createStatement().executeQuery("select dp_id, median from qc1");
      assertTrue(back.next());
      assertEquals("FORS.2020-01-01T00:00:00.000", back.getString(1));
      assertEquals(12.5, back.getDouble(2));
      assertFalse(back.next());
      // Failures are expected as a false return, not an exception: here a misspelt keyword, and on
      // the next line a missing table.
      assertFalse(service.executeQuery("selec * from qc1"));
      assertFalse(service.executeQuery("select * from no_such_table"));
    } finally {
      server.stop();
    }
  }

  @Test
  void connectsByDbrcAlias(@TempDir Path home) throws Exception {
    Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
    Files.writeString(home.resolve(".dbrc"),
        "qc localhost:" + server.getPort() + "/aliasdb ops secret\n");
    String userHome = System.getProperty("user.home");
    // This changes a JVM-wide property so that the service reads the temporary .dbrc; the finally
    // block restores it.
    System.setProperty("user.home", home.toString());
    try (Connection keep = DriverManager.getConnection(
        "jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:aliasdb", "ops", "secret")) {
      ResultSet[] rs = new ResultSet[1];
      assertTrue(new SybaseConnectionService("qc").executeQuery("select 1 + 1", rs));
      assertTrue(rs[0].next());
      assertEquals(2, rs[0].getInt(1));
      // The alias is absent from .dbrc, so construction fails and the exception message names the
      // alias.
      Exception e = assertThrows(Exception.class, () -> new SybaseConnectionService("archive"));
      assertTrue(e.getMessage().contains("archive"));
    } finally {
      System.setProperty("user.home", userHome);
      server.stop();
    }
  }
}
