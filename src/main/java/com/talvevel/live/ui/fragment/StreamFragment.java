/*
 * Runs a stepwise screen setup and the live stream that follows it: pick a background, place and
 * resize pictures on a content area by drag and drop, choose reactions, then go live. currentState
 * moves through the Const stages by one step on each next or prev click, and configureNextScreen
 * shows the panels for the current stage; entering the stream stage snapshots the content area
 * into ScreenDataKeeper and sends START_BROADCAST 1.5 s later. The ScreenDataKeeper singleton
 * holds the layout (image keys, positions, sizes, title, background), so initWidgets can rebuild
 * the screen from it. A local broadcast receiver, registered in onCreate and removed in onDestroy,
 * applies background changes, viewer and reaction counts, and a throttled weak-network warning.
 * Static fields keep the live flag, the clock start and the dialog choice across instances.
 */
package com.talvevel.live.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.wisecrab.imageselector.ImageSelectorConfig;
import com.talvevel.live.R;
import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.common.Const;
import com.talvevel.live.ui.custom.ScreenDataKeeper;
import com.talvevel.live.ui.fragment.adapter.BackgroundImagesListAdapter;
import com.talvevel.live.ui.fragment.adapter.ReactionListAdapter;
import com.talvevel.live.ui.fragment.adapter.UserPicturesListAdapter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class StreamFragment extends Fragment implements View.OnClickListener{
    /**
     * Static, so whether a stream is live carries over to a new instance; configureNextScreen sets
     * it on the first entry to the stream stage and the finish button clears it.
     */
    private static AtomicBoolean streamInProgress = new AtomicBoolean(false);
    /**
     * Time in ms of the last weak-network dialog; the receiver shows a new one only after 60 s
     * have passed since this value.
     */
    private static AtomicLong lastWeakConnectionMessage = new AtomicLong(0);
    /**
     * Runs the delayed stream start, the delay notice and the once-a-second clock; all its
     * callbacks are removed in onDestroyView and on finish.
     */
    private Handler handler = new Handler();
    /**
     * Stream start time in ms, where 0 means the clock has not started; the clock label shows the
     * current time minus this value.
     */
    private static long time = 0;
    /**
     * Set from the notification dialog's checkbox; once true, the load-backgrounds button opens
     * the selector without the dialog, for every instance.
     */
    private static final AtomicBoolean dontShowAgain = new AtomicBoolean(false);
    /**
     * Built on first use in showNotificationDialog and reused after that.
     */
    private Dialog notificationDialog;
    final int READ_PERMISSION_REQUEST = 1;
    /**
     * Request code given to the image selector for pictures, matched in onActivityResult.
     */
    private int SELECT_USER_PHOTO = 9991;
    private int SELECT_BACKGROUND_PHOTO = 9992;
    /**
     * Current setup stage; next and prev change it by one, it is saved in onSaveInstanceState, and
     * the drag and click listeners ignore input while it is the stream stage.
     */
    private int currentState = Const.FRAGMENT_CONFIGURE_SCREEN_BACKGROUND;
    /**
     * Static and built on the first background, so every background shares one Picasso and its
     * dispatcher thread.
     */
    private static Picasso backgroundPicasso;
    private ListView backgroundImagesListView;
    private ListView reactionsListView;
    private ListView userPicturesListView;
    /**
     * Kept in fields so onActivityResult can insert newly picked images into these two lists.
     */
    private BackgroundImagesListAdapter backgroundImagesListAdapter;
    private UserPicturesListAdapter userPicturesAdapter;
    /**
     * Formats elapsed milliseconds as HH:mm:ss; built in onCreateView.
     */
    private DateFormat timeDurationFormat;

    /**
     * Touch listener for the two resize dots: a touch-down starts a drag whose local state is the
     * dot itself, so handleDropEvent can find it again.
     */
    private View.OnTouchListener resizeOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While streaming the layout is fixed; returning false lets the touch pass on without
            // starting a drag.
            if (currentState == Const.FRAGMENT_CONFIGURE_SCREEN_STREAM) {
                return false;
            }
            view.bringToFront();
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                ClipData data = ClipData.newPlainText("", "");
                view.startDrag(data, new View.DragShadowBuilder(view), view, 0);
                // The dot is hidden so only its drag shadow moves; resizeImage shows it again on
                // drop.
                view.setVisibility(View.GONE);
                return true;
            }

            return false;
        }
    };

    /**
     * Drag listener on the content area; it returns true in every case so the area keeps getting
     * the later events of a drag it accepted.
     */
    private View.OnDragListener mainScreenOnDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (currentState == Const.FRAGMENT_CONFIGURE_SCREEN_STREAM) {
                return true;
            }

            final int action = event.getAction();
            // Location updates are passed on as well as drops, so the resize outline can follow
            // the finger while a dot moves.
            if (action == DragEvent.ACTION_DRAG_LOCATION || action == DragEvent.ACTION_DROP) {
                handleDropEvent(event);
            }
            return true;
        }
    };

    /**
     * Drag listener shared by all three lists: dropping a placed picture onto any list takes it
     * off the screen.
     */
    private View.OnDragListener listViewOnDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (currentState == Const.FRAGMENT_CONFIGURE_SCREEN_STREAM) {
                return true;
            }

            final int action = event.getAction();
            if (action == DragEvent.ACTION_DROP) {
                ImageView localImageView = (ImageView)event.getLocalState();
                // Only a view whose parent is a RelativeLayout (a picture already on the screen)
                // and that is not a resize dot is removed; a dot or a list item dropped here only
                // hides the resize outline.
                if (localImageView.getParent()!= null && localImageView.getParent() instanceof RelativeLayout
                        && localImageView.getId() != R.id.configure_screen_resize_dot_top
                        && localImageView.getId() != R.id.configure_screen_resize_dot_bottom) {
                    ((ViewGroup) localImageView.getParent()).removeView(localImageView);
                    // The tag holds the key ScreenDataKeeper uses for this image, so its stored
                    // data is dropped along with the view.
                    ScreenDataKeeper.getInstance().unregisterUri(localImageView.getTag().toString());
                } else {
                    resetResizeView(getView());
                }
            }

            return true;
        }
    };

    /**
     * The tag tells the two drag kinds apart: pictures carry a String key, while resize dots carry
     * the ImageView they resize, set in mainScreenOnClickListener. Pictures are placed only on
     * drop; dots are handled on every location update too.
     */
    private void handleDropEvent(DragEvent event) {
        ImageView localImageView = (ImageView)event.getLocalState();
        localImageView.bringToFront();

        if (localImageView.getTag() instanceof String) {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                dropMovedImage(localImageView, event);
            }

        } else {
            resizeImage(localImageView, event);
        }
    }

    /**
     * Works out the new size from the drag point: for the bottom dot it is the distance from the
     * image's top-left corner, for the top dot the distance from its bottom-right corner. Example:
     * an image at x 100 with width 200 and the top dot at x 150 gives width |100 + 200 - 150| =
     * 150.
     */
    private void resizeImage(ImageView localImageView, DragEvent event) {
        ImageView referencedImageView = (ImageView)localImageView.getTag();

        int newWidth;
        int newHeight;
        if (localImageView.getId() == R.id.configure_screen_resize_dot_bottom) {
            newWidth = (int)Math.abs(referencedImageView.getX() - event.getX());

            newHeight = (int)Math.abs(referencedImageView.getY() - event.getY());

        } else {
            newWidth = (int)Math.abs((referencedImageView.getX() + referencedImageView.getWidth() - event.getX()));

            newHeight = (int)Math.abs((referencedImageView.getY() + referencedImageView.getHeight() - event.getY()));
        }
        if (event.getAction() == DragEvent.ACTION_DROP) {

            // Size of a dot in px; half of it is subtracted so each dot is centred on its corner.
            float size = getContext().getResources().getDimension(R.dimen.resize_dot_size);

            // Width-to-height ratio of the image before the resize, used to keep its shape.
            float aspectRatio = ((float)referencedImageView.getWidth())/referencedImageView.getHeight();

            int minSize = getResources().getDimensionPixelSize(R.dimen.min_image_size);
            // If either side falls below the minimum, the shorter side is set to the minimum and
            // the other follows the ratio. Example: a 300x150 image (ratio 2) with min 80 dragged
            // to 60x40 becomes 160 wide and 80 high.
            if (newWidth < minSize || newHeight < minSize) {
                if (referencedImageView.getWidth() > referencedImageView.getHeight()) {
                    newWidth = (int)(minSize*aspectRatio);
                    newHeight = minSize;
                } else {
                    newHeight = (int)(minSize/aspectRatio);
                    newWidth = minSize;
                }
            } else  {
                // Otherwise the larger dragged side wins and the other follows the ratio: with
                // ratio 2 a drag of 240x200 gives 240x120.
                if (newWidth >= newHeight) {
                    newHeight = (int)(newWidth/aspectRatio);
                } else {
                    newWidth = (int)(newHeight*aspectRatio);
                }
            }
            // The dropped dot is centred on the drop point and shown again.
            localImageView.setX(event.getX() - size/2);
            localImageView.setY(event.getY() - size/2);
            localImageView.setVisibility(View.VISIBLE);
            localImageView.bringToFront();

            // The top dot keeps the bottom-right corner fixed, so the image's origin moves by the
            // change in size; shrinking the width from 200 to 150 moves x right by 50.
            if (localImageView.getId() == R.id.configure_screen_resize_dot_top) {
                referencedImageView.setX(referencedImageView.getX() + (referencedImageView.getWidth()-newWidth));
                referencedImageView.setY(referencedImageView.getY() + (referencedImageView.getHeight()-newHeight));
            }
            // The size is written into the layout params and stored in ScreenDataKeeper under the
            // image's key, so initScreenConfiguration can restore it.
            referencedImageView.getLayoutParams().width = newWidth;
            referencedImageView.getLayoutParams().height = newHeight;
            ScreenDataKeeper.getInstance().registerImageSize(referencedImageView.getTag().toString(), newWidth, newHeight);

            // The outline and both dots are moved to the new bounds so they frame the resized
            // image.
            ImageView resizeView = (ImageView)getView().findViewById(R.id.configure_screen_resize);
            resizeView.getLayoutParams().width = newWidth;
            resizeView.getLayoutParams().height = newHeight;

            if (localImageView.getId() == R.id.configure_screen_resize_dot_top) {
                resizeView.setX(referencedImageView.getX());
                resizeView.setY(referencedImageView.getY());
            }

            ImageView dotBottom = (ImageView)getView().findViewById(R.id.configure_screen_resize_dot_bottom);
            dotBottom.setX(referencedImageView.getX()+newWidth - size/2);
            dotBottom.setY(referencedImageView.getY()+newHeight - size/2);

            ImageView dotTop = (ImageView)getView().findViewById(R.id.configure_screen_resize_dot_top);
            dotTop.setX(referencedImageView.getX() - size/2);
            dotTop.setY(referencedImageView.getY() - size/2);

        } else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION){
            ImageView resizeView = (ImageView)getView().findViewById(R.id.configure_screen_resize);
            resizeView.getLayoutParams().width = newWidth;
            resizeView.getLayoutParams().height = newHeight;

            // For the top dot the outline's origin follows the finger while its bottom-right
            // corner stays at the image's corner, since the width was measured from there.
            if (localImageView.getId() == R.id.configure_screen_resize_dot_top) {
                resizeView.setX(event.getX());
                resizeView.setY(event.getY());
            }

            // Needed so the changed layout params take effect during the drag.
            resizeView.requestLayout();
        }
    }

    /**
     * Puts a dragged picture at the drop point, centred on it, and stores its position.
     */
    private void dropMovedImage(ImageView localImageView, DragEvent event) {
        RelativeLayout content = (RelativeLayout)getView().findViewById(R.id.configure_screen_content);
        ImageView movedImage;
        // an image dragged from a list is copied onto the screen; one already on the screen is moved
        if (localImageView.getParent() != null && !(localImageView.getParent() instanceof RelativeLayout)) {
            // The copy gets the same screen listeners and key tag as a placed picture; Picasso
            // loads it at the preview width with height 0, which keeps the image's aspect ratio.
            movedImage = new ImageView(getContext());
            movedImage.setOnLongClickListener(mainScreenOnLongClickListener);
            movedImage.setOnClickListener(mainScreenOnClickListener);
            content.addView(movedImage);
            movedImage.setTag(localImageView.getTag());
            Picasso.with(getContext())
                    .load(ScreenDataKeeper.getInstance().getImageUriByKey((String) localImageView.getTag()))
                    .resize(getContext().getResources().getDimensionPixelSize(R.dimen.configure_screen_image_preview_width), 0)
                    .into(movedImage);
            // The stored size is the list item's size, not that of the loaded bitmap.
            ScreenDataKeeper.getInstance().registerImageSize(movedImage.getTag().toString(), localImageView.getWidth(), localImageView.getHeight());
        } else {
            movedImage = localImageView;
        }
        movedImage.setVisibility(View.VISIBLE);
        // Centring uses the dragged view's size, so a copy lands where the list item's shadow was
        // centred.
        movedImage.setX(event.getX() - localImageView.getWidth() / 2);
        movedImage.setY(event.getY() - localImageView.getHeight() / 2);
        // Stored under the key so initScreenConfiguration can put the picture back after a
        // rebuild.
        ScreenDataKeeper.getInstance().registerImagePosition(movedImage.getTag().toString(), movedImage.getX(), movedImage.getY());
    }

    /**
     * Clears the selection in ScreenDataKeeper and hides the outline and both dots; the listeners
     * call it before a new selection, so at most one image shows the outline.
     */
    private void resetResizeView(View view) {
        ScreenDataKeeper.getInstance().resetResizeImage();
        view.findViewById(R.id.configure_screen_resize).setVisibility(View.GONE);
        view.findViewById(R.id.configure_screen_resize_dot_bottom).setVisibility(View.GONE);
        view.findViewById(R.id.configure_screen_resize_dot_top).setVisibility(View.GONE);
    }

    /**
     * A long press starts moving a placed picture; its outline is cleared first because it would
     * otherwise stay at the old place.
     */
    private View.OnLongClickListener mainScreenOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (currentState == Const.FRAGMENT_CONFIGURE_SCREEN_STREAM) {
                return true;
            }

            if (ScreenDataKeeper.getInstance().isImageInResizeMode(v.getTag().toString())) {
                 resetResizeView(getView());
            }
            ClipData data = ClipData.newPlainText("", "");
            v.startDrag(data, new View.DragShadowBuilder(v), v, 0);
            // Hidden while dragged; dropMovedImage shows it again at the drop point.
            v.setVisibility(View.INVISIBLE);
            return true;
        }
    };


    /**
     * A tap toggles the resize outline: on an unselected image it clears the old selection, marks
     * this one in ScreenDataKeeper and lays the outline over its bounds; on the selected image it
     * clears the selection.
     */
    private View.OnClickListener mainScreenOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == Const.FRAGMENT_CONFIGURE_SCREEN_STREAM) {
                return;
            }
            if (!ScreenDataKeeper.getInstance().isImageInResizeMode(v.getTag().toString())) {
                resetResizeView(getView());
                v.bringToFront();

                ScreenDataKeeper.getInstance().onResizeImage(v.getTag().toString());
                ImageView resize = (ImageView)getView().findViewById(R.id.configure_screen_resize);
                resize.setVisibility(View.VISIBLE);
                resize.bringToFront();
                // Tagging the outline and dots with the image view lets handleDropEvent tell them
                // from pictures and lets resizeImage reach the image.
                resize.setTag(v);
                resize.getLayoutParams().width = v.getWidth();
                resize.getLayoutParams().height = v.getHeight();
                resize.setX(v.getX());
                resize.setY(v.getY());

                ImageView dotBottom = (ImageView)getView().findViewById(R.id.configure_screen_resize_dot_bottom);
                dotBottom.setVisibility(View.VISIBLE);
                dotBottom.bringToFront();
                dotBottom.setTag(v);

                float size = getContext().getResources().getDimension(R.dimen.resize_dot_size);

                // The bottom dot is centred on the bottom-right corner and the top dot, below, on
                // the top-left corner.
                dotBottom.setX(v.getX() + v.getWidth() - size/2);
                dotBottom.setY(v.getY() + v.getHeight() - size/2);

                ImageView dotTop = (ImageView)getView().findViewById(R.id.configure_screen_resize_dot_top);
                dotTop.setVisibility(View.VISIBLE);
                dotTop.bringToFront();
                dotTop.setTag(v);

                dotTop.setX(v.getX() - size/2);
                dotTop.setY(v.getY() - size/2);
            } else {
                 resetResizeView(getView());
            }
        }
    };


    /**
     * Each action is first mapped to a status code and then handled; an action not listed leaves
     * status at -1 and nothing happens.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The retained instance has no view off the pager or between activities: nothing to show.
            if (getView() == null) {
                return;
            }
            String action = intent.getAction();
            int status = -1;
            switch(action) {
                case Const.FRAGMENT_STREAM_INIT:
                    status = 0;
                    break;
                case Const.BACKGROUND_CHANGED:
                    status = 1;
                    break;
                case Const.TOTAL_VIEWS:
                    status = 2;
                    break;
                case Const.REACTIONS:
                    status = 3;
                    break;
                case Const.WEAK_NETWORK:
                    status = 4;
                    break;
            }

            switch (status) {
                case 0:
                    initWidgets(getView());
                    break;
                case 1:
                    changeBackground(intent.getParcelableExtra(Const.BACKGROUND_CHANGED));
                    break;
                case 2:
                    updateTotalViews(intent.getLongExtra(Const.TOTAL_VIEWS, 0));
                    break;
                case 3:
                    String reactionName = intent.getStringExtra(Const.REACTIONS);
                    long count = intent.getLongExtra(Const.REACTIONS_VALUE, 0);
                    updateReactionTextView(reactionName, count);
                    break;
                case 4:
                    // Shows the warning only if more than 60 000 ms passed since the last one; the
                    // timestamp is static, so the limit holds across instances.
                    if (lastWeakConnectionMessage.get() + 60_000 < System.currentTimeMillis()) {
                        lastWeakConnectionMessage.set(System.currentTimeMillis());
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.dialog_weak_network).setPositiveButton(R.string.dialog_close_message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    break;
            }
        }
    };

    private void updateReactionTextView(String reactionName, long value) {
        // Each reaction's counter is found by a view tag equal to the reaction name.
        TextView textView = (TextView)getView().findViewWithTag(reactionName);
        textView.setText(String.valueOf(value));
        textView.bringToFront();
    }

    private void updateTotalViews(long totalViews) {
        TextView viewersCount = (TextView)getView().findViewById(R.id.configure_screen_live_viewers_count);
        viewersCount.setText(String.valueOf(totalViews));
    }

    public StreamFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The stage is read back before initWidgets because initWidgets shows the panels for
        // currentState.
        View view = inflater.inflate(R.layout.fragment_configure_screen, container, false);
        if (savedInstanceState != null) {
            currentState = savedInstanceState.getInt("CURRENT_STATE");
        }
        timeDurationFormat = new SimpleDateFormat("HH:mm:ss");
        // UTC makes a difference of two timestamps read as a duration: 3 725 000 ms shows as
        // 01:02:05.
        timeDurationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        initWidgets(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending stream start, delay notice and clock ticks that refer to this view.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so currentState and the adapters
        // survive while the view is rebuilt, and the receiver is registered once for the
        // fragment's life rather than per view.
        setRetainInstance(true);
        IntentFilter filter = new IntentFilter(Const.FRAGMENT_STREAM_INIT);
        filter.addAction(Const.BACKGROUND_CHANGED);
        filter.addAction(Const.TOTAL_VIEWS);
        filter.addAction(Const.WEAK_NETWORK);
        filter.addAction(Const.REACTIONS);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreateView.
        outState.putInt("CURRENT_STATE", currentState);
    }

    /**
     * Builds the screen from ScreenDataKeeper; also runs on FRAGMENT_STREAM_INIT. The lists are
     * set up before configureNextScreen uses reactionsListView, and resetView clears the title
     * field before the stored title is put back below.
     */
    private void initWidgets(View view) {
        initBackGroundImagesListView(view);
        initUserPicturesListView(view);
        initReactionsListView(view);
        resetView(view);
        configureNextScreen(view);
        setBackground(ScreenDataKeeper.getInstance().getBackgroundImageUri(), view);
        initScreenConfiguration(view);

        view.findViewById(R.id.configure_screen_resize_dot_bottom).setOnTouchListener(resizeOnTouchListener);
        view.findViewById(R.id.configure_screen_resize_dot_top).setOnTouchListener(resizeOnTouchListener);

        // A stored title fills both the edit field and the fixed label.
        if (ScreenDataKeeper.getInstance().getTitle() != null) {
            ((EditText) view.findViewById(R.id.configure_screen_title)).setText(ScreenDataKeeper.getInstance().getTitle());
            ((TextView)view.findViewById(R.id.configure_screen_title_label)).setText(ScreenDataKeeper.getInstance().getTitle());
        }

        RelativeLayout content = (RelativeLayout)view.findViewById(R.id.configure_screen_content);
        content.setOnDragListener(mainScreenOnDragListener);

        view.findViewById(R.id.configure_screen_next).setOnClickListener(this);
        view.findViewById(R.id.configure_screen_prev).setOnClickListener(this);
        view.findViewById(R.id.configure_screen_finish_stream).setOnClickListener(this);
        view.findViewById(R.id.configure_screen_load_pictures).setOnClickListener(this);
        view.findViewById(R.id.configure_screen_background_image).setOnClickListener(this);
        view.findViewById(R.id.configure_screen_load_backgrounds).setOnClickListener(this);
        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        int preferredSize = getResources().getDimensionPixelSize(R.dimen.configure_screen_preview_width);
        // The content height is three quarters of the width left beside the preview column, giving
        // a 4:3 area; a 1920 px screen with a 320 px column gives 1600 / 4 * 3 = 1200.
        view.findViewById(R.id.configure_screen_content).getLayoutParams().height = (int)((screenSize.x - preferredSize)/4.f*3);
    }

    /**
     * Re-creates one ImageView for each stored image with its stored size and position, tagged
     * with the key that registerUri returns for its uri.
     */
    private void initScreenConfiguration(View view) {
       Set<Map.Entry<Uri, ScreenDataKeeper.ImageInfo>> sources = ScreenDataKeeper.getInstance().getImagesUriWithInfo().entrySet();
        for (Map.Entry<Uri, ScreenDataKeeper.ImageInfo> source : sources) {
            Uri uri = source.getKey();
            String key = ScreenDataKeeper.getInstance().registerUri(uri);
            ScreenDataKeeper.ImageInfo imageInfo = source.getValue();
            RelativeLayout content = (RelativeLayout)view.findViewById(R.id.configure_screen_content);
            ImageView newImage = new ImageView(getContext());
            newImage.setOnLongClickListener(mainScreenOnLongClickListener);
            newImage.setOnClickListener(mainScreenOnClickListener);
            content.addView(newImage);
            newImage.setTag(key);
            // Loaded at the stored width and height so it matches the last resize.
            Picasso.with(getContext()).load(uri).resize(imageInfo.getWidth(), imageInfo.getHeight()).into(newImage);
            newImage.setX(imageInfo.getX());
            newImage.setY(imageInfo.getY());
        }
    }

    /**
     * Puts every panel back to the first stage's base look: config wrapper shown, lists,
     * reactions, stream panel and company_name hidden, title field empty and editable, and the
     * next button labelled next and shown.
     */
    private void resetView(View view) {
        view.findViewById(R.id.configure_screen_wrapper).setVisibility(View.VISIBLE);
        view.findViewById(R.id.configure_screen_background_images_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.configure_screen_user_pictures_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.configure_screen_reactions).setVisibility(View.GONE);
        view.findViewById(R.id.configure_screen_stream_panel).setVisibility(View.GONE);
        view.findViewById(R.id.company_name).setVisibility(View.GONE);
        EditText editText = (EditText) view.findViewById(R.id.configure_screen_title);
        editText.setText("");
        editText.setVisibility(View.VISIBLE);
        view.findViewById(R.id.configure_screen_title_label).setVisibility(View.GONE);

        ((ImageView) view.findViewById(R.id.configure_screen_background_image)).setImageBitmap(null);
        Button next = (Button)view.findViewById(R.id.configure_screen_next);
        next.setText(getText(R.string.configure_screen_next));
        next.setVisibility(View.VISIBLE);
    }

    /**
     * Reactions list with its adapter; like the other lists it takes the shared list drag
     * listener.
     */
    private void initReactionsListView(View view) {
        reactionsListView = (ListView)view.findViewById(R.id.configure_screen_reactions);
        reactionsListView.setAdapter(new ReactionListAdapter(getContext()));
        reactionsListView.setOnDragListener(listViewOnDragListener);
    }

    /**
     * Pictures list; the adapter is kept in a field for onActivityResult.
     */
    private void initUserPicturesListView(View view) {
        userPicturesListView = (ListView)view.findViewById(R.id.configure_screen_user_pictures);
        userPicturesAdapter = new UserPicturesListAdapter(getContext());
        userPicturesListView.setAdapter(userPicturesAdapter);
        userPicturesListView.setOnDragListener(listViewOnDragListener);
    }

    /**
     * Background list; the adapter is kept in a field for onActivityResult.
     */
    private void initBackGroundImagesListView(View view) {
        backgroundImagesListView = (ListView)view.findViewById(R.id.configure_screen_background_images);
        backgroundImagesListAdapter = new BackgroundImagesListAdapter(getContext());
        backgroundImagesListView.setAdapter(backgroundImagesListAdapter);
        backgroundImagesListView.setOnDragListener(listViewOnDragListener);
    }


    /**
     * Stores the new background in ScreenDataKeeper before loading it, so a later rebuild shows it
     * too.
     */
    private void changeBackground(Uri uri) {
        ScreenDataKeeper.getInstance().onBackGroundImageSelected(uri);
        setBackground(uri, getView());
    }

    /**
     * A null uri leaves the background view as it is. Otherwise the image is fitted inside the
     * area left of the preview column at full screen height, keeping its aspect ratio through
     * centerInside.
     */
    private void setBackground(Uri uri, View view) {
        if (uri != null) {
            ImageView backgroundImageView = (ImageView) view.findViewById(R.id.configure_screen_background_image);
            Point screenSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
            int preferredHeight = screenSize.y;
            int preferredWidth = screenSize.x - getResources().getDimensionPixelOffset(R.dimen.configure_screen_preview_width);

            if (backgroundPicasso == null) {
                // Built with the application context since the instance is static; its downloader
                // caches in a folder on external storage.
                backgroundPicasso = new Picasso.Builder(getContext().getApplicationContext())
                        .downloader(new OkHttpDownloader(getCacheDirectory()))
                        .build();
            }
            backgroundPicasso.load(uri)
                    .resize(preferredWidth, preferredHeight)
                    .centerInside()
                    .into(backgroundImageView);
        }
    }

    /**
     * Folder under the external storage root, created once when absent.
     */
    private File getCacheDirectory() {
        File file = Environment.getExternalStorageDirectory();
        File dirs = new File(file, "com.talvevel.live");
        if (!dirs.exists()) {
            dirs.mkdir();
        }
        return dirs;
    }


    /**
     * Handles the fragment's buttons and the notification dialog's button; next and prev change
     * the stage and redraw its panels.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.configure_screen_load_backgrounds:
                // The notice is shown each time until the user ticks its checkbox and closes it.
                if (!dontShowAgain.get()) {
                    showNotificationDialog();
                } else {
                    chooseBackgroundImage();
                }
                break;
            case R.id.configure_screen_load_pictures:
                new ImageSelectorConfig.Builder(this).spanCount(6).maxWidthHeight(1000).toolbarColor(R.color.colorPrimary).build(SELECT_USER_PHOTO);
                break;
            case R.id.configure_screen_next:
                // Next from the reactions stage enters the stream stage, which starts the stream.
                currentState++;
                configureNextScreen(getView());
                break;
            case R.id.configure_screen_prev:
                // On the first stage, prev clears the title and background and asks, by
                // broadcasts, for the user info screen.
                if (currentState > Const.FRAGMENT_CONFIGURE_SCREEN_BACKGROUND) {
                    currentState--;
                    configureNextScreen(getView());
                } else {
                    ScreenDataKeeper.getInstance().setTitle(null);
                    ScreenDataKeeper.getInstance().onBackGroundImageSelected(null);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.GO_TO_USER_INFO));
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.FRAGMENT_USER_INFO_INIT));
                }
                break;
            case R.id.configure_screen_finish_stream:
                // The live flag, clock start and pending tasks are cleared before STOP_BROADCAST
                // is sent, then the stage, view, reaction counters, placed pictures and background
                // are reset.
                streamInProgress.set(false);
                time = 0;
                handler.removeCallbacksAndMessages(null);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.STOP_BROADCAST));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.GO_TO_USER_INFO));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.FRAGMENT_USER_INFO_INIT));
                currentState = Const.FRAGMENT_CONFIGURE_SCREEN_BACKGROUND;
                ScreenDataKeeper.getInstance().setTitle(null);
                resetView(getView());
                configureNextScreen(getView());
                resetTextViewForReactions();
                resetImagesAndBackGround();
                break;
            case R.id.configure_screen_background_image:
                resetResizeView(getView());
                break;
            // Stores the checkbox choice and goes on to the image selector.
            case R.id.dialog_notification_cancel:
                CheckBox dontShowAgainCheckBox = (CheckBox)notificationDialog.findViewById(R.id.dialog_notification_dont_show_again);
                dontShowAgain.set(dontShowAgainCheckBox.isChecked());
                chooseBackgroundImage();
                break;
        }
    }

    /**
     * The dialog is built once and its button is routed to this fragment's onClick.
     */
    private void showNotificationDialog() {

        if (notificationDialog == null) {
            notificationDialog = new Dialog(getActivity());
            notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            notificationDialog.setContentView(R.layout.dialog_notification);
            notificationDialog.findViewById(R.id.dialog_notification_cancel).setOnClickListener(this);
        }
        notificationDialog.show();
    }

    private void chooseBackgroundImage() {
        try {
            // When the dialog was never shown in this instance, notificationDialog is null; the
            // exception is caught and printed and the selector still opens.
            notificationDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The picked image comes back through onActivityResult with SELECT_BACKGROUND_PHOTO.
        new ImageSelectorConfig.Builder(this)
                .spanCount(6).maxWidthHeight(1000).toolbarColor(R.color.colorPrimary)
                .build(SELECT_BACKGROUND_PHOTO);
    }

    /**
     * Each placed picture is found by its key tag and removed before unregisterAll, since the keys
     * are needed to find the views; then the snapshot and background in ScreenDataKeeper are
     * cleared.
     */
    private void resetImagesAndBackGround() {
        ImageView backgroundImageView = (ImageView)getView().findViewById(R.id.configure_screen_background_image);
        backgroundImageView.setImageDrawable(null);

        Set<String> keys = ScreenDataKeeper.getInstance().getRegisteredImages();
        RelativeLayout contentView = (RelativeLayout)getView().findViewById(R.id.configure_screen_content);
        for (String key : keys) {
            View view = contentView.findViewWithTag(key);
            if (view != null) {
                contentView.removeView(view);
            }
        }
        ScreenDataKeeper.getInstance().unregisterAll();
        ScreenDataKeeper.getInstance().setMainBitmap(null);
        ScreenDataKeeper.getInstance().onBackGroundImageSelected(null);
    }

    /**
     * Shows the panels for currentState; a value outside the four stages changes nothing. Each
     * case sets only the views it touches and relies on resetView or the previous stage for the
     * others.
     */
    private void configureNextScreen(View view) {
        switch (currentState) {
            case Const.FRAGMENT_CONFIGURE_SCREEN_BACKGROUND:
                view.findViewById(R.id.configure_screen_background_images_wrapper).setVisibility(View.VISIBLE);
                view.findViewById(R.id.configure_screen_prev).setVisibility(View.VISIBLE);
                view.findViewById(R.id.configure_screen_user_pictures_wrapper).setVisibility(View.GONE);
                view.findViewById(R.id.configure_screen_title).setVisibility(View.VISIBLE);
                view.findViewById(R.id.configure_screen_title_label).setVisibility(View.GONE);
                view.findViewById(R.id.company_name).setVisibility(View.GONE);
                break;
            case Const.FRAGMENT_CONFIGURE_SCREEN_PICTURES:
                showTitle(view);
                reactionsListView.setVisibility(View.GONE);
                view.findViewById(R.id.configure_screen_background_images_wrapper).setVisibility(View.GONE);
                view.findViewById(R.id.configure_screen_user_pictures_wrapper).setVisibility(View.VISIBLE);
                Button next = (Button)view.findViewById(R.id.configure_screen_next);
                next.setText(getString(R.string.configure_screen_next));
                break;
            case Const.FRAGMENT_CONFIGURE_SCREEN_REACTIONS:
                showTitle(view);
                view.findViewById(R.id.configure_screen_user_pictures_wrapper).setVisibility(View.GONE);
                reactionsListView.setVisibility(View.VISIBLE);
                Button start = (Button)view.findViewById(R.id.configure_screen_next);
                start.setText(getString(R.string.go_to_live));

                break;
            case Const.FRAGMENT_CONFIGURE_SCREEN_STREAM:
                showTitle(view);
                reactionsListView.setVisibility(View.GONE);
                view.findViewById(R.id.configure_screen_wrapper).setVisibility(View.GONE);
                view.findViewById(R.id.configure_screen_next).setVisibility(View.GONE);
                view.findViewById(R.id.configure_screen_stream_panel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.company_name).setVisibility(View.VISIBLE);
                view.findViewById(R.id.configure_screen_prev).setVisibility(View.GONE);
                // On re-entry while live, such as after a view rebuild, the finish button shows
                // and the clock resumes from the stored start; on first entry the stream is marked
                // live and the delay notice runs, with the finish button hidden until it ends.
                if (streamInProgress.get()) {
                    view.findViewById(R.id.configure_screen_finish_stream).setVisibility(View.VISIBLE);
                    if (time == 0) {
                        time = System.currentTimeMillis();
                    }
                    updateCurrentTime(0);
                } else {
                    view.findViewById(R.id.configure_screen_finish_stream).setVisibility(View.GONE);
                    streamInProgress.set(true);
                    showDelayMessage(view);
                }
                showTitle(view);
                resetResizeView(view);
                view.requestLayout();
                // After 1.5 s, so the new layout has been drawn, the content area is captured for
                // ScreenDataKeeper if the view has width, the reaction counters are placed, and
                // START_BROADCAST is sent; this runs on each entry to the stream stage.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (view.getWidth() > 0) {
                            updateStreamBitmap(view);
                        }
                        updateTextViewForReactions(view);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.START_BROADCAST));
                    }
                }, 1500);

                break;
        }
    }

    /**
     * Shows the delay notice for 10 s; then, if the clock has not started, records the start time,
     * shows the finish button and starts the clock.
     */
    private void showDelayMessage(View view) {
        view.findViewById(R.id.delay_message).setVisibility(View.VISIBLE);
        view.findViewById(R.id.current_time).setVisibility(View.GONE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.delay_message).setVisibility(View.GONE);
                if (time == 0) {
                    time = System.currentTimeMillis();
                    view.findViewById(R.id.configure_screen_finish_stream).setVisibility(View.VISIBLE);
                    updateCurrentTime(0);
                }
            }
        }, 10_000);
    }

    /**
     * Each run shows the elapsed time and posts itself again 1000 ms later, so the clock ticks
     * until the handler's callbacks are removed in onDestroyView or on finish; called with 0 for
     * an immediate first tick.
     */
    private void updateCurrentTime(long after) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    TextView currentTime = (TextView) getView().findViewById(R.id.current_time);
                    currentTime.setVisibility(View.VISIBLE);
                    currentTime.setText(timeDurationFormat.format(new Date(System.currentTimeMillis() - time)));
                }
                updateCurrentTime(1000);
            }
        }, after);
    }

    /**
     * A non-empty typed title is saved to ScreenDataKeeper; an empty field keeps the title stored
     * before. The stored title is then shown as the fixed label in place of the field.
     */
    private void showTitle(View view) {
        EditText textField = (EditText) view.findViewById(R.id.configure_screen_title);
        if (textField.getText().length() > 0) {
            ScreenDataKeeper.getInstance().setTitle(textField.getText().toString());
        }
        textField.setVisibility(View.GONE);
        TextView textView = (TextView) view.findViewById(R.id.configure_screen_title_label);
        textView.setText(ScreenDataKeeper.getInstance().getTitle());
        textView.setVisibility(View.VISIBLE);
        textView.bringToFront();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings each reaction counter above pictures placed after it; every stored reaction needs
        // a view tagged with its name.
        Set<String> keys = ScreenDataKeeper.getInstance().getUserReactions();
        for (String reactionName : keys) {
            TextView textView = (TextView)getView().findViewWithTag(reactionName);
            textView.bringToFront();
        }
    }

    /**
     * Lays each counter over the lower part of its reaction image: 30% of the image high, bottom
     * edge at 82% of its height, text 15% of its height. Example: image y 100, height 200 gives y
     * 100 + 200 - 60 - 36 = 204, height 60, text 30 px.
     */
    private void updateTextViewForReactions(View view) {
        Set<String> keys = ScreenDataKeeper.getInstance().getUserReactions();
        for (String reactionName : keys) {
            String reactionKey = ScreenDataKeeper.getInstance().getKeyByReaction(reactionName);
            ScreenDataKeeper.ImageInfo info = ScreenDataKeeper.getInstance().getImageInfoByKey(reactionKey);
            TextView textView = (TextView)view.findViewWithTag(reactionName);
            textView.setVisibility(View.VISIBLE);
            textView.setX(info.getX());
            textView.setY(info.getY() + info.getHeight() - info.getHeight() * 0.3f - (int)(info.getHeight() * 0.18));
            textView.setWidth(info.getWidth());
            textView.setHeight((int)(info.getHeight()*0.3f));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getHeight() * 0.15f);

            // Counts come from BroadcastService.reactionsCount; a reaction not yet counted shows
            // 0.
            if (BroadcastService.reactionsCount.containsKey(reactionName)) {
                textView.setText(String.valueOf(BroadcastService.reactionsCount.get(reactionName)));
            } else {
                textView.setText("0");
            }
            textView.bringToFront();
        }
    }

    /**
     * On finish each counter is hidden and set back to 0.
     */
    private void resetTextViewForReactions() {
        Set<String> keys = ScreenDataKeeper.getInstance().getUserReactions();
        for (String reactionName : keys) {
            TextView textView = (TextView)getView().findViewWithTag(reactionName);
            textView.setVisibility(View.INVISIBLE);
            textView.setText(String.valueOf(0));
        }
    }

    /**
     * Any exception is printed and the stored snapshot stays as it was.
     */
    private void updateStreamBitmap(View view) {
        try {
            Bitmap bitmap = getBitmapFromView(view.findViewById(R.id.configure_screen_content));
            ScreenDataKeeper.getInstance().setMainBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the view's background, or white when it has none, and then the view into an ARGB_8888
     * bitmap of the view's size; createBitmap needs both sides above zero.
     */
    private Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }


    /**
     * A new pick goes to the top of its list; a cancelled result or one with no data is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null)
            if (requestCode == SELECT_USER_PHOTO) {
                userPicturesAdapter.insert(data.getData(), 0);
            } else if (requestCode == SELECT_BACKGROUND_PHOTO) {
                backgroundImagesListAdapter.insert(data.getData(), 0);
            }
    }
}
