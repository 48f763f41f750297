/*
 * Runs the command-line entry point OcaRules.run in-process on the bundled examples and on broken
 * rules. Each test checks the exit status, the AB lines printed, and the contents of the AB files.
 * capture swaps System.out and System.err for buffers during the call, so the printed text can be
 * asserted.
 */
package org.renvivel.oca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OcaRulesTest {

  @TempDir
  Path abDir;

  /** Runs the command and returns its exit status, then its standard output and error. */
  static String[] capture(Supplier<Integer> command) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(stdout, true));
      System.setErr(new PrintStream(stderr, true));
      int status = command.get();
      return new String[] { String.valueOf(status), stdout.toString(), stderr.toString() };
    }
    finally {
      System.setOut(out);
      System.setErr(err);
    }
  }

  @Test
  void runsTheExample() throws Exception {
    String[] result = capture(() -> OcaRules.run(new String[] { "-rules", "examples/example.rules",
      "-ab", abDir.toString(), "-calib", "examples/calib", "examples/raw" }));
    // The captured standard error is the assertion message, so a nonzero status shows why the run
    // failed.
    assertEquals("0", result[0], result[2]);
    String[] lines = result[1].trim().split("\n");
    assertEquals(3, lines.length, result[1]);
    // Each printed line holds the AB file name, action and completeness, separated by tabs; the
    // optional four-digit suffix allows the numbered name given when a name is already taken.
    assertTrue(lines[0].matches("UVES\\.2009-06-18T02:24:00\\.000(_\\d{4})?\\.ab\tmake_bias\tCOMPLETE"), lines[0]);
    assertTrue(lines[1].matches("UVES\\.2009-06-18T03:00:00\\.000(_\\d{4})?\\.ab\tmake_flat\tCOMPLETE"), lines[1]);
    assertTrue(lines[2].matches("UVES\\.2009-06-18T05:00:00\\.000(_\\d{4})?\\.ab\treduce\tCOMPLETE"), lines[2]);

    // The third printed name is read back from the AB directory so the science block's
    // calibrations and parameters can be checked.
    String science = Files.readString(abDir.resolve(lines[2].split("\t")[0]));
    assertTrue(science.contains("RECIPE\t\tuves_science"));
    // Only the end of the master bias path is fixed, since whatever precedes examples/calib is
    // left open in the pattern.
    assertTrue(science.matches("(?s).*MCALIB\t\tREAL\t[^\t]*examples/calib/UVES.2009-06-17T12:00:00.000.hdr\tMASTER_BIAS\tUVES.2009-06-17T12:00:00.000.ab\t.*"), science);
    // The master flat is the product of the make_flat block still to run, so it is virtual and the
    // science block must wait for that block.
    assertTrue(science.contains("MCALIB\t\tVIRTUAL\t./FLAT/UNDEFINED/r.UVES.2009-06-18T03:00:00.000_mflat.fits\tMASTER_FLAT"));
    assertTrue(science.contains("WAITFOR\t\t" + lines[1].split("\t")[0]));
    assertTrue(science.contains("PARAM\t\t--extract.method=optimal"));
  }

  @Test
  void refusesBadRulesAndMissingInput() throws Exception {
    Path rules = abDir.resolve("bad.rules");
    // In the second rule a value is missing after ==, at the semicolon in column 46, so parsing
    // fails before anything runs.
    Files.writeString(rules, "if A == 1 then { X = 1; }\nselect execute(a) from inputFiles where A == ;\n");
    String[] result = capture(() -> OcaRules.run(new String[] { "-rules", rules.toString(), "examples/raw" }));
    assertEquals("1", result[0]);
    assertTrue(result[2].contains("line 2, column 46"), result[2]);

    Files.writeString(rules, "select execute(a) from inputFiles where A == 1;\n");
    result = capture(() -> OcaRules.run(new String[] { "-rules", rules.toString(), "examples/raw" }));
    assertEquals("1", result[0]);
    assertTrue(result[2].contains("(Line 1, Column 1): Attempt to execute non-existant action: a"), result[2]);

    // A missing rules file and a call with no input directory both end with status 1.
    assertEquals("1", capture(() -> OcaRules.run(new String[] { "-rules", "no/such.rules", "examples/raw" }))[0]);
    assertEquals("1", capture(() -> OcaRules.run(new String[] { "-rules", rules.toString() }))[0]);
  }
}
