package org.renvivel.oca.fits;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvivel.util.filesystem.DirectoryFileSelectionModel;
import org.renvivel.util.filesystem.FileSelectionModel;
import org.renvivel.util.filesystem.RecursiveFileSelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a factory class for instantiating arrays of OCAFiles.
 */
public class OCAFileFactory {

  /** the root directory */
  private String rootDir = ".";

  /** the file selection model used to determine which files get considered */
  private FileSelectionModel fileSelectionModel = null;

  /** the logger for this class */
  private static final Logger LOGGER = LoggerFactory.getLogger(OCAFileFactory.class);

  /**
   * Creates a new instance.
   *
   * @param directory the root directory
   */
  public OCAFileFactory(String directory) {
    LOGGER.trace("OCAFileFactory::OCAFileFactory()");
    rootDir = directory;
    fileSelectionModel = new DirectoryFileSelectionModel(rootDir);
  }

  /**
   * Creates a new instance.
   *
   * @param filesAndDirectories the files and directories to consider
   */
  public OCAFileFactory(String[] filesAndDirectories) {
    LOGGER.trace("OCAFileFactory::OCAFileFactory(String[])");
    // Only a DirectoryFileSelectionModel is set up here and rootDir keeps its default "."; a later
    // setRecursiveFileSelection() therefore walks "." and discards the given files and
    // directories.
    fileSelectionModel = new DirectoryFileSelectionModel(filesAndDirectories);
  }

  /**
   * Sets the file selection model for this instance to a recursive directory traversal.
   */
  public void setRecursiveFileSelection() {
    LOGGER.trace("OCAFileFactory::setRecursiveFileSelection()");
    // Replaces whatever model a constructor set up, so this must be called before createOCAFiles
    // to have any effect.
    fileSelectionModel = new RecursiveFileSelectionModel(rootDir);
  }

  /**
   * Returns the root directory for this factory instance.
   *
   * @return the root directory for this factory instance
   */
  public String getRootDir() {
    LOGGER.trace("OCAFileFactory::getRootDir()");
    return rootDir;
  }

  /**
   * Creates an array of OCAFiles, following symbolic links.
   *
   * @param extension the FITS extension number to be considered while collecting required keyword
   *     values
   * @param keywords a list of keywords to consider ("interesting" ones) in addition to the default
   *     ones hardcoded by the application
   * @param filter the file filter instance (all files are accepted if null)
   * @return an array of OCAFiles
   */
  public OCAFile[] createOCAFiles(Integer extension, String[] keywords, OCAFileFilter filter) {
    // Symbolic links are always resolved here, so FILENAME holds the canonical path while LINKNAME
    // keeps the listed path.
    return createOCAFiles(extension, keywords, filter, true);
  }

  /**
   * This method returns an array of OCAFiles, that is populated using the file extension-specific
   * handlers.
   *
   * <p><strong>Attention:</strong> If <em>followLinks</em> is <code>true</code>, symbolic links
   * are resolved and the resolved path is used as the filename of the file.
   *
   * @param extension the FITS extension number to be considered while collecting required keyword
   *     values
   * @param keywords a list of keywords to consider ("interesting" ones) in addition to the default
   *     ones hardcoded by the application
   * @param filter the file filter instance (all files are accepted if null)
   * @param followLinks whether symbolic links are resolved to determine the filename returned in
   *     its place
   * @return an array of OCAFiles
   */
  public OCAFile[] createOCAFiles(Integer extension, String[] keywords,
                                  OCAFileFilter filter, boolean followLinks) {
    LOGGER.trace("OCAFileFactory::createOCAFiles(int, String[], OCAFileFilter)");

    ArrayList<OCAFile> readFiles = new ArrayList<OCAFile>();
    ArrayList<File>    skippedFiles = new ArrayList<File>();
    createOCAFiles(extension, keywords, filter, readFiles, skippedFiles, followLinks);

    OCAFile[] fileArray = new OCAFile[readFiles.size()];
    return readFiles.toArray(fileArray);
  }

  /**
   * Fills the caller's lists rather than returning them; a file can land in skippedFiles and still
   * be in readFiles, or appear in skippedFiles more than once, when one HDU fails to convert.
   * Throws NullPointerException if keywords, readFiles or skippedFiles is null; a null filter
   * accepts everything through DefaultFileFilter.
   */
  public void createOCAFiles(Integer extension, String[] keywords,
                             OCAFileFilter filter, List<OCAFile> readFiles,
                             List<File> skippedFiles, boolean followLinks) {
    if ((keywords == null) || (readFiles == null) || (skippedFiles == null)) {
      String message = "null parameter(s):"
                       + (keywords == null ? " keywords" : "")
                       + (readFiles == null ? " readFiles" : "")
                       + (skippedFiles == null ? " skippedFiles" : "") + ".";
      LOGGER.error(message);
      throw new NullPointerException(message);
    }
    if (filter == null) {
      filter = new DefaultFileFilter();
    }

    // Create union of default and requested keywords.
    Set<String> tmpData = new TreeSet<String>(Arrays.asList(keywords));
    // START: default entries
    // = File
    tmpData.add("INSTRUME");
    // The TreeSet drops duplicates, so a caller may also request any of these default keywords
    // without effect.
    tmpData.add("MJD-OBS");
    // = Program
    tmpData.add("OBS.PROG.ID");
    tmpData.add("OBS.ID");
    // = DetectorCharacteristics
    tmpData.add("EXPTIME");
    // = TemplateSignatureTiming
    tmpData.add("TPL.START");
    tmpData.add("TPL.EXPNO");
    tmpData.add("TPL.NEXP");
    // = Pointing
    tmpData.add("RA");
    tmpData.add("DEC");
    // END: default entries
    final String[] requestedData = tmpData.toArray(new String[0]);

    // Group the requested keywords by the HDU they are to be read from.
    final Map<Integer, List<String>> requestedDataByExtension 
      = TypedHeaderCardKeyHelper.getRequestedKeywordsByExtension(requestedData);
    // Must handle wildcard keywords with free extension specifier [i].
    final List<String> wildcardList = TypedHeaderCardKeyHelper.getWildcardKeywords(requestedData);

    Vector<String> files = fileSelectionModel.getFileList();
    for (String linkname : files) {
      String filename = linkname;
      if (followLinks) {
        // A null result marks a path that could not be resolved; it is reported as skipped below
        // instead of failing the whole run.
        filename = OCAFile.getCanonicalPath(linkname);
      }
      if (filename == null) {
        LOGGER.warn("skipping invalid pathname [" + linkname + "].");
        skippedFiles.add(new File(linkname));
      } else {
        // First, we need to identify the type of file handler that is used.
        DataTransportFormatHandler handler = null;
        int    indexOfLastDot = filename.lastIndexOf('.');
        // Files with no dot anywhere in the path cannot be matched to a handler and are skipped.
        if (indexOfLastDot < 0) {
          LOGGER.debug("skipping unidentifiable file [" + linkname + "].");
          skippedFiles.add(new File(linkname));
        } else {
          // Lowercasing lets ".FITS" or ".Hdr" match; ".fz" is accepted only as the suffix of
          // ".fits.fz", so "x.fz" is skipped.
          String ext = filename.substring(indexOfLastDot).toLowerCase();
          if (ext.equals(".hdr")) {
            LOGGER.debug("invoking HDR file handler for file [" + linkname + "].");
            try {
              handler = new HDRHandler(filename);
            } catch (FileHandlerException e) {
              LOGGER.error("could not handle file [" + linkname + "] as an HDR file ["
                           + e.getMessage() + "].", e);
              skippedFiles.add(new File(linkname));
            }
          } else if (ext.equals(".fits") || ext.equals(".tfits")
                     || (ext.equals(".fz") && filename.endsWith(".fits.fz"))) {
            LOGGER.debug("invoking FITS file handler for file [" + linkname + "].");
            try {
              handler = new FITSHandler(filename);
            } catch (FileHandlerException e) {
              LOGGER.error("could not handle file [" + linkname + "] as a FITS file ["
                           + e.getMessage() + "].", e.getMessage());
              skippedFiles.add(new File(linkname));
            }
          } else {
            // unsupported file type
            LOGGER.debug("skipping file [" + linkname + "] of unsupported type.");
            skippedFiles.add(new File(linkname));
          }
        }

        // At this point we have a file handler object, or the object is null and the file has
        // been logged and added to the list of skipped files.
        if (handler != null) {
          final Map<Integer, List<TypedHeaderCard>> cards = new HashMap<>();
          // Copied per file because found wildcard keys are removed below; sharing the list would
          // stop later files from searching for them.
          final List<String> copyOfWildcardList = new LinkedList<>(wildcardList);
          
          final Set<Integer> hduSet = new HashSet<>(requestedDataByExtension.keySet());
          try {
            // A wildcard may match in any HDU, so every HDU of the file is visited, not only those
            // named explicitly.
            if(!copyOfWildcardList.isEmpty()) { // need to add all HDUs for wildcard
              for(int hdu = 0; hdu < handler.getNumberOfHDUs(); hdu++) {
                hduSet.add(hdu);
              }
            }
            for(Integer hdu : hduSet) {
              List<String> requestedKeywords = requestedDataByExtension.get(hdu);
              if(requestedKeywords == null) {
                requestedKeywords = Collections.emptyList();
              }
              // Nothing to read from this HDU, so the handler call is skipped.
              if(requestedKeywords.isEmpty() && copyOfWildcardList.isEmpty()) {
                continue;
              }
              final Map<Integer, List<TypedHeaderCard>> headerCards 
                = handler.getFITSCardsMap(hdu, requestedKeywords, copyOfWildcardList);
              // wildcard keywords found in the primary HDU are not searched for any further
              if(headerCards.containsKey(0)) {
                // Once a wildcard key is found in the primary HDU it is removed from the search.
                // HashSet iteration order is not guaranteed, so HDU 0 is not necessarily visited
                // first.
                for(TypedHeaderCard card : headerCards.get(0)) {
                  copyOfWildcardList.remove(card.getKey(TypedHeaderCard.SHORT_DOTTED));
                }
              }
              addToCards(cards, headerCards);
            }
          } catch (FileHandlerException e) {
            LOGGER.error("unable to retrieve FITS cards for file [" + linkname + "] ["
                         + e.getMessage() + "].", e);
            skippedFiles.add(new File(linkname));
            handler.dispose();
            continue;
          }
          
          handler.dispose();
          
          // Now, convert the header cards to data ... we can do that at a single point ...
          // We hash into Java objects, with simple property names (i.e. HIERARCH. + ESO. prefix
          // is removed).
          final Hashtable<String, Object> keywordValues = new Hashtable<>();
          for (Integer headerNumber : cards.keySet()) {
            try {
              // Keys from different HDUs share one table; prefixed extension keys keep them apart,
              // and a conversion failure in one HDU only drops that HDU's keys.
              keywordValues.putAll(arrayOfCardsToHashtable(cards.get(headerNumber), headerNumber));
            } catch (TypedHeaderCardException e) {
              // corresponding error is logged within this call as well
              LOGGER.error("unable to convert FITS cards to hashtable for file ["
                           + linkname + "] [" + e.getMessage() + "].", e);
              skippedFiles.add(new File(linkname));
            }
          }

          // Add meta data that are not part of the FITS header.
          keywordValues.put("FILENAME", filename);
          keywordValues.put("LINKNAME", linkname);
          keywordValues.put("COMPLETE", Boolean.TRUE);
          keywordValues.put("VIRTUAL", Boolean.FALSE);

          // Derive the OLAS ID from the file name (without directory, optional "r." prefix
          // and everything from the first dot on).
          String olasID;
          // Needs a '/' in the path and a dot after the basename. For example
          // "/data/r.ABC.2004.fits" gives "ABC", and "/data/ABC" does not match.
          Pattern p = Pattern.compile(".*/(r\\.){0,1}([^.]*)\\..*");
          Matcher m = p.matcher(filename);
          if (m.matches() == true) {
            olasID = m.group(2);
          } else {
            LOGGER.warn("could not determine the OLAS ID for file [" + linkname + "].");
            olasID = "";
          }
          keywordValues.put("OLAS-ID", olasID.toUpperCase());
          // DP.ID keeps everything up to the last dot, so "/d/r.ABC.2004.fits" gives "r.ABC.2004",
          // unlike OLAS-ID.
          keywordValues.put("DP.ID", makeDpId(filename));

          // Calculate the "night" value from MJD-OBS
          BigInteger nightVal = calcNight(keywordValues.get("MJD-OBS"));
          if (nightVal != null) {
            keywordValues.put("NIGHT", nightVal);
          }
          
          // Calc the mid-exposure MJD from MJD-OBS and EXPTIME
          BigDecimal mjdMidexp = calcMjdMidexp(keywordValues.get("MJD-OBS"),
              keywordValues.get("EXPTIME"));
          if (mjdMidexp != null) {
            keywordValues.put("MJD-OBS.MIDEXP", mjdMidexp);
          }

          final OCAFile ocaFile = new OCAFile(keywordValues);
          // The filter sees the finished OCAFile, derived keys included, so it can test NIGHT or
          // OLAS-ID.
          if (filter.filter(ocaFile)) {
            LOGGER.debug("file filter accepted file [" + linkname + "].");
            readFiles.add(ocaFile);
          } else {
            LOGGER.debug("file filter rejected file [" + linkname + "].");
            skippedFiles.add(new File(linkname));
          }
        }
      }
    }
  }

  /**
   * Adds the cards from the given map <code>results</code> to the given map <code>cards</code>.
   *
   * @param cards	map to add to
   * @param results map to add cards from
   */
  private void addToCards(final Map<Integer, List<TypedHeaderCard>> cards,
                          final Map<Integer, List<TypedHeaderCard>> results) {
    for (final Integer headerNumber : results.keySet()) {
      // An existing list is reused when it is non-empty, so cards for the same HDU from several
      // calls accumulate.
      if (cards.get(headerNumber) == null || cards.get(headerNumber).isEmpty()) {
        cards.put(headerNumber, new ArrayList<TypedHeaderCard>());
      }
      cards.get(headerNumber).addAll(results.get(headerNumber));
    }
  }
  
  /**
   * Converts an array of header cards to a hashtable.
   *
   * @param cards an array of header cards
   * @return a hashtable
   * @throws TypedHeaderCardException in case something is wrong with the conversion
   */
  public static Hashtable<String, Object> convertArrayOfCardsToHashtable(TypedHeaderCard[] cards)
      throws TypedHeaderCardException {
    LOGGER.trace("OCAFileFactory::convertArrayOfCardsToHashtable()");
    // A null header number means no extension prefix is added to any key.
    return arrayOfCardsToHashtable(Arrays.asList(cards), null);
  }

  /**
   * Converts a list of header cards to a hashtable.
   *
   * @param cards a list of header cards
   * @param headerNumber the number of the HDU the cards come from, used as key prefix if not
   *     null and not 0
   * @return a hashtable
   * @throws TypedHeaderCardException in case something is wrong with the conversion
   */
  private static Hashtable<String, Object> arrayOfCardsToHashtable(List<TypedHeaderCard> cards,
          Integer headerNumber) throws TypedHeaderCardException {
    if (cards == null) {
      String message = "OCAFileFactory::convertArrayOfCardsToHashtable() - cards must not be null.";
      LOGGER.error(message);
      throw new NullPointerException(message);
    }

    // Here's the real conversion ... everything else is handling of special cases.
    final Hashtable<String, Object> keyValues = new Hashtable<String, Object>();
    for (TypedHeaderCard currentCard : cards) {
      // the hashtable always has keys in format 0 (dotted short form)
      String currentKey = currentCard.getKey(TypedHeaderCard.SHORT_DOTTED);
      
      // keys of extension HDUs get the header number as prefix
      if(headerNumber != null && headerNumber != 0) {        
        // HDU 0 and direct callers keep bare keys; only extension HDUs get a prefix, so the same
        // keyword from two HDUs does not collide.
        currentKey = TypedHeaderCardKeyHelper.addExtensionPrefix(headerNumber, currentKey);
      }
      
      switch (currentCard.getType()) {
        case TypedHeaderCard.UNDEFINED :
        case TypedHeaderCard.UNTYPED :
        case TypedHeaderCard.STRING :
        case TypedHeaderCard.BOOLEAN :
        case TypedHeaderCard.INTEGER :
        case TypedHeaderCard.FLOAT :
          // UNDEFINED and UNTYPED cards are stored as their marker objects, so a present but
          // valueless keyword stays distinguishable from a missing one.
          keyValues.put(currentKey, currentCard.getValueObject());
          break;
        default :
          String message = "OCAFileFactory::convertArrayOfCardsToHashtable()"
                           + " - type error for keyword '" + currentKey
                           + "' with type '" + currentCard.getTypeString() + "'.";
          LOGGER.error(message);
          // A single card of unknown type aborts the whole list, and the keys gathered so far are
          // dropped.
          throw new TypedHeaderCardException(message);
      }
    }
    return keyValues;
  }

  /**
   * Gets the root of the filename string as default for the DP.ID.
   *
   * @param filename the absolute OLAS filename
   * @return the root of the filename string
   */
  public static String makeDpId(String filename) {
    LOGGER.trace("OCAFileFactory::makeDpId()");
    if (filename == null) {
      String message = "OCAFileFactory::makeDpId() - filename must not be null.";
      LOGGER.error(message);
      throw new NullPointerException(message);
    }
    String basename = new File(filename).getName();
    String dpId = basename;
    int indexOfLastDot = basename.lastIndexOf('.');
    // Checking "> 0" keeps a leading-dot name such as ".hidden" whole instead of producing an
    // empty id.
    if (indexOfLastDot > 0) {
      dpId = basename.substring(0, indexOfLastDot);
    }
    return dpId;
  }

  /**
   * Calculates mjd + (exptime / 86400 / 2) with a precision of 1*10<sup>-9</sup>, using
   * <code>java.math.RoundingMode.HALF_EVEN</code>.
   * 
   * @param mjdObsOb
   *          MJD value as Object, preferably a BigDecimal.
   * @param exptimeOb
   *          Exposure time in seconds as Object, preferably a BigDecimal.
   * @return The mid exposure MJD value as BigDecimal, or null if a value is missing or
   *         undefined, or MJD-OBS is zero.
   */
  private BigDecimal calcMjdMidexp(final Object mjdObsOb, final Object exptimeOb) {
    if (mjdObsOb != null && !(mjdObsOb instanceof org.renvivel.oca.fits.UndefinedFITSValue)
        && exptimeOb != null && !(exptimeOb instanceof org.renvivel.oca.fits.UndefinedFITSValue)) {
      final BigDecimal mjdObs = new BigDecimal(mjdObsOb.toString());
      final BigDecimal exptime = new BigDecimal(exptimeOb.toString());
      // A zero MJD-OBS gives no value. The exposure time is compared by reference: only the
      // BigDecimal.ZERO instance would fail it, and a parsed "0" passes.
      if (mjdObs.signum() != 0 && exptime != BigDecimal.ZERO) {
        // Worked example: exptime 300 s gives 300/86400 = 0.003472222, then /2 = 0.001736111, so
        // MJD 55000.5 becomes 55000.501736111. Rounding happens at each division to 9 places.
        return mjdObs.add(exptime.divide(BigDecimal.valueOf(24 * 60 * 60), 9, RoundingMode.HALF_EVEN)
            .divide(BigDecimal.valueOf(2), 9, RoundingMode.HALF_EVEN));
      }
    }
    return null;
  }

  /**
   * @param mjdObsOb
   *          Object containing a number
   * @return The night as BigInteger, i.e. the MJD value minus 0.5 truncated to an integer, or
   *         null if the value is missing, undefined or zero.
   */
  private BigInteger calcNight(final Object mjdObsOb) {
    if (mjdObsOb != null && !(mjdObsOb instanceof org.renvivel.oca.fits.UndefinedFITSValue)) {
      final BigDecimal mjdObs = new BigDecimal(mjdObsOb.toString());
      if (mjdObs.signum() != 0) {
        // toBigInteger truncates toward zero. For example 55000.3 - 0.5 = 54999.8 gives 54999, so
        // the night boundary falls at MJD fraction .5.
        return mjdObs.subtract(BigDecimal.valueOf(0.5)).toBigInteger(); // Always scale 0
      }
    }
    return null;
  }

}
