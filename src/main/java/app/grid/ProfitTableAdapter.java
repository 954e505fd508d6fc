/*
 * Supplies a fixed-header table with its cell views and sizes. Each cell role gets a new
 * StockCellView built on the stored context, and row heights and column widths come from dimension
 * resources. Section rows are decided per StockRow. ProfitTableBuilder creates this adapter and
 * fills in its headers, rows and click listeners.
 */
package app.grid;

import android.content.Context;

import com.rallerel.vadim.sales_system.R;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter;

import java.util.Arrays;
import java.util.List;

class ProfitTableAdapter extends
        TableFixHeaderAdapter
                <String, StockCellView, String, StockCellView, StockRow, StockCellView,
                        StockCellView, StockCellView> {

    private final Context context;

    public ProfitTableAdapter(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected boolean isSection(final List<StockRow> itemList, int rowPosition) {
        // Returns false for every row, because StockRow.isSelectable() always does. rowPosition
        // must be a valid index into itemList, or get() throws.
        final StockRow obj = itemList.get(rowPosition);
        return obj.isSelectable();
    }

    @Override
    protected StockCellView inflateFirstHeader() {
        return new StockCellView(this.context);
    }

    @Override
    protected StockCellView inflateHeader() {
        return new StockCellView(this.context);
    }

    @Override
    protected StockCellView inflateBody() {
        return new StockCellView(this.context);
    }


    @Override
    protected StockCellView inflateFirstBody() {
        return new StockCellView(this.context);
    }


    @Override
    protected StockCellView inflateSection() {
        return new StockCellView(this.context);
    }

    @Override
    protected int getBodyHeight() {
        // getDimension() returns pixels as a float and the cast drops the fraction, so 45dp at a
        // density of 1.5 gives 67 pixels rather than 67.5.
        return (int) this.context.getResources().getDimension(R.dimen._45dp);
    }


    @Override
    protected List<Integer> getHeaderWidths() {
        // Six widths: the name column, then one for each of the five titles in
        // ProfitTableBuilder.columnTitles(). This matches StockRow, whose values hold the name
        // plus five figures.
        return Arrays.asList(
                (int) this.context.getResources().getDimension(R.dimen._220dp),
                (int) this.context.getResources().getDimension(R.dimen._70dp),
                (int) this.context.getResources().getDimension(R.dimen._110dp),
                (int) this.context.getResources().getDimension(R.dimen._110dp),
                (int) this.context.getResources().getDimension(R.dimen._110dp),
                (int) this.context.getResources().getDimension(R.dimen._80dp)
        );
    }


    @Override
    protected int getHeaderHeight() {
        // The header height is converted to whole pixels the same way as the body height.
        return (int) this.context.getResources().getDimension(R.dimen._35dp);
    }

    @Override
    protected int getSectionHeight() {
        return (int) this.context.getResources().getDimension(R.dimen._25dp);
    }
}
