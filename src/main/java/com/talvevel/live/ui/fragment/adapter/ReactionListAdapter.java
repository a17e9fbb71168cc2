/*
 * Shows a fixed set of six reaction icons: haha, like, angry, love, sad and wow. Each icon is a
 * drawable turned into an android.resource URI. That URI is registered with ScreenDataKeeper under
 * the reaction's id, and the returned value is set as the ImageView tag. A long press starts a
 * drag that carries the ImageView as local state, so a drop target can read that tag. Items have
 * no backing objects: the position alone picks the icon.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.common.Const;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

public class ReactionListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context context;

    public ReactionListAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_reactions, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_item_reactions_image);

        // Defaults for a position with no case: the image is then neither loaded nor re-tagged.
        String id = null;
        int resImage = -1;

        // The case order sets the on-screen order, and getCount must equal the number of cases.
        switch (position) {
            case 0: {
                resImage = R.drawable.ic_haha;
                id = Const.REACTIONS_HAHA;
            } break;
            case 1: {
                resImage = R.drawable.ic_like;
                id = Const.REACTIONS_LIKE;
            } break;
            case 2: {
                resImage = R.drawable.ic_angry;
                id = Const.REACTIONS_ANGRY;
            } break;
            case 3: {
                resImage = R.drawable.ic_love;
                id = Const.REACTIONS_LOVE;
            } break;
            case 4: {
                resImage = R.drawable.ic_sad;
                id = Const.REACTIONS_SAD;
            } break;
            case 5: {
                resImage = R.drawable.ic_wow;
                id = Const.REACTIONS_WOW;
            } break;
        }

        // Generated resource ids are positive, so a value above zero means a case matched.
        if (resImage > 0) {
            Uri uri = getUriFromDrawable(resImage);

            // Remember uri for this image
            imageView.setTag(ScreenDataKeeper.getInstance().registerUri(uri, id));

            Picasso.with(context)
                    .load(uri)
                    .resize(context.getResources().getDimensionPixelSize(R.dimen.configure_screen_image_preview_width), 0)
                    .into(imageView);
        }

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                // The clip data is empty. The dragged view itself is the local state, so drop
                // handlers identify the item by its tag.
                v.startDrag(ClipData.newPlainText("", ""), shadowBuilder, v, 0);
                return true;
            }
        });

        return convertView;
    }

    private Uri getUriFromDrawable(int resourceId) {
        Resources resources = context.getResources();

        return Uri.parse("android.resource" +
                "://" + resources.getResourcePackageName(resourceId)
                + '/' + resources.getResourceTypeName(resourceId)
                + '/' + resources.getResourceEntryName(resourceId));
    }

    @Override
    public int getCount() {
        // Must match the six switch cases in getView.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        // No item objects exist, since the view is built from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
