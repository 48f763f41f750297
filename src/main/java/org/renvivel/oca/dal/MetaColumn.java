package org.renvivel.oca.dal;

/**
 * A column of a user defined table as stored in the database table <code>meta_columns</code>.
 *
 */
public class MetaColumn {

    private String name;
    private String type;
    /**
     * Stays 0 when never set.
     */
    private int length;
    private String keyword;

    @Override
    public String toString() {
        // Gives e.g. "[ColumnName=a; Type=b; Length=0; Keyword=c]", with "null" for each unset
        // string.
        return "[ColumnName="
                + name
                + "; Type="
                + type
                + "; Length="
                + length
                + "; Keyword="
                + keyword
                + "]";
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @return the keyword
     */
    public String getKeyword() {
        return keyword;
    }

    /**
     * @param keyword the keyword to set
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
