package app.grid;

import android.content.Context;

import com.rallerel.vadim.sales_system.R;

import java.util.Arrays;
import java.util.List;

/**
 * Binds ProfitRow items; every cell role uses ProfitCellView.
 */
class ProfitRowTableAdapter extends
        h6.a_2
                <String, ProfitCellView, String, ProfitCellView, ProfitRow, ProfitCellView,
                        ProfitCellView, ProfitCellView> {

    private final Context context;

    public ProfitRowTableAdapter(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected boolean E(final List<ProfitRow> itemList, int rowPosition) {
        return itemList.get(rowPosition).isSelectable();
    }

    @Override
    protected ProfitCellView z() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected ProfitCellView A() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected ProfitCellView B() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected ProfitCellView D() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected ProfitCellView C() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected int r() {
        return (int) this.context.getResources().getDimension(R.dimen._45dp);
    }

    @Override
    protected List<Integer> w() {
        // The first width is the name column, then one for each of the 3 titles in
        // ProfitRowTableBuilder.
        return Arrays.asList(
                (int) this.context.getResources().getDimension(R.dimen._220dp),
                (int) this.context.getResources().getDimension(R.dimen._90dp),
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
