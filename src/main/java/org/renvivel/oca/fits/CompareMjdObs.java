/*
 * Sorts observations by ascending MJD-OBS, comparing the BigDecimal values that getMjdObs returns
 * for both files.
 */
package org.renvivel.oca.fits;

import java.math.BigDecimal;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows to compare two observations based on their MJD-OBS.
 *
 */
public class CompareMjdObs implements Comparator<OCAFile> {

    /**
     * Class logger. Logging via SLF4J.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CompareMjdObs.class);

    @Override
    public int compare(OCAFile left, OCAFile right) {

        BigDecimal leftMjdObs;
        BigDecimal rightMjdObs;

        try {
            leftMjdObs = left.getMjdObs();
            rightMjdObs = right.getMjdObs();
        } catch (KeywordNotFoundException | UndefinedValueException e) {
            LOGGER.trace("Keyword not found/Undefined value " + e);
            // If either file cannot give a defined MJD-OBS, the result is 0 instead of an
            // exception, and the cause is logged at trace level.
            return 0;
        }

        // Values that differ only in scale, such as 2.0 and 2.00, compare equal here.
        return (leftMjdObs.compareTo(rightMjdObs));
    }
}
