package com.rallerel.vadim.sales_system;

import java.util.Date;

/**
 * One row of the goods history: a day (date set, docNumber null) or one document of a day (docNumber
 * set, date null), with the quantity in, the quantity out and the running balance as text.
 */
class DocumentInfo {
    final Date date;
    final String docNumber;
    final String quantityIn;
    final String quantityOut;
    final String balance;

    DocumentInfo(Date date, String docNumber, String quantityIn, String quantityOut, String balance) {
        this.date = date;
        this.docNumber = docNumber;
        this.quantityIn = quantityIn;
        this.quantityOut = quantityOut;
        this.balance = balance;
    }
}
