/*
 * Builds a small set of header files in a temporary directory: one bias, two science frames
 * sharing OBS.ID, one sky and one master flat. It parses inline rules, then runs classify,
 * organize and associate before an ABFileWriter writes each block. The assertions pin the AB file
 * names, including a numbered suffix for a clashing name. They also pin the exact tab-separated
 * lines for completeness, calibrations, associations, waits and recipe content.
 */
package org.renvivel.oca.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.OcaParser;

/**
 * Header files read from disk go through classification, organisation and association, and each
 * association block is written to an AB file.
 */
class ABFileWriterTest {

  /**
   * Three select rules give three kinds of block: bias with minRet = 2, science grouped by OBS.ID
   * as SCI_EVENT, and qc on the same science files. The sci action asks for a master bias, a
   * master flat, a MASSOC flat and a RASSOC sky.
   */
  private static final String RULES = "if DPR.TYPE == \"BIAS\" then { RAW.TYPE = \"BIAS\"; DO.CLASS = \"BIAS\"; }\n"
    + "if DPR.TYPE == \"OBJECT\" then { RAW.TYPE = \"SCI\"; DO.CLASS = \"SCI_OBJ\"; }\n"
    + "if DPR.TYPE == \"SKY\" then { DO.CLASS = \"SKY\"; }\n"
    + "select execute(bias) minRet = 2 from inputFiles where RAW.TYPE == \"BIAS\";\n"
    + "select execute(sci) from inputFiles where RAW.TYPE == \"SCI\" group by OBS.ID as SCI_EVENT;\n"
    + "select execute(qc) from inputFiles where RAW.TYPE == \"SCI\";\n"
    + "action bias { recipe mbias; product mb { PRO.CATG = \"MASTER_BIAS\"; } }\n"
    + "action sci {\n"
    + "  select file as BIAS from calibFiles where PRO.CATG == \"MASTER_BIAS\";\n"
    + "  select file as FLAT from calibFiles where PRO.CATG == \"MASTER_FLAT\";\n"
    + "  select file as FLAT_MASSOC from calibFiles where PRO.CATG == \"MASTER_FLAT\";\n"
    + "  select file as SKY_RASSOC from rawFiles where DPR.TYPE == \"SKY\";\n"
    + "  recipe sci_red(\"--x=1\");\n  product red { PRO.CATG = \"SCI_RED\"; }\n}\n"
    + "action qc { recipe qc; }";

  /**
   * Writes a minimal header with SIMPLE, INSTRUME, the given cards and END. It returns the
   * canonical path, which is the form the expected RAWFILE, MCALIB and SOF lines use.
   */
  private static String hdr(Path dir, String name, String... cards) throws Exception {
    Files.createDirectories(dir);
    Path file = dir.resolve(name);
    Files.writeString(file, "SIMPLE  = T\nINSTRUME= 'TEST'\n" + String.join("\n", cards) + "\nEND\n");
    return file.toFile().getCanonicalPath();
  }

  @Test
  void writesOneABFilePerBlock(@TempDir Path tmp) throws Exception {
    hdr(tmp.resolve("raw"), "BIAS.1.hdr", "MJD-OBS = 100.5", "HIERARCH ESO DPR TYPE = 'BIAS'");
    String sci1 = hdr(tmp.resolve("raw"), "SCI.1.hdr", "MJD-OBS = 100.6", "HIERARCH ESO DPR TYPE = 'OBJECT'",
      "HIERARCH ESO OBS ID = 11");
    String sci2 = hdr(tmp.resolve("raw"), "SCI.2.hdr", "MJD-OBS = 100.7", "HIERARCH ESO DPR TYPE = 'OBJECT'",
      "HIERARCH ESO OBS ID = 11");
    String sky = hdr(tmp.resolve("raw"), "SKY.1.hdr", "MJD-OBS = 100.8", "HIERARCH ESO DPR TYPE = 'SKY'");
    // The expected lines name MFLAT.1.ab as this flat's source block, matching its r.MFLAT.1_0000
    // file name.
    String flat = hdr(tmp.resolve("calib"), "r.MFLAT.1_0000.hdr", "MJD-OBS = 100.0",
      "HIERARCH ESO PRO CATG = 'MASTER_FLAT'", "PIPEFILE= 'r.MFLAT.1_0000.fits'");
    ASTStart rules = new OcaParser(new StringReader(RULES)).Start();
    // PIPEFILE is added to the keywords the rules ask for, so the flat's PIPEFILE card is read as
    // well.
    String[] keywords = ArrayUtils.add(rules.getRequestedData(), "PIPEFILE");
    OCAFile[] raw = new OCAFileFactory(tmp.resolve("raw").toString()).createOCAFiles(0, keywords, null);
    OCAFile[] calib = new OCAFileFactory(tmp.resolve("calib").toString()).createOCAFiles(0, keywords, null);
    Path abDir = Files.createDirectory(tmp.resolve("ab"));

    rules.classify(raw);
    ABVisitor writer = new ABFileWriter(abDir.toString());
    for (AssociationBlock ab : rules.associate(rules.organize(raw, calib), raw, calib)) {
      writer.visit(ab);
    }

    // Blocks are named after their first raw file; qc starts from the same SCI.1 frame as the
    // science block, so its name gets the _0001 suffix.
    assertEquals(Set.of("BIAS.1.ab", "SCI.1.ab", "SCI.1_0001.ab"),
      Files.list(abDir).map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
    List<String> bias = Files.readAllLines(abDir.resolve("BIAS.1.ab"));
    // Only one bias file exists against minRet = 2, and the bias block is expected to be
    // INCOMPLETE, with no calibrations and nothing to wait for.
    for (String line : new String[] {"COMPLETENESS\tINCOMPLETE", "RECIPE\t\tmbias", "INSTRUMENT\tTEST",
      "AB_EVENT\tSINGLE", "MCALIB\t\tNONE", "WAITFOR\t\tNONE"}) {
      assertTrue(bias.contains(line), line);
    }
    List<String> sci = Files.readAllLines(abDir.resolve("SCI.1.ab"));
    // The master bias has no real file, so it is expected as a virtual product under
    // ./BIAS/UNDEFINED, named from the bias block's raw file.
    String virtualBias = "./BIAS/UNDEFINED/r.BIAS.1_0000.fits";
    // The last MCALIB column is the time distance. The science frames at 100.6 and 100.7 average
    // 100.65; minus the bias at 100.5 gives 0.150, and minus the flat at 100.0 gives 0.650. The
    // block is COMPLETE yet waits for BIAS.1.ab, whose product it needs.
    for (String line : new String[] {"COMPLETENESS\tCOMPLETE", "AB_EVENT\tSCI_EVENT", "PROD_ROOT_NAME\tr.SCI.1",
      "RAWFILE\t\t" + sci1 + "\tSCI_OBJ", "RAWFILE\t\t" + sci2 + "\tSCI_OBJ",
      "MCALIB\t\tVIRTUAL\t" + virtualBias + "\tMASTER_BIAS\tBIAS.1.ab\t0.150",
      "MCALIB\t\tREAL\t" + flat + "\tMASTER_FLAT\tMFLAT.1.ab\t0.650",
      "MASSOC\t\tREAL\t" + flat + "\tMASTER_FLAT\tMFLAT.1.ab\t0.650", "RASSOC\t\t" + sky + "\tSKY",
      "WAITFOR\t\tBIAS.1.ab", "PARAM\t\t--x=1", "RB_CONTENT\trecipe: sci_red", "RB_CONTENT\t" + sci2 + " SCI_OBJ",
      "RB_CONTENT\t" + virtualBias + " MASTER_BIAS", "SOF_CONTENT\t" + sci1 + " SCI_OBJ RAW",
      "SOF_CONTENT\t" + flat + " MASTER_FLAT CALIB"}) {
      assertTrue(sci.contains(line), line);
    }
    // the MASSOC and RASSOC files stay out of the RB and SOF sections
    assertEquals(1, sci.stream().filter(l -> l.startsWith("SOF_CONTENT\t" + flat)).count());
    assertTrue(sci.stream().noneMatch(l -> l.startsWith("SOF_CONTENT\t" + sky)));
    // The suffixed block records its own numbered name in AB_NAME and carries the qc recipe.
    List<String> qc = Files.readAllLines(abDir.resolve("SCI.1_0001.ab"));
    assertTrue(qc.contains("AB_NAME\t\tSCI.1_0001.ab"));
    assertTrue(qc.contains("RECIPE\t\tqc"));
  }
}
