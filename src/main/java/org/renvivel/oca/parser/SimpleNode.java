/*
 * Parse-tree node base that records its parent, children and source tokens, and turns the rules
 * held by the tree's ASTStart root into three processing stages over OCAFile sets. classify runs
 * the classification rules over each file's header cards and stores the meta keywords they compute
 * on the file. organize selects files per organisation rule, groups or clusters them into
 * AssociationBlocks and may derive virtual products from valid blocks. associate then runs each
 * block's action rule to choose associated files, recipe and products. Each stage builds its own
 * OCAState, and every rule lookup climbs to the root, so the node must sit in a tree rooted at
 * ASTStart.
 */
package org.renvivel.oca.parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.oca.fits.UndefinedValueException;
import org.renvivel.oca.util.ClusterByHelper;
import org.renvivel.oca.util.Parity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A node with Keywords.
 */

public class SimpleNode implements Node {

  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleNode.class);

  /**
   * Null for the root; getTreeRoot relies on that to find the ASTStart.
   */
  protected Node parent;

  /**
   * Null until the first child is added; slots can stay null if children are added out of order.
   */
  protected Node[] children;

  /**
   * Index into OcaParserTreeConstants.jjtNodeName, used by toString.
   */
  protected int id;

  /**
   * Next token when the node was opened; getNodeLocationString reads its line and column.
   */
  protected Token first;

  protected Token last;

  /**
   * Null when built with the one-argument constructor, so jjtOpen and jjtClose need the
   * two-argument one.
   */
  protected OcaParser parser;

  /**
   * Precedence constants rise from OR to multiplication, matching the usual binding order;
   * DEFAULT_PRECEDENCE sits above all operators.
   */
  public static final int LOGICAL_OR_PRECEDENCE = 10;

  public static final int LOGICAL_AND_PRECEDENCE = 20;

  public static final int LOGICAL_NOT_PRECEDENCE = 25;

  public static final int COMPARISON_PRECEDENCE = 30;

  public static final int ADDITION_PRECEDENCE = 40;

  public static final int MULTIPLICATION_PRECEDENCE = 50;

  public static final int DEFAULT_PRECEDENCE = 100;

  /**
   * Prefix for the debug line each stage logs with its final operation count.
   */
  private static final String OPERATION_COUNT = "operation count : ";
  private static final String KEYWORD_FILENAME_NOT_FOUND_UNDEFINED_VALUE =
    "Keyword FILENAME not found / Undefined value ";

  public SimpleNode(int id) {
    this.id = id;
  }

  public SimpleNode(OcaParser parser, int id) {
    this(id);
    this.parser = parser;
  }

  public static Node jjtCreate(OcaParser parser, int id) {
    return new org.renvivel.oca.parser.SimpleNode(parser, id);
  }

  @Override
  public void jjtOpen() {
    // Token 1 is the next token not yet consumed, so this marks where the node's text starts.
    first = parser.getToken(1);
  }

  @Override
  public void jjtClose() {
    // Token 0 is the last consumed token, i.e. the end of the node's text.
    last = parser.getToken(0);
  }

  public Token getFirstToken() {
    return first;
  }

  public Token getLastToken() {
    return last;
  }

  @Override
  public void jjtSetParent(Node n) {
    parent = n;
  }

  @Override
  public Node jjtGetParent() {
    return parent;
  }

  @Override
  public void jjtAddChild(Node n, int i) {
    // The array grows to exactly i + 1 and keeps existing entries; adding index 4 to a two-slot
    // array gives five slots with slots 2 and 3 null.
    if (children == null) {
      children = new Node[i + 1];
    }
    else if (i >= children.length) {
      Node[] c = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  @Override
  public Node jjtGetChild(int i) {
    return children[i];
  }

  @Override
  public int jjtGetNumChildren() {
    // Counts array slots, including any null gaps left by jjtAddChild.
    return (children == null) ? 0 : children.length;
  }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    return visitor.visit(this, data);
  }

  /** Accept the visitor. **/
  public Object childrenAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
    // Visits children in index order, ignores their results and hands back data unchanged.
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        children[i].jjtAccept(visitor, data);
      }
    }
    return data;
  }

  /**
   * get Precedence for tree building needs
   * 
   * @return the Precedence for tree building needs (default is 100)
   */
  public int precedence() {
    // Subclasses for operators return one of the constants above.
    return DEFAULT_PRECEDENCE;
  }

  /* You can override these two methods in subclasses of SimpleNode to
     customize the way the node appears when the tree is dumped.  If
     your output uses more than one line you should override
     toString(String), otherwise overriding toString() is probably all
     you need to do. */

  @Override
  public String toString() {
    return org.renvivel.oca.parser.OcaParserTreeConstants.jjtNodeName[id];
  }

  public String toString(String prefix) {
    return prefix + toString();
  }

  /** Return keywords required by this rule file. **/
  public String[] getRequestedData() {
    // Keywords collected on the tree root, copied into a new array.
    return getKeywordCorpus().toArray(new String[0]);
  }

  protected String getNodeLocationString() {
    return "Rule file (Line " + getFirstToken().beginLine + ", Column " + getFirstToken().beginColumn + "): ";
  }

  /*
   * GENERIC NODE METHODS
   */

  /**
   * Interpret the node in the context of the supplied OCAState.
   */
  @Override
  public void interpret(OCAState s) throws InterpretationException {
    // Always throws; node types that can be interpreted provide their own interpret.
    LOGGER.debug("SimpleNode interpret() method should never be called.");
    throw new InterpretationException("SimpleNode interpret() method should " + "never be called.");
  }

  /**
   * Base method for methods which dispatch using the types of a list of objects.
   */
  protected Object dispatch(Class<?> targetClass, String methodName, Object[] args) throws InterpretationException {

    // Picks the method of targetClass named methodName whose parameter types best fit the runtime
    // classes of args, then invokes it on this node.
    Method m = DispatchHelper.getNearestMethod(targetClass, methodName, args);

    if (m == null) {
      String msg = "dispatch() unable to find method.";
      LOGGER.debug(msg);
      throw new DispatchNoSuchMethodException(msg);
    }

    LOGGER.trace("dispatch() found method, calling now.");
    try {
      return m.invoke(this, args);
    }
    // If the method throws an exception, use this to generate one of our own.
    catch (InvocationTargetException ite) {
      String msg = "The method called by dispatch() threw an exception.";
      LOGGER.error(msg, ite);
      throw new InterpretationException(msg, ite.getCause());
    }
    // If something goes wrong with the reflection, use this to generate one of
    // our own.
    catch (IllegalAccessException | IllegalArgumentException iae) {
      String msg = "An irretrievable error occurred during the reflection and " + "dispatching process. This may "
        + "indicate a bug. Please report it to an OCA maintainer.";
      LOGGER.error(msg, iae);
      throw new DispatchReflectionError(msg, iae);
    }

  }

  /**
   * Helper method for operations which require boolean values (most logical ops).
   */
  private Object makeBoolean(Object o) throws InterpretationException {
    // Fallback overload: any value that dispatch matches to no narrower makeBoolean ends here and
    // fails with the node's location.
    String msg = getNodeLocationString() + "Type '" + TypedHeaderCard.findFITSTypeString(o) + "' may not be "
      + "converted to 'BOOLEAN'.";
    LOGGER.error(msg);
    throw new InterpretationException(msg);
  }

  /**
   * UNDEFINED -> BOOLEAN. Undefined keywords are interpreted to be false.
   * 
   * @return False.
   */
  private Boolean makeBoolean(UndefinedFITSValue o) {
    // An undefined value counts as false, with a warning.
    String msg = getNodeLocationString() + "Converting '" + TypedHeaderCard.findFITSTypeString(o) + "' to " + "'BOOLEAN'.";
    LOGGER.warn(msg);
    return false;
  }

  /**
   * BOOLEAN -> BOOLEAN. Should exist.
   * 
   * @return The argument.
   */
  private Boolean makeBoolean(Boolean o) {
    return o;
  }

  /**
   * Convert to boolean.
   */
  protected Object getBoolean(Object obj) throws InterpretationException {
    // Routes through dispatch so the overload is chosen by the runtime type: a Boolean is returned
    // as is, an UndefinedFITSValue gives false, other types raise an error.
    return dispatch(SimpleNode.class, "makeBoolean", new Object[] { obj });
  }

  private ASTStart getTreeRoot() {
    Node n = this;
    Node parent = n;
    // Climbs parent links until a node has no parent; the cast fails if that node is not an
    // ASTStart.
    while (parent != null) {
      n = parent;
      parent = n.jjtGetParent();
    }
    ASTStart root = (ASTStart) n;
    return root;
  }

  public Collection<String> getKeywordCorpus() {
    // Public accessors wrap the root's collections in read-only views; the package-private ones
    // below return the root's live collections.
    return Collections.unmodifiableCollection(getTreeRoot().getModifiableKeywordCorpus());
  }

  Collection<String> getModifiableKeywordCorpus() {
    return getTreeRoot().getModifiableKeywordCorpus();
  }

  public Collection<String> getMetaKeywordCorpus() {
    return getMetaKeywords();
  }

  private Collection<String> getMetaKeywords() {
    return Collections.unmodifiableCollection(getTreeRoot().getModifiableMetaKeywordCorpus());
  }

  Collection<String> getModifiableMetaKeywordCorpus() {
    return getTreeRoot().getModifiableMetaKeywordCorpus();
  }

  public List<ASTIfStatement> getClassificationRules() {
    return Collections.unmodifiableList(getTreeRoot().getModifiableClassificationRules());
  }

  List<ASTIfStatement> getModifiableClassificationRules() {
    return getTreeRoot().getModifiableClassificationRules();
  }

  public List<ASTSelectExecuteStatement> getOrganisationRules() {
    return Collections.unmodifiableList(getTreeRoot().getModifiableOrganisationRules());
  }

  List<ASTSelectExecuteStatement> getModifiableOrganisationRules() {
    return getTreeRoot().getModifiableOrganisationRules();
  }

  public Map<String, ASTActionRule> getAssociationRules() {
    return Collections.unmodifiableMap(getTreeRoot().getModifiableAssociationRules());
  }

  Map<String, ASTActionRule> getModifiableAssociationRules() {
    return getTreeRoot().getModifiableAssociationRules();
  }

  // DataClassification rules

  public OCAFile[] classify(OCAFile[] iFiles) throws InterpretationException {
    // Returns the same array it receives; each file is changed in place by setMetaCard.
    OCAFile[] oFiles = iFiles;

    OCAState state;
    state = new OCAState();
    // One state and one operation counter serve all files.
    state.opCounter = 0L;

    for (int i = 0; i < iFiles.length; i++) {
      // Copying the cards means assignments made by the rules do not change the file's own card
      // table.
      state.symtab = new Hashtable<>(iFiles[i].getCards());
      List<ASTIfStatement> classRules = getClassificationRules();
      for (int j = 0; j < classRules.size(); j++) {
        // Rules run in list order on the shared symtab, so a rule can read values set by earlier
        // ones.
        classRules.get(j).interpret(state);
      }
      // build MetaCardSetTable
      for (String metaKey : getMetaKeywords()) {
        // Every meta keyword gets a card: the value left in the symtab, or UndefinedFITSValue when
        // the rules set none.
        Object metaVal;
        if ((metaVal = state.getFromSymtab(metaKey)) != null) {
          iFiles[i].setMetaCard(metaKey, metaVal);
        }
        else { // set UNDEFINED
          iFiles[i].setMetaCard(metaKey, new UndefinedFITSValue());
        }
      }

      try {
        // Logging only; a missing or undefined FILENAME is warned about and does not stop
        // classification.
        String msg = iFiles[i].getFilename() + " : " + iFiles[i].getMetaCards().toString();
        LOGGER.info(msg);
      }
      catch (KeywordNotFoundException | UndefinedValueException e) {
        LOGGER.warn(KEYWORD_FILENAME_NOT_FOUND_UNDEFINED_VALUE + e);
      }
    }

    LOGGER.debug(OPERATION_COUNT + state.opCounter);
    return oFiles;
  }

  // DataAssociation rules

  public AssociationBlock[] organize(OCAFile[] inputFiles, OCAFile[] calibFiles) throws InterpretationException {
    List<AssociationBlock> assocBlocks;
    OCAState state;

    state = new OCAState();
    state.opCounter = 0L;
    assocBlocks = new ArrayList<>();

    // matching
    List<ASTSelectExecuteStatement> organizationRules = getOrganisationRules();
    for (int i = 0; i < organizationRules.size(); i++) {
      List<OCAFile> selectedFiles = new ArrayList<>();

      ASTSelectExecuteStatement organization = organizationRules.get(i);
      // Any dataSource other than "calibFiles" reads the input files; calibFiles may already hold
      // virtual products added by earlier rules.
      OCAFile[] files = (!organization.dataSource.equals("calibFiles")) ? inputFiles : calibFiles;
      // Minimum count and parity go back to defaults before each rule, because interpreting the
      // rule may set them and their values are read only after all files are tested.
      state.setMinRet(1);
      state.setParity(Parity.NONE);
      // parity is reset to NONE before interpreting the rule

      for (int j = 0; j < files.length; j++) {
        // Meta cards are added after the header cards, so on a shared key the meta value wins.
        state.symtab = new Hashtable<>(files[j].getCards());
        state.symtab.putAll(files[j].getMetaCards());
        organization.interpret(state);
        // interpret leaves isSelected set for the current file.
        if (state.isSelected) {
          selectedFiles.add(files[j]);
        }
      }
      
      String msg = selectedFiles.size() + " files selected by organization rule #" + i;
      if (selectedFiles.isEmpty()) {
        LOGGER.debug(msg);
      }
      else {
        LOGGER.info(msg);

        // apply parity if needed
        int size = selectedFiles.size();
        // Odd parity with an even count, or even parity with an odd count, drops the last selected
        // file: five files under EVEN become four, four under ODD become three.
        boolean adjustToParity =
          ((size % 2) == 0 && state.getParity() == Parity.ODD) || ((size % 2) != 0 && state.getParity() == Parity.EVEN);
        if (adjustToParity) {
          selectedFiles.remove(size - 1); // remove last
        }

        OCAFile[] setOfFiles = selectedFiles.toArray(new OCAFile[0]);
        
        List<OCAFile[]> groupedFiles;
        // A cluster-by keyword groups files with ClusterByHelper by that keyword and threshold;
        // otherwise files are grouped by equal match keyword values.
        if (organization.getClusterByKeyword() != null) {
          groupedFiles =
            ClusterByHelper.cluster(setOfFiles, organization.getClusterByKeyword(),
              organization.getThreshold().doubleValue());
          msg = groupedFiles.size() + " clusters selected by organization rule #" + i;
          LOGGER.info(msg);
        }
        else {
          String[] matchKeywords = organization.matchKeywords;
          groupedFiles = makeGroups(setOfFiles, matchKeywords);
          msg = groupedFiles.size() + " groups selected by organization rule #" + i;
          LOGGER.info(msg);
        }

        for (OCAFile[] group : groupedFiles) {
          // Every group yields a block, valid or not, so too-small groups still appear in the
          // result.
          AssociationBlock ab = createAB(organization, state, group);
          assocBlocks.add(ab);
          // call product () for groups only if valid

          if (ab.isValid()) {
            // The block's exemplar cards give the action rule its input-file view.
            state.inputFileSymtab = populateStateInputFileSymtab(ab);
            Map<String, ASTActionRule> associationRules = getAssociationRules();
            ASTActionRule actionRule;
            actionRule = associationRules.get(ab.getAction());
            if (actionRule == null) {
              LOGGER.error("undefined action " + ab.getAction());
              // Skips product generation for this group only; the block stays in the result.
              continue;
            }

            state.virtualProducts = new ArrayList<>();
            actionRule.interpretProduct(state);
            OCAFile[] prods = OCAFile.getCardsAsOCAFiles(state.virtualProducts).toArray(new OCAFile[0]);

            // added virtual product
            calibFiles = ArrayUtils.addAll(calibFiles, prods);
          }
        }
      }
    }

    LOGGER.debug(OPERATION_COUNT + state.opCounter);

    return assocBlocks.toArray(new AssociationBlock[0]);
  }

  private AssociationBlock createAB(ASTSelectExecuteStatement organization, OCAState state, OCAFile[] filesGroup) {

    AssociationBlock ab = new AssociationBlock();

    // create AB & check n. files
    if (filesGroup.length < state.getMinRet()) {
      String errmsg = "Not enough associated files for organisation rule #" + organization.id + ": requested "
        + state.getMinRet() + ", found " + filesGroup.length;
      LOGGER.error(errmsg);
      ab.getMessages().add(errmsg);
      ab.setMinRequestedFiles(state.getMinRet());
      ab.setValid(false);
    }
    ab.setInputFiles(filesGroup);
    ab.setAction(organization.action);
    ab.setGroupEvent(organization.groupEvent);
    ab.setGroupEventExt(organization.groupEventExt);
    ab.setMatchKeywords(organization.matchKeywords);

    return ab;
  }

  private List<OCAFile[]> makeGroups(OCAFile[] files, String[] matchKeywords) {
    List<OCAFile[]> ret = new ArrayList<>();
    // if no match rule
    if (matchKeywords.length == 0) {
      ret.add(files);
      return ret;
    }

    Hashtable<String, List<OCAFile>> groups = new Hashtable<>();
    for (int i = 0; i < files.length; i++) {
      // The key joins each keyword and value, e.g. "FILTER=R;MODE=IMG;", so files whose values
      // match on every keyword share a group.
      String groupKey = "";
      for (int j = 0; j < matchKeywords.length; j++) {
        String matchKey = matchKeywords[j];
        String matchVal;
        try {
          matchVal = files[i].getKeywordValue(matchKey);
        }
        catch (KeywordNotFoundException | UndefinedValueException e) {
          // Missing or undefined values become "NULL", so files lacking the keyword group
          // together.
          matchVal = "NULL";
          LOGGER.info(KEYWORD_FILENAME_NOT_FOUND_UNDEFINED_VALUE + e);
        }

        groupKey += matchKey + "=" + matchVal + ";";
      }

      if (groups.containsKey(groupKey)) {
        groups.get(groupKey).add(files[i]);
        try {
          LOGGER.info("added " + files[i].getFilename() + " to current group");
        }
        catch (KeywordNotFoundException | UndefinedValueException e) {
          LOGGER.info(KEYWORD_FILENAME_NOT_FOUND_UNDEFINED_VALUE + e);
        }
      }
      else {
        List<OCAFile> tmp = new ArrayList<>();
        tmp.add(files[i]);
        groups.put(groupKey, tmp);
        LOGGER.info("created new group with match values : " + groupKey);
        try {
        LOGGER.info("added " + files[i].getFilename() + " to current group");
        }
        catch (KeywordNotFoundException | UndefinedValueException e) {
          LOGGER.info(KEYWORD_FILENAME_NOT_FOUND_UNDEFINED_VALUE + e);
        }
      }
    }

    // Groups come out in Hashtable iteration order, not in input order; within a group files keep
    // their input order.
    for (String key : groups.keySet()) {
      LOGGER.debug("group key \"" + key);
      List<OCAFile> group = groups.get(key);
      OCAFile[] groupFiles = group.toArray(new OCAFile[0]);
      ret.add(groupFiles);
    }
    return ret;
  }

  public AssociationBlock[] associate(AssociationBlock[] assocBlocks, OCAFile[] rawFiles, OCAFile[] calibFiles) throws InterpretationException {

    OCAState state;

    state = new OCAState();
    state.opCounter = 0L;

    // for Indexer
    String indexKeywordsS = System.getProperty("index");
    OcaParserVisitor indexVisitor = null;
    if (indexKeywordsS != null) {
      state.indexNames = (indexKeywordsS != null) ? indexKeywordsS.split(",") : new String[0];
      state.getCalibFilesIndexer().index(calibFiles, state.indexNames);
      indexVisitor = new IndexVisitor(state.indexNames);
    }

    // Calibration and input files are turned into card tables that include meta keywords, for the
    // action rules to search.
    state.calibFiles = OCAFile.getOCAFilesAsCards(Arrays.asList(calibFiles), getMetaKeywords());
    state.inputFiles = OCAFile.getOCAFilesAsCards(Arrays.asList(rawFiles), getMetaKeywords());

    Map<String, ASTActionRule> associationRules = getAssociationRules();

    if (indexVisitor != null) {
      for (ASTActionRule actionRule : associationRules.values()) {
        try {
          // A visitor failure is only logged; association goes on for that rule.
          actionRule.jjtAccept(indexVisitor, null);
        }
        catch (OcaVisitorException ove) {
          LOGGER.warn("Index visitor was not able to visit action rule", ove);
        }
      }
    }

    for (int i = 0; i < assocBlocks.length; i++) {
      AssociationBlock ab = assocBlocks[i];

      ASTActionRule actionRule;
      actionRule = associationRules.get(ab.getAction());
      if (actionRule == null) {
        // A block whose action is unknown is left unchanged.
        LOGGER.error("undefined action " + ab.getAction());
      }
      else {
        LOGGER.info("invoking action " + actionRule.name + " for group " + i);

        state.inputFileSymtab = populateStateInputFileSymtab(ab);
        state.abInputFiles = OCAFile.getOCAFilesAsCards(Arrays.asList(ab.getInputFiles()), getMetaKeywordCorpus());

        /** initialization * */
        state.selectionBlocks = new ArrayList<>();
        state.preferenceAliases = new ArrayList<>();
        state.alternativeAliases = new ArrayList<>();
        state.recipe = new String();
        state.recipeParams = new ArrayList<>();
        state.priority = 50;
        state.virtualProducts = new ArrayList<>();
        actionRule.interpret(state);

        // absorb options
        boolean isABValid = true;
        List<OCAFile> associatedFiles = new ArrayList<>();
        List<OCAFile> extraInputFiles = new ArrayList<>();

        // Works on a copy so the steps below can remove blocks while state.selectionBlocks keeps
        // all of them for the fallback further down.
        List<SelectionBlock> copyOfSelectionBlocks = new LinkedList<>(state.selectionBlocks);
        
        for (Iterator<SelectionBlock> iterator = copyOfSelectionBlocks.iterator(); iterator.hasNext();) {
          SelectionBlock selectionBlock = iterator.next();
          // Blocks flagged add-to-input feed extra input files and take no part in preference or
          // alternative handling.
          if (selectionBlock.isAddToInput()) {
            extraInputFiles.addAll(Arrays.asList(selectionBlock.getSelectedFiles()));
            iterator.remove();
          }
        }
        // Preferences are applied before alternatives; the && stops at the first failure, so
        // alternatives are skipped when preferences fail.
        isABValid =
          isABValid && applyOptions(state.preferenceAliases, copyOfSelectionBlocks, associatedFiles, false)
            && applyOptions(state.alternativeAliases, copyOfSelectionBlocks, associatedFiles, true);

        if (isABValid) {
          // Blocks not named in any preference or alternative must all be valid; one invalid block
          // marks the association invalid.
          for (Iterator<SelectionBlock> iterator = copyOfSelectionBlocks.iterator(); iterator.hasNext();) {
            SelectionBlock selectionBlock = iterator.next();
            if (selectionBlock.isValid()) {
              associatedFiles.addAll(Arrays.asList(selectionBlock.getSelectedFiles()));
            }
            else {
              isABValid = false;
            }
            iterator.remove();
          }
        }

        // On any failure every selected file of every block, add-to-input ones included, becomes
        // associated, so the files stay visible on an incomplete block.
        if (!isABValid) { // accept all alternatives
          associatedFiles = new ArrayList<>();
          for (SelectionBlock selectionBlock : state.selectionBlocks) {
            associatedFiles.addAll(Arrays.asList(selectionBlock.getSelectedFiles()));
          }
        }

        List<OCAFile> inputFiles = new ArrayList<>(Arrays.asList(ab.getInputFiles()));

        for (OCAFile file : extraInputFiles) {
          // Extra inputs are added as new OCAFile objects built from the selected ones.
          inputFiles.add(new OCAFile(file));
        }

        ab.setInputFiles(inputFiles.toArray(new OCAFile[0]));
        ab.setAssociatedFiles(associatedFiles.toArray(new OCAFile[0]));
        ab.setSelectionBlocks(state.getSelectionBlocks());
        ab.setRecipe(state.recipe);
        ab.setRecipeParams(state.recipeParams);
        ab.setPriority(state.priority);

        // add AB_NAME and Complete Flag in products
        String abName = ab.getABName() + ".ab";
        for (Hashtable<String, Object> product : state.virtualProducts) {
          product.put("AB.NAME", abName);
          // COMPLETE takes the block's validity from organize, before it is combined with
          // isABValid below.
          product.put("COMPLETE", new Boolean(ab.isValid()));
        }

        ab.setProductFiles(OCAFile.getCardsAsOCAFiles(state.virtualProducts).toArray(new OCAFile[0]));

        // added virtual products to calib files
        state.calibFiles.addAll(state.virtualProducts);

        if ( indexVisitor != null ) {
          // add products to CalibIndex
          OCAFile[] virtualProductsAsFiles = OCAFile.getCardsAsOCAFiles(state.virtualProducts).toArray(new OCAFile[0]);
          // With indexing on, the products are indexed too, so indexed lookups see them as well.
          state.getCalibFilesIndexer().index(virtualProductsAsFiles, state.indexNames);
        }

        ab.setValid(ab.isValid() && isABValid);

      }
    }

    LOGGER.debug(OPERATION_COUNT + state.opCounter);

    return assocBlocks;
  }

  private Hashtable<String, Object> populateStateInputFileSymtab(AssociationBlock assocBlock) {
    // Meta cards overwrite header cards on shared keys.
    Hashtable<String, Object> cards = new Hashtable<>(assocBlock.getExemplar().getCards());
    cards.putAll(assocBlock.getExemplar().getMetaCards());

    try {
      // MJD-OBS.MOD is added only when the block can compute it; otherwise the table goes without
      // it.
      Object modifiedMjdObs = assocBlock.getModifiedMjdObs();
      cards.put("MJD-OBS.MOD", modifiedMjdObs);
    }
    catch (KeywordNotFoundException | UndefinedValueException e) {
      LOGGER.debug("Can't add modified MJD-OBS to inputFileSymtab", e);
    }

    return cards;
  }

  private int indexOfAlias(List<SelectionBlock> selectionBlocks, String alias) {
    // Returns the first block whose alias equals the given one, or -1.
    for (int i = 0; i < selectionBlocks.size(); i++) {
      if (alias.equals(selectionBlocks.get(i).getAlias())) {
        return i;
      }
    }
    return -1;
  }

  private boolean applyOptions(List<List<String>> options, List<SelectionBlock> selectionBlocks, List<OCAFile> associations,
    boolean isAlternatives) {
    // Each option is a list of aliases; every alias must still be present in selectionBlocks, or
    // the whole call fails at once.
    for (List<String> aliases : options) {
      boolean found = false;
      for (String alias : aliases) {
        int index = indexOfAlias(selectionBlocks, alias);
        if (index >= 0) {
          SelectionBlock selectionBlock = selectionBlocks.get(index); // preference
          // For a preference only the first valid alias adds files: with [A, B], A invalid and B
          // valid, B's files are added. Alternatives add every valid alias.
          if (selectionBlock.isValid() && (isAlternatives || !found)) {
            associations.addAll(Arrays.asList(selectionBlock.getSelectedFiles()));
            found = true;
          }
          // Used blocks are removed, so an alias named in two options is not found the second time
          // and the call fails.
          selectionBlocks.remove(index);
        }
        else {
          LOGGER.error("Alias " + alias + " not found in selection blocks");
          return false;
        }
      }
      // An option with no valid alias makes the call fail.
      if (!found) {
        LOGGER.error("One of aliases: [" + StringUtils.join(aliases, ",") + "] not found in selection blocks");
        return false;
      }
    }
    return true;
  }

}
