/*
 * Holds the state of one association block as the rule steps fill it in: the input files, the
 * calibrations associated to them, the products, and the recipe with its parameters, plus a
 * validity flag that starts true. The first input file acts as the exemplar, and the name,
 * instrument and date helpers read from it or from all inputs, so they need at least one input
 * file. Setters store the arrays and lists they are given as they are.
 */
package org.renvivel.oca.backend;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedValueException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A group of input files to be processed by one action, with the calibrations associated to them,
 * the recipe and the products it makes.
 */
public class AssociationBlock {

  private static final Logger LOGGER = LoggerFactory.getLogger(AssociationBlock.class);

  /**
   * getMessages hands out this list itself, so callers append to it directly.
   */
  private List<String> messages = new ArrayList<>();

  private int minRequestedFiles;

  private boolean valid = true;

  /**
   * Starts empty; getExemplar and getModifiedMjdObs need it to hold at least one file.
   */
  private OCAFile[] inputFiles = new OCAFile[0];

  private OCAFile[] associatedFiles = new OCAFile[0];

  private OCAFile[] productFiles = new OCAFile[0];

  private String action;

  private String groupEvent;

  private String groupEventExt;

  private String[] matchKeywords = {};

  private List<SelectionBlock> selectionBlocks = new ArrayList<>();

  private String recipe;

  private List<String> recipeParams = new ArrayList<>();

  private Integer priority;

  public List<String> getMessages() {
    return messages;
  }

  public void setMinRequestedFiles(int minRequestedFiles) {
    this.minRequestedFiles = minRequestedFiles;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public OCAFile[] getInputFiles() {
    return inputFiles;
  }

  public void setInputFiles(OCAFile[] inputFiles) {
    this.inputFiles = inputFiles;
  }

  public OCAFile[] getAssociatedFiles() {
    return associatedFiles;
  }

  public void setAssociatedFiles(OCAFile[] associatedFiles) {
    this.associatedFiles = associatedFiles;
  }

  public OCAFile[] getProductFiles() {
    return productFiles;
  }

  public void setProductFiles(OCAFile[] productFiles) {
    this.productFiles = productFiles;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getGroupEvent() {
    return groupEvent;
  }

  public void setGroupEvent(String groupEvent) {
    this.groupEvent = groupEvent;
  }

  public void setGroupEventExt(String groupEventExt) {
    this.groupEventExt = groupEventExt;
  }

  public String[] getMatchKeywords() {
    return matchKeywords;
  }

  public void setMatchKeywords(String[] matchKeywords) {
    this.matchKeywords = matchKeywords;
  }

  public void setSelectionBlocks(List<SelectionBlock> selectionBlocks) {
    this.selectionBlocks = selectionBlocks;
  }

  public String getRecipe() {
    return recipe;
  }

  public void setRecipe(String recipe) {
    this.recipe = recipe;
  }

  public String[] getRecipeParams() {
    // toArray builds a new array on each call, so changes to the result do not reach recipeParams.
    return recipeParams.toArray(new String[0]);
  }

  public void setRecipeParams(List<String> recipeParams) {
    this.recipeParams = recipeParams;
  }

  public Integer getPriority() {
    return priority;
  }

  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  /**
   * The first input file; its cards stand for the whole block.
   */
  public OCAFile getExemplar() {
    // Throws ArrayIndexOutOfBoundsException when the block has no input files.
    return inputFiles[0];
  }

  /**
   * The exemplar's DP.ID, so that a product named r.&lt;DP.ID&gt;_&lt;ext&gt; maps back to this
   * block's AB file.
   */
  public String getABName() {
    String abName = OCAFile.UNDEFINED;
    try {
      // Only the two checked lookup exceptions are caught; on either, the name stays
      // OCAFile.UNDEFINED and a warning is logged.
      abName = getExemplar().getKeywordValue(OCAFile.DP_ID);
    } catch (KeywordNotFoundException | UndefinedValueException e) {
      LOGGER.warn("No DP.ID for AB name: " + e.getMessage());
    }
    return abName;
  }

  public String getInstrument() throws KeywordNotFoundException {
    try {
      return getExemplar().getInstrument();
    } catch (UndefinedValueException e) {
      // An undefined value is reported as a missing keyword, so callers handle one exception type.
      throw new KeywordNotFoundException(e.getMessage());
    }
  }

  /**
   * The mean MJD-OBS of the input files.
   */
  public BigDecimal getModifiedMjdObs() throws KeywordNotFoundException, UndefinedValueException {
    BigDecimal sum = BigDecimal.ZERO;
    for (OCAFile file : inputFiles) {
      sum = sum.add(file.getMjdObs());
    }
    // DECIMAL128 keeps divide from throwing on quotients that do not terminate, such as a sum
    // divided by 3. For example, MJDs 59000.1 and 59000.3 sum to 118000.4, and dividing by 2 gives
    // 59000.2. With no input files the divisor is zero and divide throws ArithmeticException.
    return sum.divide(BigDecimal.valueOf(inputFiles.length), MathContext.DECIMAL128);
  }

  /**
   * The root directory of the products: the system property PROD_DIR, "." when unset.
   */
  public String getProductDir() {
    // The property is read on every call, so a value set later is seen.
    String prodDir = System.getProperty("PROD_DIR");
    return (prodDir == null) ? "." : prodDir;
  }

}
