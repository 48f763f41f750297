/*
 * Evaluates "a and b" on the stack, leaving a single Boolean in place of its operands.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTLogicalAnd extends SimpleNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(ASTLogicalAnd.class);

  public ASTLogicalAnd(int id) {
    super(id);
  }

  public ASTLogicalAnd(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public int precedence() {
    return LOGICAL_AND_PRECEDENCE;
  }

  /**
   * As LogicalOr, but short-circuits on false: the right child is run only when the left one is
   * true.
   */
  @Override
  public void interpret(OCAState st) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    jjtGetChild(0).interpret(st);
    // The left value is turned into a Boolean in place; when it is false, this slot is already the
    // node's result and nothing else is pushed.
    st.stack[st.top] = getBoolean(st.stack[st.top]);
    if ((Boolean) st.stack[st.top]) {
      jjtGetChild(1).interpret(st);
      st.stack[st.top] = getBoolean(st.stack[st.top]);
      // Pops the right value and stores the conjunction in the left value's slot.
      st.stack[--st.top] = (Boolean) st.stack[st.top] && (Boolean) st.stack[st.top + 1];
    }
  }
}
