/*
 * Multiplies two operands on the operand stack. Both children are interpreted, pushing left then
 * right. dispatch then chooses among the multiply overloads for the two values, and its result
 * replaces both as one slot. An undefined operand yields undefined, mixed integer and decimal
 * operands become BigDecimal, and any other pair reaches the Object fallback, which logs and
 * throws.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTMultiplication extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTMultiplication.class);
    
	public ASTMultiplication(int id) {
	super(id);
   }

    public ASTMultiplication(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public int precedence() {
	return MULTIPLICATION_PRECEDENCE;
    }

    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        jjtGetChild(0).interpret(st);
        jjtGetChild(1).interpret(st);
        // The index is computed first. With left at slot 4 and right at slot 5 (top 5), top drops
        // to 4, both values are read, and slot 4 receives the product.
        st.stack[--st.top] = dispatch(this.getClass(), "multiply", new Object[] { st.stack[st.top], st.stack[st.top + 1] });
    }

    /**
     * Catch-all for unsupported pairs, for example a String times a BigInteger. The message
     * carries the node location and both FITS type names.
     */
    Object multiply(Object left, Object right) throws InterpretationException {
        String message = 
               getNodeLocationString()+
               "Operator '*' may not be used for \""
               + TypedHeaderCard.findFITSTypeString(left) + " * "
               + TypedHeaderCard.findFITSTypeString(right) + "\".";
        LOGGER.error(message);
        throw new InterpretationException(message);
    }


    /**
     * An undefined operand on either side makes the product undefined, whatever the other operand
     * is.
     */
    UndefinedFITSValue multiply(UndefinedFITSValue leftOperand, Object rightOperand) {
        return new UndefinedFITSValue();
    }

    UndefinedFITSValue multiply(Object leftOperand, UndefinedFITSValue rightOperand) {
        return new UndefinedFITSValue();
    }


    BigDecimal multiply(BigDecimal left, BigDecimal right) {
        return left.multiply(right);
    }

    /**
     * The exact BigInteger-to-BigDecimal promotion keeps the decimal type: 2.5 * 4 gives 10.0,
     * scale 1.
     */
    BigDecimal multiply(BigDecimal left, BigInteger right) {
        return left.multiply(new BigDecimal(right));
    }

    BigDecimal multiply(BigInteger left, BigDecimal right) {
        return new BigDecimal(left).multiply(right);
    }

    /**
     * Integer products stay BigInteger, so large factors cannot overflow.
     */
    BigInteger multiply(BigInteger left, BigInteger right) {
        return left.multiply(right);
    }

}
