package com.jalnevo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevo.R;

import java.util.List;

/**
 * Draws AlbumListRows with the given row layout (listlayout_album: an ImageView album_list_icon
 * and a TextView album_list_text). A tap on a row runs that row's click listener.
 */
public class AlbumListArrayAdapter extends ArrayAdapter<AlbumListRow> {
    private final int resource;
    private final LayoutInflater inflater;

    public AlbumListArrayAdapter(Context context, int resource, List<AlbumListRow> rows) {
        super(context, resource, rows);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        AlbumListRow row = getItem(position);
        ((ImageView) view.findViewById(R.id.album_list_icon)).setImageDrawable(row.getIcon());
        ((TextView) view.findViewById(R.id.album_list_text)).setText(row.getText());
        view.setOnClickListener(row.getOnClickListener());
        return view;
    }
}
