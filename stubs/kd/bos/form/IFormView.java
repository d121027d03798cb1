// Stand-in of the platform's IFormView: an open page.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getPageId();

    IDataModel getModel();

    void updateView(String key);
}
