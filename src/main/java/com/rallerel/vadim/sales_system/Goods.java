/*
 * Plain serializable record for one goods item, filled through setters and read through getters
 * with no checks. toString returns the name, so adapters that call toString show the goods name;
 * an id that is never set stays 0.
 */
package com.rallerel.vadim.sales_system;

import java.io.Serializable;
import java.util.Date;

public class Goods implements Serializable {
    private int type;
    private long id;
    private String name;
    private String unit;
    private String code;
    private String barcode;
    private Date startDate;
    private Date endDate;

    public String getBarcode() {
        return barcode;
    }

    int getType() {
        return type;
    }

    long getId() {
        return id;
    }
    String getName() {
        return name;
    }
    String getUnit() {
        return unit;
    }

    Date getStartDate() {
        return startDate;
    }

    String getCode() {
        return code;
    }

    Date getEndDate() {
        return endDate;
    }


    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    void setType(int type) {
        this.type = type;
    }

    /**
     * shrinkHistory builds Goods with only this id set, which is the only field the row insert
     * methods read.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    void setUnit(String unit) {
        this.unit = unit;
    }

    void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    void setCode(String code) {
        this.code = code;
    }

    void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString(){
        return name;
    }
}
