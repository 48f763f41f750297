/*
 * An integer literal of a rule, kept as a BigInteger, so no size limit applies; interpreting it
 * pushes that value onto the state's stack.
 */
package org.renvivel.oca.parser;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTIntConst extends SimpleNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(ASTIntConst.class);
  BigInteger value;

  public ASTIntConst(int id) {
    super(id);
  }

  public ASTIntConst(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public void interpret(OCAState state) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    // top is raised before storing, so it points at the pushed value.
    state.stack[++state.top] = value;
  }
}
