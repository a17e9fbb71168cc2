/*
 * Collects the shared constants used across the app: local broadcast actions, fragment init keys,
 * shared-preference keys, reaction keys, fragment position ids and the base URL for Graph API
 * calls. Each string key is prefixed with the package path, which keeps it distinct from actions
 * and keys used by other apps.
 */
package com.talvevel.live.common;

public class Const {

    // Activity Actions
    public static final String GO_TO_LOGIN_SCREEN = "com.talvevel.live.common.GO_TO_LOGIN_SCREEN";
    /**
     * These actions travel through LocalBroadcastManager; for example, AccountsTask broadcasts
     * GO_TO_LOGIN_SCREEN when the account lookup fails.
     */
    public static final String GO_TO_USER_INFO = "com.talvevel.live.common.GO_TO_USER_INFO";
    public static final String TRY_LOGIN = "com.talvevel.live.common.TRY_LOGIN";
    public static final String UPDATE_FACEBOOK_INFO = "com.talvevel.live.common.UPDATE_FACEBOOK_INFO";
    public static final String START_BROADCAST = "com.talvevel.live.common.START_BROADCAST";
    public static final String STOP_BROADCAST = "com.talvevel.live.common.STOP_BROADCAST";
    public static final String BACKGROUND_CHANGED = "com.talvevel.live.common.BACKGROUND_CHANGED";
    public static final String EXIT = "com.talvevel.live.common.EXIT";

    // Fragment INIT
    public static final String FRAGMENT_USER_INFO_INIT = "com.talvevel.live.common.FRAGMENT_USER_INFO_INIT";
    public static final String FRAGMENT_STREAM_INIT = "com.talvevel.live.common.FRAGMENT_STREAM_INIT";
    public static final String NEXT_PAGE = "com.talvevel.live.common.NEXT_PAGE";

    // Shared Properties
    public static final String PREFERENCES = "com.talvevel.live.common.PREFERENCES";

    /**
     * Each key has a matching PR_DEF_ key alongside it; these are names only, and the stored
     * values are set elsewhere.
     */
    public static final String PR_NAME = "com.talvevel.live.common.PR_NAME";
    public static final String PR_DEF_NAME = "com.talvevel.live.common.PR_DEF_NAME";
    public static final String PR_ID = "com.talvevel.live.common.PR_ID";
    public static final String PR_DEF_ID = "com.talvevel.live.common.PR_DEF_ID";
    public static final String PR_AVATAR = "com.talvevel.live.common.PR_AVATAR";
    public static final String PR_DEF_AVATAR = "com.talvevel.live.common.PR_DEF_AVATAR";
    public static final String PR_IS_USER = "com.talvevel.live.common.PR_IS_USER";
    public static final String PR_TOKEN = "com.talvevel.live.common.PR_TOKEN";

    public static final String TOTAL_VIEWS = "com.talvevel.live.common.TOTAL_VIEWS";
    public static final String REACTIONS = "com.talvevel.live.common.REACTIONS";
    /**
     * The per-type reaction keys use a dot after REACTIONS, while REACTIONS_VALUE uses an
     * underscore, so all of them are distinct strings.
     */
    public static final String REACTIONS_LIKE = "com.talvevel.live.common.REACTIONS.LIKE";
    public static final String REACTIONS_LOVE = "com.talvevel.live.common.REACTIONS.LOVE";
    public static final String REACTIONS_WOW = "com.talvevel.live.common.REACTIONS.WOW";
    public static final String REACTIONS_HAHA = "com.talvevel.live.common.REACTIONS.HAHA";
    public static final String REACTIONS_SAD = "com.talvevel.live.common.REACTIONS.SAD";
    public static final String REACTIONS_ANGRY = "com.talvevel.live.common.REACTIONS.ANGRY";
    public static final String REACTIONS_VALUE = "com.talvevel.live.common.REACTIONS_VALUE";

    // Fragments Ids
    public static final int FRAGMENT_LOGIN = 0;
    /**
     * The two id groups overlap (0 to 2, and 0 to 3 for the configure screen), so a value is
     * meaningful only within its own group.
     */
    public static final int FRAGMENT_USER_INFO = 1;
    public static final int FRAGMENT_STREAM = 2;
    public static final int FRAGMENT_CONFIGURE_SCREEN_BACKGROUND = 0;
    public static final int FRAGMENT_CONFIGURE_SCREEN_PICTURES = 1;
    public static final int FRAGMENT_CONFIGURE_SCREEN_REACTIONS = 2;
    public static final int FRAGMENT_CONFIGURE_SCREEN_STREAM = 3;

    public static final String WEAK_NETWORK = "com.talvevel.live.common.WEAK_NETWORK";

    /**
     * Read once at class load from the facebook.url system property, defaulting to the public
     * Graph API host. Every task passes it to Retrofit as the base URL.
     */
    public static final String FACEBOOK_URL = System.getProperty("facebook.url", "https://graph.facebook.com");
}
