/*
 * Mutable holder for one calibration rule's values and its list of MasterCalib references. Default
 * values are recipe "none", grouping "single" and an empty comment. The three check fields can be
 * written only once: the first non-null value is kept. Instances sort by index.
 */
package org.renvivel.oca.util.calibmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Contains the calibration rules values
 */
public class RuleValues implements Comparable<RuleValues> {

    private String rawType;
    private String doClass;
    private String catg;
    private String recipe = "none";
    private String groupingRule = "single";
    private String multiple;
    private int index;
    private List<MasterCalib> masterCalibs = new ArrayList<>();
    private String comment = "";
    /**
     * Transient, so Java serialization skips it, while the copy constructor still copies it.
     */
    private transient String actionName;
    private String ifRuleDef;
    private String groupBy;
    private String productsCheck;
    private String mcalibsCheck;
    private String rawTypeCheck;

    public RuleValues() {
    }

    /**
     * The list is copied but its MasterCalib elements are shared. Adding to one copy's list does
     * not affect the other, but changing a shared MasterCalib shows in both.
     */
    public RuleValues(RuleValues rule) {
        this.rawType = rule.rawType;
        this.doClass = rule.doClass;
        this.catg = rule.catg;
        this.recipe = rule.recipe;
        this.groupingRule = rule.groupingRule;
        this.groupBy = rule.groupBy;
        this.multiple = rule.multiple;
        this.index = rule.index;
        this.masterCalibs = new ArrayList<>(rule.masterCalibs);
        this.comment = rule.comment;
        this.actionName = rule.actionName;
        this.ifRuleDef = rule.ifRuleDef;
        this.productsCheck = rule.productsCheck;
        this.mcalibsCheck = rule.mcalibsCheck;
        this.rawTypeCheck = rule.rawTypeCheck;
    }

    public String getRawType() {
        return rawType;
    }

    public void setRawType(String rawType) {
        this.rawType = rawType;
    }

    public String getDoClass() {
        return doClass;
    }

    public void setDoClass(String doClass) {
        this.doClass = doClass;
    }

    public String getCatg() {
        return catg;
    }

    public void setCatg(String catg) {
        this.catg = catg;
    }

    public String getGroupingRule() {
        return groupingRule;
    }

    public void setGroupingRule(String groupingRule) {
        this.groupingRule = groupingRule;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<MasterCalib> getMasterCalibs() {
        return masterCalibs;
    }

    /**
     * Stores the given list itself, so later addMasterCalib calls append to the caller's list.
     */
    public void setMasterCalibs(List<MasterCalib> masterCalibs) {
        this.masterCalibs = masterCalibs;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getProductsCheck() {
        return productsCheck;
    }

    public void setProductsCheck(String productsCheck) {
        // A null argument leaves the field null, so a later call can still set it; once a value is
        // set, further calls are ignored.
        if (this.productsCheck == null) {
            this.productsCheck = productsCheck;
        }
    }

    public String getMcalibsCheck() {
        return mcalibsCheck;
    }

    public void setMcalibsCheck(String mcalibsCheck) {
        if (this.mcalibsCheck == null) {
            this.mcalibsCheck = mcalibsCheck;
        }
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getIfRuleDef() {
        return ifRuleDef;
    }

    public void setIfRuleDef(String ruleDef) {
        this.ifRuleDef = ruleDef;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * Returns a live view from prevSize to the end of the list. For example, with three calibs and
     * prevSize 1, it holds the entries at positions 1 and 2. prevSize must be between 0 and size,
     * or subList throws IndexOutOfBoundsException.
     */
    public Collection<MasterCalib> getMasterCalibsWithProductName(int prevSize) {
        return masterCalibs.subList(prevSize, masterCalibs.size());
    }

    public void addMasterCalib(MasterCalib masterCalib) {
        this.masterCalibs.add(masterCalib);
    }

    public String getRecipe() {
        return recipe;
    }

    public void setRecipe(String recipe) {
        this.recipe = recipe;
    }

    public String getRawTypeCheck() {
        return rawTypeCheck;
    }

    public void setRawTypeCheck(String rawTypeCheck) {
        if (this.rawTypeCheck == null) {
            this.rawTypeCheck = rawTypeCheck;
        }
    }

    @Override
    public int compareTo(RuleValues rule) {
        // Compares by index only, so two rules with the same index compare as 0. Comparing instead
        // of subtracting avoids int overflow; for example, index 2 against 5 gives -1.
        return this.index > rule.index ? 1 : this.index < rule.index ? -1 : 0;
    }

    public String getMultiple() {
        return multiple;
    }

    public void setMultiple(String multiple) {
        this.multiple = multiple;
    }
}
