/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2.video;

import io.agora.base.VideoFrame;

public interface IVideoFrameObserver {
    boolean onCaptureVideoFrame(int sourceType, VideoFrame videoFrame);

    boolean onPreEncodeVideoFrame(int sourceType, VideoFrame videoFrame);

    boolean onMediaPlayerVideoFrame(VideoFrame videoFrame, int mediaPlayerId);

    boolean onRenderVideoFrame(String channelId, int uid, VideoFrame videoFrame);

    int getObservedFramePosition();

    int getVideoFrameProcessMode();

    boolean getRotationApplied();

    boolean getMirrorApplied();

    int getVideoFormatPreference();
}
