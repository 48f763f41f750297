package org.renvivel.oca.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.renvivel.oca.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to validate the content of a select/action rule.
 * Validate alias.
 */
public class RuleValidationHelper {

    private static final String SEP = ", ";

    private final static Logger LOGGER = LoggerFactory.getLogger(RuleValidationHelper.class);

    private RuleValidationHelper() {
    }

    /**
     * Checks action rules
     *
     * @param allRules     original aliases
     * @param executeRules executed aliases
     * @throws ParseException if it is incorrect
     */
    public static void validateActionRules(Collection<String> allRules, Collection<String> executeRules, String line) throws ParseException {
        // Every executed action must be one of the declared actions; an unknown name aborts
        // parsing before the unused-action warning below is considered.
        checkForNonExistentItem(allRules, executeRules, line, "Attempt to execute non-existant action: ");

        // Additional check, it is allowed but the warning is logged
        if (!CollectionUtils.containsAll(executeRules, allRules)) {
            // these actions are not used
            String message = getErrorMessageForNonExistingItems(line + "These actions are not used: ", executeRules, allRules);
            // Declared but never executed actions are only logged as a warning, so parsing
            // continues with them.
            LOGGER.warn(message);
        }
    }

    /**
     * Checks minRet and maxRet for correctness
     *
     * @param minRet     minimal number of rows
     * @param maxRet     maximal number of rows
     * @param parity     expected parity of the minRet and maxRet
     * @param line       position of the parsed token
     * @throws ParseException in case of validation error
     */
    public static void validateCardinality(Integer minRet, Integer maxRet, Parity parity, String line) throws ParseException {
        // With a parity constraint minRet must have that parity, and so must maxRet when it is greater than 1.
        // A maxRet of -1 means no upper limit; otherwise maxRet must not be less than minRet.

        if (parity != Parity.NONE) {
            // Parity.getByNumber on minRet is checked even when minRet is 0 or 1, while maxRet is
            // exempt at 1 or below, which also covers the -1 "no upper limit" value.
            if (Parity.getByNumber(minRet) != parity ||
                    (maxRet > 1 && Parity.getByNumber(maxRet) != parity)) {
                String message = line + parity + " parity set for minRet: " + minRet;
                // With maxRet -1 the message names only minRet, since an unlimited maxRet never
                // fails the parity test.
                if (maxRet != -1) {
                    message += " and maxRet: " + maxRet;
                }
                LOGGER.error(message);
                throw new ParseException(message);
            }
        }

        // A maxRet of -1 skips the ordering check, so "minRet 5, maxRet -1" passes while "minRet
        // 5, maxRet 3" fails.
        if (maxRet != -1 && maxRet < minRet) {
            String message = line + "maxRet: " + maxRet + " must not be bigger than minRet: " + minRet;
            LOGGER.error(message);
            throw new ParseException(message);
        }
    }

    /**
     * Checks consistency of the action rule aliases
     *
     * @param arAliases  action rule aliases
     * @param altAliases alternative alias
     * @param prefAliases preference alias
     * @param line       position of the parsed token
     * @throws ParseException in case of validation error
     */
    public static void validateActionRuleAliases(Collection<String> arAliases, Collection<String> altAliases,
                                                 Collection<String> prefAliases, String line) throws ParseException {
        String messageDetail = "Attempt to refer to non-existant alias: ";
        // Alternative and preference aliases are each checked against the action rule aliases; the
        // first failing group throws, so preference aliases are not reported if alternatives
        // already fail.
        checkForNonExistentItem(arAliases, altAliases, line, messageDetail);
        checkForNonExistentItem(arAliases, prefAliases, line, messageDetail);
    }

    /**
     * Checks that alternative and preference aliases have no intersection
     *
     * @param alternativeAliases = a collection of alternative aliases
     * @param preferenceAliases  = a collection of preference aliases
     * @param line               = a line where check occurred
     * @throws ParseException in case of intersection
     */
    public static void validateAltsAndPrefs(Collection<String> alternativeAliases, Collection<String> preferenceAliases, String line) throws ParseException {
        // Returns early when the two collections share no element, so getDuplicates only runs when
        // at least one overlap exists.
        if (!CollectionUtils.containsAny(alternativeAliases, preferenceAliases) &&
            !CollectionUtils.containsAny(preferenceAliases, alternativeAliases)) {
            return;
        }

        // collate merges both collections into one list, keeping repeats, so an alias found in
        // both sides, or repeated within one side, shows up as a duplicate.
        List<String> duplicates = getDuplicates(CollectionUtils.collate(alternativeAliases, preferenceAliases));
        String message = line + "Alias duplication between alternatives and preferences is not allowed. " +
                "Duplicated aliases: [" + StringUtils.join(duplicates, SEP) + "]";
        LOGGER.error(message);
        throw new ParseException(message);
    }

    /**
     * Throws when any alias occurs more than once; a null collection is accepted as having no
     * duplicates, an empty one passes trivially.
     */
    public static void checkForDuplication(Collection<String> aliases, String line) throws ParseException {
        if (aliases == null) {
            return;
        }

        List<String> duplicates = getDuplicates(aliases);
        if (!duplicates.isEmpty()) {
            String message = line + "Alias duplication is not allowed. " +
                    "Duplicated aliases: [" + StringUtils.join(duplicates, SEP) + "]";
            LOGGER.error(message);
            throw new ParseException(message);
        }
    }

    public static void validateAggregation(AggregatedBy aggregatedBy, String orderKeyword, String line) throws ParseException {
        // Aggregation keywords cannot be combined with SKY.POSITION ordering; any other ordering
        // keyword, or a null aggregatedBy, passes.
        if (aggregatedBy != null && "SKY.POSITION".equals(orderKeyword)) {
            String message = line + "Aggregation keywords [minOf, maxOf, avgOf] are not allowed to use "
                    + "with " + "SKY.POSITION" + " keyword";
            LOGGER.error(message);
            throw new ParseException(message);
        }
    }

    /**
     * Checks if the new collection is fully included into the base (the first parameter)
     *
     * @param items1   original collection
     * @param items2   new collection
     * @param line     position of the parsed token
     * @param messageDetail the details of the error message
     * @throws ParseException in case of items missing from the original collection
     */
    private static void checkForNonExistentItem(Collection<String> items1, Collection<String> items2, String line, String messageDetail) throws ParseException {
        // The check is one-directional: extra items in items1 are allowed, only items2 entries
        // absent from items1 fail.
        if (!CollectionUtils.containsAll(items1, items2)) {
            // the case of non-existing aliases
            String message = getErrorMessageForNonExistingItems(line + messageDetail, items1, items2);
            LOGGER.error(message);
            throw new ParseException(message);
        }
    }

    /**
     * Returns the duplicating elements from the collection
     *
     * @param aliases a collection with possibly duplicated elements
     * @return list of elements that are the duplicates of each other
     */
    private static List<String> getDuplicates(Collection<String> aliases) {
        Set<String> aliasesWithoutDuplicates = new HashSet<>();
        List<String> duplicates = new ArrayList<>();
        for (String alias : aliases) {
            // An alias is recorded each time it reappears, so a value occurring three times is
            // listed twice.
            if (!aliasesWithoutDuplicates.add(alias)) {
                duplicates.add(alias);
            }
        }

        return duplicates;
    }

    private static String getErrorMessageForNonExistingItems(String message, Collection<String> items1, Collection<String> items2) {
        // Lists the items of items2 that are missing from items1.
        Collection<String> lacking = CollectionUtils.subtract(items2, items1);
        return message + StringUtils.join(lacking, SEP);
    }
}
