package org.renvivel.util.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads the active NGAS nodes from a database table, optionally keeping only hosts whose name
 * starts with the filter.
 */
public class DbTableNgasActiveNodesService implements NgasActiveNodesService {

    /** The NGAS Node Table column that stores the host name */
    private static final String HOST_COLUMN = "ngas_host";
    
    /** The NGAS Node Table column that stores the host tcp port */
    private static final String PORT_COLUMN = "ngas_port";
    
    /** The table name */
    private final String table;
    
    /** The search filter */
    private final String filter;
    
    /** The jdbc template */
    private JdbcTemplate jdbcTemplate;
    
    /**
     * The constructor
     * @param jdbcTemplate the jdbc template
     * @param table The NGAS Node Table
     */
    public DbTableNgasActiveNodesService(final JdbcTemplate jdbcTemplate, final String table) {
        this.jdbcTemplate = jdbcTemplate;
        this.table = table;
        this.filter = null;
    }

    public DbTableNgasActiveNodesService(final JdbcTemplate jdbcTemplate, 
            final String table, final String filter) {
        this.jdbcTemplate = jdbcTemplate;
        this.table = table;
        this.filter = filter;
    }

    @Override
    public List<NgasHost> getActiveNodes() throws ArchiveException {
        // The table name is concatenated into the SQL, so it must be a valid identifier; only the
        // filter value is bound as a parameter.
        String query = "SELECT " + HOST_COLUMN + "," + PORT_COLUMN + " FROM " + table;
        if (filter != null) {
            query += " WHERE " + HOST_COLUMN + " LIKE ?";
            
        }
        try {
            // The filter is a prefix match: filter "ngas" becomes the LIKE pattern "ngas%".
            List<Map<String, Object>> res = (filter != null)
                    ? jdbcTemplate.queryForList(query, new Object[] {filter + "%"})
                    : jdbcTemplate.queryForList(query);
            List<NgasHost> retValue = new ArrayList<NgasHost>();
            for (Map<String, Object> map : res) {
                // A null host or port column throws NullPointerException, and a non-numeric port
                // throws NumberFormatException; neither is wrapped in ArchiveException.
                NgasHost ngasHost = new NgasHost(map.get(HOST_COLUMN).toString(),
                        Integer.valueOf(map.get(PORT_COLUMN).toString()));
                retValue.add(ngasHost);
            }
            return retValue;
        } catch (DataAccessException e) {
            throw new ArchiveException(e);
        }
        
    }
}
