// Stand-in for the host platform: base data services: unit conversions from bd_measureunitconv rows, and the org's base data filter.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The conversion rows of the material, or the general rows (no material) when it has none. */
    private static List<DynamicObject> conversions(Long materialId) {
        List<DynamicObject> rows = DataStore.get().query("bd_measureunitconv",
                new QFilter[] {new QFilter("material", "=", materialId)});
        return rows.isEmpty() ? DataStore.get().query("bd_measureunitconv",
                new QFilter[] {new QFilter("material", "=", null)}) : rows;
    }

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        for (DynamicObject row : conversions(materialId)) {
            if (row.getLong("srcunit") == srcUnitId && row.getLong("desunit") == desUnitId) {
                return row;
            }
        }
        return null;
    }

    /** The unit itself and every unit it converts to or from for the material. */
    public static List<Long> getAssistMUListResult(Long materialId, Long unitId, String convertType) {
        List<Long> units = new ArrayList<>();
        units.add(unitId);
        for (DynamicObject row : conversions(materialId)) {
            Long other = row.getLong("srcunit") == unitId ? (Long) row.getLong("desunit")
                    : row.getLong("desunit") == unitId ? (Long) row.getLong("srcunit") : null;
            if (other != null && !units.contains(other)) {
                units.add(other);
            }
        }
        return units;
    }

    /** Base data an org may use: the rows that org created. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
