// Stand-in for the picker library com.bigkoo.pickerview, which no registry here serves.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with one row an option; picking a row reports its index and closes the dialog.
 */
public class OptionsPickerView<T> {

    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String title;
    private final int contentTextSize;
    private List<T> options = new ArrayList<>();

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title, int contentTextSize) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.contentTextSize = contentTextSize;
    }

    public void setPicker(List<T> options) {
        this.options = options;
    }

    public void show() {
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<T>(context, android.R.layout.simple_list_item_1, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextSize(contentTextSize);
                return row;
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(list).create();
        // Tapping a row reports it at once here, while the library shows its options on scrolling
        // wheels and reports them only when its confirm button is pressed.
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            listener.onOptionsSelect(position, 0, 0, view);
        });
        dialog.show();
    }
}
