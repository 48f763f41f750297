/*
 * Copies the priority into the public OCAState.priority field. A later ASTPriority interpreted on
 * the same state overwrites the value, and no operand is pushed.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTPriority extends SimpleNode {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ASTPriority.class);

    Integer priority;

    public ASTPriority(int id) {
    super(id);
   }

    public ASTPriority(OcaParser p, int id) {
    super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
    throws OcaVisitorException {
    return visitor.visit(this, data);
    }

    public void interpret(OCAState oca) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        oca.priority = priority;
    }

}
