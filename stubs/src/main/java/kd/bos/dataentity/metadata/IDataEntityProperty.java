// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    OrmLocaleValue getDisplayName();

    DynamicObjectType getParent();

    Object getValueFast(DynamicObject dataEntity);

    Object getValue(DynamicObject dataEntity);
}
