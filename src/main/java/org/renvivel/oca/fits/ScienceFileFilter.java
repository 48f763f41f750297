package org.renvivel.oca.fits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Science File Filter.
 * Returns true in case a file is of type "SCIENCE" based on the DPR.CATG keyword.
 *
 */
public class ScienceFileFilter implements OCAFileFilter {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ScienceFileFilter.class);

    /**
     * Returns true in case the input file is of type "SCIENCE".
     * @param f the oca file
     * @return Returns true in case the input file is of type "SCIENCE"
     */
    @Override
    public boolean filter(OCAFile f) {
        try {
            // The comparison is case-sensitive; a missing or undefined DPR.CATG counts as
            // non-science instead of failing.
            return "SCIENCE".equals(f.getKeywordValue("DPR.CATG"));
        } catch (KeywordNotFoundException | UndefinedValueException e) {
        	LOGGER.trace("Keyword not found/Undefined value " + e);
        	return false;
        }
    }

}
