/*
 * Binary minus node: it evaluates the left operand, then the right, each leaving one value on the
 * operand stack, and replaces both with their difference. dispatch receives the method name
 * "subtract" and both operands; the overloads below cover the accepted type pairs.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTSubtraction extends SimpleNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(ASTSubtraction.class);

  public ASTSubtraction(int id) {
    super(id);
  }

  public ASTSubtraction(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public int precedence() {
    return ADDITION_PRECEDENCE;
  }

  @Override
  public void interpret(OCAState state) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    jjtGetChild(0).interpret(state);
    jjtGetChild(1).interpret(state);
    // After the two pushes the operands sit at top-1 and top; pre-decrementing top makes it index
    // the left operand's slot, which the result overwrites, so the stack shrinks by one.
    // BigInteger 5 minus BigDecimal 2.5 gives BigDecimal 2.5.
    state.stack[--state.top] = dispatch(getClass(), "subtract",
        new Object[]{state.stack[state.top], state.stack[state.top + 1]});
  }

  /**
   * Fallback for pairs with no specific overload; it names the FITS types of both operands in the
   * message and throws.
   */
  Object subtract(Object l, Object r) throws InterpretationException {
    String message = getNodeLocationString() + "Operator '-' may not be used for " + '"'
        + TypedHeaderCard.findFITSTypeString(l) + " - " + TypedHeaderCard
        .findFITSTypeString(r) + '"' + ".";
    LOGGER.error(message);
    throw new InterpretationException(message);
  }

  /**
   * An undefined operand on either side yields an undefined result instead of an error.
   */
  UndefinedFITSValue subtract(UndefinedFITSValue l, Object r) {
    return new UndefinedFITSValue();
  }

  UndefinedFITSValue subtract(Object l, UndefinedFITSValue r) {
    return new UndefinedFITSValue();
  }

  BigDecimal subtract(BigDecimal l, BigDecimal r) {
    return l.subtract(r);
  }

  BigDecimal subtract(BigDecimal l, BigInteger r) {
    return l.subtract(new BigDecimal(r));
  }

  BigDecimal subtract(BigInteger l, BigDecimal r) {
    return new BigDecimal(l).subtract(r);
  }

  /**
   * Two integers stay integral; any mix with a decimal widens to BigDecimal.
   */
  BigInteger subtract(BigInteger l, BigInteger r) {
    return l.subtract(r);
  }

}
