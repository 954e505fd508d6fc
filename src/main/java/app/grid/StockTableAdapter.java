/*
 * Supplies a fixed-header table of TurnoverRow data with its cells and sizes. Each cell role gets
 * a new ReferenceCellView built on the stored context, and heights and widths come from dimension
 * resources. isSection asks each row whether it is selectable. StockTableBuilder creates this
 * adapter and fills in its headers, rows and listeners.
 */
package app.grid;

import android.content.Context;

import com.rallerel.vadim.sales_system.R;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter;

import java.util.Arrays;
import java.util.List;

class StockTableAdapter
        extends TableFixHeaderAdapter
        <String, ReferenceCellView, String, ReferenceCellView, TurnoverRow, ReferenceCellView,
                ReferenceCellView, ReferenceCellView> {

    private final Context context;

    public StockTableAdapter(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected boolean isSection(final List<TurnoverRow> itemList, int rowPosition) {
        // Returns TurnoverRow.isSelectable() for the row at rowPosition, which must be a valid
        // index into itemList.
        final TurnoverRow obj = itemList.get(rowPosition);
        return obj.isSelectable();
    }

    @Override
    protected ReferenceCellView inflateFirstHeader() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected ReferenceCellView inflateHeader() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected ReferenceCellView inflateBody() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected ReferenceCellView inflateFirstBody() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected ReferenceCellView inflateSection() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected int getBodyHeight() {
        // The float pixel size from getDimension() is truncated by the cast; for example, 67.5
        // becomes 67.
        return (int) this.context.getResources().getDimension(R.dimen._45dp);
    }


    @Override
    protected List<Integer> getHeaderWidths() {
        // Thirteen widths: the name column, then one for each of the twelve titles in
        // StockTableBuilder.columnTitles(). ReferenceCellView shows values[column+1], so the
        // twelve body columns read values[1] to values[12] of each TurnoverRow.
        return Arrays.asList(
                (int) this.context.getResources().getDimension(R.dimen._180dp),
                (int) this.context.getResources().getDimension(R.dimen._80dp),
                (int) this.context.getResources().getDimension(R.dimen._90dp),
                (int) this.context.getResources().getDimension(R.dimen._110dp),
                (int) this.context.getResources().getDimension(R.dimen._80dp),
                (int) this.context.getResources().getDimension(R.dimen._90dp),
                (int) this.context.getResources().getDimension(R.dimen._110dp),
                (int) this.context.getResources().getDimension(R.dimen._80dp),
                (int) this.context.getResources().getDimension(R.dimen._90dp),
                (int) this.context.getResources().getDimension(R.dimen._110dp),
                (int) this.context.getResources().getDimension(R.dimen._80dp),
                (int) this.context.getResources().getDimension(R.dimen._90dp),
                (int) this.context.getResources().getDimension(R.dimen._110dp)
        );
    }


    @Override
    protected int getHeaderHeight() {
        // The header height is converted from a dimension resource to whole pixels, the same way
        // as the body height.
        return (int) this.context.getResources().getDimension(R.dimen._35dp);
    }

    @Override
    protected int getSectionHeight() {
        return (int) this.context.getResources().getDimension(R.dimen._25dp);
    }
}
