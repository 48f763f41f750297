package org.renvivel.oca.parser;

/**
 * Checked exception thrown when a rule cannot be interpreted against a file, e.g. for operand types
 * that an operator does not accept.
 */
public class InterpretationException extends Exception {

  private static final long serialVersionUID = 1L;

  public InterpretationException(String msg) {
    super(msg);
  }

  /**
   * Keeps the underlying cause along with the message.
   */
  public InterpretationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
