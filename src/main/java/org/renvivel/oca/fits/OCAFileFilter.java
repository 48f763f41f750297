package org.renvivel.oca.fits;

/**
 * Decides which OCAFiles an OCAFileFactory keeps.
 */
public interface OCAFileFilter {

  /**
   * Tells whether a file is accepted.
   *
   * @param f the oca file
   * @return true if the file is to be kept
   */
  boolean filter(OCAFile f);
}
