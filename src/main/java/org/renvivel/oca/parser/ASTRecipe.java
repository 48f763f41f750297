/*
 * Stores the recipe name and parameter list in the OCAState. A later ASTRecipe on the same state
 * replaces both.
 */
package org.renvivel.oca.parser;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTRecipe extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTRecipe.class);
    
	String name;
    Vector<String> params = new Vector<String>();

    public ASTRecipe(int id) {
	super(id);
    }

    public ASTRecipe(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        st.recipe = name;
        // The Vector itself is assigned, not a copy, so st.recipeParams and this node share one
        // list and later changes show through both.
        st.recipeParams = params;
    }

}
