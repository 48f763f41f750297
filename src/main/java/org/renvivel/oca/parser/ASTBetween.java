/*
 * Evaluates a 'between' test on the interpreter's value stack. Three child expressions push their
 * values, which are then replaced by one Boolean telling whether the first lies strictly between
 * the other two. Overloads cover integer and decimal operands and promote BigInteger to BigDecimal
 * where types mix. The Object overload rejects other combinations with an InterpretationException.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTBetween extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTBetween.class);

    public ASTBetween(int id) {
        super(id);
    }

    public ASTBetween(OcaParser p, int id) {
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

        // Counts this comparison in the state's operation counter before its operands are
        // evaluated.
        ++state.opCounter;
        jjtGetChild(0).interpret(state);
        jjtGetChild(1).interpret(state);
        jjtGetChild(2).interpret(state);
        // The three operands fill the top three slots. Lowering top by two points it at the left
        // operand's slot, which then receives the result. For example, if top is 4 after the
        // pushes, slot 4 holds the upper bound, and slot 2 holds the left value and takes the
        // Boolean.
        state.top -= 2;
        state.stack[state.top] = dispatch(this.getClass(), "between",
                new Object[]{state.stack[state.top], state.stack[state.top + 1], state.stack[state.top + 2]});
    }

    /**
     * Handle the default case of all incompatible types
     */
    Boolean between(Object left, Object right1, Object right2) throws InterpretationException {
        String message = getNodeLocationString() + "Operator 'between' may not be used for \""
                + TypedHeaderCard.findFITSTypeString(left) + " between "
                + TypedHeaderCard.findFITSTypeString(right1) + " and "
                + TypedHeaderCard.findFITSTypeString(right2) + "\".";
        LOGGER.error(message);
        throw new InterpretationException(message);
    }

    Boolean between(BigDecimal left, BigInteger right1, BigInteger right2) {
        // Both bounds are exclusive, because compareTo must be strictly positive against the lower
        // bound and strictly negative against the upper. So 5 between 5 and 10 is false, while 6
        // between 5 and 10 is true.
        return 0 < left.compareTo(new BigDecimal(right1)) && 0 > left.compareTo(new BigDecimal(right2));
    }

    Boolean between(BigDecimal left, BigInteger right1, BigDecimal right2) {
        return 0 < left.compareTo(new BigDecimal(right1)) && 0 > left.compareTo(right2);
    }

    Boolean between(BigDecimal left, BigDecimal right1, BigInteger right2) {
        return 0 < left.compareTo(right1) && 0 > left.compareTo(new BigDecimal(right2));
    }

    Boolean between(BigDecimal left, BigDecimal right1, BigDecimal right2) {
        return 0 < left.compareTo(right1) && 0 > left.compareTo(right2);
    }

    Boolean between(BigInteger left, BigInteger right1, BigInteger right2) {
        return 0 < left.compareTo(right1) && 0 > left.compareTo(right2);
    }

    Boolean between(BigInteger left, BigInteger right1, BigDecimal right2) {
        // BigDecimal compareTo ignores scale, so after promotion 2 and 2.0 compare equal, and an
        // integer equal to a decimal bound is not between it.
        BigDecimal leftD = new BigDecimal(left);
        return 0 < leftD.compareTo(new BigDecimal(right1)) && 0 > leftD.compareTo(right2);
    }

    Boolean between(BigInteger left, BigDecimal right1, BigInteger right2) {
        BigDecimal leftD = new BigDecimal(left);
        return 0 < leftD.compareTo(right1) && 0 > left.compareTo(right2);
    }

    Boolean between(BigInteger left, BigDecimal right1, BigDecimal right2) {
        BigDecimal leftD = new BigDecimal(left);
        return 0 < leftD.compareTo(right1) && 0 > leftD.compareTo(right2);
    }
}
