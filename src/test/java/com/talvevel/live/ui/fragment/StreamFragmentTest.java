/*
 * Robolectric tests of StreamFragment's three-step screen editor, which setUp reaches by signing
 * in and clicking create-poll. Step zero sets a title and a background, and can add backgrounds
 * through a notice dialog and the system picker. Step one places, moves, resizes and removes user
 * pictures by drag and drop onto configure_screen_content. Step two places reaction icons. The
 * helpers act as the user would: click and drop run the main looper afterwards so sizes and
 * positions are current, and pick answers the picker with an image. The ScreenDataKeeper and
 * ConfigKeeper singletons are read to see what the fragment recorded.
 */
package com.talvevel.live.ui.fragment;

import static com.talvevel.live.TestSupport.fragment;
import static com.talvevel.live.TestSupport.pager;
import static com.talvevel.live.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvevel.live.R;
import com.talvevel.live.TestSupport;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.common.Const;
import com.talvevel.live.ui.MainActivity;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StreamFragmentTest {

    /**
     * These fields are set afresh in setUp for each test: the signed-in activity, the stream
     * fragment's root view, and the layout that pictures are dropped onto.
     */
    private MainActivity activity;
    private View view;
    private RelativeLayout content;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        activity = TestSupport.signIn();
        // create-poll moves the pager to the stream fragment. The looper runs before the
        // fragment's view is looked up, so the page is laid out.
        fragment(activity, UserInfoFragment.class).getView().findViewById(R.id.create_poll).performClick();
        layOut();
        view = fragment(activity, StreamFragment.class).getView();
        content = (RelativeLayout) view.findViewById(R.id.configure_screen_content);
    }

    /** Runs the main looper past the next frames, so that views are laid out. */
    private static void layOut() {
        // idleFor advances the looper clock by 100 ms, so work posted with a delay inside that
        // window also runs, not only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        layOut();
    }

    /**
     * A drag as the user makes it: a long press on a picture or a touch on a resize dot, then the
     * system's events: started, dropped at (x, y), ended.
     */
    private static void drop(View target, View dragged, float x, float y) {
        // Resize dots start their drag from a touch-down and pictures from a long press. Started,
        // drop and ended then go to the target, each with the same (x, y) and the dragged view as
        // local state.
        if (dragged.getId() == R.id.configure_screen_resize_dot_top || dragged.getId() == R.id.configure_screen_resize_dot_bottom) {
            // The touch-down lands at (0, 0) in the dot's own coordinates.
            dragged.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        } else {
            dragged.performLongClick();
        }
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(dragged).build());
        }
        // The looper runs afterwards so that the new position and size are laid out before the
        // test reads them.
        layOut();
    }

    /** Opens the picker and answers it with an image, as the system picker does. */
    private Intent pick(int buttonId, Uri image) {
        click(buttonId);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        layOut();
        return picker.intent;
    }

    private static long picassoDispatchers() {
        // Counts live threads named Picasso-Dispatcher. The background test uses it to show that
        // drawing another background adds none.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> "Picasso-Dispatcher".equals(thread.getName())).count();
    }

    private ImageView listImage(int listId, int position) {
        ListView list = (ListView) view.findViewById(listId);
        // A list row is a ViewGroup whose first child is the image. The position is a child index,
        // so it reaches only rows that are currently laid out.
        return (ImageView) ((android.view.ViewGroup) list.getChildAt(position)).getChildAt(0);
    }

    @Test
    public void stepZeroSetsTitleAndBackgroundAndPicksNewBackgrounds() throws Exception {
        ((EditText) view.findViewById(R.id.configure_screen_title)).setText("Best cake");

        ListView backgrounds = (ListView) view.findViewById(R.id.configure_screen_background_images);
        // getView builds row 1 and clicks it. That row is the second background, so the keeper's
        // URI ends in background_2.png.
        backgrounds.getAdapter().getView(1, null, backgrounds).performClick();
        layOut();
        final ImageView background = (ImageView) view.findViewById(R.id.configure_screen_background_image);
        // The image loads asynchronously, so the test waits for a drawable.
        waitUntil("the background is drawn", () -> background.getDrawable() != null);
        assertEquals(Uri.parse("file:///android_asset/background_2.png"), ScreenDataKeeper.getInstance().getBackgroundImageUri());
        // Another background is drawn by the same loader: no new dispatcher thread is left behind.
        long dispatchers = picassoDispatchers();
        backgrounds.getAdapter().getView(2, null, backgrounds).performClick();
        layOut();
        assertEquals(dispatchers, picassoDispatchers());

        // Loading backgrounds first shows a notice. Ticking don't-show-again and cancelling closes
        // it and still opens the picker. The picked URI becomes item 0 both in ConfigKeeper's
        // stored list and in the adapter.
        click(R.id.configure_screen_load_backgrounds);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.dialog_notification_dont_show_again)).setChecked(true);
        notice.findViewById(R.id.dialog_notification_cancel).performClick();
        layOut();
        assertFalse(notice.isShowing());
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, ConfigKeeper.getInstance(activity).getBackgroundImages().get(0));
        assertEquals(picked, backgrounds.getAdapter().getItem(0));

        // Don't show again: the picker opens at once.
        pick(R.id.configure_screen_load_backgrounds, Uri.parse("content://media/external/images/media/8"));
        // No new dialog was made for the second load: the latest dialog is still the closed
        // notice.
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertFalse(notice.isShowing());

        // Next stores the typed title in the keeper and shows it as a label in place of the edit
        // field.
        click(R.id.configure_screen_next);
        assertEquals("Best cake", ScreenDataKeeper.getInstance().getTitle());
        TextView label = (TextView) view.findViewById(R.id.configure_screen_title_label);
        assertEquals("Best cake", label.getText().toString());
        assertTrue(label.isShown());
        assertFalse(view.findViewById(R.id.configure_screen_title).isShown());
    }

    @Test
    public void stepOnePlacesMovesResizesAndRemovesPictures() throws Exception {
        // One next reaches step one, where pictures are loaded from the picker into the
        // user-pictures list.
        click(R.id.configure_screen_next);
        pick(R.id.configure_screen_load_pictures, Uri.parse("file:///android_asset/background_3.png"));
        ListView pictures = (ListView) view.findViewById(R.id.configure_screen_user_pictures);
        assertEquals(1, pictures.getAdapter().getCount());
        final ImageView listed = listImage(R.id.configure_screen_user_pictures, 0);
        waitUntil("the picture is listed", () -> listed.getDrawable() != null && listed.getWidth() > 0);

        // A drop centres the copy on the drop point. For a listed image 40 pixels wide, dropping
        // at x = 100 gives x = 100 - 20 = 80. The copy carries the listed image's tag, which is
        // also its key in the keeper.
        drop(content, listed, 100, 80);
        assertEquals(1, ScreenDataKeeper.getInstance().getRegisteredImages().size());
        ImageView placed = (ImageView) content.findViewWithTag(listed.getTag());
        assertNotNull(placed);
        assertEquals(100 - listed.getWidth() / 2, placed.getX(), 0.5);
        assertEquals(80 - listed.getHeight() / 2, placed.getY(), 0.5);

        // The copy gets its size only on a later layout pass, so the looper runs on every poll.
        waitUntil("the copy is laid out", () -> {
            layOut();
            return placed.getWidth() > 0;
        });
        // Dropping a placed picture again moves it instead of adding another copy. The keeper's
        // stored x follows the view.
        drop(content, placed, 60, 50);
        assertEquals(60 - placed.getWidth() / 2, placed.getX(), 0.5);
        ScreenDataKeeper.ImageInfo info = ScreenDataKeeper.getInstance().getImageInfoByKey((String) placed.getTag());
        assertEquals(placed.getX(), info.getX(), 0.01);

        placed.performClick();
        layOut();
        View outline = view.findViewById(R.id.configure_screen_resize);
        View dotBottom = view.findViewById(R.id.configure_screen_resize_dot_bottom);
        assertTrue(outline.isShown() && dotBottom.isShown() && view.findViewById(R.id.configure_screen_resize_dot_top).isShown());

        // The bottom dot dragged out to 140 x 100: the larger side wins and the other follows the
        // ratio.
        float ratio = (float) placed.getWidth() / placed.getHeight();
        int width = 140;
        drop(content, dotBottom, placed.getX() + width, placed.getY() + 100);
        assertEquals(width, placed.getWidth());
        assertEquals((int) (width / ratio), placed.getHeight());
        assertEquals(width, ScreenDataKeeper.getInstance().getImageInfoByKey((String) placed.getTag()).getWidth());

        // Dropping a placed picture back onto the pictures list detaches it from the layout and
        // removes its entry from the keeper.
        drop(pictures, placed, 10, 10);
        assertNull(placed.getParent());
        assertNull(ScreenDataKeeper.getInstance().getImageInfoByKey((String) placed.getTag()));
    }

    @Test
    public void resizeKeepsTheMinimumSizeAndTheTopDotKeepsTheBottomRightCorner() throws Exception {
        click(R.id.configure_screen_next);
        pick(R.id.configure_screen_load_pictures, Uri.parse("file:///android_asset/background_3.png"));
        final ImageView listed = listImage(R.id.configure_screen_user_pictures, 0);
        waitUntil("the picture is listed", () -> listed.getDrawable() != null && listed.getWidth() > 0);
        drop(content, listed, 100, 80);
        final ImageView placed = (ImageView) content.findViewWithTag(listed.getTag());
        waitUntil("the copy is laid out", () -> {
            layOut();
            return placed.getWidth() > 0;
        });
        placed.performClick();
        layOut();
        int minSize = activity.getResources().getDimensionPixelSize(R.dimen.min_image_size);
        float ratio = (float) placed.getWidth() / placed.getHeight();
        float right = placed.getX() + placed.getWidth();
        float bottom = placed.getY() + placed.getHeight();

        // The top dot is dropped 2 pixels inside the bottom-right corner, which asks for an almost
        // empty size. With min_image_size 48 and ratio 1.5, the height becomes 48 and the width
        // (int) (48 * 1.5) = 72. The right and bottom edges stay where they were.
        drop(content, view.findViewById(R.id.configure_screen_resize_dot_top), right - 2, bottom - 2);

        // Wider than high: the height is the minimum, and the width follows the ratio.
        assertEquals(minSize, placed.getHeight());
        assertEquals((int) (minSize * ratio), placed.getWidth());
        assertEquals(right, placed.getX() + placed.getWidth(), 0.5);
        assertEquals(bottom, placed.getY() + placed.getHeight(), 0.5);
    }

    @Test
    public void stepTwoPlacesReactionIconsWithTheirReactions() throws Exception {
        click(R.id.configure_screen_next);
        // Two nexts reach step two, where the next button's text changes to go_to_live.
        click(R.id.configure_screen_next);
        ListView reactions = (ListView) view.findViewById(R.id.configure_screen_reactions);
        assertTrue(reactions.isShown());
        // The reaction list holds six icons.
        assertEquals(6, reactions.getAdapter().getCount());
        assertEquals(activity.getString(R.string.go_to_live), ((TextView) view.findViewById(R.id.configure_screen_next)).getText().toString());

        // Row 0 is the icon whose reaction the test expects to be HAHA.
        final ImageView haha = listImage(R.id.configure_screen_reactions, 0);
        waitUntil("the icon is listed", () -> haha.getDrawable() != null && haha.getWidth() > 0);
        drop(content, haha, 150, 90);

        // The placed icon shares the listed icon's tag, and the keeper maps HAHA to that same key.
        assertNotNull(content.findViewWithTag(haha.getTag()));
        assertTrue(ScreenDataKeeper.getInstance().getUserReactions().contains(Const.REACTIONS_HAHA));
        assertEquals(haha.getTag(), ScreenDataKeeper.getInstance().getKeyByReaction(Const.REACTIONS_HAHA));
    }

    @Test
    public void prevGoesBackOneStepAndFromStepZeroToUserInfo() throws Exception {
        ((EditText) view.findViewById(R.id.configure_screen_title)).setText("Best cake");
        ListView backgrounds = (ListView) view.findViewById(R.id.configure_screen_background_images);
        // A background is chosen before stepping forward, so that going back to user info has a
        // title and background to clear.
        backgrounds.getAdapter().getView(0, null, backgrounds).performClick();
        click(R.id.configure_screen_next);
        click(R.id.configure_screen_next);

        // Each prev goes back one step and shows that step's wrapper. While the editor is on steps
        // zero to two, the pager stays on the stream fragment.
        click(R.id.configure_screen_prev);
        assertTrue(view.findViewById(R.id.configure_screen_user_pictures_wrapper).isShown());
        assertFalse(view.findViewById(R.id.configure_screen_reactions).isShown());
        click(R.id.configure_screen_prev);
        assertTrue(view.findViewById(R.id.configure_screen_background_images_wrapper).isShown());
        assertEquals(Const.FRAGMENT_STREAM, pager(activity).getCurrentItem());

        // Prev on step zero returns the pager to user info and clears the title and background
        // held in ScreenDataKeeper.
        click(R.id.configure_screen_prev);
        assertEquals(Const.FRAGMENT_USER_INFO, pager(activity).getCurrentItem());
        assertNull(ScreenDataKeeper.getInstance().getTitle());
        assertNull(ScreenDataKeeper.getInstance().getBackgroundImageUri());
    }
}
