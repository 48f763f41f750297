/*
 * Orders arrays of OCAFile by the numeric value of one keyword, read from the first element of
 * each array.
 */
package org.renvivel.oca.fits;

import java.math.BigDecimal;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCAFileArrayComparator implements Comparator<OCAFile[]> {

    private String fieldName;
    private static final Logger LOGGER = LoggerFactory.getLogger(OCAFileArrayComparator.class);

    public OCAFileArrayComparator(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public int compare(OCAFile[] fileArr1, OCAFile[] fileArr2) {
        int res = 0;

        // A null array on either side compares as equal to the other.
        if (fileArr1 == null || fileArr2 == null) {
            return 0;
        }

        BigDecimal val1 = BigDecimal.ZERO;
        BigDecimal val2 = BigDecimal.ZERO;

        // A failed lookup leaves that value at zero. Each value is read on its own, so the order
        // of the arguments does not matter.
        try {
            // Parsing to BigDecimal gives a numeric order: 2.5 sorts before 10, where a string
            // comparison would put 10 first. An empty array throws ArrayIndexOutOfBoundsException
            // here.
            val1 = new BigDecimal(fileArr1[0].getKeywordValue(fieldName));
        } catch (NumberFormatException | KeywordNotFoundException | UndefinedValueException e) {
            LOGGER.error("No such field "
                    + fieldName + " for one of these OCAFile "
                    + fileArr1[0].getFilenameInSafeMode() + " "
                    + fileArr2[0].getFilenameInSafeMode() + ": " + e);
        }
        try {
            val2 = new BigDecimal(fileArr2[0].getKeywordValue(fieldName));
        } catch (NumberFormatException | KeywordNotFoundException | UndefinedValueException e) {
            LOGGER.error("No such field "
                    + fieldName + " for one of these OCAFile "
                    + fileArr1[0].getFilenameInSafeMode() + " "
                    + fileArr2[0].getFilenameInSafeMode() + ": " + e);
        }

        // BigDecimal.compareTo ignores scale, so values 1.0 and 1.00 compare as equal.
        res = val1.compareTo(val2);

        return res;
    }
}
