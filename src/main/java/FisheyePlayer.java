/*
 * An applet that loads an image named by parameters and copies its pixels into a row-major grid.
 * It then redraws a projected view of that grid into an animated memory image as the pan, tilt and
 * field of view change. init builds the helper objects and applies the top-level parameters and
 * then the "scene1" script. start launches a thread whose run loads the grid, builds the
 * projection tables and calls startPlayback. paint double-buffers each frame: when active it
 * applies drag and automatic motion through navigator, re-renders only while needsRedraw is set,
 * and then draws the toolbar over the result; otherwise it shows the logo or loading text. Command
 * scripts run on a second thread through the same run method, told apart by comparing the current
 * thread with commandThread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Runnable serves both the animator thread, which loads the image and starts playback, and the
 * command thread, which runs a queued script.
 */
public class FisheyePlayer extends Applet implements Runnable {
    public boolean initialized;
    public Graphics graphics;
    public MemoryImageSource memSource;
    public int width;
    public int height;
    public int gridWidth;
    public int gridHeight;
    /**
     * Output buffer of width*height ARGB values backing memSource; paint creates it lazily and
     * stop drops it.
     */
    public int[] pixels;
    /**
     * Source image as [row][column] ARGB values with alpha forced opaque by grabPixels; null after
     * stop.
     */
    public int[][] sourcePixels;
    public boolean active;
    public boolean playing;
    public boolean imageLoaded;
    public boolean loadFailed;
    public boolean interactive;
    public boolean handCursorEnabled;
    public boolean trackingMode;
    /**
     * paint renders and counts a frame only while this is set, then clears it.
     */
    public boolean needsRedraw;
    /**
     * Current and starting pointer positions, read by paint in trackingMode to derive drag speed.
     */
    public int dragX;
    public int dragY;
    public int dragStartX;
    public int dragStartY;
    public double panX;
    public double panY;
    public double fov;
    public double minFov;
    public double maxFov;
    public double maxPitch;
    public double minPitch;
    public double maxPan;
    public double minPan;
    public double panVelocityX;
    public double panVelocityY;
    public double zoomFactor;
    public double panDivisor;
    public int selectedSpot;
    public int hoveredSpot;
    /**
     * Automatic motion runs while motionEndFrame > frameCount; stopMotion sets the end to 0, so
     * motion stops on the next paint.
     */
    public long frameCount;
    public long motionEndFrame;
    /**
     * paint shows the view only once the system clock reaches this time.
     */
    public long renderStartTime;
    public Thread animator;
    public Thread commandThread;
    public Image renderedImage;
    public Image logoImage;
    public Image toolbarImage;
    public Image backBuffer;
    public String imageUrl;
    public String pendingCommand;
    public int sceneIndex;
    /**
     * Largest number of pixels grabPixels fetches per PixelGrabber block.
     */
    public int maxGrabPixels;
    /**
     * Downloaded bytes keyed by the address string passed to loadBytes.
     */
    public Hashtable byteCache;
    public boolean cacheEnabled;
    public boolean pendingSound;
    public int soundIndex;
    public boolean readyToPlay;
    public boolean toolbarVisible;
    public int sceneCount;
    public double speed;
    public int sourceWidth;
    /**
     * Half the source width rounded up, used by the renderer to place the horizon row.
     */
    public int halfSourceWidth;
    public ProgressBar loadingPainter;
    public SoundList soundPlayer;
    public MouseHandler mouseHandler;
    public ViewProjector projector;
    public ViewLimiter navigator;
    public FisheyeConfigParser ptzParser;
    public ParamReader paramParser;
    public FisheyeRenderer renderer;
    public ImageLoader imageLoader;
    public KeyHandler keyHandler;
    public HotspotList toolbarHandler;
    public Sleeper spinner;

    public FisheyePlayer() {
        initialized = false;
        active = false;
        playing = false;
        imageLoaded = false;
        loadFailed = false;
        interactive = true;
        handCursorEnabled = true;
        trackingMode = false;
        needsRedraw = true;
        fov = 70.0;
        minFov = 10.0;
        maxFov = 140.0;
        maxPitch = 90.0;
        minPitch = -90.0;
        panX = 0.0;
        maxPan = 180.0;
        minPan = -180.0;
        zoomFactor = 1.0;
        panDivisor = 20.0;
        selectedSpot = -1;
        hoveredSpot = -1;
        sceneIndex = 0;
        maxGrabPixels = 524288;
        cacheEnabled = true;
        frameCount = 0L;
        // The size is read again in init, which sizes every buffer.
        width = size().width;
        height = size().height;
        speed = 0.3;
    }

    // Positive direction pans right, negative pans left, zero stops the motion.
    public void setSpeed(int direction) {
        if (direction > 0) {
            panVelocityX = Math.abs(speed);
        } else if (direction < 0) {
            panVelocityX = -Math.abs(speed);
        } else {
            stopMotion();
            return;
        }
        // Play is horizontal only, so vertical motion and zoom are reset.
        panVelocityY = 0.0;
        zoomFactor = 1.0;
        // A new motion window is opened only if the previous one has ended: frameCount restarts at
        // 0 and the end is set to 200000000 frames, so the pan keeps going until stopped.
        if (motionEndFrame <= frameCount) {
            frameCount = 0;
            motionEndFrame = 200000000L;
        }
        repaint();
    }

    public void openUrl(String address, String frame) {
        if (address == null) {
            return;
        }
        // A "call:" address runs the rest as a command script, such as "call:ZoomIn();Left()",
        // instead of navigating away.
        if (address.startsWith("call:")) {
            runScript(address.substring(address.indexOf(':') + 1));
            return;
        }
        try {
            URL url = new URL(getDocumentBase(), address);
            // The animator is stopped before the browser is asked to show the new page.
            stop();
            if (frame == null) {
                getAppletContext().showDocument(url);
            } else {
                getAppletContext().showDocument(url, frame);
            }
        } catch (MalformedURLException ex) {
            // A malformed address is only logged, and the applet keeps its state.
            System.err.println("Illegal URL : " + address);
        }
    }

    public void updateHover(int x, int y) {
        int hitIndex;

        if (!interactive) {
            updateCursor();
            return;
        }
        // When inactive, no toolbar hotspot counts as hit.
        if (!active) {
            hitIndex = -1;
        } else {
            hitIndex = toolbarHandler.hitTest(x, y);
        }
        // The hotspot index changed, so it is stored and the applet is repainted; the cursor is
        // refreshed only when the pointer leaves all hotspots.
        if (hitIndex != toolbarHandler.hitIndex) {
            toolbarHandler.hitIndex = hitIndex;
            if (toolbarHandler.hitIndex >= 0) {
                repaint();
                return;
            }
            updateCursor();
            repaint();
        }
        if (toolbarHandler.hitIndex >= 0) {
            return;
        }
        // With no drag, no running motion and the hand cursor enabled, the cursor is left as it
        // is.
        if (!trackingMode && motionEndFrame <= frameCount && handCursorEnabled) {
            return;
        }
        updateCursor();
    }

    public synchronized void resetState() {
        active = false;
        playing = false;
        imageLoaded = false;
        imageUrl = null;
        loadingPainter.reset();
        // resetState drops the image URL and playback flags so the next run reloads the image.
        System.gc();
    }

    /**
     * Applies one parameter script: init passes null first and then the "scene1" script, and
     * loadScene passes a later scene's script.
     */
    public void applyParameters(String s) {
        String ptzValue = paramParser.getParam(s, "ptz");
        if (ptzValue != null) {
            ptzParser.parseParams(ptzValue);
        }
        String soundValue = paramParser.getParam(s, "PlaySound");
        if (soundValue != null) {
            pendingSound = true;
            // PlaySound is 1-based in the script and stored 0-based; paint plays it once
            // readyToPlay is set.
            soundIndex = Integer.parseInt(soundValue) - 1;
        }
        String sceneValue = paramParser.getParam(s, "TotalScene");
        if (sceneValue != null) {
            sceneCount = Integer.parseInt(sceneValue);
            // A scene count of zero or less is raised to 1, which disables paging.
            if (sceneCount <= 0) {
                sceneCount = 1;
            }
        }
        String logoValue = paramParser.getParam(s, "logo");
        if (logoValue != null) {
            logoImage = null;
            logoImage = imageLoader.loadImage(logoValue);
            // The logo is painted at once so it shows while the image loads.
            update(getGraphics());
        }
        String speedValue = paramParser.getParam(s, "speed");
        if (speedValue != null) {
            // The value becomes both the current pan velocity and the magnitude setSpeed uses
            // later.
            panVelocityX = Double.valueOf(speedValue);
            speed = panVelocityX;
        }
        String toolbarValue = paramParser.getParam(s, "toolbar");
        if (toolbarValue != null) {
            toolbarImage = imageLoader.loadImage(toolbarValue);
        }
        String imageValue = paramParser.getParam(s, "image");
        if (imageValue != null) {
            imageUrl = imageValue;
        }
        // The loop bound is read again as entries are added, so a run of numbered hitspot
        // parameters is collected. A value at an index below the current size first cuts the list
        // to that index, so a later script replaces entries from there on. Example: with 2 entries
        // and only hitspot1 given, the list is cut to 0 and then holds 1 entry.
        for (int i = 0; i <= toolbarHandler.rawEntries.size(); i++) {
            String hitspotValue = paramParser.getParam(s, "hitspot" + (i + 1));
            if (hitspotValue != null) {
                if (i < toolbarHandler.rawEntries.size()) {
                    toolbarHandler.rawEntries.setSize(i);
                }
                toolbarHandler.rawEntries.addElement(hitspotValue);
            }
        }
        // Sound clip names are merged into soundPlayer.clips by the same numbering and truncation
        // rule as the hitspots.
        for (int i = 0; i <= soundPlayer.clips.size(); i++) {
            String clipName = paramParser.getParam(s, "sound" + (i + 1));
            if (clipName != null) {
                if (i < soundPlayer.clips.size()) {
                    soundPlayer.clips.setSize(i);
                }
                soundPlayer.clips.addElement(clipName);
            }
        }
    }

    public void updateCursor() {
        // The wait cursor shows while loading; any exception, such as a parent that is not a Frame,
        // is ignored.
        try {
            if (handCursorEnabled) {
                if (!active) {
                    ((Frame) getParent()).setCursor(Frame.WAIT_CURSOR);
                    return;
                }
                ((Frame) getParent()).setCursor(Frame.DEFAULT_CURSOR);
            } else {
                ((Frame) getParent()).setCursor(Frame.DEFAULT_CURSOR);
            }
        } catch (Exception ex) {
        }
    }

    public void runCommand(String s) {
        // The argument is the text between the first '(' and the first ')', so every command must
        // carry parentheses, as in "ZoomIn()".
        String argument = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
        if (s.startsWith("ZoomIn")) {
            zoomIn();
            return;
        }
        if (s.startsWith("ZoomOut")) {
            zoomOut();
            return;
        }
        if (s.startsWith("Up")) {
            moveUp();
            return;
        }
        if (s.startsWith("Down")) {
            moveDown();
            return;
        }
        if (s.startsWith("Left")) {
            moveLeft();
            return;
        }
        if (s.startsWith("Right")) {
            moveRight();
            return;
        }
        if (s.startsWith("setPTZ")) {
            // setPTZ needs exactly three comma-separated numbers, which become per-frame pan and
            // tilt velocities and a zoom multiplier; for example, "setPTZ(0.5,0,1)" pans 0.5 per
            // frame.
            if (paramParser.countFields(argument, ',') != 3) {
                return;
            }
            setView(Double.valueOf(paramParser.fieldAt(0, argument, ',')).doubleValue(), Double.valueOf(paramParser.fieldAt(1, argument, ',')).doubleValue(), Double.valueOf(paramParser.fieldAt(2, argument, ',')).doubleValue());
            return;
        }
        if (s.startsWith("stop")) {
            stopMotion();
            return;
        }
        if (s.startsWith("Play(")) {
            setSpeed(Integer.parseInt(paramParser.fieldAt(0, argument, ')')));
            return;
        }
        if (s.startsWith("nextpage")) {
            nextPage();
            return;
        }
        if (s.startsWith("gotopage")) {
            gotoPage(Integer.parseInt(paramParser.fieldAt(0, argument, ')')));
            return;
        }
        if (s.startsWith("prevpage")) {
            previousPage();
            return;
        }
        if (s.startsWith("PlaySound")) {
            // 1-based like the PlaySound parameter: PlaySound(1) plays sound1.
            soundPlayer.playClip(Integer.parseInt(argument) - 1);
            return;
        }
        if (s.startsWith("ShowToolbar")) {
            toolbarHandler.showOverlay();
            return;
        }
        if (s.startsWith("HideToolbar")) {
            toolbarHandler.hideOverlay();
            return;
        }
        if (s.startsWith("ToggleToobar")) {
            toolbarHandler.toggleOverlay();
            return;
        }
        // Text that matches no prefix only shows a status message.
        showStatus("Unknown Command !!!");
    }

    public void runCommands(String s) {
        // Splits the script on ';' and runs each command in order, with spaces stripped.
        int fieldCount = paramParser.countFields(s, ';');
        if (fieldCount > 0) {
            for (int i = 0; i < fieldCount; i++) {
                String command = paramParser.fieldAt(i, s, ';');
                runCommand(paramParser.stripSpaces(command));
            }
        }
    }

    public void zoomIn() {
        // Each call divides the field of view by 1.03; for example, 70 becomes about 67.96.
        // navigator receives the new view.
        navigator.setView(panX, panY, fov / 1.03);
    }

    public void zoomOut() {
        navigator.setView(panX, panY, fov * 1.03);
    }

    public void runScript(String script) {
        // Any command thread still running is stopped first, so at most one script runs at a time.
        stopThread(commandThread);
        commandThread = new Thread(this);
        // pendingCommand is set before start so that run finds it on the command thread.
        pendingCommand = script;
        commandThread.start();
    }

    public void initCache() {
        cacheEnabled = true;
        byteCache = new Hashtable();
    }

    public byte[] readStream(InputStream stream, int expectedLength, int[] progress) {
        byte[] buffer;
        int totalBytes = 0;
        int bytesRead = 0;
        int chunkSize;

        // With an unknown length, reading goes in 50000-byte chunks. With a known length, each
        // chunk is a tenth of it plus one, so 1000 bytes gives chunks of 101.
        if (expectedLength <= 0) {
            chunkSize = 50000;
            buffer = new byte[50000];
        } else {
            chunkSize = expectedLength / 10 + 1;
            buffer = new byte[expectedLength];
        }
        try {
            while (bytesRead != -1) {
                int filled = 0;
                // The buffer is grown before each chunk whenever a full chunk would not fit after
                // the bytes already read.
                if (buffer.length < totalBytes + chunkSize) {
                    byte[] larger = new byte[totalBytes + chunkSize];
                    System.arraycopy(buffer, 0, larger, 0, totalBytes);
                    buffer = larger;
                }
                while (filled < chunkSize) {
                    bytesRead = stream.read(buffer, totalBytes, chunkSize - filled);
                    if (bytesRead == -1) {
                        break;
                    }
                    filled += bytesRead;
                    totalBytes += bytesRead;
                    if (expectedLength > 0 && progress != null) {
                        // The download accounts for the first 80 percent of the progress
                        progress[0] = (int) ((800L * totalBytes / expectedLength + 5) / 10);
                        if (progress[0] > 100) {
                            progress[0] = 100;
                        }
                        repaint();
                    }
                }
            }
            // The buffer is cut to the bytes actually read, so its length equals the data length.
            if (buffer.length > totalBytes) {
                byte[] trimmed = new byte[totalBytes];
                System.arraycopy(buffer, 0, trimmed, 0, totalBytes);
                buffer = trimmed;
            }
            return buffer;
        } catch (Exception ex) {
            // Any read failure discards the partial data and returns null.
            return null;
        }
    }

    public byte[] loadBytes(String address, int[] progress) {
        byte[] cached = (byte[]) byteCache.get(address);
        // A cached hit returns the stored array and reports the download part as done (80
        // percent).
        if (cached != null) {
            if (progress != null) {
                progress[0] = 80;
                repaint();
            }
            return cached;
        }
        try {
            URL url = new URL(getDocumentBase(), address);
            URLConnection connection = url.openConnection();
            connection.setUseCaches(true);
            int contentLength;
            try {
                contentLength = connection.getContentLength();
            } catch (Exception ex) {
                // A failed length query counts as unknown, so readStream uses growing chunks.
                contentLength = 0;
            }
            InputStream stream = connection.getInputStream();
            byte[] data = readStream(stream, contentLength, progress);
            stream.close();
            if (data != null) {
                if (cacheEnabled) {
                    // Only successful reads are cached, keyed by the address as given.
                    synchronized (byteCache) {
                        byteCache.put(address, data);
                    }
                }
                return data;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public void startPlayback(boolean wasLoaded) {
        if (!wasLoaded) {
            // Hotspots are parsed only after a fresh image load.
            toolbarHandler.parseAll();
        }
        // active must be set before paint so paint draws the view instead of the loading screen.
        active = true;
        requestFocus();
        updateCursor();
        repaint();
        paint(getGraphics());
        playing = true;
        imageLoaded = true;
        // A nonzero speed from the parameters starts automatic panning for 100000000 frames.
        if (panVelocityX != 0.0) {
            motionEndFrame = frameCount + 100000000L;
        }
        repaint();
        soundPlayer.loadClips(this);
        // readyToPlay lets paint play a pending PlaySound clip now that the clips are loaded.
        readyToPlay = true;
    }

    public void gotoPage(int pageNumber) {
        // Page numbers are 1-based; paging does nothing with a single scene.
        if (sceneCount <= 1) {
            return;
        }
        if (pageNumber < 0 || pageNumber > sceneCount) {
            return;
        }
        sceneIndex = pageNumber - 1;
        playScene(sceneIndex);
    }

    public int[][] newGrid(int[][] existing, int columns, int rows) {
        // The grid is indexed [row][column]: a 2048x1024 image gives 1024 rows of 2048 ints.
        return new int[rows][columns];
    }

    public final int[][] loadPixelGrid(String address, int[][] existing) {
        // A failed load returns null, which run treats as a load failure.
        Image image = imageLoader.loadImageWithProgress(address);
        if (image == null) {
            return null;
        }
        int columns = image.getWidth(null);
        int rows = image.getHeight(null);
        int[][] grid = newGrid(existing, columns, rows);
        if (grid == null) {
            return null;
        }
        grabPixels(grid, image);
        image = null;
        return grid;
    }

    public void init() {
        loadFailed = false;
        width = size().width;
        height = size().height;
        paramParser = new ParamReader(this);
        // Helpers are built before initialized is set, because paint does nothing until then.
        loadingPainter = new ProgressBar(width, height);
        soundPlayer = new SoundList(this);
        projector = new ViewProjector(this);
        navigator = new ViewLimiter(this);
        ptzParser = new FisheyeConfigParser(this);
        keyHandler = new KeyHandler(this);
        imageLoader = new ImageLoader(this);
        renderer = new FisheyeRenderer(this);
        spinner = new Sleeper(this);
        initCache();
        toolbarHandler = new HotspotList(this);
        mouseHandler = new MouseHandler(this);
        initialized = true;
        repaint();
        resetPlayback();
        pendingSound = false;
        readyToPlay = false;
        toolbarVisible = true;
        // Top-level parameters are applied first and then the first scene's script.
        applyParameters(null);
        applyParameters(paramParser.getParam(null, "scene1"));
    }

    public void resetPlayback() {
        // Clears motion, drag and grid dimensions so the next image starts from a neutral state.
        toolbarHandler.hitIndex = -1;
        panVelocityX = 0.0;
        panVelocityY = 0.0;
        zoomFactor = 1.0;
        gridWidth = 0;
        gridHeight = 0;
        sourceWidth = 0;
        halfSourceWidth = 0;
        trackingMode = false;
        motionEndFrame = 0L;
        needsRedraw = true;
        panDivisor = 20.0;
    }

    public boolean keyDown(Event event, int key) {
        return keyHandler.handleKey(event, key);
    }

    public void loadScene(int sceneNumber) {
        // Scene numbers here are 0-based while parameter names are 1-based, so sceneNumber 2 reads
        // "scene3". If there is no script, nothing changes.
        String script = paramParser.getParam(null, "scene" + (sceneNumber + 1));
        if (script != null) {
            stop();
            resetState();
            resetPlayback();
            sceneIndex = sceneNumber;
            applyParameters(script);
        }
    }

    public boolean mouseDown(Event event, int x, int y) {
        return mouseHandler.mouseDown(event, x, y);
    }

    public boolean mouseDrag(Event event, int x, int y) {
        return mouseHandler.mouseDrag(event, x, y);
    }

    public boolean mouseEnter(Event event, int x, int y) {
        return mouseHandler.mouseEnter(event, x, y);
    }

    public boolean mouseExit(Event event, int x, int y) {
        return mouseHandler.mouseExit(event, x, y);
    }

    public boolean mouseMove(Event event, int x, int y) {
        return mouseHandler.mouseMove(event, x, y);
    }

    public boolean mouseUp(Event event, int x, int y) {
        return mouseHandler.mouseUp(event, x, y);
    }

    public synchronized void playScene(int sceneNumber) {
        loadScene(sceneNumber);
        repaint();
        // stop cleared animator, so start launches a fresh loading thread for the new scene.
        start();
    }

    public void nextPage() {
        if (sceneCount <= 1) {
            return;
        }
        sceneIndex++;
        // Wraps forward: with 3 scenes, index 2 goes to 0.
        sceneIndex = sceneIndex % sceneCount;
        playScene(sceneIndex);
    }

    public synchronized void paint(Graphics g) {
        if (loadFailed) {
            setBackground(Color.black);
            g.clearRect(0, 0, width, height);
            return;
        }
        if (!initialized) {
            return;
        }
        if (backBuffer == null) {
            backBuffer = createImage(width, height);
            graphics = backBuffer.getGraphics();
        }
        // The view is drawn only when playback is active and the start time has passed; otherwise
        // the logo or loading text is shown.
        if (active && System.currentTimeMillis() >= renderStartTime) {
            if (pixels == null) {
                // The output buffers are built on first use after stop, and needsRedraw forces a
                // full render into them.
                pixels = new int[width * height];
                needsRedraw = true;
                memSource = new MemoryImageSource(width, height, pixels, 0, width);
                memSource.setAnimated(true);
                if (renderedImage == null) {
                    renderedImage = createImage(memSource);
                }
            }
            if (readyToPlay && pendingSound) {
                soundPlayer.playClip(soundIndex);
                pendingSound = false;
            }
            if (trackingMode) {
                // Drag speed grows with the square of the distance from the drag start
                double factor = 0.0005 * fov / 70.0 * 320.0 / width;
                navigator.setView(panX + factor * ((dragStartX - dragX) * (dragStartX - dragX)) * (dragStartX <= dragX ? -1.0 : 1.0), panY + factor * ((dragY - dragStartY) * (dragY - dragStartY)) * (dragY <= dragStartY ? -1.0 : 1.0), fov * zoomFactor);
            }
            // Automatic motion continues until motionEndFrame frames have been drawn
            if (motionEndFrame > frameCount) {
                navigator.setView(panX + panVelocityX, panY + panVelocityY, fov * zoomFactor);
            }
            if (needsRedraw) {
                // The projector is updated with the current view before rendering, and
                // memSource.newPixels then pushes the new buffer into renderedImage.
                projector.setView(fov, panX, panY, width);
                renderer.render(sourcePixels, pixels);
                needsRedraw = false;
                frameCount++;
                memSource.newPixels();
            }
            graphics.drawImage(renderedImage, 0, 0, this);
            // The toolbar is drawn over the view in the back buffer before the buffer reaches the
            // screen.
            if (toolbarImage != null && toolbarVisible) {
                graphics.drawImage(toolbarImage, 0, 0, this);
            }
            g.drawImage(backBuffer, 0, 0, this);
        } else if (logoImage != null) {
            graphics.drawImage(logoImage, (width - logoImage.getWidth(null)) / 2, (height - logoImage.getHeight(null)) / 2, this);
            loadingPainter.draw(graphics);
            g.drawImage(backBuffer, 0, 0, this);
            // While active but before renderStartTime, the logo screen is redrawn every 50 ms
            // until the view can show.
            if (active) {
                spinner.pause(50);
                repaint();
            }
        } else {
            g.clearRect(0, 0, width, height);
            // Without a logo, the text is drawn straight on the screen with the percentage once
            // progress is above zero.
            if (loadingPainter.progress[0] > 0) {
                g.drawString("Loading Image..." + loadingPainter.progress[0] + "% Completed", (width >> 1) - 90, height >> 1);
                loadingPainter.draw(g);
            } else {
                g.drawString("Loading Image...", (width >> 1) - 90, (height / 2) - 6);
            }
        }
    }

    public void moveDown() {
        // Steps are fov/panDivisor, so fov 70 and divisor 20 move 3.5 per call.
        navigator.setView(panX, panY - fov / panDivisor, fov);
    }

    public void moveLeft() {
        navigator.setView(panX - fov / panDivisor, panY, fov);
    }

    public void moveRight() {
        navigator.setView(panX + fov / panDivisor, panY, fov);
    }

    public void moveUp() {
        navigator.setView(panX, panY + fov / panDivisor, fov);
    }

    public void previousPage() {
        if (sceneCount <= 1) {
            return;
        }
        sceneIndex--;
        // Wraps backward: index -1 becomes sceneCount - 1.
        if (sceneIndex < 0) {
            sceneIndex += sceneCount;
        }
        playScene(sceneIndex);
    }

    // Grabs the image in row blocks of at most maxGrabPixels pixels
    public void grabPixels(int[][] grid, Image image) {
        int[] buffer;
        PixelGrabber grabber;
        int columns = image.getWidth(null);
        int rows = image.getHeight(null);
        int chunkRows = rows;
        // Example: a 2048x1024 image has 2097152 pixels, which is more than 524288, so blocks are
        // 256 rows and four grabs are made.
        if (rows * columns > maxGrabPixels) {
            chunkRows = maxGrabPixels / columns;
        }
        buffer = new int[chunkRows * columns];
        for (int startRow = 0; startRow < rows; startRow += chunkRows) {
            // The last block takes only the rows that remain.
            int blockRows = (chunkRows >= rows - startRow) ? rows - startRow : chunkRows;
            grabber = new PixelGrabber(image, 0, startRow, columns, blockRows, buffer, 0, columns);
            try {
                grabber.grabPixels();
            } catch (InterruptedException ex) {
                // An interrupted grab returns with the grid only partly filled.
                return;
            }
            for (int row = 0; row < blockRows; row++) {
                int offset = row * columns;
                for (int col = 0; col < columns; col++) {
                    int pixel = buffer[offset + col];
                    // Alpha is forced to fully opaque for every pixel.
                    pixel |= 0xff000000;
                    grid[row + startRow][col] = pixel;
                }
            }
        }
        buffer = null;
        grabber = null;
        System.gc();
    }

    public void run() {
        // The command thread runs only the pending script and never touches image loading.
        if (Thread.currentThread() == commandThread) {
            if (pendingCommand != null) {
                runCommands(pendingCommand);
            }
            return;
        }
        updateCursor();
        if (!imageLoaded) {
            sourcePixels = loadPixelGrid(imageUrl, sourcePixels);
            // A failed load sets loadFailed, and paint then clears the area to black.
            if (sourcePixels == null) {
                loadFailed = true;
                repaint();
                return;
            }
            System.gc();
        }
        gridHeight = sourcePixels.length;
        gridWidth = sourcePixels[0].length;
        sourceWidth = gridWidth;
        // Rounds up: width 1001 gives 501.
        halfSourceWidth = gridWidth + 1 >> 1;
        // Projection tables are built only after the grid dimensions are known.
        projector.initTables();
        startPlayback(imageLoaded);
    }

    public void setView(double speedX, double speedY, double zoom) {
        // These are per-frame velocities and a zoom multiplier, not an absolute view; a running
        // motion window is kept as it is.
        panVelocityX = speedX;
        panVelocityY = speedY;
        zoomFactor = zoom;
        if (motionEndFrame <= frameCount) {
            motionEndFrame = frameCount + 100000000L;
        }
        repaint();
    }

    public void start() {
        // Only one animator runs; a call while it exists does nothing.
        if (animator == null) {
            animator = new Thread(this);
            animator.start();
        }
    }

    public synchronized void stop() {
        stopThread(animator);
        animator = null;
        stopMotion();
        active = false;
        playing = false;
        imageLoaded = false;
        // Releasing the buffers makes paint rebuild them, and makes run reload the grid.
        pixels = null;
        sourcePixels = null;
        renderedImage = null;
        sourceWidth = 0;
        halfSourceWidth = 0;
        backBuffer = null;
        trackingMode = false;
    }

    public void stopMotion() {
        // Setting the end frame to 0 stops motion on the next paint, because frameCount is never
        // negative.
        motionEndFrame = 0L;
        panVelocityX = 0.0;
        panVelocityY = 0.0;
        zoomFactor = 1.0;
    }

    public void stopThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            // Tries Thread.stop and falls back to destroy if checkAccess throws SecurityException.
            try {
                thread.checkAccess();
                thread.stop();
            } catch (SecurityException ex) {
                thread.destroy();
            }
        }
    }

    public void update(Graphics g) {
        // AWT's default update clears the background first; calling paint directly skips that
        // clear, since paint draws the whole area.
        paint(g);
    }
}
