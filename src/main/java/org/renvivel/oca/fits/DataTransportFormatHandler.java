package org.renvivel.oca.fits;

import java.util.List;
import java.util.Map;

/**
 * Interface for retrieving data from data transport format artefacts, such as
 * FITS files.
 *
 */
public interface DataTransportFormatHandler {

    /**
     * Returns all the FITS cards for a given HDU.
     *
     * @param hdu the HDU to extract cards from
     * @return a list of cards represented in the universal
     * <code>TypedHeaderCard</code> format
     * @throws FileHandlerException thrown if any exceptions occur
     */
    List<TypedHeaderCard> getFITSCards(int hdu) throws FileHandlerException;

    /**
     * Returns the specified cards for a given HDU.
     * <br>@note that <b>requestedCards</b> must be a list of string in the form
     * <b>NAME</b>[BASIC] or <b>NAME</b>[HIERARCH]
     *
     * @param hdu the HDU to extract cards from
     * @param requestedCards the cards to extract
     * @return a list of cards represented in the universal
     * <code>TypedHeaderCard</code> format
     * @throws FileHandlerException thrown if any exceptions occur
     */
    List<TypedHeaderCard> getFITSCards(int hdu, List<String> requestedCards) throws FileHandlerException;

    /**
     * Returns the specified cards for a given HDU.
     * <br>@note that <b>requestedCards</b> and <b>wildcardCards</b> must be a
     * list of string in the form <b>NAME</b>[BASIC] or <b>NAME</b>[HIERARCH]
     *
     *
     * @param hdu an HDU different than the primary one
     * @param requestedCards the list of cards to be extracted from the HDU
     * @param wildcardCards the list of cards to be extracted from the primary
     * HDU
     * @return a <code>Map</code> of <code>TypedCard</code> where the keys of the
     * map are 0 (primary HDU) and hdu
     * @throws FileHandlerException thrown if any exception occurs
     */
    Map<Integer, List<TypedHeaderCard>> getFITSCardsMap(int hdu, List<String> requestedCards, List<String> wildcardCards)
            throws FileHandlerException;

    /**
     * Retrieves the number of HDUs.
     *
     * @return the number of HDUs
     * @throws FileHandlerException thrown if any exception occurs
     */
    int getNumberOfHDUs() throws FileHandlerException;

    /**
     * closes the input stream if exists.
     */
    void dispose();

}
