package org.renvivel.oca.dal;

public class MetaTable {

    /**
     * Line separator of the platform.
     */
    static final String EOL = System.getProperty("line.separator");
    private MetaColumn metaColumns[];
    private String name;
    private String instrume;

    @Override
    public String toString() {
        // Both name and instrume may be null and then print as "null".
        String buf = "[TableName="
                + name
                + "; Instrument="
                + instrume
                + "]" + EOL;
        // Fails with a NullPointerException until setMetaColumns has been called.
        for (int i = 0; i < metaColumns.length; i++) {
            buf += (metaColumns[i].toString() + EOL);
        }
        return buf;
    }

    /**
     * @return the metaColumns
     */
    public MetaColumn[] getMetaColumns() {
        return metaColumns;
    }

    /**
     * @param metaColumns the metaColumns to set
     */
    public void setMetaColumns(MetaColumn[] metaColumns) {
        this.metaColumns = metaColumns;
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
     * @return the instrume
     */
    public String getInstrume() {
        return instrume;
    }

    /**
     * @param instrume the instrume to set
     */
    public void setInstrume(String instrume) {
        this.instrume = instrume;
    }
}
