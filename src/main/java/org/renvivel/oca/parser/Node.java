package org.renvivel.oca.parser;

/**
 * All parse tree nodes implement this interface. It provides the basic machinery for building the
 * parent and child relationships between nodes, and lets each node interpret itself on an
 * OCAState.
 */
public interface Node {

  /** Called after the node has been made the current node. */
  public void jjtOpen();

  /** Called after all the child nodes have been added. */
  public void jjtClose();

  /**
   * The tree is navigated upward through jjtGetParent, so the parent set here must be the node
   * this one was added under.
   */
  public void jjtSetParent(Node n);

  /**
   * Returns the node given to jjtSetParent.
   */
  public Node jjtGetParent();

  /** Adds the node to the list of children, at index i. */
  public void jjtAddChild(Node n, int i);

  /** Returns child number i, numbered from 0, left to right. */
  public Node jjtGetChild(int i);

  /** Returns the number of children the node has. */
  public int jjtGetNumChildren();

  /** Accepts the visitor. **/
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException;

  /** Interprets the node in the context of the supplied OCAState. */
  public void interpret(OCAState state) throws InterpretationException;
}
