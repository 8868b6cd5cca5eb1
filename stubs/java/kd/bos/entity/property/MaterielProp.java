/* Stand-in for the host platform (kd.bos): a material field. */
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
