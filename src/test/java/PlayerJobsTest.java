/*
 * One short test a job, each through the player as init and run join it in its host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AudioClip;
import java.awt.Event;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import org.junit.After;
import org.junit.Test;

/**
 * Each test opens its own TestHost through open, which keeps it in host so that close can shut it
 * after the test; tests that need the image in memory call load, which runs the player on the test
 * thread.
 */
public class PlayerJobsTest {
    TestHost host;

    /**
     * Arguments must come in name, value pairs, because TestHost.start reads nameValues[i + 1] for
     * every even i and an odd count runs past the array.
     */
    TestHost open(String... nameValues) {
        host = TestHost.start(nameValues);
        return host;
    }

    @After
    public void close() throws Exception {
        // JUnit makes a new instance for each test, so host is still null only when open never
        // returned.
        if (host != null) {
            host.close();
        }
    }

    /**
     * Runs the task on the AWT event thread and waits for it, as the host delivers events there
     * and paint runs there too; on that thread it runs the task at once.
     */
    static void onEventThread(Runnable task) {
        try {
            // EventQueue.invokeAndWait throws an Error when called on the dispatch thread itself,
            // so there the task runs directly; this lets a task that is already on that thread
            // call key or mouse.
            if (EventQueue.isDispatchThread()) {
                task.run();
            } else {
                EventQueue.invokeAndWait(task);
            }
        } catch (InvocationTargetException ex) {
            // Rethrows what the task threw as the cause, so a failed assertion inside the task
            // fails the test with its own message.
            throw new AssertionError(ex.getCause());
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    static void key(FisheyePlayer p, int key) {
        // The action-key constants of Event, such as LEFT and RIGHT, are 1000 or above, so those
        // go out as KEY_ACTION, while characters like 'a' or '+' go out as KEY_PRESS.
        onEventThread(() -> p.postEvent(new Event(p, 0, key < 1000 ? Event.KEY_PRESS : Event.KEY_ACTION, 0, 0, key, 0)));
    }

    static void mouse(FisheyePlayer p, int id, int x, int y, int modifiers) {
        onEventThread(() -> p.postEvent(new Event(p, 0, id, x, y, 0, modifiers)));
    }

    static void assertColor(int expected, int actual, int tolerance) {
        // Checks blue, green and red (shifts 0, 8 and 16) each within tolerance and ignores alpha;
        // for example 0xff3d78b4 passes against 0xff3c78b5 at tolerance 1.
        for (int shift = 0; shift < 24; shift += 8) {
            int e = expected >> shift & 0xff;
            int a = actual >> shift & 0xff;
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), Math.abs(e - a) <= tolerance);
        }
    }

    @Test
    public void ptzSetsViewAndLimits() {
        // The assertions pair each letter with a field: a sets minPan, A maxPan, u fov, M
        // maxPitch, m minPitch, y panX and p panY.
        FisheyePlayer p = open("ptz", "a-100 A120 u60 M50 m-40 y10 p5 q").player;
        assertEquals(-100, p.minPan, 0);
        assertEquals(120, p.maxPan, 0);
        assertEquals(50, p.maxPitch, 0);
        assertEquals(-40, p.minPitch, 0);
        assertEquals(60, p.fov, 0);
        assertEquals(10, p.panX, 0);
        assertEquals(5, p.panY, 0);
    }

    @Test
    public void scenesPageAndWrap() throws Exception {
        // TotalScene 3 gives three scenes, indexed 0 to 2 in sceneIndex, and scene3 names an image
        // that does not load, as missingImageSetsLoadFailed shows.
        TestHost h = open("image", "pano.jpg", "TotalScene", "3", "scene1", "{image=pano.jpg}",
                "scene2", "{image=scene2.jpg}{ptz=u90}", "scene3", "{image=missing.jpg}");
        FisheyePlayer p = h.player;
        assertEquals("pano.jpg", p.imageUrl);
        p.runCommand("nextpage()");
        // settle joins the animator and command threads, so the scene change is finished before
        // its fields are read and before the next command.
        h.settle();
        assertEquals(1, p.sceneIndex);
        assertEquals("scene2.jpg", p.imageUrl);
        assertEquals(90, p.fov, 0);
        p.runCommand("prevpage()");
        h.settle();
        // From index 1, the first prevpage goes to 0 and the second wraps round to the last scene,
        // index 2.
        p.runCommand("prevpage()");
        h.settle();
        assertEquals(2, p.sceneIndex);
        assertEquals("missing.jpg", p.imageUrl);
        // nextpage from the last index, 2, wraps back to 0.
        p.runCommand("nextpage()");
        h.settle();
        assertEquals(0, p.sceneIndex);
        // gotopage counts from 1, so 4 lies past three scenes and leaves index 0, while
        // gotopage(2) selects index 1.
        p.runCommand("gotopage(4)");
        assertEquals(0, p.sceneIndex);
        p.runCommand("gotopage(2)");
        h.settle();
        assertEquals(1, p.sceneIndex);
        assertEquals("scene2.jpg", p.imageUrl);
    }

    @Test
    public void oneSceneDoesNotPage() {
        // Even with TotalScene 0, sceneCount is 1, the scene of the image parameter alone, so
        // scene2 is never reached and paging leaves index 0.
        FisheyePlayer p = open("image", "pano.jpg", "TotalScene", "0", "scene2", "{image=scene2.jpg}").player;
        assertEquals(1, p.sceneCount);
        p.nextPage();
        p.previousPage();
        p.gotoPage(2);
        assertEquals(0, p.sceneIndex);
        assertEquals("pano.jpg", p.imageUrl);
    }

    @Test
    public void missingImageSetsLoadFailed() {
        // load runs the player on this thread, so loadFailed and active are already set when it
        // returns.
        FisheyePlayer p = open("image", "missing.jpg").load();
        assertTrue(p.loadFailed);
        assertFalse(p.active);
    }

    @Test
    public void imageLoadsIntoGridOfItsSize() throws Exception {
        FisheyePlayer p = open("image", "pano.jpg").load();
        assertFalse(p.loadFailed);
        assertTrue(p.active);
        // sourcePixels holds rows of columns: 512 rows of 1024 pixels, and halfSourceWidth is half
        // the width.
        assertEquals(512, p.sourcePixels.length);
        assertEquals(1024, p.sourcePixels[0].length);
        assertEquals(1024, p.gridWidth);
        assertEquals(512, p.halfSourceWidth);
        assertEquals(100, p.loadingPainter.progress[0]);
        // The host stops and starts the applet again when the page is left and shown again.
        p.stop();
        p.start();
        // start brings playback back; settle waits for the animator and command threads before the
        // checks.
        host.settle();
        assertTrue(p.active);
        assertEquals(512, p.sourcePixels.length);
    }

    @Test
    public void oneColourRendersAsThatColour() {
        FisheyePlayer p = open("ptz", "y30 p20").player;
        // 256 rows of 512 columns of one opaque colour, put in directly so that no image file is
        // read.
        int[][] grid = new int[256][512];
        for (int[] row : grid) {
            java.util.Arrays.fill(row, 0xff3c78b5);
        }
        p.sourcePixels = grid;
        p.imageLoaded = true;
        // With imageLoaded set, run is expected to render from this grid into pixels.
        p.run();
        for (int pixel : p.pixels) {
            // Tolerance 1 allows each channel to be off by one step.
            assertColor(0xff3c78b5, pixel, 1);
        }
    }

    @Test
    public void viewShowsThePartOfTheImageAtItsPan() {
        FisheyePlayer p = open("image", "pano.jpg", "ptz", "y0 p0").load();
        // The red pillar stands at pan 0, the yellow one at 90 and the orange one at -90.
        assertColor(0xffff0000, p.pixels[100 * 320 + 160], 40);
        p.navigator.setView(90, 0, p.fov);
        // setView only changes the view; paint renders it into pixels again before the check.
        p.paint(p.getGraphics());
        assertColor(0xffffff00, p.pixels[100 * 320 + 160], 40);
        p.navigator.setView(-90, 0, p.fov);
        p.paint(p.getGraphics());
        assertColor(0xffffa500, p.pixels[100 * 320 + 160], 40);
    }

    @Test
    public void keysPanZoomReportAndPage() throws Exception {
        TestHost h = open("image", "pano.jpg", "TotalScene", "2", "scene2", "{image=scene2.jpg}");
        FisheyePlayer p = h.player;
        key(p, Event.RIGHT);
        // Before h.load the image is not loaded, and the arrow key leaves panX at 0.
        assertEquals(0, p.panX, 0);
        h.load();
        double pan = p.panX;
        key(p, Event.RIGHT);
        // One arrow step moves pan or tilt by a twentieth of the field of view, for instance 3.5
        // degrees at fov 70.
        assertEquals(pan + p.fov / 20, p.panX, 1e-9);
        key(p, Event.LEFT);
        assertEquals(pan, p.panX, 1e-9);
        double tilt = p.panY;
        key(p, Event.UP);
        assertEquals(tilt + p.fov / 20, p.panY, 1e-9);
        key(p, Event.DOWN);
        assertEquals(tilt, p.panY, 1e-9);
        // '+', 'a' and 'A' each divide fov by 1.03, and '-', 'z' and 'Z' each multiply it by 1.03.
        for (char c : "+aA".toCharArray()) {
            double fov = p.fov;
            key(p, c);
            assertEquals(fov / 1.03, p.fov, 1e-9);
        }
        for (char c : "-zZ".toCharArray()) {
            double fov = p.fov;
            key(p, c);
            assertEquals(fov * 1.03, p.fov, 1e-9);
        }
        key(p, 'i');
        // 'i' and 'v' report through showStatus, which TestHost records in statuses.
        assertTrue(((String) h.statuses.lastElement()).startsWith("Fisheye Player"));
        key(p, 'v');
        assertTrue(((String) h.statuses.lastElement()).startsWith("pan = "));
        // 'h' hides the toolbar and 't' toggles it, so after h, t, t the toolbar is hidden and 's'
        // shows it again.
        key(p, 'h');
        assertFalse(p.toolbarVisible);
        key(p, 't');
        assertTrue(p.toolbarVisible);
        key(p, 't');
        key(p, 's');
        assertTrue(p.toolbarVisible);
        // With two scenes, 'n' moves to index 1 at once, and after settle 'N' moves back to 0.
        key(p, 'n');
        assertEquals("scene2.jpg", p.imageUrl);
        h.settle();
        key(p, 'N');
        assertEquals(0, p.sceneIndex);
    }

    @Test
    public void mouseDragPansShiftZoomsAndPressStopsMotion() {
        FisheyePlayer p = open("image", "pano.jpg").load();
        double pan = p.panX;
        // One task, so that no paint of the repaint loop that tracking keeps going steps in.
        double[] dragged = new double[1];
        onEventThread(() -> {
            // These calls run on the event thread, where onEventThread runs each post at once, in
            // order.
            mouse(p, Event.MOUSE_DOWN, 100, 120, 0);
            mouse(p, Event.MOUSE_DRAG, 200, 120, 0);
            p.paint(p.getGraphics());
            dragged[0] = p.panX;
            mouse(p, Event.MOUSE_UP, 200, 120, 0);
        });
        // Dragging right from x 100 to x 200 raises panX.
        assertTrue(dragged[0] > pan);
        assertFalse(p.trackingMode);
        double fov = p.fov;
        // A press with SHIFT_MASK zooms in, and the paint that follows lowers fov.
        mouse(p, Event.MOUSE_DOWN, 150, 120, Event.SHIFT_MASK);
        p.paint(p.getGraphics());
        assertTrue(p.fov < fov);
        mouse(p, Event.MOUSE_UP, 150, 120, 0);
        // Play(1) starts motion with motionEndFrame ahead of frameCount; a plain press then clears
        // motionEndFrame and panVelocityX and leaves tracking off.
        p.runCommand("Play(1)");
        assertTrue(p.motionEndFrame > p.frameCount);
        mouse(p, Event.MOUSE_DOWN, 150, 120, 0);
        assertEquals(0, p.motionEndFrame);
        assertEquals(0, p.panVelocityX, 0);
        assertFalse(p.trackingMode);
    }

    @Test
    public void hotspotsRunScriptsAndOpenPages() throws Exception {
        // x and X bound a hitspot across, y and Y down, and the braced part is a page to open or,
        // after call:, commands to run.
        TestHost h = open("image", "pano.jpg", "hitspot1", "x10 X110 y10 Y40 {page.html}",
                "hitspot2", "x120 X220 y10 Y40 {call:ZoomIn();Left()}");
        FisheyePlayer p = h.load();
        double fov = p.fov;
        double pan = p.panX;
        // The point 170, 25 lies within x 120 to 220 and y 10 to 40 of hitspot2, which is index 1
        // counting from 0.
        mouse(p, Event.MOUSE_MOVE, 170, 25, 0);
        assertEquals(1, p.toolbarHandler.hitIndex);
        mouse(p, Event.MOUSE_DOWN, 170, 25, 0);
        mouse(p, Event.MOUSE_UP, 170, 25, 0);
        assertEquals(1, p.selectedSpot);
        // The call script runs on commandThread; join waits up to five seconds for ZoomIn and Left
        // to finish.
        p.commandThread.join(5000);
        assertEquals(fov / 1.03, p.fov, 1e-9);
        // Left runs after ZoomIn, so its step is a twentieth of the fov already reduced.
        assertEquals(pan - p.fov / 20, p.panX, 1e-9);
        assertTrue(h.documents.isEmpty());
        mouse(p, Event.MOUSE_MOVE, 60, 25, 0);
        assertEquals(0, p.toolbarHandler.hitIndex);
        mouse(p, Event.MOUSE_DOWN, 60, 25, 0);
        mouse(p, Event.MOUSE_UP, 60, 25, 0);
        assertEquals(1, h.documents.size());
        // The page is resolved against the document base, the sample folder, and handed to
        // showDocument, and the player is no longer active afterwards.
        assertTrue(((String) h.documents.elementAt(0)).endsWith("/sample/page.html"));
        assertFalse(p.active);
    }

    @Test
    public void commandsMoveZoomAndDrive() {
        TestHost h = open("image", "pano.jpg");
        FisheyePlayer p = h.load();
        double fov = p.fov;
        p.runCommand("ZoomIn()");
        assertEquals(fov / 1.03, p.fov, 1e-9);
        fov = p.fov;
        p.runCommand("ZoomOut()");
        assertEquals(fov * 1.03, p.fov, 1e-9);
        double tilt = p.panY;
        p.runCommand("Up()");
        assertEquals(tilt + p.fov / 20, p.panY, 1e-9);
        p.runCommand("Down()");
        assertEquals(tilt, p.panY, 1e-9);
        double pan = p.panX;
        p.runCommand("Left()");
        assertEquals(pan - p.fov / 20, p.panX, 1e-9);
        p.runCommand("Right()");
        assertEquals(pan, p.panX, 1e-9);
        p.runCommand("HideToolbar()");
        assertFalse(p.toolbarVisible);
        p.runCommand("ShowToolbar()");
        assertTrue(p.toolbarVisible);
        // The command name is used exactly as spelled here.
        p.runCommand("ToggleToobar()");
        assertFalse(p.toolbarVisible);
        // setPTZ with two arguments starts no motion; with three it sets pan and tilt velocity and
        // zoom factor and starts motion.
        p.runCommand("setPTZ(1,2)");
        assertEquals(0, p.motionEndFrame);
        p.runCommand("setPTZ(0.5,0.25,1.01)");
        assertEquals(0.5, p.panVelocityX, 0);
        assertEquals(0.25, p.panVelocityY, 0);
        assertEquals(1.01, p.zoomFactor, 0);
        assertTrue(p.motionEndFrame > p.frameCount);
        p.runCommand("stop()");
        assertEquals(0, p.motionEndFrame);
        // Play(-1) pans at -0.3 with no tilt, and Play(0) ends motion.
        p.runCommand("Play(-1)");
        assertEquals(-0.3, p.panVelocityX, 0);
        assertEquals(0, p.panVelocityY, 0);
        p.runCommand("Play(0)");
        assertEquals(0, p.motionEndFrame);
    }

    @Test
    public void autoPanTurnsBackAtThePanLimit() {
        // speed 2 starts an auto-pan at load; a and A limit pan to -90 and 90.
        FisheyePlayer p = open("image", "pano.jpg", "ptz", "a-90 A90 y0", "speed", "2").load();
        assertTrue(p.motionEndFrame > p.frameCount);
        // Paints at most 500 frames, stopping once panX velocity is no longer positive, so the
        // loop ends at the turn.
        for (int i = 0; i < 500 && p.panVelocityX > 0; i++) {
            p.paint(p.getGraphics());
        }
        assertEquals(-2, p.panVelocityX, 0);
        assertTrue(p.panX > 40 && p.panX < 90);
        // A view asked for past the limit is moved back until its right edge stands on pan 90.
        double[] edge = new double[1];
        onEventThread(() -> {
            p.stopMotion();
            p.navigator.setView(80, 0, p.fov);
            // Column 319, row 239 is the last pixel of the 320 by 240 view; index 0 of the result
            // is its x in the 1024 by 512 source.
            edge[0] = p.projector.unproject(319, 239, 320, 240, 1024, 512, p.panX, p.panY, p.fov)[0];
        });
        // Pan 90 lies 270 degrees from the source's left edge at -180, so 270 / 360 * 1024 = 768,
        // within one column.
        assertEquals(270 / 360.0 * 1024, edge[0], 1);
    }

    @Test
    public void soundsLoadAndPlayOnStart() {
        FisheyePlayer p = open("image", "pano.jpg", "sound1", "click.au", "PlaySound", "1").load();
        // sound1 becomes clip 0, and PlaySound 1 selects it as soundIndex 0; the first paint
        // clears pendingSound.
        assertTrue(p.soundPlayer.clips.elementAt(0) instanceof AudioClip);
        assertEquals(0, p.soundIndex);
        p.paint(p.getGraphics());
        assertFalse(p.pendingSound);
        int[] played = new int[1];
        // A counting clip replaces clip 0, so PlaySound(1) plays it once, PlaySound(2) plays
        // nothing, and neither starts motion.
        p.soundPlayer.clips.setElementAt(new AudioClip() {
            public void play() { played[0]++; }
            public void loop() { }
            public void stop() { }
        }, 0);
        p.runCommand("PlaySound(1)");
        p.runCommand("PlaySound(2)");
        assertEquals(1, played[0]);
        assertEquals(0, p.motionEndFrame);
    }
}
