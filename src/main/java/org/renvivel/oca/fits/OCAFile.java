/*
 * Holds one file's header keywords and a separate set of meta keywords, each as a Hashtable from
 * name to value, and reads them back as strings. Values enter through setCard and setMetaCard,
 * which reject nulls and values whose FITS type TypedHeaderCard cannot determine. The typed
 * getters all go through getKeywordValue, which looks in the header cards first and the meta cards
 * second, and turns absent or undefined values into checked exceptions. The data product id and
 * the AB name are derived from FILENAME and PIPEFILE. Static helpers convert between lists of
 * OCAFile and lists of merged card tables, and instances order themselves by MJD-OBS.
 */
package org.renvivel.oca.fits;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.renvivel.oca.util.MatchType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCAFile implements Comparable<OCAFile> {
    /**
     * Header keywords; getCards returns this same table, so changes made by callers show up here.
     */
    private Hashtable<String, Object> cards;

    /**
     * Meta keywords; getKeywordValue consults them only when the header cards lack the key.
     */
    private Hashtable<String, Object> metaCards;

    /**
     * The deprecated constants below are the keyword names that the getters pass to
     * getKeywordValue.
     */
    @Deprecated
    public static final String INSTRUME = "INSTRUME";

    @Deprecated
    public static final Object OBS_ID = "OBS.ID";

    @Deprecated
    public static final Object OBS_PROG_ID = "OBS.PROG.ID";

    @Deprecated
    public static final String DPR_CATG = "DPR.CATG";

    @Deprecated
    public static final String PRO_CATG = "PRO.CATG";

    @Deprecated
    public static final String MJD_OBS = "MJD-OBS";

    @Deprecated
    public static final String TPL_START = "TPL.START";

    @Deprecated
    public static final String TPL_NEXP = "TPL.NEXP";

    @Deprecated
    public static final String TPL_EXPNO = "TPL.EXPNO";

    @Deprecated
    public static final String EXPTIME = "EXPTIME";

    @Deprecated
    public static final String PIPEFILE = "PIPEFILE";

    @Deprecated
    public static final String DO_CATG = "DO.CATG";

    @Deprecated
    public static final String LF_DO_CATG = "LF.DO.CATG";

    @Deprecated
    public static final String DO_MAX_TEMPLATE_EXPOSURES = "DO.MAX.TEMPLATE.EXPOSURES";

    @Deprecated
    public static final String DO_TEMPLATE_PREFIX = "DO.TEMPLATE.";

    @Deprecated
    public static final String DO_TEMPLATE_VAR_INFIX = ".VAR.";

    @Deprecated
    public static final String DO_TEMPLATE_LOG_SUFFIX = ".LOG";

    @Deprecated
    public static final String DO_TEMPLATES = "DO.TEMPLATES";

    @Deprecated
    public static final String SIG_FRAME = "SIG.FRAME";

    @Deprecated
    public static final String SIG_TEMPLATE = "SIG.TEMPLATE";

    @Deprecated
    public static final String SIG_TEMPLATE_NAME = "SIG.TEMPLATE.NAME";

    @Deprecated
    public static final String SIG_DAYTIME = "SIG.DAYTIME";

    @Deprecated
    public static final String DO_CLASS = "DO.CLASS";

    @Deprecated
    public static final String RAW_TYPE = "RAW.TYPE";

    @Deprecated
    public static final String CATG = "CATG";

    @Deprecated
    public static final String MJD_OBS_MOD = "MJD-OBS.MOD";

    @Deprecated
    public static final String FILENAME = "FILENAME";

    @Deprecated
    public static final String LINKNAME = "LINKNAME";

    @Deprecated
    public static final String OLAS_ID = "OLAS-ID";

    @Deprecated
    public static final String DP_ID = "DP.ID";

    @Deprecated
    public static final String PRO_EXT = "PRO.EXT";

    @Deprecated
    public static final String PACK_DIR = "PACK.DIR";

    @Deprecated
    public static final String AB_NAME = "AB.NAME";

    @Deprecated
    public static final String ALIAS = "ALIAS";

    @Deprecated
    public static final String VIRTUAL = "VIRTUAL";

    @Deprecated
    public static final String UNDEFINED = "UNDEFINED";

    @Deprecated
    public static final String DATE = "DATE";

    /**
     * Cached result of getDpId, or a value given through setDpId; null means it has not been
     * derived yet.
     */
    private String dpId;

    /**
     * Set to MatchType.NONE by every constructor, including the copy constructor.
     */
    private MatchType matchType;

    private static final Logger LOGGER = LoggerFactory.getLogger(OCAFile.class);

    public OCAFile() {
        cards = new Hashtable<>();
        metaCards = new Hashtable<>();
        matchType = MatchType.NONE;
    }

    public OCAFile(Hashtable<String, Object> keys) {
        if (keys == null) {
            throw new IllegalArgumentException("null keywords");
        }
        // The given table is used as is, not copied, so later changes through either reference are
        // shared, and its entries skip setCard's type checks.
        cards = keys;
        metaCards = new Hashtable<>();
        matchType = MatchType.NONE;
    }

    public OCAFile(OCAFile aFile) {
        // Copies both tables shallowly so the new instance can add or remove keywords on its own;
        // dpId and matchType are not carried over.
        cards = new Hashtable<>(aFile.getCards());
        metaCards = new Hashtable<>(aFile.getMetaCards());
        matchType = MatchType.NONE;
    }

    public Hashtable<String, Object> getCards() {
        return cards;
    }

    public void setCard(String key, Object val) {
        LOGGER.trace("OCAFile::setCard()");
        // Hashtable cannot hold null keys or values, so both are rejected up front with a message
        // naming the key.
        if (key == null || val == null) {
            String message = "OCAFile::setCard() - key [" + key + "] and val" + ((val == null) ? " [null]" : "")
                    + " must not be null.";
            LOGGER.error(message);
            throw new NullPointerException(message);
        }
        // Only values whose Java type TypedHeaderCard maps to a known FITS type are accepted.
        if (TypedHeaderCard.findFITSType(val) == TypedHeaderCard.UNKNOWN) {
            String message = "OCAFile::setCard() - could not set keyword [" + key
                    + "] to a value of unknown type [" + TypedHeaderCard.findFITSTypeString(val) + "].";
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        cards.put(key, val);
    }

    public Hashtable<String, Object> getMetaCards() {
        return metaCards;
    }

    public void setMetaCard(String metaKey, Object metaVal) {
        LOGGER.trace("OCAFile::setMetaCard()");
        if (metaKey == null || metaVal == null) {
            String message = "OCAFile::setMetaCard() - metaKey [" + metaKey + "] and metaVal"
                    + (metaVal == null ? " [null]" : "") + " must not be null.";
            LOGGER.error(message);
            throw new NullPointerException(message);
        }

        if (TypedHeaderCard.findFITSType(metaVal) == TypedHeaderCard.UNKNOWN) {
            String message = "OCAFile::setMetaCard() - could not set metakeyword [" + metaKey
                    + "] to a value of unknown type [" + TypedHeaderCard.findFITSTypeString(metaVal) + "].";
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }
        LOGGER.trace("OCAFile::setMetaCard() - setting metakeyword [" + metaKey + "] to a value of type ["
                + TypedHeaderCard.findFITSTypeString(metaVal) + "].");
        metaCards.put(metaKey, metaVal);
    }

    public void addMetaCard(String metaKey, String metaVal) {
        LOGGER.trace("OCAFile::addMetaCard(String, String)");
        // The overloads narrow the accepted types at compile time; setMetaCard's checks still run.
        setMetaCard(metaKey, metaVal);
    }

    public void addMetaCard(String metaKey, BigInteger metaVal) {
        LOGGER.trace("OCAFile::addMetaCard(String, BigInteger)");
        setMetaCard(metaKey, metaVal);
    }

    public String getFilename()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(FILENAME);
    }

    public String getFilenameInSafeMode() {
        // Reads FILENAME from the header cards only, never the meta cards, and throws none of the
        // keyword exceptions, which suits it to log messages.
        String filename = (String) cards.get(FILENAME);
        if (filename == null || "".equals(filename)) {
            filename = "NO NAME";
        }
        return filename;
    }

    public String getLinkname()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(LINKNAME);
    }

    public String getAlias()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(ALIAS);
    }

    public String getDprCatg()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(DPR_CATG);
    }

    public String getProCatg()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(PRO_CATG);
    }

    public String getDoClass()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(DO_CLASS);
    }

    public String getDoCatg()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(DO_CATG);
    }

    public String getLastFrameDoCatg()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(LF_DO_CATG);
    }

    public String getTplNexp()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(TPL_NEXP);
    }

    public String getTplExpno()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(TPL_EXPNO);
    }

    public String getRawType()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(RAW_TYPE);
    }

    public String getCatg()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(CATG);
    }

    public BigDecimal getMjdObs()
            throws KeywordNotFoundException, UndefinedValueException {
        // The keyword's string form is parsed as a decimal, so a non-numeric value throws
        // NumberFormatException.
        return new BigDecimal(getKeywordValue(MJD_OBS));
    }

    public String getInstrument()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(INSTRUME);
    }

    public String getPipefile()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(PIPEFILE);
    }

    public String getProductExtension()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(PRO_EXT);
    }

    public String getPackDir()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(PACK_DIR);
    }

    public String getDate()
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(DATE);
    }

    public BigDecimal getMjdMidexp() throws KeywordNotFoundException, UndefinedValueException {
        return new BigDecimal(getKeywordValue("MJD-OBS.MIDEXP"));
    }

    public BigInteger getNight() throws KeywordNotFoundException, UndefinedValueException {
        // NIGHT must be an integer string; a value with a decimal point makes BigInteger throw
        // NumberFormatException.
        return new BigInteger(getKeywordValue("NIGHT"));
    }

    public String getABName()
            throws KeywordNotFoundException, UndefinedValueException {
        String abName = null;
        // Virtual files carry their AB name in AB.NAME; the others derive it from PIPEFILE.
        if (isVirtual()) {
            abName = getKeywordValue(AB_NAME);
        } else {
            abName = getKeywordValue(PIPEFILE);
            //check for a leading "r."
            int ix = 0;
            // Only a prefix at index 0 is removed; an r. elsewhere in the name stays.
            if (abName.indexOf("r.") == 0) {
                abName = abName.substring(2);
            }
            // This changes the pipefile extension to ".ab" for the AB File
            ix = abName.indexOf("_0");
            // Example: PIPEFILE r.ABC_0001.fits loses its prefix to give ABC_0001.fits, then _0 at
            // index 3 cuts it to ABC, giving ABC.ab. An _0 at index 0 or 1, or none at all, leaves
            // the name unchanged.
            if (ix > 1) {
                abName = abName.substring(0, ix) + ".ab";
            }
        }
        return abName;
    }

    public boolean isVirtual() {
        boolean virtual;
        try {
            // Boolean parsing yields true only for the text true in any letter case; any other
            // text, and a missing or undefined VIRTUAL, means not virtual.
            virtual = new Boolean(getKeywordValue(VIRTUAL)).booleanValue();
        } catch (KeywordNotFoundException | UndefinedValueException e) {
            virtual = false;
        }
        return virtual;
    }

    private String getKeywordValue(String kw, boolean forSQL)
            throws KeywordNotFoundException, UndefinedValueException {
        // Header cards take precedence: a meta card with the same key is seen only when the header
        // has none.
        Object val = cards.get(kw);
        if (val == null) {
            val = metaCards.get(kw);
        }

        if (val == null) {
            String msg = "Requested keyword " + kw + " is not available in file " + cards.get(FILENAME);
            LOGGER.info(msg);
            throw new KeywordNotFoundException(msg);
        }

        // A value of undetermined type is reported as not found rather than undefined, so callers
        // catching only UndefinedValueException treat it like an absent keyword.
        if (val instanceof UntypedFITSValue) {
            String msg = "Requested keyword " + kw + " has undefined type in file " + cards.get(FILENAME);
            LOGGER.error(msg);
            throw new KeywordNotFoundException(msg);
        }

        if (val instanceof UndefinedFITSValue) {
            String msg = "Requested keyword " + kw + " has undefined value in file " + cards.get(FILENAME);
            LOGGER.info(msg);
            throw new UndefinedValueException(msg);
        }

        String retVal;

        // Only String values are quoted; numbers and other types come back bare. Example: O'Hara
        // becomes 'O''Hara' for SQL, while 42 stays 42.
        if (val instanceof String && forSQL) {
            // single quotes inside the literal are doubled so the value stays one SQL string
            retVal = "'" + val.toString().replace("'", "''") + "'";
        } else {
            retVal = val.toString();
        }

        return retVal;
    }

    public String getKeywordValue(String kw)
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(kw, false);
    }

    public String getKeywordValueForSQL(String kw)
            throws KeywordNotFoundException, UndefinedValueException {
        return getKeywordValue(kw, true);
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getDpId() throws KeywordNotFoundException, UndefinedValueException {
        // Derived once from FILENAME's base name without its last extension, then cached. Example:
        // /data/XY.123.fits gives XY.123; a name with no dot, or whose only dot is its first
        // character, gives UNDEFINED.
        if (dpId == null) {
            // A missing or undefined FILENAME propagates the keyword exception and leaves dpId
            // unset, so the next call tries again.
            File f = new File(this.getFilename());
            String basename = f.getName();
            int indexOfLastDot = basename.lastIndexOf('.');
            if (indexOfLastDot > 0) {
                dpId = basename.substring(0, indexOfLastDot);
            } else {
                dpId = UNDEFINED;
            }
        }
        return dpId;
    }

    public static String getCanonicalPath(String fullPath) {
        String rc = null;
        try {
            File file = new File(fullPath);
            // Resolves relative parts and symbolic links; any IOException yields null instead of
            // an exception.
            rc = file.getCanonicalPath();
        } catch (IOException e) {
            rc = null;
        }

        return rc;
    }

    @Override
    public int compareTo(OCAFile o) {
        try {
            // Orders by numeric MJD-OBS; a missing or undefined value on either side becomes an
            // unchecked RuntimeException carrying only the message, which aborts a sort at the
            // first such file.
            return this.getMjdObs().compareTo(o.getMjdObs());
        } catch (KeywordNotFoundException | UndefinedValueException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static List<Hashtable<String, Object>> getOCAFilesAsCards(
            List<OCAFile> files,
            Collection<String> metakeywordsCorpus) {
        List<Hashtable<String, Object>> allCardsOfAllFiles = new ArrayList<Hashtable<String, Object>>();

        for (OCAFile file : files) {
            // Builds a fresh table per file with header cards first and meta cards second, so here
            // a meta card overrides a header card of the same key, the reverse of
            // getKeywordValue's precedence.
            Hashtable<String, Object> allCards = new Hashtable<String, Object>();
            allCards.putAll(file.getCards());
            allCards.putAll(file.getMetaCards());
            // Added before the enrichment below, which still shows because the list holds the same
            // table.
            allCardsOfAllFiles.add(allCards);

            // enrichment: missing metakeywords are added as undefined values
            for (String metaKeyword : metakeywordsCorpus) {
                if (!allCards.containsKey(metaKeyword)) {
                    // After this loop every table contains every corpus keyword, so all the
                    // results share at least that key set.
                    allCards.put(metaKeyword, new UndefinedFITSValue());
                }
            }
        }
        return allCardsOfAllFiles;
    }

    public static List<OCAFile> getCardsAsOCAFiles(List<Hashtable<String, Object>> cardsList) {
        List<OCAFile> ocaFiles = new ArrayList<OCAFile>();
        for (Hashtable<String, Object> cards : cardsList) {
            // Each table becomes the new file's header cards directly; meta cards start empty, and
            // a null table throws IllegalArgumentException.
            ocaFiles.add(new OCAFile(cards));
        }
        return ocaFiles;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }
}
