/*
 * Holds an Integer that interpretation passes to OCAState.setMinRet. The operand stack is left
 * untouched.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTMinRet extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTMinRet.class);
    
	/**
	 * Passed to setMinRet exactly as stored, including null if it was never assigned.
	 */
	Integer value;

    public ASTMinRet(int id) {
    super(id);
   }

    public ASTMinRet(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	   return visitor.visit(this, data);
    }

    public void interpret(OCAState oca) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        oca.setMinRet(value);
    }

}
