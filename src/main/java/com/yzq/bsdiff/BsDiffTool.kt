/*
 * Binds native routines that write a binary patch between two files and rebuild the new file from
 * the old file and the patch.
 */
package com.yzq.bsdiff

object BsDiffTool {
    init {
        runCatching {
            System.loadLibrary("xeon_bsdiff")
        }
    }

    // 生成差分文件
    external fun diff(newFilePath: String?, oldFilePath: String?, patchFilePath: String?): Int

    // 从原文件合并生成新文件
    external fun patch(
        oldFilePath: String?,
        patchFilePath: String?,
        combineFilePath: String?
    ): Int
}
