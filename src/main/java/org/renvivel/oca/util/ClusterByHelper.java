package org.renvivel.oca.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileArrayComparator;
import org.renvivel.oca.fits.OCAFileKeywordComparator;
import org.renvivel.oca.fits.UndefinedValueException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits files into clusters of close values of a numeric keyword.
 */
public class ClusterByHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterByHelper.class);

  private ClusterByHelper() {
  }

  /**
   * Orders the files by the keyword's value and starts a new cluster wherever the gap to the
   * previous value exceeds the threshold. A value that cannot be read counts as zero, as in
   * OCAFileKeywordComparator.
   *
   * @return the clusters, ordered by value
   */
  public static List<OCAFile[]> cluster(OCAFile[] files, String keyword, double threshold) {
    // Sorts a copy, so the caller's array keeps its order.
    OCAFile[] sorted = files.clone();
    Arrays.sort(sorted, new OCAFileKeywordComparator(keyword));

    List<OCAFile[]> clusters = new ArrayList<>();
    List<OCAFile> current = new ArrayList<>();
    BigDecimal previous = null;
    // BigDecimal.valueOf goes through the double's shortest string, so a threshold of 0.1 compares
    // as exactly 0.1.
    BigDecimal limit = BigDecimal.valueOf(threshold);
    for (OCAFile file : sorted) {
      BigDecimal value = getValue(file, keyword);
      // Values ascend, so the gap is never negative; a gap equal to the threshold stays in the
      // cluster. Example: 1.0, 1.4, 2.0 with threshold 0.5 give [1.0, 1.4] and [2.0].
      if (previous != null && value.subtract(previous).compareTo(limit) > 0) {
        clusters.add(current.toArray(new OCAFile[0]));
        current = new ArrayList<>();
      }
      current.add(file);
      previous = value;
    }
    // Empty input never fills current, so the result is then an empty list.
    if (!current.isEmpty()) {
      clusters.add(current.toArray(new OCAFile[0]));
    }
    clusters.sort(new OCAFileArrayComparator(keyword));
    return clusters;
  }

  private static BigDecimal getValue(OCAFile file, String keyword) {
    try {
      return new BigDecimal(file.getKeywordValue(keyword));
    } catch (NumberFormatException | KeywordNotFoundException | UndefinedValueException e) {
      LOGGER.error("No numeric value of " + keyword + " in " + file.getFilenameInSafeMode() + ": " + e);
      return BigDecimal.ZERO;
    }
  }
}
