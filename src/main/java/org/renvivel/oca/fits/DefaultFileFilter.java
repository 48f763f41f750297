package org.renvivel.oca.fits;

/**
 * File filter that accepts every file.
 */
public class DefaultFileFilter implements OCAFileFilter {

  @Override
  public boolean filter(OCAFile f) {
    // A factory using this filter keeps every file it reads.
    return true;
  }
}
