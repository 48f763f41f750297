/*
 * Assigns a keyword. The second child is evaluated onto the stack, then that result is popped and
 * stored in st.symtab under the name of the first child, which must be an ASTMetaKeyword.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTMetaKeywordDefinition extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTMetaKeywordDefinition.class);
    
	public ASTMetaKeywordDefinition(int id) {
	super(id);
   }

    public ASTMetaKeywordDefinition(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public int precedence() {
	return 30;
    }

    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        // The first child is never interpreted, only read for its name, so an assignment does not
        // push the keyword's old value.
        jjtGetChild(1).interpret(st);
        st.symtab.put(((ASTMetaKeyword)jjtGetChild(0)).name, st.stack[st.top--]);
    }

}
