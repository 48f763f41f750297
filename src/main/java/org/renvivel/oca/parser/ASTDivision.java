package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node for the '/' operator.
 */
public class ASTDivision extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTDivision.class);

    // Number of significant digits kept in the result of a decimal division.
    private static final int FITS_PRECISION = 20;

    public ASTDivision(int id) {
        super(id);
    }

    public ASTDivision(OcaParser p, int id) {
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
        return MULTIPLICATION_PRECEDENCE;
    }

    @Override
    public void interpret(OCAState state) throws InterpretationException {
        LOGGER.trace("interpret() called.");

        jjtGetChild(0).interpret(state);
        jjtGetChild(1).interpret(state);
        --state.top;
        state.stack[state.top] =
                dispatch(this.getClass(), "divide", new Object[]{state.stack[state.top], state.stack[state.top + 1]});
    }

    /**
     * Handle the default case of all incompatible types.
     */
    Object divide(Object leftOperand, Object rightOperand) throws InterpretationException {
        String message = getNodeLocationString() + "Operator '/' may not be used for \""
                + TypedHeaderCard.findFITSTypeString(leftOperand) + " / "
                + TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";
        LOGGER.error(message);
        throw new InterpretationException(message);
    }

    /**
     * Handle the case where the left operand is undefined.
     */
    UndefinedFITSValue divide(UndefinedFITSValue leftOperand, Object rightOperand) {
        return new UndefinedFITSValue();
    }

    /**
     * Handle the case where the right operand is undefined.
     */
    UndefinedFITSValue divide(Object leftOperand, UndefinedFITSValue rightOperand) {
        return new UndefinedFITSValue();
    }

    /**
     * Handle the case where both operands are floating point.
     */
    BigDecimal divide(BigDecimal leftOperand, BigDecimal rightOperand) {
        return leftOperand.divide(rightOperand, divisionScale(leftOperand, rightOperand), BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Handle the case where the left operand is a floating point and the right operand is an integer.
     */
    BigDecimal divide(BigDecimal leftOperand, BigInteger rightOperand) {
        BigDecimal promotedRightOperand = new BigDecimal(rightOperand);
        return leftOperand.divide(promotedRightOperand, divisionScale(leftOperand, promotedRightOperand),
                BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Handle the case where the left operand is an integer and the right operand is a floating point.
     */
    BigDecimal divide(BigInteger leftOperand, BigDecimal rightOperand) {
        BigDecimal promotedLeftOperand = new BigDecimal(leftOperand);
        return promotedLeftOperand.divide(rightOperand, divisionScale(promotedLeftOperand, rightOperand),
                BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Handle the case where both operands are integers.
     */
    BigInteger divide(BigInteger leftOperand, BigInteger rightOperand) {
        // Integer division truncates toward zero, so 7 / 2 gives 3. Division by zero throws
        // ArithmeticException.
        return leftOperand.divide(rightOperand);
    }

    /**
     * This gives the decimal exponent of the leading digit. For example, 123.45 has unscaled value
     * 12345, 5 digits and scale 2, so 5 - 1 - 2 = 2. The minus sign adds one character, which is
     * why one more is subtracted for negative values.
     */
    private int exponent(BigDecimal number) {
        int exponent = number.unscaledValue().toString().length();
        if (number.signum() < 0) {
            exponent -= 2;
        } else {
            exponent--;
        }
        exponent -= number.scale();
        return exponent;
    }

    private int divisionScale(BigDecimal leftOperand, BigDecimal rightOperand) {
        // For example, 1 / 3 gives 0 - 0 + 20 = 20 decimal places. The scale is clamped at 0 so a
        // large dividend never gets a negative scale.
        int scale = exponent(rightOperand) - exponent(leftOperand) + FITS_PRECISION;
        if (scale < 0) {
            scale = 0;
        }
        return scale;
    }
}
