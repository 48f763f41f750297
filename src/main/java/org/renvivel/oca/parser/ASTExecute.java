package org.renvivel.oca.parser;

/**
 * The "execute(ACTION)" part of a select execute statement; it only carries the action name.
 */
public class ASTExecute extends SimpleNode {

  /**
   * Only this name is kept. The node has no interpret of its own here.
   */
  String name;

  public ASTExecute(int id) {
    super(id);
  }

  public ASTExecute(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }
}
