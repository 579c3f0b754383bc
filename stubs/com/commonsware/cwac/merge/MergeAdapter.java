/*
 * Small working stand-in, written for this project, for a library that no registry serves.
 * It holds only the members this app calls.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Joins single views and adapters, in the order they were added, into one list. Added views are
 * shown as they are and are not enabled (a tap on them reaches no item click listener). Changes
 * reported by an added adapter are passed on.
 */
public class MergeAdapter extends BaseAdapter {
    // Each piece is a View (one row) or a ListAdapter (its rows).
    private final ArrayList<Object> pieces = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        pieces.add(view);
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    /**
     * The piece holding the list position and the position inside it: {piece index, offset}.
     */
    private int[] locate(int position) {
        int offset = position;
        for (int i = 0; i < pieces.size(); i++) {
            int size = sizeOf(pieces.get(i));
            if (offset < size) {
                return new int[]{i, offset};
            }
            offset -= size;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }

    private static int sizeOf(Object piece) {
        return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : pieces) {
            count += sizeOf(piece);
        }
        return count;
    }

    /**
     * The inner adapter's item for adapter rows, the view itself for view rows.
     */
    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        Object piece = pieces.get(at[0]);
        return piece instanceof View ? piece : ((ListAdapter) piece).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        Object piece = pieces.get(at[0]);
        return piece instanceof View ? position : ((ListAdapter) piece).getItemId(at[1]);
    }

    /**
     * The view types of all adapters, one after the other. Views are not counted: they are never
     * recycled.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Object piece : pieces) {
            if (piece instanceof ListAdapter) {
                count += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        Object piece = pieces.get(at[0]);
        if (piece instanceof View) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = ((ListAdapter) piece).getItemViewType(at[1]);
        if (type == IGNORE_ITEM_VIEW_TYPE) {
            return type;
        }
        // Shift past the types of the adapters before this one.
        for (int i = 0; i < at[0]; i++) {
            if (pieces.get(i) instanceof ListAdapter) {
                type += ((ListAdapter) pieces.get(i)).getViewTypeCount();
            }
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        Object piece = pieces.get(at[0]);
        if (piece instanceof View) {
            return (View) piece;
        }
        return ((ListAdapter) piece).getView(at[1], convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = locate(position);
        Object piece = pieces.get(at[0]);
        return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(at[1]);
    }
}
