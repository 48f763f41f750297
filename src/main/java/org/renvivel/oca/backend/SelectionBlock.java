package org.renvivel.oca.backend;

import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.util.Parity;

/**
 * The files that one select statement of an action rule picked for an association block, under
 * the statement's alias.
 */
public class SelectionBlock {

  private String alias;

  /**
   * minRet must be non-null before isValid is called, because unboxing null throws
   * NullPointerException.
   */
  private Integer minRet;

  private Integer maxRet;

  private OCAFile[] selectedFiles;

  private Parity parity = Parity.NONE;

  private Boolean addToInput;

  public SelectionBlock(String alias, Integer minRet, Integer maxRet, OCAFile[] selectedFiles) {
    this.alias = alias;
    this.minRet = minRet;
    this.maxRet = maxRet;
    this.selectedFiles = selectedFiles;
  }

  public String getAlias() {
    return alias;
  }

  public OCAFile[] getSelectedFiles() {
    return selectedFiles;
  }

  public void setParity(Parity parity) {
    this.parity = parity;
  }

  /**
   * True for a "select input" statement: its files join the block's input files.
   */
  public boolean isAddToInput() {
    // An unset (null) flag counts as false.
    return addToInput != null && addToInput;
  }

  public void setAddToInput(Boolean addToInput) {
    this.addToInput = addToInput;
  }

  /**
   * A block is valid when at least minRet files were selected.
   */
  public boolean isValid() {
    // Only the lower bound is checked here, e.g. 2 files with minRet 3 is invalid.
    return selectedFiles.length >= minRet;
  }

}
