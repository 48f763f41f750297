/*
 * Checks the rule-file grammar and its validator. parse runs the parser's Start production on a
 * string, and validate runs ValidationVisitor over the resulting tree. The tests check the typed
 * nodes and lists the parser builds, operator precedence and literal forms, that the lexer's
 * literal table agrees with the token names, and that faulty rules are refused along with their
 * position.
 */
package org.renvivel.oca.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.renvivel.oca.util.AggregatedBy;

class RulesParserTest {

  /**
   * Covers each statement form once, with both comment styles: a classification rule, a select
   * execute with grouping and one with clustering, and two actions with settings, associations,
   * preferences, alternatives, priority, recipe and product.
   */
  static final String RULES = String.join("\n",
    "// every statement form",
    "if DPR.CATG == \"CALIB\" and DPR.TYPE like \"BIAS%\" then { RAW.TYPE = \"BIAS\"; DO.CLASS = \"BIAS\"; }",
    "/* organisation */",
    "select execute(mbias) minRet = 3 parity = odd from inputFiles where RAW.TYPE == \"BIAS\"",
    "  group by INS.MODE, DET.BINX as BIAS_GRP, EXT1;",
    "select execute(sci) from calibFiles where 1:EXPTIME > 0 cluster by MJD-OBS(0.5);",
    "action mbias {",
    "  minRet = 1; maxRet = 3; parity = odd;",
    "  select file as bias from calibFiles where PRO.CATG == \"MASTER_BIAS\" and INS.MODE == inputFile.INS.MODE",
    "    closest by minOf(TEMP);",
    "  select input as extra from rawFiles where RAW.TYPE == \"BIAS\" closest by SKY.POSITION;",
    "  preferences(bias, extra);",
    "  priority = 7;",
    "  recipe my_recipe(\"--a=1\", \"b\");",
    "  product master { PRO.CATG = \"MASTER_BIAS\"; PRO.EXT = \"mb.fits\"; }",
    "}",
    "action sci { select file as flat from calibFiles where PRO.CATG == \"FLAT\"; alternatives(flat); recipe sci_rec; }");

  static ASTStart parse(String rules) throws ParseException {
    return new OcaParser(new StringReader(rules)).Start();
  }

  static void validate(ASTStart start) throws OcaVisitorException {
    start.jjtAccept(new ValidationVisitor(), new HashMap<String, Object>());
  }

  @Test
  void parsesAndValidatesEveryStatementForm() throws Exception {
    ASTStart start = parse(RULES);
    validate(start);

    assertEquals(1, start.getClassificationRules().size());
    // The corpus comes back sorted and holds the meta keywords assigned in then clauses; the
    // requested list below is sorted as strings too, so 1:EXPTIME with its HDU prefix comes first.
    assertEquals(Arrays.asList("DO.CLASS", "RAW.TYPE"), List.copyOf(start.getMetaKeywordCorpus()));
    // file keywords only: the meta keyword RAW.TYPE and SKY.POSITION are not requested
    assertEquals(Arrays.asList("1:EXPTIME", "DET.BINX", "DPR.CATG", "DPR.TYPE", "INS.MODE", "MJD-OBS", "PRO.CATG", "TEMP"),
      Arrays.asList(start.getRequestedData()));

    ASTSelectExecuteStatement bias = start.getOrganisationRules().get(0);
    assertEquals("mbias", bias.action);
    assertEquals("inputFiles", bias.dataSource);
    // group by keeps its keywords in the written order, and as BIAS_GRP, EXT1 fills in the group
    // event and its extension.
    assertArrayEquals(new String[] { "INS.MODE", "DET.BINX" }, bias.matchKeywords);
    assertEquals("BIAS_GRP", bias.groupEvent);
    assertEquals("EXT1", bias.groupEventExt);
    // Child 3 of this statement holds the where condition.
    assertTrue(bias.jjtGetChild(3) instanceof ASTEquals);
    ASTSelectExecuteStatement sci = start.getOrganisationRules().get(1);
    assertEquals("calibFiles", sci.dataSource);
    assertEquals("MJD-OBS", sci.getClusterByKeyword());
    // cluster by MJD-OBS(0.5) gives the keyword and a BigDecimal threshold.
    assertEquals(new BigDecimal("0.5"), sci.getThreshold());

    ASTActionRule action = start.getAssociationRules().get("mbias");
    // Children follow the written order: the three settings at 0 to 2, the two selects at 3 and 4,
    // then preferences, priority, recipe and product at 5 to 8.
    assertEquals(9, action.jjtGetNumChildren());
    ASTSelectAssociateStatement select = (ASTSelectAssociateStatement) action.jjtGetChild(3);
    assertEquals("bias", select.alias);
    // select file leaves addToInput false and select input sets it; closest by minOf(TEMP) gives
    // the order keyword together with its aggregation.
    assertFalse(select.addToInput);
    assertEquals("TEMP", select.orderByKeyword);
    assertEquals(AggregatedBy.MIN_OF, select.aggregatedBy);
    ASTSelectAssociateStatement input = (ASTSelectAssociateStatement) action.jjtGetChild(4);
    assertTrue(input.addToInput);
    assertEquals("rawFiles", input.dataSource);
    assertEquals("SKY.POSITION", input.orderByKeyword);
    ASTRecipe recipe = (ASTRecipe) action.jjtGetChild(7);
    assertEquals("my_recipe", recipe.name);
    assertEquals(Arrays.asList("--a=1", "b"), recipe.params);
    assertEquals(7, ((ASTPriority) action.jjtGetChild(6)).priority);
    assertEquals("master", ((ASTProduct) action.jjtGetChild(8)).name);
  }

  @Test
  void literalsAndPrecedence() throws Exception {
    // or binds loosest and and groups from the left, so the tree is A == 0x1F or ((B == 017 and C
    // == -2) and D == ...), with * nested inside +.
    ASTStart start = parse("if A == 0x1F or B == 017 and C == -2 and D == -1.5e1 + 2 * 3 then { X = 1; }");
    Node or = start.getClassificationRules().get(0).jjtGetChild(0);
    assertTrue(or instanceof ASTLogicalOr);
    // 0x1F reads as hex 31, and below, 017 reads as octal 15.
    assertEquals("31", ((ASTIntConst) or.jjtGetChild(0).jjtGetChild(1)).value.toString());
    Node and = or.jjtGetChild(1);
    assertTrue(and instanceof ASTLogicalAnd);
    Node sum = and.jjtGetChild(1).jjtGetChild(1);
    assertTrue(sum instanceof ASTAddition);
    // BigDecimal.equals also compares scale, so -1.5e1 is brought to scale 0 before it is compared
    // with -15.
    assertEquals(new BigDecimal("-15"), ((ASTFloatConst) sum.jjtGetChild(0)).value.stripTrailingZeros().setScale(0));
    assertTrue(sum.jjtGetChild(1) instanceof ASTMultiplication);
    Node left = and.jjtGetChild(0);
    assertEquals("15", ((ASTIntConst) left.jjtGetChild(0).jjtGetChild(1)).value.toString());
    assertEquals("-2", ((ASTIntConst) left.jjtGetChild(1).jjtGetChild(1)).value.toString());
  }

  @Test
  void tokenImagesAgreeWithTheGeneratedLexer() {
    String[] literals = OcaParserTokenManager.jjstrLiteralImages;
    // Both tables are indexed by token kind, so they must have the same length.
    assertEquals(OcaParserConstants.tokenImage.length, literals.length);
    // Index 0 is skipped, and so are kinds with no fixed literal image.
    for (int i = 1; i < literals.length; i++) {
      if (literals[i] != null && !literals[i].isEmpty()) {
        String image = OcaParserConstants.tokenImage[i];
        // tokenImage holds each literal quoted and escaped, so the quotes are cut off and the four
        // escapes turned back into characters before comparing.
        assertEquals(image.substring(1, image.length() - 1).replace("\\t", "\t").replace("\\n", "\n")
          .replace("\\r", "\r").replace("\\f", "\f"), literals[i], "token " + i);
      }
    }
  }

  @Test
  void refusesFaultyRules() throws Exception {
    ParseException syntax = assertThrows(ParseException.class,
      () -> parse("if A == 1 then { X = 1; }\nselect execute(a) from nowhere where A == 1;"));
    // select execute(a) from takes 23 characters, so column 24 is where nowhere stands in place of
    // a known data source.
    assertTrue(syntax.getMessage().contains("line 2, column 24"), syntax.getMessage());

    // Each case parses but must fail validation with a message containing the given text; the
    // texts are matched as substrings, so they must follow the validator's wording exactly.
    String[][] cases = {
      { "select execute(missing) from inputFiles where A == 1; action other { recipe r; }",
        "Attempt to execute non-existant action: " },
      { "select execute(a) from inputFiles where A == 1;"
        + " action a { select file as x from calibFiles where B == 1; select file as x from calibFiles where C == 1; }",
        "Alias duplication is not allowed. Duplicated aliases: [x]" },
      { "select execute(a) from inputFiles where A == 1; action a { select file as x from calibFiles where B == 1;"
        + " select file as y from calibFiles where B == 2; alternatives(x, y); preferences(y); }",
        "Alias duplication between alternatives and preferences is not allowed. Duplicated aliases: [y]" },
      { "select execute(a) from inputFiles where A == 1; action a { alternatives(z); }",
        "Attempt to refer to non-existant alias: z" },
      { "select execute(a) from inputFiles where A == 1; action a { minRet = 2; parity = odd;"
        + " select file as x from calibFiles where B == 1; }",
        "ODD parity set for minRet: 2" },
      { "select execute(a) from inputFiles where A == 1; action a { minRet = 3; maxRet = 2;"
        + " select file as x from calibFiles where B == 1; }",
        "maxRet: 2 must not be bigger than minRet: 3" },
      { "select execute(a) from inputFiles where A == 1 cluster by MJD-OBS(0); action a { recipe r; }",
        "threshold for cluster-by must be positive" },
      { "select execute(a) from inputFiles where A == 1; action a { select file as x from calibFiles where B == 1"
        + " closest by avgOf(SKY.POSITION); }",
        "Aggregation keywords [minOf, maxOf, avgOf] are not allowed" },
    };
    for (String[] c : cases) {
      ASTStart start = parse(c[0]);
      OcaVisitorException e = assertThrows(OcaVisitorException.class, () -> validate(start), c[1]);
      assertTrue(String.valueOf(e.getMessage()).contains(c[1]), e.getMessage());
      assertTrue(e.getMessage().contains("Rule file (Line 1, Column ") || c[1].startsWith("threshold"), e.getMessage());
    }
  }
}
