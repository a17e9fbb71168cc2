/*
 * Checks ScreenDataKeeper's bookkeeping. One test covers how an image URI keeps a stable key, how
 * a reaction counts only once its icon has a registered position, and how reassigning or
 * unregistering the URI changes the reaction lookup. The other shows that the main bitmap can be
 * set only while none is held.
 */
package com.talvevel.live.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.talvevel.live.common.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreenDataKeeperTest {

    @Test
    public void aUriKeepsItsKeyAndOnlyPlacedIconsCountAsReactions() {
        ScreenDataKeeper keeper = new ScreenDataKeeper();
        Uri icon = Uri.parse("android.resource://com.talvevel.live/drawable/ic_like");

        String key = keeper.registerUri(icon, Const.REACTIONS_LIKE);
        // Registering the same URI again without a reaction returns the key it already has. No
        // reaction counts until a position is registered for that key.
        assertEquals(key, keeper.registerUri(icon));
        assertTrue(keeper.getUserReactions().isEmpty());

        keeper.registerImagePosition(key, 10, 20);
        assertEquals(Collections.singleton(Const.REACTIONS_LIKE), keeper.getUserReactions());
        assertEquals(key, keeper.getKeyByReaction(Const.REACTIONS_LIKE));

        // Registering the URI with LOVE replaces LIKE on the same key, so the LIKE lookup returns
        // null.
        keeper.registerUri(icon, Const.REACTIONS_LOVE);
        assertEquals(Collections.singleton(Const.REACTIONS_LOVE), keeper.getUserReactions());
        assertNull(keeper.getKeyByReaction(Const.REACTIONS_LIKE));

        // Unregistering drops the reaction, and registering the URI once more yields the same key
        // string as before.
        keeper.unregisterUri(key);
        assertTrue(keeper.getUserReactions().isEmpty());
        assertEquals(key, keeper.registerUri(icon));
    }

    @Test
    public void theMainBitmapIsReplacedOnlyAfterItIsCleared() {
        ScreenDataKeeper keeper = new ScreenDataKeeper();
        Bitmap first = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

        // The second set is ignored while a bitmap is held; only after null clears it does the
        // next set take effect.
        keeper.setMainBitmap(first);
        keeper.setMainBitmap(second);
        assertSame(first, keeper.getMainBitmap());

        keeper.setMainBitmap(null);
        keeper.setMainBitmap(second);
        assertSame(second, keeper.getMainBitmap());
    }
}
