/*
 * Inherits ASTLessThan's evaluation and type checks and changes only the operator text and the
 * sign test, so equal operands, which compare to 0, give true, e.g. 2.0 >= 2.00.
 */
package org.renvivel.oca.parser;

/**
 * "a >= b", compared as ASTLessThan compares.
 */
public class ASTGreaterThanOrEqual extends ASTLessThan {

  public ASTGreaterThanOrEqual(int id) {
    super(id);
  }

  public ASTGreaterThanOrEqual(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  String operator() {
    return ">=";
  }

  @Override
  boolean holds(int comparison) {
    return comparison >= 0;
  }
}
