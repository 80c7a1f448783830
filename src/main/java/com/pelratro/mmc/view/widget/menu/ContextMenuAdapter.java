/*
 * Adapter that inflates the context_menu_row layout for each ContextMenuItem and fills in its icon
 * and label. The row id is its position, so callers that want to know what was picked map
 * positions to actions and must keep the list order in step with that mapping.
 */
package com.pelratro.mmc.view.widget.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratro.mmc.R;

import java.util.List;

/**
 * Rows of a context menu, icon and label, in the order of the list. Callers tell the entries
 * apart by position.
 */
public class ContextMenuAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied: later changes to the list show only after the adapter is told
     * about them.
     */
    private List<ContextMenuItem> items;
    private LayoutInflater inflater;

    public ContextMenuAdapter(Context context, List<ContextMenuItem> items) {
        this.items = items;
        // The inflater is taken once, from the given Context, and reused for every row.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContextMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // No stable ids: the id is the position, so the same item gets a new id if it moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they come, so both the icon and the text are set on every
        // call to replace the old row's values.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.context_menu_row, parent, false);
        }
        ContextMenuItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        icon.setImageResource(item.getIcon());
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(item.getText());
        return convertView;
    }
}
