// Stand-in for the host platform: the link entry of a bill row, holding the source rows it came from.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
