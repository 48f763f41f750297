package org.renvivel.oca.fits;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates instances of {@link TypedHeaderCard} objects that represent a keyword, a value and a comment in a FITS header.
 *
 */
public class TypedHeaderCardFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TypedHeaderCardFactory.class);
    private static final String ERROR_MSG = "Could not use FITS header card '%1s' to construct a TypedHeaderCard object.";

    private TypedHeaderCardFactory() {
    }

    /**
     * Creates an object of {@link TypedHeaderCard} from an instance of {@link HeaderCard}.
     *
     * @param headerCard the {@link HeaderCard} object to use to create a {@link TypedHeaderCard} object
     * @return an instance of TypedHeaderCard representing a FITS header card
     * @throws TypedHeaderCardException if a problem occurs while instantiating a {@link TypedHeaderCard} object
     */
    public static TypedHeaderCard createTypedHeaderCard(HeaderCard headerCard) throws TypedHeaderCardException {
        return createThcFromHeaderCard(headerCard);
    }


    /**
     * Creates a list of {@link TypedHeaderCard} objects out of a list of {@link HeaderCard} objects.
     *
     * @param headerCards a list of instances of {@link HeaderCard}
     * @return a list of {@link TypedHeaderCard} objects
     * @throws TypedHeaderCardException if a problem occurs while instantiating a {@link TypedHeaderCard} object
     */
    public static List<TypedHeaderCard> createTypedHeaderCards(List<HeaderCard> headerCards)
            throws TypedHeaderCardException {
        // Cards are converted in input order. The first failure aborts the whole list, so callers
        // never get a partial result.
        List<TypedHeaderCard> thcs = new ArrayList<>();
        for (HeaderCard hc : headerCards) {
            thcs.add(createThcFromHeaderCard(hc));
        }
        return thcs;
    }


    /**
     * Instantiates an object of {@link TypedHeaderCard} with a keyword and a flag indicating if the keyword is
     * defined.
     *
     * @param key       the keyword
     * @param isDefined true if the keyword is defined, false otherwise.
     * @return a {@link TypedHeaderCard} object.
     * @throws TypedHeaderCardException if an error occurs while constructing the object
     */
    public static TypedHeaderCard createTypedHeaderCard(String key, Boolean isDefined)
            throws TypedHeaderCardException {
        return createThcDefinedOrNot(key, isDefined);
    }


    /**
     * Instantiates an object of {@link TypedHeaderCard} from the string form of a FITS header card.
     *
     * @param cardString a String representing the FITS header card
     * @return an instance of {@link TypedHeaderCard}
     * @throws TypedHeaderCardException if an error occurs while constructing the object
     */
    public static TypedHeaderCard createTypedHeaderCard(String cardString) throws TypedHeaderCardException {
        // A card with a value is typed from that value. A card with only a non-empty comment gets
        // a null value. A bare keyword is treated as defined with no value.
        HeaderCard headerCard = HeaderCard.create(cardString);
        if (headerCard.getValue() != null) {
            return createThcFromHeaderCard(headerCard);
        } else if (headerCard.getComment() != null && !"".equals(headerCard.getComment())) {
            return createThcFromStrings(headerCard.getKey(), null, headerCard.getComment());
        } else {
            return createThcDefinedOrNot(headerCard.getKey(), true);
        }
    }


    /**
     * Instantiates an object of {@link TypedHeaderCard} with keyword, value and comment.
     *
     * @param key     the keyword
     * @param value   the value as a string
     * @param comment the comment
     * @return an instance of {@link TypedHeaderCard}
     * @throws TypedHeaderCardException if an error occurs while constructing the object
     */
    public static TypedHeaderCard createTypedHeaderCard(String key, String value, String comment)
            throws TypedHeaderCardException {
        return createThcFromStrings(key, value, comment);
    }


    /**
     * Boolean cards are mapped only when the raw value is exactly "T" or "F". Any other value
     * reported as Boolean falls through to the string branch below.
     */
    private static TypedHeaderCard createThcFromHeaderCard(HeaderCard card) throws TypedHeaderCardException {
        Class<?> valueType;
        try {
            valueType = card.valueType();
        } catch (NumberFormatException e) {
            // The library cannot parse a FITS "D" exponent; BigDecimal below reads it as "E".
            valueType = BigDecimal.class;
        }
        String value = card.getValue();
        try {
            if (Boolean.class.equals(valueType) && "T".equals(value)) {
                return new TypedHeaderCard(card.getKey(), Boolean.TRUE, card.getComment());
            } else if (Boolean.class.equals(valueType) && "F".equals(value)) {
                return new TypedHeaderCard(card.getKey(), Boolean.FALSE, card.getComment());
            } else if (Integer.class.equals(valueType) || Long.class.equals(valueType)
                    || BigInteger.class.equals(valueType)) {
                // BigInteger and BigDecimal keep the card's digits exactly, so arithmetic in
                // expressions never overflows or loses precision, whatever width the FITS value
                // had.
                return new TypedHeaderCard(card.getKey(), new BigInteger(value), card.getComment());
            } else if (Double.class.equals(valueType) || Float.class.equals(valueType)
                    || BigDecimal.class.equals(valueType)) {
                return new TypedHeaderCard(card.getKey(), new BigDecimal(value.replace('D', 'E')), card.getComment());
            }
            // value is a string
            else {
                return createThcFromStrings(card.getKey(), value, card.getComment());
            }
        } catch (HeaderCardException | TypeDeterminationException | TypedHeaderCardException | NumberFormatException e) {
            // The keyword and the cause's text are both put in the message, because the log line
            // may be read without the stack trace.
            String message = String.format(ERROR_MSG, card.getKey()) + e;
            LOGGER.error(message, e);
            throw new TypedHeaderCardException(message, e);
        }
    }


    private static TypedHeaderCard createThcFromStrings(String key, String value, String comment)
            throws TypedHeaderCardException {
        try {
            return new TypedHeaderCard(key, value, comment);
        } catch (HeaderCardException | TypeDeterminationException e) {
            String message = String.format(ERROR_MSG, key) + e;
            LOGGER.error(message, e);
            throw new TypedHeaderCardException(message, e);
        }
    }


    /**
     * This creates a card that holds only whether the keyword is defined, with no value or
     * comment.
     */
    private static TypedHeaderCard createThcDefinedOrNot(String key, boolean isDefined)
            throws TypedHeaderCardException {
        try {
            return new TypedHeaderCard(key, Boolean.valueOf(isDefined));
        } catch (HeaderCardException | TypeDeterminationException e) {
            String message = String.format(ERROR_MSG, key) + e;
            LOGGER.error(message, e);
            throw new TypedHeaderCardException(message, e);
        }
    }
}
