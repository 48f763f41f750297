/*
 * Finds an index term in the condition of a select-associate statement and records it on that
 * statement's node. The walk starts at the statement or at an action rule. It goes down through
 * AND nodes into equalities whose one side is a keyword named in indexNames and whose other side
 * is a string constant. Visiting those two operands fills the indexKw and indexVal fields, which
 * the statement visit copies onto its node and then clears. Other expression nodes end the walk,
 * and five top-level node kinds throw OcaVisitorException.
 */
package org.renvivel.oca.parser;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor that looks for equalities in the select associate statement and
 * stores the matching index keyword and value on the statement node
 * 
 */
public class IndexVisitor implements OcaParserVisitor {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(OcaParserVisitor.class);

	/**
	 * Keyword names that count as index keys. The array is kept by reference and read on every
	 * equality test, so a null array fails at the first equality reached.
	 */
	private String[] indexNames;

	/**
	 * Scratch results shared by the visit methods during one statement's traversal. They stay null
	 * when no matching equality is found, and the statement node then receives null.
	 */
	private String indexKw;
	private String indexVal;

	public IndexVisitor(String[] indexNames) {
		this.indexNames = indexNames;
	}

	@Override
	public Object visit(ASTSelectAssociateStatement node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("visit ASTSelectAssociateStatement");

		// The children fill indexKw and indexVal as a side effect, so this must run before the two
		// fields are copied onto the node below.
		node.childrenAccept(this, null);

		// index stuff

		node.indexKeyword = indexKw;
		node.indexValue = indexVal;

		// Clearing here stops the next statement visited by this same instance from inheriting
		// this statement's keyword or value.
		indexKw = null;
		indexVal = null;

		return null;
	}

	@Override
	public Object visit(ASTActionRule node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("visit ASTActionRule");

		// Wall-clock timing only for the debug log: a 1500 ms difference becomes 1500 / 1000.0 =
		// 1.5 s.
		long startTime = Calendar.getInstance().getTimeInMillis();
		node.childrenAccept(this, null);
		double secs = ((Calendar.getInstance().getTimeInMillis() - startTime) / 1000.0);
		LOGGER.debug("calling vistor on rule children: " + secs + " s");

		return null;
	}

	@Override
	public Object visit(ASTLogicalAnd node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("visit ASTLogicalAnd");

		// Assumes exactly two operands. Both sides are walked, so an index equality in either side
		// is found. If both sides hold one, the right side's values overwrite the left's, because
		// it is visited second.
		node.jjtGetChild(0).jjtAccept(this, null);
		node.jjtGetChild(1).jjtAccept(this, null);

		return null;
	}

	@Override
	public Object visit(ASTEquals node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("visit ASTEquals");

		// The operand order is free. With "DPR.TYPE" in indexNames, both DPR.TYPE == 'BIAS' and
		// 'BIAS' == DPR.TYPE qualify and set the keyword and value. Any other shape, such as two
		// keywords or a numeric constant, is skipped without touching the fields.
		if ((isChildIndexKeyword(node, 0) && isChildStringConst(node, 1))
				|| (isChildIndexKeyword(node, 1) && isChildStringConst(node, 0))) {
			node.jjtGetChild(0).jjtAccept(this, null);
			node.jjtGetChild(1).jjtAccept(this, null);
		}

		return null;
	}

	@Override
	public Object visit(ASTKeyword node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("visit ASTKeyword");
		// Reached only through a qualifying equality or a direct child, so the name recorded is
		// the index keyword side of the match.
		indexKw = node.name;
		return null;
	}

	@Override
	public Object visit(ASTStringConst node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("visit ASTStringConst");
		indexVal = node.getValue();
		return null;
	}

	@Override
	public Object visit(ASTInputFileKeyword node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("visit ASTInputFileKeyword");
		indexKw = node.name;
		return null;
	}

	private boolean isChildIndexKeyword(Node node, int childIndex) {
		// Returns true as soon as one configured name equals the child's name. An empty indexNames
		// array, or a child that is not an ASTKeyword, yields false.
		for (String indexName : indexNames) {
			if (node.jjtGetChild(childIndex) instanceof ASTKeyword
					&& indexName.equals(((ASTKeyword) node
							.jjtGetChild(childIndex)).name)) {
				return true;
			}
		}
		return false;
	}

	private boolean isChildStringConst(Node node, int childIndex) {
		// Only the node type is checked, so an empty string constant still qualifies as the value.
		return (node.jjtGetChild(childIndex) instanceof ASTStringConst);
	}

	// Do nothing visitors
	@Override
	public Object visit(ASTLogicalNot node, Object data)
			throws OcaVisitorException {
		// The negated subtree is not visited, so an equality under NOT never produces an index.
		LOGGER.debug("visit ASTLogicalNot");
		return null;
	}

	// Empty visitors

	@Override
	public Object visit(ASTTypeConst node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTTypeConst - not implemented");
		return null;
	}

	@Override
	public Object visit(SimpleNode node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit SimpleNode - not implemented");
		// These node kinds throw instead of returning null, so the visitor must be applied to
		// select-associate statements or action rules rather than to a whole parse tree.
		throw new OcaVisitorException(
				"Calling IndexVisitor for SimpleNode is forbidden");
	}

	@Override
	public Object visit(ASTStart node, Object data) throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTStart - not implemented");
		throw new OcaVisitorException(
				"Calling IndexVisitor for ASTStart is forbidden");
	}

	@Override
	public Object visit(ASTIfStatement node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTIfStatement - not implemented");
		throw new OcaVisitorException(
				"Calling IndexVisitor for ASTIfStatement is forbidden");
	}

	@Override
	public Object visit(ASTExecute node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTExecute - not implemented");
		throw new OcaVisitorException(
				"Calling IndexVisitor for ASTExecute is forbidden");
	}

	@Override
	public Object visit(ASTSelectExecuteStatement node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTSelectExecuteStatement - not implemented");
		throw new OcaVisitorException(
				"Calling IndexVisitor for ASTSelectExecuteStatement is forbidden");
	}

	@Override
	public Object visit(ASTAlternatives node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTAlternatives - not implemented");
		// This and the remaining no-op visits return null without descending, so the walk ends at
		// every node that is not an AND or a qualifying equality.
		return null;
	}

	@Override
	public Object visit(ASTMinRet node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTMinRet - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTMaxRet node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTMaxRet - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTParity node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTParity - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTRecipe node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTRecipe - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTProduct node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTProduct - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTProductKeywordDefinition node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTProductKeywordDefinition - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTProductKeyword node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTProductKeyword - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTPriority node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTPriority - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTMetaKeywordDefinition node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTMetaKeywordDefinition - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTMetaKeyword node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTMetaKeyword - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTLogicalOr node, Object data)
			throws OcaVisitorException {
		// An OR is not descended, since an equality in only one branch would not hold for every
		// match. Any index equality inside an OR is therefore ignored.
		LOGGER.debug("IndexVisitor::visit ASTLogicalOr - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTPossiblyEquals node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTPossiblyEquals - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTNotEquals node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTNotEquals - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTLessThan node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTLessThan - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTGreaterThan node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTGreaterThan - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTLessThanOrEqual node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTLessThanOrEqual - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTGreaterThanOrEqual node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTGreaterThanOrEqual - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTLike node, Object data) throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTLike - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTIs node, Object data) throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTIs - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTBetween node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTBetween - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTTryBetween node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTTryBetween - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTRegexp node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTRegexp - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTAddition node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTAddition - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTSubtraction node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTSubtraction - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTMultiplication node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTMultiplication - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTDivision node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTDivision - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTRemainder node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTRemainder - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTIntConst node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTIntConst - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTFloatConst node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTFloatConst - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTBooleanConst node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTBooleanConst - not implemented");
		return null;
	}

	@Override
	public Object visit(ASTPreferences node, Object data)
			throws OcaVisitorException {
		LOGGER.debug("IndexVisitor::visit ASTPreferences - not implemented");
		return null;
	}
}
