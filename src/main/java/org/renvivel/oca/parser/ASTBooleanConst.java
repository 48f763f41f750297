/*
 * Pushes a Boolean literal onto the interpreter's value stack, using the value last given through
 * setValue.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTBooleanConst extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTBooleanConst.class);

    Boolean value;

    public ASTBooleanConst(int id) {
        super(id);
    }

    public ASTBooleanConst(OcaParser p, int id) {
        super(p, id);
    }

    @Override
    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
        return visitor.visit(this, data);
    }

    @Override
    public void interpret(OCAState state) throws InterpretationException {
        LOGGER.trace("interpret() called.");

        // top is raised before the store, so it indexes the newly pushed value, the slot that
        // operator nodes such as ASTBetween read back.
        ++state.top;
        state.stack[state.top] = getValue();
    }

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
