/* Stand-in for the host platform (kd.bos): an assistant data field; its records are those of one group. */
package kd.bos.entity.property;


public class AssistantProp extends BasedataProp {

    public Object getAsstTypeId() {
        return getMeta("asstType");
    }
}
