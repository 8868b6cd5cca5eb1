/*
 * Stand-in for the host platform (kd.bos): the host's import of one record as it parses it (a
 * JSONObject whose entries are JSONArrays of JSONObjects). The import plug-ins that the entity's
 * metadata registers hear beforeImportData; saving the record is left out.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

public final class ImportServiceHelper {

    private ImportServiceHelper() {
    }

    /** Returns whether the record passed every import plug-in; their log lines go into logs. */
    public static boolean beforeImportData(String entity, JSONObject record, List<ImportLogger.ImportLog> logs) {
        JSONArray plugins = EntityMetadataCache.getDataEntityType(entity).getMeta().getJSONArray("importPlugins");
        for (String className : plugins == null ? new ArrayList<String>() : plugins.toJavaList(String.class)) {
            try {
                if (!((IImportPlugin) Class.forName(className).newInstance()).beforeImportData(record, new HashMap<>(), logs)) {
                    return false;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }
}
