/*
 * A serializable table row whose values array holds the name in slot 0 and five figures after it,
 * so values[1] to values[5] fill five body columns. isSelectable() returns false for every row.
 */
package app.grid;

import java.io.Serializable;

public class StockRow implements Serializable {

    public final String title = null;
    public final String[] values;

    public StockRow(String name, String firstValue, String secondValue, String thirdValue, String fourthValue,
            String fifthValue) {
        this.values = new String[]{name, firstValue, secondValue, thirdValue, fourthValue, fifthValue};
    }

    boolean isSelectable() {
        return false;
    }
}
