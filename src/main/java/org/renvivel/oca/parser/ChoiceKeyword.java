/*
 * Base for syntax tree nodes that keep a list of aliases and reject alternatives reusing any of
 * them.
 */
package org.renvivel.oca.parser;

import java.util.ArrayList;
import java.util.List;

public abstract class ChoiceKeyword extends SimpleNode {
    List<String> aliases = new ArrayList<>();

    public ChoiceKeyword(int id) {
        super(id);
    }

    public ChoiceKeyword(OcaParser p, int id) {
        super(p, id);
    }

    /**
     * Throws on the first alias from any inner list already in this node's aliases; empty lists
     * pass.
     */
    protected void checkForDuplicatedAliases(List<List<String>> stateAliasesList) throws InterpretationException {
        for (List<String> stateAliases : stateAliasesList) {
            for (String alias : stateAliases) {
                if (aliases.contains(alias)) {
                    throw new InterpretationException("Duplicated alias "+alias+" for alternatives! Duplicated aliases are not allowed!");
                }
            }
        }
    }
}
