/*
 * A ListView named from layout XML; it adds only the inflation constructor.
 */
package com.jalvoria;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CornerListView extends ListView {
    public CornerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
