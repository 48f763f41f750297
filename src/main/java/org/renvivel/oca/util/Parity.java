package org.renvivel.oca.util;

import org.renvivel.oca.parser.InterpretationException;

/**
 * The parity requested for the number of selected files.
 */
public enum Parity {
  NONE, ODD, EVEN;

  /**
   * @param value "odd" or "even", as written in the rules
   * @return the matching parity
   * @throws InterpretationException for any other value
   */
  public static Parity getByValue(String value) throws InterpretationException {
    // Matching is case-sensitive and null throws as well; NONE is never returned here.
    if ("odd".equals(value)) {
      return ODD;
    }
    if ("even".equals(value)) {
      return EVEN;
    }
    throw new InterpretationException("Unknown parity: '" + value + "'");
  }

  /**
   * @return EVEN for an even number, ODD for an odd one
   */
  public static Parity getByNumber(int number) {
    // For a negative odd number number % 2 is -1, still not 0, so -3 gives ODD.
    return (number % 2 == 0) ? EVEN : ODD;
  }
}
