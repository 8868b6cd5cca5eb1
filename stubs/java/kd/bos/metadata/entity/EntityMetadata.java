/* Stand-in for the host platform (kd.bos): an entity's design metadata; its root entity holds its operations. */
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

public class EntityMetadata {

    private final List<Operation> operations;

    public EntityMetadata(List<Operation> operations) {
        this.operations = operations;
    }

    /** The root entity of this stand-in is the metadata itself. */
    public EntityMetadata getRootEntity() {
        return this;
    }

    public List<Operation> getOperations() {
        return operations;
    }
}
