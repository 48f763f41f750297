/*
 * Writes one association block per visit call as a tab-separated text file in the configured
 * directory, one file per call. Header fields come from JVM system properties, the block itself
 * and its exemplar file; most keyword lookups fall back to NONE or UNDEFINED instead of failing.
 * Raw and calibration files are first sorted into string buffers, because each file feeds several
 * sections; the buffers are then flushed in a fixed section order, ending with the recipe buffer
 * and SOF sections. File names come from a static per-name counter shared by every instance in the
 * JVM. On an IOException the partly written file is closed and deleted, and the error is rethrown
 * wrapped.
 */
package org.renvivel.oca.backend;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedValueException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ABVisitor that writes an association block to a tab-separated text file.
 *
 */
public class ABFileWriter implements ABVisitor {

	/**
	 * Local logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ABFileWriter.class);

	/* Root dir where to store generated AB files */
	private String dir;

	
	/* Used to handle number of ABs with the same name */
	private static Map<String, Integer> currentAbIndex = new HashMap<String, Integer>();  

	/* Tab separater */
	static final String SEPARATOR = "\t";

	/**
	 * Platform line separator, so files written on Windows end lines with CRLF.
	 */
	static final String EOL = System.getProperty("line.separator");

	/* Placeholders for variables */
	static final String UNDEFINED = "UNDEFINED";
	/**
	 * Written in place of a section's lines when that section has no entries, and for fields this
	 * writer never fills.
	 */
	static final String NONE = "NONE";

	/* Prefixes of the lines */
	static final String RB_CONTENT = "RB_CONTENT";
	/**
	 * SOF_CONTENT lines are written in the SOF section; RB_CONTENT lines are written in the recipe
	 * buffer section.
	 */
	static final String SOF_CONTENT = "SOF_CONTENT";
	static final String RAWFILE = "RAWFILE";
	static final String RASSOC = "RASSOC";
	static final String MASSOC = "MASSOC";
	static final String MCALIB = "MCALIB";

	/**
	 * Marks in MCALIB and MASSOC lines whether the calibration file is virtual.
	 */
	static final String REAL = "REAL";
	static final String VIRTUAL = "VIRTUAL";

	/**
	 * Only null is rejected; a missing directory shows up later as an IOException from the
	 * FileWriter in visit.
	 */
	public ABFileWriter(String dir) {
		if (dir == null) {
			throw new IllegalArgumentException("null AB dir");
		}
		this.dir = dir;
	}
	
	/**
	 * An ABVisitorException thrown by createUniqueFile passes straight out of this method, before
	 * any file is opened, so there is nothing to delete in that case.
	 */
	@Override
	public void visit(AssociationBlock ab) throws ABVisitorException {
		File abFile = null;
		FileWriter out = null;
		try {

			OCAFile abExemplar = ab.getExemplar();
			String abEvent = ab.getGroupEvent();
			// A block with no group event is labelled SINGLE in AB_EVENT.
			if (abEvent == null) {
				abEvent = "SINGLE";
			}

			String abRootName = ab.getABName();
			
			/* On Windows, we replace the ':' in the file name by '_' */
			String osname = System.getProperty("os.name");
			if (osname.indexOf("Windows") >= 0) {
				abRootName = abRootName.replace(':', '_');
			}
			
			// Create a unique filename for the data file
			abFile = createUniqueFile(abRootName);
			// On an IOException after this point the catch below closes the writer and removes
			// the partly written file.
			out = new FileWriter(abFile);

			// Write the header
			String instrume = "UNDEFINED";
			// Only KeywordNotFoundException is caught here, unlike the exemplar lookups below,
			// which also catch UndefinedValueException.
			try {
				instrume = ab.getInstrument();
			} catch (KeywordNotFoundException e) {
				LOGGER.trace(e.getMessage());
			}
						
			// Get some meta-data
			String dfoDate = System.getProperty("DFO_DATE");

			// An unset DFO_DATE gives NONE here but an empty date segment in PROD_PATH further
			// down.
			String abDate = (dfoDate == null) ? "NONE" : dfoDate;

			String configVersion = System.getProperty("CONFIG_VERSION");
			String toolVersion = System.getProperty("VERSION");

			out.write("# general information" + EOL);
			// An unset property is written as the text null, because string concatenation turns a
			// null reference into "null".
			out.write("TOOL_VERSION" + SEPARATOR + toolVersion + EOL);
			out.write("CONFIG_VERSION" + SEPARATOR + configVersion + EOL);
			out.write("INSTRUMENT" + SEPARATOR + instrume + EOL);
			// Keys of fewer than eight characters get two tabs so that their values land in the
			// same 8-wide tab column as longer keys.
			out.write("DATE" + SEPARATOR + SEPARATOR + abDate + EOL);
			out.write(EOL);

			String dprCatg = "NONE";
			String rawType = "NONE";
			String packDir = "NONE";
			
			try {
				dprCatg = abExemplar.getDprCatg();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}

			try {
				rawType = abExemplar.getRawType();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}
			
			try {
				packDir = abExemplar.getPackDir();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}
			
			out.write("DPR_CATG" + SEPARATOR + dprCatg + EOL);
			out.write("RAW_TYPE" + SEPARATOR + rawType + EOL);
			out.write("RECIPE" + SEPARATOR + SEPARATOR + ab.getRecipe() + EOL);
			out.write("DRS_TYPE" + SEPARATOR + System.getProperty("DRS_TYPE") + EOL);
			out.write("PACK_DIR" + SEPARATOR + packDir + EOL);
			out.write(EOL);

			// Uses the name of the file actually created, suffix and extension included, e.g.
			// X_0001.ab, not abRootName.
			out.write("AB_NAME" + SEPARATOR + SEPARATOR + abFile.getName() + EOL);
			out.write("AB_EVENT" + SEPARATOR + abEvent + EOL);
			// isValid true gives COMPLETE, false gives INCOMPLETE.
			out.write("COMPLETENESS" + SEPARATOR + (ab.isValid() ? "" : "IN") + "COMPLETE" + EOL);
			out.write("PROCESS_STATUS" + SEPARATOR + "CREATED" + EOL);
			out.write(EOL);

			String obsProgId = "UNDEFINED";
			try {
				obsProgId = abExemplar.getKeywordValue("OBS.PROG.ID");
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}

			String obsId = "UNDEFINED";
			try {
				obsId = abExemplar.getKeywordValue("OBS.ID");
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}

			out.write("OBS_PROG_ID" + SEPARATOR + obsProgId + EOL);
			out.write("OBS_ID" + SEPARATOR + SEPARATOR + obsId + EOL);
			out.write(EOL);

			// When a lookup fails these defaults are kept and are written as 0.00000000.
			BigDecimal mjdObs = BigDecimal.valueOf(0.0);
			BigDecimal modifiedMjdObs = BigDecimal.valueOf(0.0);

			try {
				mjdObs = abExemplar.getMjdObs();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}

			try {
				modifiedMjdObs = ab.getModifiedMjdObs();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}

			// Rounded half-even to 8 decimals, e.g. 59000.123456785 becomes 59000.12345678 because
			// the kept digit 8 is even.
			out.write("MJD-OBS" + SEPARATOR + SEPARATOR + mjdObs.setScale(8, BigDecimal.ROUND_HALF_EVEN) + EOL);
			out.write("MJD-OBS_MOD" + SEPARATOR + modifiedMjdObs.setScale(8, BigDecimal.ROUND_HALF_EVEN) + EOL);
			out.write(EOL);

			// Write the product root name (= by default AB name prepended by "r.")
			String prodRootName = "r." + abRootName;
			// Built from abRootName without the counter suffix, so repeated blocks with the same
			// root share this product root name.
			out.write("PROD_ROOT_NAME" + SEPARATOR + prodRootName + EOL);
			out.write(EOL);

			// Write the section for RB and log
			out.write("RB_NAME" + SEPARATOR + SEPARATOR + NONE + EOL);
			out.write("LOG_NAME" + SEPARATOR + NONE + EOL);
			out.write(EOL);

			// Write the product path
			String prodDate = (dfoDate == null) ? "" : dfoDate;

			String prodRoot = ab.getProductDir();
			// E.g. product dir /data, raw type BIAS and no DFO_DATE give /data/BIAS/ with a
			// trailing separator; a missing raw type gives a NONE segment.
			String prodPath = prodRoot + File.separator + rawType + File.separator + prodDate;

			out.write("PROD_PATH" + SEPARATOR + prodPath + EOL);
			out.write(EOL);

			// Write the raw match keys
			out.write("# raw match key" + EOL);
			String[] matchKeys = ab.getMatchKeywords();
			// With no match keys a single NONE line is written and the loop below writes nothing;
			// otherwise each key is written as key=value, with UNDEFINED for missing values.
			if (matchKeys.length == 0) {
				out.write("RAW_MATCH_KEY" + SEPARATOR + NONE + EOL);
			}
			for (int i = 0; i < matchKeys.length; i++) {
				String matchKey = matchKeys[i];
				String matchVal = UNDEFINED;
				try {
					matchVal = abExemplar.getKeywordValue(matchKey);
				} catch (KeywordNotFoundException | UndefinedValueException e) {
					LOGGER.trace(e.getMessage());
				}
				out.write("RAW_MATCH_KEY" + SEPARATOR + matchKey + "=" + matchVal + EOL);
			}
			out.write(EOL);

			// Each input contributes lines to several sections written at different places in the
			// file, so lines are collected here and written later in section order.
			StringBuilder rawFileBuffer = new StringBuilder();
			StringBuilder rassocBuffer = new StringBuilder();
			StringBuilder rbRawBuffer = new StringBuilder();
			StringBuilder rbCalibBuffer = new StringBuilder();
			StringBuilder sofBuffer = new StringBuilder();

			// Write the input RAW files
			OCAFile[] rawFiles = ab.getInputFiles();
			// Each raw file adds one line to each of three buffers: SOF as RAW, the RAWFILE list
			// and the recipe buffer raw block.
			for (int i = 0; i < rawFiles.length; i++) {
				
				String rawFilename = getFilename(rawFiles[i], prodRoot);

				String doClass = "UNDEFINED";
				try {
					doClass = rawFiles[i].getDoClass();
				} catch (KeywordNotFoundException | UndefinedValueException e) {
					LOGGER.trace(e.getMessage());
				}
				sofBuffer.append(SOF_CONTENT + SEPARATOR + rawFilename + " " + doClass + " RAW" + EOL);

				rawFileBuffer.append(RAWFILE + SEPARATOR + SEPARATOR + rawFilename + SEPARATOR + doClass + EOL);
				rbRawBuffer.append(RB_CONTENT + SEPARATOR + rawFilename + " " + doClass + EOL);
			}

			// Write calibration files, separating RASSOC and MASSOC files from
			// the MCALIB ones
			OCAFile[] calibFiles = ab.getAssociatedFiles();
			StringBuilder mcalibBuffer = new StringBuilder();
			StringBuilder massocBuffer = new StringBuilder();

			// A sorted set, so WAITFOR lines come out in name order and several files from the
			// same virtual AB produce a single line.
			Set<String> virtualABs = new TreeSet<String>();
			
			for (int i = 0; i < calibFiles.length; i++) {

				String calibFilename = getFilename(calibFiles[i], prodRoot);

				String calibDoClass = "UNDEFINED";
				String calibProCatg = "UNDEFINED";
				String calibABName = "UNDEFINED";
				try {
					calibDoClass = calibFiles[i].getDoClass();
				} catch (KeywordNotFoundException | UndefinedValueException e) {
					LOGGER.trace(e.getMessage());
				}
				try {
					calibProCatg = calibFiles[i].getProCatg();
				} catch (KeywordNotFoundException | UndefinedValueException e) {
					LOGGER.trace(e.getMessage());
				}
				// A virtual file's AB is added to the waitfor set only if getABName succeeds.
				try {
					calibABName = calibFiles[i].getABName();
					if (calibFiles[i].isVirtual()) {
						virtualABs.add(calibABName);
					}
				} catch (KeywordNotFoundException | UndefinedValueException e) {
					LOGGER.trace(e.getMessage());
				}

				BigDecimal deltaT = null;
				try {
					// Difference in days between this block's modified MJD and the calibration's
					// MJD, e.g. 59000.5 minus 58999.25 gives 1.250 once scaled; any failed lookup
					// gives -9999.000.
					deltaT = ab.getModifiedMjdObs().subtract(calibFiles[i].getMjdObs());
				} catch (KeywordNotFoundException | UndefinedValueException e) {
					LOGGER.trace(e.getMessage());
					deltaT = BigDecimal.valueOf(-9999.0);
				}

				String realOrVirtual = (calibFiles[i].isVirtual()) ? VIRTUAL : REAL;

				boolean isMassoc = false;
				boolean isRassoc = false;
				try {
					// The test needs the text at index 1 or later, so an alias that begins with
					// MASSOC gives false.
					isMassoc = (calibFiles[i].getAlias().toUpperCase().indexOf("MASSOC") > 0);
				} catch (KeywordNotFoundException | UndefinedValueException e) {
					LOGGER.trace(e.getMessage());
				}
				try {
					isRassoc = (calibFiles[i].getAlias().toUpperCase().indexOf("RASSOC") > 0);
				} catch (KeywordNotFoundException | UndefinedValueException e) {
					LOGGER.trace(e.getMessage());
				}

				// RASSOC is tested first, so an alias containing both markers is listed only as
				// RASSOC; only files in neither group go into the recipe buffer, the SOF and
				// MCALIB.
				if (isRassoc) {
					rassocBuffer.append(
							RASSOC + SEPARATOR + SEPARATOR + calibFilename + SEPARATOR + calibDoClass + EOL);
				} else if (isMassoc) {
					massocBuffer.append(
							MASSOC + SEPARATOR + SEPARATOR + realOrVirtual + SEPARATOR + calibFilename + SEPARATOR + calibProCatg + SEPARATOR + calibABName + SEPARATOR + deltaT.setScale(3,  BigDecimal.ROUND_HALF_EVEN) + EOL);
				} else {
					rbCalibBuffer.append(RB_CONTENT + SEPARATOR + calibFilename + " " + calibProCatg + EOL);
					sofBuffer.append(SOF_CONTENT + SEPARATOR + calibFilename + " " + calibProCatg + " CALIB" + EOL);
					mcalibBuffer.append(
							MCALIB + SEPARATOR + SEPARATOR + realOrVirtual + SEPARATOR + calibFilename + SEPARATOR + calibProCatg + SEPARATOR + calibABName + SEPARATOR + deltaT.setScale(3,  BigDecimal.ROUND_HALF_EVEN) + EOL);
				}
			}

			// Print all FITS files associated to the AB
			out.write("# input file(s)" + EOL);
			// Every list section below writes one NONE line when its buffer is empty, so no
			// section is ever missing from the file.
			if (rawFileBuffer.length() == 0) {
				out.write(RAWFILE + SEPARATOR + SEPARATOR + NONE + EOL);
			} else {
				out.write(rawFileBuffer.toString());
			}
			out.write(EOL);

			out.write("# associated raw file(s) (only for SCIENCE; taken from same night only!)" + EOL);
			if (rassocBuffer.length() == 0) {
				out.write(RASSOC + SEPARATOR + SEPARATOR + NONE + EOL);
			} else {
				out.write(rassocBuffer.toString());
			}
			out.write(EOL);

			out.write("# product file(s)" + EOL);
			// Products are always written as NONE NONE by this writer.
			out.write("PRODUCTS" + SEPARATOR + NONE + SEPARATOR + NONE + EOL);
			out.write(EOL);

			out.write("# associated mcalib file(s), used for processing" + EOL);
			if (mcalibBuffer.length() == 0) {
				out.write(MCALIB + SEPARATOR + SEPARATOR + NONE + EOL);
			} else {
				out.write(mcalibBuffer.toString());
			}
			out.write(EOL);

			out.write("# associated mcalib file(s), used for packing" + EOL);
			if (massocBuffer.length() == 0) {
				out.write(MASSOC + SEPARATOR + SEPARATOR + NONE + EOL);
			} else {
				out.write(massocBuffer.toString());
			}
			out.write(EOL);

			// Write recipe parameters
			String[] params = ab.getRecipeParams();
			
			out.write("# parameters for processing" + EOL);
			// The same parameters are repeated as RB_CONTENT lines in the recipe buffer section.
			if (params.length == 0) {
				out.write("PARAM" + SEPARATOR + SEPARATOR + NONE + EOL);
			} else {
				for (int i = 0; i < params.length; i++) {
					out.write("PARAM" + SEPARATOR + SEPARATOR + params[i] + EOL);
				}
			}
			out.write(EOL);

			// Write waitfors
			out.write("# defined waitfors (for CONDOR)" + EOL); 
			// Lists the distinct virtual AB names collected from the calibration files.
			if (virtualABs.isEmpty()) {
				out.write("WAITFOR" + SEPARATOR + SEPARATOR + NONE + EOL);
			}
			else {
				Iterator<String> it = virtualABs.iterator();
				while (it.hasNext()) {
					out.write("WAITFOR" + SEPARATOR + SEPARATOR + it.next() + EOL);
				}
			}		
			out.write(EOL);
			
			out.write("# associated QC1 parameters are stored in the following QC1 database table" + EOL); 
			out.write("QC1_DB" + SEPARATOR + SEPARATOR + NONE + EOL);
			out.write(EOL);
			
			out.write("# further associated information" + EOL);
			String packAdd = System.getProperty("PACK_ADD");
			String[] packAddArr = null;
			// Split on single spaces, e.g. "A B" gives FURTHER_A and FURTHER_B; two spaces in a
			// row give an empty token and a bare FURTHER_ key; an unset property gives one FURTHER
			// NONE line.
			if (packAdd != null) {
				packAddArr = packAdd.split(" ");
			}
			if (packAddArr == null) {
				out.write("FURTHER" + SEPARATOR + NONE + EOL);
			}
			else {
				for (int i = 0; i < packAddArr.length; i++) {
					out.write("FURTHER_" + packAddArr[i] + SEPARATOR + NONE + EOL);	
				}
			}
			out.write(EOL);					
		
			String username = System.getProperty("user.name");
			// getLocalHost can throw UnknownHostException, a subclass of IOException, which sends
			// control to the catch below and removes the file.
			String hostname= InetAddress.getLocalHost().getHostName();
			Date now = new Date(Calendar.getInstance().getTimeInMillis());
			// The timestamp uses the default locale's date-time style, so its text depends on the
			// JVM's locale.
			DateFormat format = DateFormat.getDateTimeInstance();
			String nowAsString = format.format(now);
			String createdStatus = "created by '" + toolVersion + "' on " + nowAsString + " by " + username + " on " + hostname;
			
			out.write("# status of AB" + EOL);
			out.write("TEXEC" + SEPARATOR + SEPARATOR + NONE + EOL);
			// For the moment we use instead of NONE the value for creation
			out.write("AB_STATUS" + SEPARATOR + createdStatus + EOL); 
			out.write(EOL);

			// ********** Write Recipe Buffer *****************************************
			out.write("# ========== RB section starts here ==========" + EOL);
			String prodName = prodPath + File.separator + prodRootName;
			// The recipe buffer holds the recipe, instrument and product name, then the raw block
			// and the calibration block in braces, then the parameters, with bare RB_CONTENT lines
			// between them.
			out.write(RB_CONTENT + SEPARATOR + "recipe: " + ab.getRecipe() + EOL);
			out.write(RB_CONTENT + EOL);
			out.write(RB_CONTENT + SEPARATOR + "instrument: " + instrume + EOL);
			out.write(RB_CONTENT + EOL);
			out.write(RB_CONTENT + SEPARATOR + prodName + EOL);
			out.write(RB_CONTENT + EOL);
			out.write(RB_CONTENT + SEPARATOR + "{" + EOL);
			out.write(rbRawBuffer.toString());
			out.write(RB_CONTENT + SEPARATOR + "}" + EOL);
			out.write(RB_CONTENT + EOL);
			out.write(RB_CONTENT + SEPARATOR + "{" + EOL);
			out.write(rbCalibBuffer.toString());
			out.write(RB_CONTENT + SEPARATOR + "}" + EOL);
			out.write(RB_CONTENT + EOL);
			for (int i = 0; i < params.length; i++) {
				out.write(RB_CONTENT + SEPARATOR + params[i] + EOL);
			}
			out.write(RB_CONTENT + EOL);
			out.write(EOL);

			// ********** Write SOF Buffer *******************************************
			out.write("# ========== SOF section starts here ==========" + EOL);
			// Raw entries come before calibration entries because the raw loop filled sofBuffer
			// first.
			out.write(sofBuffer.toString());
			out.write(EOL);
			
			// Close AB file
			out.close();
			
		} catch (IOException e) {
			// out is null only if opening the FileWriter failed, in which case there is nothing to
			// close or delete; a failure in the final close also lands here and removes the file.
			if (out != null) {
				try {
					out.close();
				} catch (IOException closeException) {
					// A failed close is attached to the original exception instead of replacing
					// it.
					e.addSuppressed(closeException);
				}
				abFile.delete();
			}
			throw new ABVisitorException(e);
		}
	}

	/**
	 * The first request for a root gives root.ab and stores 0; later ones give root_0001.ab,
	 * root_0002.ab and so on. The counter lives in a static map shared by all instances and
	 * directories, and files already on disk are not checked.
	 */
	private File createUniqueFile(String abRootName) throws ABVisitorException {

		// Pads the counter to four digits, e.g. 7 becomes 0007.
		DecimalFormat df = new DecimalFormat("0000");

		String abFilename = this.dir + File.separator + abRootName;

		Integer counter = currentAbIndex.get(abRootName);

		if (counter == null) {
			currentAbIndex.put(abRootName, 0);
		} else {
			counter = counter + 1;

			// 10000 would need a fifth digit, so the 10000th repeat of a root is rejected and
			// root_9999.ab is the last name.
			if (counter == 10000) {
				throw new ABVisitorException("Maximum numer of ABs reached for AB root " + abRootName);
			}

			abFilename = abFilename + "_" + df.format(counter);

			currentAbIndex.put(abRootName, counter);
		}

		abFilename = abFilename + ".ab";

		return (new File(abFilename));
	}
	
	/*
	 * Handle the case that the input is virtual
	 */
	private String getFilename(OCAFile file, String productDir) {
		
		// A virtual file gets productDir/rawType/date/pipefile, with UNDEFINED for any part that
		// cannot be read, e.g. /data/BIAS/UNDEFINED/p.fits; a real file gets its own filename, or
		// UNDEFINED if that lookup fails.
		String filename = UNDEFINED;
		
		if (file.isVirtual()) {
			
			String date = UNDEFINED;
			try {
				date = file.getDate();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}

			String rawType = UNDEFINED;
			try {
				rawType = file.getRawType();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}
			
			String pipefile = UNDEFINED;	
			try {
				pipefile = file.getPipefile();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}
			
			filename = productDir + File.separator + rawType + File.separator + date + File.separator + pipefile;
		}
		else {
		
			try {
				filename = file.getFilename();
			} catch (KeywordNotFoundException | UndefinedValueException e) {
				LOGGER.trace(e.getMessage());
			}
		}
		
		return filename;
	}
	
}
