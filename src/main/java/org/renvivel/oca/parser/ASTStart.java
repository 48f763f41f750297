/*
 * Root node of a parsed rule tree that owns the shared collections: two sorted keyword sets, the
 * classification and organisation rule lists, and the association rules keyed by string. The
 * getModifiable overrides hand out these live collections, so whatever callers add through them is
 * kept here. Calling interpret() only logs and throws.
 */
package org.renvivel.oca.parser;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTStart extends SimpleNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(ASTStart.class);
  /**
   * Synchronized sorted sets keep entries unique and in natural String order; adding "DATE", then
   * "BIAS" twice, yields [BIAS, DATE].
   */
  private SortedSet<String> keywordCorpus = Collections.synchronizedSortedSet(new TreeSet<String>());
  private SortedSet<String> metaKeywordCorpus = Collections.synchronizedSortedSet(new TreeSet<String>());
  /**
   * Vector and Hashtable are synchronized, and Hashtable rejects null keys and values.
   */
  private List<ASTIfStatement> classificationRules = new Vector<>();
  private List<ASTSelectExecuteStatement> organisationRules = new Vector<>();
  private Map<String, ASTActionRule> associationRules = new Hashtable<>();

  public ASTStart(int id) {
    super(id);
  }

  public ASTStart(OcaParser p, int id) {
    super(p, id);
  }

  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  @Override
  Collection<String> getModifiableKeywordCorpus() {
    return keywordCorpus;
  }

  @Override
  Collection<String> getModifiableMetaKeywordCorpus() {
    return metaKeywordCorpus;
  }

  @Override
  List<ASTIfStatement> getModifiableClassificationRules() {
    return classificationRules;
  }

  @Override
  List<ASTSelectExecuteStatement> getModifiableOrganisationRules() {
    return organisationRules;
  }

  @Override
  Map<String, ASTActionRule> getModifiableAssociationRules() {
    return associationRules;
  }

  /**
   * Takes no arguments; it logs an error and throws an InterpretationException on every call.
   */
  public void interpret() throws InterpretationException {
    // Interpretation should not involve this object
    LOGGER.error("ASTStart interpret() method should never be called.");
    throw new InterpretationException("ASTStart interpret() method should never be called.");
  }
}
