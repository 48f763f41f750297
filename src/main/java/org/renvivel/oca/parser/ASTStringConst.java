/*
 * Leaf node holding a string literal; interpreting it pushes that string onto the state's operand
 * stack.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTStringConst extends SimpleNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(ASTStringConst.class);
  String value;

  public ASTStringConst(int id) {
    super(id);
  }

  public ASTStringConst(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public void interpret(OCAState state) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    // top is incremented before the store, so afterwards it indexes the value just pushed, which
    // is null if setValue was never called.
    state.stack[++state.top] = getValue();
  }

  public String getValue() {
    return value;
  }

  public void setValue(String a_value) {
    value = a_value;
  }
}
