// Stand-in of the platform: the plain page that the host creates. No client here, so updateView does nothing.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {

    private final String pageId;
    private final IDataModel model;

    public FormView(String pageId, IDataModel model) {
        this.pageId = pageId;
        this.model = model;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void updateView(String key) {
    }
}
