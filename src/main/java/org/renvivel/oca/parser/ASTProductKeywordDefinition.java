/*
 * Assigns a product keyword. Only the second child is interpreted, and its result is popped from
 * the stack and stored in st.symtab under the name of the first child, which must be an
 * ASTProductKeyword.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTProductKeywordDefinition extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTProductKeywordDefinition.class);

	public ASTProductKeywordDefinition(int id) {
	super(id);
   }

    public ASTProductKeywordDefinition(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        jjtGetChild(1).interpret(st);
        // The pop in the argument leaves the stack as it was before the definition, and an
        // existing entry with the same name is replaced.
        st.symtab.put(((ASTProductKeyword)jjtGetChild(0)).getName(), st.stack[st.top--]);
    }

}
