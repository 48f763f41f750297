/*
 * Leaf node that turns its int type code into a sample value of that FITS type and pushes it onto
 * the operand stack.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes a zero-like sample value of the named FITS type, for ASTIs to compare with the type of
 * the other value.
 */
public class ASTTypeConst extends SimpleNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(ASTTypeConst.class);
  /**
   * Must hold one of the five codes below; any other value makes interpret throw.
   */
  int value;
  public static final int UNDEFINED = 0;
  public static final int INTEGER = 1;
  public static final int FLOAT = 2;
  public static final int BOOLEAN = 3;
  public static final int STRING = 4;

  public ASTTypeConst(int id) {
    super(id);
  }

  public ASTTypeConst(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public void interpret(OCAState state) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    switch (value) {
      case (UNDEFINED):
        // The numeric cases push BigInteger and BigDecimal zeros, the same classes the arithmetic
        // nodes operate on.
        state.stack[++state.top] = new UndefinedFITSValue();
        break;
      case (INTEGER):
        state.stack[++state.top] = new BigInteger("0");
        break;
      case (FLOAT):
        state.stack[++state.top] = new BigDecimal(0);
        break;
      case (BOOLEAN):
        // Every recognised code pushes exactly one value after incrementing top.
        state.stack[++state.top] = true;
        break;
      case (STRING):
        state.stack[++state.top] = "";
        break;
      // An unknown code throws before anything is pushed, so top is left unchanged.
      default: {
        throw new InterpretationException("Type constant [" + value + "] not recognised.");
      }
    }
  }
}
