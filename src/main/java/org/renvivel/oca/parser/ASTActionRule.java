/*
 * Interprets an action rule by running its children against one shared OCAState, either every
 * child in order or, through interpretProduct, only the ASTProduct children.
 */
package org.renvivel.oca.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTActionRule extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTActionRule.class);

    String name;

    public ASTActionRule(int id) {
        super(id);
    }

    public ASTActionRule(OcaParser p, int id) {
        super(p, id);
    }

    @Override
    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
        return visitor.visit(this, data);
    }

    @Override
    public void interpret(OCAState state) throws InterpretationException {
        LOGGER.trace("interpret() called.");

        // Children run in index order, so state written by one child is visible to the later ones.
        int k = jjtGetNumChildren();
        for (int i = 0; i < k; i++) {
            jjtGetChild(i).interpret(state);
        }
    }

    /**
     * Interprets only the product children of this rule.
     */
    public void interpretProduct(OCAState state) throws InterpretationException {
        LOGGER.trace("interpretProduct() called.");

        int k = jjtGetNumChildren();
        for (int i = 0; i < k; i++) {
            // Any other child type is skipped, so only product nodes touch the state here.
            if (jjtGetChild(i) instanceof ASTProduct) {
                jjtGetChild(i).interpret(state);
            }
        }
    }
}
