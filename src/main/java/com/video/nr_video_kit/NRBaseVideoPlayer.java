/*
 * Contract for players: handle their own channel calls and release resources in dispose.
 */
package com.video.nr_video_kit;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public abstract class NRBaseVideoPlayer {
    public abstract void onMethodCall(MethodCall call, MethodChannel.Result result);

    public abstract void dispose();
}
