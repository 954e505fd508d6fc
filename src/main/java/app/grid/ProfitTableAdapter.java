package app.grid;

import android.content.Context;

import com.rallerel.vadim.sales_system.R;

import java.util.Arrays;
import java.util.List;

/**
 * Binds StockRow items; every cell role uses StockCellView.
 */
class ProfitTableAdapter extends
        h6.a_2
                <String, StockCellView, String, StockCellView, StockRow, StockCellView,
                        StockCellView, StockCellView> {

    private final Context context;

    public ProfitTableAdapter(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected boolean E(final List<StockRow> itemList, int rowPosition) {
        final StockRow obj = itemList.get(rowPosition);
        return obj.isSelectable();
    }

    @Override
    protected StockCellView z() {
        return new StockCellView(this.context);
    }

    @Override
    protected StockCellView A() {
        return new StockCellView(this.context);
    }

    @Override
    protected StockCellView B() {
        return new StockCellView(this.context);
    }


    @Override
    protected StockCellView D() {
        return new StockCellView(this.context);
    }


    @Override
    protected StockCellView C() {
        return new StockCellView(this.context);
    }

    @Override
    protected int r() {
        return (int) this.context.getResources().getDimension(R.dimen._45dp);
    }


    @Override
    protected List<Integer> w() {
        // There are 6 widths for the 5 titles in ProfitTableBuilder, so changing the columns means
        // editing both lists.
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
    protected int v() {
        return (int) this.context.getResources().getDimension(R.dimen._35dp);
    }

    @Override
    protected int y() {
        return (int) this.context.getResources().getDimension(R.dimen._25dp);
    }
}
