package org.renvivel.oca.fits;

/**
 * Exception signalling that a data transport format handler could not read a file.
 */
public class FileHandlerException extends Exception {

  /**
   * A fixed serialVersionUID keeps serialized instances readable across builds of this class.
   */
  private static final long serialVersionUID = 3062420871659325610L;

  /**
   * @param message the detail message
   */
  public FileHandlerException(String message) {
    super(message);
  }

  /**
   * @param cause the cause
   */
  public FileHandlerException(Throwable cause) {
    // The message comes from the cause.
    super(cause);
  }

  /**
   * @param message the detail message
   * @param cause the cause
   */
  public FileHandlerException(String message, Throwable cause) {
    super(message, cause);
  }
}
