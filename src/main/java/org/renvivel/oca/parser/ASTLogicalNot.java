/*
 * Evaluates "not a": the single child pushes one value, which is then replaced by its negation, so
 * the stack depth is unchanged.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTLogicalNot extends SimpleNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(ASTLogicalNot.class);

  public ASTLogicalNot(int id) {
    super(id);
  }

  public ASTLogicalNot(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public int precedence() {
    return LOGICAL_NOT_PRECEDENCE;
  }

  /**
   * Replaces the child's value with its negated boolean; an undefined value counts as false.
   */
  @Override
  public void interpret(OCAState st) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    jjtGetChild(0).interpret(st);
    // Stores a Boolean in the child's slot, e.g. a true child leaves false.
    st.stack[st.top] = !(Boolean) getBoolean(st.stack[st.top]);
  }
}
