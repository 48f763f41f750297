/*
 * Evaluates the SQL-style like operator. Both children push values, and the overload chosen for
 * their types gives the result, which replaces the two operands on the stack. Two strings are
 * matched by turning the pattern into a Java regular expression; an undefined operand gives false,
 * and any other pair is an error.
 */
package org.renvivel.oca.parser;

import java.util.regex.Pattern;

import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTLike extends SimpleNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(ASTLike.class);

  public ASTLike(int id) {
    super(id);
  }

  public ASTLike(OcaParser p, int id) {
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
  public void interpret(OCAState st) throws InterpretationException {
    LOGGER.trace("interpret() called.");
    ++st.opCounter;
    jjtGetChild(0).interpret(st);
    jjtGetChild(1).interpret(st);
    st.stack[--st.top] = dispatch(this.getClass(), "like", new Object[] { st.stack[st.top], st.stack[st.top + 1] });
  }

  Object like(Object left, Object right) throws InterpretationException {
    String message = getNodeLocationString() + "Operator 'like' may not be used for \""
      + TypedHeaderCard.findFITSTypeString(left) + " like " + TypedHeaderCard.findFITSTypeString(right) + "\".";
    LOGGER.error(message);
    throw new InterpretationException(message);
  }

  Boolean like(Object ignoredItem, UndefinedFITSValue pattern) {
    return false;
  }

  Boolean like(UndefinedFITSValue ignoredItem, Object pattern) {
    return false;
  }

  /**
   * SQL LIKE: "%" stands for any run of characters, "_" for one character, and the whole subject
   * must match: "BIAS" is like "B%" and "BIA_", but not "B".
   */
  Boolean like(String subject, String pattern) {
    StringBuilder regexp = new StringBuilder();
    // The zero-width split cuts before and after each % or _ and keeps them as parts: "B%A_" gives
    // "B", "%", "A", "_". An empty pattern yields one empty part, which is skipped below, so only
    // an empty subject matches it.
    for (String part : pattern.split("((?<=[%_])|(?=[%_]))")) {
      if ("%".equals(part)) {
        regexp.append(".*");
      }
      else if ("_".equals(part)) {
        regexp.append('.');
      }
      else if (!part.isEmpty()) {
        // Quoting makes regex metacharacters in the pattern, such as . or *, match literally.
        regexp.append(Pattern.quote(part));
      }
    }
    // DOTALL lets % and _ match line terminators too.
    return Pattern.compile(regexp.toString(), Pattern.DOTALL).matcher(subject).matches();
  }
}
