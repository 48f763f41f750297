package org.renvivel.oca.fits;

import java.math.BigDecimal;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class compares two OCAFile instances using a single long or double header card in the
 * FITS or keyword-based file.
 *
 */
public class OCAFileKeywordComparator implements Comparator<OCAFile> {
	
	private String keyword;
	private static final Logger LOGGER = LoggerFactory.getLogger(OCAFileKeywordComparator.class);

	/**
	 * The constructor requires the keyword.
	 * @param keyword The keyword.
	 */
	public OCAFileKeywordComparator(String keyword) {
		this.keyword = keyword;
		
	}

	/**
	 * This function compares two OCAFile instances
	 * and returns 0 if they are equal, -1, if
	 * the value associated to <code>keyword</code> of <code>file1</code>
	 * is less than the value of the same keyword of <code>file2</code>,
	 * or 1 otherwise (i.e. greater than).
	 * Values that cannot be read are treated as zero.
	 */
	@Override
	public int compare(OCAFile file1, OCAFile file2) {
		
		// Returning 0 for null makes a null equal to everything, which breaks transitivity in
		// sorting.
		if ((file1==null) || (file2==null)) return 0;  // not comparable
		
		BigDecimal val1 = BigDecimal.ZERO;
		BigDecimal val2 = BigDecimal.ZERO;

		try {
			// Each value is read on its own, so a file missing the keyword sorts as zero on
			// either side.
			val1 = new BigDecimal(file1.getKeywordValue(keyword));
		} 
		catch (NumberFormatException | KeywordNotFoundException | UndefinedValueException e) {
			LOGGER.error(
					"Failed to get BigDecimal value of keyword " 
							+ keyword + " for OCAFiles " 
							+ file1.getFilenameInSafeMode() + " " + file2.getFilenameInSafeMode() 
							+ ": " + e);
		}
		try {
			val2 = new BigDecimal(file2.getKeywordValue(keyword));
		} 
		catch (NumberFormatException | KeywordNotFoundException | UndefinedValueException e) {
			LOGGER.error(
					"Failed to get BigDecimal value of keyword " 
							+ keyword + " for OCAFiles " 
							+ file1.getFilenameInSafeMode() + " " + file2.getFilenameInSafeMode() 
							+ ": " + e);
		}
		
		// BigDecimal.compareTo ignores scale, so "1.0" and "1" compare equal.
		return val1.compareTo(val2);
	}

}
