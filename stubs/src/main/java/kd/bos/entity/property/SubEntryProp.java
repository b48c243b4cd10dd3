// Stand-in for the host platform: a sub-entry, an entry inside an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
