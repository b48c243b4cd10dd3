// Stand-in for the host platform: the entry class through which a caller does the host's part:
// open a form or bill, run an operation, push bills, run an upgrade step.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormShowParameter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class Host {
    static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + className, e);
        }
    }

    /** Opens a form by its id with new data and the given custom parameters. */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        FormView view = new FormView(formId, parameter);
        view.open(null);
        return view;
    }

    /** Opens a stored bill in its form. */
    public static FormView openBill(String formId, Object pk) {
        FormView view = new FormView(formId, new FormShowParameter());
        view.open(DataStore.get().find(formId, pk));
        return view;
    }

    /** Runs save, submit or audit: the operation's validators from the metadata, then the save. */
    public static OperationResult operate(String operateKey, String entity, DynamicObject[] bills) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        JSONObject operations = type.getDefinition().getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(operateKey);
        JSONArray validators = operation == null ? null : operation.getJSONArray("validators");
        for (int i = 0; validators != null && i < validators.size(); i++) {
            JSONObject def = validators.getJSONObject(i);
            AbstractValidator validator = (AbstractValidator) newInstance(def.getString("class"));
            JSONObject params = def.getJSONObject("parameters");
            validator.initialize(operateKey, entity, params == null ? new JSONObject() : params, dataEntities);
            validator.preparePropertys();
            validator.validate();
            result.getMessages().addAll(validator.getMessages());
            if (validator.hasError()) {
                result.setSuccess(false);
            }
        }
        // Whatever the key, success ends in a plain save: no bill status is changed and no
        // operation plug-in runs, both of which the platform does for submit or audit.
        if (result.isSuccess()) {
            for (DynamicObject bill : bills) {
                DataStore.get().save(bill);
            }
        }
        return result;
    }

    /** Pushes stored source bills into new target bills, which are saved and returned. */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, Object... sourceIds) {
        BillEntityType targetType = (BillEntityType) EntityMetadataCache.getDataEntityType(targetEntity);
        long tableId = EntityMetadataCache.registerTable(sourceEntity);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        List<Long> sources = new ArrayList<>();
        for (Object id : sourceIds) {
            DynamicObject source = DataStore.get().find(sourceEntity, id);
            DynamicObject target = new DynamicObject(targetType);
            copyFields(source, target, tableId, (Long) source.getPkValue());
            set.add(targetEntity, new ExtendedDataEntity(target));
            targets.add(target);
            sources.add((Long) source.getPkValue());
        }
        // Fields were matched by equal name only, and the plug-ins hear afterConvert alone; the
        // platform's push follows the conversion rule's mappings and fires its other convert
        // events too.
        JSONArray plugins = targetType.getDefinition().getJSONArray("convertPlugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) newInstance(plugins.getString(i));
            plugin.setTgtMainType(targetType);
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        for (int i = 0; i < targets.size(); i++) {
            DataStore.get().save(targets.get(i));
            BFTrackerServiceHelper.record(sourceEntity, sources.get(i), targetEntity, (Long) targets.get(i).getPkValue());
        }
        return targets;
    }

    /** Same-named fields and entries are copied; each target entry row links back to its source row. */
    private static void copyFields(DynamicObject source, DynamicObject target, long tableId, Long sourceBillId) {
        for (DynamicProperty p : target.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p == target.getDynamicObjectType().getPrimaryKey() || "seq".equals(name)) {
                continue;
            }
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof LinkEntryType) {
                DynamicObject link = target.getDynamicObjectCollection(name).addNew();
                link.set(name + "_stableid", tableId);
                link.set(name + "_sbillid", sourceBillId);
                link.set(name + "_sid", source.getPkValue());
            } else if (source.containsProperty(name) && p instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copyFields(row, rows.addNew(), tableId, sourceBillId);
                }
            } else if (source.containsProperty(name) && !(source.get(name) instanceof DynamicObjectCollection)) {
                target.set(name, source.get(name));
            }
        }
    }

    /** Runs an upgrade step by its class name, as the host's upgrade run does before its SQL. */
    public static UpgradeResult runUpgrade(String className) {
        IUpgradeService service = (IUpgradeService) newInstance(className);
        // The arguments are fixed here, whatever the step; the platform's upgrade run passes the
        // values of the run in progress.
        return service.beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
    }
}
