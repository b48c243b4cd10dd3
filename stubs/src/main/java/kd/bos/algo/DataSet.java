// Stand-in for the host platform: a read-once set of query rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable, Iterator<Row> {
    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Empty here; the platform's data set releases its resources on close.
     */
    @Override
    public void close() {
    }
}
