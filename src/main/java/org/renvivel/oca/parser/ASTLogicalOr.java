/*
 * Evaluates a logical OR on the shared operand stack and short-circuits. The left child is
 * interpreted and its result is converted to Boolean in place. The right child runs only when the
 * left is false, and the two are then merged into one stack slot.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTLogicalOr extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTLogicalOr.class);

	public ASTLogicalOr(int id) {
	super(id);
   }

    public ASTLogicalOr(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public int precedence() {
	return LOGICAL_OR_PRECEDENCE;
    }

    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        jjtGetChild(0).interpret(st);
        // getBoolean normalises the top value so the Boolean cast on the next line holds.
        st.stack[st.top] = getBoolean(st.stack[st.top]);
        if (!(Boolean)st.stack[st.top]) {
            jjtGetChild(1).interpret(st);
            st.stack[st.top] = getBoolean(st.stack[st.top]);
            // The array index is evaluated before the right-hand side. The pre-decrement therefore
            // makes stack[top] the left (false) operand and stack[top + 1] the right, so the
            // result always equals the right value.
            st.stack[--st.top] = (Boolean)st.stack[st.top] || (Boolean)st.stack[st.top + 1];
        }
    }

}
