/*
 * Runs on files built in memory the three steps that a parsed rules file offers. classify writes
 * meta keywords onto each file, organize gathers the selected input files into AssociationBlocks
 * by group and cluster, and associate adds calibration files, extra raw inputs, recipe and
 * products to those blocks. The tests call them in that order, because organize's selects test
 * keywords such as RAW.TYPE that only classify sets, and associate works on the blocks organize
 * returns. Tests that set the index or assoc system property clear it in a finally block, so later
 * tests run without it.
 */
package org.renvivel.oca.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Classification, organisation and association of files as the rules of a parsed rules file
 * direct them.
 */
class StepsTest {

  private static ASTStart parse(String rules) throws Exception {
    return new OcaParser(new StringReader(rules)).Start();
  }

  /** A file as OCAFileFactory makes it: FILENAME, DP.ID, COMPLETE and VIRTUAL, plus the cards. */
  private static OCAFile file(String name, Object... keysAndValues) {
    // Hashtable rejects null keys and values, so every card passed in must be non-null.
    Hashtable<String, Object> cards = new Hashtable<>();
    // FILENAME gets a /data/ prefix and a .fits suffix, and names strips the prefix again, so a
    // file made as "b1" is reported as "b1.fits".
    cards.put("FILENAME", "/data/" + name + ".fits");
    cards.put("DP.ID", name);
    cards.put("COMPLETE", Boolean.TRUE);
    cards.put("VIRTUAL", Boolean.FALSE);
    // Cards come as key, value pairs; an odd count reads past the array end and throws.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      // Doubles go through their decimal text, so 100.75 becomes BigDecimal 100.75 exactly rather
      // than the binary expansion new BigDecimal(double) would give. A later pair with the same
      // key, such as COMPLETE or VIRTUAL, replaces the default set above.
      cards.put((String) keysAndValues[i], value instanceof Double ? new BigDecimal(value.toString()) : value);
    }
    return new OCAFile(cards);
  }

  private static Object meta(OCAFile file, String key) {
    Object value = file.getMetaCards().get(key);
    // Undefined keywords are turned into the string "UNDEFINED" so they can be compared with
    // assertEquals.
    return value instanceof UndefinedFITSValue ? "UNDEFINED" : value;
  }

  private static List<String> names(OCAFile[] files) {
    // Product files carry names such as r.b1_0000.fits without the /data/ prefix, so the replace
    // leaves them unchanged.
    return Arrays.stream(files).map(OCAFile::getFilenameInSafeMode).map(n -> n.replace("/data/", ""))
      .collect(Collectors.toList());
  }

  private static List<String> inputs(AssociationBlock ab) {
    return names(ab.getInputFiles());
  }

  private static AssociationBlock blockOf(AssociationBlock[] abs, String action, String exemplar) {
    // Exemplar names are matched by prefix, so "r." finds the block whose exemplar is a product;
    // findFirst().get() throws when no block matches, which fails the test.
    return Arrays.stream(abs).filter(ab -> ab.getAction().equals(action)
      && names(new OCAFile[] {ab.getExemplar()}).get(0).startsWith(exemplar)).findFirst().get();
  }

  @Test
  void classifySetsMetaKeywordsAndUndefinedWhereNoRuleSetsThem() throws Exception {
    // The second rule's like pattern matches "OBJECT,SKY" through the % wildcard, and the line
    // starting with // is a comment inside the rules text.
    ASTStart rules = parse("if DPR.CATG == \"CALIB\" and DPR.TYPE == \"BIAS\" then { RAW.TYPE = \"BIAS\"; DO.CLASS = \"BIAS\"; }\n"
      + "// science\nif DPR.CATG == \"SCIENCE\" or DPR.TYPE like \"OBJ%\" then { RAW.TYPE = \"SCI\"; }");
    OCAFile[] files = {file("bias", "DPR.CATG", "CALIB", "DPR.TYPE", "BIAS"), file("obj", "DPR.TYPE", "OBJECT,SKY"),
      file("other", "DPR.CATG", "TEST")};

    rules.classify(files);

    assertEquals("BIAS", meta(files[0], "RAW.TYPE"));
    assertEquals("BIAS", meta(files[0], "DO.CLASS"));
    assertEquals("SCI", meta(files[1], "RAW.TYPE"));
    // Only the first rule sets DO.CLASS, so obj, matched by the second rule alone, keeps it
    // undefined; other matches neither rule and gets no meta keyword at all.
    assertEquals("UNDEFINED", meta(files[1], "DO.CLASS"));
    assertEquals("UNDEFINED", meta(files[2], "RAW.TYPE"));
    assertEquals("UNDEFINED", meta(files[2], "DO.CLASS"));
  }

  @Test
  void organizeMakesBlocksPerGroupAndClusterAndFeedsProductsToLaterRules() throws Exception {
    // Worked through: classify marks the four biases, and grouping by DET.READ splits them into
    // fast (b1, b2, b4) and slow (b3). The third select reads calibFiles, which starts empty here
    // but receives the product of the bias action.
    ASTStart rules = parse("if DPR.TYPE == \"BIAS\" then { RAW.TYPE = \"BIAS\"; }\n"
      + "select execute(bias) minRet = 2 parity = odd from inputFiles where RAW.TYPE == \"BIAS\""
      + " group by DET.READ as BIAS_GRP, B;\n"
      + "select execute(flat) from inputFiles where DPR.TYPE == \"FLAT\" cluster by MJD-OBS(0.5);\n"
      + "select execute(check) from calibFiles where PRO.CATG == \"MASTER_BIAS\";\n"
      + "action bias { product m { PRO.CATG = \"MASTER_BIAS\"; } }\naction flat { }\naction check { }");
    OCAFile[] raw = {file("b1", "DPR.TYPE", "BIAS", "DET.READ", "fast"), file("b2", "DPR.TYPE", "BIAS", "DET.READ", "fast"),
      file("b3", "DPR.TYPE", "BIAS", "DET.READ", "slow"), file("b4", "DPR.TYPE", "BIAS", "DET.READ", "fast"),
      file("f1", "DPR.TYPE", "FLAT", "MJD-OBS", 101.2), file("f2", "DPR.TYPE", "FLAT", "MJD-OBS", 100.0),
      file("f3", "DPR.TYPE", "FLAT", "MJD-OBS", 101.0), file("f4", "DPR.TYPE", "FLAT", "MJD-OBS", 100.4)};
    rules.classify(raw);

    AssociationBlock[] abs = rules.organize(raw, new OCAFile[0]);

    // Five blocks: fast and slow bias, two flat clusters, and one check block.
    assertEquals(5, abs.length);
    // four biases selected: odd parity drops the last one (b4)
    AssociationBlock fast = blockOf(abs, "bias", "b1");
    // With b4 gone the fast group holds b1 and b2, enough for minRet 2, while slow holds b3 alone.
    assertEquals(List.of("b1.fits", "b2.fits"), inputs(fast));
    assertTrue(fast.isValid());
    assertEquals("BIAS_GRP", fast.getGroupEvent());
    assertArrayEquals(new String[] {"DET.READ"}, fast.getMatchKeywords());
    AssociationBlock slow = blockOf(abs, "bias", "b3");
    assertFalse(slow.isValid());
    assertTrue(slow.getMessages().get(0).endsWith("requested 2, found 1"), slow.getMessages().toString());
    // Flats sorted by MJD-OBS are 100.0 (f2), 100.4 (f4), 101.0 (f3) and 101.2 (f1). The gaps are
    // 0.4, 0.6 and 0.2, and only 0.6 exceeds 0.5, so the clusters are f2, f4 and f3, f1, each led
    // by its earliest file as exemplar.
    assertEquals(List.of("f2.fits", "f4.fits"), inputs(blockOf(abs, "flat", "f2")));
    assertEquals(List.of("f3.fits", "f1.fits"), inputs(blockOf(abs, "flat", "f3")));
    // the valid bias block's product is a calibration file for the rules that follow
    assertEquals(List.of("r.b1_0000.fits"), inputs(blockOf(abs, "check", "r.")));
  }

  @Test
  void organizeKeepsTheBlockOfAnUndefinedAction() throws Exception {
    // The rules name an action "none" that the text never defines, yet organize still returns its
    // block.
    ASTStart rules = parse("select execute(none) from inputFiles where DPR.TYPE == \"SCI\";");
    AssociationBlock[] abs = rules.organize(new OCAFile[] {file("s1", "DPR.TYPE", "SCI")}, new OCAFile[0]);
    assertEquals(List.of("s1.fits"), inputs(abs[0]));
  }

  /**
   * b1 alone meets its bias select's minRet 1 and b2 alone falls short of minRet 2. The science
   * files split by OBS.ID into s1a, s1b and s2, and each science block takes one master bias and
   * SKY files sharing its OBS.ID.
   */
  private static final String ASSOC_RULES = "if DPR.TYPE == \"BIAS\" then { RAW.TYPE = \"BIAS\"; }\n"
    + "if DPR.TYPE == \"OBJECT\" then { RAW.TYPE = \"SCI\"; }\n"
    + "select execute(bias) minRet = 1 from inputFiles where RAW.TYPE == \"BIAS\";\n"
    + "select execute(bias) minRet = 2 from inputFiles where DPR.TYPE == \"BIAS2\";\n"
    + "select execute(sci) from inputFiles where RAW.TYPE == \"SCI\" group by OBS.ID;\n"
    + "action bias { recipe mbias(\"--method=median\", \"--kappa=3\"); priority = 7;\n"
    + "  product master { PRO.CATG = \"MASTER_BIAS\"; PRO.EXT = \"0001.fits\"; } }\n"
    + "action sci {\n"
    + "  select file as BIAS from calibFiles where PRO.CATG == \"MASTER_BIAS\";\n"
    + "  select input as SKY from rawFiles where DPR.TYPE == \"SKY\" and OBS.ID == inputFile.OBS.ID;\n"
    + "  recipe sci;\n  product red { PRO.CATG = \"SCI_RED\"; } }";

  @Test
  void associatePicksClosestCalibrationsAndSetsBlockAndProducts() throws Exception {
    // The same expectations must hold with the index property unset and with it set to PRO.CATG;
    // each message names the pass that failed.
    for (String index : new String[] {null, "PRO.CATG"}) {
      if (index != null) {
        System.setProperty("index", index);
      }
      try {
        ASTStart rules = parse(ASSOC_RULES);
        OCAFile[] raw = {file("b1", "DPR.TYPE", "BIAS", "MJD-OBS", 100.75), file("b2", "DPR.TYPE", "BIAS2", "MJD-OBS", 99.0),
          file("s1a", "DPR.TYPE", "OBJECT", "OBS.ID", "1", "MJD-OBS", 100.3),
          file("s1b", "DPR.TYPE", "OBJECT", "OBS.ID", "1", "MJD-OBS", 101.3),
          file("s2", "DPR.TYPE", "OBJECT", "OBS.ID", "2", "MJD-OBS", 99.1),
          file("k1", "DPR.TYPE", "SKY", "OBS.ID", "1", "MJD-OBS", 100.2),
          file("k2", "DPR.TYPE", "SKY", "OBS.ID", "1", "MJD-OBS", 101.0)};
        OCAFile[] calib = {file("m1", "PRO.CATG", "MASTER_BIAS", "MJD-OBS", 99.0),
          file("m2", "PRO.CATG", "MASTER_BIAS", "MJD-OBS", 100.3), file("m3", "PRO.CATG", "MASTER_DARK", "MJD-OBS", 100.8)};
        rules.classify(raw);
        // associate takes organize's blocks together with the same raw and calib arrays that
        // organize saw.
        AssociationBlock[] abs = rules.associate(rules.organize(raw, calib), raw, calib);

        AssociationBlock bias = blockOf(abs, "bias", "b1");
        assertEquals("mbias", bias.getRecipe());
        assertArrayEquals(new String[] {"--method=median", "--kappa=3"}, bias.getRecipeParams());
        assertEquals(7, bias.getPriority());
        OCAFile product = bias.getProductFiles()[0];
        // The name joins "r.", the exemplar's DP.ID and the PRO.EXT value 0001.fits; without
        // PRO.EXT the organize test got 0000.
        assertEquals("r.b1_0001.fits", product.getFilename());
        // The block name is the exemplar's DP.ID followed by ".ab".
        assertEquals("b1.ab", product.getABName());
        assertEquals(Boolean.TRUE, product.getCards().get("COMPLETE"));
        // a block short of minRet makes products marked incomplete
        assertEquals(Boolean.FALSE, blockOf(abs, "bias", "b2").getProductFiles()[0].getCards().get("COMPLETE"));

        // mean MJD-OBS 100.8: the virtual master bias of b1 (100.75) beats m2 (100.3, the exemplar's)
        AssociationBlock s1 = blockOf(abs, "sci", "s1a");
        assertEquals(List.of("r.b1_0001.fits"), names(s1.getAssociatedFiles()), "index " + index);
        // SKY candidates k1 (100.2) and k2 (101.0) both match OBS.ID 1; k2 is 0.2 from the mean
        // 100.8 and k1 is 0.6, and only k2 joins the inputs.
        assertEquals(List.of("s1a.fits", "s1b.fits", "k2.fits"), inputs(s1));
        assertEquals("sci", s1.getRecipe());
        // The sci action sets no priority and reports 50.
        assertEquals(50, s1.getPriority());
        assertTrue(s1.isValid());
        AssociationBlock s2 = blockOf(abs, "sci", "s2");
        // s2 at MJD-OBS 99.1 is 0.1 from m1 at 99.0, while m3 is a MASTER_DARK that the select
        // never matches.
        assertEquals(List.of("m1.fits"), names(s2.getAssociatedFiles()), "index " + index);
        assertEquals(List.of("s2.fits"), inputs(s2));
        assertEquals("s2.ab", s2.getProductFiles()[0].getABName());
      }
      finally {
        System.clearProperty("index");
      }
    }
  }

  /**
   * associate marks each associated file with an ALIAS card naming the select that chose it, which
   * is what this filter relies on.
   */
  private static List<String> aliased(AssociationBlock ab, String alias) {
    return names(Arrays.stream(ab.getAssociatedFiles()).filter(f -> alias.equals(f.getCards().get("ALIAS")))
      .toArray(OCAFile[]::new));
  }

  private static AssociationBlock associateOne(ASTStart rules, OCAFile[] calib, Object... sciCards) throws Exception {
    OCAFile[] raw = {file("sci", sciCards)};
    // Only the first block is returned, which suits rules whose one raw file forms a single block.
    return rules.associate(rules.organize(raw, calib), raw, calib)[0];
  }

  @Test
  void trimmingByParityAndMaxRetKeepsTheClosestByEachOrderingKey() throws Exception {
    ASTStart rules = parse("select execute(a) from inputFiles where DPR.TYPE == \"SCI\";\n"
      + "action a {\n  minRet = 1; maxRet = 5; parity = odd;\n"
      + "  select file as BIAS from calibFiles where PRO.CATG == \"BIAS\";\n  maxRet = 2;\n"
      + "  select file as DARK from calibFiles where PRO.CATG == \"DARK\" closest by minOf(EXPTIME);\n"
      + "  select file as FLAT from calibFiles where PRO.CATG == \"FLAT\" closest by maxOf(EXPTIME);\n"
      + "  select file as ARC from calibFiles where PRO.CATG == \"ARC\" closest by avgOf(EXPTIME);\n"
      + "  select file as STD from calibFiles where PRO.CATG == \"STD\" closest by SKY.POSITION;\n}");
    // s1 is the exemplar. For the STD select, t2 differs from its position by 0.1 degree of DEC,
    // and t1 by 0.5 degree of RA, about 0.47 degree on the sky at DEC -20; t3 lies far off.
    OCAFile[] raw = {file("s1", "DPR.TYPE", "SCI", "MJD-OBS", 100.0, "EXPTIME", 30.0, "RA", 10.0, "DEC", -20.0),
      file("s2", "DPR.TYPE", "SCI", "MJD-OBS", 100.2, "EXPTIME", 10.0, "RA", 50.0, "DEC", 0.0)};
    // Dark worked example: against minOf EXPTIME 10 the darks lie 0 (d10), 2 (d12), 10 and 19
    // away, and maxRet 2 keeps the first two.
    OCAFile[] calib = {file("bz1", "PRO.CATG", "BIAS", "MJD-OBS", 100.35), file("bz2", "PRO.CATG", "BIAS", "MJD-OBS", 100.08),
      file("bz3", "PRO.CATG", "BIAS", "MJD-OBS", 99.95), file("bz4", "PRO.CATG", "BIAS", "MJD-OBS", 100.17),
      file("d29", "PRO.CATG", "DARK", "EXPTIME", 29.0), file("d20", "PRO.CATG", "DARK", "EXPTIME", 20.0),
      file("d12", "PRO.CATG", "DARK", "EXPTIME", 12.0), file("d10", "PRO.CATG", "DARK", "EXPTIME", 10.0),
      file("f9", "PRO.CATG", "FLAT", "EXPTIME", 9.0), file("f20", "PRO.CATG", "FLAT", "EXPTIME", 20.0),
      file("f31", "PRO.CATG", "FLAT", "EXPTIME", 31.0), file("a9", "PRO.CATG", "ARC", "EXPTIME", 9.0),
      file("a19", "PRO.CATG", "ARC", "EXPTIME", 19.0), file("a31", "PRO.CATG", "ARC", "EXPTIME", 31.0),
      file("t1", "PRO.CATG", "STD", "RA", 10.5, "DEC", -20.0), file("t2", "PRO.CATG", "STD", "RA", 10.0, "DEC", -20.1),
      file("t3", "PRO.CATG", "STD", "RA", 50.0, "DEC", 0.0)};

    // Bias distances from the mean 100.1 of the two inputs are bz2 0.02, bz4 0.07, bz3 0.15 and
    // bz1 0.25. maxRet 5 admits all four, odd parity drops bz1, and the rest come closest first.
    AssociationBlock ab = rules.associate(rules.organize(raw, calib), raw, calib)[0];

    // four biases, odd parity: the farthest from the mean MJD-OBS 100.1 goes
    assertEquals(List.of("bz2.fits", "bz4.fits", "bz3.fits"), aliased(ab, "BIAS"));
    // EXPTIME of the inputs: min 10, max 30, mean 20; the exemplar's is 30
    assertEquals(List.of("d10.fits", "d12.fits"), aliased(ab, "DARK"));
    // Against maxOf 30 the flats lie 1 (f31), 10 and 21 away.
    assertEquals(List.of("f31.fits"), aliased(ab, "FLAT"));
    // Against the mean 20 the arcs lie 1 (a19), 11 and 11 away.
    assertEquals(List.of("a19.fits"), aliased(ab, "ARC"));
    // angular distance to the exemplar's RA/DEC
    assertEquals(List.of("t2.fits"), aliased(ab, "STD"));
    assertTrue(ab.isValid());
  }

  @Test
  void completenessComesBeforeDistanceAndAssocPreferenceBreaksTies() throws Exception {
    ASTStart rules = parse("select execute(a) from inputFiles where DPR.TYPE == \"SCI\";\n"
      + "action a { select file as BIAS from calibFiles where PRO.CATG == \"BIAS\"; }");
    // The later COMPLETE false pair replaces the TRUE default from file, so near is incomplete
    // although it lies 0.01 from the science file, against far's 0.5.
    OCAFile near = file("near", "PRO.CATG", "BIAS", "MJD-OBS", 100.01, "COMPLETE", false);
    OCAFile far = file("far", "PRO.CATG", "BIAS", "MJD-OBS", 100.5);
    assertEquals(List.of("far.fits"),
      names(associateOne(rules, new OCAFile[] {near, far}, "DPR.TYPE", "SCI", "MJD-OBS", 100.0).getAssociatedFiles()));

    OCAFile real = file("real", "PRO.CATG", "BIAS", "MJD-OBS", 99.9);
    // real and virt lie 0.1 on either side of 100.0, an exact tie, so only the assoc property
    // decides between them.
    OCAFile virt = file("virt", "PRO.CATG", "BIAS", "MJD-OBS", 100.1, "VIRTUAL", true);
    try {
      System.setProperty("assoc", "VIRTUAL");
      assertEquals(List.of("virt.fits"),
        names(associateOne(rules, new OCAFile[] {real, virt}, "DPR.TYPE", "SCI", "MJD-OBS", 100.0).getAssociatedFiles()));
      // The input order is swapped, so the pick cannot simply follow array order.
      System.setProperty("assoc", "real");
      assertEquals(List.of("real.fits"),
        names(associateOne(rules, new OCAFile[] {virt, real}, "DPR.TYPE", "SCI", "MJD-OBS", 100.0).getAssociatedFiles()));
    }
    finally {
      System.clearProperty("assoc");
    }
  }

  @Test
  void preferencesTakeTheFirstValidAliasAlternativesEveryValidOne() throws Exception {
    // FA and FB are preferences, ARC1 and ARC2 alternatives, and BIAS a plain select.
    ASTStart rules = parse("select execute(a) from inputFiles where DPR.TYPE == \"SCI\";\naction a {\n"
      + "  select file as FA from calibFiles where PRO.CATG == \"FA\";\n"
      + "  select file as FB from calibFiles where PRO.CATG == \"FB\";\n"
      + "  select file as ARC1 from calibFiles where PRO.CATG == \"ARC1\";\n"
      + "  select file as ARC2 from calibFiles where PRO.CATG == \"ARC2\";\n"
      + "  select file as BIAS from calibFiles where PRO.CATG == \"BIAS\";\n"
      + "  preferences(FA, FB);\n  alternatives(ARC1, ARC2);\n}");
    OCAFile fa = file("fa", "PRO.CATG", "FA");
    OCAFile fb = file("fb", "PRO.CATG", "FB");
    OCAFile a1 = file("a1", "PRO.CATG", "ARC1");
    OCAFile a2 = file("a2", "PRO.CATG", "ARC2");
    OCAFile bias = file("bias", "PRO.CATG", "BIAS");

    AssociationBlock ab = associateOne(rules, new OCAFile[] {fa, fb, a1, a2, bias}, "DPR.TYPE", "SCI");
    // With both FA and FB present only fa is kept, while both arcs stay.
    assertEquals(List.of("fa.fits", "a1.fits", "a2.fits", "bias.fits"), names(ab.getAssociatedFiles()));
    assertTrue(ab.isValid());
    // Without fa the next preference, fb, is taken, and a2 alone satisfies the alternatives.
    ab = associateOne(rules, new OCAFile[] {fb, a2, bias}, "DPR.TYPE", "SCI");
    assertEquals(List.of("fb.fits", "a2.fits", "bias.fits"), names(ab.getAssociatedFiles()));
    assertTrue(ab.isValid());
    // no preferred alias found: the block is incomplete and keeps every file selected
    ab = associateOne(rules, new OCAFile[] {a1, a2, bias}, "DPR.TYPE", "SCI");
    assertFalse(ab.isValid());
    assertEquals(List.of("a1.fits", "a2.fits", "bias.fits"), names(ab.getAssociatedFiles()));
  }

  @Test
  void clusterSplitsOnlyWhereTheGapExceedsTheThreshold() throws Exception {
    ASTStart rules = parse("select execute(a) from inputFiles where DPR.TYPE == \"FLAT\" cluster by EXPTIME(0.5);\n"
      + "action a { }");
    // EXPTIME sorted is 1.0, 1.5, 2.1, 2.6, 3.0 with gaps 0.5, 0.6, 0.5, 0.4; only 0.6 is above
    // 0.5, so a gap equal to the threshold keeps files together.
    OCAFile[] raw = {file("e21", "DPR.TYPE", "FLAT", "EXPTIME", 2.1), file("e10", "DPR.TYPE", "FLAT", "EXPTIME", 1.0),
      file("e15", "DPR.TYPE", "FLAT", "EXPTIME", 1.5), file("e30", "DPR.TYPE", "FLAT", "EXPTIME", 3.0),
      file("e26", "DPR.TYPE", "FLAT", "EXPTIME", 2.6)};

    AssociationBlock[] abs = rules.organize(raw, new OCAFile[0]);

    assertEquals(2, abs.length);
    // Blocks and their inputs come back in ascending EXPTIME, not in input order.
    assertEquals(List.of("e10.fits", "e15.fits"), inputs(abs[0]));
    assertEquals(List.of("e21.fits", "e26.fits", "e30.fits"), inputs(abs[1]));
  }
}
