/*
 * A table cell view for ProfitRow data. It inflates one text layout into itself, and five binder
 * callbacks restyle the same label and background for the first header, the other headers, section
 * rows, the first (name) column and the data columns. The constructor finishes initViews() before
 * any bind call can arrive, and every bind method writes to label and background. Headers are bold
 * and upper-cased, body cells use the normal typeface, and body rows alternate light gray and
 * white by row position.
 */
package app.grid;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallerel.vadim.sales_system.R;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter.BodyBinder;
import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter.FirstBodyBinder;
import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter.FirstHeaderBinder;
import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter.HeaderBinder;
import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter.SectionBinder;

public class ProfitCellView extends FrameLayout implements FirstHeaderBinder<String>,
        HeaderBinder<String>, SectionBinder<ProfitRow>, BodyBinder<ProfitRow>, FirstBodyBinder<ProfitRow> {

    /**
     * Must be assigned before initViews() runs, because that method reads it to get a
     * LayoutInflater.
     */
    private final Context context;
    private TextView label;
    private View background;

    public ProfitCellView(final Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // The third argument, true, attaches the inflated layout to this cell, so the findViewById
        // calls below search inside it.
        LayoutInflater.from(context).inflate(R.layout.text_view_group, this, true);
        label = findViewById(R.id.tv_text);
        background = findViewById(R.id.vg_root);
    }

    @Override
    public void bindSection(final ProfitRow data, final int rowPosition, final int columnPosition) {
        // Only column 0 of a section row shows the upper-cased title; every other column of that
        // row is blank.
        String combinedText = columnPosition == 0 ? data.title.toUpperCase() : "";
        label.setText(combinedText);
        label.setTypeface(null, Typeface.BOLD);
        background.setBackgroundResource(R.drawable.cell_blue_border_bottom_right_gray);
    }

    @Override
    public void bindFirstHeader(final String data) {
        label.setText(data.toUpperCase());
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        background.setBackgroundResource(R.drawable.cell_header_border_bottom_right_gray);
    }

    @Override
    public void bindBody(final ProfitRow data, final int rowPosition, final int columnPosition) {
        // A ProfitRow holds four values, so body columns 0 to 2 map onto values[1] to values[3].
        // Column 3 would read past the array and throw ArrayIndexOutOfBoundsException.
        label.setText(data.values[columnPosition+1]);
        label.setTypeface(null, Typeface.NORMAL);
        label.setGravity(Gravity.CENTER);
        // Even rows are light gray and odd rows white, the same rule bindFirstBody() uses.
        background.setBackgroundResource(rowPosition % 2 == 0 ?
                R.drawable.cell_lightgray_border_bottom_right_gray :
                R.drawable.cell_white_border_bottom_right_gray);
    }

    @Override
    public void bindFirstBody(final ProfitRow data, final int rowPosition) {
        label.setText(data.values[0]);
        label.setTypeface(null, Typeface.NORMAL);
        // Names in the first column align to the start, while header and data cells are centered.
        label.setGravity(Gravity.START);
        background.setBackgroundResource(rowPosition % 2 == 0 ?
                R.drawable.cell_lightgray_border_bottom_right_gray :
                R.drawable.cell_white_border_bottom_right_gray);
    }


    @Override
    public void bindHeader(final String data, final int columnPosition) {
        label.setText(data.toUpperCase());
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        background.setBackgroundResource(R.drawable.cell_header_border_bottom_right_gray);
    }

}
