package org.renvivel.oca.parser;

/**
 * 
 * DispatchReflectionError is thrown when an unknown Java reflection error
 * occurs when using reflection.
 *
 **/

public class DispatchReflectionError extends Error {
  /**
   * Fixed serial version so serialized instances stay compatible while fields are unchanged.
   */
  private static final long serialVersionUID = -5786864696066453843L;

  /**
   * Creates a new DispatchReflectionError.
   */
  public DispatchReflectionError() {
    // An Error, not an Exception, so ordinary catch blocks for Exception do not intercept it.
    super();
  }

  /**
   * Creates a new DispatchReflectionError.
   * @param msg
   *   The error message to be associated with the exception.
   */
  public DispatchReflectionError(String msg) {
    super(msg);
  }

  /**
   * Creates a new DispatchReflectionError.
   * @param msg
   *   The error message to be associated with the exception.
   * @param cause
   *   The causing exception.
   */
  public DispatchReflectionError(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Creates a new DispatchReflectionError.
   * @param cause
   *   The causing exception.
   */
  public DispatchReflectionError(Throwable cause) {
    super(cause);
  }
}
