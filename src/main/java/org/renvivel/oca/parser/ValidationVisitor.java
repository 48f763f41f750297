/*
 * Walks a parsed rule tree and throws OcaVisitorException for the first invalid rule it finds,
 * using the caller's data object, which must be a HashMap<String,Object>, as a shared scratch
 * context. Leaf visits such as minRet, maxRet, parity, alternatives, preferences and execute write
 * entries into that map. Enclosing visits (the select statements, the action rule and the start
 * node) first visit their children, then read those entries, pass them to RuleValidationHelper,
 * and remove them in finally blocks so the next sibling starts from a clean map. Node types not
 * relevant to validation only log at trace level and return null.
 */
package org.renvivel.oca.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.renvivel.oca.util.Parity;
import org.renvivel.oca.util.RuleValidationHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation visitor implementing a context in the visitor
 * design pattern by means of a simple HashMap object.
 */
public class ValidationVisitor implements OcaParserVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationVisitor.class);
                
    @Override
    public Object visit(ASTStart node, Object data) throws OcaVisitorException {

        // Children are visited first, so every action rule name and execute name in the tree is
        // already collected before the cross-check below runs.
        node.childrenAccept(this, data);
        // The context must really be a HashMap; any other Map implementation fails this cast with
        // a ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (HashMap<String, Object>) data;

        try {
            // emptyIfNull turns a missing list (a tree with no action rule or no execute node)
            // into an empty collection, so the helper never receives null.
            RuleValidationHelper.validateActionRules(
                    CollectionUtils.emptyIfNull((List<String>) map.get("actionRules")),
                    CollectionUtils.emptyIfNull((List<String>) map.get("executeActionRules")),
                    node.getNodeLocationString());
        } catch (ParseException e) {
            // The ParseException is wrapped so that callers only need to handle the visitor's
            // exception type.
            throw new OcaVisitorException(e);
        } finally {
            //always clean up the inner lists of items
            map.remove("actionRules");
            // Both lists are removed even when validation fails, so the same map can be reused for
            // another tree without stale names.
            map.remove("executeActionRules");
        }
        return null;
    }

    @Override
    public Object visit(ASTIfStatement node, Object data) throws OcaVisitorException {
        // Only recurses, so rules nested inside an if statement are still validated.
        node.childrenAccept(this, data);
        return null;
    }
    
    @Override
    public Object visit(ASTExecute node, Object data) throws OcaVisitorException {
        node.childrenAccept(this, data);
        // The name is appended after the children are visited; the list is created on first use
        // and is checked only when the start node finishes.
        addItemToList("executeActionRules", node.name,data);
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visit(ASTSelectExecuteStatement node, Object data)
            throws OcaVisitorException {
        // Children run first, so any minRet or parity they set is in the map when the cardinality
        // check reads it.
        node.childrenAccept(this, data);
        
        //maxRet is always -1 for this statement
        Map<String,Object> map = (HashMap<String, Object>) data;
        // Set after the children, so this overwrites any maxRet a child stored; this statement is
        // then always checked with maxRet -1.
        map.put("maxRet", -1);

        //Validate the cardinality
        validateCardinality(node, data);

        //Validate data for the clusterBy statement
        if (node.clusterByThreshold != null) {
            // The threshold is checked only when a cluster-by value was parsed; an absent value
            // skips the check.
            double threshold = node.clusterByThreshold.doubleValue();
            // Zero counts as invalid: 0.0 throws, while 0.5 passes.
            if (threshold <= 0.0) {
                throw new OcaVisitorException(
                        "threshold for cluster-by must be positive! offending value: " + threshold);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visit(ASTSelectAssociateStatement node, Object data) throws OcaVisitorException {
        // Children are visited first so their minRet, maxRet and parity entries are available to
        // validateCardinality below.
        node.childrenAccept(this, data);

        // Relies on the enclosing action rule visit having stored a fresh alias list; this
        // statement's alias is appended to it for the duplicate and cross-list checks.
        Map<String, Object> map = (HashMap<String, Object>) data;
        ((List<String>) map.get("actionRuleAliases")).add(node.alias);

        //Validate the cardinality
        validateCardinality(node, data);

        try {
            // Checks the aggregated-by value together with the order-by keyword, reporting the
            // node's location on failure.
            RuleValidationHelper.validateAggregation(node.aggregatedBy, node.orderByKeyword, node.getNodeLocationString());
        }catch(ParseException e){
            throw new OcaVisitorException(e); 
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void validateCardinality(SimpleNode node, Object data) throws OcaVisitorException {
        // Missing entries fall back to minRet 1, maxRet 1 and Parity.NONE. For example, if only
        // minRet 2 was set, the helper receives (2, 1, NONE).
        Map<String, Object> map = (HashMap<String, Object>) data;

        // Values are stored unconverted by the minRet and maxRet visits, so this cast needs them
        // to be Integer objects.
        int minRet = map.get("minRet") != null ? (Integer) map.get("minRet") : 1;
        int maxRet = map.get("maxRet") != null ? (Integer) map.get("maxRet") : 1;
        Parity parity = (Parity) (map.get("parity") != null ? map.get("parity") : Parity.NONE);

        try {
            RuleValidationHelper.validateCardinality(minRet, maxRet, parity, node.getNodeLocationString());
        }catch(ParseException e){
            throw new OcaVisitorException(e);
        }finally {
            //Remove all items in the finally to clean up the context
            map.remove("minRet");
            map.remove("maxRet");
            map.remove("parity");
        }
    }

    @Override
    public Object visit(ASTAlternatives node, Object data) throws OcaVisitorException {
        // Does not recurse into children; it only records this node's aliases under the
        // alternatives key.
        addAliasesToList(node, data, "alternativeAliases");
        return null;
    }

    @Override
    public Object visit(ASTPreferences node, Object data) throws OcaVisitorException {
        addAliasesToList(node, data, "preferenceAliases");
        return null;
    }

    //Generic method to add aliases to a list in the map
    @SuppressWarnings("unchecked")
    private void addAliasesToList(ChoiceKeyword node, Object data, String key) {
        // Shared by the alternatives and preferences visits; only the map key differs.
        Map<String, Object> map = (HashMap<String, Object>) data;
        // Appends to an existing list, so several clauses in one action rule accumulate;
        // duplicates are kept so checkForDuplication can detect them.
        if(map.get(key)!=null){
            ((List<String>) map.get(key)).addAll(node.aliases);
        }else{
            // A copy is stored so that later addAll calls never modify the node's own aliases
            // list.
            map.put(key, new ArrayList<String>(node.aliases)); //new list!
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visit(ASTActionRule node, Object data) throws OcaVisitorException {
        Map<String, Object> map = (HashMap<String, Object>) data;
        // A fresh list is stored before the children run so that select-associate children append
        // to it; it replaces any list left in the map.
        map.put("actionRuleAliases", new ArrayList<String>());
        node.childrenAccept(this, data);

        //Check on the lists alias, alternatives, preferences          
        try {                     
            // The location string is prefixed to every helper error for this rule.
            String line = node.getNodeLocationString();

            //Complete lists of aliases, alternatives, preferences
            Collection<String> actionRuleAliases = 
                    CollectionUtils.emptyIfNull((List<String>)map.get("actionRuleAliases"));
            Collection<String> alternativeAliases = 
                    CollectionUtils.emptyIfNull((List<String>)map.get("alternativeAliases"));
            Collection<String> preferenceAliases = 
                    CollectionUtils.emptyIfNull((List<String>)map.get("preferenceAliases"));

            //Check for duplication of entries in each of them
            RuleValidationHelper.checkForDuplication(actionRuleAliases, line);
            RuleValidationHelper.checkForDuplication(alternativeAliases, line);
            RuleValidationHelper.checkForDuplication(preferenceAliases, line);

            //Discrepancies of the entries between the lists
            RuleValidationHelper.validateActionRuleAliases(actionRuleAliases, alternativeAliases, preferenceAliases, line);
            RuleValidationHelper.validateAltsAndPrefs(alternativeAliases, preferenceAliases, line);

        }catch(ParseException e){
            throw new OcaVisitorException(e);
        }finally {
            //Remove all items in the finally to clean up the context
            map.remove("actionRuleAliases");
            // Clearing all three lists keeps one action rule's aliases from being validated again
            // in the next rule.
            map.remove("alternativeAliases");
            map.remove("preferenceAliases");
        }

        //Register the action rule name
        addItemToList("actionRules", node.name,data);
        return null;
    }

    /**
     * Add list items to an existing map entry, 
     * or - if not existing - create a new list item.
     * The key of the item is provided.
     * @param key the key to be used in the Map for the entry
     * @param item the alias (String) of the item to be added
     * @param data the Object, actually a map
     */
    @SuppressWarnings("unchecked")
    private void addItemToList(String key, String item, Object data) {
        // Unlike addAliasesToList, this adds one item and creates an empty list lazily on first
        // use of the key.
        Map<String, Object> map = (HashMap<String, Object>) data;
        if(map.get(key)==null) map.put(key, new ArrayList<String>());
        ((List<String>) map.get(key)).add(item);       
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visit(ASTMinRet node, Object data) throws OcaVisitorException {
        Map<String, Object> map = (HashMap<String, Object>) data;
        // Stored unconverted; it is consumed and removed by the enclosing statement's
        // validateCardinality.
        map.put("minRet", node.value);
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visit(ASTMaxRet node, Object data) throws OcaVisitorException {
        Map<String, Object> map = (HashMap<String, Object>) data;
        map.put("maxRet", node.value);
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visit(ASTParity node, Object data) throws OcaVisitorException {
        Map<String, Object> map = (HashMap<String, Object>) data;
        try {
            // An unknown parity value is logged with the node location and then rethrown as a
            // visitor exception.
            map.put("parity", Parity.getByValue(node.value));
        } catch (InterpretationException e) {
            String message = node.getNodeLocationString() + "Parity failure " + e;
            LOGGER.error(message);
            throw new OcaVisitorException(e);
        }
        return null;
    }


    /*** No validation actions needed for the following visitor objects ***/
    @Override
    public Object visit(SimpleNode node, Object data) throws OcaVisitorException {
        // This and the following no-op visits do not call childrenAccept, so any nodes below them
        // are not visited by this class.
        LOGGER.trace("ValidationVisitor::visit SimpleNode - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTRecipe node, Object data) throws OcaVisitorException {
        // Returns without recursing, so nothing under a recipe node is validated here.
        LOGGER.trace("ValidationVisitor::visit ASTRecipe - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTProduct node, Object data)throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTProduct - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTProductKeywordDefinition node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTProductKeywordDefinition - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTProductKeyword node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTProductKeyword - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTPriority node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTPriority - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTMetaKeywordDefinition node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTMetaKeywordDefinition - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTMetaKeyword node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTMetaKeyword - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTLogicalOr node, Object data) throws OcaVisitorException {
        // Logical, comparison and arithmetic nodes carry nothing this visitor checks, so they
        // neither read nor change the context map.
        LOGGER.trace("ValidationVisitor::visit ASTLogicalOr - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTLogicalAnd node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTLogicalAnd - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTLogicalNot node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTLogicalNot - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTEquals node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTEquals - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTPossiblyEquals node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTPossiblyEquals - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTNotEquals node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTNotEquals - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTLessThan node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTLessThan - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTGreaterThan node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTGreaterThan - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTLessThanOrEqual node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTLessThanOrEqual - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTGreaterThanOrEqual node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTGreaterThanOrEqual - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTLike node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTLike - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTIs node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTIs - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTBetween node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTBetween - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTTryBetween node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTTryBetween - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTRegexp node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTRegexp - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTAddition node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTAddition - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTSubtraction node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTSubtraction - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTMultiplication node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTMultiplication - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTDivision node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTDivision - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTRemainder node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTRemainder - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTKeyword node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTKeyword - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTInputFileKeyword node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTInputFileKeyword - not implemented");
        return null;
    }

    /**
     * Constant nodes are leaves for validation purposes; their values are not range-checked here.
     */
    @Override
    public Object visit(ASTIntConst node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTIntConst - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTFloatConst node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTFloatConst - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTBooleanConst node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTBooleanConst - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTStringConst node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTStringConst - not implemented");
        return null;
    }

    @Override
    public Object visit(ASTTypeConst node, Object data) throws OcaVisitorException {
        LOGGER.trace("ValidationVisitor::visit ASTTypeConst - not implemented");
        return null;
    }

}
