/* Stand-in for the host platform (kd.bos): an operation plug-in that the metadata registers on an entity. */
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
