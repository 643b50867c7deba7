/*
 * The applet's host for the tests: a visible Frame holding a FisheyePlayer, with an AppletStub and
 * AppletContext that give it parameters and a document base in the sample folder, and record
 * what it shows with showStatus and showDocument.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class TestHost implements AppletStub, AppletContext {
    public Hashtable params = new Hashtable();
    public Vector statuses = new Vector();
    public Vector documents = new Vector();
    public Frame frame = new Frame();
    public FisheyePlayer player = new FisheyePlayer();

    /**
     * Shows the 320x240 player in a frame and calls init with name, value pairs as parameters. The
     * frame lies wholly off the screen, where the X pointer cannot be, so that no real pointer's
     * events reach the player between those that a test posts.
     */
    public static TestHost start(String... nameValues) {
        TestHost host = new TestHost();
        for (int i = 0; i < nameValues.length; i += 2) {
            host.params.put(nameValues[i], nameValues[i + 1]);
        }
        host.player.setStub(host);
        host.frame.setLayout(null);
        host.frame.add(host.player);
        host.player.setBounds(0, 0, 320, 240);
        host.frame.setBounds(-400, -300, 400, 300);
        host.frame.setVisible(true);
        host.player.init();
        return host;
    }

    /** Does on this thread what the animator thread does: load the image and start playback. */
    public FisheyePlayer load() {
        player.run();
        return player;
    }

    /**
     * Waits for the animator and command threads, so that stop never kills one inside a class's
     * static initializer, which would break that class for the rest of the run.
     */
    public void settle() throws InterruptedException {
        for (Thread thread : new Thread[] {player.animator, player.commandThread}) {
            if (thread != null) {
                thread.join(10000);
            }
        }
    }

    public void close() throws InterruptedException {
        settle();
        player.stop();
        frame.dispose();
    }

    public URL getDocumentBase() {
        try {
            return new File("src/main/sample/").toURI().toURL();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public URL getCodeBase() { return getDocumentBase(); }
    public String getParameter(String name) { return (String) params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public boolean isActive() { return true; }
    public void appletResize(int width, int height) { }
    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() { return new Vector().elements(); }
    public void showDocument(URL url) { documents.addElement(url.toString()); }
    public void showDocument(URL url, String target) { documents.addElement(url + " " + target); }
    public void showStatus(String status) { statuses.addElement(status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return null; }
}
