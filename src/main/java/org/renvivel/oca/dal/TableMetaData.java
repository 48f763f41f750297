package org.renvivel.oca.dal;

/**
 * A simple data class for holding and maintaining all meta-data of a database table.
 *
 */
public class TableMetaData {

    /**
     * The name of the table.
     */
    String name;
    /**
     * The meta-data information of each column.
     */
    ColumnMetaData columns[];

    @Override
    public String toString() {
        String buf = "[TableName=" + name + "]\n";
        // Fails with a NullPointerException when columns was never set.
        for (int i = 0; i < columns.length; i++) {
            buf += (columns[i].toString() + "\n");
        }
        return buf;
    }
}
