package com.rallerel.vadim.sales_system;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Header of one stock document: its number (the docHeaders id), date, sum, label (the note) and
 * status (the document type: 1 purchase, 2 sales, 3 inventory, 4 revaluation). Passed between
 * screens under the "obj" extra.
 */
class SalesDocument implements Serializable {
    private long number;
    private Date date;
    private BigDecimal sum;
    private String label;
    private int status;

    long getNumber() {
        return number;
    }

    void setNumber(long number) {
        this.number = number;
    }

    Date getDate() {
        return date;
    }

    void setDate(Date date) {
        this.date = date;
    }

    BigDecimal getSum() {
        return sum;
    }

    void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }
}
