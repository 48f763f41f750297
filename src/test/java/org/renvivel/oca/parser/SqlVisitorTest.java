package org.renvivel.oca.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.renvivel.oca.dal.DBMetaData;
import org.renvivel.oca.fits.OCAFile;

class SqlVisitorTest {

  private static final Map<String, String> MAPPING = Map.of("HIERARCH ESO DPR TYPE", "DPR_TYPE",
      "HIERARCH ESO INS MODE", "INS_MODE", "HIERARCH ESO DET BINX", "DET_BINX", "EXPTIME", "EXPTIME");

  private static OcaVisitorState visit(String rule) throws Exception {
    OcaVisitorState state = new OcaVisitorState();
    OCAFile exemplar = new OCAFile();
    exemplar.setCard("INS.MODE", "IMG");
    exemplar.setCard("EXPTIME", new BigDecimal("10.5"));
    state.setExemplar(exemplar);
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:sqlvisitor")) {
      for (String table : new String[] {"rawFiles", "calibFiles"}) {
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
    assertEquals("(DPR_TYPE = 'BIAS' or DPR_TYPE = 'DARK') and INS_MODE = 'IMG'"
        + " and DET_BINX = convert(INTEGER, null)", selects[0].getWhereClause().toString());
    assertEquals(2, selects[0].getMinRet());
    assertEquals(1, selects[1].getMinRet());
    assertEquals(true, selects[1].getAddToInput());
    assertEquals(" 1=1 ", selects[1].getWhereClause().toString());
    assertEquals(",\nCASE\n  WHEN EXPTIME BETWEEN 10.5 AND 20 THEN 1\n  ELSE 0\nEND AS _match_flag_1",
        selects[1].getColumnClause().toString());
  }

  @Test
  void unmappedKeywordFails() {
    OcaVisitorException e = assertThrows(OcaVisitorException.class, () -> visit(
        "action A { select file as b from rawFiles where OBS.NAME == \"x\"; recipe r; }"));
    assertEquals("Keyword HIERARCH ESO OBS NAME not found in metadata mapping", e.getMessage());
  }
}
