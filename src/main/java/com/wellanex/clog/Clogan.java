/*
 * Exposes static native logging calls backed by the clog library, which is loaded once when the
 * class initializes.
 */
package com.wellanex.clog;

public class Clogan {
    // 用于加载Native库
    static {
        // Throws UnsatisfiedLinkError at class initialization if the library cannot be found.
        System.loadLibrary("clog");
    }



    // 设置Logan初始化，接受参数为logDir路径的jstring
    public static native int openFile(String path);

    // 是否打开Logan本地的log.c.log.f文件内容，主要用于debug
    public static native void loganDebug(int is_open);

    // 写日志到文件，接受的参数分别为需要写入的日志类型和日志信息内容
    public static native int writeLog(int state, String logStr);
}
