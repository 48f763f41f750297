/*
 * Checks that DbrcParserImpl reads alias, server, user and password fields from each line of a
 * .dbrc file, and returns null for any alias it did not register.
 */
package org.renvivel.util.dbrc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbrcParserImplTest {

  @Test
  void readsAliasesSkippingCommentsAndMalformedLines(@TempDir Path dir) throws Exception {
    Path dbrc = dir.resolve(".dbrc");
    // The file covers comment lines, a commented-out entry, blank lines, a line with only two
    // fields and a repeated alias.
    Files.writeString(dbrc, String.join("\n",
        "# alias server user password",
        "#qc localhost:1/x nobody none",
        "",
        "qc localhost:4100/qcdb ops secret",
        "broken onlyserver",
        "arch arch.host:5000/asm reader pw1",
        "arch arch.host:5000/asm reader pw2",
        ""));
    DbrcParser parser = new DbrcParserImpl(dbrc.toString());
    DBConfig qc = parser.getDBConfig("qc");
    assertEquals("localhost:4100/qcdb", qc.getServer());
    assertEquals("ops", qc.getUser());
    assertEquals("secret", qc.getPassword());
    // For a repeated alias the later line wins.
    assertEquals("pw2", parser.getDBConfig("arch").getPassword());
    assertNull(parser.getDBConfig("broken"));
    assertNull(parser.getDBConfig("#qc"));
    assertNull(parser.getDBConfig("unknown"));
  }
}
