/*
 * Checks how rule expressions evaluate against a single OCAFile whose cards cover each value type:
 * integer, decimal, string, boolean, undefined, plus a dotted keyword. classify runs every parsed
 * classification rule against the file, and each rule that holds sets its meta keyword to 1, which
 * the first test reads back through getMetaCards. The other tests drive one condition node
 * directly through an OCAState and check that type mismatches fail with the rule's position.
 */
package org.renvivel.oca.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.oca.util.MatchType;

class ExpressionTest {

  static OCAFile file() {
    Hashtable<String, Object> cards = new Hashtable<>();
    cards.put("FILENAME", "a.fits");
    cards.put("INT", new BigInteger("5"));
    cards.put("DEC", new BigDecimal("2.5"));
    cards.put("STR", "BIAS_FRAME");
    cards.put("FLAG", Boolean.TRUE);
    cards.put("NONE", new UndefinedFITSValue());
    cards.put("DET.CHIP", "CCD-1");
    return new OCAFile(cards);
  }

  static Object metaValue(OCAFile file, String key) {
    Object value = file.getMetaCards().get(key);
    // Turning the undefined marker into a plain string lets the assertions compare it with a
    // literal.
    return value instanceof UndefinedFITSValue ? "UNDEFINED" : value;
  }

  @Test
  void classifyEvaluatesEveryOperatorFamily() throws Exception {
    // Each line is one rule that sets its keyword only if every clause holds: an undefined value
    // fails <, > and == in both directions, like treats % and _ as wildcards over the whole
    // string, regexp must match the whole string, and a keyword missing from the file counts as
    // undefined.
    String rules = String.join("\n",
      "if INT > DEC and DEC < 3 and INT >= 5.0 and INT <= 5 and DEC != 2 and STR < \"C\" and \"A\" >= \"A\" then { CMP = 1; }",
      "if not (NONE < 1) and not (NONE > 1) and not (NONE == 1) and NONE ?= 1 and not NONE then { UNDEF = 1; }",
      "if STR like \"BIAS%\" and STR like \"BIAS_FRAM_\" and not (STR like \"BIAS\") and not (NONE like \"%\") then { LIKE = 1; }",
      "if STR regexp \"B.*E\" and not (STR regexp \"B\") then { RE = 1; }",
      "if INT is integer and DEC is float and STR is string and FLAG is boolean and NONE is undefined",
      "   and not (INT is float) and MISSING is undefined then { IS = 1; }",
      "if DEC between 2 and 3 and not (INT between 5 and 6) and INT tryBetween 10 and 20 then { RANGE = 1; }",
      "if INT + 1 == 6 and INT - DEC == 2.5 and INT * 2 == 10 and INT % 2 == 1 and DEC * 2 == 5 then { ARITH = 1; }",
      "if FLAG or 1 / 0 == 1 then { OR = 1; }",
      "if STR == \"OTHER\" and 1 / 0 == 1 then { AND = 1; }",
      "if *:DET.CHIP == \"CCD-1\" and 0:DET.CHIP == \"CCD-1\" and -3 < 0 and 0x10 == 16 and 010 == 8 then { PREFIX = 1; }",
      "if CMP == 1 then { CHAINED = 2; }");
    ASTStart start = RulesParserTest.parse(rules);
    OCAFile file = file();
    start.classify(new OCAFile[] { file });

    // The OR rule holds only because the true FLAG ends evaluation before 1 / 0 is reached; 0x10
    // and 010 read as hex 16 and octal 8, and tryBetween holds for 5 even though 5 lies outside 10
    // to 20.
    for (String key : new String[] { "CMP", "UNDEF", "LIKE", "RE", "IS", "RANGE", "ARITH", "OR", "PREFIX" }) {
      assertEquals(BigInteger.ONE, metaValue(file, key), key);
    }
    // false conditions leave their keywords UNDEFINED, and the right side of a false "and" is never run
    assertEquals("UNDEFINED", metaValue(file, "AND"));
    // a meta keyword defined by an earlier rule is read by the later ones
    assertEquals(new BigInteger("2"), metaValue(file, "CHAINED"));
  }

  @Test
  void tryBetweenAlwaysHoldsAndRecordsItsMatchType() throws Exception {
    ASTStart start = RulesParserTest.parse("if INT tryBetween 4 and 6 then { X = 1; }\nif INT tryBetween 6 and 7 then { X = 1; }");
    for (int i = 0; i < 2; i++) {
      OCAState state = new OCAState();
      // Only the symbol table is filled in; child 0 of a rule is its condition, and evaluating it
      // leaves the result on top of the stack.
      state.symtab = file().getCards();
      start.getClassificationRules().get(i).jjtGetChild(0).interpret(state);
      assertEquals(Boolean.TRUE, state.stack[state.top]);
      // 5 lies within 4 to 6, giving CALIB_PLAN, and outside 6 to 7, giving EXTENDED, yet both
      // conditions are true.
      assertEquals(i == 0 ? MatchType.CALIB_PLAN : MatchType.EXTENDED, state.matchType);
    }
  }

  @Test
  void typeMismatchesAreRefusedWithTheirRulePosition() throws Exception {
    String[] rules = {
      "if DEC > 1 then { X = 1; }\nif STR < 3 then { X = 2; }",
      "if DEC > 1 then { X = 1; }\nif FLAG like \"T%\" then { X = 2; }",
      "if DEC > 1 then { X = 1; }\nif STR and FLAG then { X = 2; }",
    };
    for (String text : rules) {
      ASTStart start = RulesParserTest.parse(text);
      InterpretationException e = assertThrows(InterpretationException.class, () -> start.classify(new OCAFile[] { file() }));
      // The position text may be on the exception itself or on its cause.
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      assertTrue(cause.getMessage().startsWith("Rule file (Line 2, Column "), cause.getMessage());
    }
  }
}
