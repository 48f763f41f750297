package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A classification rule: child 0 is the condition, the other children are the meta keyword
 * definitions that are run when it holds.
 */
public class ASTIfStatement extends SimpleNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(ASTIfStatement.class);

  public ASTIfStatement(int id) {
    super(id);
  }

  public ASTIfStatement(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  /**
   * Pops the condition's value; the definitions write into state.symtab only when it is true.
   */
  @Override
  public void interpret(OCAState state) throws InterpretationException {
    // The condition is evaluated and popped before the definitions run, so each definition starts
    // at the same stack depth.
    LOGGER.trace("interpret() called.");
    jjtGetChild(0).interpret(state);
    // When the condition is false, none of the definitions run and symtab is left unchanged.
    if ((Boolean) getBoolean(state.stack[state.top--])) {
      for (int i = 1; i < jjtGetNumChildren(); i++) {
        jjtGetChild(i).interpret(state);
      }
    }
  }
}
