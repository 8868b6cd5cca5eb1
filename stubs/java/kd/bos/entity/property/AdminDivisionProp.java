/* Stand-in for the host platform (kd.bos): an administrative division field; it holds the division's id. */
package kd.bos.entity.property;

public class AdminDivisionProp extends BigIntProp {
}
