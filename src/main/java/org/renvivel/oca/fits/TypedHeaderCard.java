package org.renvivel.oca.fits;

import java.math.BigDecimal;
import java.math.BigInteger;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extends the HeaderCard class and derives a conventional object type from the
 * value expression contained within a FITS card. Only simple types (integer, float, boolean and
 * string) are supported, for more complex types the user must implement specific code.
 *
 * The derived "object value" types are:
 *  UNDEFINED = no value field at all -> org.renvivel.oca.fits.UndefinedFITSValue,
 *  UNTYPED   = a value field, but no expression, which may mean the value is nan or null -> org.renvivel.oca.fits.UntypedFITSValue 
 *  STRING    = a value expressed as a string (character constants) -> java.lang.String,
 *  BOOLEAN   = a boolean value -> java.lang.Boolean,
 *  INTEGER   = an integer value -> java.math.BigInteger,
 *  FLOAT     = a float or double value -> java.math.BigDecimal.
 */
public class TypedHeaderCard extends HeaderCard {
    private static final Logger LOGGER = LoggerFactory.getLogger(TypedHeaderCard.class);

    public static final int UNKNOWN = 0;

    public static final int UNDEFINED = 1;

    public static final int UNTYPED = 2;

    public static final int STRING = 3;

    public static final int BOOLEAN = 4;

    public static final int INTEGER = 5;

    public static final int FLOAT = 6;
    
    public static final String KEY_PREFIX_DOTTED = "HIERARCH.ESO.";
    public static final String KEY_PREFIX_SPACED = "HIERARCH ESO ";

    /**
     * Format when converted to a string for a index search 
     * e.g. {@linkplain #getKey(int)}.
     */
    public static final int SHORT_DOTTED = 0;
    /**
     * Format when converted to a string for a index search 
     * e.g. {@linkplain #getKey(int)}.
     */
    public static final int SHORT_SPACED = 1;
    /**
     * Format when converted to a string for a index search 
     * e.g. {@linkplain #getKey(int)}.
     */
    public static final int LONG_DOTTED = 2;
    /**
     * Format when converted to a string for a index search 
     * e.g. {@linkplain #getKey(int)}.
     */
    public static final int LONG_SPACED = 3;

    private int valueType;

    private Object valueObject;

    /**
     * Helper constructor for null or undefined value keywords.
     *
     * @param key the keyword name to create
     * @param isDefined if false, the card has no value field at all, if true, the value expression may be null
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final Boolean isDefined)
            throws HeaderCardException, TypeDeterminationException {
        // Calls the super constructor with no value, so establishType() is not run and the type
        // comes only from isDefined; a null isDefined throws NullPointerException.
        super(key, null, null, false);
        if (isDefined.booleanValue()) {
            this.valueType = UNTYPED;
            this.valueObject = new UntypedFITSValue();
        } else {
            this.valueType = UNDEFINED;
            this.valueObject = new UndefinedFITSValue();
        }
    }

    /**
     * Helper constructor for boolean value keywords.
     *
     * @param key the keyword name to create
     * @param value the boolean keyword value
     * @param comment the eventual comment to add to the keyword
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final Boolean value, final String comment)
            throws HeaderCardException, TypeDeterminationException {
        // A null boxed value throws NullPointerException on unboxing here, and the same holds for
        // the other boxed constructors.
        super(key, value.booleanValue(), comment);
        establishType();
    }

    /**
     * Helper constructor for double value keywords.
     *
     * @param key the keyword name to create
     * @param value the double keyword value
     * @param comment the eventual comment to add to the keyword
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final Double value, final String comment)
            throws HeaderCardException, TypeDeterminationException {
        super(key, value.doubleValue(), comment);
        establishType();
    }

    /**
     * Helper constructor for float value keywords.
     *
     * @param key the keyword name to create
     * @param value the float keyword value
     * @param comment the eventual comment to add to the keyword
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final Float value, final String comment)
            throws HeaderCardException, TypeDeterminationException {
        super(key, value.floatValue(), comment);
        establishType();
    }

    /**
     * Helper constructor for int value keywords.
     *
     * @param key the keyword name to create
     * @param value the int keyword value
     * @param comment the eventual comment to add to the keyword
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final Integer value, final String comment)
            throws HeaderCardException, TypeDeterminationException {
        super(key, value.intValue(), comment);
        establishType();
    }

    /**
     * Helper constructor for long value keywords.
     *
     * @param key the keyword name to create
     * @param value the long keyword value
     * @param comment the eventual comment to add to the keyword
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final Long value, final String comment)
            throws HeaderCardException, TypeDeterminationException {
        super(key, value.longValue(), comment);
        establishType();
    }

    /**
     * Helper constructor for BigDecimal value keywords.
     *
     * @param key the keyword name to create
     * @param value the BigDecimal keyword value
     * @param comment the eventual comment to add to the keyword
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final BigDecimal value, final String comment)
            throws HeaderCardException, TypeDeterminationException {
        super(key, value, comment);
        establishType();
    }

    /**
     * Helper constructor for BigInteger value keywords.
     *
     * @param key the keyword name to create
     * @param value the BigInteger keyword value
     * @param comment the eventual comment to add to the keyword
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final BigInteger value, final String comment)
            throws HeaderCardException, TypeDeterminationException {
        super(key, value, comment);
        establishType();
    }

    /**
     * Helper constructor for string value keywords.
     *
     * @param key the keyword name to create
     * @param value the string keyword value
     * @param comment the eventual comment to add to the keyword
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final String value, final String comment)
            throws HeaderCardException, TypeDeterminationException {
        super(key, value, comment);
        establishType();
    }

    /**
     * Helper constructor for string value keywords.
     *
     * @param key the keyword name to create
     * @param value the string keyword value
     * @param comment the eventual comment to add to the keyword
     * @param nullable whether the value may be null
     * @throws HeaderCardException if impossible to create the card
     * @throws org.renvivel.oca.fits.TypeDeterminationException if a value type could not be determined
     */
    public TypedHeaderCard(final String key, final String value,
            final String comment, final boolean nullable)
            throws HeaderCardException, TypeDeterminationException {
        super(key, value, comment, nullable);
        establishType();
    }

    /**
     * Converts a keyword name to a requested format.
     * 
     * @param key
     *            the keyword to format.
     * @param format
     *            the requested format. Must be one of <code>TypedHeaderCard.SHORT_DOTTED</code>,
     *            <code>TypedHeaderCard.SHORT_SPACED</code>, <code>TypedHeaderCard.LONG_DOTTED</code>,
     *            <code>TypedHeaderCard.LONG_SPACED</code>.
     * @return the reformatted key
     */
    public static String formatKey(final String key, final int format) {
        String prefix = KEY_PREFIX_DOTTED;
        String result = key;
        // convert separators?
        switch (format) {
        case SHORT_DOTTED:
        case LONG_DOTTED:
            result = key.replace(' ', '.');
            break;
        case SHORT_SPACED:
        case LONG_SPACED:
            result = key.replace('.', ' ');
            prefix = KEY_PREFIX_SPACED;
            break;
        default:
        }
        // add or trim prefixes?
        switch (format) {
        case SHORT_DOTTED:
        case SHORT_SPACED:
            // The prefix is stripped only when it is at the start; a prefix written in the other
            // separator style has already been converted by the first switch.
            if (result.indexOf(prefix) == 0) {
                result = result.substring(prefix.length());
            }
            break;
        case LONG_DOTTED:
            // The prefix is only added to hierarchical keys (those with a separator after the
            // first character), so "EXPTIME" stays short while "DPR.CATG" becomes
            // "HIERARCH.ESO.DPR.CATG".
            if (result.indexOf('.') > 0 && result.indexOf(prefix) < 0) {
                result = prefix + result;
            }
            break;
        case LONG_SPACED:
            if (result.indexOf(' ') > 0 && result.indexOf(prefix) < 0) {
                result = prefix + result;
            }
            break;
        default:
        }
        return result;
    }
    
    /**
     * Returns the key in the wanted formating.
     * @param format SHORT_DOTTED, SHORT_SPACED, LONG_DOTTED or LONG_SPACED
     * @return The keyword formatted according to the format parameter
     */
    public String getKey(final int format) {
        return formatKey(getKey(), format);
    }

    /**
     * Tries to convert the current header card value to an integer value.
     * @return true if the current value is an integer, false otherwise.
     */
    private boolean tryAsFITSInteger() {
        try {
            String value = getValue();
            // BigInteger accepts a leading '+' on recent JDKs; stripping it keeps "+5" an INTEGER
            // here regardless.
            if (value.length() > 0 && value.charAt(0) == '+') { // leading '+' is stripped before parsing
                value = value.substring(1);
            }
            valueObject = new BigInteger(value);
            valueType = INTEGER;
            return true;
        } catch (NumberFormatException nfe) {
            LOGGER.trace(nfe.getMessage());
            return false;
        }
    }

    /**
     * Tries to convert the current header card value to a float value.
     * @return true if the current value is a float value, false otherwise.
     */
    private boolean tryAsFITSFloat() {
        try {
            String value = getValue();
            // a single character that is neither a digit nor a dot is not a float
            if (value.matches("[^\\d\\.]\\z")) {
                throw new NumberFormatException();
            }
            // Turns a Fortran-style exponent into one BigDecimal accepts, for example "1.5D3"
            // becomes 1.5E3 = 1500.
            valueObject = new BigDecimal(value.replace('D', 'E')); // Works for E as well
            valueType = FLOAT;
            return true;
        } catch (NumberFormatException nfe) {
            LOGGER.trace(nfe.getMessage());
            return false;
        }
    }

    /**
     * Sets the correct type given the card's string value.
     * @throws org.renvivel.oca.fits.TypeDeterminationException if no "type" could be established
     */
    private void establishType() throws TypeDeterminationException {
        String value = getValue();
        
        if (value == null) {
            valueType = UNTYPED;
            valueObject = new UntypedFITSValue();
            return;
        }
        
        // NaN has no BigDecimal form, so it is marked UNTYPED before the numeric attempts would
        // fail on it.
        if ("nan".equalsIgnoreCase(value)) {
            valueType = UNTYPED;
            valueObject = new UntypedFITSValue();
            return;
        }
        
        // The order matters: a quoted 'T' or '123' stays a STRING, and integers are tried before
        // floats so "42" becomes a BigInteger rather than a BigDecimal.
        if (isStringValue()) {
            valueType = STRING;
            // the trimmed value is stored
            valueObject = value.trim();
            return;
        } else if ("T".equals(value)) {
            valueType = BOOLEAN;
            valueObject = true;
            return;
        } else if ("F".equals(value)) {
            valueType = BOOLEAN;
            valueObject = false;
            return;
        } else if (tryAsFITSInteger()) {
            // the valueType is set in here
            return;
        } else if (tryAsFITSFloat()) {
            // the valueType is set in here
            return;
        }

        String message = "No value type could be deduced for '" + getKey()
                + " = " + getValue() + " / " + getComment() + "'.";
        LOGGER.error(message);
        throw new TypeDeterminationException(message);
    }

    /**
     * Determines the FITS object representation type of the current header card.
     *
     * @return one of UNDEFINED, UNTYPED, STRING, BOOLEAN, INTEGER or FLOAT
     */
    public int getType() {
        return valueType;
    }

    /**
     * Determines the FITS object representation type of the current header card.
     *
     * @return one of UNDEFINED, UNTYPED, STRING, BOOLEAN, INTEGER or FLOAT, or UNKNOWN(type)
     */
    public String getTypeString() {
        String result;
        switch (valueType) {
            case UNDEFINED :
                result = "UNDEFINED";
                break;
            case UNTYPED :
                result = "UNTYPED";
                break;
            case BOOLEAN :
                result = "BOOLEAN";
                break;
            case INTEGER :
                result = "INTEGER";
                break;
            case FLOAT :
                result = "FLOAT";
                break;
            case STRING :
                result = "STRING";
                break;
            default :
                result = "UNKNOWN(" + valueType + ")";
        }
        return result;
    }

    /**
     * Determines the FITS object representation type of the given object.
     * Possible types are only those used by the TypedHeaderCard class:
     *   UndefinedFITSValue, UntypedFITSValue, String, Boolean,
     *   BigInteger and BigDecimal.
     *
     * @param candidate an object candidate, such as typically TypedHeaderCard.getValueObject()
     * 
     * @return one of UNDEFINED, UNTYPED, STRING, BOOLEAN, INTEGER or FLOAT, or UNKNOWN
     */
    public static int findFITSType(Object candidate) {
        int result;
        // Throws NullPointerException for a null candidate. The exact class is compared, so
        // subclasses of these types yield UNKNOWN.
        Class<? extends Object> type = candidate.getClass();
        if      (type.equals(UndefinedFITSValue.class)) result = UNDEFINED;
        else if (type.equals(UntypedFITSValue.class))   result = UNTYPED;
        else if (type.equals(String.class))             result = STRING;
        else if (type.equals(Boolean.class))            result = BOOLEAN;
        else if (type.equals(BigInteger.class))         result = INTEGER;
        else if (type.equals(BigDecimal.class))         result = FLOAT;
        else                                            result = UNKNOWN;
        return result;
    }

    /**
     * Determines the FITS object representation type of the given object.
     * Possible types are only those used by the TypedHeaderCard class:
     *   UndefinedFITSValue, UntypedFITSValue, String, Boolean,
     *   BigInteger and BigDecimal.
     *
     * @param candidate an object candidate, such as typically TypedHeaderCard.getValueObject()
     * 
     * @return one of UNDEFINED, UNTYPED, STRING, BOOLEAN, INTEGER or FLOAT, or UNKNOWN(class name)
     */
    public static String findFITSTypeString(Object candidate) {
        String result;
        // Same contract as findFITSType: a null candidate throws, and subclasses report UNKNOWN
        // with their class name.
        Class<? extends Object> type = candidate.getClass();
        if      (type.equals(UndefinedFITSValue.class)) result = "UNDEFINED";
        else if (type.equals(UntypedFITSValue.class))   result = "UNTYPED";
        else if (type.equals(String.class))             result = "STRING";
        else if (type.equals(Boolean.class))            result = "BOOLEAN";
        else if (type.equals(BigInteger.class))         result = "INTEGER";
        else if (type.equals(BigDecimal.class))         result = "FLOAT";
        else                                          result = "UNKNOWN(" + type.getName() + ")";
        return result;
    }

    /**
     * Returns the object representation of the current header card value.
     *
     * @return an instance of UndefinedFITSValue, UntypedFITSValue, String, Boolean,
     *         BigInteger or BigDecimal typically
     */
    public Object getValueObject() {
        return valueObject;
    }

    /**
     * Is the keyword undefined, i.e of type UNDEFINED.
     * @return true if the current keyword is undefined, false otherwise
     */
    public boolean isUndefined() {
        return this.valueType == TypedHeaderCard.UNDEFINED;
    }

    /**
     * Is the keyword defined (UNTYPED included), i.e of type != UNDEFINED.
     * @return true if the current keyword is defined (UNTYPED included), false otherwise
     */
    public boolean isDefined() {
        return this.valueType != TypedHeaderCard.UNDEFINED;
    }

    /**
     * Is the keyword untyped, i.e of type UNTYPED.
     * @return true if the current keyword is untyped, false otherwise
     */
    public boolean isUntyped() {
        return this.valueType == TypedHeaderCard.UNTYPED;
    }

    /**
     * Is the keyword a string keyword, i.e of type STRING.
     * @return true if the current keyword is a string keyword, false otherwise
     */
    public boolean isString() {
        return this.valueType == TypedHeaderCard.STRING;
    }

    /**
     * Is the keyword a boolean keyword, i.e of type BOOLEAN.
     * @return true if the current keyword is a boolean keyword, false otherwise
     */
    public boolean isBoolean() {
        return this.valueType == TypedHeaderCard.BOOLEAN;
    }

    /**
     * Is the keyword an integer keyword, i.e of type INTEGER.
     * @return true if the current keyword is an integer keyword, false otherwise
     */
    public boolean isInteger() {
        return this.valueType == TypedHeaderCard.INTEGER;
    }

    /**
     * Is the keyword a float keyword, i.e of type FLOAT.
     * @return true if the current keyword is a float keyword, false otherwise
     */
    public boolean isFloat() {
        return this.valueType == TypedHeaderCard.FLOAT;
    }
}
