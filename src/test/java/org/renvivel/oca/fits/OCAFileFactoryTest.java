/*
 * Exercises OCAFileFactory end to end on files written into a JUnit temporary directory: FITS
 * files built with nom.tam and plain-text .hdr header listings. Input paths may be directories or
 * single files. For each file the factory reads the requested keywords into an OCAFile and adds
 * derived keywords such as FILENAME, LINKNAME, DP.ID, OLAS-ID, NIGHT and MJD-OBS.MIDEXP; files it
 * cannot read, or that a filter rejects, go to a skipped list. Further tests cover the n: and *:
 * HDU prefixes, duplicated cards, the two handlers called directly, and how the comparators treat
 * a missing value.
 */
package org.renvivel.oca.fits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OCAFileFactoryTest {

  @TempDir
  Path dir;

  /** Writes a FITS file with one HDU per array of key/value pairs; dotted keys become HIERARCH ESO. */
  private static Path fits(Path file, Object[]... hdus) throws Exception {
    // Turns on HIERARCH key support in nom.tam, which the dotted keys need; the setting is global,
    // so it stays on for every later write as well.
    FitsFactory.setUseHierarch(true);
    Fits fits = new Fits();
    for (Object[] cards : hdus) {
      // Every HDU carries a 1x1 int image; the first becomes the primary HDU and the rest become
      // extensions in argument order.
      BasicHDU<?> hdu = Fits.makeHDU(new int[1][1]);
      Header header = hdu.getHeader();
      // Cards come as key, value pairs, so each array must have even length, and any non-String
      // value is cast to Double, so numbers must be given as doubles such as 600.0.
      for (int i = 0; i < cards.length; i += 2) {
        String key = ((String) cards[i]).contains(".") ? "HIERARCH.ESO." + cards[i] : (String) cards[i];
        if (cards[i + 1] instanceof String) {
          header.addValue(key, (String) cards[i + 1], "");
        } else {
          header.addValue(key, (Double) cards[i + 1], "");
        }
      }
      fits.addHDU(hdu);
    }
    fits.write(file.toFile());
    return file;
  }

  private List<OCAFile> read(String[] paths, String[] keywords, OCAFileFilter filter,
                             List<File> skipped) {
    List<OCAFile> read = new ArrayList<>();
    // Fills the read and skipped lists through the list-taking overload instead of returning an
    // array.
    new OCAFileFactory(paths).createOCAFiles(0, keywords, filter, read, skipped, true);
    return read;
  }

  private OCAFile readOne(String... keywords) {
    // Fails unless the temporary directory yields exactly one readable file.
    List<OCAFile> read = read(new String[] {dir.toString()}, keywords, null, new ArrayList<>());
    assertEquals(1, read.size());
    return read.get(0);
  }

  private static List<String> names(List<File> files) {
    return files.stream().map(File::getName).collect(Collectors.toList());
  }

  @Test
  void readsFitsFilesFromDirectoriesAndFiles() throws Exception {
    Path sub = Files.createDirectory(dir.resolve("raw"));
    Path uves = fits(sub.resolve("r.UVES.2009-06-18T01:02:03.000.fits"),
        new Object[] {"INSTRUME", "UVES", "MJD-OBS", 55000.25, "EXPTIME", 600.0, "DPR.CATG", "CALIB"},
        new Object[] {"EXTNAME", "CHIP1"});
    Path fors = fits(dir.resolve("FORS.2009-06-19T00:00:00.000.fits"),
        new Object[] {"DPR.CATG", "SCIENCE"});
    Path link = Files.createSymbolicLink(sub.resolve("link.fits"), fors);

    // Paths are taken in argument order and a directory's entries by name, which gives link.fits
    // first, then the UVES file, then the FORS file named directly.
    OCAFile[] files = new OCAFileFactory(new String[] {sub.toString(), fors.toString()})
        .createOCAFiles(0, new String[] {"DPR.CATG", "1:EXTNAME"}, null);

    assertEquals(3, files.length);
    // FILENAME is the resolved real path, while LINKNAME keeps the path as it was found, here the
    // symbolic link.
    assertEquals(fors.toRealPath().toString(), files[0].getKeywordValue("FILENAME"));
    assertEquals(link.toString(), files[0].getKeywordValue("LINKNAME"));
    assertEquals("FORS", files[0].getKeywordValue("OLAS-ID"));
    assertEquals("SCIENCE", files[0].getKeywordValue("DPR.CATG"));
    OCAFile f = files[1];
    assertEquals(uves.toRealPath().toString(), f.getKeywordValue("FILENAME"));
    assertEquals(uves.toString(), f.getKeywordValue("LINKNAME"));
    // DP.ID is the file name without its .fits extension; OLAS-ID is UVES here but FORS for the
    // FORS file, so the leading r. part is not taken.
    assertEquals("r.UVES.2009-06-18T01:02:03.000", f.getKeywordValue("DP.ID"));
    assertEquals("UVES", f.getKeywordValue("OLAS-ID"));
    assertEquals("UVES", f.getKeywordValue("INSTRUME"));
    assertEquals("CALIB", f.getKeywordValue("DPR.CATG"));
    // The 1: prefix reads EXTNAME from the second HDU, which has index 1.
    assertEquals("CHIP1", f.getKeywordValue("1:EXTNAME"));
    assertEquals("54999", f.getKeywordValue("NIGHT"));
    // Mid-exposure is MJD-OBS plus half of EXPTIME in days: 55000.25 + 300 / 86400 =
    // 55000.253472222, printed with nine decimals.
    assertEquals("55000.253472222", f.getKeywordValue("MJD-OBS.MIDEXP"));
    assertEquals(fors.toString(), files[2].getKeywordValue("LINKNAME"));
  }

  @Test
  void readsHdrFiles() throws Exception {
    // Each HDU is a block of cards that follows a Header listing for HDU #n line and ends with
    // END; string values carry FITS padding, which the reader trims.
    Files.write(dir.resolve("GIRAF.2010-01-01T00:00:00.000.hdr"), List.of(
        "Header listing for HDU #1:",
        "SIMPLE  =                    T / conforms to FITS standard",
        "INSTRUME= 'GIRAFFE '           / Instrument used",
        "MJD-OBS =          55197.75000 / Obs start",
        "EXPTIME =                 86.4 / Integration time",
        "HIERARCH ESO DPR CATG = 'SCIENCE ' / Observation category",
        "END",
        "",
        "Header listing for HDU #2:",
        "XTENSION= 'IMAGE   '           / Image extension",
        "HIERARCH ESO DET CHIP ID = 'CCD-44' / Chip",
        "END"));

    // 1:DET.CHIP.ID reads the HIERARCH card in the second block.
    OCAFile f = readOne("DPR.CATG", "1:DET.CHIP.ID");

    assertEquals("GIRAFFE", f.getKeywordValue("INSTRUME"));
    assertEquals("SCIENCE", f.getKeywordValue("DPR.CATG"));
    assertEquals("CCD-44", f.getKeywordValue("1:DET.CHIP.ID"));
    assertEquals("GIRAF.2010-01-01T00:00:00.000", f.getKeywordValue("DP.ID"));
    assertEquals("GIRAF", f.getKeywordValue("OLAS-ID"));
    assertEquals("55197", f.getKeywordValue("NIGHT"));
    // An EXPTIME of 86.4 s adds half an exposure, 43.2 / 86400 = 0.0005 days, to 55197.75.
    assertEquals("55197.750500000", f.getKeywordValue("MJD-OBS.MIDEXP"));
  }

  @Test
  void aDoublePrecisionExponentIsReadAsANumber() throws Exception {
    Files.write(dir.resolve("a.hdr"), List.of("SIMPLE  = T", "EXPTIME =              1.5D+02 / s", "END"));

    // The Fortran-style D exponent is read as 1.5 times 10 squared, and the value comes back as
    // 150.
    assertEquals("150", readOne().getKeywordValue("EXPTIME"));
  }

  @Test
  void directorySelectionIsFlatAndRecursiveSelectionDescends() throws Exception {
    fits(dir.resolve("b.fits"), new Object[] {"OBJECT", "b"});
    fits(Files.createDirectory(dir.resolve("a")).resolve("a.fits"), new Object[] {"OBJECT", "a"});

    // Without setRecursiveFileSelection only the directory's own files are read, so a/a.fits is
    // not seen; the recursive result lists it before b.fits.
    OCAFile[] flat = new OCAFileFactory(dir.toString()).createOCAFiles(0, new String[] {"OBJECT"}, null);
    OCAFileFactory factory = new OCAFileFactory(dir.toString());
    factory.setRecursiveFileSelection();
    OCAFile[] deep = factory.createOCAFiles(0, new String[] {"OBJECT"}, null);

    assertEquals(1, flat.length);
    assertEquals("b", flat[0].getKeywordValue("OBJECT"));
    assertEquals(2, deep.length);
    assertEquals("a", deep[0].getKeywordValue("OBJECT"));
    assertEquals("b", deep[1].getKeywordValue("OBJECT"));
  }

  @Test
  void unreadableAndUnsupportedFilesAreSkipped() throws Exception {
    Files.writeString(dir.resolve("bad.fits"), "not a FITS file");
    Files.createFile(dir.resolve("empty.hdr"));
    Files.writeString(dir.resolve("notes.txt"), "text");
    Files.writeString(dir.resolve("README"), "text");
    fits(dir.resolve("good.fits"), new Object[] {"OBJECT", "good"});
    List<File> skipped = new ArrayList<>();

    // gone.fits does not exist; it is reported after the directory's entries because paths are
    // handled in order.
    List<OCAFile> read = read(new String[] {dir.toString(), dir.resolve("gone.fits").toString()},
        new String[0], null, skipped);

    assertEquals(1, read.size());
    // Files with other extensions, a FITS file that fails to parse and an empty .hdr all go to
    // skipped; README sorts first because upper-case letters come before lower-case ones.
    assertEquals(List.of("README", "bad.fits", "empty.hdr", "notes.txt", "gone.fits"), names(skipped));
  }

  @Test
  void calibAndScienceFiltersKeepOnlyTheirFiles() throws Exception {
    fits(dir.resolve("a.fits"), new Object[] {"DPR.CATG", "CALIB"});
    fits(dir.resolve("b.fits"), new Object[] {"DPR.CATG", "SCIENCE"});
    fits(dir.resolve("c.fits"), new Object[] {"OBJECT", "no category"});
    String[] paths = {dir.toString()};
    String[] keywords = {"DPR.CATG"};
    List<File> skipped = new ArrayList<>();

    List<OCAFile> calib = read(paths, keywords, new CalibFileFilter(), skipped);
    assertEquals(1, calib.size());
    assertEquals("CALIB", calib.get(0).getKeywordValue("DPR.CATG"));
    // A file with no DPR.CATG card fails both filters, and a file a filter rejects goes to skipped
    // just like an unreadable one.
    assertEquals(List.of("b.fits", "c.fits"), names(skipped));

    // Both reads share the list, so it is cleared between them.
    skipped.clear();
    List<OCAFile> science = read(paths, keywords, new ScienceFileFilter(), skipped);
    assertEquals(1, science.size());
    assertEquals("SCIENCE", science.get(0).getKeywordValue("DPR.CATG"));
    assertEquals(List.of("a.fits", "c.fits"), names(skipped));
  }

  @Test
  void missingKeywordsAreUndefinedAndUnrequestedOnesAbsent() throws Exception {
    fits(dir.resolve("a.fits"), new Object[] {"EXPTIME", 10.0});

    OCAFile f = readOne("NOPE", "DPR.CATG", "5:EXTNAME");

    // EXPTIME and MJD-OBS come back present or undefined although neither is requested, so the
    // factory reads them on its own. A requested keyword missing from the file, or from an HDU
    // that does not exist such as 5, is undefined, while an unrequested one is absent.
    assertEquals("10.0", f.getKeywordValue("EXPTIME"));
    assertThrows(UndefinedValueException.class, () -> f.getKeywordValue("NOPE"));
    assertThrows(UndefinedValueException.class, () -> f.getKeywordValue("DPR.CATG"));
    assertThrows(UndefinedValueException.class, () -> f.getKeywordValue("5:EXTNAME"));
    assertThrows(UndefinedValueException.class, () -> f.getKeywordValue("MJD-OBS"));
    assertThrows(KeywordNotFoundException.class, () -> f.getKeywordValue("OBJECT"));
    // without MJD-OBS neither NIGHT nor MJD-OBS.MIDEXP is derived
    assertThrows(KeywordNotFoundException.class, () -> f.getKeywordValue("NIGHT"));
    assertThrows(KeywordNotFoundException.class, () -> f.getKeywordValue("MJD-OBS.MIDEXP"));
  }

  @Test
  void duplicatedKeywordsKeepTheLastFitsCardButSkipAnHdrFile() throws Exception {
    Path a = fits(dir.resolve("a.fits"), new Object[] {"OBJECT", "first", "OBJECX", "second"});
    // ISO-8859-1 maps every byte to one char and back, so the rewrite changes only the renamed key
    // and leaves the rest of the FITS block as it was.
    String bytes = new String(Files.readAllBytes(a), StandardCharsets.ISO_8859_1);
    // Matching the padded eight-character key field touches only that card's key, which leaves two
    // OBJECT cards.
    Files.write(a, bytes.replace("OBJECX  ", "OBJECT  ").getBytes(StandardCharsets.ISO_8859_1));
    Files.write(dir.resolve("b.hdr"), List.of("SIMPLE  = T", "OBJECT  = 'first'", "OBJECT  = 'second'", "END"));
    List<File> skipped = new ArrayList<>();

    List<OCAFile> read = read(new String[] {dir.toString()}, new String[] {"OBJECT"}, null, skipped);

    assertEquals(1, read.size());
    assertEquals("second", read.get(0).getKeywordValue("OBJECT"));
    assertEquals(List.of("b.hdr"), names(skipped));
  }

  @Test
  void extensionPrefixesSelectTheHdu() throws Exception {
    fits(dir.resolve("a.fits"), new Object[] {"EXTNAME", "P", "DET.CHIP.ID", "P"},
        new Object[] {"EXTNAME", "E1", "DET.CHIP.ID", "E1"}, new Object[] {"EXTNAME", "E2"});

    // 0: names the primary HDU, and both that form and the bare form are stored under the bare
    // keyword.
    OCAFile f = readOne("EXTNAME", "0:DET.CHIP.ID", "1:EXTNAME", "1:DET.CHIP.ID", "2:EXTNAME");

    assertEquals("P", f.getKeywordValue("EXTNAME"));
    assertEquals("P", f.getKeywordValue("DET.CHIP.ID"));
    assertEquals("E1", f.getKeywordValue("1:EXTNAME"));
    assertEquals("E1", f.getKeywordValue("1:DET.CHIP.ID"));
    assertEquals("E2", f.getKeywordValue("2:EXTNAME"));
  }

  @Test
  void wildcardKeywordsTakeTheFirstHduThatDefinesThem() throws Exception {
    fits(dir.resolve("a.fits"), new Object[] {"EXTNAME", "P", "DET.CHIP.ID", "P"},
        new Object[] {"EXTNAME", "E1", "DET.CHIP.ID", "E1", "INS.MODE", "E1"},
        new Object[] {"INS.MODE", "E2", "DET.WIN", "E2"});

    // A *: keyword is stored under its bare name and takes its value from the first HDU, in order,
    // that holds the card.
    OCAFile f = readOne("*:EXTNAME", "*:DET.CHIP.ID", "*:INS.MODE", "*:DET.WIN", "*:NOPE");

    assertEquals("P", f.getKeywordValue("EXTNAME"));
    assertEquals("P", f.getKeywordValue("DET.CHIP.ID"));
    assertEquals("E1", f.getKeywordValue("INS.MODE"));
    assertEquals("E2", f.getKeywordValue("DET.WIN"));
    // a wildcard keyword found nowhere is left out rather than undefined
    assertThrows(KeywordNotFoundException.class, () -> f.getKeywordValue("NOPE"));
  }

  @Test
  void wildcardCardsOfThePrimaryHduNeedNoOtherRequestedCard() throws Exception {
    Path hdr = Files.write(dir.resolve("a.hdr"), List.of("SIMPLE  = T", "INSTRUME= 'UVES'", "END"));
    Path fits = fits(dir.resolve("a.fits"), new Object[] {"INSTRUME", "UVES"});

    for (DataTransportFormatHandler handler
         : List.of(new HDRHandler(hdr.toString()), new FITSHandler(fits.toString()))) {
      // Both handlers must return the INSTRUME card when it is named only in the second list and
      // the first list is empty.
      assertEquals("UVES",
          handler.getFITSCardsMap(0, List.of(), List.of("INSTRUME")).get(0).get(0).getValueObject());
    }
  }

  @Test
  void anHdrFileThatFailsToParseFailsAgainWhenAskedAgain() throws Exception {
    Path hdr = Files.write(dir.resolve("a.hdr"),
        List.of("SIMPLE  = T", "OBJECT  = 'a'", "OBJECT  = 'b'", "END", "XTENSION= 'IMAGE'", "END"));
    HDRHandler handler = new HDRHandler(hdr.toString());

    // The duplicated OBJECT card makes the parse fail, and each later call must fail in the same
    // way.
    assertThrows(FileHandlerException.class, handler::getNumberOfHDUs);
    assertThrows(FileHandlerException.class, handler::getNumberOfHDUs);
  }

  @Test
  void comparatorsTakeAMissingValueAsZeroOnEitherSide() {
    // Map.of gives an immutable map and OCAFile takes a Hashtable, so the entries are copied into
    // one.
    OCAFile five = new OCAFile(new Hashtable<>(Map.of("FILENAME", "a", "V", new BigDecimal("5"))));
    OCAFile none = new OCAFile(new Hashtable<>(Map.of("FILENAME", "b")));

    // The missing V counts as 0, so 5 against it gives 1 and the reverse order gives -1.
    assertEquals(1, new OCAFileKeywordComparator("V").compare(five, none));
    assertEquals(-1, new OCAFileKeywordComparator("V").compare(none, five));
    // The array comparator gives the same result for one-element arrays of these files.
    assertEquals(-1, new OCAFileArrayComparator("V").compare(new OCAFile[] {none}, new OCAFile[] {five}));
  }
}
