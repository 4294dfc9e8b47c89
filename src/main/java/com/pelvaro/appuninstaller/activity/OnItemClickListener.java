/*
 * Callback for a tapped item, given the item and the top-left screen point of its view.
 */
package com.pelvaro.appuninstaller.activity;

import android.graphics.Point;

public interface OnItemClickListener {
    void onItemClick(Object item, Point pt);  
}
