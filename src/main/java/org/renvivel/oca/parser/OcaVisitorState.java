/*
 * Holds the mutable state that a walk over a parsed rule builds up: instrument, exemplar file,
 * recipe, action, table metadata and a list of select/associate entries. The fields are
 * package-private, so code in this package can set them directly as well as through the setters.
 * getNullValueForColumn reads the metadata for the named source, so that metadata must be set
 * first.
 */
package org.renvivel.oca.parser;

import java.util.Vector;

import org.renvivel.oca.dal.DBMetaData;
import org.renvivel.oca.dal.TableMetaData;
import org.renvivel.oca.fits.OCAFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcaVisitorState {
	private static final Logger LOGGER = LoggerFactory.getLogger(OcaVisitorState.class);
	String instrument;
	OCAFile exemplar;
	TableMetaData rawFilesMetaData;
	TableMetaData calibFilesMetaData;
	String recipe;
	String action;

	Vector<SelectAssociateState> selects = new Vector<>();


	Integer minRet = 1;
	Integer maxRet = 1;

	// Product Keywords. Definition
	String kwName = null;
	String kwValue = null;
	
	/**
	 * dataSource must not be null, since equals is called on it; only "calibFiles" and "rawFiles"
	 * consult metadata.
	 */
	public String getNullValueForColumn(String column, String dataSource){
		LOGGER.trace("getNullValueForColumn("+column+","+dataSource+")");
		String result;
		if (dataSource.equals("calibFiles")){
			result=DBMetaData.getNullValueForColumn(calibFilesMetaData, column);
		}
		else if (dataSource.equals("rawFiles")){
			result=DBMetaData.getNullValueForColumn(rawFilesMetaData, column);
		}
		else {
			// unknown data source: use a plain SQL null
			result="null";
		}
		return result;
	}
	@Override
	public String toString() {
		String buf = "action "+action+"\n"
				+"instrument "+instrument+"\n";
				
		// Each select appends its own toString output, with no separator added between entries.
		for (int i = 0; i < selects.size(); i++) {
			buf += selects.elementAt(i).toString();
		}
		return buf;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public TableMetaData getCalibFilesMetaData() {
		return calibFilesMetaData;
	}
	public void setCalibFilesMetaData(TableMetaData calibFilesMetaData) {
		this.calibFilesMetaData = calibFilesMetaData;
	}
	public OCAFile getExemplar() {
		return exemplar;
	}
	public void setExemplar(OCAFile exemplar) {
		this.exemplar = exemplar;
	}
	public String getInstrument() {
		return instrument;
	}
	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}
	public TableMetaData getRawFilesMetaData() {
		return rawFilesMetaData;
	}
	public void setRawFilesMetaData(TableMetaData rawFilesMetaData) {
		this.rawFilesMetaData = rawFilesMetaData;
	}
	public String getRecipe() {
		return recipe;
	}
	public void setRecipe(String recipe) {
		this.recipe = recipe;
	}
	public SelectAssociateState[] getSelects() {
		// Returns a new array on each call, so reordering it leaves the list unchanged, though the
		// elements are shared.
		return selects.toArray(new SelectAssociateState[selects.size()]);
	}
	public void setSelects(Vector<SelectAssociateState> selects) {
		// Stores the given Vector itself, so later changes the caller makes to it show up here.
		this.selects = selects;
	}

}
