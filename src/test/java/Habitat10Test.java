import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PVector;

// One sketch runs for all tests, started as main starts it. The start test's name sorts first, so it
// runs while the world is as setup() left it; the others set up the blocks and the player that they
// need.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Habitat10Test {

  static Habitat10 app;

  @BeforeClass
  public static void start() throws InterruptedException {
    app = new Habitat10();
    PApplet.runSketch(new String[] { "Habitat10" }, app);
    while (app.frameCount < 2) {
      Thread.sleep(10);
    }
    // From here on the test drives the frames, so no draw() runs beside it.
    app.noLoop();
    frame();
  }

  static void frame() throws InterruptedException {
    int before = app.frameCount;
    app.redraw();
    while (app.frameCount == before) {
      Thread.sleep(5);
    }
  }

  // Empties the cells within 300 px of (x, y).
  static void clear(float x, float y) {
    for (int i = -20; i <= 20; i++) {
      for (int j = -20; j <= 20; j++) {
        app.removeTerrainAt(new PVector(x+15*i, y+15*j));
      }
    }
  }

  static Habitat10.Terrain block(float x, float y) {
    Habitat10.Terrain t = app.new Terrain(app.terrainCount++, new PVector(x, y));
    app.insertIntoWorldGrid(t);
    return t;
  }

  static void putPlayer(float x, float y) {
    app.player.position.set(x, y);
    app.player.velocity.set(0, 0);
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      app.update();
    }
  }

  // Puts the player beside the block for a frame, and says whether the block was collected.
  static boolean reached(Habitat10.Terrain t) {
    putPlayer(t.position.x-30, t.position.y);
    frames(1);
    return app.getTerrainAt(t.position) == null;
  }

  static void press(char key, int keyCode) {
    app.key = key;
    app.keyCode = keyCode;
    app.keyPressed();
  }

  // Holds a key for ten frames, lets it go, and returns how far the player moved.
  static float hold(char key, int keyCode) {
    float x = app.player.position.x;
    press(key, keyCode);
    frames(10);
    app.keyReleased();
    return app.player.position.x-x;
  }

  static void click(int x, int y) {
    app.mouseX = x;
    app.mouseY = y;
    app.mousePressed();
  }

  // Presses on the world point (x, y), with the camera centred on the player.
  static void pressAt(float x, float y) {
    click((int)(x-app.player.position.x)+app.width/2, (int)(y-app.player.position.y)+app.height/2);
  }

  // Empties bin 18, puts n new blocks of its hue into it, and selects it by its HUD box.
  static ArrayList fillBin(int n) {
    ArrayList bin = app.player.inventory[18];
    bin.clear();
    for (int i = 0; i < n; i++) {
      Habitat10.Terrain t = app.new Terrain(app.terrainCount++, new PVector());
      t.H = 0.5f;
      app.player.addToInventory(t);
    }
    click(40+20*18, 40);
    return bin;
  }

  // Places n blocks from bin 18 in a row on the floor, from x = 3030 rightwards, each by a click.
  static Habitat10.Terrain[] placeRow(int n) {
    clear(3000, -15);
    putPlayer(3000, -15);
    fillBin(n);
    Habitat10.Terrain[] row = new Habitat10.Terrain[n];
    for (int i = 0; i < n; i++) {
      pressAt(3030+15*i, -15);
      row[i] = app.getTerrainAt(new PVector(3030+15*i, -15));
    }
    return row;
  }

  @Test
  public void appStartsWithWorldHudAndMusic() throws InterruptedException {
    assertEquals(800, app.width);
    assertEquals(600, app.height);
    // Noise terrain: a column of blocks, 0 to 99 high, stands on each of the 1000 floor cells.
    assertTrue(app.terrainCount > 1000);
    assertEquals(36, app.player.inventory.length);
    for (ArrayList bin : app.player.inventory) {
      assertTrue(bin.isEmpty());
    }
    assertEquals(-1, app.selectedBoxIndex);
    assertTrue(app.audioplayer.getMetaData().fileName().matches("Tigoolio_-_(Oblivion|Night_lounge)\\.mp3"));
    assertTrue(app.audioplayer.isLooping());
    // The track moves on: its position changes within two seconds.
    int position = app.audioplayer.position();
    for (int i = 0; i < 200 && position == app.audioplayer.position(); i++) {
      Thread.sleep(10);
    }
    assertTrue(position != app.audioplayer.position());
  }

  @Test
  public void walkAndJump() throws InterruptedException {
    clear(3000, -15);
    putPlayer(2850, -15);
    assertTrue(hold('d', 0) > 10);
    // Once the key is let go, friction brings the player to a halt.
    frames(60);
    assertEquals(0, app.player.velocity.x, 0.1f);
    assertTrue(hold((char)PConstants.CODED, PConstants.RIGHT) > 10);

    press('w', 0);
    frames(1);
    assertTrue(app.player.position.y < -15);
    float rising = app.player.velocity.y;
    press(' ', 0);
    assertEquals(rising, app.player.velocity.y, 0);
    frames(80);
    assertTrue(app.player.touchingGround);
    assertEquals(-15, app.player.position.y, 0);

    // The camera follows: the player is drawn at the centre of the window.
    frame();
    assertEquals(app.color(app.player.H, app.player.S, app.player.B), app.get(app.width/2, app.height/2));
  }

  @Test
  public void collisionRules() {
    clear(3000, -600);
    Habitat10.Terrain t = block(3000, -600);
    putPlayer(3000, -660);
    app.player.touchingGround = false;
    frames(20);
    assertTrue(app.player.touchingGround);
    assertEquals(t.position.y-7.5f, app.player.position.y+15, 0.001f);

    // Rising into the block from below stops at its bottom edge.
    putPlayer(3000, -540);
    app.player.velocity.y = -9;
    float top = 0;
    for (int i = 0; i < 20; i++) {
      frames(1);
      top = Math.min(top, app.player.position.y-15);
    }
    assertEquals(t.position.y+7.5f, top, 0.001f);

    putPlayer(7000, 100);
    frames(1);
    assertEquals(6200, app.player.position.x, 0);
    assertEquals(-15, app.player.position.y, 0);
    putPlayer(-7000, -2000);
    frames(1);
    assertEquals(-6200, app.player.position.x, 0);
    assertEquals(-1500, app.player.position.y, 0);
  }

  @Test
  public void grabAndCollect() {
    clear(3000, -15);
    putPlayer(3000, -15);
    Habitat10.Terrain t = block(3150, -15);

    // A grab let go, or dragged off the block, before the player reaches it leaves it in place.
    pressAt(3150, -15);
    assertEquals(1.0f, t.stweight, 0);
    app.mouseReleased();
    assertEquals(0.5f, t.stweight, 0);
    assertFalse(reached(t));
    pressAt(3150, -15);
    app.mouseX -= 60;
    app.mouseDragged();
    assertFalse(reached(t));

    ArrayList bin = app.player.inventory[(int)(t.H*36)];
    int count = bin.size();
    pressAt(3150, -15);
    assertTrue(reached(t));
    assertEquals(count+1, bin.size());
    assertSame(t, bin.get(count));
  }

  @Test
  public void selectBin() throws InterruptedException {
    click(40+20*7, 40);
    assertEquals(7, app.selectedBoxIndex);
    // The Selected panel shows the bin's colour.
    frame();
    Habitat10.GameObj box = app.inventoryBlocks[7];
    assertEquals(app.color(box.H, box.S, box.B), app.get(app.width-60, 95));

    // A click below the HUD keeps the selection.
    clear(3000, -300);
    putPlayer(3000, -300);
    block(3000, -330);
    pressAt(3000, -330);
    app.mouseReleased();
    assertEquals(7, app.selectedBoxIndex);
    // A click in the HUD strip between two boxes clears it.
    click(50, 40);
    assertEquals(-1, app.selectedBoxIndex);
  }

  @Test
  public void placeFromSelectedBin() {
    clear(3000, -300);
    putPlayer(3000, -300);
    ArrayList bin = fillBin(2);
    Object last = bin.get(1);
    pressAt(3032, -335);
    assertSame(last, app.getTerrainAt(new PVector(3030, -330)));
    assertEquals(new PVector(3030, -330), ((Habitat10.Terrain)last).position);
    assertEquals(1, bin.size());

    // With the selected bin empty, a click places nothing.
    bin.clear();
    pressAt(3062, -335);
    assertNull(app.getTerrainAt(new PVector(3060, -330)));
  }

  @Test
  public void placeSnapsToNearestCell() {
    putPlayer(0, -1470);
    Habitat10.Terrain first = block(0, -1470);
    app.removeTerrainAt(new PVector(15, -1470));
    Object placed = fillBin(1).get(0);
    pressAt(10, -1470);
    assertSame(first, app.getTerrainAt(new PVector(0, -1470)));
    assertSame(placed, app.getTerrainAt(new PVector(15, -1470)));
  }

  @Test
  public void treeOfTenShinesAndLocks() throws InterruptedException {
    Habitat10.Terrain[] row = placeRow(10);
    assertEquals(10, app.countNodesInTreeOf(row[9]));
    assertTrue(app.circleRoots.contains(row[0]));
    frame();
    for (Habitat10.Terrain t : row) {
      assertTrue(t.locked);
    }
    // A locked block, grabbed and reached, stays in place.
    pressAt(3030, -15);
    assertFalse(reached(row[0]));
  }

  @Test
  public void collectingFromTreeKeepsChildrenInTree() {
    Habitat10.Terrain[] row = placeRow(4);
    pressAt(3045, -15);
    assertTrue(reached(row[1]));
    assertSame(row[0], app.getRootOf(row[3]));
    assertEquals(3, app.countNodesInTreeOf(row[3]));
  }
}
