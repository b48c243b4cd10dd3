/*
 * Checks how BillCreTypeUtils normalises a source value from import or an API call and looks up
 * base data from it. format4ImportAndApi tags a map with importprop, the key to match on, which
 * getBaseData and getBaseDatas then use to query. getBillCreType names the creation type from the
 * runtime kind of the source.
 */
package kd.mpscmm.msbd.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.common.utils.BillCreTypeUtils;

class BillCreTypeUtilsTest extends HostTest {

    @Test
    void importedNumberFindsTheSavedBaseData() {
        save("bd_material", "number", "M-1", "name", "Bolt");
        DynamicObject wanted = save("bd_material", "number", "M-2", "name", "Nut");
        Map<String, Object> source = new HashMap<>();
        source.put("number", "M-2");
        // A map holding only number is tagged with importprop "number".
        Map<String, Object> formatted = BillCreTypeUtils.format4ImportAndApi(source);
        assertEquals("number", formatted.get("importprop"));
        // The lookup matches by number, so only M-2 is returned, not M-1.
        assertEquals(wanted.getPkValue(), BillCreTypeUtils.getBaseData(formatted, "bd_material", null, null).getPkValue());
        // The extra filter is combined with the number match; M-2 is named Nut, so nothing passes.
        Map<Object, DynamicObject> found = BillCreTypeUtils.getBaseDatas(formatted, "bd_material", "id",
                new QFilter[] {new QFilter("name", "=", "Bolt")});
        assertEquals(0, found.size());
        Map<String, Object> byId = new HashMap<>();
        // An id-only source is looked up by primary key.
        byId.put("id", wanted.getPkValue());
        assertEquals(Set.of(wanted.getPkValue()),
                BillCreTypeUtils.getBaseDatas(BillCreTypeUtils.format4ImportAndApi(byId), "bd_material", null, null).keySet());
        // A null source gives null instead of querying.
        assertNull(BillCreTypeUtils.getBaseData(null, "bd_material", null, null));
    }

    @Test
    void formatsEachInputKindAndPrefersIdThenNumberThenName() {
        Map<String, Object> all = new HashMap<>();
        // With both id and number present, id is chosen.
        all.put("id", 1L);
        all.put("number", "N");
        assertEquals("id", BillCreTypeUtils.format4ImportAndApi(all).get("importprop"));
        Map<String, Object> named = new HashMap<>();
        named.put("name", "Nut");
        // name is used only when neither id nor number is there.
        assertEquals("name", BillCreTypeUtils.format4ImportAndApi(named).get("importprop"));
        // An empty map gets no importprop.
        assertFalse(BillCreTypeUtils.format4ImportAndApi(new HashMap<>()).containsKey("importprop"));

        JSONObject json = new JSONObject();
        json.put("number", "N");
        // A fastjson JSONObject keeps its contents but is not tagged.
        Map<String, Object> fromJson = BillCreTypeUtils.format4ImportAndApi(json);
        assertEquals("N", fromJson.get("number"));
        assertFalse(fromJson.containsKey("importprop"));

        JSONArray array = new JSONArray();
        array.add(1);
        array.add(2);
        // Lists, including a JSONArray, are wrapped under sourceData.
        assertEquals(List.of(1, 2), BillCreTypeUtils.format4ImportAndApi(array).get("sourceData"));
        ArrayList<Object> list = new ArrayList<>(List.of("a"));
        // A plain list is put in by reference, not copied.
        assertSame(list, BillCreTypeUtils.format4ImportAndApi(list).get("sourceData"));
        // Any other kind gives null.
        assertNull(BillCreTypeUtils.format4ImportAndApi("text"));
    }

    @Test
    void creationTypeFollowsTheSourceKind() {
        // JSONObject implements Map, so it has to be told apart before the plain-map case to get
        // IMPORTNEW.
        assertEquals("IMPORTNEW", BillCreTypeUtils.getBillCreType(new JSONObject()));
        assertEquals("APINEW", BillCreTypeUtils.getBillCreType(new HashMap<>()));
        // With no source, the bill counts as added by hand.
        assertEquals("ADDNEW", BillCreTypeUtils.getBillCreType(null));
    }
}
