/*
 * Stand-in for the host platform (kd.bos): runs an entity's operation as the host does: the
 * operation plug-ins that the metadata registers add their validators, which validate the records;
 * with no error message a save then stores them.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Runs the operation on the records; returns the error messages, empty when it passed. */
    public static List<String> executeOperate(String operateKey, String entity, DynamicObject[] records) {
        List<String> errors = new ArrayList<>();
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[records.length];
        for (int i = 0; i < records.length; i++) {
            // New records get their ids when the operation starts.
            DataStore.assignIds(records[i]);
            dataEntities[i] = new ExtendedDataEntity(records[i]);
        }
        List<String> plugins = EntityMetadataCache.getDataEntityType(entity).getMeta().getJSONArray("opPlugins") == null ? new ArrayList<>()
                : EntityMetadataCache.getDataEntityType(entity).getMeta().getJSONArray("opPlugins").toJavaList(String.class);
        for (String className : plugins) {
            AddValidatorsEventArgs args = new AddValidatorsEventArgs();
            try {
                ((AbstractOperationServicePlugIn) Class.forName(className).newInstance()).onAddValidators(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            for (AbstractValidator validator : args.getValidators()) {
                validator.setDataEntities(dataEntities);
                validator.validate();
                errors.addAll(validator.getErrors());
            }
        }
        if (errors.isEmpty() && "save".equals(operateKey)) {
            DataStore.save(records);
        }
        return errors;
    }
}
