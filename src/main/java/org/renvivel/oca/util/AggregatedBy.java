package org.renvivel.oca.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The aggregate functions of "closest by minOf(KEY)", "maxOf(KEY)" and "avgOf(KEY)", applied to a
 * keyword of the input files of an association block.
 */
public enum AggregatedBy {
  MIN_OF {
    @Override
    public BigDecimal calculate(List<BigDecimal> values) {
      // An empty list gives zero rather than an exception. Collections.min compares with
      // compareTo, so scale is ignored.
      return values.isEmpty() ? BigDecimal.ZERO : Collections.min(values);
    }
  },
  MAX_OF {
    @Override
    public BigDecimal calculate(List<BigDecimal> values) {
      return values.isEmpty() ? BigDecimal.ZERO : Collections.max(values);
    }
  },
  AVG_OF {
    @Override
    public BigDecimal calculate(List<BigDecimal> values) {
      if (values.isEmpty()) {
        return BigDecimal.ZERO;
      }
      BigDecimal sum = BigDecimal.ZERO;
      for (BigDecimal value : values) {
        sum = sum.add(value);
      }
      // DECIMAL128 keeps 34 significant digits: 1 and 2 give 1.5, while 1, 2 and 2 give 1.666… cut
      // to 34 digits.
      return sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL128);
    }
  };

  /**
   * @return the minimum, maximum or mean of the values; zero for an empty list
   */
  public abstract BigDecimal calculate(List<BigDecimal> values);

  /**
   * @return the numeric (BigDecimal or BigInteger) values of the keyword in the files, as
   *     BigDecimal; other values are left out
   */
  public static List<BigDecimal> collectValues(List<Hashtable<String, Object>> files, String keyword) {
    List<BigDecimal> values = new ArrayList<>();
    for (Hashtable<String, Object> file : files) {
      // The keyword must be non-null, because Hashtable.get throws NullPointerException for a null
      // key.
      Object value = file.get(keyword);
      // Strings, booleans and undefined values are skipped, so the result may hold fewer values
      // than there are files.
      if (value instanceof BigDecimal) {
        values.add((BigDecimal) value);
      } else if (value instanceof BigInteger) {
        values.add(new BigDecimal((BigInteger) value));
      }
    }
    return values;
  }
}
