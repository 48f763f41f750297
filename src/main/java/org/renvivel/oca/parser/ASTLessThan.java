/*
 * Evaluates an ordering comparison. Both children push their values, the pair goes to the compare
 * overload that fits their types, and holds turns the sign of the result into a boolean that
 * replaces the two operands on the stack. Numbers of either kind compare by value and strings
 * compare lexicographically; any other pair is an error.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "a < b". The other ordering comparisons extend it and only change the operator and the test of
 * the comparison result.
 */
public class ASTLessThan extends SimpleNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(ASTLessThan.class);

  public ASTLessThan(int id) {
    super(id);
  }

  public ASTLessThan(OcaParser p, int id) {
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
  public void interpret(OCAState state) throws InterpretationException {
    LOGGER.trace("interpret() called.");

    ++state.opCounter;
    jjtGetChild(0).interpret(state);
    jjtGetChild(1).interpret(state);
    // One slot is dropped first, so stack[top] is the left operand and stack[top + 1] the right
    // one.
    --state.top;
    // compare yields null when an operand is undefined, which makes the comparison false.
    Integer result =
      (Integer) dispatch(this.getClass(), "compare", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
    state.stack[state.top] = result != null && holds(result);
  }

  /**
   * Used only in error messages; each subclass returns its own symbol.
   */
  String operator() {
    return "<";
  }

  /**
   * Whether the sign of leftOperand.compareTo(rightOperand) satisfies this operator.
   */
  boolean holds(int comparison) {
    return comparison < 0;
  }

  /**
   * Handle the default case of all incompatible types.
   */
  Integer compare(Object leftOperand, Object rightOperand) throws InterpretationException {
    // For example, a string compared with an integer gets a message naming the node's location and
    // the FITS type strings of both operands, and evaluation stops with the exception.
    String message = getNodeLocationString() + "Operator '" + operator() + "' may not be used for \""
      + TypedHeaderCard.findFITSTypeString(leftOperand) + " " + operator() + " "
      + TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";
    LOGGER.error(message);
    throw new InterpretationException(message);
  }

  Integer compare(UndefinedFITSValue leftOperand, Object rightOperand) {
    return null;
  }

  Integer compare(Object leftOperand, UndefinedFITSValue rightOperand) {
    return null;
  }

  /**
   * compareTo ignores scale, so 2.0 and 2.00 are equal.
   */
  Integer compare(BigDecimal leftOperand, BigDecimal rightOperand) {
    return leftOperand.compareTo(rightOperand);
  }

  /**
   * The integer is widened exactly to a BigDecimal, so 3 compared with 3.5 gives -1.
   */
  Integer compare(BigDecimal leftOperand, BigInteger rightOperand) {
    return leftOperand.compareTo(new BigDecimal(rightOperand));
  }

  Integer compare(BigInteger leftOperand, BigDecimal rightOperand) {
    return new BigDecimal(leftOperand).compareTo(rightOperand);
  }

  Integer compare(BigInteger leftOperand, BigInteger rightOperand) {
    return leftOperand.compareTo(rightOperand);
  }

  /**
   * The comparison is lexicographic by UTF-16 code unit, so "Z" is less than "a".
   */
  Integer compare(String leftOperand, String rightOperand) {
    return leftOperand.compareTo(rightOperand);
  }
}
