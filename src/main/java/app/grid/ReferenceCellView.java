package app.grid;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallerel.vadim.sales_system.R;

import h6.a_2.f_2;
import h6.a_2.h_2;
import h6.a_2.i_2;
import h6.a_2.j_2;
import h6.a_2.k_2;

/**
 * One view type serves every role in the turnover grid. The bound method sets text, style and
 * background.
 */
public class ReferenceCellView extends FrameLayout implements i_2<String>, j_2<String>,
        h_2<TurnoverRow>, f_2<TurnoverRow>, k_2<TurnoverRow> {

    private final Context context;
    private TextView label;
    private View background;

    public ReferenceCellView(final Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.text_view_group, this, true);
        label = findViewById(R.id.tv_text);
        background = findViewById(R.id.vg_root);
    }

    @Override
    public void d(final TurnoverRow data, final int rowPosition, final int columnPosition) {
        // Only column 0 shows the title, uppercased, and title must be non-null. Every other
        // column stays blank.
        String combinedText = columnPosition == 0 ? data.title.toUpperCase() : "";
        label.setText(combinedText);
        label.setTypeface(null, Typeface.BOLD);
        background.setBackgroundResource(R.drawable.cell_blue_border_bottom_right_gray);
    }

    @Override
    public void e(final String data) {
        label.setText(data.toUpperCase());
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(17);
        background.setBackgroundResource(R.drawable.cell_header_border_bottom_right_gray);
    }

    @Override
    public void a(final TurnoverRow data, final int rowPosition, final int columnPosition) {
        // Column N shows values[N+1], because values[0] is what c() shows. Example: column 0 reads
        // values[1].
        label.setText(data.values[columnPosition+1]);
        label.setTypeface(null, Typeface.NORMAL);
        label.setGravity(17);
        // Even rows are light gray and odd rows white. c() uses the same rule, so the two sides of
        // a row match.
        background.setBackgroundResource(rowPosition % 2 == 0 ?
                R.drawable.cell_lightgray_border_bottom_right_gray :
                R.drawable.cell_white_border_bottom_right_gray);
    }

    @Override
    public void c(final TurnoverRow data, final int rowPosition) {
        label.setText(data.values[0]);
        label.setTypeface(null, Typeface.NORMAL);
        // Left side and data cells differ only in this gravity and in which value they read.
        label.setGravity(8388611);
        background.setBackgroundResource(rowPosition % 2 == 0 ?
                R.drawable.cell_lightgray_border_bottom_right_gray :
                R.drawable.cell_white_border_bottom_right_gray);
    }


    @Override
    public void b(final String data, final int columnPosition) {
        label.setText(data.toUpperCase());
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(17);
        background.setBackgroundResource(R.drawable.cell_header_border_bottom_right_gray);
    }

}
