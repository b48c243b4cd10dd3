// Stand-in for the host platform: a flex field: its value is an object of the flex entity named in the metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {
}
