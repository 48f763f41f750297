package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates an ORGANIZE rule's condition against the current state and stores the outcome in
 * state.isSelected.
 */
public class ASTSelectExecuteStatement extends SimpleNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(ASTSelectExecuteStatement.class);
  String[] matchKeywords = {};
  // <=> the ORGANIZE command specifies a suitable action
  String action = null;
  // ran against input file or calibration list
  String dataSource = null;
  // associated with ORGANIZE BY GROUP command
  String groupEvent = null;
  // labels a group of statements
  String groupEventExt = null;
  // for ORGANIZE CLUS command
  String clusterByKeyword = null;
  // for ORGANIZE CLUS command
  BigDecimal clusterByThreshold = null;

  public ASTSelectExecuteStatement(int id) {
    super(id);
  }

  public ASTSelectExecuteStatement(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public void interpret(OCAState state) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    // Extract minimum and parity, if present,
    // before the conditional statement is executed
    int nodeToExecute = 1;
    List<Class<?>> childClasses = new ArrayList<>();
    for (int i = 0; i < jjtGetNumChildren(); i++) {
      childClasses.add(jjtGetChild(i).getClass());
      if (jjtGetChild(i) instanceof ASTMinRet || jjtGetChild(i) instanceof ASTParity) {
        jjtGetChild(i).interpret(state);
      }
    }
    if (childClasses.contains(ASTMinRet.class) && childClasses.contains(ASTParity.class)) {
      nodeToExecute = 3;
    }
    else if (childClasses.contains(ASTMinRet.class) || childClasses.contains(ASTParity.class)) {
      nodeToExecute = 2;
    }
    jjtGetChild(nodeToExecute).interpret(state);
    // Pops the Boolean that the condition pushed.
    if ((Boolean) state.stack[state.top--]) {
      state.isSelected = true;
    }
    else {
      state.isSelected = false;
    }
  }

  public BigDecimal getThreshold() {
    return clusterByThreshold;
  }

  public void setThreshold(BigDecimal threshold) {
    this.clusterByThreshold = threshold;
  }

  public String getClusterByKeyword() {
    return clusterByKeyword;
  }

  public void setClusterByKeyword(String clusterByKeyword) {
    this.clusterByKeyword = clusterByKeyword;
  }
}
