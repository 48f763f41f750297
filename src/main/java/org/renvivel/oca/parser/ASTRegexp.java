/*
 * Applies a regular-expression match on the operand stack. Both children are interpreted, left as
 * the subject and right as the pattern. dispatch then picks a regexp overload whose Boolean
 * replaces both values. String pairs are matched, an undefined side yields false, and other pairs
 * throw.
 */
package org.renvivel.oca.parser;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTRegexp extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTRegexp.class);
    
	public ASTRegexp(int id) {
	super(id);
   }

    public ASTRegexp(OcaParser p, int id) {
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
        // The pre-decrement makes stack[top] the subject and stack[top + 1] the pattern; the match
        // result overwrites the subject slot.
        st.stack[--st.top] = dispatch(this.getClass(), "regexp", new Object[] { st.stack[st.top], st.stack[st.top + 1] });
    }

    /**
     * Reached for non-String pairs, such as a BigInteger subject matched against a String pattern.
     */
    Object regexp(Object left, Object right) throws InterpretationException {
        String message = 
               getNodeLocationString()+
               "Operator 'regexp' may not be used for \""
               + TypedHeaderCard.findFITSTypeString(left) + " regexp "
               + TypedHeaderCard.findFITSTypeString(right) + "\".";
        LOGGER.error(message);
        throw new InterpretationException(message);
    }

    /**
     * An undefined pattern or undefined subject makes the match false rather than an error.
     */
    Boolean regexp(Object ignoredItem, UndefinedFITSValue rightOperandRegexp) {
        return false;
    }

    Boolean regexp(UndefinedFITSValue ignoredItem, Object rightOperandRegexp) {
        return false;
    }

    Boolean regexp(String leftOperandSubject, String rightOperandRegexp) {
        // String.matches needs the whole subject to match: "ABC" regexp "B" is false, while "ABC"
        // regexp ".*B.*" is true.
        return leftOperandSubject.matches(rightOperandRegexp);
    }

}
