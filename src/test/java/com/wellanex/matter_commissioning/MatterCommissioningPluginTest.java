/*
 * Checks that the Matter commissioning plugin answers "commission" with an error coded NO_ACTIVITY
 * while no activity is attached, and with notImplemented once one attaches again.
 */
package com.wellanex.matter_commissioning;

import static org.junit.Assert.assertEquals;

import com.wellanex.pita_global.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatterCommissioningPluginTest {
    private static final String CHANNEL = "wellanex/matter_commissioning";

    @Test
    public void answersNoActivityUntilAnActivityAttachesThenNotImplemented() {
        DartSide app = DartSide.launch();
        // The launch attaches an activity, so the test detaches it first.
        app.engine.getPlugins().detachFromActivity();
        DartExecutor.Reply before = app.call(CHANNEL, "commission", null);
        assertEquals("error", before.kind);
        assertEquals("NO_ACTIVITY", before.errorCode);

        app.engine.getPlugins().attachToActivity(app.activity());
        assertEquals("notImplemented", app.call(CHANNEL, "commission", null).kind);
    }
}
