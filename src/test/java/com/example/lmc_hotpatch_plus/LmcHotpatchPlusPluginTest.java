/*
 * Calls the lmc_hotpatch_plus method channel from a simulated Dart side and checks its patch and
 * asset handling against real files. Setup writes a zip that serves as the app's APK, holding a
 * libapp.so for the first supported ABI plus some web assets. It points the application's
 * sourceDir at that zip and launches the Dart side. mergePatch then rebuilds a library from the
 * APK's copy and a patch made by the external bsdiff tool, and extractAssetsFromApk copies one
 * asset folder out. The tinker calls are checked in their unavailable state, and each reply's
 * kind, value or error code is asserted.
 */
package com.example.lmc_hotpatch_plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import com.wellanex.pita_global.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LmcHotpatchPlusPluginTest {
    private static final String CHANNEL = "lmc_hotpatch_plus";
    private static final byte[] OLD_LIB = "libapp.so version 1: the old Dart snapshot".repeat(40).getBytes(StandardCharsets.UTF_8);
    private static final byte[] NEW_LIB = "libapp.so version 2: the new Dart snapshot".repeat(40).getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DartSide app;
    private File apk;

    @Before
    public void setUp() throws Exception {
        // Entries come in name/content pairs. The ../../ entry starts with the assets/www prefix
        // but resolves outside it, and assets/other.txt sits beside the prefix, so both test what
        // extraction leaves out.
        apk = zip("app.apk", "lib/" + Build.SUPPORTED_ABIS[0] + "/libapp.so", OLD_LIB,
                "assets/www/index.html", bytes("<html/>"), "assets/www/js/app.js", bytes("run()"),
                "assets/www/../../escaped.txt", bytes("x"), "assets/other.txt", bytes("y"));
        // mergePatch reads the old library from the APK named by sourceDir, so this has to be set
        // before any merge call.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        app = DartSide.launch();
    }

    @Test
    public void mergePatchRebuildsTheNewLibraryFromTheApksOldOne() throws Exception {
        File patch = bsdiff(OLD_LIB, NEW_LIB);
        String out = new File(tmp.getRoot(), "out/libapp.so").getPath();

        // The patch turns OLD_LIB into NEW_LIB, so a correct merge writes NEW_LIB byte for byte at
        // outputPath and answers that same path.
        DartExecutor.Reply reply = app.call(CHANNEL, "mergePatch", args("patchFile", patch.getPath(), "outputPath", out));

        assertEquals("success", reply.kind);
        assertEquals(out, reply.value);
        assertArrayEquals(NEW_LIB, Files.readAllBytes(new File(out).toPath()));
        // The merge must leave no directory named so under the files directory.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "so").exists());
    }

    @Test
    public void mergePatchAnswersErrorsForMissingPatchLibraryCorruptPatchAndArguments() throws Exception {
        String out = new File(tmp.getRoot(), "out.so").getPath();
        // Failures in order: a patch path that does not exist, an empty patch file, and a call
        // with no outputPath.
        assertEquals("PATCH_FILE_NOT_FOUND", app.call(CHANNEL, "mergePatch",
                args("patchFile", tmp.getRoot() + "/none.patch", "outputPath", out)).errorCode);
        assertEquals("MERGE_FAILED", app.call(CHANNEL, "mergePatch",
                args("patchFile", tmp.newFile("corrupt.patch").getPath(), "outputPath", out)).errorCode);
        assertEquals("INVALID_ARGUMENT", app.call(CHANNEL, "mergePatch", args("patchFile", out)).errorCode);

        // Pointing sourceDir at an APK whose only libapp.so is under an ABI the device does not
        // list makes the library extraction the failing step, even with a valid patch.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir =
                zip("nolib.apk", "lib/other-abi/libapp.so", OLD_LIB).getPath();
        assertEquals("EXTRACT_FAILED", app.call(CHANNEL, "mergePatch",
                args("patchFile", bsdiff(OLD_LIB, NEW_LIB).getPath(), "outputPath", out)).errorCode);
    }

    @Test
    public void extractAssetsWritesThePrefixsFilesAndSkipsEntriesThatClimbOut() throws Exception {
        File out = new File(tmp.getRoot(), "web");
        DartExecutor.Reply reply = app.call(CHANNEL, "extractAssetsFromApk",
                args("apkPath", apk.getPath(), "assetPath", "assets/www", "outputPath", out.getPath()));

        assertEquals(new File(out, "www").getAbsolutePath(), reply.value);
        assertEquals("<html/>", Files.readString(new File(out, "www/index.html").toPath()));
        assertEquals("run()", Files.readString(new File(out, "www/js/app.js").toPath()));
        // If the climbing entry were followed it would be written two levels above web/www, at the
        // temp root, where this checks for it.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertFalse(new File(out, "www/other.txt").exists());

        assertEquals("APK_NOT_FOUND", app.call(CHANNEL, "extractAssetsFromApk",
                args("apkPath", tmp.getRoot() + "/none.apk", "assetPath", "assets/www", "outputPath", out.getPath())).errorCode);
    }

    @Test
    public void withoutTinkerCleanSucceedsAndLoadSaysTinkerIsNotAvailable() throws Exception {
        // Cleaning answers true without tinker. Loading an existing file fails with EXCEPTION and
        // a message naming it, and a missing patch file gets its own code.
        assertEquals(true, app.call(CHANNEL, "cleanTinkerPatch", null).value);

        DartExecutor.Reply load = app.call(CHANNEL, "loadTinkerPatch", args("patchApkPath", apk.getPath()));
        assertEquals("EXCEPTION", load.errorCode);
        assertTrue(load.errorMessage, load.errorMessage.contains("Tinker is not available"));

        assertEquals("PATCH_FILE_NOT_FOUND", app.call(CHANNEL, "loadTinkerPatch",
                args("patchApkPath", tmp.getRoot() + "/none.apk")).errorCode);
    }

    /**
     * Runs the bsdiff command, which has to be on the PATH, over two temp files and fails the test
     * unless it exits with 0; the third temp file receives the patch.
     */
    private File bsdiff(byte[] from, byte[] to) throws Exception {
        File old = tmp.newFile(), fresh = tmp.newFile(), patch = tmp.newFile();
        Files.write(old.toPath(), from);
        Files.write(fresh.toPath(), to);
        Process p = new ProcessBuilder("bsdiff", old.getPath(), fresh.getPath(), patch.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return patch;
    }

    /**
     * Takes alternating entry names and byte contents. An odd count throws
     * ArrayIndexOutOfBoundsException, and a value of the wrong type throws ClassCastException.
     */
    private File zip(String name, Object... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return file;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the argument map from alternating keys and values; a repeated key keeps its last
     * value.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
