/*
 * Runs a Processing sketch in which a player square walks over noise-generated block terrain,
 * collects blocks into hue-sorted inventory slots and places them back on a grid. Blocks on the
 * map live in worldGrid, a fixed 1000 by 500 array of 15-pixel cells that spawning, lookup,
 * drawing, collision, pickup and placement all reach through an offset-and-divide mapping from
 * world coordinates. Each frame draw calls update first, then renders the cells within 450 by 350
 * pixels of the player, the player, the shine on large trees of placed blocks, and the
 * screen-space HUD. The mouse handlers set the shared grabbed block and selectedBoxIndex, and the
 * player's collision pass consumes grabbed when the player comes near it. Placed blocks are linked
 * into parent/child trees; a tree of more than 9 blocks is listed in circleRoots, shines and
 * becomes locked against pickup.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class Habitat10 extends PApplet {

  public void setup() {

    frameRate(60);
    smooth();
    rectMode(CENTER);
    size(800, 600);
    // The player must exist before inventoryBlocks is sized from its 36 inventory slots and before
    // setupInventoryCollision fills them.
    player = new Player();
    inventoryBlocks = new GameObj[player.inventory.length];
    setupInventoryCollision();
    // From here on, colours take hue, saturation and brightness in 0..1; the colours
    // setupInventoryCollision stored are read under this mode when they are drawn.
    colorMode(HSB, 1.0f);

    minim = new Minim(this);
    // Picks one of the two tracks with equal odds and keeps it repeating.
    if (random(0, 1) < 0.5f) {
      audioplayer = minim.loadFile("Tigoolio_-_Oblivion.mp3");
    } else {
      audioplayer = minim.loadFile("Tigoolio_-_Night_lounge.mp3");
    }
    audioplayer.play();
    audioplayer.loop();


    // spawn terrain
    for (int x = -500; x < 500; x++) {
      // Columns x = -500..499 each get a stack whose height is Perlin noise scaled to at most
      // about 100 blocks, built upward as negative y because screen y grows downward; terrainCount
      // gives each block its own id.
      int h = (int)(noise(x*0.01f)*100f);
      for (int y = 0; y < h; y++) {
        Terrain t = new Terrain(terrainCount, new PVector(x*terrainSize, -y*terrainSize));
        insertIntoWorldGrid(t);
        terrainCount++;
      }
    }
  }

  /**
   * Updates the same window around the player that draw renders, then moves the player.
   */
  public void update() {
    int rangeX = 450;
    int rangeY = 350;
    int spacing = terrainSize;
    for (int i = (int)(player.position.x-rangeX); i < (int)(player.position.x+rangeX); i+=spacing) {
      for (int j = (int)(player.position.y-rangeY); j < (int)(player.position.y+rangeY); j+=spacing) {
        Terrain t = getTerrainAt(new PVector(i, j));
        if (t!=null) {
          t.update();
        }
      }
    }
    player.update();
  }

  public void draw() {
    // Runs before rendering, so each frame's movement and collision are settled before anything is
    // drawn.
    update();
    stroke(0, 0, 0.1f);
    background(0.3f, 0.1f, 0.1f);
    pushMatrix();
    {
      // Moves the origin to the screen centre and then by minus the player position, which keeps
      // the player centred; translateToWorld undoes this pair.
      translate(width/2, height/2);
      translate(-player.position.x, -player.position.y);
      int rangeX = 450;
      int rangeY = 350;
      int spacing = terrainSize;
      for (int i = (int)(player.position.x-rangeX); i < (int)(player.position.x+rangeX); i+=spacing) {
        for (int j = (int)(player.position.y-rangeY); j < (int)(player.position.y+rangeY); j+=spacing) {
          // Uses the int overload of getTerrainAt, while update uses the PVector one.
          Terrain t = getTerrainAt(i, j);
          if (t!=null) {
            t.draw();
          }
        }
      }

      player.draw();

      // drawShineOnChildren also sets locked on each block of the tree, so a tree of 10 or more
      // blocks cannot be picked up.
      for (int i = 0; i < circleRoots.size(); i++) {
        int numInTree = circleRoots.get(i).countChildren()+1;
        if (numInTree > 9) {
          circleRoots.get(i).drawShineOnChildren();
        }
      }

      if (grabbed!=null) {
        // A grabbed block that is locked gets a translucent red marker and is not picked up.
        if (grabbed.locked) {
          fill(0, 1, 0.8f, 0.5f);
          ellipse(grabbed.position.x, grabbed.position.y, 15, 15);
        }
      }
    }
    popMatrix();


    // Drawn after popMatrix, so these lines use screen pixels; the numbers match the player's hard
    // bounds of plus or minus 6200 and -1500.
    fill(0, 0, 1);
    stroke(0, 0, 1);
    line(-6200, 1000, -6200, -1000);
    line(6200, 1000, 6200, -1000);
    line(-6200, -1500, 6200, -1000);
    line(-6200, 0, 6200, 0);

    stroke(0, 0, 0.1f);
    displayInventoryHUD();
  }

  public PVector translateToWorld(float x, float y) {
    // Screen (400, 300) with the player at (0, -100) maps to world (0, -100).
    float rx = x-width/2+player.position.x;
    float ry = y-height/2+player.position.y;
    return new PVector(rx, ry);
  }

  boolean placingBlocks = false;

  public void mousePressed() {
    // The top 80 pixels belong to the HUD; a click below them grabs the block under the cursor and
    // thickens its outline, or on an empty cell tries to place the selected block.
    if (mouseY > 80) {
      grabbed = getTerrainAt(translateToWorld(mouseX, mouseY));
      if (grabbed != null) {
        grabbed.stweight = 1.0f;
      } else {
        placeBlock();
      }
    }
    // Below the HUD this returns the current selection unchanged, so only HUD clicks change it,
    // and a HUD click that misses every box clears it to -1.
    selectedBoxIndex = checkInventoryCollision();
  }

  public void mouseDragged() {
    // grabbed follows the cursor and becomes null over an empty cell; the player collects it only
    // if it is still grabbed when the collision scan reaches it.
    grabbed = getTerrainAt(translateToWorld(mouseX, mouseY));
    if (grabbed != null) {
      grabbed.stweight = 1.0f;
    }
  }

  public void mouseReleased() {
    if (grabbed != null) {
      grabbed.stweight = 0.5f;
      grabbed = null;
    }
  }

  public void keyPressed() {
    if (key == 'w' || key == ' ') {
      upKey = true;
      // jump acts only while touchingGround, so pressing again mid-air adds nothing.
      player.jump();
    }
    if (key == 'a') {
      leftKey = true;
    }
    if (key == 's') {
      downKey = true;
    }
    if (key == 'd') {
      rightKey = true;
    }

    // Arrow keys arrive as CODED with keyCode set and mirror the letter keys.
    if (key == CODED) {
      if (keyCode == UP) {
        upKey = true;
        player.jump();
      }
      if (keyCode == LEFT) {
        leftKey = true;
      }
      if (keyCode == DOWN) {
        downKey = true;
      }
      if (keyCode == RIGHT) {
        rightKey = true;
      }
    }
  }

  public void keyReleased() {
    if (key == 'w' || key == ' ') {
      upKey = false;
    }
    if (key == 'a') {
      leftKey = false;
    }
    if (key == 's') {
      downKey = false;
    }
    if (key == 'd') {
      rightKey = false;
    }

    if (key == CODED) {
      if (keyCode == UP) {
        upKey = false;
      }
      if (keyCode == LEFT) {
        leftKey = false;
      }
      if (keyCode == DOWN) {
        downKey = false;
      }
      if (keyCode == RIGHT) {
        rightKey = false;
      }
    }
  }

  /**
   * Set by the mouse handlers and cleared by mouseReleased or when the player picks the block up.
   */
  Terrain grabbed = null;
  int terrainCount = 0;
  int worldWidth = 1000;
  int worldHeight = 500;
  int terrainSize = 15;
  /**
   * Cell (i, j) holds the block centred near world (15*(i-499), 15*(j-249)), so the grid spans
   * about plus or minus 7500 in x and 3750 in y; empty cells are null.
   */
  Terrain[][] worldGrid = new Terrain[worldWidth][worldHeight];

  /**
   * putUpdateChildren adds each root here once, when its tree exceeds 9 blocks.
   */
  ArrayList<Terrain> circleRoots = new ArrayList<Terrain>();

  Boolean upKey = false;
  Boolean leftKey = false;
  Boolean downKey = false;
  Boolean rightKey = false;
  GameObj[] inventoryBlocks;
  Player player;

  /**
   * Rectangle centred on position, because setup set rectMode(CENTER), filled with its HSB values;
   * update does nothing here.
   */
  class GameObj {

    PVector position;
    PVector dimensions;
    PVector velocity;
    PVector acceleration;
    PVector colorVals;
    float H;
    float S;
    float B;
    boolean dontdraw;

    GameObj(PVector p, PVector d) {
      position = p;
      dimensions = d;
      velocity = new PVector();
      acceleration = new PVector();
      dontdraw = false;
      this.H = 0.5f;
      this.S = 0.5f;
      this.B = 0.5f;
    }

    public void update() {
    }


    public void setColor(float h, float s, float b) {
      this.H = h;
      this.S = s;
      this.B = b;
    }

    public void draw() {
      strokeWeight(0.5f);
      fill(H, S, B);
      rect(position.x, position.y, dimensions.x, dimensions.y);
    }
  }

  class Player extends GameObj {

    boolean touchingGround = true;
    PVector lastFrame;
    /**
     * Raw ArrayList array because Java cannot create arrays of a generic type; placeBlock
     * therefore casts what it takes out.
     */
    ArrayList[] inventory;

    Player() {
      super(new PVector(0, -100), new PVector(30, 30));
      inventory = new ArrayList[36];
      for (int i = 0; i < inventory.length; i++) {
        inventory[i] = new ArrayList<Terrain>();
      }
      acceleration.x=0.0f;
      // Gravity of 0.3 per frame; a 9.0 jump rises for about 30 frames and about 130 px before
      // falling.
      acceleration.y=0.3f;
      S = 0.8f;
      H = 0.73f;
    }

    public void update() {
      // Position before this frame's move; the collision pass uses it to tell which axis an
      // overlap came from.
      lastFrame = new PVector(position.x, position.y);

      // Steering is ten times stronger on the ground than in the air.
      if (touchingGround) {
        if (rightKey) {
          velocity.x+=0.6f;
        }
        if (leftKey) {
          velocity.x+=-0.6f;
        }
      } else {
        if (rightKey) {
          velocity.x+=0.06f;
        }
        if (leftKey) {
          velocity.x+=-0.06f;
        }
      }

      velocity.x+=acceleration.x;
      velocity.y+=acceleration.y;

      if (touchingGround) {
        // Holding a direction on the ground levels off where v = (v + 0.6) / 1.1, that is 6 px per
        // frame.
        velocity.x/=1.1f;
      }

      position.x+=velocity.x;
      position.y+=velocity.y;

      // Block collisions are resolved after moving; the floor and bounds checks then override what
      // they left.
      checkTerrainCollision();

      // floor
      if (position.y+dimensions.y/2 >= 0) {
        // Puts the bottom edge exactly on y = 0, a centre of -15 for the 30 px square, and stops
        // the fall.
        position.y = -dimensions.y/2;
        setRest();
      }

      // hard bounds
      if (position.x < -6200) {
        // Clamps position only; velocity is kept.
        position.x = -6200;
      }
      if (position.x> 6200) {
        position.x = 6200;
      }
      if (position.y < -1500) {
        position.y = -1500;
      }
    }

    public void jump() {
      if (touchingGround) {
        velocity.y-=9.0f;
        touchingGround = false;
      }
    }

    public void setRest() {
      touchingGround = true;
      velocity.y = 0;
    }

    public void addToInventory(Terrain t) {
      // get color hue from terrain object H
      int colorIndex = (int)(t.H*inventory.length);
      inventory[colorIndex].add(t);
    }

    ArrayList<Terrain> terrainToCheck = new ArrayList<Terrain>();

    // check collisions with terrain
    public void checkTerrainCollision() {
      // Set true on the first overlap and never reset, so after the loop the player's brightness
      // is 0.9 if any scanned block overlapped, 0.7 if none did, and unchanged if every sampled
      // cell was empty.
      boolean colliding = false;
      terrainToCheck = new ArrayList<Terrain>();
      // Samples a 6 by 6 patch of points 15 px apart, from 30 px ahead of the centre to 45 px
      // behind it on each axis, keeping nulls for empty cells.
      for (float i = position.x+(terrainSize*2); i >= position.x-(terrainSize*3); i=i-terrainSize) {
        for (float j = position.y+(terrainSize*2); j >= position.y-(terrainSize*3); j=j-terrainSize) {
          terrainToCheck.add(getTerrainAt(new PVector(i, j)));
        }
      }
      for (Terrain t : terrainToCheck) {
        if (t!=null) {

          // Pickup needs only that the unlocked grabbed block is inside the sampled patch, not
          // that it overlaps the player.
          if (grabbed!=null && grabbed.id == t.id && !grabbed.locked) {
            // picking up terrain
            this.addToInventory(grabbed);
            // Later iterations see grabbed as null and treat the remaining cells as plain terrain.
            removeTerrainAt(new PVector(grabbed.position.x, grabbed.position.y));
            grabUpdateChildren(grabbed);
            grabbed = null;
          } else {

            float dy = abs(this.position.y-t.position.y);
            float dx = abs(this.position.x-t.position.x);

            // Terrain brightness is set to 0.4 only by generateColor at construction, so blocks
            // the scan has reached stay lit.
            t.B = 1.0f;

            // For the 30 px player and a 15 px block, the centres must be closer than 22.5 px on
            // both axes.
            if (dy<((this.dimensions.y/2)+(t.dimensions.y/2))) {
              if (dx<((this.dimensions.x/2)+(t.dimensions.x/2))) {
                colliding = true;
                // colliding

                // check if colliding more vertically or horizontally
                float dyc = abs(this.lastFrame.y-t.position.y)-((this.dimensions.y/2)+(t.dimensions.y/2));
                // dyc and dxc are last frame's gaps on each axis, negative where the boxes already
                // overlapped.
                float dxc = abs(this.lastFrame.x-t.position.x)-((this.dimensions.x/2)+(t.dimensions.x/2));
                // Resolves along the axis that was further apart: 25 px above and 5 px aside last
                // frame gives dyc = 2.5 and dxc = -17.5, so vertical.
                if (dyc>=dxc) {
                  // more vertically
                  if (this.position.y-(this.dimensions.y/2) > t.position.y-(t.dimensions.y/2)) {
                    // coming up
                    this.position.y = t.position.y + ((this.dimensions.y/2)+(t.dimensions.y/2));
                    this.velocity.y=0;
                  } else {
                    // coming down
                    this.position.y = t.position.y - ((this.dimensions.y/2)+(t.dimensions.y/2));
                    // Standing on a block counts as ground, so jumping and full steering work
                    // there.
                    this.setRest();
                  }
                } else {
                  // horizontal
                  if (dyc!=0) {
                    // Skipped when last frame's vertical gap was exactly 0, the player's edge
                    // flush with the block's; equal x centres move nothing.
                    if (position.x < t.position.x) {
                      this.position.x = t.position.x - ((this.dimensions.x/2)+(t.dimensions.x/2));
                      this.velocity.x=0;
                    } else if (position.x > t.position.x) {
                      this.position.x = t.position.x + ((this.dimensions.x/2)+(t.dimensions.x/2));
                      this.velocity.x=0;
                    }
                  }
                }
              }
            }
          }

          if (colliding) {
            this.B = 0.9f;
          } else {
            this.B = 0.7f;
          }
        }
      }
    }
  };

  /**
   * put marks a block placed by the player and so part of a tree linked through parent and
   * children; locked is set while it belongs to a shining tree and stops pickup.
   */
  class Terrain extends GameObj {

    boolean atRest = false;
    int id;
    /**
     * 1.0 while grabbed, 0.5 otherwise.
     */
    float stweight = 0.5f;
    boolean put = false;
    boolean locked = false;
    Terrain parent;
    ArrayList<Terrain> children;

    Terrain(int id) {
      super(new PVector(0, 0), new PVector(terrainSize, terrainSize));
      this.id = id;
      generateColor();
      parent = null;
      children = new ArrayList<Terrain>();
    }

    Terrain(int id, PVector pos) {
      super(pos, new PVector(terrainSize, terrainSize));
      this.id = id;
      generateColor();
      parent = null;
      children = new ArrayList<Terrain>();
    }

    public void generateColor() {
      // Hue comes from 2D noise of the position at construction, so neighbours get similar hues,
      // and a block keeps that hue, and its inventory slot, wherever it is later placed.
      H =  noise(0.005f*position.x, 0.005f*position.y);
      S = 0.8f;
      B = 0.4f;
    }

    public void update() {
      super.update();
    }

    public void draw() {
      strokeWeight(stweight);
      fill(H, S, B);
      rect(position.x, position.y, dimensions.x, dimensions.y);
    }

    public void drawShineOnChildren() {
      // Sets locked on this block and every descendant each frame the tree is drawn.
      locked = true;
      drawShine();
      for (int i = 0; i < children.size(); i++) {
        children.get(i).drawShineOnChildren();
      }
    }

    public void drawShine() {
      strokeWeight(0);
      // Saturation lowered by 0.5; the two circles are 21 and 18 px wide.
      fill(H, S-0.5f, B, 0.3f);

      ellipse(position.x, position.y, terrainSize+6, terrainSize+6);
      ellipse(position.x, position.y, terrainSize+3, terrainSize+3);
    }

    public void setRest() {
      atRest = true;
      velocity.y = 0;
    }

    /**
     * Counts descendants, not the block itself: a root with two children, one of which has a
     * child, returns 3.
     */
    public int countChildren() {
      int count = children.size();
      for (int i = 0; i < children.size(); i++) {
        count += children.get(i).countChildren();
      }
      return count;
    }
  };




  /**
   * -1 means no slot selected; otherwise an index into inventory and inventoryBlocks.
   */
  int selectedBoxIndex = -1;

  public void setupInventoryCollision() {
    for (int i = 0; i < player.inventory.length; i++) {
      // Boxes sit 20 px apart along y = 40, slot 0 at x = 40 and slot 35 at x = 740, each with hue
      // i/36.
      inventoryBlocks[i] = new GameObj(new PVector(40+i*20, 40), new PVector(10, 10));
      inventoryBlocks[i].setColor((float)i/player.inventory.length, 0.6f, 1.0f);
    }
  }

  public int checkInventoryCollision() {
    if (mouseY < 80) {
      for (int i = 0; i < inventoryBlocks.length; i++) {
        // Boxes are centred, so a hit means within 5 px of the centre on both axes: mouse (61, 42)
        // hits slot 1 at (60, 40).
        if (abs(mouseX - inventoryBlocks[i].position.x) < inventoryBlocks[i].dimensions.x/2) {
          if (abs(mouseY - inventoryBlocks[i].position.y) < inventoryBlocks[i].dimensions.y/2) {
            println("Collided with inventory box id " + i);
            return i;
          }
        }
      }
      return -1;
    } else {
      return selectedBoxIndex;
    }
  }

  public void displayInventoryHUD() {
    fill(0.3f, 0.01f, 0.01f, 0.5f);
    // Backdrop spanning x 20..760 and y 20..60 behind all 36 boxes.
    rect(390, 40, 740, 40);
    fill(0, 0, 1);
    text("Inventory", 30, 20);
    for (int i = 0; i < player.inventory.length; i++) {
      inventoryBlocks[i].draw();
      fill(0, 0, 1);
      text(player.inventory[i].size(), 35+i*20, 52);
    }

    // display color for selected inventory index
    displaySelectedColor();
  }

  public void displaySelectedColor() {
    fill(0.3f, 0.01f, 0.01f, 0.5f);
    // Top-right panel; the swatch copies the selected box's colour and shows how many blocks that
    // slot holds.
    rect(width-60, 100, 40, 40);
    fill(0, 0, 1);
    text("Selected", width-86, 80);
    if (selectedBoxIndex >=0) {
      fill(inventoryBlocks[selectedBoxIndex].H, inventoryBlocks[selectedBoxIndex].S, inventoryBlocks[selectedBoxIndex].B);
      rect(width-60, 95, 20, 20);

      fill(0, 0, 1);
      text(player.inventory[selectedBoxIndex].size(), width-66, 118);
    } else {
      text("None", width-76, 105);
    }
  }

  // world grid methods
  public void insertIntoWorldGrid(Terrain t) {
    // Uses the block's left and top edges: a block centred at x = 30 gives 22.5 / 15 + 500 =
    // 501.5, cast to 501. Out-of-range blocks are only logged, not stored.
    int worldX = (int)((t.position.x-t.dimensions.x/2)/terrainSize+worldWidth/2);
    int worldY = (int)((t.position.y-t.dimensions.y/2)/terrainSize+worldHeight/2);

    if (worldX < worldWidth && worldY < worldHeight && worldX >= 0 && worldY >= 0) {
      worldGrid[worldX][worldY] = t;
    } else {
      println("***** ERROR: INSERT TERRAIN out of bounds");
    }
  }

  public Terrain getTerrainAt(PVector pos) {
    // terrainSize/2 is the integer 7, so x = 30 gives 23 / 15 + 500 = 501.53, cast to 501, the
    // cell insertIntoWorldGrid chose.
    int worldX = (int)((pos.x-terrainSize/2)/terrainSize+worldWidth/2);
    int worldY = (int)((pos.y-terrainSize/2)/terrainSize+worldHeight/2);

    if (worldX < worldWidth && worldY < worldHeight && worldX >= 0 && worldY >= 0) {
      if (worldGrid[worldX][worldY] == null) {
        return null;
      } else {
        return worldGrid[worldX][worldY];
      }
    } else {
      println("***** ERROR: GET TERRAIN out of bounds");
      return null;
    }
  }

  public Terrain getTerrainAt(int x, int y) {
    // All-int arithmetic truncates toward zero before the offset, so x = 0 gives -7 / 15 = 0, then
    // 500, where the PVector overload gives 499.
    int worldX = (x-terrainSize/2)/terrainSize+worldWidth/2;
    int worldY = (y-terrainSize/2)/terrainSize+worldHeight/2;

    if (worldX < worldWidth && worldY < worldHeight && worldX >= 0 && worldY >= 0) {
      if (worldGrid[worldX][worldY] == null) {
        return null;
      } else {
        return worldGrid[worldX][worldY];
      }
    } else {
      println("***** ERROR: GET TERRAIN out of bounds");
      return null;
    }
  }

  public void removeTerrainAt(PVector pos) {
    // Clears whatever block occupies the cell without checking which one it is.
    int worldX = (int)((pos.x-terrainSize/2)/terrainSize+worldWidth/2);
    int worldY = (int)((pos.y-terrainSize/2)/terrainSize+worldHeight/2);

    if (worldX < worldWidth && worldY < worldHeight && worldX >= 0 && worldY >= 0) {
      worldGrid[worldX][worldY] = null;
    } else {
      println("***** ERROR: GET TERRAIN out of bounds");
    }
  }

  public void printWorldIndex(PVector pos) {
    int worldX = (int)((pos.x-terrainSize/2)/terrainSize+worldWidth/2);
    int worldY = (int)((pos.y-terrainSize/2)/terrainSize+worldHeight/2);
    println("World Index: " + worldX + ", " + worldY + " for value: " + pos);
  }

  public void printWorldIndex(int x, int y) {
    int worldX = (x-terrainSize/2)/terrainSize+worldWidth/2;
    int worldY = (y-terrainSize/2)/terrainSize+worldHeight/2;
    println("World Index: " + worldX + ", " + worldY + " for value: " + x + ", " + y);
  }

  public int squareToGrid(float val) {
    // Returns a block centre, a multiple of terrainSize, near val, so a placed block lands in a
    // cell as generated blocks do.
    int resp = terrainSize;
    if (val < 0) {
      // Snaps to a multiple of 15, so placed blocks line up with generated ones. For example, 37
      // becomes 30, 10 becomes 15 and -20 becomes -15.
      resp *= (int)((val-terrainSize/2)/terrainSize);
    } else {
      resp *= (int)((val+terrainSize/2)/terrainSize);
    }
    return resp;
  }

  public void placeBlock() {
    if (selectedBoxIndex >= 0) {
      if (player.inventory[selectedBoxIndex].size() > 0) {
        // Takes the most recently collected block of the selected slot; it leaves the slot only
        // once it has been placed.
        Terrain put  = (Terrain)player.inventory[selectedBoxIndex].get(player.inventory[selectedBoxIndex].size()-1);
        put.position = translateToWorld(mouseX, mouseY);
        put.position.x = squareToGrid(put.position.x);
        put.position.y = squareToGrid(put.position.y);
        // A click on the edge of a block can snap into that block's own cell, which stays as it is.
        if (getTerrainAt(put.position) != null) {
          return;
        }
        // Stored before linking, so putUpdateChildren's scan meets the block itself and skips it
        // by id.
        insertIntoWorldGrid(put);

        putUpdateChildren(put);
        player.inventory[selectedBoxIndex].remove(player.inventory[selectedBoxIndex].size()-1);
      }
    }
  }

  /**
   * Every placed block starts with no parent and no children, then takes as parent the first other
   * placed block found.
   */
  public void putUpdateChildren(Terrain t) {
    t.parent = null;
    t.children = new ArrayList<Terrain>();
    t.put = true;
    Terrain found = null;
    // Scans 3 by 3 cells from 30 px left and above up to the block's own cell, left column and top
    // row first; found stops changing after the first match.
    for (int i = (int)t.position.x-(terrainSize*2); i <= t.position.x; i+= terrainSize) {
      for (int j = (int)t.position.y-(terrainSize*2); j <= t.position.y; j+= terrainSize) {
        if (found == null) {
          found = getTerrainAt(i, j);
          if (found!=null) {
            if (found.id == t.id) {
              found = null;
            }
          }
          if (found!=null) {
            if (!found.put) {
              found = null;
            }
          }
        }
      }
    }
    if (found!=null) {
      t.parent = found;
      found.children.add(t);
    } else {
      t.parent = null;
      t.children = new ArrayList<Terrain>();
    }

    // A tree of exactly 9 blocks is not recorded.
    if (countNodesInTreeOf(t) > 9 && !circleRoots.contains(getRootOf(t))) {
      circleRoots.add(getRootOf(t));
    }
  }

  /**
   * Keeps the rest of the tree connected: children of a block with a parent move up to it; a
   * root's first child becomes the new root and adopts the others, so root R over A, B, C leaves A
   * over B and C.
   */
  public void grabUpdateChildren(Terrain t) {
    if (t.parent!=null) {
      for (int i = 0; i < t.children.size(); i++) {
        t.children.get(i).parent = t.parent;
        t.parent.children.add(t.children.get(i));
      }
      t.parent.children.remove(t);
    } else {
      if (t.children.size() > 0) {
        Terrain newParent = t.children.get(0);
        newParent.parent = null;
        for (int i = 1; i < t.children.size(); i++) {
          Terrain tmp = t.children.get(i);
          tmp.parent = newParent;
          newParent.children.add(tmp);
        }
      }
    }

    // Cleared put means the block no longer counts as a placed neighbour.
    t.put = false;
    t.parent = null;
    t.children = new ArrayList<Terrain>();
  }

  public Terrain getRootOf(Terrain t) {
    Terrain rt = t;
    Terrain p = t.parent;
    while (p != null) {
      rt = p;
      p = p.parent;
    }
    return rt;
  }

  public int countNodesInTreeOf(Terrain t) {
    Terrain rt = t;
    Terrain p = t.parent;
    while (p != null) {
      rt = p;
      p = p.parent;
    }
    // Size of the whole tree including its root.
    return 1 + rt.countChildren();
  }

  // music
  Minim minim;
  /**
   * The track chosen in setup.
   */
  AudioPlayer audioplayer;

  static public void main(String args[]) {
    // Launches the sketch by class name, followed by any command-line arguments.
    String[] appletArgs = new String[] { "Habitat10" };
    if (args != null) {
      PApplet.main(concat(appletArgs, args));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
