// Stand-in for TableFixHeaders-Wrapper's TableFixHeaderAdapter: holds the first header, the header
// titles and the row data, makes a cell view of the right role for each cell through the
// subclass's factory methods, binds it, and hooks the click listener set for that role. A row
// for which isSection() is true is a section row: section views and the section height across
// the row.
package miguelbcr.ui.tableFixHeadesWrapper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.TableAdapter;

import java.util.Collections;
import java.util.List;

public abstract class TableFixHeaderAdapter<TFH, VFH extends View & TableFixHeaderAdapter.FirstHeaderBinder<TFH>,
        TH, VH extends View & TableFixHeaderAdapter.HeaderBinder<TH>,
        TB, VFB extends View & TableFixHeaderAdapter.FirstBodyBinder<TB>,
        VB extends View & TableFixHeaderAdapter.BodyBinder<TB>, VS extends View & TableFixHeaderAdapter.SectionBinder<TB>>
        implements TableAdapter {

    // Binds a body cell; column 0 is the first body column.
    public interface BodyBinder<T> {
        void bindBody(T data, int row, int column);
    }

    // Told of a click on a cell: its data, its view, its row and its column (-1 for the header
    // row and the first column).
    public interface ClickListener<T, V> {
        void onClickItem(T data, V view, int row, int column);
    }

    // Binds a cell of a section row.
    public interface SectionBinder<T> {
        void bindSection(T data, int row, int column);
    }

    // Binds the first header (the top-left corner).
    public interface FirstHeaderBinder<T> {
        void bindFirstHeader(T data);
    }

    // Binds a header cell.
    public interface HeaderBinder<T> {
        void bindHeader(T data, int column);
    }

    // Binds a first-column cell.
    public interface FirstBodyBinder<T> {
        void bindFirstBody(T data, int row);
    }

    private TFH firstHeader;
    private List<TH> headers = Collections.emptyList();
    private List<TB> firstBody = Collections.emptyList();
    private List<TB> body = Collections.emptyList();
    private ClickListener<TFH, VFH> firstHeaderListener;
    private ClickListener<TH, VH> headerListener;
    private ClickListener<TB, VFB> firstBodyListener;
    private ClickListener<TB, VB> bodyListener;

    // The cell views are made by the subclass, which keeps its own context.
    public TableFixHeaderAdapter(Context context) {
    }

    public void setFirstHeader(TFH firstHeader) {
        this.firstHeader = firstHeader;
    }

    public void setHeader(List<TH> headers) {
        this.headers = headers;
    }

    public void setFirstBody(List<TB> firstBody) {
        this.firstBody = firstBody;
    }

    public void setBody(List<TB> body) {
        this.body = body;
    }

    public void setClickListenerFirstHeader(ClickListener<TFH, VFH> listener) {
        firstHeaderListener = listener;
    }

    public void setClickListenerHeader(ClickListener<TH, VH> listener) {
        headerListener = listener;
    }

    public void setClickListenerFirstBody(ClickListener<TB, VFB> listener) {
        firstBodyListener = listener;
    }

    public void setClickListenerBody(ClickListener<TB, VB> listener) {
        bodyListener = listener;
    }

    // Whether the row is a section row.
    protected abstract boolean isSection(List<TB> items, int row);

    // A new first-header view.
    protected abstract VFH inflateFirstHeader();

    // A new header view.
    protected abstract VH inflateHeader();

    // A new body cell view.
    protected abstract VB inflateBody();

    // A new section row cell view.
    protected abstract VS inflateSection();

    // A new first-column view.
    protected abstract VFB inflateFirstBody();

    // Body row height in pixels.
    protected abstract int getBodyHeight();

    // Column widths in pixels: index 0 is the first column, then one per header.
    protected abstract List<Integer> getHeaderWidths();

    // Header row height in pixels.
    protected abstract int getHeaderHeight();

    // Section row height in pixels.
    protected abstract int getSectionHeight();

    @Override
    public int getRowCount() {
        return Math.min(firstBody.size(), body.size());
    }

    @Override
    public int getColumnCount() {
        return headers.size();
    }

    @Override
    public int getWidth(int column) {
        return getHeaderWidths().get(column + 1);
    }

    @Override
    public int getHeight(int row) {
        if (row < 0) {
            return getHeaderHeight();
        }
        return isSection(body, row) ? getSectionHeight() : getBodyHeight();
    }

    @Override
    public View getView(int row, int column, ViewGroup parent) {
        if (row < 0 && column < 0) {
            VFH view = inflateFirstHeader();
            view.bindFirstHeader(firstHeader);
            listenForClick(view, firstHeaderListener, firstHeader, row, column);
            return view;
        }
        if (row < 0) {
            VH view = inflateHeader();
            TH data = headers.get(column);
            view.bindHeader(data, column);
            listenForClick(view, headerListener, data, row, column);
            return view;
        }
        if (isSection(body, row)) {
            VS view = inflateSection();
            view.bindSection(body.get(row), row, column);
            return view;
        }
        if (column < 0) {
            VFB view = inflateFirstBody();
            TB data = firstBody.get(row);
            view.bindFirstBody(data, row);
            listenForClick(view, firstBodyListener, data, row, column);
            return view;
        }
        VB view = inflateBody();
        TB data = body.get(row);
        view.bindBody(data, row, column);
        listenForClick(view, bodyListener, data, row, column);
        return view;
    }

    private static <T, V extends View> void listenForClick(final V view, final ClickListener<T, V> listener,
            final T data, final int row, final int column) {
        if (listener == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickItem(data, view, row, column);
            }
        });
    }
}
