// Stand-in for TableFixHeaders' TableAdapter interface: what TableFixHeaders asks of
// the table it shows. Row -1 is the header row and column -1 the first column; the cell at row
// -1, column -1 is the top-left corner (the first header).
package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface TableAdapter {

    // Body rows, not counting the header row.
    int getRowCount();

    // Body columns, not counting the first column.
    int getColumnCount();

    // A new, bound view for one cell.
    View getView(int row, int column, ViewGroup parent);

    // Width in pixels of a column (-1 = the first column).
    int getWidth(int column);

    // Height in pixels of a row (-1 = the header row).
    int getHeight(int row);
}
