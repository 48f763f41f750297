/*
 * Declares one visit overload per parse-tree node type, so a tree walker can produce a result for
 * each kind of node while a caller-supplied data object is passed along with every call. Each
 * overload returns Object, so the implementation decides what a visit yields, and each may throw
 * OcaVisitorException to stop the walk. Java picks the overload from the argument's static type,
 * so a node held as a SimpleNode reference reaches the first method rather than a more specific
 * one.
 */
package org.renvivel.oca.parser;

public interface OcaParserVisitor {
	public Object visit(SimpleNode node, Object data) throws OcaVisitorException;

	public Object visit(ASTStart node, Object data) throws OcaVisitorException;

	public Object visit(ASTIfStatement node, Object data) throws OcaVisitorException;

	/**
	 * ASTExecute visitor
	 * 
	 * @param node
	 *            Node to visit
	 */
	public Object visit(ASTExecute node, Object data) throws OcaVisitorException;

	/**
	 * ASTSelectExecuteStatement visitor
	 * 
	 * @param node
	 *            Node to visit
	 */
	public Object visit(ASTSelectExecuteStatement node, Object data) throws OcaVisitorException;

	/**
	 * Select/associate statements have their own overload, apart from the select/execute form
	 * above, so each can yield a different result.
	 */
	public Object visit(ASTSelectAssociateStatement node, Object data) throws OcaVisitorException;

	public Object visit(ASTAlternatives node, Object data) throws OcaVisitorException;

	public Object visit(ASTPreferences node, Object data) throws OcaVisitorException;

	public Object visit(ASTActionRule node, Object data) throws OcaVisitorException;

	/**
	 * MinRet and MaxRet are separate node types, so an implementation learns which bound it is
	 * reading from the overload that is called, not from the node's contents.
	 */
	public Object visit(ASTMinRet node, Object data) throws OcaVisitorException;

	public Object visit(ASTMaxRet node, Object data) throws OcaVisitorException;

	public Object visit(ASTParity node, Object data) throws OcaVisitorException;

	public Object visit(ASTRecipe node, Object data) throws OcaVisitorException;

	public Object visit(ASTProduct node, Object data) throws OcaVisitorException;

	public Object visit(ASTProductKeywordDefinition node, Object data) throws OcaVisitorException;

	public Object visit(ASTProductKeyword node, Object data) throws OcaVisitorException;

	public Object visit(ASTPriority node, Object data) throws OcaVisitorException;

	public Object visit(ASTMetaKeywordDefinition node, Object data) throws OcaVisitorException;

	public Object visit(ASTMetaKeyword node, Object data) throws OcaVisitorException;

	/**
	 * Each logical operator has its own overload, and an implementation must supply all three even
	 * if it handles them alike.
	 */
	public Object visit(ASTLogicalOr node, Object data) throws OcaVisitorException;

	public Object visit(ASTLogicalAnd node, Object data) throws OcaVisitorException;

	public Object visit(ASTLogicalNot node, Object data) throws OcaVisitorException;

	/**
	 * Every comparison operator from here through ASTRegexp is its own node type, so adding an
	 * operator means adding a method here and in every implementation.
	 */
	public Object visit(ASTEquals node, Object data) throws OcaVisitorException;

	public Object visit(ASTPossiblyEquals node, Object data) throws OcaVisitorException;

	public Object visit(ASTNotEquals node, Object data) throws OcaVisitorException;

	public Object visit(ASTLessThan node, Object data) throws OcaVisitorException;

	public Object visit(ASTGreaterThan node, Object data) throws OcaVisitorException;

	public Object visit(ASTLessThanOrEqual node, Object data) throws OcaVisitorException;

	public Object visit(ASTGreaterThanOrEqual node, Object data) throws OcaVisitorException;

	public Object visit(ASTLike node, Object data) throws OcaVisitorException;

	public Object visit(ASTIs node, Object data) throws OcaVisitorException;

	public Object visit(ASTBetween node, Object data) throws OcaVisitorException;

	public Object visit(ASTTryBetween node, Object data) throws OcaVisitorException;

	public Object visit(ASTRegexp node, Object data) throws OcaVisitorException;

	public Object visit(ASTAddition node, Object data) throws OcaVisitorException;

	public Object visit(ASTSubtraction node, Object data) throws OcaVisitorException;

	public Object visit(ASTMultiplication node, Object data) throws OcaVisitorException;

	public Object visit(ASTDivision node, Object data) throws OcaVisitorException;

	public Object visit(ASTRemainder node, Object data) throws OcaVisitorException;

	public Object visit(ASTKeyword node, Object data) throws OcaVisitorException;

	public Object visit(ASTInputFileKeyword node, Object data) throws OcaVisitorException;

	/**
	 * Each kind of literal has a separate overload, so the kind of literal is known from which
	 * method is called.
	 */
	public Object visit(ASTIntConst node, Object data) throws OcaVisitorException;

	public Object visit(ASTFloatConst node, Object data) throws OcaVisitorException;

	public Object visit(ASTBooleanConst node, Object data) throws OcaVisitorException;

	public Object visit(ASTStringConst node, Object data) throws OcaVisitorException;

	public Object visit(ASTTypeConst node, Object data) throws OcaVisitorException;
}
