/*
 * Turns the data that an import or an API call passes for a basic-data field into one map form. It
 * then loads the matching record or records through BusinessDataServiceHelper's cache. The map's
 * "importprop" entry names which field (id, number or name) to match on, and getBaseData and
 * getBaseDatas build their equality filter from that entry. getBillCreType classifies the same
 * input as import, API or plain creation.
 */
package kd.mpscmm.msbd.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.BillCreTypeEnum;

/**
 * 单据来源工具类，便于基础资料在导入和API接口调用时能正确获取数据
 */
public class BillCreTypeUtils {
	/**
	 * 从open api 和 数据导入的关联查询中获取基础资料的公共方法
	 * ①前端导入:JSONObject类型，转化成map;
	 * ②API接口调用: map类型，按id、number、name的顺序确定importprop
	 * ③JSONArray、ArrayList都通过sourceData获取,先判断JSONArray，再判断ArrayList
	 * 支持分录类型基础资料关联查询的获取
	 * @param sourceDataObj 有四种类型:(JSONObject)sourceDataObj,(Map<String, Object>)sourceDataObj,(JSONArray)sourceDataObj,(ArrayList<Object>)sourceDataObj
	 * @return Map<String, Object>
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> format4ImportAndApi(Object sourceDataObj){
		// fastjson's JSONObject implements Map, so this check must come before the Map branch. The
		// object is re-parsed from its JSON text into a new map, and no "importprop" entry is
		// added here.
		if(sourceDataObj instanceof JSONObject)
			return (Map<String, Object>)SerializationUtils.fromJsonString(sourceDataObj.toString(), Map.class);
		if(sourceDataObj instanceof Map){
			// The caller's own map is modified in place by the puts below.
			Map<String, Object> propMap = (Map<String, Object>)sourceDataObj;
			// Priority is id, then number, then name, e.g. {number:"A01", name:"X"} gets
			// importprop "number". If all three are null, no importprop is added.
			if(propMap.get("id")!=null)
				propMap.put("importprop","id");
			else if(propMap.get("number")!=null)
				propMap.put("importprop","number");
			else if(propMap.get("name")!=null)
				propMap.put("importprop","name");
			return propMap;
		}
		if(sourceDataObj instanceof JSONArray){
			// Elements are copied into a new list, which is then stored under "sourceData".
			List<Object> list = new ArrayList<>(((JSONArray) sourceDataObj).size());
			Map<String, Object> propMap =  new HashMap<>(((JSONArray) sourceDataObj).size());
			JSONArray ids = (JSONArray) sourceDataObj;
			for (int i = 0;i<ids.size();i++)
			{
				list.add(ids.toArray()[i]);
			}
			propMap.put("sourceData",list);
			return propMap;
		}
		// Only ArrayList matches; other List types, null and any other object fall through to the
		// null return. The list is stored as is, not copied.
		if(sourceDataObj instanceof ArrayList)
		{
			Map<String,Object> propMap = new HashMap<>(((List<?>)sourceDataObj).size());
			propMap.put("sourceData",sourceDataObj);
			return propMap;
		}

		return null;
	}

	/**
	 * 获取该类型的导入/API新建的数据
	 * @param sourceData
	 * @return
	 */
	public static String getBillCreType(Object sourceData){
		// JSONObject must be tested before Map for the same reason as in format4ImportAndApi. A
		// null argument falls through to ADDNEW.
		if(sourceData instanceof JSONObject)
			return BillCreTypeEnum.IMPORTNEW.getValue();
		if(sourceData instanceof Map)
			return BillCreTypeEnum.APINEW.getValue();
		return BillCreTypeEnum.ADDNEW.getValue();
	}

	/**
	 * 未启用自定义编码字段之前，默认的基础资料导入取值
	 * @param sourceData
	 * @param entity
	 * @param select
	 * @param qFilters 组成条件时，自动加入比较符号
	 * @return
	 */
	public static DynamicObject getBaseData(Map<String,Object> sourceData,String entity,String select,QFilter[] qFilters)
	{
		if(sourceData==null)
			return null;
		DynamicObject value = null;
		// Both the filter field and its value come from the map, so the map must come from the Map
		// branch of format4ImportAndApi, or carry importprop some other way.
		String importProp = (String)sourceData.get("importprop");
		QFilter qFilter = new QFilter(importProp,"=",sourceData.get(importProp));
		if(select==null||select.isEmpty())
			select="id";
		if(qFilters==null||qFilters.length==0)
			value = BusinessDataServiceHelper.loadSingleFromCache(entity,select,new QFilter[]{qFilter});
		else{
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
			// the import filter is appended. The caller's array is left unchanged.
			List<QFilter> qFilterList = new ArrayList<>(Arrays.asList(qFilters));
			qFilterList.add(qFilter);
			value = BusinessDataServiceHelper.loadSingleFromCache(entity,select,qFilterList.toArray(new QFilter[qFilterList.size()]));
		}
		return value;
	}

	/**
	 * 【不推荐】未启用自定义编码字段之前，默认的基础资料导入取值
	 * @param sourceData
	 * @param entity
	 * @param select
	 * @param qFilters 组成条件时，自动加入比较符号
	 * @return
	 */
	public static Map<Object, DynamicObject> getBaseDatas(Map<String,Object> sourceData, String entity, String select, QFilter[] qFilters)
	{
		if(sourceData==null)
			return null;
		Map<Object, DynamicObject> value = null;
		String importProp = (String)sourceData.get("importprop");
		// As in getBaseData, the value is passed as it is, so a numeric id works too.
		QFilter qFilter = new QFilter(importProp,"=",sourceData.get(importProp));
		if(select==null||select.isEmpty())
			select="id";
		// Same filter assembly as getBaseData, but loadFromCache returns every match as a map
		// instead of a single record.
		if(qFilters==null||qFilters.length==0)
			value = BusinessDataServiceHelper.loadFromCache(entity,select,new QFilter[]{qFilter});
		else{
			// Copied for the same reason as in getBaseData: the fixed-size list from Arrays.asList
			// cannot take the extra filter.
			ArrayList<QFilter> qFilterList = new ArrayList<>(Arrays.asList(qFilters));
			qFilterList.add(qFilter);
			value = BusinessDataServiceHelper.loadFromCache(entity,select,qFilterList.toArray(new QFilter[qFilterList.size()]));
		}
		return value;
	}
}
