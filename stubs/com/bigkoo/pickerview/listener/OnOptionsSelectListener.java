// Stand-in for the picker library com.bigkoo.pickerview, which no registry here serves.
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Hears the option that was picked; the second and third indexes are always 0 here.
 */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}
