/*
 * Pushes the current value of a named keyword from the OCAState symbol table onto the operand
 * stack. Operator nodes can then use it as an operand.
 */
package org.renvivel.oca.parser;

import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTMetaKeyword extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTMetaKeyword.class);
    
	/**
     * Name of this keyword
     */
    String name;

    public ASTMetaKeyword(int id) {
	super(id);
    }

    public ASTMetaKeyword(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data) 
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        Object value = st.getFromSymtab(name);
        // A missing name becomes an UndefinedFITSValue rather than null. Operators then pick their
        // undefined-operand overloads instead of failing on a null.
        if (value == null) {
            value = new UndefinedFITSValue();
        }
        st.stack[++st.top] = value;
    }

}
