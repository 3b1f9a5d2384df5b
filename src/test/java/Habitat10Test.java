import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.core.PVector;

// One sketch runs for all tests, started as main starts it. The start test runs first, while the
// world is as setup() left it; the others set up the blocks and the player that they need.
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

  @Test
  public void job1Start() throws InterruptedException {
    assertEquals(800, app.width);
    assertEquals(600, app.height);
    assertNotNull(app.getTerrainAt(new PVector(0, 0)));
    assertEquals(36, app.player.inventory.length);
    for (ArrayList bin : app.player.inventory) {
      assertTrue(bin.isEmpty());
    }
    assertEquals(-1, app.selectedBoxIndex);
    assertTrue(app.audioplayer.getMetaData().fileName().matches("Tigoolio_-_(Oblivion|Night_lounge)\\.mp3"));
    assertTrue(app.audioplayer.isLooping());
    int position = app.audioplayer.position();
    Thread.sleep(100);
    assertTrue(position != app.audioplayer.position());
  }
}
