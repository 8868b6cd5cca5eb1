/* Stand-in for the host platform (kd.bos): a property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The class of the values this property holds. */
    Class<?> getPropertyType();

    void setValueFast(Object dataEntity, Object value);
}
