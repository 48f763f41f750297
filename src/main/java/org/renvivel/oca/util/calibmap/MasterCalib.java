/*
 * Builds display strings for one master calibration reference of a calibration rule.
 * mapToMasterCalib fills them from a map of rule values: the multiple and MASSOC markers, the
 * match rule and its translated form, the min/max return pair, and a time validity code with its
 * title. The steps run in a fixed order because translateMatchRule reads the match rule set just
 * before it. The index is stored as text and converted on each get and set, and staticCalib is
 * transient, so Java serialization skips it.
 */
package org.renvivel.oca.util.calibmap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MasterCalib {

    private static final String VALIDITY_FRAME_SEP = "/";
    private static final String CALIB_PLAN_VALIDITY = "calib_plan validity: ";
    private static final String EXTENDED_VALIDITY = "extended validity: ";

    private String productName;
    private String productRemark;
    private String minMaxRet;
    private String matchRule;
    private String translatedMatchRule;
    private String massoc;
    private String multiple;
    private String timeValidity;
    private String timeValidityTitle;
    /**
     * Stored as a String, so getIndex must only be called once an index is set, because
     * Integer.parseInt(null) throws NumberFormatException.
     */
    private String index;

    // whether the reference is a static calibration
    private transient boolean staticCalib = false;

    public MasterCalib() {
        // default c'tor
    }

    public MasterCalib(String productName, int index) {
        this.productName = productName;
        this.index = Integer.toString(index);
    }

    public MasterCalib(String productName, int index, boolean staticCalib) {
        this(productName, index);
        this.staticCalib = staticCalib;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getMinMaxRet() {
        return minMaxRet;
    }

    public void setMinMaxRet(String minMaxRet) {
        this.minMaxRet = minMaxRet;
    }

    public String getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(String matchRule) {
        this.matchRule = matchRule;
    }

    public String getMassoc() {
        return massoc;
    }

    public void setMassoc(String massoc) {
        this.massoc = massoc;
    }

    public String getMultiple() {
        return multiple;
    }

    public void setMultiple(String multiple) {
        this.multiple = multiple;
    }

    public String getTimeValidity() {
        return timeValidity;
    }

    public void setTimeValidity(String timeValidity) {
        this.timeValidity = timeValidity;
    }

    public String getTimeValidityTitle() {
        return timeValidityTitle;
    }

    public void setTimeValidityTitle(String timeValidityTitle) {
        this.timeValidityTitle = timeValidityTitle;
    }

    public int getIndex() {
        return Integer.parseInt(index);
    }

    public void setIndex(int index) {
        this.index = Integer.toString(index);
    }

    /**
     * Maps the rule values of the calibration plan to master calib properties
     *
     * @param productProps - the map of calibration rule values
     * @param rawType      - the value of RAW.TYPE calibration rule clause
     * @param doClass      - the value of RAW.DO.CATG calibration rule clause
     * @param hasStaticRef - whether the master calibration has static calibration
     * @return MasterCalib - the master calibration
     */
    public static MasterCalib mapToMasterCalib(Map<String, Object> productProps, String rawType, String doClass, boolean hasStaticRef) {
        MasterCalib mc = new MasterCalib();

        // The "M " marker needs both a comma in doClass and MASSOC; for example doClass "A,B" with
        // _MASSOC false gives an empty string.
        boolean multiple = doClass != null && doClass.contains(",");
        // _MASSOC must be present as a Boolean, because unboxing a missing value throws
        // NullPointerException.
        boolean massoc = (Boolean) productProps.get("_MASSOC");
        mc.multiple = multiple && massoc ? "M " : "";
        mc.massoc = massoc ? " MASSOC" : "";
        // A missing ruleDef would print as "match rule: null", but getTimeMatch later needs
        // ruleDef to be a present String anyway.
        mc.matchRule = ("match rule: " + productProps.get("ruleDef")).trim();
        // Must follow the matchRule assignment, since the translation reads mc.matchRule.
        translateMatchRule(mc, rawType);
        // Missing values print as "null"; for example minRet 1 and maxRet -1 give "1,-1".
        mc.minMaxRet = productProps.get("minRet") + "," + productProps.get("maxRet");
        generateTimeValidity(productProps, mc, hasStaticRef);

        return mc;
    }

    private static void translateMatchRule(MasterCalib mc, String rawType) {
        // Only the first PRO.CATG==word that is followed by whitespace or ends the rule is
        // replaced.
        Matcher m = Pattern.compile("PRO.CATG==\\w+(?=\\s|$)").matcher(mc.matchRule);
        // Example: "match rule: PRO.CATG==BIAS x" with rawType DARK becomes "translated match
        // rule: RAW.TYPE==DARK x". "PRO.CATG==BIAS)" is left as it is, because ")" is neither
        // whitespace nor the end of the rule.
        mc.translatedMatchRule = "translated " + m.replaceFirst("RAW.TYPE==" + rawType);
    }

    private static void generateTimeValidity(Map<String, Object> productProps, MasterCalib mc, boolean hasStaticRef) {
        String tryBetweenFrom = (String) productProps.get("tryBetweenFrom");
        String tryBetweenTo = (String) productProps.get("tryBetweenTo");
        String betweenFrom = (String) productProps.get("betweenFrom");
        String betweenTo = (String) productProps.get("betweenTo");

        // Any rule text containing MJD-OBS counts as a time match, and it is only used when
        // neither window is given.
        boolean anyTimeMatch = getTimeMatch(productProps);

        // Only the From keys pick the branch, and the To values are just appended. For example,
        // try window "-1" to "1" with no between window gives "[-1/1]".
        if (tryBetweenFrom != null && betweenFrom != null) {
            mc.timeValidity = "||" + tryBetweenFrom + VALIDITY_FRAME_SEP + tryBetweenTo;
            mc.timeValidityTitle = EXTENDED_VALIDITY
                    + betweenFrom + VALIDITY_FRAME_SEP + betweenTo
                    + "; " + CALIB_PLAN_VALIDITY + tryBetweenFrom
                    + VALIDITY_FRAME_SEP + tryBetweenTo;

        } else if (tryBetweenFrom != null && betweenFrom == null) {
            mc.timeValidity = "[" + tryBetweenFrom + VALIDITY_FRAME_SEP + tryBetweenTo + "]";
            mc.timeValidityTitle = CALIB_PLAN_VALIDITY
                    + tryBetweenFrom + VALIDITY_FRAME_SEP + tryBetweenTo;

        } else if (tryBetweenFrom == null && betweenFrom != null) {
            mc.timeValidity = "(" + betweenFrom + VALIDITY_FRAME_SEP + betweenTo + ")";
            mc.timeValidityTitle = EXTENDED_VALIDITY
                    + betweenFrom + VALIDITY_FRAME_SEP + betweenTo;

        } else if (anyTimeMatch) {
            mc.timeValidity = "<";
            mc.timeValidityTitle = "PREVIOUS time match rule ok";

        } else if (tryBetweenFrom == null && betweenFrom == null && hasStaticRef) {
            mc.timeValidity = "GT";
            mc.timeValidityTitle = "no time match rule for this gencalib defined";

        } else {
            mc.timeValidity = "T";
            mc.timeValidityTitle = "no time match rule for this calib defined";
        }
    }

    private static boolean getTimeMatch(Map<String, Object> productProps) {
        String timeMatch = (String) productProps.get("ruleDef");
        return timeMatch.contains("MJD-OBS");
    }

    public boolean isStaticCalib() {
        return staticCalib;
    }

    public void setStaticCalib(boolean staticCalib) {
        this.staticCalib = staticCalib;
    }

    /**
     * productRemark, translatedMatchRule and staticCalib are not checked, so setting only those
     * still counts as empty.
     */
    public boolean isEmpty() {
        return productName == null && minMaxRet == null && matchRule == null &&
                massoc == null && multiple == null && timeValidity == null &&
                timeValidityTitle == null && index == null;
    }

    /**
     * mapToMasterCalib always sets both fields, so its results return true. An object made by the
     * two-argument constructor returns false.
     */
    public boolean containsReference() {
        return minMaxRet != null || timeValidity != null;
    }

    /**
     * True for objects made with a non-null name by either indexed constructor, since those always
     * set the index.
     */
    public boolean isProduct() {
        return productName != null && index != null;
    }

    public String getProductRemark() {
        return productRemark;
    }

    public void setProductRemark(String productRemark) {
        this.productRemark = productRemark;
    }

    public String getTranslatedMatchRule() {
        return translatedMatchRule;
    }

    public void setTranslatedMatchRule(String translatedMatchRule) {
        this.translatedMatchRule = translatedMatchRule;
    }
}
