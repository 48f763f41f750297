package org.renvivel.oca.fits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows to filter on calibration files.
 *
 */
public class CalibFileFilter implements OCAFileFilter {
    /**
     * Class logger. Logging via SLF4J.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CalibFileFilter.class);

    @Override
    public boolean filter(OCAFile f) {
        try {
            // A file counts as calibration only when DPR.CATG is exactly "CALIB"; a missing or
            // undefined keyword excludes it.
            return f.getKeywordValue("DPR.CATG").equals("CALIB");
        } catch (KeywordNotFoundException | UndefinedValueException e) {
            LOGGER.trace("Keyword not found/Undefined value " + e);
            return false;
        }
    }
}
