/* Stand-in for the host platform (kd.bos): form settings from the metadata. */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The list settings of an entity; null when the metadata has no such entity. */
    public static FormConfig getListFormConfig(String entity) {
        return EntityMetadataCache.getDataEntityType(entity) == null ? null : new FormConfig();
    }
}
