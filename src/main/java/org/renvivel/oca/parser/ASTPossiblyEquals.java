/*
 * A lenient equality test on the operand stack. Values of matching types compare like equality,
 * but the result is true whenever either operand is undefined. Each evaluation also increments the
 * shared st.opCounter. The children are interpreted left then right, and dispatch picks the
 * possiblyEquals overload whose Boolean replaces both operands.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTPossiblyEquals extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTPossiblyEquals.class);
    
	public ASTPossiblyEquals(int id) {
	super(id);
   }

    public ASTPossiblyEquals(OcaParser p, int id) {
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
        // The counter is bumped before the operands are evaluated, so it grows even when an
        // operand or the dispatch then throws.
        st.opCounter += 1;
        jjtGetChild(0).interpret(st);
        jjtGetChild(1).interpret(st);
        // Same stack discipline as the other binary operators: the pre-decrement selects the left
        // slot, which receives the result, and the right value is read from top + 1.
        st.stack[--st.top] = dispatch(this.getClass(), "possiblyEquals", new Object[] { st.stack[st.top], st.stack[st.top + 1] });
     }

    /** 
     * Fallback for operand types the operator does not support. 
     */
    Object possiblyEquals(Object left, Object right) throws InterpretationException {
        String message = 
               getNodeLocationString()+
               "Operator '?=' may not be used for \""
               + TypedHeaderCard.findFITSTypeString(left) + " ?= "
               + TypedHeaderCard.findFITSTypeString(right) + "\".";
        // Logged as an error before throwing, e.g. for a Boolean ?= String comparison.
        LOGGER.error(message);
        throw new InterpretationException(message);
    }


    /** 
     * Returns true for ?= when any operand is undefined. 
     */
    Boolean possiblyEquals(UndefinedFITSValue left, Object right) {
        // This mirrors != returning false here, so the two operators agree that an undefined
        // keyword may match anything.
        return true;
    }

    Boolean possiblyEquals(Object left, UndefinedFITSValue right) {
        return true;
    }

    Boolean possiblyEquals(BigDecimal left, BigDecimal right) {
        // compareTo ignores scale, so 2.0 ?= 2.00 is true.
        return left.compareTo(right) == 0;
    }

    Boolean possiblyEquals(BigDecimal left, BigInteger right) {
        BigDecimal promotedRightOperand = new BigDecimal(right);
        // The exact promotion makes 2.00 ?= 2 true.
        return left.compareTo(promotedRightOperand) == 0;
    }

    Boolean possiblyEquals(BigInteger left, BigDecimal right) {
        BigDecimal promotedLeftOperand = new BigDecimal(left);
        // Promoting the left integer gives 2 ?= 2.0 true.
        return promotedLeftOperand.compareTo(right) == 0;
    }
    
    Boolean possiblyEquals(BigInteger left, BigInteger right) {
       return left.equals(right);
    }

    Boolean possiblyEquals(String left, String right) {
        // Case-sensitive exact match with no pattern semantics; use the regexp operator for
        // patterns.
        return left.equals(right);
    }

    Boolean possiblyEquals(Boolean left, Boolean right) {
        return left.equals(right);
    }

}
