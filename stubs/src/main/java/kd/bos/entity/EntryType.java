// Stand-in for the host platform: an entry (or sub-entry) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
