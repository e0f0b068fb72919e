/*
 * Maps a custom module's id to the entity name its records use in the API, read from the
 * CustomModuleDefinition row whose ENTITY_ID matches.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Custom modules (CustomModuleDefinition: ENTITY_ID, NAME) and their records (CustomModuleInstance: INSTANCE_ID, ENTITY_ID, DELETED_TIME). */
public class CustomModuleUtil {

    /** The API entity name of the module's records: the module's NAME; null for an unknown module. */
    public static String getEntityName(Long moduleId) throws Exception {
        // The lookup is by ENTITY_ID, so moduleId must be that column's value.
        Row row = DataAccessUtil.getInstance().getRow("CustomModuleDefinition", "ENTITY_ID", moduleId);
        return row == null ? null : row.getString("NAME");
    }
}
