/*
 * Converts the String value to a Parity with Parity.getByValue and records it in the OCAState. The
 * operand stack is not touched.
 */
package org.renvivel.oca.parser;

import org.renvivel.oca.util.Parity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTParity extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTParity.class);
    
	/**
	 * Passed to Parity.getByValue unchanged, with no trimming or case folding here.
	 */
	String value;

    public ASTParity(int id) {
    super(id);
   }

    public ASTParity(OcaParser p, int id) {
    super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	   return visitor.visit(this, data);
    }

    public void interpret(OCAState state) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        Parity parity = Parity.getByValue(value);
  		state.setParity(parity);
    }

}
