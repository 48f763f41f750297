/*
 * Inherits ASTLessThan's evaluation and type checks and changes only the operator text and the
 * sign test, so both -1 and 0 hold, e.g. 3 <= 3 is true.
 */
package org.renvivel.oca.parser;

/**
 * "a <= b", compared as ASTLessThan compares.
 */
public class ASTLessThanOrEqual extends ASTLessThan {

  public ASTLessThanOrEqual(int id) {
    super(id);
  }

  public ASTLessThanOrEqual(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  String operator() {
    return "<=";
  }

  @Override
  boolean holds(int comparison) {
    return comparison <= 0;
  }
}
