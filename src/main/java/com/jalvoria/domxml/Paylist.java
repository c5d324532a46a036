/*
 * Serializable, so it can travel as an intent extra. compareTo orders entries by sort read as an
 * integer. A null or non-numeric sort counts as Integer.MAX_VALUE and goes last. Example: sorts
 * "10", "x" and "2" order as 2, 10, x.
 */
package com.jalvoria.domxml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One way to top up from the pay list, with its amounts; lists sort by the sort field.
 */
public class Paylist implements Serializable, Comparable<Paylist> {

    /** One amount: what is paid, what is credited, and where to pay online. */
    public static class Item implements Serializable {
        public String money = "";
        public String destmoney = "";
        public String url = "";
    }

    public String type;
    public String title;
    public String sort;
    public List<Item> items = new ArrayList<Item>();

    @Override
    public int compareTo(Paylist other) {
        return Integer.compare(sortValue(), other.sortValue());
    }

    private int sortValue() {
        try {
            return Integer.parseInt(sort.trim());
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }
}
