/*
 * Shows a list of subtitle tracks, one row per track, with the track's label as the row text. Rows
 * are CheckedTextViews inflated from the row layout with their check mark drawable removed, and
 * reused rows are relabelled. Every row is enabled, so any track can be picked.
 */
package com.amazon.awvflingreceiver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SubtitleTracksAdapter extends ArrayAdapter<SubtitleTrack> {
    private Context mContext;
    private List<SubtitleTrack> mItems;

    public SubtitleTracksAdapter(Context context, int textViewResourceId, List<SubtitleTrack> objects) {
        super(context, textViewResourceId, objects);
        // getView reads labels from this copy by position, while the row count comes from the list
        // given to ArrayAdapter.
        mItems = new ArrayList<>(objects);
        mContext = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A position outside 0 to getCount() - 1 returns a null view.
        if (position >= 0 && position < getCount()) {
            if (convertView != null) {
                // A reused row was made by this method, so it is a CheckedTextView without a check
                // mark.
                view = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                CheckedTextView rowView = (CheckedTextView) inflater.inflate(R.layout.row_layout, parent, false);
                // With no check mark drawable, only the label shows, whether or not the row is
                // checked.
                rowView.setCheckMarkDrawable(null);
                view = rowView;
            }
            ((TextView) view).setText(mItems.get(position).getLabel());
        }
        return view;
    }
}
