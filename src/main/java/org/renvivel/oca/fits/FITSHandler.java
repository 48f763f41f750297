package org.renvivel.oca.fits;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extracts header information from a FITS file and represents it in
 * a Java object using the local <code>TypedHeaderCard</code> representation.
 *
 */
public class FITSHandler implements DataTransportFormatHandler {

    /**
     * Class logger. Logging via SLF4J.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FITSHandler.class);
    private Fits fitsFile;
    private String fitsFilename;
    /**
     * Set once every HDU has been read, so the count is computed only once.
     */
    private boolean readAllHDUs = false;
    /**
     * The stream constructor leaves this at true, so duplicated keywords only cause a warning
     * there.
     */
    private boolean allowduplicates = true;

    /**
     * Constructor
     *
     * @param filename the name of the file from where to read the data
     * @throws FileHandlerException thrown to indicate that the FITSfile could
     * not be opened
     */
    public FITSHandler(String filename) throws FileHandlerException {
        this(filename, true);
    }

    /**
     * Constructor
     *
     * @param filename the name of the file from where to read the data
     * @param allowDuplicates allow duplicated keywords.
     * @throws FileHandlerException thrown to indicate that the FITS file could
     * not be opened
     */
    public FITSHandler(String filename, boolean allowDuplicates) throws FileHandlerException {
        // HIERARCH keywords must be enabled before the file is read, or their cards are not parsed
        // by their long names.
        FitsFactory.setUseHierarch(true);
        try {
            fitsFile = new Fits(filename);
        } catch (FitsException fe) {
            String message = "Could not open FITS file '" + filename + "'.";
            LOGGER.error(message, fe);
            throw new FileHandlerException(fe);
        }
        allowduplicates = allowDuplicates;
        fitsFilename = filename;
    }

    /**
     * Constructor
     *
     * @param filename the name of the file from where to read the data
     * @param stream an open input stream from where to read the data
     * @throws FileHandlerException thrown to indicate that the inputStream
     * could not be opened
     */
    public FITSHandler(String filename, InputStream stream) throws FileHandlerException {
        FitsFactory.setUseHierarch(true);
        try {
            fitsFile = new Fits(stream);
        } catch (FitsException fe) {
            String message = "Could not open FITS file '" + filename + "'.";
            LOGGER.error(message, fe);
            throw new FileHandlerException(fe);
        }
        fitsFilename = filename;
    }

    @Override
    public List<TypedHeaderCard> getFITSCards(int hdu, List<String> requestedCards) throws FileHandlerException {
        // No wildcard cards are requested, so the map only holds the key hdu, or holds nothing
        // when requestedCards is empty, in which case null is returned.
        Map<Integer, List<TypedHeaderCard>> cards = this.getFITSCardsMap(hdu, requestedCards, Collections.<String>emptyList());
        return cards.get(hdu);
    }

    @Override
    public List<TypedHeaderCard> getFITSCards(int hdu) throws FileHandlerException {
        return getFitsCardsForSelectedHdu(hdu);
    }

    private List<TypedHeaderCard> getFitsCardsForSelectedHdu(int hdu) throws FileHandlerException {
        BasicHDU<?> selectedHDU;
        try {
            selectedHDU = fitsFile.getHDU(hdu);
        } catch (FitsException | IOException e) {
            String message = "Could not retrieve HDU " + hdu + " from FITS file '" + this.fitsFilename + "'.";
            LOGGER.error(message, e);
            throw new FileHandlerException(message, e);
        }
        // Reading past the last HDU gives null rather than an exception; here that is treated as
        // an error.
        if (selectedHDU == null) {
            String message = "HDU " + hdu + " could not be found in FITS file '" + this.fitsFilename + "'.";
            LOGGER.error(message);
            throw new FileHandlerException(message);
        }
        Header header = selectedHDU.getHeader();

        // Collect all cards of the header
        Cursor<String, HeaderCard> iterator = header.iterator();
        HeaderCard currentCard;
        List<TypedHeaderCard> results = new ArrayList<>();
        while (iterator.hasNext()) {
            currentCard = iterator.next();
            try {
                // One card that cannot be converted aborts the whole HDU.
                results.add(TypedHeaderCardFactory.createTypedHeaderCard(currentCard));
            } catch (TypedHeaderCardException e) {
                throw new FileHandlerException(e);
            }
        }
        // test header object against duplicated keywords.
        checkDuplicates(header);
        return results;
    }

    @Override
    public Map<Integer, List<TypedHeaderCard>> getFITSCardsMap(int hdu, List<String> requestedCards,
            List<String> wildcardCards)
            throws FileHandlerException {
        BasicHDU<?> selectedHDU;
        try {
            selectedHDU = fitsFile.getHDU(hdu);
        } catch (FitsException | IOException e) {
            String message = "Could not retrieve HDU " + hdu + " from FITS file '" + this.fitsFilename + "'.";
            LOGGER.error(message);
            throw new FileHandlerException(message, e);
        }
        // Unlike getFITSCards(int), a missing HDU only warns; all requested cards are then
        // returned as undefined.
        if (selectedHDU == null) {
            String message = "HDU " + hdu + " could not be found in FITS file '" + this.fitsFilename + "'.";
            LOGGER.warn(message);
        }
        // Use an empty header if the HDU is missing
        Header header = new Header();
        if (selectedHDU != null) {
            header = selectedHDU.getHeader();
        }

        // Return requested cards
        return extractRequestedFitsData(hdu, header, requestedCards, wildcardCards);
    }

    private void checkDuplicates(Header header) throws FileHandlerException {

        if (header.hadDuplicates()) {
            String msg = "duplicated keywords found: ";
            Iterator<HeaderCard> it = header.getDuplicates().iterator();
            while (it.hasNext()) {
                msg += it.next().getKey();
                if (it.hasNext()) {
                    msg += ", ";
                }
            }
            // The message lists the duplicated keys separated by commas, for example "duplicated
            // keywords found: A, B".
            if (!allowduplicates) {
                throw new FileHandlerException(msg);
            } else {
                LOGGER.warn(msg);
            }
        }
    }

    @Override
    public int getNumberOfHDUs() throws FileHandlerException {
        if (!readAllHDUs) {
            try {
                // read all HDUs so that the count is complete
                for (int i = 0; fitsFile.getHDU(i) != null; i++);
                readAllHDUs = true;
            } catch (FitsException | IOException e) {
                throw new FileHandlerException(e);
            }
        }
        return fitsFile.getNumberOfHDUs();
    }

    @Override
    public void dispose() {
        try {
            fitsFile.getStream().close();
        } catch (IOException | NullPointerException e) {
            LOGGER.debug("FITSHandler::dispose", e);
        }
    }

    private Map<Integer, List<TypedHeaderCard>> extractRequestedFitsData(Integer hduNum, Header header,
            List<String> requestedCards, List<String> wildcardCards) throws FileHandlerException {
        checkDuplicates(header);
        Map<Integer, List<TypedHeaderCard>> results = new HashMap<>();

        // initialize results map         
        if (!requestedCards.isEmpty()) {
            // The list for hduNum exists only when cards are requested; the loop below depends on
            // this.
            results.put(hduNum, new ArrayList<TypedHeaderCard>());
        }
        // For the primary HDU the wildcard cards share the requested list, if there is one.
        if (!results.containsKey(0)) {
            if (!wildcardCards.isEmpty()) {
                results.put(0, new ArrayList<TypedHeaderCard>());
            }
        }
        for (String cardKey : requestedCards) {
            results.get(hduNum).add(getCard(header, cardKey));
        }

        for (String cardKey : wildcardCards) {
            // Wildcard cards are looked up in the header passed in, which is the requested HDU's
            // header, not the primary one; only defined ones are kept.
            TypedHeaderCard card = getCard(header, cardKey);
            if (card.isDefined()) {
                results.get(0).add(card);
            }
        }

        return results;
    }

    private TypedHeaderCard getCard(Header header, String cardKey) throws FileHandlerException {
        HeaderCard currentCard = null;
        // The key is normalised before lookup; a null result means no lookup is done and an
        // undefined card is returned.
        String currentKey = TypedHeaderCard.formatKey(cardKey, TypedHeaderCard.LONG_DOTTED);
        if (currentKey != null) {
            currentCard = header.findCard(currentKey);
        }

        try {
            if (currentCard == null) {
                // A missing card is kept as an undefined card, so the output has one entry per
                // requested key in order.
                return TypedHeaderCardFactory.createTypedHeaderCard(currentKey, Boolean.FALSE);
            } else {
                return TypedHeaderCardFactory.createTypedHeaderCard(currentCard);
            }
        } catch (TypedHeaderCardException e) {
            throw new FileHandlerException(e);
        }
    }
}
