package com.video.nr_video_kit;

/**
 * Status codes. The values skip numbers, so treat them as separate codes, not a range.
 */
class Status {
    static final int INACTIVATED = 0;
    /**
     * 1: Online state.
     */
    static final int ONLINE = 1;
    /**
     * 3: Offline state.
     */
    static final int OFFLINE = 3;
    /**
     * 8: Disabled state.
     */
    static final int DISABLED = 8;
}
