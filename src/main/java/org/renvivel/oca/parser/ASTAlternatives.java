/*
 * Registers this node's aliases in the interpretation state's shared list of alternative aliases
 * when the node is interpreted.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node for an alternatives declaration; registers its aliases in the interpretation state.
 */
public class ASTAlternatives extends ChoiceKeyword {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTAlternatives.class);

    public ASTAlternatives(int id) {
        super(id);
    }

    public ASTAlternatives(OcaParser p, int id) {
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
    public void interpret(OCAState state) throws InterpretationException {
        LOGGER.trace("interpret() called.");

        // The check runs before the add, so the list it inspects holds only aliases added by
        // earlier alternatives, not this node's own.
        checkForDuplicatedAliases(state.getAlternativeAliases());
        state.getAlternativeAliases().add(aliases);
    }
}
