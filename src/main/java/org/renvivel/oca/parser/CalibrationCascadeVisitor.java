/*
 * Walks a parsed calibration-cascade syntax tree and fills the four collections given to the
 * constructor: product names, association aliases, per-action-rule maps and if-rules keyed by raw
 * type. Each visit gets a context object that decides where results go: a RuleValues for an if
 * statement, a map for an action rule or select statement. Operator and operand visits turn each
 * expression into rule-definition text, write it into that context and also return it so a parent
 * can nest it. A select-execute statement relies on the static rawType set by an equality visit,
 * so an action name reaches only a rule already collected by an earlier if statement.
 */
package org.renvivel.oca.parser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvivel.oca.util.Parity;
import org.renvivel.oca.util.calibmap.RuleValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It starts from the abstract syntax tree and creates the elements to generate the json.
 **/
// implements this interface to 'visit' the elements of the AST
public class CalibrationCascadeVisitor implements OcaParserVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalibrationCascadeVisitor.class);

    /**
     * Shared by all instances and never reset here, so rule indexes keep rising across visitors:
     * the first new rule gets 1, the next 2, and a merged rule takes no number.
     */
    private static int ruleCounter = 1;

    /**
     * Static and shared between instances: each select-execute statement clears it, an equality
     * on RAW.TYPE in its condition sets it, and the statement then reads it to find which rule
     * gets the action name.
     */
    private static String rawType = null;

    /**
     * Receives each product name met in the tree.
     */
    private Set<String> products;

    /**
     * Receives every select-associate alias as written, including any _MASSOC suffix.
     */
    private Set<String> associations;

    /**
     * Action rule name to the ordered map built from its children; a repeated name replaces the
     * earlier map.
     */
    private Map<String, Map<String, Object>> ruleMappings;

    /**
     * Raw type to its collected if-rule; rules sharing a raw type are merged into one entry.
     */
    private Map<String, RuleValues> rules;

    /**
     * Constructor
     */
    public CalibrationCascadeVisitor(Set<String> products, Set<String> associations, Map<String, Map<String, Object>> ruleMappings, Map<String, RuleValues> rules) {
        // The collections are kept by reference and filled in place, so the caller reads the
        // results from its own objects after visiting.
        this.products = products;
        this.associations = associations;
        this.ruleMappings = ruleMappings;
        this.rules = rules;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTStart node, Object data) throws OcaVisitorException {
        // Passes the data on unchanged; each statement child builds its own context.
        node.childrenAccept(this, data);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTIfStatement node, Object data) throws OcaVisitorException {
        // A fresh RuleValues collects the meta keyword settings and the condition text that the
        // children write into it.
        RuleValues rule = new RuleValues();
        node.childrenAccept(this, rule);

        // in case rawType is not among keys: create new rule, otherwise add the rule to the existing rule
        if (rules.containsKey(rule.getRawType())) {
            // The first rule for a raw type keeps its index and action name; later ones add only
            // their class and condition.
            RuleValues existingRule = rules.get(rule.getRawType());
            String doClass = existingRule.getDoClass();
            // Classes are joined with commas, e.g. "A" then "B" gives "A,B"; if the existing class
            // is null the new one is taken as is, and a null new class changes nothing.
            if (rule.getDoClass() != null) {
                doClass = (doClass != null) ? doClass + "," + rule.getDoClass() : rule.getDoClass();
            }
            existingRule.setDoClass(doClass);
            String ifRuleDef = existingRule.getIfRuleDef();
            // Conditions are joined as "[[a]] OR [[b]]"; a third rule wraps the whole earlier text
            // again, giving "[[[[a]] OR [[b]]]] OR [[c]]".
            ifRuleDef = (ifRuleDef != null) ? "[[" + ifRuleDef +"]] OR [["+rule.getIfRuleDef()+"]]": rule.getIfRuleDef();
            existingRule.setIfRuleDef(ifRuleDef);
        }
        else {
            // only add the rule if raw type is not null
            if (null != rule.getRawType()) {
                // Post-increment, so this rule takes the current counter value and the next new
                // rule gets one more.
                rule.setIndex(ruleCounter++);
                rules.put(rule.getRawType(), rule);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTSelectExecuteStatement node, Object data) throws OcaVisitorException {
        Map<String,Object> map = new HashMap<>();
        // Visiting the condition with a map lets the equality visit record the raw type before it
        // is used below; a raw type left by an earlier statement is cleared first.
        rawType = null;
        node.childrenAccept(this, map);
        // With no RAW.TYPE equality in the condition, or no rule yet for that type, the action
        // name is dropped.
        if (rawType!=null && rules.containsKey(rawType)) {
            // A later statement with the same raw type overwrites the action name.
            rules.get(rawType).setActionName(node.action);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTActionRule node, Object data) throws OcaVisitorException {
        // re-init
        Map<String,Object> prods = new LinkedHashMap<>();
        // LinkedHashMap keeps the entries the children add, such as aliases, in the order they
        // appear.
        node.childrenAccept(this, prods);
        ruleMappings.put(node.name, prods);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTMinRet node, Object data) throws OcaVisitorException {
        ((HashMap<String,Object>)data).put("minRet", node.value);
        // Returns the same map so sibling visits keep adding to it; the select-associate visit
        // that follows reads and removes this entry.
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTMaxRet node, Object data) throws OcaVisitorException {
        ((HashMap<String,Object>) data).put("maxRet", node.value);
        // Consumed and removed by the next select-associate visit, like minRet.
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTParity node, Object data) throws OcaVisitorException {
        ((HashMap<String,Object>) data).put("parity", node.value);
        // Consumed and removed by the next select-associate visit, like minRet.
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTSelectAssociateStatement node, Object data) throws OcaVisitorException {
        // The alias is recorded with its suffix, before the suffix is stripped below.
        associations.add(node.alias);
        Map<String,Object> map = (HashMap<String,Object>) data;
        Map<String,Object> selectAssocStmtMap = new HashMap<>();
        String alias = node.alias;
        boolean massoc = false;
        // E.g. "X_MASSOC" gives key "X" with _MASSOC true; the cut is made at the first occurrence
        // of the suffix.
        if (node.alias.endsWith("_MASSOC")) {
            alias = node.alias.substring(0, node.alias.indexOf("_MASSOC"));
            massoc = true;
        }
        selectAssocStmtMap.put("_MASSOC", massoc);

        // manage minRet, maxRet and parity
        int minRet = ((map.get("minRet") != null) ? (int) map.get("minRet") : 1);
        int maxRet = ((map.get("maxRet") != null) ? (int) map.get("maxRet") : 1);
        Parity parity;
        try {
            // An empty string is passed when no parity was set, and a value that Parity rejects
            // with InterpretationException is logged at trace level and becomes NONE.
            parity = Parity.getByValue(map.get("parity") != null ? (String) map.get("parity") : "");
        } catch (InterpretationException e) {
            LOGGER.trace(e.getMessage());
            parity = Parity.NONE;
        }

        selectAssocStmtMap.put("minRet", minRet);
        selectAssocStmtMap.put("maxRet", maxRet);
        selectAssocStmtMap.put("parity", parity);

        // Removing the entries makes them apply to this statement only; the next select-associate
        // falls back to the defaults unless new values are set first.
        map.remove("minRet");
        map.remove("maxRet");
        map.remove("parity");

        // Children write their keyword, const and ruleDef entries into this statement's own map,
        // not the parent's.
        node.childrenAccept(this, selectAssocStmtMap);

        // Stored under the stripped alias, so X and X_MASSOC share a key and the later one wins.
        map.put(alias,selectAssocStmtMap);
        return(map);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTRecipe node, Object data) throws OcaVisitorException {
        ((HashMap<String,Object>) data).put(node.name, "Recipe");
        // The recipe name maps to the marker "Recipe" in the enclosing map.
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTProduct node, Object data) throws OcaVisitorException {
        // Recorded in the shared product set and marked "Product" in the enclosing map.
        products.add(node.name);
        ((HashMap<String,Object>) data).put(node.name, "Product");
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTMetaKeywordDefinition node, Object data) throws OcaVisitorException {
        // A scratch map receives the entries written by the value child.
        Map<String,Object> map = new HashMap<>();
        // Child 0 is read directly as an ASTMetaKeyword and not visited; child 1 is the value.
        String metaKeyword = ((ASTMetaKeyword)node.jjtGetChild(0)).name;
        node.jjtGetChild(1).jjtAccept(this, map);
        // The data is expected to be the RuleValues built by the enclosing if statement.
        RuleValues rule = ((RuleValues) data);
        switch (metaKeyword){
            case "RAW.TYPE":
                // The first value of the scratch map is taken; for a single constant both const
                // and ruleDef hold the same text, so the HashMap order does not matter.
                rule.setRawType((String) map.values().toArray()[0]);
                break;
            case "DO.CLASS":
                rule.setDoClass((String) map.values().toArray()[0]);
                break;
            case "CATG":
                rule.setCatg((String) map.values().toArray()[0]);
                break;
            // Other meta keywords set nothing but are still returned.
            default:
                break;
        }
        return metaKeyword;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTLogicalOr node, Object data) throws OcaVisitorException {
        // Spaces are part of the symbol, giving "a or b"; comparison symbols below add none,
        // giving "x==1".
        return visitTwoOperandStatement(node, data, " or ");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTLogicalAnd node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, " and ");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTLogicalNot node, Object data) throws OcaVisitorException {
        // build the negated rule definition
        StringBuilder ruleDef = new StringBuilder();
        // The child's text is wrapped whole, e.g. "!(x==1)", whatever its precedence.
        ruleDef.append("!(");
        extractValueForRuleDef(ruleDef, node.jjtGetChild(0).jjtAccept(this, data));
        ruleDef.append(")");
        if (data instanceof RuleValues) {
            RuleValues rule = (RuleValues) data;
            rule.setIfRuleDef(ruleDef.toString());
        }
        // likewise in the map of an action rule or select statement
        if (data instanceof Map) {
            ((Map<String, Object>) data).put("ruleDef", ruleDef.toString());
        }
        return ruleDef.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTEquals node, Object data) throws OcaVisitorException {
        // The two-operand visit has already let both operands write into the map, so keyword and
        // const hold the values left by this subtree.
        Object result = visitTwoOperandStatement(node, data, "==");
        if (data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;
            // Cleared first so an equality on another keyword does not keep an earlier RAW.TYPE
            // value.
            rawType = null;
            // E.g. RAW.TYPE==X leaves keyword "RAW.TYPE" and const "X", so rawType becomes X.
            if ("RAW.TYPE".equals(map.get("keyword"))) {
                rawType = (String) map.get("const");
            }
            // In a map context the map is returned instead of the text, so a parent reads the text
            // from its ruleDef entry.
            return map;
        }
        return (result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTPossiblyEquals node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "?=");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTNotEquals node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "!=");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTLessThan node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "<");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTGreaterThan node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, ">");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTLessThanOrEqual node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "<=");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTGreaterThanOrEqual node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, ">=");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTLike node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "like");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTIs node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "is");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTMultiplication node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "*");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTDivision node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "/");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTRemainder node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "%");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTAddition node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "+");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTSubtraction node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "-");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTRegexp node, Object data) throws OcaVisitorException {
        return visitTwoOperandStatement(node, data, "regexp");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTBetween node, Object data) throws OcaVisitorException {
        return visitThreeOperandStatement(node, data, "between");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTTryBetween node, Object data) throws OcaVisitorException {
        return visitThreeOperandStatement(node, data, "tryBetween");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTKeyword node, Object data) throws OcaVisitorException {
        return visitKeyword(node.name, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTInputFileKeyword node, Object data) throws OcaVisitorException {
        // Input file keywords get a prefix, e.g. SIZE becomes inputFile.SIZE.
        return visitKeyword("inputFile."+node.name, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTMetaKeyword node, Object data) throws OcaVisitorException {
        return visitKeyword(node.name, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTProductKeywordDefinition node, Object data) throws OcaVisitorException {
        // Only the first child's name is used; other children are not visited.
        return visitKeyword(((ASTProductKeyword)node.jjtGetChild(0)).getName(), data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTProductKeyword node, Object data) throws OcaVisitorException {
        return visitKeyword(node.getName(), data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTIntConst node, Object data) throws OcaVisitorException {
        return visitConst(node.value.toString(), data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTFloatConst node, Object data) throws OcaVisitorException {
        return visitConst(node.value.toString(), data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTBooleanConst node, Object data) throws OcaVisitorException {
        return visitConst(Boolean.toString(node.getValue()), data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTStringConst node, Object data) throws OcaVisitorException {
        return visitConst(node.getValue(), data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTTypeConst node, Object data) throws OcaVisitorException {
        // The int type value is written as its decimal text.
        return visitConst(Integer.toString(node.value), data);
    }

    /**
     * In a map context the constant is written twice: as const, read by the equality visit, and as
     * ruleDef, read by parents building text.
     */
    private Object visitConst(String constVal, Object data) {
        if (data instanceof Map) {
            Map<String,Object> map = (HashMap<String,Object>) data;
            map.put("const", constVal);
            map.put("ruleDef", constVal);
            return map;
        }
        // outside a map context the plain value is returned
        return constVal;
    }

    /**
     * The keyword entry is read by the equality visit to spot RAW.TYPE; ruleDef carries the text
     * upward.
     */
    private Object visitKeyword(String nodeName, Object data) {
        if (data instanceof Map) {
            Map<String,Object> map = (HashMap<String,Object>) data;
            map.put("keyword", nodeName);
            map.put("ruleDef", nodeName);
            return map;
        }
        // outside a map context the plain keyword name is returned
        return nodeName;
    }

    /**
     * Both children are visited with the same data, so in a map context each overwrites ruleDef in
     * turn and the combined text is written last.
     */
    private Object visitTwoOperandStatement(SimpleNode node, Object data, String symbol) throws OcaVisitorException {
        // build the rule definition of the operation

        StringBuilder ruleDef = new StringBuilder();
        SimpleNode child0 = (SimpleNode) node.jjtGetChild(0);
        SimpleNode child1 = (SimpleNode) node.jjtGetChild(1);

        // if the precedence of the parent(node) is higher than the precedence
        // of the child then wrap the child in parentheses
        if (node.precedence() > child0.precedence()) {
            ruleDef.append("(");
            extractValueForRuleDef(ruleDef, child0.jjtAccept(this, data));
            ruleDef.append(")");
        } else {
            extractValueForRuleDef(ruleDef, child0.jjtAccept(this, data));
        }

        ruleDef.append(symbol);

        // if the precedence of the parent(node) is higher than the precedence
        // of the child then wrap the child in parentheses
        if (node.precedence() > child1.precedence()) {
            ruleDef.append("(");
            extractValueForRuleDef(ruleDef, child1.jjtAccept(this, data));
            ruleDef.append(")");
        } else {
            extractValueForRuleDef(ruleDef, child1.jjtAccept(this, data));
        }

        // it could be the rule of an if statement
        if (data instanceof RuleValues) {
            RuleValues rule = (RuleValues) data;
            rule.setIfRuleDef(ruleDef.toString());
        }

        // it could be the map of an action rule or select statement
        if (data instanceof Map) {
            Map<String,Object> map = (HashMap<String,Object>) data;
            map.put("ruleDef", ruleDef.toString());
        }

        // The text is returned even when a map was given, so a parent can append it directly.
        return ruleDef.toString();
    }

    private Object visitThreeOperandStatement(SimpleNode node, Object data, String keyword) throws OcaVisitorException {
        // build the rule definition of the range operation

        StringBuilder ruleDef = new StringBuilder();

        // The first operand is appended without parentheses, unlike in the two-operand case.
        extractValueForRuleDef(ruleDef, node.jjtGetChild(0).jjtAccept(this, data));
        // The word comes from the node class name minus its first three letters, e.g. ASTBetween
        // gives " between " and ASTTryBetween " trybetween "; the keyword argument is not used
        // here.
        ruleDef.append(" " + node.getClass().getSimpleName().substring(3).toLowerCase() + " ");

        Object result = node.jjtGetChild(1).jjtAccept(this, data);
        // The bound is taken from the visit result before that result is appended, e.g. a lower
        // bound of 2.5 gives from "2.5".
        String from = extractRange(result);
        extractValueForRuleDef(ruleDef, result);
        ruleDef.append(" and ");

        result = node.jjtGetChild(2).jjtAccept(this, data);
        String to = extractRange(result);
        extractValueForRuleDef(ruleDef, result);

        // it could be the rule of an if statement
        if (data instanceof RuleValues) {
            ((RuleValues) data).setIfRuleDef(ruleDef.toString());
        }

        if (data instanceof Map) {
            Map<String, Object> map = (HashMap<String, Object>) data;
            map.put("ruleDef", ruleDef.toString());
            // Entry names follow the keyword, e.g. betweenFrom and betweenTo, or tryBetweenFrom
            // and tryBetweenTo.
            map.put(keyword+"From", from);
            map.put(keyword+"To", to);
            return map;
        }
        return ruleDef.toString();
    }

    // Get the trailing numeric value used as a range bound (from or to)
    private String extractRange(Object result) {

        // e.g. "3.5" gives "3.5", "-12" gives "-12" and "7" gives "7"; a value that does not end
        // in a number gives an empty string.
        Pattern p = Pattern.compile("([\\+\\-]?([0-9]+(\\.[0-9]+)?))+$");
        String value;
        // A map result supplies its ruleDef entry; anything else is cast to String.
        if (result instanceof Map) {
            value = (String) ((HashMap) result).get("ruleDef");
        } else {
            value = (String) result;
        }
        // find returns the earliest match that reaches the end, so "x-3" gives "-3".
        Matcher m = p.matcher(value);
        if (m.find()) {
            return m.group();
        } else {
            return "";
        }
    }

    private void extractValueForRuleDef(StringBuilder ruleDef, Object retVal) {
        // a map carries its rule definition in the "ruleDef" entry, anything else is appended as is
        if (retVal instanceof  Map) {
            ruleDef.append(((HashMap) retVal).get("ruleDef"));
        } else {
            ruleDef.append(retVal);
        }
    }

    // -------------------------------
    // not used in json manipulation
    // -------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTPreferences node, Object data) throws OcaVisitorException {
        // Returns null and writes nothing, so these nodes add no rule data.
        LOGGER.debug("CalibrationCascadeJsonVisitor::visit ASTPreferences - not implemented");
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTPriority node, Object data) throws OcaVisitorException {
        LOGGER.debug("CalibrationCascadeJsonVisitor::visit ASTPriority - not implemented");
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTAlternatives node, Object data) throws OcaVisitorException {
        LOGGER.debug("CalibrationCascadeJsonVisitor::visit ASTAlternatives - not implemented");
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(ASTExecute node, Object data) throws OcaVisitorException {
        LOGGER.debug("CalibrationCascadeJsonVisitor::visit ASTExecute - not implemented");
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object visit(SimpleNode node, Object data) throws OcaVisitorException {
        // The generic node fallback likewise adds nothing.
        LOGGER.debug("CalibrationCascadeJsonVisitor::visit SimpleNode - not implemented");
        return null;
    }

}
