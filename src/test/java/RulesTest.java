/*
 * The rules, branches and error paths that the jobs rest on, grouped by the part that holds them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.After;
import org.junit.Test;

/**
 * Each test opens a host with only the given parameters and reaches into the player's parts
 * directly.
 */
public class RulesTest {
    TestHost host;

    FisheyePlayer open(String... nameValues) {
        host = TestHost.start(nameValues);
        return host.player;
    }

    @After
    public void close() throws Exception {
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void findParamReadsNamedGroupsOnly() {
        // A value is found only as {name=value} with no spaces around the equals sign; a blank
        // value, a longer name, a missing closing brace or null text each give null.
        ParamReader r = open().paramParser;
        assertEquals("70", r.findParam("{a=1} { fov=70 }", "fov"));
        assertNull(r.findParam("{fov = 70}", "fov"));
        assertNull(r.findParam("{fov=   }", "fov"));
        assertNull(r.findParam("{fovx=1}", "fov"));
        assertNull(r.findParam("{fov=70", "fov"));
        assertNull(r.findParam(null, "fov"));
    }

    @Test
    public void fieldsSplitOnTheSeparator() {
        ParamReader r = open().paramParser;
        // fieldAt counts from 0 and gives null past the last field; countFields is separators plus
        // one, so "" gives 1 and "a,,b" gives 3, while null gives 0.
        assertEquals("b", r.fieldAt(1, "a,b,c", ','));
        assertEquals("c", r.fieldAt(2, "a,b,c", ','));
        assertNull(r.fieldAt(3, "a,b,c", ','));
        assertEquals("abc", r.fieldAt(0, "abc", ','));
        assertEquals(3, r.countFields("a,,b", ','));
        assertEquals(1, r.countFields("", ','));
        assertEquals(0, r.countFields(null, ','));
    }

    @Test
    public void parseTokenReadsBracedQuotedAndBareTokens() {
        ParamReader r = open().paramParser;
        StringBuffer sb = new StringBuffer("previous text");
        // Braced and quoted tokens return the index of their closing mark (6 and 4), a bare token
        // the index of the space after it (3), and an unclosed brace the text's length; each call
        // replaces the buffer, unless the start is at the end, where it is left as it was.
        assertEquals(6, r.parseToken(0, "{a b c} x", sb));
        assertEquals("a b c", sb.toString());
        assertEquals(4, r.parseToken(0, "'q r' x", sb));
        assertEquals("q r", sb.toString());
        assertEquals(3, r.parseToken(1, "x12 y", sb));
        assertEquals("12", sb.toString());
        assertEquals(5, r.parseToken(0, "{open", sb));
        assertEquals("open", sb.toString());
        assertEquals(1, r.parseToken(0, "{", sb));
        assertEquals("", sb.toString());
        sb.append("kept");
        assertEquals(3, r.parseToken(3, "abc", sb));
        assertEquals("kept", sb.toString());
    }

    @Test
    public void readStreamReportsProgressAndTrimsTheBuffer() {
        FisheyePlayer p = open();
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        int[] progress = new int[1];
        // Reading 1000 bytes against an expected 1000 leaves progress at 80, an expected 0 leaves
        // it unchanged, 400 gives 100, and a failing stream gives null.
        assertArrayEquals(data, p.readStream(new ByteArrayInputStream(data), 1000, progress));
        assertEquals(80, progress[0]);
        byte[] big = new byte[120000];
        big[119999] = 7;
        progress[0] = 0;
        assertArrayEquals(big, p.readStream(new ByteArrayInputStream(big), 0, progress));
        assertEquals(0, progress[0]);
        assertArrayEquals(data, p.readStream(new ByteArrayInputStream(data), 400, progress));
        assertEquals(100, progress[0]);
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        assertNull(p.readStream(failing, 10, progress));
    }

    @Test
    public void hitTestTakesEdgesAndTheHighestEntry() {
        HotspotList spots = open().toolbarHandler;
        spots.rawEntries.addElement("x10 X20 y30 Y10 {a.html}");
        spots.rawEntries.addElement("x15 X40 y10 Y30 {b.html}");
        spots.rawEntries.addElement("x0 X100 y0 Y100");
        spots.parseAll();
        // Edges count as inside, and entry 0 still hits although its y exceeds its Y; at 20, 20
        // entries 0 and 1 overlap, both are marked hovered and the higher index wins, while entry
        // 2 has no action and never hits, even inside its bounds.
        assertEquals(0, spots.hitTest(10, 30));
        assertEquals(0, spots.hitTest(14, 10));
        assertEquals(1, spots.hitTest(20, 20));
        assertTrue(spots.hovered[0] && spots.hovered[1]);
        assertEquals(-1, spots.hitTest(9, 20));
        assertEquals(-1, spots.hitTest(41, 20));
        assertEquals(-1, spots.hitTest(50, 50));
        assertFalse(spots.hovered[2]);
    }

    @Test
    public void unknownCommandShowsStatus() {
        FisheyePlayer p = open();
        p.runCommands("ZoomIn() ; Jump()");
        assertEquals("Unknown Command !!!", host.statuses.lastElement());
        // ZoomIn, which comes first, has already run (70 / 1.03) when the unknown Jump reports its
        // status.
        assertEquals(70 / 1.03, p.fov, 1e-9);
    }

    @Test
    public void lowerNumberCutsHitspotAndSoundLists() {
        FisheyePlayer p = open("hitspot1", "x1 X2 y1 Y2 {one}", "hitspot2", "x1 X2 y1 Y2 {two}",
                "hitspot4", "x1 X2 y1 Y2 {four}", "sound1", "a.au", "sound2", "b.au");
        // hitspot4 is not read because hitspot3 is absent; giving hitspot1 again keeps one entry,
        // while giving sound2 replaces entry 1 and keeps sound1.
        assertEquals(2, p.toolbarHandler.rawEntries.size());
        assertEquals(2, p.soundPlayer.clips.size());
        p.applyParameters("{hitspot1=x5 X6 y5 Y6}{sound2=c.au}");
        assertEquals(1, p.toolbarHandler.rawEntries.size());
        assertEquals("x5 X6 y5 Y6", p.toolbarHandler.rawEntries.elementAt(0));
        assertEquals(2, p.soundPlayer.clips.size());
        assertEquals("c.au", p.soundPlayer.clips.elementAt(1));
    }

    @Test
    public void viewLimitsWrapCapAndRefuse() {
        FisheyePlayer p = open("ptz", "M50 m-40 A100");
        ViewLimiter limits = p.navigator;
        // 190 wraps to -170, and pitch 60 past M50 becomes 50 - d, so the view's top edge stays at
        // the limit; -60 is raised to -40 + d.
        double d = limits.halfVerticalFov(70);
        limits.setView(190, 60, 70);
        assertEquals(-170, p.panX, 1e-9);
        assertEquals(50 - d, p.panY, 1e-9);
        limits.setView(190, -60, 70);
        assertEquals(-40 + d, p.panY, 1e-9);
        p.motionEndFrame = 10;
        // Pan 120 past A100, fov 9 and fov 141 are each refused, leaving the view unchanged and
        // clearing motionEndFrame.
        limits.setView(120, 0, 70);
        limits.setView(0, 0, 9);
        limits.setView(0, 0, 141);
        assertEquals(-170, p.panX, 1e-9);
        assertEquals(70, p.fov, 0);
        assertEquals(0, p.motionEndFrame);
    }

    @Test
    public void fovShrinksToFitThePitchRange() {
        FisheyePlayer p = open("ptz", "M20 m-20 u70");
        // 114.59... is 360 / pi, turning the horizontal half angle through the view's 240 / 320 =
        // 0.75 ratio into the full vertical angle in degrees; fov must have shrunk by steps of
        // 1.03 until that angle fits the 40-degree pitch range.
        double vertical = 114.59155902616465 * Math.atan(0.75 * Math.tan(p.fov / 2 * Math.PI / 180));
        assertTrue(vertical <= 40);
        assertTrue(vertical * 1.03 > 40);
    }
}
