package app.grid;

import android.content.Context;

import com.rallerel.vadim.sales_system.R;

import java.util.Arrays;
import java.util.List;

/**
 * Binds TurnoverRow items; every cell role uses ReferenceCellView.
 */
class StockTableAdapter
        extends h6.a_2
        <String, ReferenceCellView, String, ReferenceCellView, TurnoverRow, ReferenceCellView,
                ReferenceCellView, ReferenceCellView> {

    private final Context context;

    public StockTableAdapter(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected boolean E(final List<TurnoverRow> itemList, int rowPosition) {
        final TurnoverRow obj = itemList.get(rowPosition);
        return obj.isSelectable();
    }

    @Override
    protected ReferenceCellView z() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected ReferenceCellView A() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected ReferenceCellView B() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected ReferenceCellView D() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected ReferenceCellView C() {
        return new ReferenceCellView(this.context);
    }

    @Override
    protected int r() {
        // getDimension returns pixels as a float, and the cast drops the fraction. Example: 45dp
        // at density 2.625 is 118.125, which becomes 118.
        return (int) this.context.getResources().getDimension(R.dimen._45dp);
    }


    @Override
    protected List<Integer> w() {
        // There are 13 widths for the 12 titles in StockTableBuilder, so adding or removing a
        // column means editing both lists.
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
    protected int v() {
        return (int) this.context.getResources().getDimension(R.dimen._35dp);
    }

    @Override
    protected int y() {
        return (int) this.context.getResources().getDimension(R.dimen._25dp);
    }
}
