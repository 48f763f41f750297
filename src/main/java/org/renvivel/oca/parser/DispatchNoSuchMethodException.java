package org.renvivel.oca.parser;

/**
 * 
 * DispatchNoSuchMethodException is thrown when a required method is not found
 * for dispatching.
 *
 **/

public class DispatchNoSuchMethodException extends RuntimeException {

    /**
     * Fixed serial version so serialized instances stay compatible while fields are unchanged.
     */
    private static final long serialVersionUID = 4783137124801328001L;

    /**
   * Creates a new DispatchNoSuchMethodException.
   */
  public DispatchNoSuchMethodException() {
    // Unchecked, so callers are not forced to declare it.
    super();
  }

  /**
   * Creates a new DispatchNoSuchMethodException.
   * @param msg
   *   The error message to be associated with the exception.
   */
  public DispatchNoSuchMethodException(String msg) {
    super(msg);
  }

  /**
   * Creates a new DispatchNoSuchMethodException.
   * @param msg
   *   The error message to be associated with the exception.
   * @param cause
   *   The causing exception.
   */
  public DispatchNoSuchMethodException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Creates a new DispatchNoSuchMethodException.
   * @param cause
   *   The causing exception.
   */
  public DispatchNoSuchMethodException(Throwable cause) {
    super(cause);
  }
}
