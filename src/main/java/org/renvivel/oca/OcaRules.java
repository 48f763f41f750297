package org.renvivel.oca;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.renvivel.oca.backend.ABFileWriter;
import org.renvivel.oca.backend.ABVisitorException;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.InterpretationException;
import org.renvivel.oca.parser.OcaParser;
import org.renvivel.oca.parser.OcaVisitorException;
import org.renvivel.oca.parser.ParseException;
import org.renvivel.oca.parser.TokenMgrError;
import org.renvivel.oca.parser.ValidationVisitor;

/**
 * Runs the rule engine end to end: parses and validates a rules file, reads the raw and the
 * calibration files, classifies them, organizes the raw files into association blocks, associates
 * calibrations and writes one AB file per block.
 *
 * <pre>
 * java -jar oca-rules.jar -rules FILE [-ab DIR] [-calib PATH]... RAW_FILE_OR_DIR...
 * </pre>
 *
 * The settings that the steps read (DFO_DATE, CONFIG_VERSION, VERSION, index, assoc, PROD_DIR...)
 * are passed as system properties (-D).
 */
public class OcaRules {

  /**
   * The jar name and the flags must match the argument loop in run.
   */
  private static final String USAGE =
    "usage: java -jar oca-rules.jar -rules FILE [-ab DIR] [-calib PATH]... RAW_FILE_OR_DIR...";

  public static void main(String[] args) {
    // The exit status is 0 when every block was written, and 1 on bad arguments, an unreadable or
    // invalid rules file, or an interpretation or writing error.
    System.exit(run(args));
  }

  /**
   * Does the work of main and returns its exit status.
   */
  static int run(String[] args) {
    String rules = null;
    String abDir = ".";
    List<String> calibPaths = new ArrayList<>();
    List<String> inputPaths = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      // A flag takes its value only when one follows, so a trailing "-rules", "-ab" or "-calib" is
      // taken as an input path.
      if (i + 1 < args.length && "-rules".equals(args[i])) {
        rules = args[++i];
      }
      else if (i + 1 < args.length && "-ab".equals(args[i])) {
        abDir = args[++i];
      }
      else if (i + 1 < args.length && "-calib".equals(args[i])) {
        calibPaths.add(args[++i]);
      }
      else {
        inputPaths.add(args[i]);
      }
    }
    // Both a rules file and at least one raw file or directory are required.
    if (rules == null || inputPaths.isEmpty()) {
      System.err.println(USAGE);
      return 1;
    }

    ASTStart start;
    try (Reader reader = new FileReader(rules)) {
      start = new OcaParser(reader).Start();
      // The rules are validated before any data file is read, so a bad rules file fails without
      // touching the inputs.
      start.jjtAccept(new ValidationVisitor(), new HashMap<String, Object>());
    }
    catch (IOException e) {
      System.err.println("Cannot read rules file " + rules + ": " + e.getMessage());
      return 1;
    }
    catch (ParseException | TokenMgrError | OcaVisitorException e) {
      System.err.println(rules + ": " + e.getMessage());
      return 1;
    }

    String[] keywords = start.getRequestedData();
    // Only the keywords the rules ask for are read from the raw files.
    OCAFile[] rawFiles = new OCAFileFactory(inputPaths.toArray(new String[0])).createOCAFiles(0, keywords, null);
    // A real calibration's PIPEFILE names the AB that made it, which the AB files list beside it.
    OCAFile[] calibFiles = calibPaths.isEmpty() ? new OCAFile[0]
      : new OCAFileFactory(calibPaths.toArray(new String[0])).createOCAFiles(0,
        ArrayUtils.add(keywords, OCAFile.PIPEFILE), null);

    File abDirectory = new File(abDir);
    abDirectory.mkdirs();
    ABFileWriter writer = new ABFileWriter(abDirectory.getPath());
    try {
      // Order matters: classify both file sets first, then organize the raw files into blocks,
      // then associate calibrations with those blocks.
      start.classify(rawFiles);
      start.classify(calibFiles);
      AssociationBlock[] blocks = start.organize(rawFiles, calibFiles);
      start.associate(blocks, rawFiles, calibFiles);
      for (AssociationBlock block : blocks) {
        // The listing before each write tells which files in the directory are new, and so which
        // ones this block wrote.
        Set<String> before = new HashSet<>(Arrays.asList(abDirectory.list()));
        writer.visit(block);
        for (String name : abDirectory.list()) {
          if (!before.contains(name)) {
            // Prints each new file with the block's action and COMPLETE, or INCOMPLETE for an
            // invalid block.
            System.out.println(name + "\t" + block.getAction() + "\t" + (block.isValid() ? "" : "IN") + "COMPLETE");
          }
        }
      }
    }
    catch (InterpretationException | ABVisitorException e) {
      System.err.println(e.getMessage());
      return 1;
    }
    return 0;
  }
}
