package org.renvivel.oca.fits;

/**
 * Exception signalling that a requested keyword is not available in a file.
 */
public class KeywordNotFoundException extends Exception {

  /**
   * The same serialized form across builds.
   */
  private static final long serialVersionUID = -2518713052862547735L;

  /**
   * Constructs a new <code>KeywordNotFoundException</code> with the specified detail message.
   *
   * @param message the detail message
   */
  public KeywordNotFoundException(String message) {
    super(message);
  }
}
