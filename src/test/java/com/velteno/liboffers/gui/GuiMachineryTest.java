/*
 * Tests GUI internals with a Robolectric activity as the context: plist parsing by the theme
 * reader, deferred node creation and message delivery in the Scenegraph singleton, a query of
 * pending nodes run while another thread changes the graph, and shutting down StateMachine and
 * UpdateProxy. The Probe and Other nodes record each message they get in the static list
 * Probe.received, which the scene graph test reads. tearDown releases the Scenegraph instance, so
 * every test starts with a new graph.
 */
package com.velteno.liboffers.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.velteno.host.HostTestRunner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl.EmitterNodeOpenGLImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The GUI's theme reader, scene graph queues, state machine and update timing.
 */
@RunWith(HostTestRunner.class)
public class GuiMachineryTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        Scenegraph.releaseInstance();
    }

    @Test
    public void themeReadsAnIndentedPlist() throws Exception {
        // the theme's layout data as a plist written with indentation
        File apk = File.createTempFile("theme", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/universal/data/layout/bubble.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                    + "    <key>image</key>\n    <string>bubble_bg.png</string>\n"
                    + "    <key>size</key>\n    <float>96.0</float>\n"
                    + "    <key>cornerPulseIconCount</key>\n    <integer>3</integer>\n</dict>\n</plist>\n").getBytes("UTF-8"));
        }
        activity.getAssets().addAssetPath(apk.getPath());
        Theme theme = new Theme("universal");

        // Each plist type maps to a Java type: a string becomes String, float becomes Float and
        // integer becomes Integer. The indentation whitespace must not add entries.
        HashMap<String, Object> expected = new HashMap<>();
        expected.put("image", "bubble_bg.png");
        expected.put("size", 96.0f);
        expected.put("cornerPulseIconCount", 3);
        assertEquals(expected, theme.hashMapWithContentsOfXMLFile("bubble.xml", activity, "data/layout"));
    }

    @Test
    public void scenegraphCreatesAndDeliversOnceAndOnlyToTheAddressedClass() {
        Scenegraph graph = Scenegraph.getInstance();
        // a node that creates another while it is initialised
        graph.createNode(Probe.class.getName(), true, message("spawn"), activity);
        graph.createNode(Other.class.getName(), true, null, activity);
        graph.update(0.1, 0.1);
        // Two nodes are counted after the first update. The Probe spawned during initialisation is
        // counted later.
        assertEquals(2, (int) graph.numberOfNodesInScene());

        // a node failing on its message
        graph.sendMessageToNodesOfType(Other.class, message("fail"));
        graph.update(0.1, 0.2);
        graph.update(0.1, 0.3);
        // After two more updates there are three nodes: the first Probe, the spawned Probe, and
        // Other. Other is still there even though its message handler threw.
        assertEquals(3, (int) graph.numberOfNodesInScene());
        // Only Other got "fail", and it got it once. The exception did not make the message
        // repeat.
        assertEquals(Arrays.asList("Other fail"), Probe.received);

        // a node sending a message while it processes one
        Probe.received.clear();
        graph.sendMessageToNodesOfType(Other.class, message("relay"));
        graph.update(0.1, 0.4);
        graph.update(0.1, 0.5);
        graph.update(0.1, 0.6);
        // Other relays to Probe.class. Both Probes record "relayed", but Other does not, even
        // though it extends Probe. So delivery matches the exact class.
        assertEquals(Arrays.asList("Other relay", "Probe relayed", "Probe relayed"), Probe.received);
    }

    @Test
    public void scenegraphCountsPendingNodesWhileTheGlThreadCreatesThem() throws Exception {
        Scenegraph graph = Scenegraph.getInstance();
        AtomicInteger failures = new AtomicInteger();
        Thread glThread = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                // "no.such.Node" names no class. The loop stresses creating and updating nodes on
                // this thread while the main thread queries the graph.
                graph.createNode("no.such.Node", true, null);
                graph.update(0.1, 1.0);
            }
        });
        glThread.start();
        while (glThread.isAlive()) {
            try {
                // Any RuntimeException from this query is counted, and the test requires that
                // there are none.
                graph.numberOfNodesToBeCreatedOfType(Other.class);
            } catch (RuntimeException e) {
                failures.incrementAndGet();
            }
        }
        glThread.join();
        assertEquals(0, failures.get());
    }

    @Test
    public void stoppingAndSwitchingTheUpdateMachinery() throws Exception {
        // a state machine shut down before any state was set
        new StateMachine().shutdown();

        // a timer proxy stopped and then shut down
        UpdateProxy idle = new UpdateProxy(() -> { }, OffersUpdateMethod.TIMER, OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        idle.stopUpdating();
        idle.shutdown();

        // a timer proxy switched to the draw phase and shut down stops ticking
        AtomicInteger ticks = new AtomicInteger();
        UpdateProxy proxy = new UpdateProxy(ticks::incrementAndGet, OffersUpdateMethod.TIMER, OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        proxy.setUpdateMethod(OffersUpdateMethod.LINKED_TO_DRAW);
        proxy.shutdown();
        // After the switch to LINKED_TO_DRAW and shutdown, the test waits 50 ms and then requires
        // the tick count to stay the same for 150 ms, so no timer keeps running.
        Thread.sleep(50);
        int stopped = ticks.get();
        Thread.sleep(150);
        assertEquals(stopped, ticks.get());
    }

    private static HashMap<String, Object> message(String id) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("id", id);
        return message;
    }

    /** A scene node that records its messages; "spawn" data creates one more, "relay" messages the Probes. */
    public static class Probe extends EmitterNodeOpenGLImpl {
        /**
         * The list is static, so the test can read what every instance recorded through the class.
         */
        static final List<String> received = new ArrayList<>();

        public Probe(Context context) {
            super(context);
        }

        @Override
        public void initialise(HashMap<String, Object> data) {
            // Any non-null data spawns a new Probe. The new Probe is given null data, so spawning
            // stops after one extra node.
            if (data != null) {
                Scenegraph.getInstance().createNode(Probe.class.getName(), true, null, getContext());
            }
        }

        @Override
        public void processMessage(HashMap<String, Object> message) {
            // The entry is recorded before the message is acted on, so a "fail" message is logged
            // even though the handler then throws.
            received.add(getClass().getSimpleName() + " " + message.get("id"));
            if ("relay".equals(message.get("id"))) {
                Scenegraph.getInstance().sendMessageToNodesOfType(Probe.class, message("relayed"));
            } else if ("fail".equals(message.get("id"))) {
                throw new IllegalStateException("fail");
            }
        }

        @Override
        public void update(double deltaTime, double deltaStep) {
        }

        @Override
        public void shutdown() {
        }
    }

    /**
     * Other behaves exactly like Probe but records a different simple name. This lets the scene
     * graph test tell messages sent to Other apart from those sent to Probe.
     */
    public static class Other extends Probe {
        public Other(Context context) {
            super(context);
        }
    }
}
