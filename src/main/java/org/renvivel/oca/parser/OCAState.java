package org.renvivel.oca.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;
import org.renvivel.oca.fits.TypedHeaderCardFactory;
import org.renvivel.oca.util.MatchType;
import org.renvivel.oca.util.OCAFileIndexer;
import org.renvivel.oca.util.Parity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable state of one rule evaluation, shared by the visitors: symbol tables, file lists, the
 * recipe, the limits and the operand stack.
 */
public class OCAState {

	private static final Logger LOGGER = LoggerFactory.getLogger(OCAState.class);
	
	// The symbol table of a selection rule: associations between language
	// keywords (e.g. DPR.TYPE) and values.
	Hashtable<String, Object> symtab = new Hashtable<String, Object>();

	// This is a single keyword-value hashtable that contains
	// the header corresponding to just the last input file
	// encountered during a rule consumption.
	Hashtable<String, Object> inputFileSymtab = new Hashtable<String, Object>();

	// List of calibration headers and ancillary data files.
	// The elements of the list are again Hashtables that map kewords to values.
	List<Hashtable<String, Object>> calibFiles = new ArrayList<Hashtable<String, Object>>();

	// List of input headers and ancillary data files.
	// The elements of the list are again Hashtables that map kewords to values.
	List<Hashtable<String, Object>> inputFiles = new ArrayList<Hashtable<String, Object>>();

	// List of A-type and B-type input files
	// The elements of the list are again Hashtables that map kewords to values.
	List<Hashtable<String, Object>> abInputFiles = new ArrayList<Hashtable<String, Object>>();

	boolean isSelected = false;
	/**
	 * Both default to 1 and are boxed, so the setters also accept null, which the getters then
	 * return.
	 */
	private Integer minRet = 1;
	private Integer maxRet = 1;
	private Parity parity = Parity.NONE;
	String recipe = "";	

	// List of parameters of the recipe
	List<String> recipeParams = new ArrayList<String>();

	// List of virtual products produced at this step.
	// The elements of the list are Hashtables that map kewords (usually of product type)
	// to values (usually product kinds and names).
	List<Hashtable<String, Object>> virtualProducts = new ArrayList<Hashtable<String, Object>>();

	// Stack used in the visitors
	Object[] stack = new Object[1024];
	/**
	 * top == -1 means the stack is empty. The array is fixed at 1024 slots, so nesting deeper than
	 * that overflows it.
	 */
	int top = -1;

	// Incremental counter used to generate unique labels
	long opCounter = 0;

	// List of SelectionBlocks (attached to the recipe input-blocks)
	List<SelectionBlock> selectionBlocks = new ArrayList<SelectionBlock>();
	
	// the priority of the rule, and the match type for this rule
	Integer priority = 50;
	MatchType matchType = MatchType.NONE;
	
	/**
	 * The list of alternative calibrations rules.
	 * Every row on this list should be a list of the inputs for each calibration rule
	 */
	List<List<String>> alternativeAliases = new ArrayList<List<String>>();

	/**
	 * The list of preference calibrations rules.
	 * Every row on this list should be a list of the inputs for each calibration rule
	 */
	List<List<String>> preferenceAliases = new ArrayList<List<String>>();
	
	
	/**
	 * Indexer of the calibration files.
	 */
	private OCAFileIndexer calibFilesIndexer = new OCAFileIndexer();
	
	String[] indexNames;

	
	// Setters and getters

	public Integer getMaxRet() {
		return maxRet;
	}

	public void setMaxRet(Integer maxRet) {
		this.maxRet = maxRet;
	}

	public Integer getMinRet() {
		return minRet;
	}

	public void setMinRet(Integer minRet) {
		this.minRet = minRet;
	}

	public Parity getParity() {
		return parity;
	}

	public void setParity(Parity parity) {
		this.parity = parity;
	}
	
	
	/**
	 * Rebuild the symtab from the TypedHeaderCard elements into an Hashtable
	 * 
	 * @param requestedData the cards to store in the symbol table
	 * @throws TypedHeaderCardException thrown if the cards cannot be converted
	 */
	public void updateSymtab(TypedHeaderCard[] requestedData) throws TypedHeaderCardException {
		// The table is replaced, not merged, so keys from the previous symtab are dropped.
		symtab = OCAFileFactory.convertArrayOfCardsToHashtable( requestedData);
	}

	/**
	 * at this point we want to go through the "symtable" and go through all
	 * the meta keys, collecting and returning them
	 * 
	 * @param node - the node which has the reference to the meta keys map
	 * @return the meta keywords as header cards
	 * @throws TypedHeaderCardException 
	 */
    public TypedHeaderCard[] getMetaKeywords(SimpleNode node) throws TypedHeaderCardException {
    	
    	// store the meta keys
    	Collection<String> metaKeywordCorpus = node.getMetaKeywordCorpus();
    	
    	// One card per meta key, in the corpus's iteration order. Every slot gets filled, so the
    	// result has no null entries.
    	TypedHeaderCard[] ret = new TypedHeaderCard[metaKeywordCorpus.size()];
    	
    	int i = 0;
    	
    	// go through this keys corpus and convert into Fits card
    	for(String metaKey : metaKeywordCorpus) {
    		
    		// check the corresponding value from the state symtab
    		Object metaVal = symtab.get( metaKey );

    		// if the value found is null then store an empty string
    		String metaValString;
    		// A missing key still yields a card, with an empty quoted value. A value of 5 becomes
    		// "'5'" and a missing one becomes "''".
    		if( metaVal == null ) {
    			metaValString = "''";
    		} else {
    			metaValString = "'" + metaVal.toString() + "'";
    		}
    		
    		// format the key in the long dotted form
    		metaKey = TypedHeaderCard.formatKey(metaKey, TypedHeaderCard.LONG_DOTTED);
    		
    		// store the resulting card 
    		ret[i++] = TypedHeaderCardFactory.createTypedHeaderCard( metaKey, metaValString, null );
    	}
		
		return ret;
	}

	/**
	 * Returns the live list, so changes made by callers affect this state.
	 */
	public List<SelectionBlock> getSelectionBlocks() {
		return selectionBlocks;
	}

	public void setSelectionBlocks(List<SelectionBlock> selectionBlocks) {
		this.selectionBlocks = selectionBlocks;
	}

	public Object getFromSymtab(String key) {
		return symtab.get(key);
	}

	public Object getFromInputFileSymtab(String key) {
		return inputFileSymtab.get(key);
	}

	public OCAFileIndexer getCalibFilesIndexer() {
		return calibFilesIndexer;
	}

	
	/**
	 * Both return the live lists rather than copies.
	 */
	public List<List<String>> getAlternativeAliases() { return this.alternativeAliases; }
	public List<List<String>> getPreferenceAliases() { return this.preferenceAliases; }



}
