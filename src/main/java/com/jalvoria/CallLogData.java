/*
 * Plain fields for one recent-calls row; times and In_Phone start at 1 unless set.
 */
package com.jalvoria;

/**
 * One row of the recent-calls list.
 */
public class CallLogData {
    public String number;
    public String name;
    public String date;
    public String type;
    public int times = 1;
    public int In_Phone = 1;
}
