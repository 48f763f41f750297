/*
 * Turns a parsed rule tree into SQL text by walking it with the visitor pattern, passing one
 * OcaVisitorState through every call as data. Rule-level nodes record the action, recipe and
 * return counts on that state. Each select-associate statement pushes a SelectAssociateState. Its
 * condition subtree then appends SQL fragments to that select's where clause, or to its column
 * clause while a try-between is being visited. Keywords become column names through the metadata
 * mapping of the raw or calibration table, and input-file keywords become literal values read from
 * the exemplar. Node kinds with no SQL form throw OcaVisitorException.
 */
package org.renvivel.oca.parser;

import java.util.Map;

import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedValueException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor to gather rule info.
 * 
 *
 */
public class SqlVisitor implements OcaParserVisitor {

	/**
	 * Used only by visit(ASTInputFileKeyword), to report exemplar keywords that are missing or
	 * have an undefined value.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SqlVisitor.class);

	/**
	 * Metadata mapping for keywords of rawFiles.
	 */
	private Map<String, String> rawFilesMapping;
	
	/**
	 * Metadata mapping for keywords of calibFiles.
	 */
	private Map<String, String> calibFilesMapping;

    /**
     * The rawTable of data tables.
     * 
     */
	private String rawTable;

    /**
     * The calibTable of data tables.
     * 
     */
	private String calibTable;
	
	/**
	 * It is set to true when the visitor is visiting a tryBetween.
	 */
	private boolean isStrictBetween = false;
	
	/**
	 * Helps to create unique flags for strict between
	 */
	private static long matchIndex=1;
		
	/**
	 * Initialize the visitor.
	 * 
	 * @param rawFilesMapping
	 * @param calibFilesMapping
	 */
	public SqlVisitor(Map<String, String> rawFilesMapping, Map<String, String> calibFilesMapping, String rawTable, String calibTable) {
		// Both maps are keyed by a keyword formatted with TypedHeaderCard.formatKey in LONG_SPACED
		// style and give the column name to write. Only the references are stored, so later
		// changes the caller makes to the maps are seen here.
		this.rawFilesMapping = rawFilesMapping;
		this.calibFilesMapping = calibFilesMapping;
		// These table names are written into each select's dataSource for the rule words rawFiles
		// and calibFiles, and visit(ASTKeyword) compares against them to pick a mapping. If the
		// two names are equal, keywords always resolve through rawFilesMapping.
		this.rawTable = rawTable;
		this.calibTable = calibTable;
	}

	@Override
	public Object visit(SimpleNode node, Object data) throws OcaVisitorException {
		// Node kinds this visitor has no SQL form for throw at once, aborting the whole
		// translation.
		throw new OcaVisitorException("SqlVisitor::visit(SimpleNode) not implemented");
	}

	@Override
	public Object visit(ASTStart node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTStart) not implemented");
	}

	@Override
	public Object visit(ASTIfStatement node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTIfStatement) not implemented");
	}

	@Override
	public Object visit(ASTExecute node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTExecute) not implemented");
	}

	@Override
	public Object visit(ASTActionRule node, Object data) throws OcaVisitorException {
		// The action name is stored first, then every child is visited with the same state object,
		// which is also the return value.
		OcaVisitorState state = (OcaVisitorState) data;
		state.action = node.name;
		node.childrenAccept(this, data);
		return data;
	}

	@Override
	public Object visit(ASTMinRet node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		// Only stored on the rule state. visit(ASTSelectAssociateStatement) copies it into the
		// next select it opens and then resets it to 1, so a MinRet node affects only the select
		// statement visited after it.
		state.minRet = node.value;
		return data;
	}

	@Override
	public Object visit(ASTMaxRet node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		// Same handling as MinRet, for the upper bound.
		state.maxRet = node.value;
		return data;
	}

	@Override
	public Object visit(ASTRecipe node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		state.recipe = node.name;
		return data;
	}

	@Override
	public Object visit(ASTProduct node, Object data) throws OcaVisitorException {
		// Returns without visiting children, so a product section adds nothing to the SQL.
		return data;
	}

	@Override
	public Object visit(ASTMetaKeywordDefinition node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTMetaKeywordDefinition) not implemented");
	}

	@Override
	public Object visit(ASTMetaKeyword node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTMetaKeyword) not implemented");
	}

	@Override
	public Object visit(ASTLogicalOr node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		// Every condition visitor writes into the last pushed select, which is the one opened by
		// the enclosing visit(ASTSelectAssociateStatement); if no select has been pushed, this
		// lookup fails on the empty list.
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		// Or adds no brackets around its children, whatever their precedence.
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " or ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}

	@Override
	public Object visit(ASTLogicalAnd node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);		
		SimpleNode child0 = (SimpleNode) node.jjtGetChild(0);
		SimpleNode child1 = (SimpleNode) node.jjtGetChild(1);
		// A child is bracketed only when its precedence() is lower than the And's. For example, an
		// Or child with lower precedence gives (a or b) and c, while a nested And child is written
		// bare as a and b and c.
		if (node.precedence() > child0.precedence()) {
			addClause(selectState,  "(");
			child0.jjtAccept(this, data);
			addClause(selectState,  ")");
		} else {
			child0.jjtAccept(this, data);
		}
		addClause(selectState,  " and ");
		if (node.precedence() > child1.precedence()) {
			addClause(selectState,  "(");
			child1.jjtAccept(this, data);
			addClause(selectState,  ")");
		} else {
			child1.jjtAccept(this, data);		
		}
		return data;
	}

	@Override
	public Object visit(ASTEquals node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " = ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTBetween node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " between ");
		node.jjtGetChild(1).jjtAccept(this, data);
		addClause(selectState,  " and ");
		node.jjtGetChild(2).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTTryBetween node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		//implicit condition
		addClause(selectState, " 1=1 ");
		// From here until the flag is cleared, addClause sends every fragment, including those the
		// three children write, to the column clause. The where clause gets only the 1=1 term, so
		// an enclosing and/or still has a complete operand.
		isStrictBetween=true;
		//column clause
				
		addClause(selectState, ",\nCASE\n  WHEN ");
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " BETWEEN ");
		node.jjtGetChild(1).jjtAccept(this, data);
		addClause(selectState, " AND ");
		node.jjtGetChild(2).jjtAccept(this, data);
		// matchIndex is static and post-incremented. The first try-between in the JVM yields
		// _match_flag_1 and the next _match_flag_2, and numbering carries on across visitor
		// instances and rules.
		addClause(selectState, " THEN 1\n  ELSE 0\nEND AS _match_flag_"+matchIndex++);
		isStrictBetween=false;
		return data;
	}
	
		
	@Override
	public Object visit(ASTNotEquals node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		// The comparison, like and arithmetic visitors write left child, operator, right child and
		// add no brackets. For x != 3 the fragment is the mapped column name, then != 3.
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " != ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTLessThan node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " < ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTGreaterThan node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " > ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTLessThanOrEqual node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " <= ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTGreaterThanOrEqual node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState, " >= ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTLike node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState, " like ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTAddition node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState, " + ");
		node.jjtGetChild(1).jjtAccept(this, data);
		return data;
	}
	
	@Override
	public Object visit(ASTSubtraction node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " - ");
		// the right operand keeps its brackets when it binds as loosely as this node: a - (b - c)
		boolean wrap = node.precedence() >= ((SimpleNode) node.jjtGetChild(1)).precedence();
		// The left operand is never bracketed, so (a - b) - c prints as a - b - c, which has the
		// same value.
		addClause(selectState, wrap ? "(" : "");
		node.jjtGetChild(1).jjtAccept(this, data);
		addClause(selectState, wrap ? ")" : "");
		return data;
	}
	
	@Override
	public Object visit(ASTMultiplication node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		SimpleNode child0 = (SimpleNode) node.jjtGetChild(0);
		SimpleNode child1 = (SimpleNode) node.jjtGetChild(1);
		// Both sides use a strict comparison, so a child of equal precedence, as in a * (b * c),
		// is written bare as a * b * c, which gives the same result.
		if (node.precedence() > child0.precedence()) {
			addClause(selectState,  "(");
			child0.jjtAccept(this, data);
			addClause(selectState,  ")");
		} else {
			child0.jjtAccept(this, data);
		}
		addClause(selectState,  " * ");
		if (node.precedence() > child1.precedence()) {
			addClause(selectState,  "(");
			child1.jjtAccept(this, data);
			addClause(selectState,  ")");
		} else {
			child1.jjtAccept(this, data);
		}
		return data;
	}
	
	@Override
	public Object visit(ASTDivision node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		SimpleNode child0 = (SimpleNode) node.jjtGetChild(0);
		SimpleNode child1 = (SimpleNode) node.jjtGetChild(1);
		if (node.precedence() > child0.precedence()) {
			addClause(selectState,  "(");
			child0.jjtAccept(this, data);
			addClause(selectState,  ")");
		} else {
			child0.jjtAccept(this, data);
		}
		addClause(selectState,  " / ");
		// The right side uses >=, unlike the left. So a / (b / c) keeps its brackets, while (a /
		// b) / c prints as a / b / c; any right child whose precedence() is not below the
		// division's is bracketed.
		if (node.precedence() >= child1.precedence()) {
			addClause(selectState,  "(");
			child1.jjtAccept(this, data);
			addClause(selectState,  ")");
		} else {
			child1.jjtAccept(this, data);
		}
		return data;
	}
	
	@Override
	public Object visit(ASTRemainder node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		SimpleNode child0 = (SimpleNode) node.jjtGetChild(0);
		SimpleNode child1 = (SimpleNode) node.jjtGetChild(1);
		if (node.precedence() > child0.precedence()) {
			addClause(selectState,  "(");
			child0.jjtAccept(this, data);
			addClause(selectState,  ")");
		} else {
			child0.jjtAccept(this, data);
		}
		addClause(selectState, " % ");
		// Same rule as division: a % (b % c) keeps its brackets, because dropping them would
		// regroup the operands to the left.
		if (node.precedence() >= child1.precedence()) {
			addClause(selectState,  "(");
			child1.jjtAccept(this, data);
			addClause(selectState,  ")");
		} else {
			child1.jjtAccept(this, data);
		}
		return data;
	}
	
	@Override
	public Object visit(ASTKeyword node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		
		// Column names are resolved through the metadata mapping of the current data source
		Map<String,String> mappings;
		// The table name already chosen for this select decides which mapping is used; a select
		// whose dataSource matches neither table is rejected.
		if(selectState.getDataSource().equals(rawTable))
			mappings = this.rawFilesMapping;		
		else if(selectState.getDataSource().equals(calibTable))
			mappings = this.calibFilesMapping;
		else
			throw new OcaVisitorException("Unsupported data source: "+selectState.getDataSource());
		
		// The parsed name is normalised to the mapping's key form before lookup. A keyword absent
		// from the chosen mapping aborts the translation instead of writing an unknown column.
		String fitsKeyword = TypedHeaderCard.formatKey(node.name, TypedHeaderCard.LONG_SPACED);
		String keyword = mappings.get(fitsKeyword);
		if(keyword == null)
			throw new OcaVisitorException("Keyword " + fitsKeyword + " not found in metadata mapping");
		
		addClause(selectState, keyword);
		
		return data;
	}
	
	@Override
	public Object visit(ASTIntConst node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		// Numeric constants are written with their own toString form, with no quoting.
		addClause(selectState, node.value.toString());
		return data;
	}
	
	@Override
	public Object visit(ASTFloatConst node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		addClause(selectState, node.value.toString());
		return data;
	}
	
	@Override
	public Object visit(ASTStringConst node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		// quote characters inside the value are doubled, as for exemplar values
		addClause(selectState, "\'" + node.getValue().toString().replace("'", "''") + "\'");
		return data;
	}
	
	@Override
	public Object visit(ASTSelectExecuteStatement node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTSelectExecuteStatement) not implemented");
	}

	@Override
	public Object visit(ASTSelectAssociateStatement node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		// The new select becomes the last element, so every fragment written while its children
		// are visited lands in it.
		state.selects.add(new SelectAssociateState());
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		// The return counts gathered on the rule state so far are carried into this select.
		selectState.minRet = state.minRet;
		selectState.maxRet = state.maxRet;
		selectState.addToInput = node.addToInput;
		selectState.alias = node.alias;
		
		// Only the exact words rawFiles and calibFiles are accepted; each is replaced by the table
		// name given to the constructor.
		if(node.dataSource.equals("rawFiles"))
			selectState.dataSource = this.rawTable;
		else if(node.dataSource.equals("calibFiles"))
			selectState.dataSource = this.calibTable;
		else
			throw new OcaVisitorException("Unrecognized data source: " + node.dataSource);
		
		node.childrenAccept(this, data);
		// Resetting to 1 means a later select without its own MinRet or MaxRet node starts from 1,
		// not from this select's values.
		state.minRet = 1;
		state.maxRet = 1;
		return data;
	}

	@Override
	public Object visit(ASTProductKeywordDefinition node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTProductKeywordDefinition) not implemented");
	}

	@Override
	public Object visit(ASTProductKeyword node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTProductKeyword) not implemented");
	}

	@Override
	public Object visit(ASTInputFileKeyword node, Object data) throws OcaVisitorException {
		final String thisMethod = "SqlVisitor::visit(ASTInputFileKeyword)";

		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		
		// An input-file keyword can only be resolved against an exemplar, so a state without one
		// is rejected before any lookup.
		if (state.getExemplar() == null)
			throw new OcaVisitorException("Null exemplar");
		
		// The column name is looked up in rawFilesMapping only. It is used just to get a null
		// value when the exemplar cannot supply one.
		String columnName = rawFilesMapping.get(TypedHeaderCard.formatKey(node.name, TypedHeaderCard.LONG_SPACED));
		String value;
		try {
			// getKeywordValueForSQL returns the value as SQL text. A missing keyword is logged as
			// a warning and an undefined one only at debug level, and both fall back to
			// state.getNullValueForColumn for this column and table.
			value = state.getExemplar().getKeywordValueForSQL(node.name); 
		} catch (KeywordNotFoundException e) {
			LOGGER.warn(thisMethod + " - keyword " + node.name + " not found in exemplar", e);
			value = state.getNullValueForColumn(columnName, selectState.dataSource.toString());
		} catch (UndefinedValueException e) {
			LOGGER.debug(thisMethod + " - keyword " + node.name + " has undefined value in exemplar", e);
			value = state.getNullValueForColumn(columnName, selectState.dataSource.toString());
		}
		
		addClause(selectState, value.toString());
		return data;
	}

	@Override
	public Object visit(ASTPossiblyEquals node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		// For children a and b this writes ( a is null or b is null or a = b ), which holds when
		// either side is null. Both children are visited twice, so an input-file keyword child is
		// looked up in the exemplar twice.
		addClause(selectState, " ( ");
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " is null or ");
		node.jjtGetChild(1).jjtAccept(this, data);
		addClause(selectState,  " is null or ");
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState,  " = ");
		node.jjtGetChild(1).jjtAccept(this, data);
		addClause(selectState,  " ) ");
		return data;
	}

	@Override
	public Object visit(ASTIs node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTIs) not implemented");
	}

	@Override
	public Object visit(ASTTypeConst node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTTypeConst) not implemented");
	}

	@Override
	public Object visit(ASTBooleanConst node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTBooleanConst) not implemented");
	}

	@Override
	public Object visit(ASTRegexp node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTRegexp) not implemented");
	}

	/**
	 * The child is bracketed when it binds more loosely than the NOT, as in visit(ASTLogicalAnd).
	 */
	@Override
	public Object visit(ASTLogicalNot node, Object data) throws OcaVisitorException {
		OcaVisitorState state = (OcaVisitorState) data;
		SelectAssociateState selectState = state.selects.elementAt(state.selects.size() - 1);
		// NOT is always written with a leading space. For a child needing brackets the output is
		// NOT (a or b); otherwise it is NOT a.
		boolean wrap = node.precedence() > ((SimpleNode) node.jjtGetChild(0)).precedence();
		addClause(selectState,  wrap ? " NOT (" : " NOT ");
		node.jjtGetChild(0).jjtAccept(this, data);
		addClause(selectState, wrap ? ")" : "");
		return data;
	}

	@Override
	public Object visit(ASTPriority node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTPriority) not implemented");
	}

	/**
	 * Every fragment passes through here, and isStrictBetween alone picks the target. So the
	 * clause a fragment lands in depends on whether a try-between is being visited, not on the
	 * node that wrote it.
	 */
	private void addClause(SelectAssociateState selectState, String string) {
		if(isStrictBetween)
			selectState.columnClause.append(string);
		else
			selectState.whereClause.append(string);
	}

	@Override
	public Object visit(ASTParity node, Object data) throws OcaVisitorException {
		// Like the other unsupported kinds, parity, alternatives and preferences abort with
		// OcaVisitorException.
		throw new OcaVisitorException("SqlVisitor::visit(ASTParity) not implemented");
	}

	@Override
	public Object visit(ASTAlternatives node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTAlternatives) not implemented");
	}

	@Override
	public Object visit(ASTPreferences node, Object data) throws OcaVisitorException {
		throw new OcaVisitorException("SqlVisitor::visit(ASTPreferences) not implemented");
	}
}
