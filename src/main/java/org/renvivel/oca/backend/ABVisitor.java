package org.renvivel.oca.backend;

/**
 * Visitor of association blocks, e.g. a writer of AB files.
 */
public interface ABVisitor {

  /**
   * Handles one block. Throws ABVisitorException when the block cannot be handled.
   */
  void visit(AssociationBlock ab) throws ABVisitorException;

}
