/* Stand-in for the host platform (kd.bos): an import plug-in, called for each record the host parsed. */
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    /** Returns false to fail the record, with its lines in the log. */
    boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs);
}
