// Stand-in for the host platform: a large text field; its full text sits in the companion <name>_tag field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LargeTextProp extends DynamicProperty {
}
