package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTEquals extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTEquals.class);

    public ASTEquals(int id) {
        super(id);
    }

    public ASTEquals(OcaParser p, int id) {
        super(p, id);
    }

    /**
     * Accept the visitor.
     */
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
        --state.top;
        state.stack[state.top] =
                dispatch(this.getClass(), "equals", new Object[]{state.stack[state.top], state.stack[state.top + 1]});
    }

    /**
     * Handle the default case of all incompatible types.
     */
    Object equals(Object leftOperand, Object rightOperand) throws InterpretationException {
        String message = getNodeLocationString() + "Operator '==' may not be used for \""
                + TypedHeaderCard.findFITSTypeString(leftOperand) + " == "
                + TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";
        LOGGER.error(message);
        throw new InterpretationException(message);
    }

    /**
     * Handle the case where the left operand is undefined.
     */
    Boolean equals(UndefinedFITSValue leftOperand, Object rightOperand) {
        return false;
    }

    /**
     * Handle the case where the right operand is undefined.
     */
    Boolean equals(Object leftOperand, UndefinedFITSValue rightOperand) {
        return false;
    }

    /**
     * Handle the case where both operands are floating point.
     */
    Boolean equals(BigDecimal leftOperand, BigDecimal rightOperand) {
        // compareTo ignores scale, so 1.0 == 1.00 is true, unlike BigDecimal.equals.
        return 0 == leftOperand.compareTo(rightOperand);
    }

    /**
     * Handle the case where the left operand is a floating point and the right operand is an integer.
     */
    Boolean equals(BigDecimal leftOperand, BigInteger rightOperand) {
        BigDecimal promotedRightOperand = new BigDecimal(rightOperand);
        return 0 == leftOperand.compareTo(promotedRightOperand);
    }

    /**
     * Handle the case where the left operand is an integer and the right operand is a floating point.
     */
    Boolean equals(BigInteger leftOperand, BigDecimal rightOperand) {
        BigDecimal promotedLeftOperand = new BigDecimal(leftOperand);
        return 0 == promotedLeftOperand.compareTo(rightOperand);
    }

    /**
     * Handle the case where both operands are integers.
     */
    Boolean equals(BigInteger leftOperand, BigInteger rightOperand) {
        return leftOperand.equals(rightOperand);
    }

    /**
     * Handle the case where both operands are strings.
     */
    Boolean equals(String leftOperand, String rightOperand) {
        return leftOperand.equals(rightOperand);
    }

    /**
     * Handle the case where both operands are booleans.
     */
    Boolean equals(Boolean leftOperand, Boolean rightOperand) {
        return leftOperand.equals(rightOperand);
    }
}
