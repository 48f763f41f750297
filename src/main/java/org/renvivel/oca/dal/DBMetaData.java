package org.renvivel.oca.dal;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for getting the meta-data of database objects.
 *
 */
public class DBMetaData {
    /**
     * Class logger. Logging via SLF4J.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DBMetaData.class);
    /**
     * String constant {@value}.
     */
    static final String TABLE_NAME = "TABLE_NAME";
    /**
     * String constant {@value}.
     */
    static final String COLUMN_NAME = "COLUMN_NAME";
    /**
     * String constant {@value}.
     */
    static final String DATA_TYPE = "DATA_TYPE";
    /**
     * String constant {@value}.
     */
    static final String TYPE_NAME = "TYPE_NAME";

    /**
     * Default constructor made <code>private</code> to prevent instantiation.
     */
    private DBMetaData() {}

    /**
     * Loads all column meta-data of a given database table.
     * @param conn The connection to the database; not <code>null</code>.
     * @param tableName The name of the table; not <code>null</code>.
     * @return A <code>TableMetaData</code> object containing all column meta-data, or <code>null</code> if no
     * meta-data is available for the given table. 
     * @throws java.sql.SQLException 
     */
    public static TableMetaData getTableMetaData(Connection conn, String tableName) throws SQLException {
        // The method name with the table name is used as a prefix in every log line and exception
        // message below.
        String thisMethod = "DBMetaData::getTableMetaData(" + tableName + ")";
        LOGGER.trace(thisMethod);
        if (tableName == null) {
            throw new IllegalArgumentException(thisMethod + " - tableName must not be null");
        }
        if (conn == null) {
            throw new IllegalArgumentException(thisMethod + " - connection must not be null");
        }
        DatabaseMetaData dbmd = conn.getMetaData();
        TableMetaData result = new TableMetaData();
        Vector<ColumnMetaData> columns = new Vector<>();
        // Catalog and schema are left unrestricted, so a table of the same name in several schemas
        // contributes rows from all of them; the name is passed as a pattern, so "_" and "%" act
        // as wildcards.
        try (ResultSet rs = dbmd.getColumns(null, null, tableName, null)) {
            while (rs.next()) {
                ColumnMetaData column = new ColumnMetaData();
                // Result columns are matched by label rather than by position, so the order the driver
                // reports them in does not matter.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    if (rs.getMetaData().getColumnName(i).equals(TABLE_NAME)) {
                        // Every row overwrites the table name; with a pattern matching several tables
                        // the last row wins.
                        result.name = rs.getString(i);
                    } else if (rs.getMetaData().getColumnName(i).equals(COLUMN_NAME)) {
                        column.columnName = rs.getString(i);
                    } else if (rs.getMetaData().getColumnName(i).equals(DATA_TYPE)) {
                        column.type = rs.getInt(i);
                    } else if (rs.getMetaData().getColumnName(i).equals(TYPE_NAME)) {
                        column.typeName = rs.getString(i);
                    }
                }
                LOGGER.debug("[ColumnName=" + column.columnName + "] [ColumnType=" + column.typeName + "]");
                columns.add(column);
            }
        }
        // An unknown table yields no rows and is reported as null rather than as an empty column
        // list.
        if (columns.isEmpty()) {
            result = null;
        } else {
            result.columns = columns.toArray(new ColumnMetaData[columns.size()]);
        }
        LOGGER.debug(thisMethod + " - " + result);
        return result;
    }

    /**
     * Searches a column for a given column name in an list of meta-data entries.
     * @param tableMetaData A list of meta-data entries; not <code>null</code>.
     * @param columnName The name of the column object to search for; not <code>null</code>.
     * @return The <code>ColumnMetaData</code> object found in the list for the given column name, or <code>null</code>
     * if no object could be found for the given column name.
     */
    public static ColumnMetaData getColumnMetaData(TableMetaData tableMetaData, String columnName) {
        String thisMethod = "DBMetaData::getColumnMetaData(" + columnName + ")";
        LOGGER.trace(thisMethod);
        ColumnMetaData result = null;
        if (tableMetaData != null) {
            ColumnMetaData[] columns = tableMetaData.columns;
            for (int i = 0; i < columns.length; i++) {
                // The first column whose name matches exactly wins; the comparison is
                // case-sensitive, so the caller must use the case the driver reported.
                if (columns[i].columnName.equals(columnName)) {
                    result = columns[i];
                    break;
                }
            }
        }
        LOGGER.debug(thisMethod + " - " + result);
        return result;
    }

    /**
     * Returns a typed <code>NULL</code> column value for a given column.
     * @param tableMetaData A list of meta-data entries; not <code>null</code>.
     * @param columnName The name of the column to return the <code>NULL</code> value for; not <code>null</code>.
     * @return A typed <code>NULL</code> value which can directly be used in an SQL statement.
     */
    public static String getNullValueForColumn(TableMetaData tableMetaData, String columnName) {
        String thisMethod = "DBMetaData::getNullValueForColumn(" + columnName + ")";
        LOGGER.trace(thisMethod);
        // Without column meta-data the plain SQL literal null is returned.
        String result = "null";
        ColumnMetaData column = getColumnMetaData(tableMetaData, columnName);
        if (column != null) {
            String typeName = column.typeName;
            // For example a column of type "int" gives "convert(int, null)".
            result = "convert(" + typeName + ", null)";
        }
        LOGGER.debug(thisMethod + " - " + result);
        return result;
    }
}
