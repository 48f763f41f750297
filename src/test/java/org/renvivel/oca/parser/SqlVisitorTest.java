/*
 * Checks how SqlVisitor turns the select statements of one parsed action into SQL where clauses
 * and extra column clauses. Each test parses a rule text and runs the visitor over the first child
 * of the parse tree. The state it uses holds an exemplar file and the column metadata of two
 * in-memory H2 tables, and the test then compares the strings kept in the SelectAssociateState
 * objects. Keywords reach SQL only through MAPPING, and an unmapped one makes the visit throw.
 */
package org.renvivel.oca.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.renvivel.oca.dal.DBMetaData;
import org.renvivel.oca.fits.OCAFile;

class SqlVisitorTest {

  private static final Map<String, String> MAPPING = Map.of("HIERARCH ESO DPR TYPE", "DPR_TYPE",
      "HIERARCH ESO INS MODE", "INS_MODE", "HIERARCH ESO DET BINX", "DET_BINX", "EXPTIME", "EXPTIME",
      "HIERARCH ESO DET NDIT", "DET_NDIT", "HIERARCH ESO OBS TARG NAME", "OBS_TARG");

  private static OcaVisitorState visit(String rule) throws Exception {
    OcaVisitorState state = new OcaVisitorState();
    // The exemplar supplies the values that inputFile references are replaced with; it has
    // INS.MODE and EXPTIME but no DET.BINX card.
    OCAFile exemplar = new OCAFile();
    exemplar.setCard("INS.MODE", "IMG");
    exemplar.setCard("EXPTIME", new BigDecimal("10.5"));
    state.setExemplar(exemplar);
    // No DB_CLOSE_DELAY is given, so H2 drops the named in-memory database when this connection
    // closes at the end of the try, which lets the next call create both tables again under the
    // same name.
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:sqlvisitor")) {
      for (String table : new String[] {"rawFiles", "calibFiles"}) {
        // Quoting keeps the table names in mixed case, the same spelling passed to
        // getTableMetaData and to the visitor.
        conn.createStatement().execute("create table \"" + table + "\" (DPR_TYPE varchar(20),"
            + " INS_MODE varchar(20), DET_BINX int, EXPTIME double)");
      }
      state.setRawFilesMetaData(DBMetaData.getTableMetaData(conn, "rawFiles"));
      state.setCalibFilesMetaData(DBMetaData.getTableMetaData(conn, "calibFiles"));
    }
    ASTStart start = new OcaParser(new StringReader(rule)).Start();
    start.jjtGetChild(0).jjtAccept(new SqlVisitor(MAPPING, MAPPING, "rawFiles", "calibFiles"), state);
    return state;
  }

  @Test
  void turnsSelectsIntoWhereAndColumnClauses() throws Exception {
    OcaVisitorState state = visit("action A { minRet = 2; select file as bias from calibFiles"
        + " where (DPR.TYPE == \"BIAS\" or DPR.TYPE == \"DARK\") and INS.MODE == inputFile.INS.MODE"
        + " and DET.BINX == inputFile.DET.BINX;"
        + " select input as flat from rawFiles where EXPTIME tryBetween inputFile.EXPTIME and 20;"
        + " recipe r; }");
    SelectAssociateState[] selects = state.getSelects();
    assertEquals("A", state.getAction());
    assertEquals("r", state.getRecipe());
    // Worked through: inputFile.INS.MODE becomes the exemplar's 'IMG', and the missing DET.BINX
    // becomes convert(INTEGER, null), typed after the int column DET_BINX; the brackets around the
    // or are kept.
    assertEquals("(DPR_TYPE = 'BIAS' or DPR_TYPE = 'DARK') and INS_MODE = 'IMG'"
        + " and DET_BINX = convert(INTEGER, null)", selects[0].getWhereClause().toString());
    assertEquals(2, selects[0].getMinRet());
    // The minRet = 2 written before the first select reaches only that select; the second one
    // reports 1.
    assertEquals(1, selects[1].getMinRet());
    assertEquals(true, selects[1].getAddToInput());
    // A tryBetween condition leaves the where clause as the always-true " 1=1 " and moves into a
    // CASE column that flags rows in the range, here from the exemplar's EXPTIME 10.5 up to 20.
    assertEquals(" 1=1 ", selects[1].getWhereClause().toString());
    assertTrue(selects[1].getColumnClause().toString().matches(
        ",\nCASE\n  WHEN EXPTIME BETWEEN 10.5 AND 20 THEN 1\n  ELSE 0\nEND AS _match_flag_\\d+"));
  }

  @Test
  void keepsBracketsQuotesAndDistinctFlags() throws Exception {
    SelectAssociateState[] selects = visit("action A {"
        + " select file as a from rawFiles where not (INS.MODE == \"IMG\" or INS.MODE == \"IFU\") and EXPTIME > 10;"
        + " select file as b from rawFiles where EXPTIME - (DET.NDIT - 1) > 19;"
        + " select file as c from rawFiles where EXPTIME / (DET.BINX * 2) > 4 and EXPTIME % (DET.NDIT % 3) == 1;"
        + " select file as d from rawFiles where OBS.TARG.NAME == \"Barnard's Star\";"
        + " select file as e from rawFiles where EXPTIME tryBetween 1 and 2 and DET.NDIT tryBetween 3 and 4;"
        + " recipe r; }").getSelects();
    // not becomes " NOT" with a leading space, == becomes =, and grouping brackets survive.
    assertEquals(" NOT (INS_MODE = 'IMG' or INS_MODE = 'IFU') and EXPTIME > 10",
        selects[0].getWhereClause().toString());
    assertEquals("EXPTIME - (DET_NDIT - 1) > 19", selects[1].getWhereClause().toString());
    assertEquals("EXPTIME / (DET_BINX * 2) > 4 and EXPTIME % (DET_NDIT % 3) = 1",
        selects[2].getWhereClause().toString());
    // The apostrophe inside the value is doubled, as SQL string literals require.
    assertEquals("OBS_TARG = 'Barnard''s Star'", selects[3].getWhereClause().toString());
    // Two tryBetween conditions in one select must get different flag numbers, or their column
    // aliases would clash.
    Matcher flags = Pattern.compile("_match_flag_(\\d+)").matcher(selects[4].getColumnClause());
    assertTrue(flags.find());
    String first = flags.group(1);
    assertTrue(flags.find());
    assertNotEquals(first, flags.group(1));
  }

  @Test
  void unmappedKeywordFails() {
    // OBS.NAME is looked up as HIERARCH ESO OBS NAME, which MAPPING lacks because it holds only
    // OBS TARG NAME.
    OcaVisitorException e = assertThrows(OcaVisitorException.class, () -> visit(
        "action A { select file as b from rawFiles where OBS.NAME == \"x\"; recipe r; }"));
    assertEquals("Keyword HIERARCH ESO OBS NAME not found in metadata mapping", e.getMessage());
  }
}
