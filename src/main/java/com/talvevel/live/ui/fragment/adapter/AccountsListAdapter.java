/*
 * Shows one row per account, with its avatar loaded by Picasso and its name. The avatar URL is a
 * template whose "{size}" token is replaced by the avatar dimension in pixels. Tapping a row
 * stores that account's id, name, token, avatar URL and user flag in private shared preferences.
 * It then sends a local broadcast so listeners can reload from those preferences.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.common.Const;
import com.talvevel.live.http.json.AccountsResponse;

import java.util.List;

public class AccountsListAdapter extends ArrayAdapter<AccountsResponse.Account> {

    private LayoutInflater layoutInflater;
    private Context context;

    public AccountsListAdapter(Context context, List<AccountsResponse.Account> items) {
        // No row resource id is given because getView inflates its own layout for every row.
        super(context, -1, items);
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and a layout is inflated only when the list has none to
        // offer.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_account, parent, false);
        }

        final AccountsResponse.Account account = getItem(position);

        ImageView picture = (ImageView) convertView.findViewById(R.id.list_account_picture);

        // The same pixel size is used both in the request URL and in the resize, so the image is
        // fetched at the size it is shown. If the dimension resolves to 96 px, a template
        // ".../{size}" becomes ".../96".
        final int size = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_account_avatar_size);

        Picasso.with(context)
                .load(account.getUrl().replace("{size}", String.valueOf(size)))
                .resize(size, size)
                .centerInside()
                .into(picture);

        TextView name = (TextView) convertView.findViewById(R.id.list_account_name);
        name.setText(account.getName());

        // Setting the listener on every bind replaces the one left on a recycled row, so a tap
        // always acts on the account now shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit() writes synchronously, so the values are stored before the broadcast
                // below goes out.
                context.getSharedPreferences(Const.PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putString(Const.PR_ID, account.getId())
                        .putString(Const.PR_NAME, account.getName())
                        .putString(Const.PR_NAME, account.getName())
                        .putString(Const.PR_TOKEN, account.getAccess_token())
                        .putString(Const.PR_AVATAR, account.getUrl().replace("{size}", String.valueOf(size)))
                        .putBoolean(Const.PR_IS_USER, account.isUser())
                        .commit();

                // The intent carries no extras, so receivers have to read the new account from the
                // preferences.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(Const.UPDATE_FACEBOOK_INFO));
            }
        });

        return convertView;
    }
}
