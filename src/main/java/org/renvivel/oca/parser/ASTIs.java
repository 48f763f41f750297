/*
 * Tests whether an operand has a given FITS type: both children are evaluated, and the types that
 * TypedHeaderCard.findFITSType finds for their two values are compared.
 */
package org.renvivel.oca.parser;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "a is TYPE": child 1 is a TypeConst, whose sample value carries the type to test.
 */
public class ASTIs extends SimpleNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(ASTIs.class);

  public ASTIs(int id) {
    super(id);
  }

  public ASTIs(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public int precedence() {
    return COMPARISON_PRECEDENCE;
  }

  @Override
  public void interpret(OCAState st) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    ++st.opCounter;
    jjtGetChild(0).interpret(st);
    jjtGetChild(1).interpret(st);
    // The index --st.top is taken before the right side is read, so stack[top] is the left operand
    // and stack[top + 1] the type sample. The boolean overwrites the left operand, leaving one
    // value.
    st.stack[--st.top] =
      TypedHeaderCard.findFITSType(st.stack[st.top]) == TypedHeaderCard.findFITSType(st.stack[st.top + 1]);
  }
}
