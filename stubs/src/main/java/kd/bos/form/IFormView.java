// Stand-in for the host platform: an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void returnDataToParent(Object data);

    void close();

    IPageCache getPageCache();

    String getEntityId();

    IDataModel getModel();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    Object invokeOperation(String operateKey);

    void updateView(String key);

    void updateView(String key, int row);
}
