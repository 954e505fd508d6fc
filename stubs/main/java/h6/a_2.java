// Stand-in for a fixed-header table library's base adapter: holds the first header, the header
// titles and the row data, makes a cell view of the right role for each cell through the
// subclass's factory methods, binds it, and hooks the click listener set for that role. A row
// for which E() is true is a section row: section views and the section height across the row.
// Short member names are the ones the app's subclasses and callers use.
package h6;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public abstract class a_2<TFH, VFH extends View & a_2.i_2<TFH>, TH, VH extends View & a_2.j_2<TH>,
        TB, VB extends View & a_2.f_2<TB>, VS extends View & a_2.h_2<TB>, VFB extends View & a_2.k_2<TB>>
        implements f5.a_2 {

    // Binds a body cell; column 0 is the first body column.
    public interface f_2<T> {
        void a(T data, int row, int column);
    }

    // Told of a click on a cell: its data, its view, its row and its column (-1 for the header
    // row and the first column).
    public interface g_2<T, V> {
        void a(T data, V view, int row, int column);
    }

    // Binds a cell of a section row.
    public interface h_2<T> {
        void d(T data, int row, int column);
    }

    // Binds the first header (the top-left corner).
    public interface i_2<T> {
        void e(T data);
    }

    // Binds a header cell.
    public interface j_2<T> {
        void b(T data, int column);
    }

    // Binds a first-column cell.
    public interface k_2<T> {
        void c(T data, int row);
    }

    private TFH firstHeader;
    private List<TH> headers = Collections.emptyList();
    private List<TB> firstBody = Collections.emptyList();
    private List<TB> body = Collections.emptyList();
    private g_2<TFH, VFH> firstHeaderListener;
    private g_2<TH, VH> headerListener;
    private g_2<TB, VFB> firstBodyListener;
    private g_2<TB, VB> bodyListener;

    // The cell views are made by the subclass, which keeps its own context.
    public a_2(Context context) {
    }

    public void L(TFH firstHeader) {
        this.firstHeader = firstHeader;
    }

    public void M(List<TH> headers) {
        this.headers = headers;
    }

    public void K(List<TB> firstBody) {
        this.firstBody = firstBody;
    }

    public void F(List<TB> body) {
        this.body = body;
    }

    public void I(g_2<TFH, VFH> listener) {
        firstHeaderListener = listener;
    }

    public void J(g_2<TH, VH> listener) {
        headerListener = listener;
    }

    public void H(g_2<TB, VFB> listener) {
        firstBodyListener = listener;
    }

    public void G(g_2<TB, VB> listener) {
        bodyListener = listener;
    }

    // Whether the row is a section row.
    protected abstract boolean E(List<TB> items, int row);

    // A new first-header view.
    protected abstract VFH z();

    // A new header view.
    protected abstract VH A();

    // A new body cell view.
    protected abstract VB B();

    // A new section row cell view.
    protected abstract VS C();

    // A new first-column view.
    protected abstract VFB D();

    // Body row height in pixels.
    protected abstract int r();

    // Column widths in pixels: index 0 is the first column, then one per header.
    protected abstract List<Integer> w();

    // Header row height in pixels.
    protected abstract int v();

    // Section row height in pixels.
    protected abstract int y();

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
        return w().get(column + 1);
    }

    @Override
    public int getHeight(int row) {
        if (row < 0) {
            return v();
        }
        return E(body, row) ? y() : r();
    }

    @Override
    public View getView(int row, int column, ViewGroup parent) {
        if (row < 0 && column < 0) {
            VFH view = z();
            view.e(firstHeader);
            listenForClick(view, firstHeaderListener, firstHeader, row, column);
            return view;
        }
        if (row < 0) {
            VH view = A();
            TH data = headers.get(column);
            view.b(data, column);
            listenForClick(view, headerListener, data, row, column);
            return view;
        }
        if (E(body, row)) {
            VS view = C();
            view.d(body.get(row), row, column);
            return view;
        }
        if (column < 0) {
            VFB view = D();
            TB data = firstBody.get(row);
            view.c(data, row);
            listenForClick(view, firstBodyListener, data, row, column);
            return view;
        }
        VB view = B();
        TB data = body.get(row);
        view.a(data, row, column);
        listenForClick(view, bodyListener, data, row, column);
        return view;
    }

    private static <T, V extends View> void listenForClick(final V view, final g_2<T, V> listener,
            final T data, final int row, final int column) {
        if (listener == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.a(data, view, row, column);
            }
        });
    }
}
