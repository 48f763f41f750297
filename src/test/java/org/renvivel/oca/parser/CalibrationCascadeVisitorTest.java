/*
 * Runs CalibrationCascadeVisitor over parsed rule texts and checks what it collects into the four
 * collections it is given: product names, association aliases, per-action mappings, and RuleValues
 * keyed by the RAW.TYPE that a classification rule assigns. The first test also feeds association
 * mappings to MasterCalib.mapToMasterCalib to check the derived text fields. The second test
 * checks ranges, negations and which action each RAW.TYPE ends up with.
 */
package org.renvivel.oca.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.renvivel.oca.util.Parity;
import org.renvivel.oca.util.calibmap.MasterCalib;
import org.renvivel.oca.util.calibmap.RuleValues;

class CalibrationCascadeVisitorTest {

  @Test
  void extractsTheCalibrationCascade() throws Exception {
    String rules = String.join("\n",
      "if DPR.TYPE == \"BIAS\" then { RAW.TYPE = \"BIAS\"; DO.CLASS = \"BIAS\"; }",
      "if DPR.TYPE == \"FLAT\" then { RAW.TYPE = \"FLAT\"; DO.CLASS = \"FLAT\"; }",
      "if DPR.TYPE == \"LAMP\" then { RAW.TYPE = \"FLAT\"; DO.CLASS = \"LAMP\"; }",
      "select execute(make_flat) from inputFiles where RAW.TYPE == \"FLAT\";",
      "action make_flat {",
      "  minRet = 2; maxRet = 4; parity = even;",
      "  select file as BIAS_MASSOC from calibFiles where PRO.CATG == \"MASTER_BIAS\"",
      "    and MJD-OBS between inputFile.MJD-OBS - 1.5 and inputFile.MJD-OBS + 1.5",
      "    and MJD-OBS tryBetween inputFile.MJD-OBS - 0.5 and inputFile.MJD-OBS + 0.5;",
      "  select file as DARK from calibFiles where PRO.CATG == \"DARK\" and EXPTIME > 1;",
      "  recipe flat_recipe;",
      "  product MASTER_FLAT { PRO.CATG = \"MASTER_FLAT\"; }",
      "}");
    ASTStart start = RulesParserTest.parse(rules);
    Set<String> products = new HashSet<>();
    Set<String> associations = new HashSet<>();
    Map<String, Map<String, Object>> ruleMappings = new HashMap<>();
    Map<String, RuleValues> ruleValues = new HashMap<>();
    // The results are read back from the four collections passed to the constructor.
    start.jjtAccept(new CalibrationCascadeVisitor(products, associations, ruleMappings, ruleValues), null);

    RuleValues flat = ruleValues.get("FLAT");
    // The FLAT and LAMP rules both assign RAW.TYPE FLAT, so their DO.CLASS values are joined with
    // commas and their conditions with OR, in rule order.
    assertEquals("FLAT,LAMP", flat.getDoClass());
    assertEquals("[[DPR.TYPE==FLAT]] OR [[DPR.TYPE==LAMP]]", flat.getIfRuleDef());
    // The action comes from the select execute whose where clause tests RAW.TYPE == FLAT.
    assertEquals("make_flat", flat.getActionName());
    assertEquals("BIAS", ruleValues.get("BIAS").getDoClass());
    assertEquals(Set.of("MASTER_FLAT"), products);
    // Aliases are collected with their _MASSOC suffix, while the action mapping below keys the
    // same association by the bare name BIAS and records the suffix as a true _MASSOC flag.
    assertEquals(Set.of("BIAS_MASSOC", "DARK"), associations);

    Map<String, Object> action = ruleMappings.get("make_flat");
    // Inside an action's mapping, the recipe and the product are keyed by name, with a marker
    // string as the value.
    assertEquals("Recipe", action.get("flat_recipe"));
    assertEquals("Product", action.get("MASTER_FLAT"));
    @SuppressWarnings("unchecked")
    Map<String, Object> bias = (Map<String, Object>) action.get("BIAS");
    assertEquals(true, bias.get("_MASSOC"));
    // minRet, maxRet and parity set on the action appear in the BIAS mapping, while DARK carries a
    // minRet of 1.
    assertEquals(2, bias.get("minRet"));
    assertEquals(4, bias.get("maxRet"));
    assertEquals(Parity.EVEN, bias.get("parity"));
    // Range bounds are kept as signed offsets from inputFile.MJD-OBS: between gives -1.5 and +1.5,
    // and tryBetween gives -0.5 and +0.5.
    assertEquals("-1.5", bias.get("betweenFrom"));
    assertEquals("+0.5", bias.get("tryBetweenTo"));
    @SuppressWarnings("unchecked")
    Map<String, Object> dark = (Map<String, Object>) action.get("DARK");
    assertEquals(false, dark.get("_MASSOC"));
    assertEquals(1, dark.get("minRet"));
    // The condition text drops the spaces around comparison operators but keeps the ones around
    // and.
    assertEquals("PRO.CATG==DARK and EXPTIME>1", dark.get("ruleDef"));

    MasterCalib mc = MasterCalib.mapToMasterCalib(bias, "FLAT", flat.getDoClass(), false);
    // With minRet 2 and maxRet 4 the entry shows M and 2,4, and its time validity is built from
    // the tryBetween offsets; DARK has no range and gets T.
    assertEquals("M ", mc.getMultiple());
    assertEquals(" MASSOC", mc.getMassoc());
    assertEquals("2,4", mc.getMinMaxRet());
    assertEquals("||-0.5/+0.5", mc.getTimeValidity().replace(" ", ""));
    assertEquals("T", MasterCalib.mapToMasterCalib(dark, "FLAT", "FLAT", false).getTimeValidity());
  }

  @Test
  void keepsRangesNegationsAndTheActionOfEachStatement() throws Exception {
    String rules = String.join("\n",
      "if DPR.TYPE == \"FLAT\" then { RAW.TYPE = \"FLAT\"; }",
      "if MJD-OBS between 100 and 200 then { RAW.TYPE = \"OLD\"; }",
      "select execute(make_flat) from inputFiles where RAW.TYPE == \"FLAT\";",
      "select execute(other) from inputFiles where EXPTIME > 1;",
      "action make_flat {",
      "  select file as BIAS from calibFiles where MJD-OBS between inputFile.MJD-OBS - 2 and inputFile.MJD-OBS + 2",
      "    and PRO.CATG == \"MASTER_BIAS\";",
      "  select file as DARK from calibFiles where not PRO.CATG == \"DARK\";",
      "}");
    Map<String, Map<String, Object>> ruleMappings = new HashMap<>();
    Map<String, RuleValues> ruleValues = new HashMap<>();
    RulesParserTest.parse(rules).jjtAccept(
      new CalibrationCascadeVisitor(new HashSet<>(), new HashSet<>(), ruleMappings, ruleValues), null);

    // The other select execute tests EXPTIME rather than RAW.TYPE, so it leaves the action
    // recorded for FLAT unchanged.
    assertEquals("make_flat", ruleValues.get("FLAT").getActionName());
    // A between condition keeps its spaced form in the rule definition.
    assertEquals("MJD-OBS between 100 and 200", ruleValues.get("OLD").getIfRuleDef());
    @SuppressWarnings("unchecked")
    Map<String, Object> bias = (Map<String, Object>) ruleMappings.get("make_flat").get("BIAS");
    assertEquals("-2", bias.get("betweenFrom"));
    assertEquals("+2", bias.get("betweenTo"));
    // The translated match rule gains a RAW.TYPE==BIAS term for the raw type that is passed in.
    String translated = MasterCalib.mapToMasterCalib(bias, "BIAS", "BIAS", false).getTranslatedMatchRule();
    assertTrue(translated.endsWith(" and RAW.TYPE==BIAS"), translated);
    @SuppressWarnings("unchecked")
    Map<String, Object> dark = (Map<String, Object>) ruleMappings.get("make_flat").get("DARK");
    // not wraps the condition as !( ).
    assertEquals("!(PRO.CATG==DARK)", dark.get("ruleDef"));
  }
}
