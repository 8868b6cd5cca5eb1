/* Stand-in for the host platform (kd.bos): an amount field. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
