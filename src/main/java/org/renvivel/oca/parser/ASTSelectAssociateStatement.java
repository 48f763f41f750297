package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.oca.util.AggregatedBy;
import org.renvivel.oca.util.AssociationPreference;
import org.renvivel.oca.util.MatchType;
import org.renvivel.oca.util.OCAFileIndex;
import org.renvivel.oca.util.Parity;
import org.renvivel.oca.util.SkyPositionHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects files from the input or calibration list that satisfy the child condition, ranks them by
 * distance on the ORDER BY keyword, trims them to the requested min, max and parity, and records
 * the result as a SelectionBlock.
 */
public class ASTSelectAssociateStatement extends SimpleNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(ASTSelectAssociateStatement.class);
  String dataSource;
  String alias;
  Boolean addToInput;
  String orderByKeyword = "MJD-OBS.MOD";
  String indexKeyword;
  String indexValue;
  AggregatedBy aggregatedBy;

  public ASTSelectAssociateStatement(int id) {
    super(id);
  }

  public ASTSelectAssociateStatement(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public void interpret(OCAState state) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    List<Hashtable<String, Object>> allSelectedCards = new ArrayList<>();
    List<Hashtable<String, Object>> selectableFiles = Collections.emptyList();
    if ("calibFiles".equals(dataSource)) {
      // Use only the index corresponding to indexKeyword, if specified
      if (indexKeyword != null && indexValue != null) {
        OCAFileIndex index = state.getCalibFilesIndexer().getIndexByKey(indexKeyword);
        // When the index or its key has no entry, selectableFiles stays empty and an empty
        // SelectionBlock is still added.
        if (index != null && (index.getFilesListForKey(indexValue) != null)) {
          List<OCAFile> calibFiles = index.getFilesListForKey(indexValue);
          selectableFiles = OCAFile.getOCAFilesAsCards(calibFiles, getMetaKeywordCorpus());
        }
      }
      // Default (no specific index set by INDEX keyword) to finding all matching calibration
      else {
        selectableFiles = state.calibFiles;
      }
    }
    else {
      selectableFiles = state.inputFiles;
    }
    // Computed once before the loop; it is null when ordering by SKY.POSITION, and that branch
    // never subtracts it.
    BigDecimal inputFileOrderByValue = getInputFileOrderByValue(state);
    for (Hashtable<String, Object> file : selectableFiles) {
      // Map files to Statement
      // Symtab: value table
      state.symtab = file;
      // THE STATEMENT IS EXECUTED!!!
      jjtGetChild(0).interpret(state);
      // The child condition leaves a Boolean on the stack; popping it here keeps the stack
      // balanced across iterations.
      if ((Boolean) state.stack[state.top--]) {
        // Found a selected calibration file
        Hashtable<String, Object> selectedCards = new Hashtable<>(state.symtab);
        selectedCards.put("ALIAS", alias);
        selectedCards.put("MATCH.TYPE", state.matchType.getType());
        if ("SKY.POSITION".equals(orderByKeyword)) {
          try {
            selectedCards.put("DISTANCE", new BigDecimal(SkyPositionHelper
                .angularDistance(state.inputFileSymtab, selectedCards)));
          }
          catch (NumberFormatException e) {
            LOGGER.error("Failed to compute angular distance between ("
                + state.inputFileSymtab.get("RA") + ","
                + state.inputFileSymtab.get("DEC") + ") and ("
                + selectedCards.get("RA") + ","
                + selectedCards.get("DEC") + ")");
            // NaN is stored as a Double, not a BigDecimal, so the comparator has to test for it
            // before casting.
            selectedCards.put("DISTANCE", Double.NaN);
          }
        }
        else {
          BigDecimal calibFileOrderByValue = getCalibFileOrderByValue(selectedCards);
          // Absolute difference, e.g. 59000.75 against 59000.25 gives 0.50, so earlier and later
          // files rank equally.
          selectedCards.put("DISTANCE",
              calibFileOrderByValue.subtract(inputFileOrderByValue).abs());
        }
        allSelectedCards.add(selectedCards);
      }
    }
    // Check parity
    Integer numProds = allSelectedCards.size();
    // For example, with 4 products and ODD parity, newSize becomes 3; with 3 products and EVEN
    // parity, it becomes 2.
    boolean adjustToParity = (numProds % 2 == 0 && state.getParity() == Parity.ODD)
        || (numProds % 2 != 0 && state.getParity() == Parity.EVEN);
    Integer newSize = null;
    if (adjustToParity) {
      // Drop one product to obtain the requested parity
      newSize = numProds - 1;
    }
    // Check max
    if (numProds.compareTo(state.getMaxRet()) > 0) {
      newSize = state.getMaxRet();
    }
    // Check min
    if (numProds.compareTo(state.getMinRet()) < 0) {
      LOGGER.warn("Could not find enough products of type " + alias + " for " + state
          .getFromInputFileSymtab("FILENAME") + "."
          + " Requested " + state.getMinRet() + ". Found " + numProds + ".");
    }
    // Apply decrement
    else {
      if (newSize != null) {
        LOGGER.debug("Discarding " + (numProds - newSize) + " surplus products of type " + alias
            + " for " + state.getFromInputFileSymtab("FILENAME") + ".");
        // We want to discard the calibrations with highest distance
        Collections.sort(allSelectedCards, new CalibFileComparator());
        // After sorting, the best-ranked entries sit at the front, so this removes the tail with
        // the greatest distance.
        allSelectedCards.subList(newSize, numProds).clear();
      }
    }
    List<OCAFile> ocaFiles = new ArrayList<>();
    for (Hashtable<String, Object> selectedCards : allSelectedCards) {
      OCAFile selectedFile = new OCAFile(selectedCards);
      selectedFile.setMatchType(MatchType.getEnum((String) selectedCards.get("MATCH.TYPE")));
      ocaFiles.add(selectedFile);
    }
    SelectionBlock sb = new SelectionBlock(alias, state.getMinRet(), state.getMaxRet(),
        ocaFiles.toArray(new OCAFile[0]));
    sb.setParity(state.getParity());
    sb.setAddToInput(addToInput);
    state.getSelectionBlocks().add(sb);
    // Always reset min and max
    state.setMinRet(1);
    state.setMaxRet(1);
    // Always reset parity
    state.setParity(Parity.NONE);
  }

  /**
   * Ranking order: complete files first, then smaller DISTANCE, with NaN distances last, then the
   * VIRTUAL preference as a tie-break.
   */
  private class CalibFileComparator implements Comparator<Hashtable<String, Object>> {
    /*
     * Complete files come first; missing COMPLETE values leave the order unchanged
     */
    private int compareCompleteness(Hashtable<String, Object> file1,
                                    Hashtable<String, Object> file2) {
      Boolean isFile1Complete = (Boolean) file1.get("COMPLETE");
      Boolean isFile2Complete = (Boolean) file2.get("COMPLETE");
      if (isFile1Complete == null || isFile2Complete == null || isFile1Complete
          .equals(isFile2Complete)) {
        return 0;
      }
      return isFile1Complete.booleanValue() ? -1 : 1;
    }

    /*
     * Orders by the VIRTUAL value according to the association preference
     */
    private int comparePreference(Hashtable<String, Object> file1, Hashtable<String, Object> file2) {
      Boolean isFile1Virtual = (Boolean) file1.get("VIRTUAL");
      Boolean isFile2Virtual = (Boolean) file2.get("VIRTUAL");
      if (AssociationPreference.getPreference() == AssociationPreference.NONE
          || isFile1Virtual == null || isFile2Virtual == null
          || isFile1Virtual.equals(isFile2Virtual)) {
        return 0;
      }
      if (AssociationPreference.getPreference() == AssociationPreference.VIRTUAL && isFile1Virtual
          || AssociationPreference.getPreference() == AssociationPreference.REAL && !isFile1Virtual)
        return -1;
      return 1;
    }

    @Override
    public int compare(Hashtable<String, Object> file1, Hashtable<String, Object> file2) {
      // Completeness always prevails
      int res = compareCompleteness(file1, file2);
      if (res != 0) {
        return res;
      }
      Object dist1 = file1.get("DISTANCE");
      Object dist2 = file2.get("DISTANCE");
      // If an angular distance could not be calculated, use priorities set by
      // ASSOC ON command
      if (dist1.equals(Double.NaN) && dist2.equals(Double.NaN)) {
        return comparePreference(file1, file2);

      }
      if (dist1.equals(Double.NaN)) {
        return 1;
      }
      if (dist2.equals(Double.NaN)) {
        return -1;
      }
      // Order by distance
      res = ((BigDecimal) dist1).compareTo((BigDecimal) dist2);
      // If the two distances are equal, use priorities set by
      // ASSOC ON command
      return res == 0 ? comparePreference(file1, file2) : res;
    }
  }

  /* Extract
   * the value of the ORDER BY keyword from the exemplar file, or the
   * aggregated value if an aggregate function is set.
   * Returns null when ordering by sky position and zero if no numeric value
   * is available.
   * If the modified MJD-OBS.MOD keyword is missing, MJD-OBS is used instead.
 */
  private BigDecimal getInputFileOrderByValue(OCAState state) {
    if ("SKY.POSITION".equals(orderByKeyword)) {
      return null;
    }
    BigDecimal value = BigDecimal.ZERO;
    if (aggregatedBy == null) {
      String keyword = orderByKeyword;
      Object object = state.getFromInputFileSymtab(keyword);
      // If not found, fall back from MJD-OBS.MOD to MJD-OBS for this exemplar only
      if (object == null && "MJD-OBS.MOD".equals(keyword)) {
        LOGGER.warn(
            "Modified MJD-OBS is not available in exemplar file " + state
                .getFromInputFileSymtab("FILENAME"));
        keyword = "MJD-OBS";
        object = state.getFromInputFileSymtab(keyword);
      }
      if (object == null || object instanceof UndefinedFITSValue) {
        LOGGER.error(keyword + " is not available in exemplar file " + state
            .getFromInputFileSymtab("FILENAME"));
      }
      else if (object instanceof BigDecimal) {
        value = (BigDecimal) object;
      }
      else if (object instanceof BigInteger) {
        value = new BigDecimal((BigInteger) object);
      }
      else {
        LOGGER.warn(keyword + " cannot be converted to a numeric value.");
      }
    }
    else {
      // ORDER BY an aggregate function
      List<BigDecimal> values = AggregatedBy.collectValues(state.abInputFiles, orderByKeyword);
      // apply the function
      value = aggregatedBy.calculate(values);
    }
    return value;
  }

  /**
   * Calibration files are always read with MJD-OBS, never MJD-OBS.MOD; a missing or non-numeric
   * value counts as zero.
   */
  private BigDecimal getCalibFileOrderByValue(Hashtable<?, ?> file) {
    String keyword = orderByKeyword;
    if (keyword.equals("MJD-OBS.MOD")) {
      keyword = "MJD-OBS";
    }
    Object value = file.get(keyword);
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    else if (value instanceof BigInteger) {
      return new BigDecimal((BigInteger) value);
    }
    else
      return BigDecimal.ZERO;
  }
}
