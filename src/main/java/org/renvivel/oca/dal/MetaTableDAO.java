package org.renvivel.oca.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides access to the user defined modifications and new keywords meta-data
 * as stored in the database tables <code>meta_tables</code> and <code>meta_columns</code>.
 *
 */
public class MetaTableDAO {
    /**
     * Class logger. Logging via SLF4J.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MetaTableDAO.class);
    /**
     * String constant {@value}.
     */
    private static final String ALL_FIELDS = "meta_tables.instrume,meta_tables.name,meta_columns.name,meta_columns.type,meta_columns.length,meta_columns.keyword";

    /**
     * Loads the complete user defined modifications and new keywords catalog.
     * @param conn The connection to the database; not <code>null</code>.
     * @return The user defined modifications and new keywords catalog.
     * @throws SQLException 
     */
    public MetaTable[] loadAll(Connection conn)
            throws SQLException {
        String thisMethod = "MetaTableDAO::loadAll()";
        LOGGER.trace(thisMethod);
        if (conn == null) {
            throw new IllegalArgumentException(thisMethod + " - connection must not be null");
        }
        LOGGER.debug(thisMethod + " - loading meta-data from database " + conn.getCatalog());
        String query = " select " + ALL_FIELDS + " from meta_tables, meta_columns"
                + " where meta_tables.name = meta_columns.tname"
                + " order by meta_tables.instrume, meta_tables.name";
        LOGGER.debug(query);
        Vector<MetaTable> metaTables = new Vector<MetaTable>();
        Vector<MetaColumn> metaColumns = new Vector<MetaColumn>();
        MetaTable metaTable = new MetaTable();
        String oldUniqueKey = null;
        // The query has no parameters, so preparing it adds no bound values.
        try (PreparedStatement stmt = conn.prepareStatement(query);
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String instrume = rs.getString(1);
                String tableName = rs.getString(2);
                String columnName = rs.getString(3);
                String columnType = rs.getString(4);
                int columnLength = rs.getInt(5);
                String keyword = rs.getString(6);
                // Rows are grouped by the concatenation of instrument and table name; a new MetaTable
                // starts whenever this key changes, so the query orders the rows of one table together.
                String uniqueKey = instrume + tableName;
                // The first row seeds the key so that it does not close an empty table.
                if (oldUniqueKey == null) {
                    oldUniqueKey = uniqueKey;
                }
                if (!uniqueKey.equals(oldUniqueKey)) {
                    // The collected columns belong to the previous key and are flushed before the
                    // current row is added.
                    metaTable.setMetaColumns(metaColumns.toArray(new MetaColumn[metaColumns.size()]));
                    metaTables.add(metaTable);
                    metaTable = new MetaTable();
                    metaColumns = new Vector<MetaColumn>();
                    oldUniqueKey = uniqueKey;
                }
                metaTable.setName(tableName);
                metaTable.setInstrume(instrume);
                MetaColumn metaColumn = new MetaColumn();
                metaColumn.setName(columnName);
                metaColumn.setType(columnType);
                metaColumn.setLength(columnLength);
                metaColumn.setKeyword(keyword);
                metaColumns.add(metaColumn);
            }
        }
        // add the last table collected in the loop
        if (oldUniqueKey != null) {
            metaTable.setMetaColumns(metaColumns.toArray(new MetaColumn[metaColumns.size()]));
            metaTables.add(metaTable);
        }

        return metaTables.toArray(new MetaTable[metaTables.size()]);
    }
}
