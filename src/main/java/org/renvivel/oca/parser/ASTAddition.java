package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node for the '+' operator.
 */
public class ASTAddition extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTAddition.class);

    public ASTAddition(int id) {
        super(id);
    }

    public ASTAddition(OcaParser p, int id) {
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
        return ADDITION_PRECEDENCE;
    }

    @Override
    public void interpret(OCAState state) throws InterpretationException {
        LOGGER.trace("interpret() called.");

        // The left operand is pushed before the right one. After the decrement, stack[top] holds
        // the left operand and stack[top+1] the right, and the result overwrites the left slot.
        jjtGetChild(0).interpret(state);
        jjtGetChild(1).interpret(state);
        --state.top;
        // dispatch picks the add overload from the runtime operand types, so adding a type pair
        // needs only a new overload.
        state.stack[state.top] =
                dispatch(this.getClass(), "add", new Object[]{state.stack[state.top], state.stack[state.top + 1]});
    }

    /**
     * Handle the default case of all incompatible types.
     */
    Object add(Object leftOperand, Object rightOperand) throws InterpretationException {
        String message = getNodeLocationString() + "Operator '+' may not be used for \""
                + TypedHeaderCard.findFITSTypeString(leftOperand) + " + "
                + TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";
        LOGGER.error(message);
        throw new InterpretationException(message);
    }

    /**
     * Handle the case where the left operand is undefined.
     */
    UndefinedFITSValue add(UndefinedFITSValue leftOperand, Object rightOperand) {
        return new UndefinedFITSValue();
    }

    /**
     * Handle the case where the right operand is undefined.
     */
    UndefinedFITSValue add(Object leftOperand, UndefinedFITSValue rightOperand) {
        return new UndefinedFITSValue();
    }

    /**
     * Handle the case where both operands are floating point.
     */
    BigDecimal add(BigDecimal leftOperand, BigDecimal rightOperand) {
        return leftOperand.add(rightOperand);
    }

    /**
     * Handle the case where the left operand is a floating point and the right operand is an integer.
     */
    BigDecimal add(BigDecimal leftOperand, BigInteger rightOperand) {
        return leftOperand.add(new BigDecimal(rightOperand));
    }

    /**
     * Handle the case where the left operand is an integer and the right operand is a floating point.
     */
    BigDecimal add(BigInteger leftOperand, BigDecimal rightOperand) {
        return new BigDecimal(leftOperand).add(rightOperand);
    }

    /**
     * Handle the case where both operands are integers.
     */
    BigInteger add(BigInteger leftOperand, BigInteger rightOperand) {
        return leftOperand.add(rightOperand);
    }

    /**
     * Handle case where both operands are strings.
     */
    String add(String leftOperand, String rightOperand) {
        return leftOperand + rightOperand;
    }

    /**
     * Handle case where rightOperand is not a string.
     */
    String add(String leftOperand, Object rightOperand) {
        return leftOperand + rightOperand.toString();
    }

    /**
     * Handle case where leftOperand is not a string.
     */
    String add(Object leftOperand, String rightOperand) {
        return leftOperand.toString() + rightOperand;
    }
}
