// Stand-in for the host platform: an open form with its plug-ins, model, controls and view state.
// A caller plays the user through it: set a value, click, click a row or toolbar item, run an operation.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private final String formId;
    private final MainEntityType type;
    private final FormShowParameter showParameter;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private Object returnedData;
    private boolean closed;

    FormView(String formId, FormShowParameter showParameter) {
        this.formId = formId;
        this.type = EntityMetadataCache.getDataEntityType(formId);
        this.showParameter = showParameter;
        this.model = new DataModel(type, this);
        JSONArray names = type.getDefinition().getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Host.newInstance(names.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /** Opens the form: listeners are registered, new data created (or the bill shown), then bound. */
    void open(DynamicObject bill) {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        if (bill == null) {
            plugins.forEach(p -> p.afterCreateNewData(e));
        } else {
            model.setDataEntity(bill);
        }
        bind();
    }

    private void bind() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.afterBindData(e));
        controls.values().stream().filter(c -> c instanceof EntryGrid).map(c -> (EntryGrid) c).toList()
                .forEach(EntryGrid::bindData);
    }

    List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    // ---- what the user does ----

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    public void click(String buttonKey) {
        ((Button) getControl(buttonKey)).click();
    }

    public void itemClick(String toolbarKey, String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(getControl(toolbarKey), itemKey);
        itemListeners.getOrDefault(toolbarKey, new ArrayList<>()).forEach(l -> l.itemClick(evt));
    }

    public void clickRow(String entryKey, int row) {
        ((EntryGrid) getControl(entryKey)).clickRow(row);
    }

    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
    }

    public void bindGrid(String entryKey) {
        ((EntryGrid) getControl(entryKey)).bindData();
    }

    // ---- what can be read back ----

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Fields are visible unless the plug-ins hid them. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** A field is enabled unless the plug-ins disabled it, as a whole or on that row. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, enabled.getOrDefault(key, true));
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public void addItemClickListener(String toolbarKey, ItemClickListener listener) {
        itemListeners.computeIfAbsent(toolbarKey, k -> new ArrayList<>()).add(listener);
    }

    // ---- IFormView ----

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key,
                k -> type.findProperty(k) instanceof EntryProp ? new EntryGrid(k, this) : new Button(k, this));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /**
     * The data is only kept for getReturnedData; the platform passes it to the parent form's close
     * callback when this form closes.
     */
    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        // Only a flag is set and no close events reach the plug-ins here, while the platform
        // closes the page and fires them.
        closed = true;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
            enabled.keySet().removeIf(k -> k.startsWith(key + "#"));
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    /** Runs an operation: the plug-ins may cancel it first, and hear its result after. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = "refresh".equals(operateKey) ? new Refresh() : new FormOperate();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (operate instanceof Refresh) {
            Object pk = model.getDataEntity().getPkValue();
            DynamicObject stored = DataStore.get().find(formId, pk);
            if (stored != null) {
                model.setDataEntity(stored);
            }
            bind();
        } else {
            // Every key but refresh goes to Host.operate as a save behind the validators; the
            // platform runs the operation type its metadata names, so a delete, for one, removes
            // the bill there rather than saving it.
            result = Host.operate(operateKey, formId, new DynamicObject[] {model.getDataEntity()});
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void updateView(String key) {
        // Only entry keys rebind their grid and other keys do nothing, where the platform
        // refreshes that field on the client.
        if (type.findProperty(key) instanceof EntryProp) {
            bindGrid(key);
        }
    }

    /**
     * Does nothing here; the platform sends the row's field value to the client.
     */
    @Override
    public void updateView(String key, int row) {
    }
}
