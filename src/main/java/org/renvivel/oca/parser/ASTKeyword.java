package org.renvivel.oca.parser;

import org.renvivel.oca.fits.TypedHeaderCardKeyHelper;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A keyword read from the current file's cards (state.symtab).
 */
public class ASTKeyword extends SimpleNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(ASTKeyword.class);

  /**
   * Name of this keyword
   */
  String name;

  public ASTKeyword(int id) {
    super(id);
  }

  public ASTKeyword(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  /**
   * Pushes exactly one value, an undefined one when the file has no such card. The file reader
   * stores "0:" and "*:" keywords under their bare name, so they are looked up without the prefix.
   */
  @Override
  public void interpret(OCAState st) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    // The value for a name with neither prefix is looked up as written.
    Object value = st.getFromSymtab(getLookupName(name));
    if (value == null) {
      value = new UndefinedFITSValue();
    }
    st.stack[++st.top] = value;
  }

  /**
   * Removes a "0:" or "*:" prefix and keeps any other name unchanged. Used by ASTInputFileKeyword
   * too.
   */
  static String getLookupName(String name) {
    return TypedHeaderCardKeyHelper.hasWildcardOrZeroPrefix(name)
      ? TypedHeaderCardKeyHelper.removeExtensionPrefix(name) : name;
  }
}
