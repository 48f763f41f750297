/*
 * Tests inequality on the operand stack. Both children are interpreted, left then right, and
 * dispatch picks a notEquals overload for the two values, whose Boolean replaces both in one slot.
 * Numbers compare by value across BigInteger and BigDecimal, Strings and Booleans compare with
 * equals, and mismatched types such as String against BigInteger fall to the throwing fallback.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTNotEquals extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTNotEquals.class);
    
	public ASTNotEquals(int id) {
	super(id);
   }

    public ASTNotEquals(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public int precedence() {
	return COMPARISON_PRECEDENCE;
    }

    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        jjtGetChild(0).interpret(st);
        jjtGetChild(1).interpret(st);
        // After the pre-decrement, stack[top] is the left operand and stack[top + 1] the right;
        // the result overwrites the left slot.
        st.stack[--st.top] = dispatch(this.getClass(), "notEquals", new Object[] { st.stack[st.top], st.stack[st.top + 1] });
    }

    /** 
     * Fallback for operand types the operator does not support. 
     */
    Object notEquals(Object left, Object right) throws InterpretationException {
        String message = 
               getNodeLocationString() +
               "Operator '!=' may not be used for \""
               + TypedHeaderCard.findFITSTypeString(left) + " != "
               + TypedHeaderCard.findFITSTypeString(right) + "\".";
        // Logged before throwing, so the location also appears in the log when the caller handles
        // the exception.
        LOGGER.error(message);
        throw new InterpretationException(message);
    }

    /** 
     * Returns false for != when any operand is undefined. 
     */
    Boolean notEquals(UndefinedFITSValue left, Object right) {
        // Combined with ?= returning true for the same case, an undefined operand is never
        // reported as different.
        return false;
    }

    Boolean notEquals(Object left, UndefinedFITSValue right) {
        return false;
    }

    Boolean notEquals(BigDecimal left, BigDecimal right) {
        // compareTo ignores scale, so 1.0 != 1.00 is false; BigDecimal.equals would call them
        // different.
        return left.compareTo(right) != 0;
    }

    Boolean notEquals(BigDecimal left, BigInteger right) {
        // The exact promotion makes 3.0 != 3 false.
        BigDecimal promotedRightOperand = new BigDecimal(right);
        return left.compareTo(promotedRightOperand) != 0;
    }

    Boolean notEquals(BigInteger left, BigDecimal right) {
        BigDecimal promotedLeftOperand = new BigDecimal(left);
        // Same promotion with the sides swapped: 3 != 3.0 is false.
        return promotedLeftOperand.compareTo(right) != 0;
    }

    Boolean notEquals(BigInteger left, BigInteger right) {
        // Both sides are integers, so value equality needs no scale handling.
        return !left.equals(right);
    }

    Boolean notEquals(String left, String right) {
        // Exact, case-sensitive comparison: "abc" != "ABC" is true.
        return !left.equals(right);
    }

    Boolean notEquals(Boolean left, Boolean right) {
        return !left.equals(right);
    }

}
