/*
 * Registers this node's aliases as a preference in the OCAState. The inherited
 * checkForDuplicatedAliases first checks them against the preference alias sets already recorded,
 * and then the set is appended.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTPreferences extends ChoiceKeyword {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ASTPreferences.class);

    public ASTPreferences(int id) {
        super(id);
    }

    public ASTPreferences(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
        throws OcaVisitorException {
    return visitor.visit(this, data);
    }

    public void interpret(OCAState state) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        // The check runs before the add, so the new aliases are compared only with earlier
        // preferences.
        checkForDuplicatedAliases(state.getPreferenceAliases());
        state.getPreferenceAliases().add(aliases);
    }

}
