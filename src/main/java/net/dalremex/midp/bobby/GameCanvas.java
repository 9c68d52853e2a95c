/*
 * Runs the game on one canvas. A worker thread started from paint sets the game up, plays a short
 * intro, then steps a loop until lastTick passes deadline or four levels are done. Maps are MapKey
 * entries in mapIndex, and savedSlots lists each map's actor descriptors. Switching maps returns
 * the old actors to the activeActors pool and refills sortedActors, kept in priority order, for
 * the new map. Keys set action and mode for the loop to read; paint wakes the loop and samples
 * speed, and games are saved to the "pause" record store as two records.
 */
package net.dalremex.midp.bobby;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import net.dalremex.midp.game.Sprite;
import net.dalremex.midp.game.TileMap;

public class GameCanvas
    extends net.dalremex.midp.arch.Events
    implements Runnable
{
    static final int[] zeroSlot =
    {
        0
    };

    public static final int[] ballFrames =
    {
        44
    };

    public static final int[] brotherFrames =
    {
        45
    };

    public static final int[] playerFrames =
    {
        0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 24, 25, 26, 27,
        28, 29, 30, 31, 8, 8, 9, 9, 10, 10, 10, 11, 11, 11, 47, 47, 47, 47, 47,
        47, 47
    };

    CountdownDisplay countdown;
    Stage stage;
    Roamer player;
    /**
     * Loading progress in tenths of a percent; paint shows the game only at exactly 1000 and
     * otherwise draws the loading screen.
     */
    int progress = 0;
    int spare;
    MapKey currentMap;
    public static Board board;
    static byte[] levelData;

    ItemList mapIndex;

    /**
     * One int array per map: index 0 holds the map code, and later entries are actor descriptors
     * whose low four bits give the kind passed to takeActor, while placeAt receives the whole
     * value.
     */
    static int[][] savedSlots;
    /**
     * Code of the map play starts on; loadMapData also adds an entry of kind 4 under it.
     */
    static int homeCode =
        32896;
    /**
     * Pool of actors not on the current map, drawn from by takeActor and refilled by
     * releaseActors.
     */
    Vector activeActors;
    Enemy[] guards;
    static boolean vibratorOn = false;
    int mode;
    /**
     * Actors of the current map in ascending priority, each told its own index through setCounter;
     * unused slots are null.
     */
    static Movable[] sortedActors;
    /**
     * Set at game start and restore, then by paint every eighth frame; run's main loop ends once
     * it passes deadline.
     */
    long lastTick;
    /**
     * Absolute time in milliseconds when the clock runs out; the countdown normally shows deadline
     * minus now.
     */
    long deadline;
    int frame;
    int bonusFrame;
    int levelsDone;
    boolean gameOver;
    int paintCount;
    int speed;
    public int action;
    /**
     * Step reached in the key sequence 3, 1, 8; at 3 the next key picks a gauge mode or action,
     * and 4 follows that choice.
     */
    int cheatState;
    /**
     * Chooses what the countdown shows: 0 remaining time, 1 speed, 2 free memory, 4 frames minus
     * paints.
     */
    int gaugeMode;
    /**
     * Thread running run; paint starts one whenever it is null and loading is unfinished, and run
     * clears it on exit.
     */
    Thread worker;

    /**
     * Builds mapIndex from levelData read as 3-byte records: a kind byte, then a 16-bit big-endian
     * code from two unsigned bytes. levelData is set to null afterwards, so it must be reloaded
     * before another call.
     */
    private void loadMapData()
    {
        this.mapIndex = new ItemList(levelData.length / 3 + 1);
        this.currentMap = new MapKey(4, homeCode);
        this.mapIndex.add(this.currentMap);

        for (int i = 0; i < levelData.length; i += 3)
        {
            // Adding 256 before % 256 turns a signed byte such as -117 into 139; with a second
            // byte of 115, the code becomes 139 << 8 | 115 = 35699.
            int j = (levelData[i + 1] + 256) % 256;
            int k = (levelData[i + 2] + 256) % 256;
            j <<= 8;
            j |= k;
            MapKey mapKey = new MapKey(levelData[i], j);
            this.mapIndex.add(mapKey);
        }
        levelData = null;

        // currentMap ends as whatever the index holds under homeCode, which may be a parsed entry
        // rather than the one added first.
        this.currentMap = this.mapIndex.findByKey(homeCode);
    }

    /**
     * Returns an actor of kind 1 (chasing sprite), 2 (coin) or 3 (item). It removes the last
     * matching actor from the pool, so no actor is handed out twice, or builds a new one; any
     * other kind gives null.
     */
    Movable takeActor(byte kind)
    {
        for (int i = this.activeActors.size(); --i >= 0;)
        {
            Object candidate = this.activeActors.elementAt(i);
            if (candidate != null) switch (kind)
                {
                case 1:
                    if ((candidate instanceof ChasingSprite))
                    {
                        this.activeActors.removeElementAt(i);
                        return (Movable) candidate;
                    }
                    break;
                case 2:
                    if ((candidate instanceof Coin))
                    {
                        this.activeActors.removeElementAt(i);
                        return (Movable) candidate;
                    }
                    break;
                case 3:
                    if ((candidate instanceof Item))
                    {
                        this.activeActors.removeElementAt(i);
                        return (Movable) candidate;
                    }
                    break;
                }
        }
        switch (kind)
        {
            case 1:
                return new ChasingSprite(this.ballImage, 20, 20, this);
            case 2:
                return new Coin(this.ballImage, 0, 0, 0);
            case 3:
                return new Item(Board.brickSheet);
        }
        return null;
    }

    /**
     * Loads the game written by saveGame from the "pause" store and resumes it, reading fields in
     * the order they were written. The time left is added to the current clock, player movement is
     * zeroed, and guards get their maps back. savedSlots is replaced before the saved map is
     * activated; errors go to run, and the store is closed either way.
     */
    void restoreGame() throws Exception
    {
        this.action = 0;

        RecordStore store = RecordStore.openRecordStore("pause", true);
        try
        {
            // The save spans two records; with fewer than two the game state is left unchanged and
            // play goes on.
            if (store.getNumRecords() < 2)
            {
                this.mode = 0;
                return;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);

            this.lastTick = System.currentTimeMillis();
            this.deadline = (this.lastTick + in.readLong());
            this.levelsDone = in.readInt();

            MapKey savedMap = this.mapIndex.findByKey(in.readInt());
            this.player.previousMapCode = in.readInt();
            this.player.posX = in.readInt();
            this.player.posY = in.readInt();
            this.player.layer = in.readInt();
            this.player.homeX = in.readInt();
            this.player.homeY = in.readInt();
            this.player.homeLayer = in.readInt();
            this.player.dy = (this.player.dx = 0);

            this.frame = in.readInt();
            this.paintCount = in.readInt();

            // Exactly four guards are read, matching createActors and saveGame.
            for (int i = 0; i < 4; i++)
            {
                Enemy guard = this.guards[i];
                guard.map = this.mapIndex.findByKey(in.readInt());
                guard.posX = in.readInt();
                guard.posY = in.readInt();
                guard.layer = in.readInt();
                guard.setVisible(in.readBoolean());
            }
            int j = in.readInt();

            savedSlots = new int[j][];

            record = store.getRecord(2);
            byteStream = new ByteArrayInputStream(record);
            in = new DataInputStream(byteStream);

            // Each slot array was written back to front, so filling from the end restores its
            // order: a length of 3 reads into slots[2], then [1], then [0].
            for (int i = 0; i < j; i++)
            {
                int k = in.readInt();
                int[] slots = new int[k];
                savedSlots[i] = slots;
                while (--k >= 0)
                {
                    slots[k] = in.readInt();
                }
            }

            // The saved map's level is loaded before switchMap paints the board.
            savedMap.applyKind();
            switchMap(savedMap);
            drawHud();
            this.mode = 0;
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /**
     * Writes the game to the "pause" store as two records, a header and then the slot layouts,
     * matching restoreGame's reads, and moves the progress bar as it goes. While mode is 2, paint
     * labels the loading screen "Saving...". The old store is deleted first so a fresh store
     * numbers the records 1 and 2.
     */
    void saveGame() throws Exception
    {
        // Before any game has loaded there is nothing to save, and the saved game is kept.
        if (savedSlots == null) return;
        this.action = 0;
        setProgress(0);
        // Forces the progress screen to show before the blocking record-store work.
        serviceRepaints();
        if ((RecordStore.listRecordStores() != null) && (RecordStore.listRecordStores().length > 0))
        {
            RecordStore.deleteRecordStore("pause");
        }
        RecordStore store = RecordStore.openRecordStore("pause", true);

        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);

            byte nMaps = (byte) savedSlots.length;
            // Stores the time left rather than the absolute deadline, so restore can rebase it on
            // the clock at that moment.
            out.writeLong(this.deadline - this.lastTick);
            out.writeInt(this.levelsDone);

            out.writeInt(this.currentMap.code);

            out.writeInt(this.player.previousMapCode);
            out.writeInt(this.player.posX);
            out.writeInt(this.player.posY);
            out.writeInt(this.player.layer);
            out.writeInt(this.player.homeX);
            out.writeInt(this.player.homeY);
            out.writeInt(this.player.homeLayer);
            out.writeInt(this.frame);
            out.writeInt(this.paintCount);

            for (int i = 0; i < 4; i++)
            {
                Enemy guard = this.guards[i];

                out.writeInt(guard.map.code);
                out.writeInt(guard.posX);
                out.writeInt(guard.posY);
                out.writeInt(guard.layer);
                out.writeBoolean(guard.isVisible());

                setProgress(20 + i * 5);
            }

            out.writeInt(nMaps);
            out.flush();

            byte[] data = byteStream.toByteArray();

            serviceRepaints();

            store.addRecord(data, 0, data.length);

            setProgress(50);
            serviceRepaints();
            // Reset empties the same buffer for the second record; out still writes into it.
            byteStream.reset();

            for (int i = 0; i < nMaps; i++)
            {
                int[] slots = savedSlots[i];
                out.writeInt(slots.length);
                int j = slots.length;
                while (--j >= 0) out.writeInt(slots[j]);
            }
            out.flush();

            data = byteStream.toByteArray();

            setProgress(70);
            serviceRepaints();

            store.addRecord(data, 0, data.length);
            setProgress(100);
            serviceRepaints();
        }
        finally
        {
            store.closeRecordStore();
        }

        // Adds back the time since lastTick, so time spent saving is not taken from the clock.
        this.deadline += System.currentTimeMillis() - this.lastTick;

        System.gc();

        this.mode = 0;
    }

    /**
     * Sets up four guards at fixed cells on maps chosen by code, and seeds the pool with one actor
     * of each kind takeActor knows.
     */
    private void createActors()
    {
        this.guards = new Enemy[4];
        this.guards[0] = new Enemy(this.ballImage, 20, 20, this);
        this.guards[0].setCellPosition(6, 3);

        this.guards[0].map = this.mapIndex.findByKey(35699);

        this.guards[1] = new Enemy(this.ballImage, 20, 20, this);
        this.guards[1].setCellPosition(2, 2);
        this.guards[1].map = this.mapIndex.findByKey(32643);

        this.guards[2] = new Enemy(this.ballImage, 20, 20, this);
        this.guards[2].setCellPosition(3, 3);
        this.guards[2].map = this.mapIndex.findByKey(31605);

        this.guards[3] = new Enemy(this.ballImage, 20, 20, this);
        this.guards[3].setCellPosition(6, 3);
        this.guards[3].map = this.mapIndex.findByKey(34944);

        ChasingSprite chaser = new ChasingSprite(this.ballImage, 20, 20, this);
        chaser.setVisible(true);
        chaser.setFrames(ballFrames);
        this.activeActors.addElement(chaser);

        Coin coin = new Coin(this.ballImage, 5, 4, 2);
        this.activeActors.addElement(coin);

        Item item = new Item(Board.brickSheet);
        this.activeActors.addElement(item);
    }

    static String loadingText =
        "Loading...";
    Image ballImage;
    Image backBuffer;
    Graphics backGraphics;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Stores percent as tenths of a percent, so 100 becomes 1000, the value paint treats as
     * loaded, then asks for a repaint.
     */
    void setProgress(int percent)
    {
        this.progress = (percent * 1000 / 100);
        repaint();
    }

    /**
     * Builds a fresh game, reporting progress. The back buffer, ball image and countdown are
     * created only once, while stage, player, board, map index and actors are rebuilt. An
     * exception stops setup part way and its text replaces the loading label; the counters are
     * still reset and progress reaches 100.
     */
    private void startNewGame()
    {
        // progress is 0 before any game and after run ends; only then is the "Save game" menu item
        // added.
        boolean firstStart = this.progress == 0;
        ((Bobby) midlet).canvas = null;

        this.mapIndex = null;

        sortedActors = new Movable[8];
        this.activeActors = new Vector();

        System.gc();

        setProgress(5);

        if (this.backBuffer == null)
        {
            this.backBuffer = Image.createImage(176, 208);
            this.backGraphics = this.backBuffer.getGraphics();
        }
        setProgress(10);
        this.backGraphics.setClip(0, 0, 176, 208);
        this.backGraphics.setColor(0, 0, 0);

        this.backGraphics.fillRect(0, 0, 176, 208);

        setProgress(15);

        this.stage = new Stage();
        setProgress(20);
        try
        {
            if (this.ballImage == null)
            {
                this.ballImage = loadSprite("/ball");
            }
            setProgress(35);
            if (this.countdown == null)
            {
                // Four digits with unit 1000, so milliseconds show as whole seconds.
                this.countdown = new CountdownDisplay(4, 1000);
                this.countdown.move(0, 1);
            }
            this.countdown.setVisible(true);
            setProgress(45);

            this.player = new Roamer(this.ballImage, 20, 20, this);
            this.player.setFrames(playerFrames);
            this.player.setVisible(false);

            setProgress(50);
            board = new Board(7, 7, 10, null);

            setProgress(57);
            board.loadData();

            setProgress(65);

            loadMapData();

            setProgress(70);

            createActors();

            board.setPosition(72, 0);

            setProgress(80);

            // The background layer is built from backBuffer, the image switchMap and drawHud draw
            // into.
            Sprite background = new TileMap(1, 1, this.backBuffer, 176, 208);
            background.setVisible(true);
            this.stage.add(background);
            this.stage.add(this.countdown);
            this.stage.setView(0, 0, 176, 208);
            setProgress(90);
            // Loads the home map's level before switchMap paints the board.
            board.loadLevel(this.currentMap.kind);
            switchMap(this.currentMap);
        }
        catch (Exception e)
        {
            loadingText = "ex: " + e;
        }
        setProgress(95);
        this.action = 0;
        this.gaugeMode = 0;
        this.cheatState = 0;
        this.speed = 0;
        this.paintCount = 0;
        this.bonusFrame = 0;
        this.frame = 0;
        this.spare = 0;

        this.levelsDone = 0;
        this.gameOver = false;
        if (firstStart) ((Bobby) midlet).menu.addItem("Save game");
        setProgress(100);

        this.lastTick = System.currentTimeMillis();
        // 601100 ms, which the four-digit countdown shows as 601 at start.
        this.deadline = (System.currentTimeMillis() + 601100L);
        System.gc();
    }

    /**
     * Returns the map reached by adding offset to the current map's code, with some codes
     * redirected; from 35440 with offset 1, 35441 becomes 33407.
     */
    MapKey findMap(int offset)
    {
        int i = this.currentMap.code + offset;

        if (i == 35441)
        {
            i = 33407;
        }
        // From 33408 the way taken depends on the player's layer.
        if ((i == 33408) && (this.player.layer > 6))
        {
            i = 35442;
        }
        return this.mapIndex.findByKey(i);
    }

    /**
     * Empties sortedActors when leaving map. The player and guards are only dropped, since other
     * fields still hold them; every other actor goes back to the activeActors pool for takeActor.
     * MapKey.current is cleared last.
     */
    public void releaseActors(MapKey map)
    {
        for (int i = sortedActors.length; --i >= 0;)
        {
            if ((sortedActors[i] == null) || (sortedActors[i] == this.player) || ((sortedActors[i] instanceof Enemy)))
            {
                sortedActors[i] = null;
            }
            else
            {
                if (!((Sprite) sortedActors[i]).isVisible())
                {
                    // flag the kind-2 slots of this map in the saved layout
                    int j;
                    // Finds the layout whose entry 0 is this map's code; j ends at -1 if there is
                    // none.
                    for (j = savedSlots.length; --j >= 0;)
                    {
                        if (savedSlots[j][0] == map.code) break;
                    }

                    if (j >= 0)
                    {
                        // Stops above 0, so the map code is never marked.
                        for (int k = savedSlots[j].length; --k > 0;)
                        {
                            if ((savedSlots[j][k] & 0xF) == 2)
                            {
                                int[] slots = savedSlots[j];
                                // Every kind-2 entry in the layout gets bit 0x10000 whenever any
                                // released actor is invisible.
                                slots[k] = (slots[k] | 0x10000);
                            }
                        }
                    }

                }
                this.activeActors.addElement(sortedActors[i]);
                sortedActors[i] = null;
            }
        }
        this.activeActors.trimToSize();

        MapKey.current = null;
    }

    /**
     * Fills sortedActors for map. The player goes in slot 0, and each descriptor in the first
     * matching layout gets a pooled actor, placed by placeAt and inserted by priority. The guards
     * on this map are then appended and sorted in. The array has eight slots, so player,
     * descriptors and guards together must fit in eight.
     */
    public void activateMap(MapKey map)
    {
        MapKey.current = map;

        int i = 0;
        sortedActors[0] = this.player;
        for (int j = savedSlots.length; --j >= 0;)
        {
            if (savedSlots[j][0] != map.code) continue;

            for (int k = savedSlots[j].length; --k > 0;)
            {
                Movable actor = takeActor((byte) (savedSlots[j][k] & 0xF));
                actor.placeAt(savedSlots[j][k]);
                int m = actor.getPriority();
                // Entries from the end with priority at least m shift up one, so a new actor lands
                // before equal priorities. For priorities [1, 4] and m 3, the 4 moves to slot 2
                // and the actor takes slot 1.
                for (int i1 = ++i; i1 >= 0; i1--)
                {
                    if ((i1 == 0) || (sortedActors[(i1 - 1)].getPriority() < m))
                    {
                        sortedActors[i1] = actor;
                        actor.setCounter(i1);
                        break;
                    }

                    sortedActors[i1] = sortedActors[(i1 - 1)];
                    sortedActors[i1].setCounter(i1);
                }
            }
            break;
        }

        for (int k = this.guards.length; --k >= 0;)
        {
            if (this.guards[k].map.code != map.code) continue;
            // The guard's counter is set before insertSorted, which starts from it.
            sortedActors[(++i)] = this.guards[k];
            this.guards[k].setCounter(i);

            insertSorted(this.guards[k]);
        }
        // Palette index is (low byte + high byte × 2) & 7, since + binds before &; for code 35699,
        // 115 + 278 = 393, giving 1.
        board.applyPalette((map.code & 0xFF) + ((map.code & 0xFF00) >> 7) & 0x7);
    }

    /**
     * Moves play to map. Actors are released while currentMap is still the old map, because
     * releaseActors marks that map's layout. Then the new map is activated and the back buffer is
     * cleared and redrawn with HUD and board.
     */
    void switchMap(MapKey map)
    {
        releaseActors(this.currentMap);

        if (this.player.chaser != null)
        {
            this.player.chaser.setVisible(false);
            this.player.chaser.posX = this.player.targetX;
            this.player.chaser.posY = this.player.targetY;
            this.player.chaser.map = map;
        }
        this.currentMap = map;
        activateMap(this.currentMap);

        Graphics g = this.backGraphics;

        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);

        drawHud();

        board.paint(this.backGraphics);
    }

    /**
     * Draws the level gauge in the top-right 32x8 of the back buffer, white for levels left and
     * green for levels done, from the right. With levelsDone 1, white covers x 144 to 168 and
     * green 168 to 176. Four strip copies shifted up 112 pixels are drawn over it, then the full
     * clip returns.
     */
    void drawHud()
    {
        Graphics g = this.backGraphics;
        g.setClip(0, 0, 176, 208);

        g.setColor(255, 255, 255);

        g.fillRect(176 - 32, 0, (4 - this.levelsDone) * 8, 8);
        g.setColor(0, 255, 0);
        g.fillRect(176 - this.levelsDone * 8, 0, this.levelsDone * 8, 8);
        g.clipRect(176 - 32, 0, 4 * 8, 8);

        for (int i = 4; i > 0; i--)
        {
            g.drawImage(this.countdown.digitStrip, 176 - i * 8, -112, 0);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Moves one actor to its place after its priority changed, starting from its counter, which
     * must match its slot. It first shifts lower slots with priority at least its own up; if none
     * moved, it pulls later slots with smaller priority down, stopping at a null. For [1, 5, 3]
     * with the 5 at index 1, the 3 moves to index 1 and the 5 to 2.
     */
    private void insertSorted(Movable actor)
    {
        int i = actor.getCounter();
        int j = i;
        int k = actor.getPriority();

        while ((i > 0) && (sortedActors[(i - 1)].getPriority() >= k))
        {
            sortedActors[i] = sortedActors[(i - 1)];
            sortedActors[i].setCounter(i);
            i--;
        }

        if (j != i)
        {
            sortedActors[i] = actor;
            actor.setCounter(i);
        }
        else
        {
            while ((sortedActors[(i + 1)] != null) && (sortedActors[(i + 1)].getPriority() < k))
            {
                sortedActors[i] = sortedActors[(i + 1)];
                sortedActors[i].setCounter(i);

                i++;
            }

        }

        if (j != i)
        {
            sortedActors[i] = actor;
            actor.setCounter(i);
        }
    }

    /**
     * Plays one game on the worker thread. It sets up a new game when progress is at most 1, runs
     * an intro of up to eight steps, then runs the main loop. Finally it shows the end screen,
     * clears worker and progress, and removes a menu entry.
     */
    public void run()
    {
        if (this.progress <= 1)
        {
            startNewGame();
        }
        try
        {
            while (this.mode == 0)
            {
                // The intro leaves after frame reaches 8 or once mode is nonzero; each step nudges
                // the player right by 80 - 5 × frame, from 75 down to 40.
                if (this.frame++ >= 8) break;
                if (this.frame == 3) this.player.setVisible(true);
                this.player.nudge(80 - this.frame * 5, 0);
                this.player.updateMovement();
                this.countdown.setValue((int) (this.deadline - System.currentTimeMillis()));
                repaint();
                waitFrame(80);
            }
            this.player.setVisible(true);

            while ((this.lastTick <= this.deadline) && (this.levelsDone < 4))
            {
                this.frame += 1;
                // mode 1 and 2, set elsewhere or by key 7, trigger restore or save here, between
                // steps.
                switch (this.mode)
                {
                    case 1:
                        restoreGame();
                        break;
                    case 2:
                        saveGame();
                }
                if (this.frame == this.bonusFrame)
                {
                    this.player.returnToEntry(98000);
                }
                if (this.action == LEFT)
                {
                    this.player.nudge(-60, 0);
                }
                else if ((this.action == RIGHT) || (this.frame < 8))
                {
                    this.player.nudge(60, 0);
                }
                else if (this.action == UP)
                {
                    this.player.nudge(0, -60);
                }
                else if (this.action == DOWN)
                {
                    this.player.nudge(0, 60);
                }
                this.player.updateMovement();

                for (int i = 0; i < sortedActors.length; i++)
                {
                    Movable actor = sortedActors[i];
                    if ((actor != null) && (actor != this.player))
                    {
                        if (((Sprite) actor).isVisible())
                        {
                            actor.onContact(this.player);
                        }
                        insertSorted(actor);
                    }
                }
                // elapsed is drained into the deadline in fixed chunks: after a chasing sprite
                // adds 14000, four steps of 3500 take 14 seconds off the clock. Below -2000, 13100
                // is added back in one step.
                if (this.player.elapsed > 2000L)
                {
                    this.player.elapsed -= 3500L;
                    this.deadline -= 3500L;
                }
                else if (this.player.elapsed < -2000L)
                {
                    this.player.elapsed += 13100L;
                    this.deadline += 13100L;
                }
                if (this.gaugeMode == 1)
                {
                    this.countdown.setValue(this.speed * 10000);
                }
                else if (this.gaugeMode == 2)
                {
                    this.countdown.setValue((int) Runtime.getRuntime().freeMemory() * 10);
                }
                else if (this.gaugeMode == 4)
                {
                    // The countdown shows the last four digits of value / 1000: with frame 3
                    // behind paintCount it reads 9997, and with frame 3 ahead 0003, since the
                    // leading 1 falls off.
                    this.countdown.setValue((10000 + this.frame - this.paintCount) * 1000);
                }
                else
                {
                    this.countdown.setValue((int) (this.deadline - System.currentTimeMillis()));
                }
                repaint(0, 0, 176, 208);
                // Waits up to 90 ms for paint's notifyAll, so a step follows the repaint when that
                // comes sooner.
                synchronized (this)
                {
                    wait(90L);
                }
                waitFrame(100);
            }
        }
        catch (Exception e)
        {
            // A step that throws, such as a failed save or restore, ends the game as the clock
            // does, and the next game starts without retrying it.
            this.mode = 0;
        }
        if (this.deadline > 0L)
        {
            // gameOver lasts one paint, which shows the finished message when levelsDone is 4 and
            // GAME OVER otherwise.
            this.gameOver = true;
            repaint();
            serviceRepaints();
        }
        this.worker = null;
        // With progress back at 0, paint shows the loading screen and starts a new worker, whose
        // run begins a new game.
        this.progress = 0;
        ((Bobby) midlet).menu.delete(6);
    }

    /**
     * Clears action only when the released key maps to the held action, so releasing an earlier
     * key keeps the newer one moving.
     */
    public void keyReleased(int keyCode)
    {
        int i = getGameAction(keyCode);
        if (this.action == i)
        {
            this.action = 0;
        }
    }

    /**
     * Handles menu keys, instant actions and a debug key sequence, then always stores the key's
     * game action for run to read.
     */
    public void keyPressed(int keyCode)
    {
        // Codes -7 and -21, pound, or any key while no worker runs, pass a blank screen command to
        // the midlet.
        if ((keyCode == -7) || (keyCode == -21) || (keyCode == KEY_POUND) || (this.worker == null))
        {
            ((Bobby) midlet).commandAction(new Command("", Command.SCREEN, 1), null);
        }
        if (keyCode == KEY_NUM9)
        {
            this.player.returnToEntry(49000);
            if (vibratorOn) vibrate(100, 50);
        }
        // Asks run to save at its next step.
        if (keyCode == KEY_NUM7) this.mode = 2;
        // Keys 3, 1, 8 in order reach state 3; the next key picks an option and sets state 4, so
        // each choice needs the sequence again. A 3 always restarts it.
        if (keyCode == KEY_NUM3)
        {
            this.cheatState = 1;
        }
        else if ((keyCode == KEY_NUM1) && (this.cheatState == 1))
        {
            this.cheatState = 2;
        }
        else if ((keyCode == KEY_NUM8) && (this.cheatState == 2))
        {
            this.cheatState = 3;
        }
        else if (this.cheatState == 3)
        {
            if (keyCode == KEY_NUM0)
            {
                this.gaugeMode = 0;
            }
            if (keyCode == KEY_NUM1)
            {
                this.gaugeMode = 1;

            }
            else if (keyCode == KEY_NUM2)
            {
                this.gaugeMode = 2;

            }
            else if (keyCode == KEY_NUM4)
            {
                this.gaugeMode = 4;

            }
            else if (keyCode == KEY_NUM5)
            {
                System.gc();

            }
            else if (keyCode == KEY_NUM6)
            {
                this.player.setFrame(24);

            }

            this.cheatState = 4;

        }

        this.action = getGameAction(keyCode);
    }

    /**
     * Draws one of three screens: the end message once after a game, the loading screen while
     * progress is not 1000, or the stage. Each call bumps paintCount, which the speed sample and
     * gauge 4 use.
     */
    protected void paint(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        this.paintCount++;
        if (this.gameOver)
        {
            if (this.levelsDone == 4)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setFont(this.font);
                g.setColor(255, 255, 255);

                g.drawString("Congratulations", 176 / 2, 20, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("You have finished", 176 / 2, 34, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("the game!", 176 / 2, 48, Graphics.HCENTER | Graphics.BOTTOM);
            }
            else
            {
                g.setFont(this.font);
                g.setColor(255, 0, 0);
                g.drawString("GAME OVER", 176 / 2, 20, Graphics.HCENTER | Graphics.BOTTOM);
            }
            this.gameOver = false;
            return;
        }
        if (this.progress != 1000)
        {
            // The first paint before loading finishes starts the worker, so showing the canvas
            // begins the game.
            if (this.worker == null)
            {
                this.worker = new Thread(this);
                this.worker.start();
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(255, 255, 255);
            g.setFont(this.font);
            g.drawString((this.mode == 2 ? "Saving..." : loadingText) + this.progress / 10 + "% " + Runtime.getRuntime().freeMemory() / 1024L, 176 / 2, 20, Graphics.HCENTER | Graphics.BOTTOM);

            // The bar is 60 pixels at 1000, so progress 450 fills 27 pixels.
            g.fillRect((176 - 60) / 2, 22, 60 * this.progress / 1000, 2);

            return;
        }
        if (this.paintCount % 8 == 0)
        {
            long l = System.currentTimeMillis();
            // Every eighth paint, speed becomes 80000 over the milliseconds since the last sample;
            // 8 paints in 800 ms give 100, ten times the frame rate. lastTick also advances here,
            // and run compares it to deadline.
            int i = (int) (80000L / (l - this.lastTick));
            this.lastTick = l;

            this.speed = i;
        }
        this.stage.paint(g, 0, 0);
        // Wakes run's 90 ms wait so the next step starts after this frame is drawn.
        synchronized (this)
        {
            notifyAll();
        }
    }
}
