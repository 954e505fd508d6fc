/*
 * Supplies the fixed-header table that ProfitRowTableBuilder fills with ProfitRow items, creating
 * a ProfitCellView for every cell role and sizing rows and columns from dimension resources. A row
 * is reported as a section when its isSelectable() is true, so it takes the section height instead
 * of the body height. Every size is read through the Context given at construction, so it follows
 * the device density.
 */
package app.grid;

import android.content.Context;

import com.rallerel.vadim.sales_system.R;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Binds ProfitRow items; every cell role uses ProfitCellView.
 */
class ProfitRowTableAdapter extends
        TableFixHeaderAdapter
                <String, ProfitCellView, String, ProfitCellView, ProfitRow, ProfitCellView,
                        ProfitCellView, ProfitCellView> {

    /**
     * Held for the adapter's life; each inflate method and each size lookup goes through it.
     */
    private final Context context;

    public ProfitRowTableAdapter(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected boolean isSection(final List<ProfitRow> itemList, int rowPosition) {
        // A ProfitRow whose isSelectable() returns true is reported as a section, so it is built
        // by inflateSection and sized by getSectionHeight.
        return itemList.get(rowPosition).isSelectable();
    }

    @Override
    protected ProfitCellView inflateFirstHeader() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected ProfitCellView inflateHeader() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected ProfitCellView inflateBody() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected ProfitCellView inflateFirstBody() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected ProfitCellView inflateSection() {
        return new ProfitCellView(this.context);
    }

    @Override
    protected int getBodyHeight() {
        // getDimension returns pixels as a float and the cast truncates: at a density of 2.625,
        // 45dp is 118.125 px and becomes 118.
        return (int) this.context.getResources().getDimension(R.dimen._45dp);
    }

    @Override
    protected List<Integer> getHeaderWidths() {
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
    protected int getHeaderHeight() {
        return (int) this.context.getResources().getDimension(R.dimen._35dp);
    }

    @Override
    protected int getSectionHeight() {
        return (int) this.context.getResources().getDimension(R.dimen._25dp);
    }
}
