/*
 * Builds the turnover table adapter from a list of TurnoverRow. buildTable() keeps the list, sets
 * the goods-name first header and twelve column titles, and uses the same rows for both the first
 * column and the body. It then attaches the click listeners. Clicking a first-column or body cell
 * on any row except the last parses an id and a name from the row's first value and opens
 * RefGoodsActivityEdit for that item. The rows field links buildTable() to the listener, so
 * buildTable() must run before clicks arrive.
 */
package app.grid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.snackbar.Snackbar;
import com.inqbarna.tablefixheaders.adapters.TableAdapter;
import com.rallerel.vadim.sales_system.Goods;
import com.rallerel.vadim.sales_system.R;
import com.rallerel.vadim.sales_system.RefGoodsActivityEdit;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter.ClickListener;

import java.util.Arrays;
import java.util.List;

public class StockTableBuilder {

    private final Context context;
    /**
     * Written by buildTable() and read by the data click listener, which compares rowPosition with
     * the list's last index.
     */
    private List<TurnoverRow> rows;

    public StockTableBuilder(final Context context) {
        this.context = context;
    }

    private List<String> columnTitles() {
        // Four groups of three titles: bal, in, out, then bal again. Each group covers quantity,
        // price and sum, and each title is its two strings joined by a space.
        return Arrays.asList(
                context.getString(R.string.bal)+" "+context.getString(R.string.quantity),
                context.getString(R.string.bal)+" "+context.getString(R.string.price),
                context.getString(R.string.bal)+" "+context.getString(R.string.sum),
                context.getString(R.string.in)+" "+context.getString(R.string.quantity),
                context.getString(R.string.in)+" "+context.getString(R.string.price),
                context.getString(R.string.in)+" "+context.getString(R.string.sum),
                context.getString(R.string.out)+" "+context.getString(R.string.quantity),
                context.getString(R.string.out)+" "+context.getString(R.string.price),
                context.getString(R.string.out)+" "+context.getString(R.string.sum),

                context.getString(R.string.bal)+" "+context.getString(R.string.quantity),
                context.getString(R.string.bal)+" "+context.getString(R.string.price),
                context.getString(R.string.bal)+" "+context.getString(R.string.sum));
    }

    public TableAdapter buildTable(final List<TurnoverRow> rows) {
        final StockTableAdapter adapter = new StockTableAdapter(context);
        this.rows = rows;
        adapter.setFirstHeader(this.context.getString(R.string.refGoodsName));
        adapter.setHeader(columnTitles());
        // One list feeds both the first column and the body, so each row's name and figures come
        // from the same object.
        adapter.setFirstBody(this.rows);
        adapter.setBody(this.rows);
        attachListeners(adapter);
        return adapter;
    }

    private void attachListeners(final StockTableAdapter adapter) {
        ClickListener<String, ReferenceCellView> headerClickListeners = new ClickListener<String, ReferenceCellView>() {
            @Override
            public void onClickItem(
                    final String data, final ReferenceCellView cellView, final int rowPosition, final int columnPosition) {

            }
        };

        ClickListener<TurnoverRow, ReferenceCellView> dataClickListeners = new ClickListener<TurnoverRow, ReferenceCellView>() {
            @Override
            public void onClickItem(
                    final TurnoverRow data, final ReferenceCellView cellView, final int rowPosition, final int columnPosition) {

                // A click on the last row never opens the editor.
                if (rowPosition == rows.size() - 1) return;
                // values[0] is split at its first space: "7 Bolt" gives itemId "7" and itemName "
                // Bolt", with the space kept. A value without a space makes indexOf return -1, and
                // substring then throws StringIndexOutOfBoundsException.
                final String itemId = data.values[0].substring(0, data.values[0].indexOf(" "));
                final String itemName = data.values[0].substring(data.values[0].indexOf(" "));
                openGoodsEditor(itemId, itemName);
            }
        };

        ClickListener<TurnoverRow, ReferenceCellView> rowHeaderCellClickListener = new ClickListener<TurnoverRow, ReferenceCellView>() {
            @Override
            public void onClickItem(
                    final TurnoverRow data, final ReferenceCellView cellView, final int rowPosition, final int columnPosition) {
                Snackbar.make(cellView, "Click on " + data.title + " (" + rowPosition + "," + columnPosition + ")",
                        Snackbar.LENGTH_SHORT).show();
            }
        };


        // Header clicks go to a listener that does nothing; first-column and body clicks share the
        // editor-opening listener.
        adapter.setClickListenerFirstHeader(headerClickListeners);
        adapter.setClickListenerHeader(headerClickListeners);
        adapter.setClickListenerFirstBody(dataClickListeners);
        adapter.setClickListenerBody(dataClickListeners);
    }

    private void openGoodsEditor(String itemId, final String itemName) {
        // parseLong throws NumberFormatException for a non-numeric id. Negative ids return without
        // starting the editor.
        final long id = Long.parseLong(itemId);
        if ( id < 0) return;
        Bundle obj = new Bundle();
        final Goods ref = new Goods();
        ref.setId(id);
        ref.setName(itemName);
        // The Goods object is passed in the intent extras under the key "obj".
        obj.putSerializable("obj", ref);
        Intent intent = new Intent(context, RefGoodsActivityEdit.class);
        intent.putExtras(obj);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; with it, any context given to the constructor can start the
        // editor.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
