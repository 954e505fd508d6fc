/*
 * Checks AvgCostDatabase against fixed documents from ReportsTest. It covers average purchase cost
 * rows chained day by day, partial and full recalculation, separate rows for goods sharing a name,
 * locale-independent balances, the stored actuality date and the totals of the movement report.
 * Each test builds its documents and recalculates. It then compares either AvgPurchaseCost rows
 * read straight from the database or the rows the reports return.
 */
package com.rallerel.vadim.sales_system;

import static com.rallerel.vadim.sales_system.Driver.DF;
import static com.rallerel.vadim.sales_system.ReportsTest.day;
import static com.rallerel.vadim.sales_system.ReportsTest.doc;
import static com.rallerel.vadim.sales_system.ReportsTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.grid.ProfitRow;
import app.grid.StockRow;
import app.grid.TurnoverRow;

/** The rules under the reports: AvgCostDatabase's running average cost, actuality date and movement report. */
@RunWith(RobolectricTestRunner.class)
public class AvgCostTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own AvgCostDatabase.
     */
    private final AvgCostDatabase db = new AvgCostDatabase(Driver.context());

    /** AvgPurchaseCost rows of a goods: "day: purchaseQuantity purchaseSum avgSum balanceQuantity balanceSum sellPriceBalance". */
    private static List<String> costRows(Goods g) {
        Cursor c = new SalesDbHelper(Driver.context()).getReadableDatabase().rawQuery(
                "SELECT _date, purchaseQuantity, purchaseSum, avgSum, balanceQuantity, balanceSum,"
                        + " balance_sum_sell_price FROM AvgPurchaseCost WHERE goodsID = ? ORDER BY _date",
                new String[]{String.valueOf(g.getId())});
        // Prints up to two decimals, drops trailing zeros and uses a dot in any locale: 144.0
        // prints 144 and 33.6 prints 33.6.
        DecimalFormat f = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        List<String> rows = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        while (c.moveToNext()) {
            cal.setTimeInMillis(c.getLong(0));
            // Only the day of the month is kept, so rows can be told apart only within one month.
            StringBuilder s = new StringBuilder(cal.get(Calendar.DAY_OF_MONTH) + ":");
            for (int i = 1; i <= 6; i++) s.append(' ').append(f.format(c.getDouble(i)));
            rows.add(s.toString());
        }
        c.close();
        return rows;
    }

    @Test
    public void averageCostChainsFromDayToDay() throws Exception {
        ReportsTest.fixture();
        doc(2, day(13), row(ReportsTest.milk, "13", "130", "0")); // 13 of the 12 left
        db.recalculateAvgCost(DF.format(day(1)), DF.format(day(31)), true);
        // Jan 12: (100 + 80) / 15 = 12 each, 3 sold cost 36, 12 left worth 144 (found again after
        // Salt's Jan 11 row came between); Jan 13: the sale goes below zero, cost 0 and sum reset
        assertEquals(Arrays.asList("10: 10 100 0 10 100 150", "12: 5 80 36 12 144 165", "13: 0 0 0 -1 0 35"),
                costRows(ReportsTest.milk));
        assertEquals(Arrays.asList("12: 0 0 0 -2 0 -20"), costRows(ReportsTest.bread));
        assertEquals(Arrays.asList("11: 1 1 0 1 1 2", "12: 0 0 1 0 0 0"), costRows(ReportsTest.salt));
    }

    @Test
    public void recalculationFromStartDateRebuildsOnlyLaterRows() throws Exception {
        ReportsTest.fixture();
        Goods milk = ReportsTest.milk;
        db.recalculateAvgCost(DF.format(day(1)), DF.format(day(31)), true);
        doc(1, day(10), row(milk, "10", "100", "150"));
        doc(1, day(12), row(ReportsTest.bread, "4", "20", "40"));
        doc(2, day(13), row(milk, "1", "20", "0"));

        // With false, the start-date row is left as it was and no row is written past the end
        // date, while the rows in between are rebuilt.
        db.recalculateAvgCost(DF.format(day(10)), DF.format(day(12)), false);
        // Jan 10 kept as it was, Jan 12 rebuilt with Bread's purchase, Jan 13 beyond the end date
        assertEquals(Arrays.asList("10: 10 100 0 10 100 150", "12: 5 80 36 12 144 165"), costRows(milk));
        // Bread starts day 12 at -2 with nothing bought; buying 4 for 20 gives 5 each, the 2 sold
        // cost 10, and 2 remain worth 10.
        assertEquals(Arrays.asList("12: 4 20 10 2 10 20"), costRows(ReportsTest.bread));

        // With true, the start-date row is rebuilt as well, taking in the second day-10 purchase,
        // and a row for the day-13 sale is written. Traced: 200 + 80 for 25 units; selling 3 costs
        // 33.6 and leaves 22 worth 246.4; selling 1 on day 13 costs 11.2 and leaves 21 worth
        // 235.2.
        db.recalculateAvgCost(DF.format(day(10)), DF.format(day(12)), true);
        // (200 + 80) / 25 = 11.2 each
        List<String> full = Arrays.asList("10: 20 200 0 20 200 300", "12: 5 80 33.6 22 246.4 315",
                "13: 0 0 11.2 21 235.2 295");
        assertEquals(full, costRows(milk));
        // a row past the end date stays
        db.recalculateAvgCost(DF.format(day(10)), DF.format(day(12)), false);
        assertEquals(full, costRows(milk));
    }

    @Test
    public void goodsOfTheSameNameKeepTheirOwnRows() throws Exception {
        ReportsTest.fixture();
        Goods milk = ReportsTest.milk, milk2 = Driver.goods("Milk", "", "3", "4");
        doc(1, day(11), row(milk2, "2", "6", "8"));
        doc(2, day(12), row(milk2, "1", "4", "0"));
        db.recalculateAvgCost(DF.format(day(1)), DF.format(day(31)), true);
        // Reports take a day as its epoch milliseconds written as text.
        String d12 = String.valueOf(day(12).getTime());

        List<ProfitRow> stock = db.buildBalanceReport(d12);
        // The price is the sell-price balance over the quantity, 165 / 12 = 13.75; the other Milk
        // bought 2 with a sell-price sum of 8 and sold 1, leaving 1 at 4.
        assertArrayEquals(new String[]{milk.getId() + " Milk", "12", "13.75", "165"}, stock.get(1).values);
        assertArrayEquals(new String[]{milk2.getId() + " Milk", "1", "4", "4"}, stock.get(2).values);
        // openings of the day before: Milk's 10 from Jan 10 and the other Milk's 2 from Jan 11
        List<TurnoverRow> turnover = db.buildTurnoverReport(d12, d12);
        assertArrayEquals(new String[]{"10", "2"}, new String[]{turnover.get(0).values[1], turnover.get(1).values[1]});
        List<StockRow> sales = db.buildProfitReport(d12, d12, false);
        // Quantities sold on day 12: 3 of Milk and 1 of the other Milk.
        assertArrayEquals(new String[]{"3", "1"}, new String[]{sales.get(1).values[1], sales.get(2).values[1]});
    }

    @Test
    public void goodsBalanceHasADotInAnyLocale() throws Exception {
        Goods rice = Driver.goods("Rice", "", "2", "3");
        doc(1, day(10), row(rice, "2.5", "5", "7.5"));
        db.recalculateAvgCost(DF.format(day(1)), DF.format(day(31)), true);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so the assertion would catch a balance
        // formatted with the default locale.
        Locale.setDefault(Locale.GERMANY);
        // The finally block restores the default locale for the tests that follow, even when the
        // assertion fails.
        try {
            assertEquals("2.5", db.getGoodsBalance(String.valueOf(day(11).getTime()), rice.getId()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void actualityDateIsStoredAndMovedBeforeADate() {
        assertTrue(db.setActualityDate(DF.format(day(5))));
        assertEquals(day(5), db.getActualityDate());
        // the day before, at midnight, across a month end
        db.setActualityBefore(new GregorianCalendar(2024, Calendar.MARCH, 1, 15, 30).getTime());
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime(), db.getActualityDate());
        // Text that does not parse returns false and leaves the stored date as it was.
        assertFalse(db.setActualityDate("no date"));
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime(), db.getActualityDate());
    }

    @Test
    public void turnoverReportOpeningsClosingsAndTotals() throws Exception {
        ReportsTest.fixture();
        doc(1, day(13), row(ReportsTest.milk, "2", "24", "30"));
        doc(2, day(13), row(ReportsTest.milk, "1", "14", "0"));
        db.recalculateAvgCost(DF.format(day(1)), DF.format(day(31)), true);
        String from = String.valueOf(day(13).getTime());
        List<TurnoverRow> rows = db.buildTurnoverReport(from, from);
        // Salt's zero opening is left out; Bread's negative one keeps its sum with quantity and price 0
        assertEquals(3, rows.size());
        assertArrayEquals(new String[]{ReportsTest.bread.getId() + " Bread", "0", "0", "-20",
                "0", "0", "0", "0", "0", "0", "0", "0", "-20"}, rows.get(0).values);
        // out price 14 lies between the opening 13.75 and the incoming 15: no mark
        assertArrayEquals(new String[]{ReportsTest.milk.getId() + " Milk", "12", "13.75", "165",
                "2", "15", "30", "1", "14", "14", "13", "13.92", "181"}, rows.get(1).values);
        // The total row leaves quantities and prices blank and adds the sums: opening -20 + 165 =
        // 145, in 30, out 14, closing -20 + 181 = 161. Milk's closing price above is 181 / 13
        // rounded to 13.92.
        assertArrayEquals(new String[]{Driver.context().getString(R.string.total), "", "", "145",
                "", "", "30", "", "", "14", "", "", "161"}, rows.get(2).values);
    }
}
