/*
 * Returns the text in the "sqlselect" field to the parent form when OK is clicked, then closes the
 * view.
 */
package kd.mpscmm.msbd.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description:获取前置查询SQL语句插件
 **/
public class PreSqlSelectPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        // The key is compared ignoring case, and any other button is ignored.
        if (!"btnok".equalsIgnoreCase(key)) {
            return;
        }
        String sqlSelect = (String) this.getModel().getValue("sqlselect");
        this.getView().returnDataToParent(sqlSelect);
        this.getView().close();
    }
}
