/*
 * Shows a name/value parameter grid seeded from a map the opening form passes in, and on OK hands
 * the edited rows back to that form as a map. afterCreateNewData fills the "entryentity" grid from
 * the "jsonparameter" custom parameter, and click reads the grid back and closes the view.
 */
package kd.mpscmm.msbd.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description:获取自定义Json参数
 **/
public class CustomJsonParameterPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnOk = this.getView().getControl("btnok");
        // The cancel button is registered too, but click ignores every key except "btnok", so
        // cancel returns no data.
        btnOk.addClickListener(this);
        Button btnExit = this.getView().getControl("btncancel");
        btnExit.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if (!btn.getKey().equals("btnok")) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Map<String, String> parameter = new HashMap<>(16);
        entryEntity.forEach(row -> {
            String parmName = row.getString("parmname");
            String parmVal = row.getString("parmval");
            // Rows go into a HashMap, so a repeated name keeps the value of its last row, and the
            // original row order is not kept.
            parameter.put(parmName, parmVal);
        });
        this.getView().returnDataToParent(parameter);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object jsonParameter = this.getView().getFormShowParameter().getCustomParam("jsonparameter");
        IDataModel model = this.getModel();
        // A missing parameter, or one that is not a Map, leaves the grid empty.
        if (jsonParameter != null && jsonParameter instanceof Map) {
            Map<String, String> parameter = (Map<String, String>)jsonParameter;
            for (Map.Entry<String, String> obj : parameter.entrySet()) {
                // Each map entry gets its own new row, in the iteration order of the incoming map.
                int rowId = model.createNewEntryRow("entryentity");
                model.setValue("parmname", obj.getKey(), rowId);
                model.setValue("parmval", obj.getValue(), rowId);
            }
        }
    }
}
