/*
 * Callback for taps on trending rows: a click carries the row position, and a long click carries
 * only the view.
 */
package fr.allano.remote.adapter.listener;

import android.view.View;

public interface TrendingItemListener {
    public void onItemClick(View v, int pos);
    public void onItemLongClick(View v);
}
