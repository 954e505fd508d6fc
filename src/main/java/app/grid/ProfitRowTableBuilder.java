/*
 * Builds the stock balance grid from a list of ProfitRow items and makes its data rows open the
 * goods editor. buildTable fills one adapter: the goods name title over the first column, the
 * quantity, price and sum titles over the other columns, and the same rows as both the first
 * column and the body. It keeps the rows in a field that the click listener reads when a cell is
 * tapped. A tap on any row but the last splits values[0] into an id and a name and starts
 * RefGoodsActivityEdit with a Goods built from them.
 */
package app.grid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.inqbarna.tablefixheaders.adapters.TableAdapter;
import com.rallerel.vadim.sales_system.Goods;
import com.rallerel.vadim.sales_system.R;
import com.rallerel.vadim.sales_system.RefGoodsActivityEdit;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter.ClickListener;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the stock balance table adapter for ProfitRow items, with three data column titles.
 */
public class ProfitRowTableBuilder {

    private final Context context;
    private List<ProfitRow> rows;

    public ProfitRowTableBuilder(final Context context) {
        this.context = context;
    }

    /**
     * The order must match values[1..3] of each ProfitRow, since column N shows values[N+1].
     */
    private List<String> columnTitles() {
        return Arrays.asList(
                context.getString(R.string.quantity),
                context.getString(R.string.price),
                context.getString(R.string.sum));
    }

    public TableAdapter buildTable(final List<ProfitRow> rows) {
        final ProfitRowTableAdapter adapter = new ProfitRowTableAdapter(context);
        // Stored in the shared field, not captured by the listener, so a later buildTable call
        // also changes which row counts as last for adapters built earlier.
        this.rows = rows;
        adapter.setFirstHeader(this.context.getString(R.string.refGoodsName));
        adapter.setHeader(columnTitles());
        adapter.setFirstBody(this.rows);
        adapter.setBody(this.rows);
        attachListeners(adapter);
        return adapter;
    }

    /**
     * The same listener serves the first column and the body, so a tap anywhere in a row opens
     * that row's goods item.
     */
    private void attachListeners(final ProfitRowTableAdapter adapter) {
        ClickListener<String, ProfitCellView> headerClickListeners = new ClickListener<String, ProfitCellView>() {
            @Override
            public void onClickItem(
                    final String data, final ProfitCellView cellView, final int rowPosition, final int colPosition
            ) {

            }
        };

        ClickListener<ProfitRow, ProfitCellView> dataClickListeners = new ClickListener<ProfitRow, ProfitCellView>() {
            @Override
            public void onClickItem(
                    final ProfitRow data, final ProfitCellView cellView, final int rowPosition, final int colPosition
            ) {

                // Clicking any cell of the last row, the total, opens nothing.
                if (rowPosition == rows.size() - 1) return;
                // Same split as in StockTableBuilder: "42 Milk" gives id "42" and name " Milk".
                final String itemId = data.values[0].substring(0, data.values[0].indexOf(" "));
                final String itemName = data.values[0].substring(data.values[0].indexOf(" "));
                openGoodsEditor(itemId, itemName);
            }
        };

        adapter.setClickListenerFirstHeader(headerClickListeners);
        adapter.setClickListenerHeader(headerClickListeners);
        adapter.setClickListenerFirstBody(dataClickListeners);
        adapter.setClickListenerBody(dataClickListeners);
    }

    private void openGoodsEditor(String itemId, final String itemName) {
        // From "42 Milk" this gives 42. A negative id opens nothing.
        final long id = Long.parseLong(itemId);
        if (id < 0) return;
        final Bundle obj = new Bundle();
        final Goods ref = new Goods();
        ref.setId(id);
        ref.setName(itemName);
        // The editor gets only the id and the name. The other Goods fields keep whatever a new
        // Goods holds.
        obj.putSerializable("obj", ref);
        final Intent intent = new Intent(context, RefGoodsActivityEdit.class);
        intent.putExtras(obj);
        // Needed because the builder may hold a non-activity Context, and the platform only starts
        // an activity from one of those with this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
