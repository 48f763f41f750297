/*
 * Reads a plain-text listing of FITS headers, splits it into one card list per HDU at each END
 * card, and serves cards from it by HDU index and keyword. The first call that needs cards runs
 * getFITSHeaderCards, which parses the whole file once and keeps the per-HDU lists in headers.
 * getFITSCardMap then builds and caches a key-to-card map for each HDU on first use. The public
 * lookups turn requested keywords into TypedHeaderCards through getCard, so a keyword absent from
 * the HDU still yields a card rather than an error. The reader opened by the constructor is
 * replaced on each parse and released by dispose.
 */
package org.renvivel.oca.fits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import nom.tam.fits.FitsFactory;
import nom.tam.fits.HeaderCard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This methods allow to read the content of an ESO HDR file (i.e. the FITS headers of a file
 * listed in plain text mode).
 */
public class HDRHandler implements DataTransportFormatHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HDRHandler.class);

    /**
     * Index of the first HDU; getFITSCardsMap files every wildcard match under this key, whatever
     * HDU was searched.
     */
    public static final int PRIMARY_HDU_INDEX = 0;

    /**
     * Both placeholders take the HDU index and the file name; callers append the cause's toString
     * to the formatted text.
     */
    private static final String ERROR_MSG = "Header %1s could not be found in HDR file '%2s'. ";

    /**
     * Reader over the file; getFITSHeaderCards closes it and opens a new one before each parse, so
     * the reader from the constructor is closed unread on the first parse.
     */
    private BufferedReader hdrFile;

    private String hdrFilename;

    /**
     * Set only after a parse reaches the end of the file without an exception, so a failed parse
     * leaves headers unset and the next call parses again.
     */
    private boolean headersInMemory = false;

    // intermediate storing of the parsed headers, one list of HeaderCard per HDU
    private List<List<HeaderCard>> headers;

    /**
     * Lazily built key-to-card maps, keyed by HDU index; an entry is added only for an HDU index
     * that exists in the parsed headers.
     */
    private Map<Integer, Map<String, HeaderCard>> headerMaps = new HashMap<Integer, Map<String, HeaderCard>>();

    /**
     * False unless the two-argument constructor sets it; while false, a repeated keyword within
     * one HDU aborts the parse.
     */
    private boolean allowDuplicates;

    public HDRHandler(String filename) throws FileHandlerException {
        // This is a static setting of the FITS library, so it also applies to any other FITS
        // parsing in the same JVM.
        FitsFactory.setUseHierarch(true); // To allow hierarch keywords

        // File.length() is also 0 for a file that does not exist, so a missing path is reported as
        // empty here and never reaches the FileNotFoundException branch.
        if (new File(filename).length() == 0) {
            throw new FileHandlerException("Empty file " + filename);
        }

        try {
            hdrFile = new BufferedReader(new FileReader(filename));
        } catch (FileNotFoundException fnfe) {
            String message = "Could not open HDR file '" + filename + "'.";
            LOGGER.error(message, fnfe);
            throw new FileHandlerException(message, fnfe);
        }
        hdrFilename = filename;
    }

    public HDRHandler(String filename, boolean allowDuplicates) throws FileHandlerException {
        this(filename);
        this.allowDuplicates = allowDuplicates;
    }

    /*
     * (non-Javadoc)
     * @see org.renvivel.oca.fits.DataTransportFormatHandler#getNumberOfHDUs()
     */
    @Override
    public int getNumberOfHDUs() throws FileHandlerException {
        // Counts the END-terminated header blocks; the first call triggers the full parse.
        try {
            return getFITSHeaderCards().size();
        } catch (TypedHeaderCardException e) {
            throw new FileHandlerException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.renvivel.oca.fits.DataTransportFormatHandler#dispose()
     */
    @Override
    public void dispose() {
        // NullPointerException is caught alongside IOException, so dispose only logs and never
        // throws.
        try {
            hdrFile.close();
        } catch (IOException | NullPointerException e) {
            LOGGER.error("HDRHandler::dispose", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.renvivel.oca.fits.DataTransportFormatHandler#getFITSCards(int, java.util.List)
     */
    @Override
    public List<TypedHeaderCard> getFITSCards(int hdu, List<String> requestedCards) throws FileHandlerException {
        try {
            // The result follows the order of requestedCards, one entry per requested keyword,
            // with a placeholder card for any keyword the HDU lacks.
            List<TypedHeaderCard> typedHeaderCards = new ArrayList<>();
            Map<String, HeaderCard> headerCards = getFITSCardMap(hdu);
            getRequestedCards(requestedCards, headerCards, typedHeaderCards);
            return typedHeaderCards;
        } catch (FileHandlerException | IndexOutOfBoundsException | TypedHeaderCardException e) {
            // Any failure, including an HDU index beyond the parsed count, is rethrown as a
            // FileHandlerException whose message embeds the original exception's text but does not
            // keep it as the cause.
            String message = String.format(ERROR_MSG, hdu, hdrFilename) + e;
            LOGGER.error(message);
            throw new FileHandlerException(message);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.renvivel.oca.fits.DataTransportFormatHandler#getFITSCards(int)
     */
    @Override
    public List<TypedHeaderCard> getFITSCards(int header) throws FileHandlerException {
        try {
            // Returns every card of the HDU in file order, including COMMENT, HISTORY and the END
            // card, without going through the cached key map.
            List<HeaderCard> headerCards = getFITSHeaderCards().get(header);
            return TypedHeaderCardFactory.createTypedHeaderCards(headerCards);
        } catch (FileHandlerException | IndexOutOfBoundsException | TypedHeaderCardException e) {
            String message = String.format(ERROR_MSG, header, hdrFilename) + e;
            LOGGER.error(message);
            throw new FileHandlerException(message);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.renvivel.oca.fits.DataTransportFormatHandler#getFITSCardsMap(int, java.util.List,
     * java.util.List)
     */
    @Override
    public Map<Integer, List<TypedHeaderCard>> getFITSCardsMap(
            int headerNum,
            List<String> requestedCards,
            List<String> wildcardCards) throws FileHandlerException {
        // Starts empty so that a missing HDU, which is only logged below, still lets every
        // requested keyword produce a placeholder card.
        Map<String, HeaderCard> headerCards = new HashMap<>();
        try {
            headerCards = getFITSCardMap(headerNum);
        } catch (FileHandlerException e) {
            String message = String.format(ERROR_MSG, headerNum, hdrFilename) + e;
            LOGGER.warn(message);
        } catch (TypedHeaderCardException e) {
            throw new FileHandlerException(e);
        }

        Map<Integer, List<TypedHeaderCard>> mappedCards = new HashMap<>();
        // No entry is made for headerNum when nothing is requested; getRequestedCards then
        // receives null but never touches it, because its loop has no keys.
        if (!requestedCards.isEmpty()) {
            mappedCards.put(headerNum, new ArrayList<TypedHeaderCard>());
        }
        // Wildcard cards are looked up in headerNum's cards but filed under the primary HDU. For
        // the primary HDU itself they share the requested list, if there is one.
        if (!mappedCards.containsKey(PRIMARY_HDU_INDEX) && !wildcardCards.isEmpty()) {
            mappedCards.put(PRIMARY_HDU_INDEX, new ArrayList<TypedHeaderCard>());
        }

        try {
            getRequestedCards(requestedCards, headerCards, mappedCards.get(headerNum));

            for (String cardKey : wildcardCards) {
                // Only wildcard cards reporting isDefined are kept, whereas requested keywords are
                // added unconditionally.
                TypedHeaderCard card = getCard(headerCards, cardKey);
                if (card.isDefined()) {
                    mappedCards.get(PRIMARY_HDU_INDEX).add(card);
                }
            }
        } catch (TypedHeaderCardException e) {
            throw new FileHandlerException(e);
        }

        return mappedCards;
    }

    /**
     * Appends one card per key, in order, to the caller's list; a key repeated in requestedCards
     * gives a repeated entry.
     */
    private void getRequestedCards(List<String> requestedCards, Map<String, HeaderCard> headerCards,
            List<TypedHeaderCard> typedHeaderCards) throws TypedHeaderCardException {
        for (String cardKey : requestedCards) {
            typedHeaderCards.add(getCard(headerCards, cardKey));
        }
    }

    /**
     * Parses the whole file once and caches the result. Each pass reopens the reader, so a pass
     * cut short by an error is read again from the start on the next call.
     */
    private List<List<HeaderCard>> getFITSHeaderCards() throws FileHandlerException, TypedHeaderCardException {
        if (!headersInMemory) {
            String currentLine;
            // Cards gathered since the last END form currentHeader; cards after the final END
            // never reach headerList, so a block without a closing END yields no HDU.
            List<List<HeaderCard>> headerList = new LinkedList<>();
            List<HeaderCard> currentHeader = new LinkedList<>();
            // Keywords seen so far in the current HDU; cleared at each END, so the same keyword in
            // different HDUs is not a duplicate.
            SortedSet<String> uniqueKeywords = new TreeSet<String>();

            try {
                hdrFile.close();
                hdrFile = new BufferedReader(new FileReader(hdrFilename));
                while ((currentLine = hdrFile.readLine()) != null) {
                    // Separator lines, HDU title lines and blank lines are listing decoration, not
                    // cards.
                    if (!currentLine.startsWith("===") && !currentLine.startsWith("Header listing for HDU")
                            && !currentLine.trim().isEmpty()) {
                        // A FITS card is at most 80 characters, so longer lines are dropped with a
                        // warning instead of being parsed.
                        if (currentLine.length() > 80) {
                            LOGGER.warn("The following line is longer than 80 chars and will be skipped: ["
                                    + currentLine + "]");
                            continue;
                        }

                        HeaderCard currentCard = HeaderCard.create(currentLine);

                        String key = currentCard.getKey();

                        // With allowDuplicates the repeated card is still kept in the HDU list; in
                        // getFITSCardMap the later card then replaces the earlier one under the
                        // same key.
                        if (uniqueKeywords.contains(key)) {
                            if (!allowDuplicates) {
                                throw new TypedHeaderCardException("duplicated keyword found: " + key);
                            } else {
                                LOGGER.warn("duplicated keyword found: " + key);
                            }
                        } else {
                            // COMMENT, HISTORY and blank-key cards may repeat, so they are never
                            // recorded and never count as duplicates.
                            if (!"COMMENT".equals(key) && !"HISTORY".equals(key) && !"".equals(key)) {
                                uniqueKeywords.add(key);
                            }
                        }

                        currentHeader.add(currentCard);

                        // END itself has already been added as the HDU's last card before the list
                        // is closed.
                        if ("END".equals(currentCard.getKey())) {
                            headerList.add(currentHeader);
                            currentHeader = new LinkedList<>();
                            uniqueKeywords.clear();
                        }
                    }
                }
            } catch (IOException ioe) {
                String message = "An IO error occurred whilst reading from HDR file '" + hdrFilename + "'.";
                LOGGER.error(message, ioe);
                throw new FileHandlerException(message, ioe);
            }
            // Copying into an ArrayList makes get by HDU index constant-time.
            headers = new ArrayList<>();
            for (List<HeaderCard> item : headerList) {
                headers.add(item);
            }

            headersInMemory = true;
        }
        return headers;
    }

    private TypedHeaderCard getCard(Map<String, HeaderCard> headerCards, String cardKey) throws TypedHeaderCardException {
        // The requested key is normalized with formatKey first; that normalized form is both the
        // lookup key and the key of any placeholder card.
        String currentKey = TypedHeaderCard.formatKey(cardKey, TypedHeaderCard.LONG_DOTTED);
        HeaderCard currentCard = headerCards.get(currentKey);
        if (currentCard == null) {
            // A keyword missing from the HDU yields a card built from the key and false instead of
            // an exception.
            return TypedHeaderCardFactory.createTypedHeaderCard(currentKey, false);
        }
        return TypedHeaderCardFactory.createTypedHeaderCard(currentCard);
    }

    private Map<String, HeaderCard> getFITSCardMap(int header) throws FileHandlerException, TypedHeaderCardException {
        // An HDU index past the end makes get throw IndexOutOfBoundsException, which is turned
        // into a FileHandlerException before any map is cached, so nothing is stored for bad
        // indexes.
        if (headerMaps.get(header) == null) {
            List<HeaderCard> headerCards;
            try {
                headerCards = getFITSHeaderCards().get(header);
            } catch (FileHandlerException | IndexOutOfBoundsException e) {
                String message = String.format(ERROR_MSG, header, hdrFilename) + e;
                LOGGER.error(message);
                throw new FileHandlerException(message);
            }
            headerMaps.put(header, new HashMap<String, HeaderCard>());

            // Keys come straight from HeaderCard.getKey(); for repeated keys such as COMMENT the
            // last card in file order wins.
            for (HeaderCard card : headerCards) {
                headerMaps.get(header).put(card.getKey(), card);
            }
        }
        return headerMaps.get(header);
    }
}
