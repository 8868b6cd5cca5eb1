/* Stand-in for the host platform (kd.bos): a sub-entry: an entry under each row of an entry. */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
