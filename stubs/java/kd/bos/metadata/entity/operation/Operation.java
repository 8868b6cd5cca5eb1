/* Stand-in for the host platform (kd.bos): an operation of an entity. */
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation {

    private final String key;
    private final String id;
    private final LocaleString name;

    public Operation(String key, String id, LocaleString name) {
        this.key = key;
        this.id = id;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
