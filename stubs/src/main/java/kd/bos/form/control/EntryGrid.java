// Stand-in for the host platform: the grid of an entry, with its row click and data binding listeners and selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    /** A click on a row selects it and tells the listeners. */
    public void clickRow(int row) {
        selectRows = new int[] {row};
        RowClickEvent evt = new RowClickEvent(this, row);
        rowClickListeners.forEach(l -> l.entryRowClick(evt));
    }

    /** Binds the entry's rows to the grid and tells the listeners. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < getView().getModel().getEntryEntity(getKey()).size(); i++) {
            rows.add(new RowDataEntity(i));
        }
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this, rows);
        bindListeners.forEach(l -> l.entryGridBindData(evt));
    }
}
