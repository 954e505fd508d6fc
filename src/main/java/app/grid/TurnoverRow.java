package app.grid;

import java.io.Serializable;

/**
 * One row of the goods movement table. values[0] holds "id name" and values[1..12] the opening
 * balance, in, out and closing balance, each as quantity, price and sum.
 */
public class TurnoverRow implements Serializable {

    /**
     * The title is null for every instance.
     */
    public final String title = null;
    public final String[] values;

    public TurnoverRow(String name, String... columns) {
        this.values = new String[columns.length + 1];
        this.values[0] = name;
        System.arraycopy(columns, 0, this.values, 1, columns.length);
    }

    /**
     * No row of this type is selectable.
     */
    boolean isSelectable() {
        return false;
    }
}
