package org.renvivel.oca.fits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an untyped FITS value. It prints as UNTYPED and is never equal
 * to any other object.
 */
public class UntypedFITSValue {

    private static final Logger LOGGER = LoggerFactory.getLogger(UntypedFITSValue.class);

    static final String UNTYPED = "UNTYPED";

    /**
     * Default constructor.
     */
    public UntypedFITSValue() {
        LOGGER.trace("UntypedFITSValue::UntypedFITSValue()");
    }

    /**
     * Like UndefinedFITSValue, it is unequal even to itself, so it never matches in comparisons.
     */
    @Override
    public boolean equals(Object obj) {
        LOGGER.trace("UntypedFITSValue::equals()");

        return false;
    }

    @Override
    public String toString() {
        LOGGER.trace("UntypedFITSValue::toString()");
        return UNTYPED;
    }
}
