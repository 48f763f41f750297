package org.renvivel.oca.fits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the returned type and value of an expression when it contains as
 * operand a Typed HeaderCard which exists but has an UNDEFINED value, or which does not
 * exist. Arithmetic operations which convolve this instance's value with any other type,
 * quite simply return a new UndefinedFITSValue instance.
 */
public class UndefinedFITSValue {

    private static final Logger LOGGER = LoggerFactory.getLogger(UndefinedFITSValue.class);

    static final String UNDEFINED = "UNDEFINED";

    /**
     * Default constructor.
     */
    public UndefinedFITSValue() {
        LOGGER.trace("UndefinedFITSValue::UndefinedFITSValue()");
    }

    /**
     * An undefined value never equals anything, not even itself. Comparisons involving UNDEFINED
     * therefore always come out false.
     */
    @Override
    public boolean equals(Object obj) {
        LOGGER.trace("UndefinedFITSValue::equals()");

        return false;
    }

    @Override
    public String toString() {
        LOGGER.trace("UndefinedFITSValue::toString()");
        return UNDEFINED;
    }
}
