/*
 * A serializable table row whose values array holds the name in slot 0, followed by three figures;
 * isSelectable() returns false for every row.
 */
package app.grid;

import java.io.Serializable;

public class ProfitRow implements Serializable {

    public final String title = null;
    public final String[] values;

    public ProfitRow(String name, String firstValue, String secondValue, String thirdValue) {
        this.values = new String[]{name, firstValue, secondValue, thirdValue};
    }

    boolean isSelectable() {
        return false;
    }
}
