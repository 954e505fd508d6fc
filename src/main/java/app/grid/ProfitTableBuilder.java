/*
 * Builds a profit table adapter from a list of StockRow. buildTable() stores the rows and sets the
 * goods-name first header and five localized column titles. It uses the same rows for both the
 * first column and the body, then wires the click listeners. A first-column or body click on any
 * row except the last splits the row's first value into an id and a name, then opens
 * RefGoodsActivityEdit with a Goods object built from them. The click listener reads the rows
 * field, so buildTable() must run before any click.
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

public class ProfitTableBuilder {

    private final Context context;
    /**
     * Set by buildTable() and read by the data click listener to find the last row's index.
     */
    private List<StockRow> rows;

    public ProfitTableBuilder(final Context context) {
        this.context = context;
    }

    private List<String> columnTitles() {
        return Arrays.asList(
                context.getString(R.string.quantity),
                context.getString(R.string.purchase),
                context.getString(R.string.sales),
                context.getString(R.string.profit),
                context.getString(R.string.profit_percent));
    }

    public TableAdapter buildTable(final List<StockRow> rows) {
        final ProfitTableAdapter adapter = new ProfitTableAdapter(context);
        this.rows = rows;
        adapter.setFirstHeader(this.context.getString(R.string.refGoodsName));
        adapter.setHeader(columnTitles());
        adapter.setFirstBody(this.rows);
        // One list feeds both the first column and the body, so values[0] and values[1] to
        // values[5] of a row come from the same object.
        adapter.setBody(this.rows);
        attachListeners(adapter);
        return adapter;
    }

    private void attachListeners(final ProfitTableAdapter adapter) {
        ClickListener<String, StockCellView> headerClickListeners = new ClickListener<String, StockCellView>() {
            @Override
            public void onClickItem(
                    final String data, final StockCellView cellView, final int rowPosition, final int colPosition
            ) {

            }
        };

        ClickListener<StockRow, StockCellView> dataClickListeners = new ClickListener<StockRow, StockCellView>() {
            @Override
            public void onClickItem(
                    final StockRow data, final StockCellView cellView, final int rowPosition, final int colPosition
            ) {

                // A click on the last row of the list never opens the editor.
                if (rowPosition == rows.size() - 1) return;
                // values[0] must start with the id and a space. For "42 Hammer", itemId is "42"
                // and itemName is " Hammer", keeping the leading space. Without a space, indexOf
                // returns -1 and substring throws StringIndexOutOfBoundsException.
                final String itemId = data.values[0].substring(0, data.values[0].indexOf(" "));
                final String itemName = data.values[0].substring(data.values[0].indexOf(" "));
                openGoodsEditor(itemId, itemName);
            }
        };

        ClickListener<StockRow, StockCellView> rowHeaderCellClickListener = new ClickListener<StockRow, StockCellView>() {
            @Override
            public void onClickItem(
                    final StockRow data, final StockCellView cellView, final int rowPosition, final int colPosition
            ) {
                Snackbar.make(cellView, "Click on " + data.title + " (" + rowPosition + "," + colPosition + ")",
                        Snackbar.LENGTH_SHORT).show();
            }
        };


        // Both header kinds get the listener that does nothing; first-column and body cells share
        // the editor-opening listener.
        adapter.setClickListenerFirstHeader(headerClickListeners);
        adapter.setClickListenerHeader(headerClickListeners);
        adapter.setClickListenerFirstBody(dataClickListeners);
        adapter.setClickListenerBody(dataClickListeners);
    }

    private void openGoodsEditor(String itemId, final String itemName) {
        // parseLong throws NumberFormatException for a non-numeric id. A negative id returns
        // without opening anything.
        final long id = Long.parseLong(itemId);
        if ( id < 0 ) return;
        final Bundle obj = new Bundle();
        final Goods ref = new Goods();
        ref.setId(id);
        ref.setName(itemName);
        // The Goods object travels in the intent extras under the key "obj".
        obj.putSerializable("obj", ref);
        final Intent intent = new Intent(context, RefGoodsActivityEdit.class);
        intent.putExtras(obj);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so this flag lets any context be passed to the constructor.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
