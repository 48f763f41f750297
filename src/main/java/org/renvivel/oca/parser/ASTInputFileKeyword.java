package org.renvivel.oca.parser;

import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "inputFile.KEY": a keyword read from the cards of the association block's exemplar
 * (state.inputFileSymtab).
 */
public class ASTInputFileKeyword extends SimpleNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(ASTInputFileKeyword.class);

  /**
   * Name of this keyword
   */
  String name;

  public ASTInputFileKeyword(int id) {
    super(id);
  }

  public ASTInputFileKeyword(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  /**
   * Pushes exactly one value, as ASTKeyword does, from the exemplar's cards.
   */
  @Override
  public void interpret(OCAState st) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    // Uses the same prefix stripping as ASTKeyword, so "inputFile.KEY" and "KEY" resolve alike.
    Object value = st.getFromInputFileSymtab(ASTKeyword.getLookupName(name));
    // A missing card pushes an undefined value, never null, so later operators still find exactly
    // one value to pop.
    if (value == null) {
      value = new UndefinedFITSValue();
    }
    st.stack[++st.top] = value;
  }
}
