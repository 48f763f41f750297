/*
 * BETWEEN variant that never rejects: it evaluates the tested value and both bounds, records
 * whether the value lies in range as the state's match type, and pushes true.
 */
package org.renvivel.oca.parser;

import org.renvivel.oca.util.MatchType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTTryBetween extends ASTBetween {
  private static final Logger LOGGER = LoggerFactory.getLogger(ASTTryBetween.class);

  public ASTTryBetween(int id) {
    super(id);
  }

  public ASTTryBetween(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  public int precedence() {
    return COMPARISON_PRECEDENCE;
  }

  @Override
  public void interpret(OCAState state) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    state.opCounter += 1;
    jjtGetChild(0).interpret(state);
    jjtGetChild(1).interpret(state);
    jjtGetChild(2).interpret(state);
    // Dropping two leaves the three operands at top..top+2; the final true overwrites the first
    // slot, so one value remains.
    state.top -= 2;
    Boolean result = (Boolean) dispatch(getClass(), "between",
        new Object[]{state.stack[state.top], state.stack[state.top + 1],
            state.stack[state.top + 2]});
    // CALIB_PLAN means in range and EXTENDED out of range; ASTSelectAssociateStatement stores this
    // match type with each selected file.
    if (result) {
      state.matchType = MatchType.CALIB_PLAN;
    } else {
      state.matchType = MatchType.EXTENDED;
    }
    // always "succeeds"
    state.stack[state.top] = true;
  }

}
