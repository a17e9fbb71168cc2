/*
 * Lists the user image URIs held by ScreenDataKeeper. Each bind registers the row's URI to get an
 * id and stores that id as the ImageView tag. The picture is then loaded scaled to the preview
 * width. A long press starts a drag whose local state is the ImageView, so the drop target can
 * read the id from its tag.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

public class UserPicturesListAdapter extends ArrayAdapter<Uri> {

    private LayoutInflater layoutInflater;
    private Context context;

    public UserPicturesListAdapter(Context context) {
        // The rows come from the list that the ScreenDataKeeper singleton returns.
        super(context, -1, ScreenDataKeeper.getInstance().getUserImages());
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_user_picture, parent, false);
        }

        // Remember uri for this image
        Uri uri = getItem(position);
        // Registration runs on every bind, including rebinds of the same position while scrolling.
        String id = ScreenDataKeeper.getInstance().registerUri(uri);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_user_picture);
        imageView.setTag(id);

        Picasso.with(context)
                .load(uri)
                .resize(getContext().getResources().getDimensionPixelSize(R.dimen.configure_screen_image_preview_width), 0)
                .into(imageView);

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                // The clip data is empty, and the view passed as local state carries the id in its
                // tag.
                v.startDrag(ClipData.newPlainText("", ""), shadowBuilder, v, 0);
                return true;
            }
        });

        return convertView;
    }
}
