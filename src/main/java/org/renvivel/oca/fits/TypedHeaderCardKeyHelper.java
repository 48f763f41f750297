package org.renvivel.oca.fits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TypedHeaderCardKeyHelper {

    private static final String COLON = ":";
    private static final String WILDCARD_PREFIX = "*:";
    private static final String ZERO_PREFIX = "0:";
    /**
     * The prefix is either a decimal extension ordinal or '*', then a colon, then an upper-case
     * keyword. A lower-case keyword therefore does not count as prefixed.
     */
    private static final String HAS_EXTENSION_PREFIX_REGEX = "^([0-9]+|\\*):[A-Z0-9\\-\\._]+";

    private TypedHeaderCardKeyHelper() {
    }

    /**
     * Adds an extension prefix to the keyword. A null or zero prefix is not added, and a keyword that already
     * carries a prefix (e.g. 0:keyword or *:keyword) is returned unchanged.
     *
     * @param prefix the prefix to add
     * @param key    the keyword to use
     * @return the keyword prefixed with the given prefix
     */
    public static String addExtensionPrefix(Integer prefix, String key) {
        // A null prefix is treated as 0, the primary HDU. A zero prefix is never written, so "KEY"
        // and "0:KEY" both stay as given.
        if (prefix == null) {
            prefix = 0;
        }
        if (!key.matches(HAS_EXTENSION_PREFIX_REGEX) && prefix != 0) {
            return prefix + COLON + key;
        } else {
            return key;
        }
    }

    /**
     * Removes the extension prefix from the keyword and only returns the keyword itself.
     *
     * @param key the keyword to remove the extension from
     * @return the keyword only without extension prefix
     */
    public static String removeExtensionPrefix(String key) {
        // If there is no colon, indexOf returns -1, so the whole key is returned. Only the text up
        // to the first colon is removed.
        return key.substring(key.indexOf(COLON) + 1);
    }

    /**
     * Retrieves the requested keywords and maps them to their extension ordinal. The requested keyword may come
     * along with a prefix pointing to the extension from which to retrieve it. Else it is assumed 0 (primary HDU).
     *
     * @param requestedData Array of requested keywords including extension prefix
     * @return A map with the extension ordinal and the list of keywords that were requested for this extension
     */
    public static Map<Integer, List<String>> getRequestedKeywordsByExtension(String[] requestedData) {
        // map with extension as keys and list of requested keywords as values
        Map<Integer, List<String>> mappedData = new HashMap<>();
        // for every requested data
        for (String kw : requestedData) {
            // except if wildcard
            if (!kw.startsWith(WILDCARD_PREFIX)) {
                // create a new Integer set the extension ordinal to 0
                Integer prefix = 0;
                // check if kw points to a specific HDU
                boolean cardWithOrdinal = kw.matches(HAS_EXTENSION_PREFIX_REGEX);
                // if yes, get the ordinal and discard it from the keyword
                if (cardWithOrdinal) {
                    // The regex has already matched, so part 0 is a valid non-negative integer.
                    // Only the text between the first and second colon is kept as the keyword.
                    prefix = Integer.parseInt(kw.split(COLON)[0]);
                    kw = kw.split(COLON)[1];
                }
                // if the extension were already listed, add it to the list
                if (mappedData.get(prefix) != null) {
                    mappedData.get(prefix).add(kw);
                } else {
                    // else, creates a new list with the kw inside and map the Integer keys to this list
                    List<String> keywords = new ArrayList<>();
                    keywords.add(kw);
                    mappedData.put(prefix, keywords);
                }
            }
        }
        return mappedData;
    }

    /**
     * Map the wildcard keywords requested with prefix "*:" to a list. A wildcard keyword represents a keyword
     * that may appear in different extensions.
     *
     * @param keywords a list of keywords including those with the "*:" prefix
     * @return a list of keywords without "*:"
     */
    public static List<String> getWildcardKeywords(String[] keywords) {
        List<String> wildcardKws = new ArrayList<>();
        for (String kw : keywords) {
            // if it's a wildcard kw
            if (kw.startsWith(WILDCARD_PREFIX)) {
                // remove the wildcard prefix and add to a list for further processing
                wildcardKws.add(kw.split(COLON)[1]);
            }
        }
        return wildcardKws;
    }

    /**
     * Goes through the wildcard keywords and checks if a header card is defined with the
     * specified keyword. If yes, the wildcard keyword is found and therefore removed from the list of wildcard
     * keywords. The rest of
     * the wildcard keywords represent undefined keywords and therefore remain in the list.
     *
     * @param wildcardList the list of the wildcard keywords
     * @param headerCards  a map of extension ordinal and list of {@link TypedHeaderCard}
     */
    public static void checkWildcardKeywords(List<String> wildcardList, Map<Integer,
            List<TypedHeaderCard>> headerCards) {
        // init iterator on the wildcard keywords
        Iterator<String> wildIt = wildcardList.iterator();
        // if there are wildcard keywords
        while (wildIt.hasNext()) {
            // get the next wildcard keyword
            String wildcardKey = wildIt.next();
            // the wildcard keyword may only be removed once, even if defined in several extensions
            boolean found = false;
            for (List<TypedHeaderCard> hcs : headerCards.values()) {
                // go through the header cards (thcs)
                Iterator<TypedHeaderCard> cardIt = hcs.iterator();
                // The scan goes on after a match, so undefined duplicates in the same list are
                // still removed.
                while (cardIt.hasNext()) {
                    // and get the next thc
                    TypedHeaderCard card = cardIt.next();
                    // if the keyword is found as a defined thc
                    if (wildcardKey.equals(card.getKey()) && card.getValue() != null) {
                        // we delete it from the list of wildcard keywords,
                        if (!found) {
                            wildIt.remove();
                            found = true;
                        }
                        // as it has now been processed and is not undefined or missing
                        continue;
                    }
                    // if the keyword is found as an undefined thc (value==null)
                    if (wildcardKey.equals(card.getKey()) && card.getValue() == null) {
                        // we remove this thc from its extension
                        cardIt.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns true if the keyword starts with the zero prefix (0:) or the wildcard prefix (*:), false otherwise.
     *
     * @param key the keyword
     * @return true if the keyword starts with the zero prefix (0:) or the wildcard prefix (*:), false otherwise.
     */
    public static boolean hasWildcardOrZeroPrefix(String key) {
        // This tests only the literal text "0:" or "*:". Other ordinals such as "1:" return false.
        return key.startsWith(ZERO_PREFIX) || key.startsWith(WILDCARD_PREFIX);
    }
}
