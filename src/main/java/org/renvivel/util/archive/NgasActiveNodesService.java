package org.renvivel.util.archive;

import java.util.List;

/**
 * Gives the NGAS nodes that are active.
 */
public interface NgasActiveNodesService {

    /**
     * @return the active NGAS nodes
     * @throws ArchiveException
     */
    List<NgasHost> getActiveNodes() throws ArchiveException;
}
