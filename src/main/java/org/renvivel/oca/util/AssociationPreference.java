package org.renvivel.oca.util;

/**
 * Which calibration wins a distance tie: a virtual one (a product still to be made), a real one,
 * or neither. Set with the system property "assoc".
 */
public enum AssociationPreference {
  NONE, VIRTUAL, REAL;

  /**
   * @return the preference named by the system property "assoc" (VIRTUAL or REAL, any case), NONE
   *     when it is unset
   */
  public static AssociationPreference getPreference() {
    String assoc = System.getProperty("assoc");
    for (AssociationPreference preference : values()) {
      // equalsIgnoreCase is false for null, so an unset property falls through to NONE; the value
      // "none" selects NONE too.
      if (preference.name().equalsIgnoreCase(assoc)) {
        return preference;
      }
    }
    return NONE;
  }
}
