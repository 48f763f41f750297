package org.renvivel.oca.util;

/**
 * How a calibration matched: within the calibration plan or in the extended validity of a
 * tryBetween, or NONE when no tryBetween decided it. Stored in the MATCH.TYPE card.
 */
public enum MatchType {
  NONE("none"), CALIB_PLAN("calib_plan"), EXTENDED("extended");

  private final String type;

  MatchType(String type) {
    this.type = type;
  }

  /**
   * @return the value stored as MATCH.TYPE
   */
  public String getType() {
    return type;
  }

  /**
   * @param type a value stored as MATCH.TYPE
   * @return the match type for it, null when none has that value
   */
  public static MatchType getEnum(String type) {
    for (MatchType matchType : values()) {
      // Compares the stored value, not the enum name: "calib_plan" gives CALIB_PLAN, and a null
      // type matches nothing.
      if (matchType.type.equals(type)) {
        return matchType;
      }
    }
    // Callers must handle null for an unknown MATCH.TYPE value.
    return null;
  }
}
