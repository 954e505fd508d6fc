/*
 * Plain mutable holder with one getter and one setter per field and no logic: nothing is computed,
 * checked or defaulted, so an unset amount reads as null rather than zero, and any caller that
 * adds amounts must handle that.
 */
package com.rallerel.vadim.sales_system;

import java.math.BigDecimal;

/**
 * Totals of one goods in the goods movement report: the opening balance, what came in and what
 * went out in the period. A field stays null until the report sets it.
 */
class ReportTotals {
    /**
     * Kept as text, unlike the BigDecimal amounts, and stored as given.
     */
    private String goodsId;
    private String goodsName;
    /**
     * Opening balance as quantity, price and sum; the setters accept any values, so the sum need
     * not equal quantity times price unless the caller makes it so.
     */
    private BigDecimal openingQuantity;
    private BigDecimal openingPrice;
    private BigDecimal openingSum;
    /**
     * Incoming movement of the period, in the same quantity, price and sum layout as the opening
     * fields.
     */
    private BigDecimal quantityIn;
    private BigDecimal priceIn;
    private BigDecimal sumIn;
    /**
     * Outgoing movement of the period; BigDecimal keeps the scale it was set with, so compareTo
     * rather than equals treats 2.0 and 2.00 as equal.
     */
    private BigDecimal quantityOut;
    private BigDecimal priceOut;
    private BigDecimal sumOut;

    String getGoodsId() {
        return goodsId;
    }

    void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    String getGoodsName() {
        return goodsName;
    }

    void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    BigDecimal getOpeningQuantity() {
        return openingQuantity;
    }

    void setOpeningQuantity(BigDecimal openingQuantity) {
        this.openingQuantity = openingQuantity;
    }

    BigDecimal getOpeningPrice() {
        return openingPrice;
    }

    void setOpeningPrice(BigDecimal openingPrice) {
        this.openingPrice = openingPrice;
    }

    BigDecimal getOpeningSum() {
        return openingSum;
    }

    void setOpeningSum(BigDecimal openingSum) {
        this.openingSum = openingSum;
    }

    BigDecimal getQuantityIn() {
        return quantityIn;
    }

    void setQuantityIn(BigDecimal quantityIn) {
        this.quantityIn = quantityIn;
    }

    BigDecimal getPriceIn() {
        return priceIn;
    }

    void setPriceIn(BigDecimal priceIn) {
        this.priceIn = priceIn;
    }

    BigDecimal getSumIn() {
        return sumIn;
    }

    void setSumIn(BigDecimal sumIn) {
        this.sumIn = sumIn;
    }

    BigDecimal getQuantityOut() {
        return quantityOut;
    }

    void setQuantityOut(BigDecimal quantityOut) {
        this.quantityOut = quantityOut;
    }

    BigDecimal getPriceOut() {
        return priceOut;
    }

    void setPriceOut(BigDecimal priceOut) {
        this.priceOut = priceOut;
    }

    BigDecimal getSumOut() {
        return sumOut;
    }

    void setSumOut(BigDecimal sumOut) {
        this.sumOut = sumOut;
    }
}
