package org.renvivel.oca.dal;

/**
 * A simple data class for holding the meta-data of a database table column.
 *
 */
public class ColumnMetaData {

    /**
     * The name of the column.
     */
    String columnName;
    /**
     * The SQL type of the column, as in <code>java.sql.Types</code>.
     */
    int type;
    /**
     * The database specific name of the column type.
     */
    String typeName;

    /**
     * Used in log messages. The fields are package-private and set from within this package.
     */
    @Override
    public String toString() {
        return "[ColumnName=" + columnName + "; Type=" + type + "; TypeName=" + typeName + "]";
    }
}
