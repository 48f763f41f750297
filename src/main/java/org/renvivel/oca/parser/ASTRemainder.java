/*
 * Computes an integer remainder on the operand stack. Both children are interpreted, left then
 * right. dispatch picks a remainder overload, and the result replaces both values in one slot.
 * Only two BigInteger operands produce a number, an undefined operand gives undefined, and any
 * decimal or non-numeric operand reaches the throwing fallback.
 */
package org.renvivel.oca.parser;

import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTRemainder extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTRemainder.class);
    
	public ASTRemainder(int id) {
	super(id);
   }

    public ASTRemainder(OcaParser p, int id) {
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
        // Index first: the decremented top addresses the dividend, and top + 1 is the divisor.
        st.stack[--st.top] = dispatch(this.getClass(), "remainder", new Object[] { st.stack[st.top], st.stack[st.top + 1] });
    }

    /**
     * Decimal operands land here too, since only BigInteger pairs have an overload: 7.5 % 2
     * throws.
     */
    Object remainder(Object left, Object right) throws InterpretationException {
        String message = 
               getNodeLocationString()+
               "Operator '%' may not be used for \""
               + TypedHeaderCard.findFITSTypeString(left) + " % "
               + TypedHeaderCard.findFITSTypeString(right) + "\".";
        LOGGER.error(message);
        throw new InterpretationException(message);
    }


    /**
     * Either undefined side yields undefined, even when the other side would hit the fallback.
     */
    UndefinedFITSValue remainder(UndefinedFITSValue leftOperand, Object rightOperand) {
        return new UndefinedFITSValue();
    }

    UndefinedFITSValue remainder(Object leftOperand, UndefinedFITSValue rightOperand) {
        return new UndefinedFITSValue();
    }


    /**
     * BigInteger.remainder keeps the sign of the dividend, so -7 % 3 gives -1 and 7 % -3 gives 1.
     * A zero divisor makes it throw ArithmeticException.
     */
    BigInteger remainder(BigInteger left, BigInteger right) {
        return left.remainder(right);
    }

}
