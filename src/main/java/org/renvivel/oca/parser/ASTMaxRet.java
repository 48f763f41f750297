/*
 * Holds an Integer that interpretation passes to OCAState.setMaxRet. Nothing is pushed on or
 * popped from the operand stack.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTMaxRet extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTMaxRet.class);
    
	/**
	 * The value is handed over unchecked: a null here reaches setMaxRet as null.
	 */
	Integer value;

    public ASTMaxRet(int id) {
	super(id);
   }

    public ASTMaxRet(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public void interpret(OCAState oca) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        oca.setMaxRet(value);
    }

}
