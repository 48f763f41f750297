/*
 * Pushes the value of a named product keyword from st.symtab onto the operand stack. getName is
 * also how ASTProductKeywordDefinition reads the target name, so the two classes share the same
 * table entry.
 */
package org.renvivel.oca.parser;

import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTProductKeyword extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTProductKeyword.class);

	/**
     * Name of this keyword
     */
    String name;

    public ASTProductKeyword(int id) {
	super(id);
    }

    public ASTProductKeyword(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data) 
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        Object value = st.getFromSymtab(getName());
        // An unset keyword becomes an UndefinedFITSValue instead of null. Operators then pick
        // their undefined overloads, e.g. multiplying it yields undefined.
        if (value == null) {
            value = new UndefinedFITSValue();
        }
        st.stack[++st.top] = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
}
