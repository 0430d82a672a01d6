/*
 * Runs one level of a top-down, tile-based stealth game. It loads the level's tile map, guard
 * paths and spawn script. Each update then moves the hero from key input, steps path-following
 * objects, lasers and bullets, resolves contacts and eases a camera toward the hero. Objects are
 * rows of the objs table, linked through column 4 into active, pending and free lists, and
 * sortPending moves them between active and pending as the hero changes cell. Rendering paints a
 * wrapping 256 px back buffer of tiles, extruded wall strips, doors, objects, building roofs and
 * the HUD, in that order. resetState seeds a run, startLevel builds each level, and update and
 * render advance and draw it.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LevelScene
{
  /**
   * Allocates the fixed-size tables: a 40 by 40 cell grid, 100 object rows of 19 ints, 16 door
   * rows of 9, and a 256 by 256 back buffer cleared to black that updateScrollCells later fills as
   * a wrapping tile cache. nextLevel -1 means the next startLevel rebuilds no wall images.
   */
  LevelScene(OlsenBanden olsenbanden)
  {
    rng = new Random();
    randomBytes = new byte[256];
    tileMap = new byte[40][40];
    tileObjIdx = new byte[40][40];
    tileSpriteIdx = new byte[40][40];
    blocked = new boolean[40][40];
    wallRects = new int[100][4];
    switches = new int[16][9];
    objs = new int[100][19];
    game = olsenbanden;
    dummyImage = null;
    vertWallSegs = new int[100][4];
    horizWallSegs = new int[100][4];
    wallH = new Image[28];
    wallV = new Image[28];
    nextLevel = -1;
    backBuffer = Image.createImage(256, 256);
    backGraphics = backBuffer.getGraphics();
    backGraphics.setColor(0);
    backGraphics.fillRect(0, 0, 256, 256);
    tileSetId = 0;
  }

  /**
   * Resets what lasts across the levels of one run: stage 0, zero total time, an empty item mask.
   * It then refills the 256 random bytes that parseScript, pickFrame and render read in turn
   * through byteCursor, which wraps with & 0xff.
   */
  final void resetState()
  {
    stage = 0;
    totalMillis = 0L;
    scrollState = 0;
    phase = 3;
    actionMask = 0;
    ammo = 0;
    selectedItem = 0;
    for(int i = 0; i < 256; i++)
      randomBytes[i] = (byte)rng.nextInt();

    byteCursor = 0;
  }

  /**
   * Builds the level for the current stage. The free list is linked before loadLevelData runs,
   * because the spawn script takes rows from it; the first spawned object gets row 0, which
   * becomes heroIdx. blocked is derived from tile values and then rewritten by buildWallRects, and
   * the camera is placed ahead of the hero before sweepCameraX fills the back buffer.
   */
  final void startLevel()
  {
    bodyFrameBase = spriteCleoHead;
    if(stage == 1)
      cutsceneActive = false;
    else
      cutsceneActive = true;
    showRoom = stage != 1;
    aimEnabled = true;
    cheerElf = stage == 4;
    levelMillis = 0L;
    startMillis = System.currentTimeMillis();
    pauseMillis = 0L;
    spawnTimer = 0;
    activeHead = -1;
    pendingHead = -1;
    freeHead = 0;
    // Links rows 0 to 49 as the free list 0, 1, ..., 49, then -1; rows 50 to 99 of objs are never
    // put on it here.
    for(int i = 0; i < 50; i++)
      objs[i][4] = i + 1;

    objs[49][4] = -1;
    currentObjIdx = -1;
    tileY = -1;
    tileX = -1;
    firstPlayerObj = -1;
    secondPlayerObj = -1;
    touchedFlag = false;
    lastTargetIdx = -1;
    blockMove = false;
    wasSpawned = false;
    pendingObjIdx = -1;
    for(int i = 0; i < 40; i++)
      for(int j = 0; j < 40; j++)
        tileSpriteIdx[i][j] = -1;

    loadLevelData();
    computeSpeed();
    selectTileSet();

    // First pass of blocked, where any tile value above 9 blocks; buildWallRects rewrites every
    // cell of it below.
    for(int j = 0; j < 40; j++)
      for(int j1 = 0; j1 < 40; j1++)
      {
        byte byte1 = tileMap[j][j1];
        blocked[j][j1] = byte1 > 9;
      }

    buildWallRects();
    grenadeIdx = -1;
    showingMessage = false;
    messageStep = 0;

    for(int i = 0; i < 20; i++)
    {
      pathY[i] = -1;
      pathX[i] = -1;
    }

    trailCount = -2;
    heroIdx = 0;
    // The camera leads the hero by about 3/16 of its direction vector. Example: facing right,
    // dirIdx is 256, so the lead is 32 + 16 = 48 px, and subtracting 88 and 72, half the 176 by
    // 144 play area, centres that point.
    int dirIdx = dirDx[objs[heroIdx][7]];
    int dirIdy = dirDx[objs[heroIdx][7] + 2];
    camX = (objs[heroIdx][5] >> 8) + (dirIdx >> 3) + (dirIdx >> 4) - 88;
    camY = (objs[heroIdx][6] >> 8) - (dirIdy >> 3) - (dirIdy >> 4) - 72;
    // In stage 2 a type 2, kind 1 object in mode 10 is spawned at cell (5, 3) and becomes the
    // hero, and the script's hero becomes the partner that the swap keys switch back to.
    if(stage == 2)
    {
      cutsceneActive = true;
      int newHero = spawnObject(2, 5, 3, true);
      partnerIdx = heroIdx;
      heroIdx = newHero;
      objs[newHero][1] = 1;
      objs[newHero][2] = 10;
    }
    // scrollTowardHero clamps the camera to the map, then sweepCameraX paints the buffer columns
    // around it.
    scrollTowardHero();
    sweepCameraX();
    if(nextLevel != -1)
    {
      buildWallImages(nextLevel + 1);
      nextLevel = -1;
    }
    count = 0;
    cooldown = 0;
    lastCellKey = -1;
    hintTimer = 30;
    spinSteps = 0;
    needsRedraw = true;
    needsFullRedraw = true;
    timerResetFlag = true;
    alertTimer = 0;
    alertKind = 0;
    levelTag = 31 + stage;
    game.canvas.reset();
  }

  /**
   * saveValues[1] sets both the laser sweep step and the ammo refill: 0 gives speedScale 1 and
   * startAmmo 5, 2 gives 3 and 3.
   */
  private void computeSpeed()
  {
    speedScale = game.saveValues[1] + 1;
    startAmmo = 5 - game.saveValues[1];
  }

  /**
   * Fills the back buffer around the camera column by column. camX starts 256 px to one side and
   * moves toward its real value in 32 px steps, and each updateScrollCells call paints the columns
   * it crosses. Positions past 640, half the 1280 px map, start 256 px to the left, others 256 px
   * to the right, so the start lies inside the map either way; camX is restored at the end.
   */
  private void sweepCameraX()
  {
    int saveCamX = camX;
    int startX = camX;

    if(startX > 640)//sweep from left
    {
      for(int x = startX - 256; x < startX; x += 32)
      {
        camX = x;
        updateScrollCells();
      }
    }
    else //sweep from right
    {
      for(int x = startX + 256; x > startX; x -= 32)
      {
        camX = x;
        updateScrollCells();
      }
    }
    camX = saveCamX;
  }

  /**
   * Places an object on path x at pair offset y: waypoints[x] holds x, y pixel pairs, so offsets
   * are even. Example: y 4 reads the third point, waypoints[x][4] and [5]. Objects of kind 1 keep
   * their mode, others start patrolling in mode 5, and updateTarget aims them at the following
   * pair.
   */
  private void placeObject(int idx, int x, int y)
  {
    if(objs[idx][1] != 1)
    {
      objs[idx][2] = 5;
    }
    objs[idx][5] = waypoints[x][y] << 8;
    objs[idx][6] = waypoints[x][y + 1] << 8;
    objs[idx][18] = x;
    objs[idx][3] = y;
    updateTarget(idx);
  }

  /**
   * Covers the building cells, value 0, with rectangles found greedily. From each unclaimed 0 it
   * takes the run to the right, then extends down while every cell under the run is 0. Claimed
   * cells get 38 added so later scans pass over them. Example: zeros in rows 3 and 4, columns 5 to
   * 7, give a rectangle from (160, 96) to (256, 160) px.
   */
  private final void buildWallRects()
  {
    for(int i = 0; i < 40; i++)
    {
      for(int k = 0; k < 40; k++)
        tileObjIdx[i][k] = -1;
    }

    wallCount = 0;
    for(int j = 0; j < 40; j++)
    {
      for(int l = 0; l < 40; l++)
        if(tileMap[j][l] == 0)
        {
          int i1;
          for(i1 = l; i1 < 40 && tileMap[j][i1] == 0; i1++)
          {}
          i1--;
          int j1;
          for(j1 = j; j1 < 40; j1++)
          {
            boolean flag = true;
            for(int k1 = l; k1 <= i1; k1++)
              if(tileMap[j1][k1] != 0)
              {
                flag = false;
                break;
              }

            if(!flag)
              break;
          }

          j1--;
          wallRects[wallCount][0] = l * 32;
          wallRects[wallCount][1] = j * 32;
          wallRects[wallCount][2] = (i1 + 1) * 32;
          wallRects[wallCount][3] = (j1 + 1) * 32;
          wallCount++;
          for(int l1 = j; l1 <= j1; l1++)
            for(int j2 = l; j2 <= i1; j2++)
              tileMap[l1][j2] += 38;

          if(wallCount == 50)
            logMessage("ERROR - Too many buildings: " + wallCount);
        }
    }

    // blocked is rewritten for every cell: only cells holding 38 or more after the marking block,
    // and the 38 is taken back off them.
    for(int k = 0; k < 40; k++)
    {
      for(int i2 = 0; i2 < 40; i2++)
        if(tileMap[k][i2] >= 38)
        {
          blocked[k][i2] = true;
          tileMap[k][i2] -= 38;
        } else
        {
          blocked[k][i2] = false;
        }

    }

    // Segments run along building faces that touch a non-building cell. A run starts where the
    // cell to its left (horizontal faces) or above (vertical faces) lacks the same edge, and grows
    // 32 px per matching cell. Column 2 names the face, 0 for top or left and 1 for bottom or
    // right, and column 3 is the length in px.
    horizWallCount = 0;
    vertWallCount = 0;
    for(int l = 0; l < 40; l++)
    {
      for(int j3 = 0; j3 < 40; j3++)
      {
        if(isEdge(j3, l, j3, l - 1) && !isEdge(j3 - 1, l, j3 - 1, l - 1))
        {
          int k3 = 32;
          for(int i4 = j3 + 1; isEdge(i4, l, i4, l - 1); i4++)
            k3 += 32;
          horizWallSegs[horizWallCount][0] = j3 * 32;
          horizWallSegs[horizWallCount][1] = l * 32;
          horizWallSegs[horizWallCount][2] = 0;
          horizWallSegs[horizWallCount][3] = k3;
          horizWallCount++;
        }
        if(isEdge(j3, l, j3, l + 1) && !isEdge(j3 - 1, l, j3 - 1, l + 1))
        {
          int l3 = 32;
          for(int j4 = j3 + 1; isEdge(j4, l, j4, l + 1); j4++)
            l3 += 32;
          horizWallSegs[horizWallCount][0] = j3 * 32;
          horizWallSegs[horizWallCount][1] = (l + 1) * 32;
          horizWallSegs[horizWallCount][2] = 1;
          horizWallSegs[horizWallCount][3] = l3;
          horizWallCount++;
        }

        if(isEdge(j3, l, j3 - 1, l) && !isEdge(j3, l - 1, j3 - 1, l - 1))
        {
          int i3 = 32;
          for(int k4 = l + 1; isEdge(j3, k4, j3 - 1, k4); k4++)
            i3 += 32;
          vertWallSegs[vertWallCount][0] = j3 * 32;
          vertWallSegs[vertWallCount][1] = l * 32;
          vertWallSegs[vertWallCount][2] = 0;
          vertWallSegs[vertWallCount][3] = i3;
          vertWallCount++;
        }
        if(isEdge(j3, l, j3 + 1, l) && !isEdge(j3, l - 1, j3 + 1, l - 1))
        {
          int j3z = 32;
          for(int l4 = l + 1; isEdge(j3, l4, j3 + 1, l4); l4++)
            j3z += 32;
          vertWallSegs[vertWallCount][0] = (j3 + 1) * 32;
          vertWallSegs[vertWallCount][1] = l * 32;
          vertWallSegs[vertWallCount][2] = 1;
          vertWallSegs[vertWallCount][3] = j3z;
          vertWallCount++;
        }
      }

    }

    // Doors come from tile values 6, 7, 9 and 10, giving shapes 2, 3, 0 and 1. Each switches row
    // holds the draw origin (0, 1), state (2: 0 closed, 1 opening, 2 open, 3 closing), closed
    // amount 0 to 256 (3), shape (4), cell column and row (5, 6), open timer (7) and owner (8).
    // Values 6 and 9 span three cells and mark both neighbours in tileObjIdx, so the map must give
    // them a neighbour on each side.
    switchCount = 0;
    for(int l1 = 0; l1 < 40; l1++)
    {
      for(int k2 = 0; k2 < 40; k2++)
      {
        switch(tileMap[l1][k2])
        {
        case 6:
          tileObjIdx[l1][k2] = (byte)switchCount;
          tileObjIdx[l1][k2 - 1] = (byte)switchCount;
          tileObjIdx[l1][k2 + 1] = (byte)switchCount;
          switches[switchCount][0] = (k2 - 1) * 32;
          switches[switchCount][1] = l1 * 32 + 16;
          switches[switchCount][2] = 0;
          switches[switchCount][3] = 256;
          switches[switchCount][4] = 2;
          switches[switchCount][5] = k2;
          switches[switchCount][6] = l1;
          switches[switchCount][7] = 0;
          setTileBlocked(switchCount, true);
          switchCount++;
          break;

        case 7:
          tileObjIdx[l1][k2] = (byte)switchCount;
          switches[switchCount][0] = k2 * 32;
          switches[switchCount][1] = l1 * 32 + 16;
          switches[switchCount][2] = 0;
          switches[switchCount][3] = 256;
          switches[switchCount][4] = 3;
          switches[switchCount][5] = k2;
          switches[switchCount][6] = l1;
          switches[switchCount][7] = 0;
          setTileBlocked(switchCount, true);
          switchCount++;
          break;

        case 9:
          tileObjIdx[l1][k2] = (byte)switchCount;
          tileObjIdx[l1 - 1][k2] = (byte)switchCount;
          tileObjIdx[l1 + 1][k2] = (byte)switchCount;
          switches[switchCount][0] = k2 * 32 + 16;
          switches[switchCount][1] = (l1 - 1) * 32;
          switches[switchCount][2] = 0;
          switches[switchCount][3] = 256;
          switches[switchCount][4] = 0;
          switches[switchCount][5] = k2;
          switches[switchCount][6] = l1;
          switches[switchCount][7] = 0;
          setTileBlocked(switchCount, true);
          switchCount++;
          break;

        case 10:
          tileObjIdx[l1][k2] = (byte)switchCount;
          switches[switchCount][0] = k2 * 32 + 16;
          switches[switchCount][1] = l1 * 32;
          switches[switchCount][2] = 0;
          switches[switchCount][3] = 256;
          switches[switchCount][4] = 1;
          switches[switchCount][5] = k2;
          switches[switchCount][6] = l1;
          switches[switchCount][7] = 0;
          setTileBlocked(switchCount, true);
          switchCount++;
          break;

        default:
          break;
        }
      }

    }

    // Owners follow discovery order, row by row, from the stage's row of switchOwnerTables, so
    // that row needs at least switchCount entries.
    for(int i3 = 0; i3 < switchCount; i3++)
      switches[i3][8] = switchOwnerTables[stage][i3];

  }

  /**
   * True when cell (column j, row k) is a building cell and cell (column l, row i1) is not. Any
   * index outside 0 to 39 gives false, so faces on the map border produce no segment.
   */
  private final boolean isEdge(int j, int k, int l, int i1)
  {
    if(j < 0 || j >= 40)
      return false;
    if(k < 0 || k >= 40)
      return false;
    if(l < 0 || l >= 40)
      return false;
    if(i1 < 0 || i1 >= 40)
      return false;
    else
      return tileMap[k][j] == 0 && tileMap[i1][l] != 0;
  }

  /**
   * Advances the level by one step. Blocking states are tested in a fixed order, and each returns
   * early: fade-out, catch delay, message delay, partner wake-up, an on-screen message, and the
   * two scripted camera states. Only when none applies do objects move, collide and get followed
   * by the camera. Key bit 0x400 switches the game to mode 2 and stops the music.
   */
  final void update()
  {
    long startCapture = System.currentTimeMillis();
    count++;
    if(fadeOutStep > 0)
    {
      // Fade-out counts from 1 and shows the game over text on the 31st update. The text
      // chosen follows gameOverKind.
      if(fadeOutStep++ > 30)
      {
        caught = false;
        catchTimer = 0;
        fadeOutStep = 0;
        if(gameOverKind == 0)
        {
          game.stepIndex = OlsenBanden.thirdLastStep;
        } else
        if(gameOverKind == 1)
        {
          game.stepIndex = OlsenBanden.secondLastStep;
        } else
        {
          game.stepIndex = OlsenBanden.lastStep;
        }
        game.showStory();
      }
      return;
    }
    // The catch delay is 20 updates for kinds 1, 2 and 4, 8 for kind 3 and 40 otherwise, then
    // startDeath begins the fade. Example: kind 4 calls startDeath on the 21st update, when
    // catchTimer is 20 before its increment.
    if(caught)
    {
      int catchFrames = 40;
      switch(catchKind)
      {
      default:
        break;

      case 1:
        catchFrames = 20;
        break;

      case 2:
        catchFrames = 20;
        break;

      case 3:
        catchFrames = 8;
        break;

      case 4:
        catchFrames = 20;
        break;
      }
      if(catchTimer++ >= catchFrames)
        startDeath();

      return;
    }
    // Once set to 1, messageDelay blocks 30 updates; on the next one it resets and the message
    // shows while play continues.
    if(messageDelay > 30)
    {
      messageDelay = 0;
      showingMessage = true;
    } else
    if(messageDelay > 0)
    {
      messageDelay++;
      return;
    }
    // partnerWakeTimer, started at 1 by handleHeroContact, blocks 38 updates. At 39 the partner
    // spawns at cell (14, 4) as the new hero, the old hero becomes partnerIdx, item bit 1 is
    // cleared and the selection moves on.
    if(partnerWakeTimer >= 39)
    {
      partnerWakeTimer = 0;
      cutsceneActive = true;
      int newHero = spawnObject(2, 14, 4, true);
      partnerIdx = heroIdx;
      heroIdx = newHero;
      objs[newHero][1] = 1;
      objs[newHero][2] = 10;
      clearActionBit(1);
      nextItem();
      needsRedraw = true;
    } else
    if(partnerWakeTimer > 0)
    {
      partnerWakeTimer++;
      return;
    }
    // A message stays for 40 updates, and its end acts on messageStep. Step 1 starts the message
    // delay and puts currentObjIdx into mode 2. Step 2 puts firstPlayerObj into mode 8 and drops
    // the hero trail.
    if(showingMessage)
    {
      messageTimer++;
      if(messageTimer > 40)
      {
        messageTimer = 0;
        if(messageStep == 1)
        {
          game.soundManager.playEffect(2);
          messageDelay = 1;
          objs[currentObjIdx][2] = 2;
        } else
        if(messageStep == 2)
        {
          game.soundManager.playEffect(0);
          objs[firstPlayerObj][2] = 8;
          trailCount = -2;
          objs[firstPlayerObj][16] = 0;
        }
        messageStep++;
        showingMessage = false;
      }
      return;
    }
    // scrollState 3 pans in 8.8 fixed point until camX reaches or passes targetXFixed >> 8 on the
    // side it moves toward; only X decides the stop. Then returnState is restored and a pending
    // sound opens the message. Objects are only re-sorted, not moved, during the pan.
    if(scrollState == 3)
    {
      if(scrollVelX > 0 && camX < targetXFixed >> 8 || scrollVelX < 0 && camX > targetXFixed >> 8)
      {
        scrollXFixed += scrollVelX;
        scrollYFixed += scrollVelY;
        camX = scrollXFixed >> 8;
        camY = scrollYFixed >> 8;
        if(camX < 0)
          camX = 0;
        if(camY < 0)
          camY = 0;
      } else
      {
        scrollState = returnState;
        if(pendingSound)
        {
          game.soundManager.playEffect(5);
          showingMessage = true;
          pendingSound = false;
        }
      }
      updateObjects();
      updateScrollCells();
      return;
    }
    // scrollState 4 keeps grabIdx centred in the 176 by 144 play area.
    if(scrollState == 4)
    {
      camX = (objs[grabIdx][5] >> 8) - 88;
      camY = (objs[grabIdx][6] >> 8) - 72;
      if(camX < 0)
        camX = 0;
      if(camY < 0)
        camY = 0;
      updateObjects();
      updateScrollCells();
      return;
    }
    // Collisions are resolved after movement so pushes act on the new positions, and the camera
    // follows last.
    updateObjects();
    resolveCollisions();
    scrollTowardHero();
    if((game.pressedKeys & 0x400) != 0)
    {
      lastMillis = System.currentTimeMillis();
      game.setMode(2, 0);
      game.state = 2;
      game.soundManager.stopMusic();
    }
    // Time spent in this update, in milliseconds.
    lastUpdateMillis = (int)(System.currentTimeMillis() - startCapture);
  }

  /**
   * Tests the door cell at fixed point position (i, j) and asks it to open. Positions are pixels
   * shifted left by 8, so 0x50000 is the 1280 px map edge and >> 13 gives the 32 px cell.
   */
  private final int probeDoor(int mode, int i, int j, int k, boolean flag)
  {
    // Modes other than 1 probe one cell ahead, since dirDx << 5 is 32 px in fixed point; mode 1
    // callers pass a point already moved ahead.
    if(mode != 1)
    {
      i += dirDx[k] << 5;
      j -= dirDx[k + 2] << 5;
    }
    if(i < 0 || i >= 0x50000)
      return 0;
    if(j < 0 || j >= 0x50000)
      return 0;
    byte byte0 = tileObjIdx[j >> 13][i >> 13];
    if(byte0 != -1)
    {
      // A door tile opens for the matching selectedItem, for owner -1, or always for mode 2. Result 1
      // means opened or passable; 2 means held by another owner. Only a closed door (state 0)
      // starts opening, and only an open one (state 2) is re-closed, when flag is set.
      if(selectedItem == switches[byte0][8] || switches[byte0][8] == -1 || mode == 2)
      {
        if(switches[byte0][2] == 0)
        {
          switches[byte0][2] = 1;
          game.soundManager.playEffect(3);
        }
        if(flag && switches[byte0][2] == 2)
        {
          switches[byte0][2] = 3;
          game.soundManager.playEffect(3);
        }
        return 1;
      } else
      {
        return 2;
      }
    } else
    {
      return 0;
    }
  }

  /**
   * Runs on an action key. It first acts on a type 5 object one cell ahead of the hero, opening,
   * looting or closing it by its state. Then the selected item acts: items 0 and 3 probe a door
   * ahead and raise alert 5 when another owner holds it, and item 1 fires in stage 2.
   */
  private final void handleHeroContact()
  {
    int hx = objs[heroIdx][5];
    int hy = objs[heroIdx][6];
    int hdir = objs[heroIdx][7];
    int px = hx + (dirDx[hdir] << 5);
    int py = hy - (dirDx[hdir + 2] << 5);
    // Acts on the tile 32 px ahead of the hero. Type 5 objects there open (state 1) only when
    // their owner in column 12 matches selectedItem.
    byte ob = tileSpriteIdx[py >> 13][px >> 13];
    if(ob != -1 && objs[ob][0] == 5)
    {
      int kind = objs[ob][1];
      switch(objs[ob][2])
      {
      case 0:
        if(objs[ob][12] == selectedItem)
        {
          if(objs[ob][11] != 1)
          {
            objs[ob][2] = 1;
            game.soundManager.playEffect(3);
            if(kind == -1 && objs[ob][11] != 2)
            {
              alertTimer = 30;
              alertKind = 4;
            }
          } else
          if(stage == 0)
          {
            objs[ob][2] = 1;
            markAction(1, ob);
          }
          if(objs[ob][11] == 2)
            aimEnabled = false;
        }
        if(objs[ob][11] == 1 && (stage == 1 || stage == 2) && objs[heroIdx][0] == 2)
        {
          markAction(1, ob);
          objs[ob][2] = 1;
          selectedItem = 1;
          needsFullRedraw = true;
          ammo = startAmmo;
          return;
        }
        break;

      // Acting on an open object with item 0 selected takes its content (column 1) through
      // markAction, and content -1 means empty, so the object just closes. With item 1 in stages 1
      // and 2, a type 1 hero starts the partner wake-up and a type 2 hero puts item 1 back and
      // refills ammo.
      case 1:
        if(selectedItem == 0 && objs[ob][11] != 1)
          if(kind != -1)
            markAction(kind, ob);
          else
          {
            objs[ob][2] = 0;
            game.soundManager.playEffect(3);
          }
        if(objs[ob][11] == 1 && (stage == 1 || stage == 2) && selectedItem == 1)
        {
          if(objs[heroIdx][0] == 1 && !cutsceneActive)
          {
            clearActionBit(selectedItem);
            objs[ob][2] = 0;
            showRoom = true;
            cutsceneActive = true;
            partnerWakeTimer = 1;
          }
          if(objs[heroIdx][0] == 2)
          {
            objs[ob][2] = 0;
            clearActionBit(selectedItem);
            selectedItem = 0;
            needsFullRedraw = true;
            ammo = startAmmo;
          }
        }
        break;

      default:
        break;
      }
    }
    switch(selectedItem)
    {
    case 0:
    case 3:
      boolean flag2;
      // A type 1 hero always probes, and a type 2 hero probes only while item bit 1 is clear.
      if(objs[heroIdx][0] == 1)
        flag2 = true;
      else
        flag2 = (actionMask & 2) == 0;
      if(flag2 && probeDoor(1, px, py, hdir, false) == 2)
      {
        alertTimer = 30;
        alertKind = 5;
        game.soundManager.playEffect(8);
      }
      break;

    case 1:
      if(ammo > 0 && objs[heroIdx][0] == 2 && stage == 2)
        fireShot();
      break;

    default:
      break;
    }
  }

  /**
   * Drops item `bit` from actionMask, so nextItem no longer offers it.
   */
  private void clearActionBit(int bit)
  {
    actionMask &= ~(1 << bit);
  }

  /**
   * Gives item `bit` to the player. The alert shows only the first time the bit is set, but the
   * object is always emptied (column 1 = -1) and the HUD redrawn. Example: bit 2 sets mask bit 0x4
   * and shows alert 2.
   */
  private void markAction(int bit, byte ob)
  {
    if((actionMask & 1 << bit) == 0)
    {
      actionMask |= 1 << bit;
      alertTimer = 30;
      alertKind = bit;
    }
    needsRedraw = true;
    objs[ob][1] = -1;
    game.soundManager.playEffect(2);
  }

  /**
   * Eases the camera toward a point ahead of the hero, closing a quarter of the gap each update,
   * or an eighth with cheerElf, by arithmetic shift. Example: camX 100 and target 140 give 100 -
   * (-40 >> 2) = 110. Limits 1104 and 1136 are the 1280 px map minus the 176 by 144 view.
   */
  private final void scrollTowardHero()
  {
    int i = dirDx[objs[heroIdx][7]];
    int j = dirDx[objs[heroIdx][7] + 2];
    int k = (objs[heroIdx][5] >> 8) + (i >> 3) + (i >> 4) - 88;
    int l = (objs[heroIdx][6] >> 8) - (j >> 3) - (j >> 4) - 72;
    int i1 = 2;
    if(cheerElf)
      i1 = 3;
    camX -= camX - k >> i1;
    camY -= camY - l >> i1;
    if(camX < 0)
      camX = 0;
    if(camY < 0)
      camY = 0;
    if(camX > 1104)
      camX = 1104;
    if(camY > 1136)
      camY = 1136;
    updateScrollCells();
  }

  /**
   * Draws one frame in layers: back buffer, wall strips, objects (doors advance and draw from
   * within type 1 objects), building roofs, then HUD, radar and text. Screen rows 0 to 31 belong
   * to the HUD panel, so play area drawing clips from y 32 and adds 32 to world y minus camY.
   */
  final void render(Graphics g1)
  {
    gfx = g1;
    game.graphics = g1;
    if(fadeOutStep > 0)
    {
      g1.setColor(0, 0, 0);
      g1.setClip(0, 0, 176, 176);
      // Black bars grow from top and bottom by 88 * fadeOutStep / 30 and meet at the middle on the
      // 30th update. Example: 15 gives 44 px each.
      g1.fillRect(0, 0, 176, 88 * fadeOutStep / 30);
      g1.fillRect(0, 176 - 88 * fadeOutStep / 30, 176, 88);
      g1.setFont(game.boldFont);
      g1.setColor(0);
      // The title is drawn black one pixel down and right, then pale yellow, giving a shadow;
      // anchor 65 centres it on its baseline.
      g1.drawString(str[labelTitleIdx], 89, 89, 65);
      g1.setColor(0xfff8a4);
      g1.drawString(str[labelTitleIdx], 88, 88, 65);
      return;
    }
    drawBackground();
    drawWalls();
    drawObjects();
    gfx.setClip(0, 32, 176, 176);
    // catchKind 2 scatters 12 small circles at random spots in a 32 px square around the hero,
    // using two random bytes per circle.
    if(caught)
    {
      int borderX = (objs[heroIdx][5] >> 8) - camX;
      int borderY = (objs[heroIdx][6] >> 8) - camY + 32;
      switch(catchKind)
      {
      default:
        break;

      case 2:
        borderX -= 16;
        borderY -= 16;
        for(int i = 0; i < 12; i++)
        {
          int j = borderX + (randomBytes[byteCursor++ & 0xff] & 0x1f);
          int k = borderY + (randomBytes[byteCursor++ & 0xff] & 0x1f);
          gfx.setColor(0xffff);
          gfx.drawArc(j, k, 4, 4, 0, 360);
        }
        break;
      }
    }
    drawBuildings();

    // needsFullRedraw repaints the panel image and then the item box; needsRedraw alone repaints
    // just the item box.
    if(needsFullRedraw)
      drawPanelBg();
    else
    if(needsRedraw)
      drawHud();
    drawRadar();
    if(showingMessage)
    {
      gfx.setColor(0);
      gfx.setFont(game.plainFont);
      gfx.drawString(str[labelCounterBaseIdx + messageStep], 88, 143, 17);
    }
    // The hint holds at y 158 while hintTimer is above 10, then slides down 4 px per frame as 204
    // - 4 * hintTimer: 10 gives 164 and 1 gives 200, below the 176 px screen. The second text is
    // drawn only without cheerElf.
    if(hintTimer > 0)
    {
      gfx.setClip(0, 0, 176, 176);
      gfx.setFont(game.plainFont);
      int j1 = 204 - (hintTimer << 2);
      if(hintTimer > 10)
        j1 = 158;
      gfx.setColor(0xfff8a4);
      gfx.drawString(str[labelFirstIdx], 166, j1, 24);
      if(!cheerElf)
        gfx.drawString(str[labelSecondIdx], 10, j1, 20);
      hintTimer--;
    }
    // Alerts slide the same way and show str[labelBaseIdx + alertKind]; a negative kind only runs
    // the timer down.
    if(alertTimer > 0)
    {
      gfx.setClip(0, 0, 176, 176);
      gfx.setFont(game.plainFont);
      int k1 = 204 - (alertTimer << 2);
      if(alertTimer > 10)
        k1 = 158;
      if(alertKind >= 0)
      {
        gfx.setColor(0xfff8a4);
        gfx.drawString(str[labelBaseIdx + alertKind], 88, k1, 17);
      }
      alertTimer--;
    }
  }

  private final void setViewClip()
  {
    gfx.setClip(0, 32, 176, 176);
  }

  /**
   * The buffer wraps at 256 px, so it is drawn four times, anchored top-left, top-right,
   * bottom-left and bottom-right at one point. That puts buffer pixel (camX & 255, camY & 255) at
   * the play area's corner. Example: camX 40 gives i = 216; the top-right copy ends at x 216, so
   * buffer pixel 40 lands on screen x 0.
   */
  private final void drawBackground()
  {
    int i = -camX & 0xff;
    int j = (-camY & 0xff) + 32;
    setViewClip();
    gfx.drawImage(backBuffer, i, j, 20);
    gfx.drawImage(backBuffer, i, j, 24);
    gfx.drawImage(backBuffer, i, j, 36);
    gfx.drawImage(backBuffer, i, j, 40);
  }

  /**
   * Keeps the back buffer in step with the camera. drawnX and drawnY hold the 32 px aligned
   * position last painted, and for each 32 px the camera has moved past them one new column or row
   * of 8 cells is painted at the leading edge, wrapped with & 0xff. Both cases of an axis write at
   * drawnX + 224: 7 cells ahead when moving right, and modulo 256 one cell behind when moving
   * left. A step past the map edge ends the loop without moving drawnX.
   */
  private final void updateScrollCells()
  {
    long startCapture = System.currentTimeMillis();
    int tilesFilled = 0;
    while((camX & 0xffe0) > (drawnX & 0xffe0))
    {
      int col = (drawnX >> 5) + 7;
      int row = drawnY >> 5;
      int cx = drawnX + 224 & 0xff;
      int cy = drawnY & 0xff;
      if(col >= 40)//right edge
        break;
      tilesFilled++;
      for(int k = 0; k < 8; k++)
      {
        drawCell(cx, cy, row, col);
        cy = cy + 32 & 0xff;
        if(++row >= 40)
          break;
      }
      drawnX += 32;
    }
    while((camX & 0xffe0) < (drawnX & 0xffe0))//left edge
    {
      int col = (drawnX >> 5) - 1;
      int row = drawnY >> 5;
      int cx = drawnX + 224 & 0xff;
      int cy = drawnY & 0xff;
      if(col < 0)
        break;
      tilesFilled++;
      for(int k = 0; k < 8; k++)
      {
        drawCell(cx, cy, row, col);
        cy = cy + 32 & 0xff;
        if(++row >= 40)
          break;
      }
      drawnX -= 32;
    }
    while((camY & 0xffe0) > (drawnY & 0xffe0))//bottom edge
    {
      int row = (drawnY >> 5) + 7;
      int col = drawnX >> 5;
      int cy = drawnY + 224 & 0xff;
      int cx = drawnX & 0xff;
      if(row >= 40)
        break;
      tilesFilled++;
      for(int k = 0; k < 8; k++)
      {
        drawCell(cx, cy, row, col);
        cx = cx + 32 & 0xff;
        if(++col >= 40)
          break;
      }
      drawnY += 32;
    }
    while((camY & 0xffe0) < (drawnY & 0xffe0))//top edge
    {
      int row = (drawnY >> 5) - 1;
      int col = drawnX >> 5;
      int cy = drawnY + 224 & 0xff;
      int cx = drawnX & 0xff;
      if(row < 0)
        break;
      tilesFilled++;
      for(int k = 0; k < 8; k++)
      {
        drawCell(cx, cy, row, col);
        cx = cx + 32 & 0xff;
        if(++col >= 40)
          break;
      }
      drawnY -= 32;
    }
    long filltime = System.currentTimeMillis() - startCapture;
    if(filltime > maxFillMillis)
    {
      maxFillMillis = filltime;
      game.slowestFillMillis = (int)filltime;
    }
  }

  /**
   * Paints cell (row, col) into the buffer at (x, y). Building cells, value 0, are a flat fill;
   * other values pick a 32 px tile from sheet, 8 per row, at column tile & 7 and row tile >> 3.
   * Example: value 13 is read from (160, 32).
   */
  private void drawCell(int x, int y, int row, int col)
  {
    byte tile = tileMap[row][col];
    backGraphics.setClip(x, y, 32, 32);
    if(tile == 0)
    {
      backGraphics.setColor(0x9c8419);
      backGraphics.fillRect(x, y, 32, 32);
    }
    else
    {
      backGraphics.drawImage(sheet, x - ((tile & 7) << 5), y - (tile >> 3 << 5), 20);
      if(stage == 2 && row > 22 && col > 18 || spawnTimer > 0)
      {
        backGraphics.setClip(x, y, 32, 32);
      }
    }
  }

  private final void drawPanelBg()
  {
    gfx.setClip(0, 0, 176, 176);
    gfx.drawImage(sprites[spritePanelTop], 0, 0, 20);
    drawHud();
    needsFullRedraw = false;
  }

  /**
   * Repaints the item box and selectedItem's icon. The ammo count shows only for item 1 while
   * cutsceneActive.
   */
  private final void drawHud()
  {
    gfx.setClip(0, 0, 176, 176);
    gfx.setColor(0x6b4a);
    gfx.fillRect(86, 6, 20, 20);
    drawIcon(spriteItems, 20, 96, 16, selectedItem);
    if(selectedItem == 1 && cutsceneActive)
    {
      gfx.setClip(0, 0, 176, 176);
      gfx.setColor(0xfff8a4);
      gfx.setFont(game.plainFont);
      gfx.drawString(Integer.toString(ammo), 100, 11, 20);
    }
    needsRedraw = false;
  }

  /**
   * Plots the radar target against the hero at 1/64 scale, since >> 14 turns a fixed point
   * difference into pixels over 64. Example: a target 300 px to the right gives -300 * 256 >> 14 =
   * -5, so the red mark sits at x 47, right of the green centre at 42.
   */
  private final void drawRadar()
  {
    int rx = objs[heroIdx][5] - objs[radarTargetIdx][5] >> 14;
    int ry = objs[heroIdx][6] - objs[radarTargetIdx][6] >> 14;

    gfx.setClip(33, 6, 20, 20);
    gfx.setColor(0x6b4a);
    gfx.fillRect(33, 6, 20, 20);

    gfx.setColor(0x00ff00);
    gfx.drawRect(42, 15, 2, 2);

    //Clamp the target marker to the radar area
    if(rx < -8) rx = -8; else if(rx > 8) rx = 8;
    if(ry < -8) ry = -8; else if(ry > 8) ry = 8;

    gfx.setColor(0xff0000);
    gfx.drawRect(42 - rx, 15 - ry, 2, 2);
    setViewClip();
  }

  /**
   * Draws each building as a roof. It is culled in plain screen coordinates, then enlarged about
   * the view centre by scaleX and scaleY, and drawn as two 1 px outlines around a filled inner
   * area.
   */
  private final void drawBuildings()
  {
    setViewClip();
    for(int i = 0; i < wallCount; i++)
    {
      int x1 = wallRects[i][0] - camX;
      int y1 = wallRects[i][1] - camY;
      int x2 = wallRects[i][2] - camX;
      int y2 = wallRects[i][3] - camY;
      if(x2 < 0 || x1 > 176)
        continue;
      if(y2 < 0 || y1 > 144)
        continue;
      x1 = scaleX(x1);
      y1 = scaleY(y1) + 32;
      x2 = scaleX(x2);
      y2 = scaleY(y2) + 32;
      int w = x2 - x1;
      int h = y2 - y1;
      gfx.setColor(0x746411);
      gfx.drawRect(x1, y1, w, h);
      x1++;
      y1++;
      w -= 2;
      h -= 2;
      gfx.drawRect(x1, y1, w, h);
      x1++;
      y1++;
      w -= 2;
      h -= 2;
      gfx.setColor(0x534d19);
      gfx.fillRect(x1, y1, w + 1, h + 1);
    }
  }

  /**
   * Scales a screen x by 340/256, about 1.33, around x 88. Example: 0 gives (-88 * 340 >> 8) + 88
   * = -117 + 88 = -29.
   */
  private final int scaleX(int i)
  {
    return ((i - 88) * 340 >> 8) + 88;
  }

  /**
   * Same scaling around y 72, the middle of the 144 px play area before the 32 px HUD offset.
   */
  private final int scaleY(int i)
  {
    return ((i - 72) * 340 >> 8) + 72;
  }

  private final void emitWall(int x, int y, int i, boolean flag)
  {
  }

  /**
   * Draws every horizontal, then every vertical edge segment with up to 22 strips each, from world
   * px to screen with the HUD offset.
   */
  private final void drawWalls()
  {
    for(int i = 0; i < horizWallCount; i++)
    {
      drawWallOutlines = false;
      drawHorizWall(horizWallSegs[i][0] - camX, horizWallSegs[i][1] - camY + 32, horizWallSegs[i][2], horizWallSegs[i][3], 22);
    }

    for(int l = 0; l < vertWallCount; l++)
    {
      drawWallOutlines = false;
      wallOutlineWidth = 22;
      if(stage == 2 && (vertWallSegs[l][0] == 960 || vertWallSegs[l][0] == 992))
        wallOutlineWidth = 10;
      drawVertWall(vertWallSegs[l][0] - camX, vertWallSegs[l][1] - camY + 32, vertWallSegs[l][2], vertWallSegs[l][3], 22);
    }

  }

  /**
   * Advances and draws every door. Opening and closing change the closed amount by 32, so each
   * takes 8 calls, and an open door starts closing after 200 calls. blocked changes only when a
   * door is fully open or fully closed, and this timing advances per call from drawObjects, not
   * per update.
   */
  private void updateDoors()
  {
    drawWallOutlines = false;

    for(int i = 0; i < switchCount; i++)
    {
      switch(switches[i][2])
      {
      case 1:
        //opening
        switches[i][3] -= 32;
        if(switches[i][3] <= 0)
        {
          switches[i][2] = 2;
          switches[i][7] = 0;
          setTileBlocked(i, false);
        }
        break;

      case 2:
        //open, waiting to close
        switches[i][7]++;
        if(switches[i][7] == 200)
        {
          switches[i][2] = 3;
          game.soundManager.playEffect(3);
        }
        break;

      case 3:
        //closing
        switches[i][3] += 32;
        if(switches[i][3] >= 256)
        {
          switches[i][2] = 0;
          setTileBlocked(i, true);
        }
        break;

      default:
        break;
      }
      // Shapes 0 and 1 are vertical doors 96 and 32 px long; 2 and 3 are horizontal.
      switch(switches[i][4])
      {
      case 0:
        drawVertDoor(i, switches[i][0] - camX, switches[i][1] - camY + 32, switches[i][3], 96);
        break;

      case 1:
        drawVertDoor(i, switches[i][0] - camX, switches[i][1] - camY + 32, switches[i][3], 32);
        break;

      case 2:
        drawHorizDoor(i, switches[i][0] - camX, switches[i][1] - camY + 32, switches[i][3], 96);
        break;

      case 3:
        drawHorizDoor(i, switches[i][0] - camX, switches[i][1] - camY + 32, switches[i][3], 32);
        break;

      default:
        break;
      }
    }

  }

  /**
   * Sets a door's cells in blocked: the centre cell, plus the cells above and below for shape 0 or
   * left and right for shape 2. A closing door that covers the hero or partner pushes it 16 px
   * (4096 fixed) across the door, toward the nearer side of its cell centre. Example: a hero at x
   * 200 px in a cell spanning 192 to 223 has offset 8, below 16, so it moves to 184.
   */
  private final void setTileBlocked(int i, boolean flag)
  {
    int j = switches[i][5];
    int k = switches[i][6];
    int l = objs[heroIdx][5] >> 13;
    int i1 = objs[heroIdx][6] >> 13;
    int j1 = objs[partnerIdx][5] >> 13;
    int k1 = objs[partnerIdx][6] >> 13;
    boolean flag1 = false;
    boolean flag2 = false;
    blocked[k][j] = flag;
    if(l == j && i1 == k)
      flag1 = true;
    if(j1 == j && k1 == k)
      flag2 = true;
    if(switches[i][4] == 0)
    {
      blocked[k - 1][j] = flag;
      blocked[k + 1][j] = flag;
      if(l == j && (i1 == k - 1 || i1 == k + 1))
        flag1 = true;
    } else
    if(switches[i][4] == 2)
    {
      blocked[k][j - 1] = flag;
      blocked[k][j + 1] = flag;
      if(i1 == k && (l == j - 1 || l == j + 1))
        flag1 = true;
    }
    if(flag && flag1)
    {
      if(switches[i][4] != 3 && switches[i][4] != 2)
      {
        if(((objs[heroIdx][5] >> 8) & 31) < 16)
          objs[heroIdx][5] -= 4096;
        else
          objs[heroIdx][5] += 4096;
      }
      else
      if(((objs[heroIdx][6] >> 8) & 31) < 16)
        objs[heroIdx][6] -= 4096;
      else
        objs[heroIdx][6] += 4096;
    }
    if(flag && flag2)
    {
      if(switches[i][4] != 3 && switches[i][4] != 2)
      {
        if(((objs[partnerIdx][5] >> 8) & 31) < 16)
          objs[partnerIdx][5] -= 4096;
        else
          objs[partnerIdx][5] += 4096;
      } else
      if(((objs[partnerIdx][6] >> 8) & 31) < 16)
        objs[partnerIdx][6] -= 4096;
      else
        objs[partnerIdx][6] += 4096;
    }
  }

  /**
   * Draws only the face turned toward the centre line at screen y 104: top faces (0) from below
   * it, bottom faces (1) from above it. Segments are cut into 96 px pieces, and a shorter rest
   * goes to drawWallStripeAlt.
   */
  private final void drawHorizWall(int x, int y, int i, int j, int k)
  {
    if(y < 104)
    {
      if(i == 0)
        return;
    } else
    if(i == 1)
      return;
    setViewClip();
    for(; j >= 96; j -= 96)
    {
      if(x > -96 && x < 176)
        drawWallStripe(x, y, k);
      x += 96;
    }

    if(j > 0 && x > -j && x < 176)
      drawWallStripeAlt(x, y, j, k);
  }

  /**
   * Extrudes one 96 px piece away from y 104 in 2 px strips. step = 33600 / (104 - y) sets how
   * fast the strip index grows, so pieces far from the line get more strips and stand taller; a
   * negative distance reverses the direction. Each index also shifts x by l2 * l3 / 256 so the
   * piece leans outward. Example: y 40 gives step 525, about two indices per strip, so 22 indices
   * take about 11 strips, 22 px.
   */
  private final void drawWallStripe(int x, int y, int i)
  {
    int k2 = 0;
    int l2 = 0;
    int i3 = -2;
    int j3 = x - wallOffsetX[0];
    int k3 = 104 - y;
    if(k3 == 0)
      return;
    int step = 33600 / k3;
    int l3 = (j3 << 8) / 68;
    if(step < 0)
    {
      step = -step;
      i3 = -i3;
    }
    for(; l2 < i; l2 = k2 >> 8)
    {
      int i4 = l2 * l3 >> 8;
      gfx.drawImage(wallH[l2], j3 + i4 + wallOffsetX[l2], y, 20);
      if(drawWallOutlines)
        emitWall(j3 + i4 + wallOffsetX[l2], y, wallOffsetY[l2], true);
      y += i3;
      if(y < 0 || y >= 176)
        return;
      k2 += step;
    }
  }

  /**
   * Same extrusion for a piece of width i under 96 px. The clip width grows by j2 per strip in
   * fixed point so the right end follows the lean, and j is the strip limit.
   */
  private final void drawWallStripeAlt(int x, int y, int i, int j)
  {
    int k = 0;
    int l = 0;
    int i1 = -2;
    int j1 = x + i << 8;
    int k1 = x - wallOffsetX[0];
    int l1 = 104 - y;
    if(l1 == 0)
      return;
    int step = 33600 / l1;
    int i2 = (k1 << 8) / 68;
    if(step < 0)
    {
      step = -step;
      i1 = -i1;
    }
    int j2 = (k1 + i - 88 + wallOffsetX[0]) * step >> 6;
    for(; l < j; l = k >> 8)
    {
      gfx.setClip(0, 32, j1 >> 8, 176);
      j1 += j2;
      int k2 = l * i2 >> 8;
      gfx.drawImage(wallH[l], k1 + k2 + wallOffsetX[l], y, 20);
      if(drawWallOutlines)
        emitWall(k1 + k2 + wallOffsetX[l], y, wallOffsetY[l], false);
      y += i1;
      if(y < 0 || y >= 176)
        return;
      k += step;
    }
  }

  /**
   * Left faces (0) are drawn only right of x 88 and right faces (1) only left of it, in 96 px tall
   * pieces.
   */
  private final void drawVertWall(int x, int y, int i, int j, int k)
  {
    if(x < 88)
    {
      if(i == 0)
        return;
    } else
    if(i == 1)
      return;
    setViewClip();
    for(; j >= 96; j -= 96)
    {
      if(y > -128 && y < 176)
        drawVertStripe(x, y, k);
      y += 96;
    }

    if(j > 0 && y > -(j + 32) && y < 176)
      drawVertStripeAlt(x, y, j, k);
  }

  /**
   * Vertical counterpart of drawWallStripe: 2 px columns from wallV stepping away from x 88, with
   * step 33600 / (88 - x).
   */
  private final void drawVertStripe(int x, int y, int i)
  {
    int k2 = 0;
    int l2 = 0;
    int i3 = -2;
    int j3 = -16;
    int k3 = y - wallOffsetX[0];
    int l3 = 88 - x;
    if(l3 == 0)
      return;
    int step = 33600 / l3;
    int i4 = (k3 - 32 - j3 << 8) / 60;
    if(step < 0)
    {
      step = -step;
      i3 = -i3;
    }
    for(; l2 < i; l2 = k2 >> 8)
    {
      int j4 = l2 * i4 >> 8;
      gfx.drawImage(wallV[l2], x, k3 + j4 + wallOffsetX[l2], 20);
      if(drawWallOutlines && l2 < wallOutlineWidth)
        emitWall(x, k3 + j4 + wallOffsetX[l2], wallOffsetY[l2], true);
      x += i3;
      if(x < 0 || x >= 176)
        return;
      k2 += step;
    }
  }

  /**
   * Vertical counterpart of drawWallStripeAlt; the clip height grows instead of the width.
   */
  private final void drawVertStripeAlt(int x, int y, int i, int j)
  {
    int k = 0;
    int l = 0;
    int i1 = -2;
    int j1 = -16;
    int k1 = y + i - 32 << 8;
    int l1 = y - wallOffsetX[0];
    int i2 = 88 - x;
    if(i2 == 0)
      return;
    int step = 33600 / i2;
    int j2 = (l1 - 32 - j1 << 8) / 60;
    if(step < 0)
    {
      step = -step;
      i1 = -i1;
    }
    int k2 = (l1 + i - 72 - 32 + wallOffsetX[0]) * step >> 6;
    for(; l < j; l = k >> 8)
    {
      gfx.setClip(0, 32, 176, k1 >> 8);
      k1 += k2;
      int l2 = l * j2 >> 8;
      gfx.drawImage(wallV[l], x, l1 + l2 + wallOffsetX[l], 20);
      if(drawWallOutlines)
        emitWall(x, l1 + l2 + wallOffsetX[l], wallOffsetY[l], false);
      x += i1;
      if(x < 0 || x >= 176)
        return;
      k += step;
    }
  }

  /**
   * Draws a horizontal door whose closed amount l runs from 0 (open, nothing drawn) to 256, eased
   * by a quadratic curve: l² / 128 up to 127, otherwise 256 - (256 - l)² / 128. Examples: 64 gives
   * 32, 128 gives 128, 192 gives 224. The visible width i2 = i1 * eased / 256 starts at x + i1 -
   * i2, so the door shrinks toward its right end. A wall strip and a coloured bar placed with the
   * roof scaling go on top.
   */
  private final void drawHorizDoor(int i, int j, int k, int l, int i1)
  {
    if(l == 0)
      return;
    int k1;
    if(l > 127)
    {
      int j1 = 256 - l;
      k1 = 256 - (j1 * j1 >> 7);
    } else
    {
      k1 = l * l >> 7;
    }
    int i2 = i1 * k1 >> 8;
    int l2 = j + i1 - i2;
    if(l2 < -i1)
      return;
    if(l2 > 176)
      return;
    if(k < 32)
      return;
    if(k > 176)
      return;
    drawWallStripeAlt(l2, k, i2, 22);
    setViewClip();
    int l3 = scaleX(l2);
    int i4 = scaleY(k - 32) + 32;
    int l4 = i1 * 0x154 >> 8;
    gfx.setColor(doorColor(i));
    gfx.fillRect(l3, i4 - 1, l4, 4);
    gfx.setColor(0x746411);
    gfx.drawRect(l3, i4 - 2, l4, 5);
  }

  /**
   * Owner -1 gives grey and -2 black; any other owner v uses entry v - 3 of monsterColors, so the
   * table covers owners 3, 4 and 5.
   */
  private int doorColor(int i)
  {
    int j = 0x777777;
    if(switches[i][8] == -2)
      j = 0;
    else
    if(switches[i][8] != -1)
      j = monsterColors[switches[i][8] - 3];
    return j;
  }

  /**
   * Vertical counterpart of drawHorizDoor: the door shrinks toward its bottom end and the bar is
   * vertical.
   */
  private final void drawVertDoor(int i, int j, int k, int l, int i1)
  {
    if(l == 0)
      return;
    int k1;
    if(l > 127)
    {
      int j1 = 256 - l;
      k1 = 256 - (j1 * j1 >> 7);
    } else
    {
      k1 = l * l >> 7;
    }
    int i2 = i1 * k1 >> 8;
    int l2 = k + i1 - i2;
    if(j < 0)
      return;
    if(j > 176)
      return;
    if(l2 < -i1)
      return;
    if(l2 > 176)
      return;
    drawVertStripeAlt(j, l2, i2, 22);
    setViewClip();
    int l3 = scaleX(j);
    int i4 = scaleY(l2 - 32) + 32;
    int l4 = i1 * 0x154 >> 8;
    gfx.setColor(doorColor(i));
    gfx.fillRect(l3 - 1, i4, 4, l4);
    gfx.setColor(0x746411);
    gfx.drawRect(l3 - 2, i4, 5, l4);
  }

  /**
   * Runs a level's spawn script. Each record starts with a type, and every type but 2 and 14 is
   * followed by a cell x and y, then type-specific bytes. Types 16, 15 and 5 are also entered in
   * tileSpriteIdx at their cell so contacts and beam traces can find them. The draws at the start
   * advance byteCursor by 4 or 5 entries.
   */
  private final void parseScript(byte abyte0[])
  {
    // i is 1 only when saveValues[1] is 0, and it then flags some spawns with bit 1, so
    // updateObjects removes them on its first pass.
    int i = game.saveValues[1] == 0 ? 1 : 0;
    int j = -1;
    int k = (randomBytes[byteCursor++ & 0xff] << 1 >>> 1) % 3;
    int l = randomBytes[byteCursor++ & 0xff] & 3;
    int i1 = 0;
    int j1 = randomBytes[byteCursor++ & 0xff] & 3;
    int k1 = randomBytes[byteCursor++ & 0xff] & 3;
    if(j1 == k1)
      if(++k1 == 4)
        k1 += randomBytes[byteCursor++ & 0xff] & 1;
    int l2 = 0;
    int i3 = 0;
    int i2 = 0;
    while(i2 < abyte0.length)
    {
      byte byte0 = abyte0[i2++];
      byte byte1 = 0;
      byte byte2 = 0;
      int l1 = -1;
      if(byte0 != 2 && byte0 != 14)
      {
        byte1 = abyte0[i2++];
        byte2 = abyte0[i2++];
      }
      if(byte0 != 14)
        l1 = spawnObject(byte0, byte1, byte2, true);
      if(byte0 == 16 || byte0 == 15 || byte0 == 5)
        tileSpriteIdx[byte2][byte1] = (byte)l1;
      switch(byte0)
      {
      // A type 2 record holds the kind, then a path index and a pair offset for placeObject, read
      // in that order because Java evaluates arguments left to right. Column 15 gets 3, the bullet
      // hits it takes. Kind 4 becomes exitObj and kind 1 starts in mode 10; j counts type 2
      // records, so with i set in stage 1 the third and sixth are released.
      case 2:
        j++;
        objs[l1][1] = abyte0[i2++];
        objs[l1][15] = 3;
        if(objs[l1][1] == 4)
          exitObj = l1;
        if(objs[l1][1] == 1)
          objs[l1][2] = 10;
        placeObject(l1, abyte0[i2++], abyte0[i2++]);
        if(stage == 0)
          if(firstPlayerObj == -1)
            firstPlayerObj = l1;
          else
          if(secondPlayerObj == -1)
            secondPlayerObj = l1;
        if(stage == 3 && pendingObjIdx == -1)
          pendingObjIdx = l1;
        if(i == 0 || stage != 1)
          break;
        switch(j)
        {
        case 2:
        case 5:
          objs[l1][14] |= 1;
          break;
        }
        break;

      // A type 5 record holds content (column 1) and variant (column 11); from stage 1 on, variant
      // 1 starts open and empty.
      case 5:
        objs[l1][1] = abyte0[i2++];
        objs[l1][11] = abyte0[i2++];
        if(stage >= 1 && objs[l1][11] == 1)
        {
          objs[l1][1] = -1;
          objs[l1][2] = 1;
        }
        break;

      case 1:
        objs[l1][7] = abyte0[i2++];
        if(cheerElf)
          objs[heroIdx][2] = 0;
        break;

      case 3:
        objs[l1][7] = abyte0[i2++];
        break;

      case 15:
        objs[l1][7] = abyte0[i2++];
        break;

      // Type 10 sets the cell (tileX, tileY) that mode 4 objects will not turn into, and becomes
      // the radar target.
      case 10:
        currentObjIdx = l1;
        radarTargetIdx = currentObjIdx;
        touchedFlag = false;
        tileX = objs[l1][5] >> 13;
        tileY = objs[l1][6] >> 13;
        break;

      case 11:
        radarTargetIdx = l1;
        goalObjIdx = l1;
        break;

      // A type 16 record holds the start angle, then the low and high sweep limits, each times 4,
      // and the target starts at the object itself. Example: limits 10 and 45 give a sweep from 40
      // to 180.
      case 16:
        objs[l1][7] = abyte0[i2++];
        objs[l1][10] = abyte0[i2++] * 4;
        objs[l1][11] = abyte0[i2++] * 4;
        objs[l1][8] = objs[l1][5];
        objs[l1][9] = objs[l1][6];
        break;

      // Type 7 reads its kind; kind 2 then reads a mode, and kind 1 reads a direction and shifts 8
      // px that way (dirDx << 3).
      case 7:
        byte1 = abyte0[i2++];
        objs[l1][1] = byte1;
        switch(byte1)
        {
        case 2:
          objs[l1][2] = abyte0[i2++];
          break;

        case 1:
          byte2 = abyte0[i2++];
          objs[l1][5] += dirDx[byte2] << 3;
          objs[l1][6] -= dirDx[byte2 + 2] << 3;
          break;
        }
        break;

      // Type 12 shifts 16 px right and becomes the radar target.
      case 12:
        objs[l1][1] = abyte0[i2++];
        objs[l1][5] += 4096;
        radarTargetIdx = l1;
        break;

      // Type 14 reads an index into spawnRecipes. The recipe gives cell x and y (0, 1), direction
      // (2), kind (3), column 10 (4), column 17 (5) and a target cell (6, 7) stored as its centre
      // in fixed point. The object is moved 16 px back against its direction, and recipe 4 is
      // released while saveValues[1] is below 2.
      case 14:
        byte1 = abyte0[i2++];
        l1 = spawnObject(14, spawnRecipes[byte1][0], spawnRecipes[byte1][1], true);
        if(i != 0)
          switch(byte1)
          {
          case 0:
          case 1:
            objs[l1][14] |= 1;
            break;
          }
        if(game.saveValues[1] < 2 && byte1 == 4)
          objs[l1][14] |= 1;
        byte2 = spawnRecipes[byte1][2];
        objs[l1][7] = byte2;
        objs[l1][5] -= dirDx[byte2] << 4;
        objs[l1][6] += dirDx[byte2 + 2] << 4;
        objs[l1][1] = spawnRecipes[byte1][3];
        objs[l1][10] = spawnRecipes[byte1][4];
        objs[l1][17] = spawnRecipes[byte1][5];
        objs[l1][8] = (spawnRecipes[byte1][6] << 5) + 16 << 8;
        objs[l1][9] = (spawnRecipes[byte1][7] << 5) + 16 << 8;
        break;
      }
    }
  }

  /**
   * Takes a row from the free list and pushes it on the active list, or reuses an active row when
   * the free list is empty. All 19 columns are cleared except the list link, so a reused row keeps
   * its place. With flag set, x and y are cell indices turned into the cell centre in fixed point.
   * Example: cell (3, 5) gives (3 * 32 + 16) << 8 = 28672 and 176 << 8 = 45056.
   */
  private final int spawnObject(int type, int x, int y, boolean flag)
  {
    int i = -1;
    if(freeHead == -1)
    {
      // When the free list is empty, the first active object flagged 0x40 is reused. If there is
      // none, the first one whose type matches reusableTypes is taken, in that order: type 0 first,
      // then 13.
      for(int k = activeHead; k != -1; k = objs[k][4])
      {
        if((objs[k][14] & 0x40) == 0)
          continue;
        i = k;
        break;
      }

      if(i == -1)
      {
        logMessage("Sacrificing an object");
        for(int l = 0; l < reusableTypes.length; l++)
        {
          for(int j = activeHead; j != -1; j = objs[j][4])
          {
            if(objs[j][0] != reusableTypes[l])
              continue;
            i = j;
            l = reusableTypes.length;
            break;
          }

        }

        if(i == -1)
        {
          logMessage("Run out of objects");
          i = 1;
        }
      }
    } else
    {
      i = freeHead;
      freeHead = objs[i][4];
      objs[i][4] = activeHead;
      activeHead = i;
    }
    int j1 = objs[i][4];
    for(int i1 = 0; i1 < 19; i1++)
      objs[i][i1] = 0;

    objs[i][4] = j1;
    objs[i][0] = type;
    if(flag)
    {
      objs[i][5] = (x << 5) + 16 << 8;
      objs[i][6] = (y << 5) + 16 << 8;
    } else
    {
      objs[i][5] = x;
      objs[i][6] = y;
    }
    // Flags come from objFlags by type. Bullets get range 512 in column 12, and types 13 and 14
    // stay active off screen in stage 3 (0x20).
    objs[i][14] = objFlags[type];
    switch(type)
    {
    case 6:
      objs[i][12] = 512;
      break;

    case 13:
    case 14:
      if(stage == 3)
        objs[i][14] |= 0x20;
      break;
    }
    return i;
  }

  /**
   * Unlinks a row from the active list by searching for its predecessor, then pushes it on the
   * free list; the row must be on the active list.
   */
  private final void releaseObject(int it)
  {
    if(it != activeHead)
    {
      for(int i = activeHead; i != -1; i = objs[i][4])
      {
        if(objs[i][4] != it)
          continue;
        objs[i][4] = objs[it][4];
        break;
      }

    } else
    {
      activeHead = objs[it][4];
    }
    objs[it][4] = freeHead;
    freeHead = it;
  }

  /**
   * Moves objects between active and pending by distance from (camX + 88, camY + 88). Pending
   * objects within 250 px on both axes (64000 fixed), and every type 16, become active. Active
   * objects outside that box leave unless flagged 0x20: with 0x40 they go to the free list,
   * otherwise to pending. Each walk keeps the last kept node in ip, so unlinking takes one pass.
   */
  private final void sortPending()
  {
    int it = pendingHead;
    int ip = pendingHead;
    int nit;
    for(; it != -1; it = nit)
    {
      nit = objs[it][4];
      int x = objs[it][5] - (camX + 88 << 8);
      int y = objs[it][6] - (camY + 88 << 8);
      if(x > -64000 && x < 64000 && y > -64000 && y < 64000 || 16 == objs[it][0])
      {
        if(it == pendingHead)
        {
          pendingHead = objs[it][4];
          ip = pendingHead;
        } else
        {
          objs[ip][4] = objs[it][4];
        }
        objs[it][4] = activeHead;
        activeHead = it;
      } else
      {
        ip = it;
      }
    }

    int it1 = activeHead;
    int ip1 = activeHead;
    int nit1;
    for(; it1 != -1; it1 = nit1)
    {
      nit1 = objs[it1][4];
      int x1 = objs[it1][5] - (camX + 88 << 8);
      int y1 = objs[it1][6] - (camY + 88 << 8);
      if((objs[it1][14] & 0x20) == 0 && (x1 <= -64000 || x1 >= 64000 || y1 <= -64000 || y1 >= 64000))
      {
        if(it1 == activeHead)
        {
          activeHead = objs[it1][4];
          ip1 = activeHead;
        } else
        {
          objs[ip1][4] = objs[it1][4];
        }
        if((objs[it1][14] & 0x40) != 0)
        {
          objs[it1][4] = freeHead;
          freeHead = it1;
        } else
        {
          objs[it1][4] = pendingHead;
          pendingHead = it1;
        }
      } else
      {
        ip1 = it1;
      }
    }

  }

  private final void updateTrail()
  {
    if(trailCount == -2)
      return;
    // pathX[0] and pathY[0] are always the newest tile. trailCount -2 means no trail. Each new
    // tile increments it, and past the 20 tiles that pathX holds the trail is dropped.
    if(pathX[0] != objs[heroIdx][5] >> 13 || pathY[0] != objs[heroIdx][6] >> 13)
    {
      trailCount++;
      if(trailCount > 19)
      {
        trailCount = -2;
        return;
      }
      for(int i = 19; i > 0; i--)
      {
        pathX[i] = pathX[i - 1];
        pathY[i] = pathY[i - 1];
      }

      pathX[0] = objs[heroIdx][5] >> 13;
      pathY[0] = objs[heroIdx][6] >> 13;
    }
  }

  /**
   * Removes objects flagged for release, then moves the hero and each active object by type; flags
   * set during this call take effect on the next.
   */
  private final void updateObjects()
  {
    int nit;
    // The next link is read before releasing, because releaseObject overwrites column 4.
    for(int it = activeHead; it != -1; it = nit)
    {
      nit = objs[it][4];
      if((objs[it][14] & 1) != 0)
        releaseObject(it);
    }

    if(scrollState == 3)
    {
      sortPending();
      return;
    }
    updateHero();
    for(int i = activeHead; i != -1; i = objs[i][4])
      switch(objs[i][0])
      {
      case 0:
      {
        //footprint
        if((count & 1) == 0)
          objs[i][13]++;
        // Footprints age every second update and go after 16 steps, 32 updates, or 8 steps in
        // stage 2.
        int j1;
        if(stage == 2)
          j1 = 8;
        else
          j1 = 16;
        if(objs[i][13] >= j1)
          objs[i][14] |= 1;
        break;
      }

      case 2:
        updateObject(i);
        break;

      case 4:
        if(objs[i][15]-- == 0)
          objs[i][14] |= 1;
        break;

      case 6:
      {
        //bullet
        boolean flag = moveObject(i, 3072);
        // A bullet moves 12 px per update (3072 fixed) and goes after 8 updates, once its 512
        // range runs out at 64 each, or on hitting a blocked cell.
        objs[i][12] -= 64;
        if(objs[i][12] <= 0)
          objs[i][14] |= 1;
        if(flag)
          objs[i][14] |= 1;
        break;
      }

      case 9:
        objs[i][15]--;
        if(objs[i][15] <= 0)
          objs[i][14] |= 1;
        break;

      case 16:
      {
        //laser
        objs[i][15]++;
        if(objs[i][15] > 0 && aimEnabled)
        {
          // The angle in column 7 grows by speedScale each update and jumps back to the low limit
          // (10) at the high one (11). A beam passing within 16 px of the hero, or of the stage 2
          // partner at (tutX, tutY), starts a catch unless immune.
          int k = objs[i][7];
          objs[i][7] += speedScale;
          if(k >= objs[i][11])
            k = objs[i][7] = objs[i][10];
          if(k < objs[i][10])
            k = objs[i][7] = objs[i][10];
          objs[i][15] = 0;
          computeTargetPos(i, objs[i][5], objs[i][6], k);
          int px = objs[i][5] >> 8;
          int py = objs[i][6] >> 8;
          int tx = objs[i][8] >> 8;
          int ty = objs[i][9] >> 8;
          if(isCollidingSegment(px, py, tx, ty, objs[heroIdx][5] >> 8, objs[heroIdx][6] >> 8, 16))
          {
            if(!immune)
              caught = true;
            gameOverKind = 0;
            catchKind = 4;
          }
          if(stage == 2 && isCollidingSegment(px, py, tx, ty, tutX >> 8, tutY >> 8, 16))
          {
            if(!immune)
              caught = true;
            gameOverKind = 0;
            catchKind = 4;
          }
        }
        break;
      }

      default:
        break;
      }

  }

  /**
   * Traces object i's beam from its cell at angle l, x from sinOf and y from cosOf, 640 px (20
   * cells) long. A Bresenham walk over cells stops at the first blocked cell other than the start,
   * or, for types with flag 4, at a cell holding another object. The end goes into (8, 9) as the
   * cell offset added to the object's position. Example: angle 90 aims 20 cells right (sin 1000,
   * cos 0).
   */
  private void computeTargetPos(int i, int j, int k, int l)
  {
    int i1 = j >> 13;
    int j1 = k >> 13;
    int k1 = (i1 << 5) + 640 * sinOf(l) / 1000;
    int l1 = (j1 << 5) + 640 * cosOf(l) / 1000;
    int i2 = k1 >> 5;
    int j2 = l1 >> 5;
    int k2 = i1;
    int l2 = j1;
    int i3 = Math.abs(i2 - i1);
    int j3 = Math.abs(j2 - j1);
    int k3 = i2 - i1 > 0 ? 1 : -1;
    int l3 = j2 - j1 > 0 ? 1 : -1;
    boolean flag = false;
    if(j3 > i3)
    {
      int i4 = i3;
      i3 = j3;
      j3 = i4;
      flag = true;
    }
    int j4 = 2 * j3 - i3;
    for(int k4 = 0; k4 < i3; k4++)
    {
      if(blocked[l2][k2] && (k2 != i1 || l2 != j1))
        break;
      byte byte0 = tileSpriteIdx[l2][k2];
      if(byte0 != -1 && byte0 != i && (objFlags[objs[i][0]] & 4) != 0)
        break;
      while(j4 >= 0)
      {
        if(flag)
          k2 += k3;
        else
          l2 += l3;
        j4 -= 2 * i3;
      }
      if(flag)
        l2 += l3;
      else
        k2 += k3;
      j4 += 2 * j3;
    }

    int l4 = k2 - i1 << 13;
    int i5 = l2 - j1 << 13;
    objs[i][8] = objs[i][5] + l4;
    objs[i][9] = objs[i][6] + i5;
  }

  private void startDeath()
  {
    // Stops play and starts the fade-out at fadeOutStep 1.
    game.initialized = false;
    scrollState = 1;
    fadeOutStep++;
  }

  /**
   * Moves the hero from input while scrollState is 0. saveValues[3] 0 and 2 map held key bits to
   * eight directions through keyDirMap, with digitDir overriding; 1 and 3 turn one step per press
   * of bits 1 and 2 and drive forward or back while bit 4 or 8 is held. Then speed ramps, the hero
   * moves, animates and leaves footprints, swap, item and action keys are handled, and the
   * position is copied to game.
   */
  private final void updateHero()
  {
    if(scrollState != 0)
      return;
    int accel = 0;
    int saveHDir = objs[heroIdx][7];
    objs[heroIdx][16]++;
    // While spinSteps is non-zero the hero moves a quarter turn from its facing (+2 or -2) at 4 px
    // per update; its facing is then restored and one step is used up.
    if(spinSteps != 0)
    {
      if(spinSteps > 0)
      {
        objs[heroIdx][7] = objs[heroIdx][7] + 2 & 7;
        objs[heroIdx][17] = 1;
        spinSteps--;
      }
      else
      {
        objs[heroIdx][7] = objs[heroIdx][7] - 2 & 7;
        objs[heroIdx][17] = -1;
        spinSteps++;
      }
      moveObject(heroIdx, 1024);
      updateTrail();
      objs[heroIdx][7] = saveHDir;
      objs[heroIdx][13] -= 128;
      if(objs[heroIdx][13] <= 0)
        objs[heroIdx][13] += 1536;
      objs[heroIdx][14] |= 8;
    }
    else
    {
      switch(game.saveValues[3])
      {
      case 0:
      case 2:
        // Example: bits 4 and 1 held together, value 5, give facing 7, up and left.
        if((game.heldKeys & 0xf) != 0)
        {
          objs[heroIdx][7] = keyDirMap[game.heldKeys & 0xf];
          accel = 2560;
        }
        if(lastInputDir != game.digitDir)
          updateTrail();

        lastInputDir = game.digitDir;

        if(game.digitDir != -1)
        {
          objs[heroIdx][7] = game.digitDir;
          accel = 2560;
        }
        break;

      case 1:
      case 3:
        if((game.pressedKeys & 1) != 0)
          objs[heroIdx][7] = objs[heroIdx][7] - 1 & 7;
        if((game.pressedKeys & 2) != 0)
          objs[heroIdx][7] = objs[heroIdx][7] + 1 & 7;
        if((game.heldKeys & 4) != 0)
          accel = 2560;
        if((game.heldKeys & 8) != 0)
          accel = -2560;
        break;

      default:
        break;
      }

      // Example: turning from 0 to 2 gives (0 - 2) & 7 = 6, so there is no thrust this update; 0
      // to 1 gives 7 and keeps it.
      int difference = saveHDir - objs[heroIdx][7] & 7;
      //no thrust while turning sharply
      if(difference > 1 && difference < 7)
        accel = 0;

      // Speed rises by 512 per update and falls by 2048: from 0 to 2560 takes 5 updates, from 2560
      // to 0 takes 2.
      approachSpeed(heroIdx, accel, 512);
      if(moveObject(heroIdx, objs[heroIdx][11]))
        updateTrail();
      // Column 13 is the walk cycle, 0 to 1535, advanced by speed / 8, and drawSprite takes the
      // legs frame from it.
      objs[heroIdx][13] += objs[heroIdx][11] >> 3;
      if(objs[heroIdx][13] >= 1536)
        objs[heroIdx][13] -= 1536;
      if(objs[heroIdx][13] <= 0)
        objs[heroIdx][13] += 1536;
      // While moving, every fourth update plays effect 5 and, once spawnTimer passes 64 or inside
      // the stage 2 restricted area, drops a type 0 footprint; spawnedIdx keeps the first one.
      if((objs[heroIdx][14] & 8) != 0 && (count & 3) == 0)
      {
        game.soundManager.playEffect(5);
        if(spawnTimer > 64 || inRestrictedArea(heroIdx))
        {
          int eggs = spawnObject(0, objs[heroIdx][5], objs[heroIdx][6], false);
          if(spawnedIdx == -1)
            spawnedIdx = eggs;
          objs[eggs][13] = 0;
        }
      }
      if(accel == 0)
        objs[heroIdx][14] &= ~8;
      else
      {
        objs[heroIdx][14] |= 8;
        objs[heroIdx][16] = 0;
      }
    }
    if(lastInputMask != game.heldKeys)
      updateTrail();
    lastInputMask = game.heldKeys;
    // Swapping needs stage 1 or later and cutsceneActive. Each press swaps once.
    if(((game.pressedKeys & 0x800000) != 0 || (game.pressedKeys & 0x400000) != 0) && stage > 0 && cutsceneActive)
    {
      int tmp = heroIdx;
      heroIdx = partnerIdx;
      partnerIdx = tmp;
      if(objs[heroIdx][0] == 1 && selectedItem == 1)
        nextItem();
    }
    if((game.pressedKeys & 0x200) != 0)
    {
      game.soundManager.playEffect(2);
      nextItem();
    }
    // Either action bit, 0x20000 or 0x800, triggers handleHeroContact.
    if((game.pressedKeys & 0x20800) != 0)
      handleHeroContact();
    updateHeroCell();
    if(cooldown > 0)
      cooldown--;
    game.heroX = objs[heroIdx][5] >> 8;
    game.heroY = objs[heroIdx][6] >> 8;
    game.heroDir = objs[heroIdx][7];
    game.camXOut = camX;
    game.camYOut = camY;
  }

  /**
   * The cell key holds row modulo 8 in bits 13 to 15 and the column in the low bits, so a step
   * into a neighbouring cell changes it and sortPending runs once per cell entered. Example:
   * column 5, row 10 gives (2 << 13) + 5 = 16389.
   */
  private void updateHeroCell()
  {
    int cell = (objs[heroIdx][6] & 0xe000) + (objs[heroIdx][5] >> 13);
    if(cell != lastCellKey)
    {
      lastCellColumn = lastCellKey & ~0xe000;
      sortPending();
      lastCellKey = cell;
    }
  }

  /**
   * True only in stage 2, beyond column 18 and row 25.
   */
  private boolean inRestrictedArea(int i)
  {
    return stage == 2 && objs[i][5] >> 13 > 18 && objs[i][6] >> 13 > 25;
  }

  /**
   * Picks the pixel point an object heads for by its mode in column 2. Mode 4 keeps the stored
   * target, 5 takes the next waypoint pair without storing the offset, 6 and 10 take the hero, and
   * 7 takes the trail cell at trailCount. The direction to it goes in column 10, and column 12
   * drops to 0 so updateObject turns before moving.
   */
  private final void updateTarget(int i)
  {
    int i1 = objs[i][5] >> 8;
    int j1 = objs[i][6] >> 8;
    int tx = i1;
    int ty = j1;
    switch(objs[i][2])
    {
    case 4:
      tx = objs[i][8];
      ty = objs[i][9];
      break;

    // At the end of its path a kind 4 object is flagged for release instead of wrapping to the
    // first pair.
    case 5:
      int k1 = objs[i][3];
      int l1 = objs[i][18];
      k1 += 2;
      if(k1 >= waypoints[l1].length)
      {
        if(objs[i][1] == 4)
        {
          objs[i][14] |= 1;
          break;
        }
        k1 = 0;
      }
      tx = waypoints[l1][k1];
      ty = waypoints[l1][k1 + 1];
      break;

    case 6:
      tx = objs[heroIdx][5] >> 8;
      ty = objs[heroIdx][6] >> 8;
      break;

    // With no trail entry, mode 7 falls back to mode 5, records the case in game.lastError and
    // recomputes the target.
    case 7:
      if(trailCount < 0)
      {
        game.lastError = "AI Error";
        objs[i][2] = 5;
        updateTarget(i);
      } else
      {
        tx = (pathX[trailCount] << 5) + 16;
        ty = (pathY[trailCount] << 5) + 16;
      }
      break;

    case 10:
      tx = objs[heroIdx][5] >> 8;
      ty = objs[heroIdx][6] >> 8;
      break;
    }
    int dirTo = dirOf(tx - i1, ty - j1);
    objs[i][10] = dirTo;
    objs[i][8] = tx;
    objs[i][9] = ty;
    objs[i][12] = 0;
  }

  /**
   * Steps one path-following object in two phases kept in column 12. Phase 0 turns one eighth per
   * update toward column 10, then fixes the next target and may turn onto a diagonal. Phase 1
   * looks for the hero, then moves at its mode's speed. Modes: 4 detour after being blocked, 5
   * patrol, 6 chase, 7 follow the hero's trail.
   */
  private final void updateObject(int idx)
  {
    if(objs[idx][2] != 8)
      objs[idx][16]++;
    if(objs[idx][1] == 1)
    {
      tutX = objs[idx][5];
      tutY = objs[idx][6];
    }
    switch(objs[idx][2])
    {
    default:
      break;

    case 4:
    case 5:
    case 6:
    case 7:
      switch(objs[idx][12])
      {
      case 0:
      {
        // turnDiff is wrapped into -4 to 4 so the turn takes the short way. Example: facing 7 and
        // wanting 1, 1 - 7 = -6 becomes 2, two clockwise steps.
        int turnDiff = objs[idx][10] - objs[idx][7];
        if(turnDiff > 4)
          turnDiff -= 8;
        if(turnDiff < -4)
          turnDiff += 8;
        if(turnDiff > 0)
        {
          objs[idx][7]++;
          objs[idx][7] &= 7;
          break;
        }
        if(turnDiff < 0)
        {
          objs[idx][7]--;
          objs[idx][7] &= 7;
          break;
        }
        int x1 = objs[idx][5] >> 8;
        int y1 = objs[idx][6] >> 8;
        int x2 = x1;
        int y2 = y1;
        int tx2;
        int ty2;
        if(objs[idx][2] == 5)
        {
          int k1 = objs[idx][18];
          int l1 = objs[idx][3];
          l1 += 2;
          if(l1 >= waypoints[k1].length)
            l1 = 0;
          objs[idx][3] = l1;
          tx2 = waypoints[k1][l1];
          ty2 = waypoints[k1][l1 + 1];
          objs[idx][8] = tx2;
          objs[idx][9] = ty2;
        } else
        {
          tx2 = objs[idx][8];
          ty2 = objs[idx][9];
        }
        int dx = tx2 - x1;
        int dy = ty2 - y1;
        int curDir = objs[idx][7];
        // A target off both axes while facing a cardinal direction turns the object one step onto
        // a diagonal; the side depends on the sign of dx * dy and on which offset is larger.
        // Example: facing 0 with dx 10 and dy -40 gives diagEdge 1 and dx < dy, so facing 1.
        if(dx * dy != 0 && (curDir & 1) == 0)
        {
          int diagEdge = -1;
          if(dx * dy < 0)
            diagEdge = 1;
          if(dx < 0)
            dx = -dx;
          if(dy < 0)
            dy = -dy;
          int newDir;
          if(dx < dy)
            newDir = curDir + diagEdge;
          else
            newDir = curDir - diagEdge;
          objs[idx][7] = newDir & 7;
        }
        objs[idx][12] = 1;
        break;
      }

      case 1:
      {
        // Sighting the hero switches to chase mode 6 at once, except in modes 6 and 10 or with
        // cheerElf; leaving mode 7 drops the trail.
        if(objs[idx][2] != 6 && objs[idx][2] != 10 && !cheerElf && seesHero(idx))
        {
          if(objs[idx][2] == 7)
            trailCount = -2;
          objs[idx][2] = 6;
          updateTarget(idx);
          return;
        }
        int x3 = objs[idx][5] >> 8;
        int y3 = objs[idx][6] >> 8;
        int tx3 = objs[idx][8];
        int ty3 = objs[idx][9];
        // modeSpeed[mode - 4] gives 768, 512, 1536 and 2560 for modes 4 to 7, that is 3, 2, 6 and
        // 10 px per update. With cheerElf, exitObj instead runs at 800 on parts of paths 0 and 3,
        // chosen by pair offset.
        int speed = modeSpeed[objs[idx][2] - 4];
        if(!cheerElf)
          touchesDoor(idx);
        else
        if(idx == exitObj && (objs[idx][18] == 0 && objs[idx][3] > 22 || objs[idx][18] == 3 && objs[idx][3] > 12 && objs[idx][3] < 22))
          speed = 800;

        //move along the path, turn aside when blocked
        boolean stepped = moveAndTurn(idx, speed);
        // When blocked, a door in the way is asked to open and the object waits; otherwise it
        // starts a detour.
        if(stepped)
        {
          if(touchesDoor(idx))
            break;
          setTargetAhead(idx);
          break;
        }

        boolean passed = stepToward(idx);

        // On passing the target, every mode but 4 snaps onto it, so the next leg starts from the
        // exact point.
        if(passed && objs[idx][2] != 4)
        {
          objs[idx][5] = tx3 << 8;
          objs[idx][6] = ty3 << 8;
        }
        switch(objs[idx][2])
        {
        // Detour step done: the object keeps a wall on its left. If the cell to its left (dir - 2)
        // is free it turns into it, opening a door found there. If that cell is blocked, holds a
        // type 5 or 3 object, or is (tileX, tileY), it goes one cell further ahead, or turns right
        // again through setTargetAhead when that cell is also taken.
        case 4:
          if(passed)
          {
            int dir = objs[idx][7];
            int dir2 = dir - 2 & 7;
            int tx2 = x3 + (dirDx[dir2] >> 3) >> 5;
            int ty2 = y3 - (dirDx[dir2 + 2] >> 3) >> 5;
            byte ob2 = tileObjIdx[ty2][tx2];
            if(ob2 != -1)
              switches[ob2][2] = 1;
            byte os2 = tileSpriteIdx[ty2][tx2];
            if(blocked[ty2][tx2] && ob2 == -1 || os2 != -1 && (objs[os2][0] == 5 || objs[os2][0] == 3) || tx2 == tileX && ty2 == tileY)
            {
              int tx = x3 + (dirDx[dir] >> 3) >> 5;
              int ty = y3 - (dirDx[dir + 2] >> 3) >> 5;
              byte os = tileSpriteIdx[ty][tx];
              if(os != -1 && (objs[os][0] == 5 || objs[os][0] == 3) || tx == tileX && ty == tileY)
                setTargetAhead(idx);
              else
              {
                objs[idx][8] += dirDx[dir] >> 3;
                objs[idx][9] -= dirDx[dir + 2] >> 3;
              }
            } else
            {
              objs[idx][8] = toCenterX(tx2);
              objs[idx][9] = toCenterY(ty2);
              updateTarget(idx);
            }
          }
          break;

        case 5:
          if(passed)
            updateTarget(idx);
          break;

        // After a chase leg, an object that lost sight of the hero starts following a new trail
        // (mode 7) when trailCount shows none; otherwise it goes back to patrol.
        case 6:
        case 10:
          if(passed)
          {
            if(!seesHero(idx))
            {
              if(trailCount != -2)
              {
                objs[idx][2] = 5;
              }
              else
              {
                objs[idx][2] = 7;
                trailCount = -1;
                updateTrail();
              }
            }
            updateTarget(idx);
            break;
          }
          if(stepped)
          {
            updateTarget(idx);
          }
          break;

        // trailCount counts down toward index 0, the newest entry, and at 0 the trail is refreshed
        // first. Once the trail has been dropped the object patrols again.
        case 7:
          if(passed)
          {
            if(trailCount == -2)
              objs[idx][2] = 5;
            else
            {
              if(trailCount == 0)
                updateTrail();
              trailCount--;
            }
            updateTarget(idx);
          }
          break;

        default:
          break;
        }
        break;
      }

      default:
        break;
      }
      break;
    }
  }

  /**
   * Faces a quarter turn clockwise, rounding a diagonal on to the next cardinal direction, and
   * aims in mode 4 at the centre of the next cell that way. Example: facing 1 gives 3, rounded to
   * 4 (down); facing 0 gives 2 (right).
   */
  private final void setTargetAhead(int idx)
  {
    objs[idx][2] = 4;
    int dir = objs[idx][7];
    dir += 2;
    if((dir & 1) != 0)
      dir++;
    dir &= 7;
    objs[idx][8] = toCenterX(objs[idx][5] + (dirDx[dir] << 5) >> 13);
    objs[idx][9] = toCenterX(objs[idx][6] - (dirDx[dir + 2] << 5) >> 13);
    updateTarget(idx);
  }

  /**
   * Returns true once the object has passed its target along its facing, and never in mode 10.
   * Example: facing 2 (right), true once cx > tx.
   */
  private final boolean stepToward(int idx)
  {
    if(objs[idx][2] == 10)
      return false;

    int cx = objs[idx][5] >> 8;
    int cy = objs[idx][6] >> 8;
    int tx = objs[idx][8];
    int ty = objs[idx][9];
    boolean flag = false;
    switch(objs[idx][7])
    {
    case 0:
      flag = cy < ty;
      break;

    case 2:
      flag = cx > tx;
      break;

    case 4:
      flag = cy > ty;
      break;

    case 6:
      flag = cx < tx;
      break;

    //diagonals: once one axis is reached, snap to it and turn onto the other
    case 1:
      flag = cx > tx && cy < ty;
      if(!flag)
      {
        if(cx > tx)
        {
          objs[idx][7]--;
          objs[idx][5] = tx << 8;
        }
        if(cy < ty)
        {
          objs[idx][7]++;
          objs[idx][6] = ty << 8;
        }
      }
      break;

    case 3:
      flag = cx > tx && cy > ty;
      if(!flag)
      {
        if(cx > tx)
        {
          objs[idx][7]++;
          objs[idx][5] = tx << 8;
        }
        if(cy > ty)
        {
          objs[idx][7]--;
          objs[idx][6] = ty << 8;
        }
      }
      break;

    case 7:
      flag = cx < tx && cy < ty;
      if(!flag)
      {
        if(cx < tx)
        {
          objs[idx][7] = 0;
          objs[idx][5] = tx << 8;
        }
        if(cy < ty)
        {
          objs[idx][7]--;
          objs[idx][6] = ty << 8;
        }
      }
      break;

    case 5:
      flag = cx < tx && cy > ty;
      if(!flag)
      {
        if(cx < tx)
        {
          objs[idx][7]--;
          objs[idx][5] = tx << 8;
        }
        if(cy > ty)
        {
          objs[idx][7]++;
          objs[idx][6] = ty << 8;
        }
      }
      break;
    }
    return flag;
  }

  /**
   * Probes the cell ahead (mode 2 opens any owner's door) and starts opening a closed or closing
   * door on the object's own cell. Returns true when the own cell is a door cell or probeDoor
   * reports 2.
   */
  private final boolean touchesDoor(int idx)
  {
    int hit = probeDoor(2, objs[idx][5], objs[idx][6], objs[idx][7], false);
    byte sw = tileObjIdx[objs[idx][6] >> 13][objs[idx][5] >> 13];
    if(sw != -1 && (switches[sw][2] == 0 || switches[sw][2] == 3))
      switches[sw][2] = 1;
    return hit == 2 || sw != -1;
  }

  /**
   * Three tests: distance, one midpoint cell and a field of view. distSq above 3000, about 54 px,
   * fails. The sum of both positions >> 13 is twice the midpoint cell, halved by >> 1, and only
   * that cell is checked for blocking. Sight needs the difference between facing plus head offset
   * (column 17) and the direction to the hero to be 7, 0 or 1 eighths.
   */
  private final boolean seesHero(int idx)
  {
    if((scrollState == 4 || scrollState == 3) && stage == 0 && touchedFlag)
      return false;
    if(idx == lastTargetIdx && inRestrictedArea(heroIdx) && blockMove)
      return false;
    int dx = objs[heroIdx][5] - objs[idx][5] >> 8;
    int dy = objs[heroIdx][6] - objs[idx][6] >> 8;
    distSq = dx * dx + dy * dy;
    if(distSq > 3000)
      return false;
    int row = objs[heroIdx][6] + objs[idx][6] >> 13;
    int col = objs[heroIdx][5] + objs[idx][5] >> 13;
    if(blocked[row >> 1][col >> 1])
      return false;
    int bd = objs[idx][7] + objs[idx][17] - dirOf(dx, dy);
    bd = bd & 7;
    return bd < 2 || bd == 7;
  }

  /**
   * Maps a vector, screen y down, to one of 8 directions, 0 up and clockwise. An axis direction is
   * chosen when the smaller component is under a quarter of the larger, else a diagonal. angleDiff
   * keeps the smaller component for axis results and |k - l| for diagonals. Examples: (10, -100)
   * gives 0 with angleDiff 10; (100, 100) gives 3 with angleDiff 0.
   */
  private final int dirOf(int i, int j)
  {
    byte byte0 = 1;
    int k;
    if(i > 0)
      k = i;
    else
      k = -i;
    int l;
    if(j > 0)
      l = j;
    else
      l = -j;
    angleDiff = k - l;
    if(k < l >> 2)
    {
      byte0 = 0;
      angleDiff = k;
    } else
    if(l < k >> 2)
    {
      byte0 = 2;
      angleDiff = l;
    }
    if(j > 0)
      byte0 = (byte)(4 - byte0);
    if(i < 0)
      byte0 = (byte)(8 - byte0);
    if(angleDiff < 0)
      angleDiff = -angleDiff;
    return byte0 & 7;
  }

  /**
   * Ramps speed toward target, advances the walk cycle, sets moving flag 8 and moves; returns true
   * when a blocked cell stopped either axis.
   */
  private final boolean moveAndTurn(int idx, int target)
  {
    approachSpeed(idx, target, 512);
    int acc = objs[idx][11];
    objs[idx][13] += acc >> 3;
    if(objs[idx][13] >= 1536)
      objs[idx][13] -= 1536;
    if(objs[idx][13] <= 0)
      objs[idx][13] += 1536;
    objs[idx][14] |= 8;
    return moveObject(idx, acc);
  }

  private void fireShot()
  {
    // Shots are only possible once cooldown, set to 6 by nextItem, has run out. Each shot uses one
    // round and spawns 16 px ahead of the hero.
    if(cooldown == 0 && ammo > 0)
    {
      int dir = objs[heroIdx][7];
      int b = spawnObject(6, objs[heroIdx][5] + (dirDx[dir] << 4), objs[heroIdx][6] - (dirDx[dir + 2] << 4), false);
      objs[b][7] = dir;
      objs[b][11] = 4096;
      game.soundManager.playEffect(4);
      objs[heroIdx][16] = 0;
      ammo--;
      needsRedraw = true;
    }
  }

  private final void nextItem()
  {
    int c = selectedItem;
    // Tries the next three items and then back to the current one. An item is taken only if its
    // bit is set in actionMask; 0 is always allowed, so the loop always ends. Example: mask 0b1010
    // goes from 0 to 1, from 1 to 3, from 3 to 0.
    for(int i = 0; i < 4; i++)
    {
      if(++c == 4)
        c = 0;
      if((actionMask & 1 << c) == 0 && c != 0)
        continue;
      if(cutsceneActive && objs[heroIdx][0] != 2 && c == 1)
        continue;
      selectedItem = c;
      cooldown = 6;
      needsRedraw = true;
      return;
    }

  }

  /**
   * Toward a target of 0 or more, speed rises by fx and falls by 4 * fx, stopping at 0. Toward a
   * negative target it falls by fx and rises by 4 * fx up to 0. Example with fx 512: 2560 to 0
   * takes two steps, 512 then 0.
   */
  private final void approachSpeed(int idx, int target, int fx)
  {
    if(objs[idx][11] == target)
      return;
    if(target >= 0)
    {
      if(objs[idx][11] > target)
      {
        objs[idx][11] -= fx << 2;
        if(objs[idx][11] < 0)
          objs[idx][11] = 0;
      } else
      {
        objs[idx][11] += fx;
        if(objs[idx][11] > target)
          objs[idx][11] = target;
      }
    } else
    if(objs[idx][11] < target)
    {
      objs[idx][11] += fx << 2;
      if(objs[idx][11] > 0)
        objs[idx][11] = 0;
    } else
    {
      objs[idx][11] -= fx;
      if(objs[idx][11] < target)
        objs[idx][11] = target;
    }
  }

  /**
   * Moves by k1 along the facing one axis at a time: x first, then y from the new x. A step into a
   * blocked cell is undone for that axis only, so objects slide along walls. Returns true if
   * either axis was blocked, and for the hero that also records a trail step.
   */
  private final boolean moveObject(int idx, int k1)
  {
    if(k1 == 0)
      return false;
    int i1 = objs[idx][5];
    int j1 = objs[idx][6];
    int dir_idx = objs[idx][7];
    boolean flag = false;
    int i = i1;
    int j = j1;
    int l = i1 + (dirDx[dir_idx] * k1 >> 8);
    if(blocked[j1 >> 13][l >> 13])
    {
      if(objs[idx][0] == 13)
      {
        l &= 0x1f;
        j = j1;
      } else
      {
        l = i;
        j = j1;
      }
      flag = true;
    }
    int k = l;
    int i2 = j;
    j = j - (dirDx[dir_idx + 2] * k1 >> 8);
    if(blocked[j >> 13][l >> 13])
    {
      if(objs[idx][0] == 13)
      {
        l = k;
        j &= 0x1f;
      } else
      {
        l = k;
        j = i2;
      }
      flag = true;
    }
    objs[idx][5] = l;
    objs[idx][6] = j;
    if(idx == heroIdx && flag)
      updateTrail();
    return flag;
  }

  /**
   * Checks each pair of active objects not flagged 2 once, with a square test on the combined
   * collisionRadius in fixed point. ea is the lower type of the pair, so each rule below is
   * written for one order only. Bullets hit type 2 objects; the hero removes type 13, leaving a
   * marker; type 7 kind 1 stops a kind 4 type 2. The hero or partner picks up type 7, reaches exit
   * type 11 or is caught by type 15, and solid pairs (flag 4 on both) catch, separate and push
   * apart.
   */
  private final void resolveCollisions()
  {
    for(int a = activeHead; a != -1; a = objs[a][4])
    {
      if((objs[a][14] & 2) != 0)
        continue;

      for(int b = objs[a][4]; b != -1; b = objs[b][4])
      {
        if((objs[b][14] & 2) != 0)
          continue;

        int dist = collisionRadius[objs[a][0]] + collisionRadius[objs[b][0]] << 8;
        int v = objs[a][5] - objs[b][5];
        if(v <= -dist || v >= dist)
          continue;

        v = objs[a][6] - objs[b][6];
        if(v <= -dist || v >= dist)
          continue;

        int ea;
        int eb;
        if(objs[a][0] < objs[b][0])
        {
          ea = a;
          eb = b;
        } else
        {
          ea = b;
          eb = a;
        }

        // Each hit removes the bullet and takes one from column 15, and the type 2 object goes at
        // 0, leaving a type 4 object that lasts 6 updates. Example: the script's 3 means the third
        // hit.
        if(objs[eb][0] == 6 && objs[ea][0] == 2)
        {
          objs[eb][14] |= 1;
          if(--objs[ea][15] == 0)
          {
            objs[ea][14] |= 1;
            int newExplosion = spawnObject(4, objs[ea][5], objs[ea][6], false);
            objs[newExplosion][15] = 5;
          }
        }

        if(objs[eb][0] == 6)
          continue;

        if(objs[eb][0] == 13 && objs[ea][0] == 1)
        {
          spawnMarker(objs[eb][5], objs[eb][6], 2);
          objs[eb][14] |= 1;
          continue;
        }

        if(objs[eb][0] == 7 && objs[eb][1] == 1 && objs[ea][0] == 2 && objs[ea][1] == 4)
        {
          objs[ea][2] = 8;
          objs[eb][14] |= 1;
          continue;
        }

        if(objs[ea][0] == 1 || objs[ea][0] == 2 && objs[ea][1] == 1)
        {
          switch(objs[eb][0])
          {
          case 7:
            if(objs[eb][1] == 3)
            {
              objs[exitObj][2] = 5;
            }
            objs[eb][14] |= 1;
            continue;

          // Stage 0 needs items 1 and 2 (mask bits 2 and 4), stage 1 needs cutsceneActive and item
          // 1, and stage 2 needs hero and partner within one cell of each other.
          case 11:
            if(stage == 0)
            {
              if((actionMask & 4) != 0 && (actionMask & 2) != 0)
                completeLevel();
              break;
            }
            if(stage == 1)
            {
              if(cutsceneActive && (actionMask & 2) != 0)
                completeLevel();
              break;
            }
            if(stage == 2)
            {
              int ix2 = objs[heroIdx][5] >> 13;
              int iy2 = objs[heroIdx][6] >> 13;
              int jx2 = objs[partnerIdx][5] >> 13;
              int jy2 = objs[partnerIdx][6] >> 13;
              if(Math.abs(ix2 - jx2) <= 1 && Math.abs(iy2 - jy2) <= 1)
                completeLevel();
            }
            break;

          case 15:
            gameOverKind = 0;
            if(!immune)
              caught = true;
            catchKind = 4;
            break;

          default:
            break;
          }
        }

        if((objs[ea][14] & objs[eb][14] & 4) != 0)
        {
          // A type 1 hero touching a type 2 object below mode 8 that is not kind 1 is caught. In
          // the stage 2 restricted area the catch waits in update as catchKind 2; elsewhere the
          // fade starts now, with the game over text chosen by the object's kind. The method
          // returns, leaving later pairs for the next update.
          if(objs[ea][0] == 1 && objs[eb][0] == 2 && !immune && objs[eb][2] < 8 && objs[eb][1] != 1)
          {
            caught = true;
            if(inRestrictedArea(heroIdx))
            {
              alarmFlag = false;
              catchKind = 2;
              game.soundManager.playEffect(7);
            }
            else
            {
              if(objs[eb][1] == 0)
                gameOverKind = 1;
              else
                gameOverKind = 2;

              startDeath();
              game.soundManager.playEffect(0);
            }
            return;
          }
          // Two type 2 objects step apart when neither is kind 1; if one is the controllable kind
          // 1, the level is lost.
          if(objs[ea][0] == 2 && objs[eb][0] == 2 && !immune)
          {
            if(objs[ea][1] != 1 && objs[eb][1] != 1)
              separateGuards(ea, eb);
            else
            {
              gameOverKind = 1;
              startDeath();
              game.soundManager.playEffect(0);
            }
          }

          //push both apart until they no longer overlap
          int v2;
          // Each pass moves each object not flagged 0x200 away from the pair's midpoint by its
          // offset >> solidLevel, undoing an axis that would enter a blocked cell. Example: a hero
          // (level 1) at 0 and a type 2 object (level 2) at 1000 share midpoint 500 and move to
          // -250 and 1125.
          do
          {
            int ex1 = objs[ea][5];
            int ey1 = objs[ea][6];
            int ex2 = objs[eb][5];
            int ey2 = objs[eb][6];
            int emx = ex1 + ex2 >> 1;
            int emy = ey1 + ey2 >> 1;
            if((objs[ea][14] & 0x200) == 0)
            {
              objs[ea][5] += objs[ea][5] - emx >> solidLevel[objs[ea][0]];
              if(blocked[objs[ea][6] >> 13][objs[ea][5] >> 13])
                objs[ea][5] = ex1;
              objs[ea][6] += objs[ea][6] - emy >> solidLevel[objs[ea][0]];
              if(blocked[objs[ea][6] >> 13][objs[ea][5] >> 13])
                objs[ea][6] = ey1;
            }

            if((objs[eb][14] & 0x200) == 0)
            {
              objs[eb][5] += objs[eb][5] - emx >> solidLevel[objs[eb][0]];
              if(blocked[objs[eb][6] >> 13][objs[eb][5] >> 13])
                objs[eb][5] = ex2;
              objs[eb][6] += objs[eb][6] - emy >> solidLevel[objs[eb][0]];
              if(blocked[objs[eb][6] >> 13][objs[eb][5] >> 13])
                objs[eb][6] = ey2;
            }
            // Objects on one spot, or held or blocked on every side, cannot move apart.
            if(objs[ea][5] == ex1 && objs[ea][6] == ey1 && objs[eb][5] == ex2 && objs[eb][6] == ey2)
              break;

            int v2x = objs[ea][5] - objs[eb][5];
            if(v2x < 0)
              v2x = -v2x;
            int v2y = objs[ea][6] - objs[eb][6];
            if(v2y < 0)
              v2y = -v2y;
            // Distance is estimated as the larger axis plus a quarter of the smaller. Example:
            // (300, 400) gives 475, against a true 500. The loop repeats until that reaches the
            // combined radius, or until neither object moves.
            if(v2x > v2y)
              v2 = v2x + (v2y >> 2);
            else
              v2 = v2y + (v2x >> 2);
          } while(v2 < dist);
        }

        // Patrolling objects other than kind 4 re-aim after a contact, since pushing may have
        // moved them.
        if(objs[ea][0] == 2 && objs[ea][2] == 5 && objs[ea][1] != 4)
        {
          updateTarget(ea);
        }

        if(objs[eb][0] == 2 && objs[eb][2] == 5 && objs[eb][1] != 4)
        {
          updateTarget(eb);
        }
      }
    }
  }

  /**
   * Adds the level's time to totalMillis, stores actionMask and ammo in saveValues 4 and 5, and
   * advances stage before game.showLevelComplete takes over.
   */
  private void completeLevel()
  {
    // Elapsed time excludes pauses. Stage 3 ends the run rather than choosing the next briefing.
    levelMillis = System.currentTimeMillis() - startMillis - pauseMillis;
    game.soundManager.playEffect(1);
    totalMillis += levelMillis;
    game.saveValues[4] = actionMask;
    game.saveValues[5] = ammo;
    stage++;
    if(stage == 3)
    {
      scrollState = 2;
      game.initialized = false;
      game.showLevelComplete();
    } else
    {
      game.stepIndex = stage;
      game.initialized = false;
      game.showLevelComplete();
    }
  }

  /**
   * Moves one of two touching type 2 objects aside; i and j swap when i patrols (mode 5) or is in
   * mode 8, so then the first one moves. It faces a quarter turn clockwise from the other and
   * steps 6 px, or if blocked faces opposite the other and steps again, then re-aims. Nothing
   * happens with cheerElf.
   */
  private void separateGuards(int i, int j)
  {
    if(cheerElf)
      return;
    if(objs[i][2] == 5 || objs[i][2] == 8)
    {
      int k = i;
      i = j;
      j = k;
    }
    objs[j][7] = objs[i][7] + 2 & 7;
    if(moveObject(j, 1536))
    {
      objs[j][7] = objs[i][7] + 4 & 7;
      moveObject(j, 1536);
    }
    updateTarget(j);
  }

  /**
   * Spawns a type 8 object at fixed point (x, y) with mode 3, i in column 12 and 7 in column 11,
   * and plays effect 0.
   */
  private final int spawnMarker(int x, int y, int i)
  {
    int j = spawnObject(8, x, y, false);
    objs[j][2] = 3;
    objs[j][12] = i;
    game.soundManager.playEffect(0);
    objs[j][11] = 7;
    return j;
  }

  /**
   * Draws active objects in list order. spawnObject and sortPending push onto the head, so those
   * objects are drawn first and end up beneath the rest.
   */
  private final void drawObjects()
  {
    for(int i = activeHead; i != -1; i = objs[i][4])
    {
      int sx = (objs[i][5] >> 8) - camX;
      int sy = (objs[i][6] >> 8) - camY + 32;
      setViewClip();
      switch(objs[i][0])
      {
      case 1:
        // Door updates draw before the sprite while showRoom is false, so the mask drawn by
        // drawFlashMask covers them too.
        if(!showRoom)
          updateDoors();
        drawObjectSprite(sx, i, sy);
        if(showRoom)
          updateDoors();
        break;

      case 2:
      {
        // Type 2 objects below mode 8 show a red view cone while no catch runs, unless
        // saveValues[1] is 2: a 90 degree arc of radius 55 around facing plus head offset, edged
        // by lines one eighth to each side (dirDx * 110 >> 9 is 55 px). Example: facing 0 gives
        // arc start 135 and extent -90, covering 135 to 45 degrees, straight up.
        if(objs[i][2] < 8 && !caught && game.saveValues[1] != 2)
        {
          gfx.setColor(0xff0000);
          int ai = objs[i][7] + objs[i][17] & 7;
          gfx.drawArc(sx - 55, sy - 55, 110, 110, arcAngles[ai], -90);
          ai--;
          ai &= 7;
          int lx = sx + (dirDx[ai] * 110 >> 9);
          int ly = sy - (dirDx[ai + 2 & 7] * 110 >> 9);
          gfx.drawLine(sx, sy, lx, ly);
          ai += 2;
          ai &= 7;
          int rx = sx + (dirDx[ai] * 110 >> 9);
          int ry = sy - (dirDx[ai + 2 & 7] * 110 >> 9);
          gfx.drawLine(sx, sy, rx, ry);
        }
        int l1;
        int l2;
        if(objs[i][1] == 0)
        {
          l1 = spriteDehBody;
          l2 = spriteDehHead;
        } else
        if(objs[i][1] == 2)
        {
          l1 = spriteMonsterBody;
          l2 = spriteMonsterHead;
        } else
        {
          l1 = (actionMask & 2) > 0 ? spriteTutBodyArmed : spriteTutBody;
          l2 = spriteTutHead;
        }
        // The head sits 4 px (dirDx >> 6) behind the body against the facing. Mode 9 objects are
        // drawn only while column 15 is below 4.
        int dir = objs[i][7];
        int hx = sx - (dirDx[dir] >> 6);
        int hy = sy + (dirDx[dir + 2] >> 6);
        boolean flag = objs[i][2] != 9;
        if(objs[i][2] == 9)
          flag = objs[i][15] < 4;
        if(flag)
        {
          drawSprite(i, sx, sy);
          drawRotated(l1, 32, sx, sy, objs[i][7]);
          drawRotated(l2, 32, hx, hy, pickFrame(i));
        }
        break;
      }

      case 3:
        if(objs[i][7] == 0)
        {
          // The frame follows partnerWakeTimer * 5 / 40, frames 0 to 4 over its 38 counts (16
          // gives 2), and stays at 4 once cutsceneActive.
          int k1;
          if(partnerWakeTimer != 0)
            k1 = partnerWakeTimer * 5 / 40;
          else
          if(cutsceneActive)
            k1 = 4;
          else
            k1 = 0;
          drawStripFrame(spriteSarcophagus, 32, sx, sy, k1);
        }
        break;

      case 4:
        drawStripFrame(spriteCollapse, 32, sx, sy, 0);
        break;

      case 5:
        setViewClip();
        // Variant 1 from stage 1 uses the stand strip: frame 0 when open, 1 during the wake-up, 2
        // otherwise. Other type 5 objects take a containers cell by state and variant, and an open
        // one with content shows its item icon.
        if(objs[i][11] == 1 && stage >= 1)
        {
          if(objs[i][2] == 1)
          {
            drawStripFrame(spriteStand, 32, sx, sy, 0);
            break;
          }
          if(partnerWakeTimer != 0)
          {
            drawStripFrame(spriteStand, 32, sx, sy, 1);
            break;
          }
          drawStripFrame(spriteStand, 32, sx, sy, 2);
          break;
        }
        drawFrame(spriteContainers, 32, sx, sy, objs[i][2], objs[i][11]);
        if(objs[i][2] == 1 && objs[i][1] != -1)
          drawStripFrame(spriteItems, 20, sx, sy, objs[i][1]);
        break;

      case 6:
        gfx.drawImage(sprites[spriteBullet], sx, sy, 3);
        break;

      case 14:
        // Type 14 draws at its target point, not its own position.
        if(objs[i][10] != -1 && grenadeIdx != -1)
          drawRotated(spriteJunction, 12, (objs[i][8] >> 8) - camX, (objs[i][9] >> 8) - camY + 32, objs[i][10]);
        break;

      case 15:
        drawStripFrame(spriteExhibits, 32, sx, sy, objs[i][7]);
        break;

      // During a laser catch the laser alternates frames 0 and 1 with catchTimer; the beam is
      // drawn from 4 px up and left of it to the traced end.
      case 16:
        gfx.setColor(0xff0000);
        if(caught && catchKind == 4)
          drawStripFrame(spriteLaser, 32, sx, sy, catchTimer % 2);
        else
          drawStripFrame(spriteLaser, 32, sx, sy, 0);
        if(aimEnabled)
        {
          int tx = (objs[i][8] >> 8) - camX;
          int ty = (objs[i][9] >> 8) - camY + 32;
          gfx.drawLine(sx - 4, sy - 4, tx, ty);
        }
        break;

      default:
        break;
      }
    }

    gfx.setClip(0, 0, 176, 176);
  }

  /**
   * Draws a type 1 object: flash mask when showRoom is off, legs, body frame bodyFrameBase + 1,
   * then the head 4 px behind, turned by pickFrame.
   */
  private void drawObjectSprite(int x, int obj, int y)
  {
    if(!showRoom)
      drawFlashMask(x, y, objs[obj][7]);
    drawSprite(obj, x, y);
    drawRotated(bodyFrameBase + 1, 32, x, y, objs[obj][7]);

    int dir = objs[obj][7];
    int hx = x - (dirDx[dir] >> 6);
    int hy = y + (dirDx[dir + 2] >> 6);
    int frame = pickFrame(obj);
    drawRotated(bodyFrameBase, 32, hx, hy, frame);
  }

  /**
   * Draws the flash image around (x, y) in the facing direction and blacks out the play area
   * outside its bounding box. Cardinal facings turn the flash image by flipModes, swapping width
   * and height for 2 and 6, and tileOffsets shifts it by half-sizes: facing 0 gives x - w / 2 and
   * y - h, centred above. Diagonals place the diagonal image in the quadrant from tileOffsets2:
   * facing 1 gives (x, y - h), up and right.
   */
  private void drawFlashMask(int x, int y, int dir)
  {
    gfx.setColor(0);
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    int clipW;
    int clipH;
    int clipX;
    int clipY;
    if(dir % 2 == 0)
    {
      int[] offsets = tileOffsets[dir / 2];
      int imgW = sprites[spriteFlash].getWidth();
      int imgH = sprites[spriteFlash].getHeight();
      if(dir % 4 == 0)
      {
        clipW = imgW;
        clipH = imgH;
      } else
      {
        clipW = imgH;
        clipH = imgW;
      }
      clipX = x - offsets[0] * clipW / 2;
      clipY = y - offsets[1] * clipH / 2;
      gfx.setClip(clipX, Math.max(clipY, 32), clipW, clipH);
      gfx.drawRegion(sprites[spriteFlash], 0, 0, imgW, imgH, flipModes[dir], clipX, clipY, 20);
    } else
    {
      int[] offsets = tileOffsets2[dir / 2];
      if((dir - 1) % 4 == 0)
      {
        clipW = sprites[spriteFlashDiagonal].getWidth();
        clipH = sprites[spriteFlashDiagonal].getHeight();
      } else
      {
        clipW = sprites[spriteFlashDiagonal].getWidth();
        clipH = sprites[spriteFlashDiagonal].getHeight();
      }
      clipX = x - offsets[0] * clipW;
      clipY = y - offsets[1] * clipH;
      gfx.setClip(clipX, Math.max(clipY, 32), clipW, clipH);
      gfx.drawRegion(sprites[spriteFlashDiagonal], 0, 0, clipW, clipH, flipModes[dir], clipX, clipY, 20);
    }
    gfx.setClip(0, 32, 176, 176);
    gfx.setColor(0);
    gfx.fillRect(0, 0, clipX, 176);
    gfx.fillRect(clipX + clipW, 0, 176 - clipX - clipW, 176);
    gfx.fillRect(0, 0, 176, clipY);
    gfx.fillRect(0, clipY + clipH, 176, 176 - clipY - clipH);
  }

  //Tests whether the segment (x1,y1)-(x2,y2) passes within r of (cx,cy)
  private boolean isCollidingSegment(int x1, int y1, int x2, int y2, int cx, int cy, int r)
  {
    // With A the start and D the segment, both relative to the centre, |A + tD|² - r² = a t² + b t
    // + c for t in 0 to 1. b > 0 puts the nearest point before the start, so only the start is
    // tested; a vertex inside the segment is tested by 4ac - b² < 0; otherwise the end, t = 1.
    // Longs keep the squares from overflowing. Example: (0, 0) to (100, 0) against (50, 10) with r
    // 16 gives a 10000, b -10000, c 2344, and 4ac - b² = -6240000, a hit.
    long ax = x1 - cx;
    long ay = y1 - cy;
    long bx = x2 - cx;
    long by = y2 - cy;
    long dx = bx - ax;
    long dy = by - ay;
    long a = dx * dx + dy * dy;
    long b = 2L * (ax * dx + ay * dy);
    long c = ax * ax + ay * ay - r * r;
    if(b > 0L)
      return c < 0L;
    if(-b < 2L * a)
      return 4L * a * c - b * b < 0L;
    return a + b + c < 0L;
  }

  /**
   * A still object shows spriteLegs1. A moving one (flag 8) takes 1535 >> 8 = 0 to 5 from the walk
   * cycle, folded to 0, 1, 2, 3, 2, 1 by 6 - idx.
   */
  private final void drawSprite(int obj, int x, int y)
  {
    if((objs[obj][14] & 8) == 0)
    {
      drawRotated(spriteLegs1, 32, x, y, objs[obj][7]);
      return;
    }
    int idx = objs[obj][13] >> 8;
    if(idx > 3)
      idx = 6 - idx;
    drawRotated(spriteLegsBase + idx, 32, x, y, objs[obj][7]);
  }

  //Head direction, occasionally glancing to the side while idle
  private int pickFrame(int i)
  {
    // After 20 idle updates in normal play, and for type 2 only while patrolling, the head offset
    // in column 17 may change on even idle counts when a random byte's low three bits are 0. It
    // goes back to 0 if turned, else to +1 or -1 by another random bit. Otherwise the offset is
    // reset to 0.
    int j = objs[i][7];
    if(scrollState == 0 && objs[i][16] >= 20 && (objs[i][0] != 2 || objs[i][2] == 5))
    {
      if((randomBytes[byteCursor++ & 0xff] & 7) == 0 && (objs[i][16] & 1) == 0)
      {
        if(objs[i][17] != 0)
        {
          objs[i][17] = 0;
          return j;
        }
        if((randomBytes[byteCursor++ & 0xff] & 1) == 0)
          objs[i][17] = 1;
        else
          objs[i][17] = -1;
      }
      return j + objs[i][17] & 7;
    }
    objs[i][17] = 0;
    return j;
  }

  private final void drawStripFrame(int sprite, int frameSize, int positionX, int positionY, int frame)
  {
    int posX = positionX - (frameSize >> 1);
    int posY = positionY - (frameSize >> 1);
    if(posX < -frameSize || posX > 176)
      return;
    if(posY < 32 - frameSize || posY > 176)
      return;

    // The frame is an index into a horizontal strip. Example: frame 2 of a 32 px strip is read
    // from x 64.
    int frameX = frame * frameSize;
    if(posY < 32)
      gfx.setClip(posX, 32, frameSize, 176);
    else
      gfx.setClip(posX, posY, frameSize, 176);
    Image image = sprites[sprite];
    gfx.drawImage(image, posX - frameX, posY, 20);
    gfx.setClip(0, 32, 176, 176);
  }

  /**
   * Each sprite holds two frames side by side: straight at x 0 and diagonal at x size. Odd
   * rotations take the diagonal frame, and rotation >> 1 picks a quarter-turn transform. Example:
   * rotation 3 draws the diagonal frame turned 90 degrees.
   */
  private final void drawRotated(int sprite, int size, int positionX, int positionY, int rotation)
  {
    int srcX = 0;
    int srcY = 0;
    if((rotation & 1) != 0)
      srcX = size;
    int flip = rotateSlots[rotation >> 1];
    int posX = positionX - (size >> 1);
    int posY = positionY - (size >> 1);
    if(posX < -size || posX > 176)
      return;
    if(posY < 32 - size || posY > 176)
      return;

    int clipStart = 0;
    if(posY < 32)
      clipStart = 32 - posY;
    // The clip, not the source region, cuts the rows above the HUD line, whichever way the frame
    // is turned.
    gfx.setClip(posX, posY + clipStart, size, size - clipStart);
    gfx.drawRegion(sprites[sprite], srcX, srcY, size, size, flip, posX, posY, 20);
    gfx.setClip(0, 32, 176, 176);
  }

  /**
   * Reads cell (offsetX, offsetY) of a grid of frameSize squares; rows above the HUD line are
   * clipped off.
   */
  private final void drawFrame(int sprite, int frameSize, int positionX, int positionY, int offsetX, int offsetY)
  {
    int posX = positionX - (frameSize >> 1);
    int posY = positionY - (frameSize >> 1);
    if(posX < -frameSize || posX > 176)
      return;
    if(posY < 32 - frameSize || posY > 176)
      return;
    int _offsetX = offsetX * frameSize;
    int _offsetY = offsetY * frameSize;
    if(posY < 32)
      gfx.setClip(posX, 32, frameSize, frameSize - 32 + posY);
    else
      gfx.setClip(posX, posY, frameSize, frameSize);
    gfx.drawImage(sprites[sprite], posX - _offsetX, posY - _offsetY, 20);
    gfx.setClip(0, 32, 176, 176);
  }

  /**
   * Unlike the other helpers it may draw into the HUD rows above 32, then restores the play area
   * clip.
   */
  private final void drawIcon(int sprite, int iconSize, int positionX, int positionY, int index)
  {
    int posX = positionX - (iconSize >> 1);
    int posY = positionY - (iconSize >> 1);
    if(posX < -iconSize || posX > 176)
      return;
    if(posY < -iconSize || posY > 176)
      return;
    int iconOffset = index * iconSize;
    gfx.setClip(posX, posY, iconSize, iconSize);
    gfx.drawImage(sprites[sprite], posX - iconOffset, posY, 20);
    gfx.setClip(0, 32, 176, 176);
  }

  /**
   * Reads /common.dat: it skips a byte, an int and a byte, then reads stringCount UTF strings into
   * str. A failure is printed and rethrown as IllegalStateException; close errors, including on a
   * null stream, are ignored.
   */
  final void loadCommonBundle()
  {
    loadStep = "loadCommonBundle";
    DataInputStream stream = null;
    try
    {
      stream = new DataInputStream(getClass().getResourceAsStream("/common.dat"));
      stream.readByte();
      stream.readInt();
      stream.readByte();
      str = new String[stringCount];
      for(int j = 0; j < stringCount; j++)
        str[j] = stream.readUTF();

    }
    catch(Exception _ex)
    {
      _ex.printStackTrace();
      throw new IllegalStateException(_ex.toString());
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch(Exception _ex) { }
    }
  }

  /**
   * Loads the sheet selectTileSet installs when cheerElf is off; a failure becomes
   * IllegalStateException.
   */
  final void loadTileSet()
  {
    loadStep = "loadTileSetImages";
    try
    {
      tilesBunker = Image.createImage("/tiles_bunker.png");
    }
    catch(Exception _ex)
    {
      _ex.printStackTrace();
      throw new IllegalStateException(_ex.toString());
    }
    loadStep = "loadTileSetImages(end)";
  }

  /**
   * Switches the sheet drawCell reads only when the wanted set changes; the constructor's
   * tileSetId 0 matches neither, so the first call always installs one.
   */
  private final void selectTileSet()
  {
    if(!cheerElf)
    {
      if(tileSetId != 1)
      {
        tileSetId = 1;
        sheet = tilesBunker;
      }
    }
    else
    {
      if(tileSetId != 2)
      {
        tileSetId = 2;
        sheet = tilesAlt;
      }
    }
  }

  /**
   * Loads the wall texture and prepares 28 strip images per axis. Strip j starts wallOffsetX[j] =
   * 24 - 22j/28 px in and is 144 - 2 * offset long: strip 0 is 96 px from offset 24, strip 27 is
   * 138 px from offset 3. A failed strip image is skipped.
   */
  final void loadWalls()
  {
    try
    {
      wallImage = Image.createImage("/wall_h.png");
    }
    catch(Exception _ex)
    {
      _ex.printStackTrace();
      throw new IllegalStateException();
    }
    wallOffsetX = new int[28];
    for(int i = 0; i < 28; i++)
      wallOffsetX[i] = 24 - i * 22 / 28;

    wallOffsetY = new int[28];
    for(int j = 0; j < 28; j++)
    {
      int j1 = 144 - wallOffsetX[j] * 2;
      wallOffsetY[j] = j1;
      try
      {
        wallH[j] = Image.createImage(j1, 2);
        wallV[j] = Image.createImage(2, j1);
      }
      catch(Exception _ex) { }
    }

  }

  /**
   * For the first i strips, copies texture row k from x offset wallOffsetX[k] into wallH[k], and
   * the same row turned 270 degrees into wallV[k].
   */
  final void buildWallImages(int i)
  {
    for(int j = 0; j < 2; j++)
    {
      for(int k = 0; k < i; k++)
      {
        int l = wallOffsetX[k];
        switch(j)
        {
        case 0:
          wallH[k].getGraphics().drawImage(wallImage, -l, -k, 20);
          break;

        case 1:
          wallV[k].getGraphics().drawRegion(wallImage, 0, 0, 144, 28, Sprite.TRANS_ROT270, -k, -l, 20);
          break;

        default:
          break;
        }
      }

    }
  }

  /**
   * Reads /<stage>.dat: a section count, then per section an int length and a skipped byte.
   * Section 0 holds 1600 cell bytes, row by row. Section 1 holds the paths: a count, then per path
   * a length and that many unsigned bytes, each times 8 to give pixels (20 gives 160). Section 2
   * is the spawn script of the given length, and failures become IllegalStateException.
   */
  private final void loadLevelData()
  {
    DataInputStream stream = null;
    try
    {
      stream = new DataInputStream(getClass().getResourceAsStream("/" + stage + ".dat"));
      byte sections = stream.readByte();
      for(int i = 0; i < sections; i++)
      {
        int j = stream.readInt();
        stream.readByte();
        switch(i)
        {
        case 0:
        {
          int r = 0;
          int c = 0;
          while(r < 40)
          {
            tileMap[r][c] = stream.readByte();
            if(++c >= 40)
            {
              c = 0;
              r++;
            }
          }
          break;
        }

        case 1:
        {
          int k0 = stream.read();
          waypoints = new short[k0][];
          for(int l0 = 0; l0 < k0; l0++)
          {
            int i1 = stream.read();
            waypoints[l0] = new short[i1];
            for(int j1 = 0; j1 < i1; j1++)
              waypoints[l0][j1] = (short)(stream.read() << 3);

          }

          break;
        }

        case 2:
        {
          byte barray[] = new byte[j];
          stream.readFully(barray);
          parseScript(barray);
          break;
        }

        default:
          break;
        }
      }

    }
    catch(Exception _ex)
    {
      _ex.printStackTrace();
      throw new IllegalStateException(_ex.toString());
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch(Exception _ex) { }
    }
  }

  /**
   * Folds an angle onto the 91-entry table by quadrant, in thousandths. Example: sinOf(200) =
   * -angleTable[20] = -342. Angles outside 0 to 359 are printed.
   */
  private static final int sinOf(int i)
  {
    if(i < 0 || i >= 360)
      System.out.println("angle = " + i);
    int j;
    if(i >= 0 && i <= 90)
      j = angleTable[i];
    else
    if(i > 90 && i <= 180)
      j = angleTable[180 - i];
    else
    if(i > 180 && i <= 270)
      j = -angleTable[i - 180];
    else
      j = -angleTable[360 - i];
    return j;
  }

  private static final int cosOf(int i)
  {
    // Shifts by 90 and wraps below 0. Example: cosOf(0) = sinOf(90) = 1000; cosOf(100) =
    // sinOf(350) = minus entry 10.
    int j = 90 - i;
    if(j < 0)
      j = 360 + j;
    return sinOf(j);
  }

  private static final void logMessage(String s)
  {
    System.out.println(s);
  }

  /**
   * Centre pixel of a cell index: 5 gives 176.
   */
  private final short toCenterX(int i)
  {
    return (short)(i * 32 + 16);
  }

  private final short toCenterY(int i)
  {
    return (short)(i * 32 + 16);
  }

  /**
   * Name of the loading step in progress, set by the loaders.
   */
  public static String loadStep;
  int scrollVelX;
  int scrollVelY;
  int targetXFixed;
  int scrollXFixed;
  int scrollYFixed;
  int returnState;
  int grabIdx;
  int grenadeIdx;
  long maxFillMillis = -1L;
  int frameSkip = 0;
  boolean clipDirty = false;
  /**
   * Index into pathX and pathY of the trail cell a follower heads for; -2 means no trail.
   */
  int trailCount;
  static int lastUpdateMillis = 0;
  static int debugCounter = 0;
  static int debugTimer = 0;
  static int debugFrames = 0;
  static int debugCells = 0;
  static int debugObjects = 0;
  static int debugPeak = 0;
  long debugMillis = -1L;
  int spawnedIdx = -1;
  OlsenBanden game;
  Graphics gfx;
  Random rng;
  /**
   * Random bytes read in turn at byteCursor & 0xff, so the sequence repeats every 256 reads until
   * resetState refills it.
   */
  byte[] randomBytes;
  int byteCursor;
  int stage;
  byte[][] tileMap;
  int tileSetId;
  /**
   * Per cell, the index in switches of the door covering it, or -1.
   */
  byte[][] tileObjIdx;
  /**
   * Per cell, the object the script placed there (types 5, 15 and 16), or -1.
   */
  byte[][] tileSpriteIdx;
  int currentObjIdx;
  int tileY;
  int tileX;
  /**
   * Per cell, true where movement stops; doors change it as they finish opening or closing.
   */
  boolean[][] blocked;
  /**
   * Building rectangles in world px: left, top, right, bottom.
   */
  int[][] wallRects;
  int wallCount;
  int[][] vertWallSegs;
  int vertWallCount;
  int[][] horizWallSegs;
  int horizWallCount;
  int[][] switches;
  int switchCount;
  /**
   * Camera top-left in world px; the play area shows 176 by 144 px of the 1280 px map.
   */
  int camX;
  int camY;
  //Tile position the back buffer was last filled for
  int drawnX;
  int drawnY;
  /**
   * One row of 19 ints per object: 0 type, 1 kind or content, 2 mode or state, 3 pair offset, 4
   * next row in its list, 5 and 6 position in 8.8 fixed point, 7 facing 0 to 7, 8 and 9 target, 10
   * target direction or parameter, 11 speed, 12 phase or counter, 13 walk cycle, 14 flags, 15
   * counter, 16 idle count, 17 head offset, 18 path index.
   */
  int[][] objs;
  int heroIdx;
  int partnerIdx;
  int lastTargetIdx;
  /**
   * List heads into objs, -1 when empty: activeHead for objects updated and drawn, pendingHead for
   * those parked away from the camera, freeHead for unused rows.
   */
  int activeHead;
  int pendingHead;
  int freeHead;
  /**
   * One bit per item the player holds, read by nextItem and the exit rules.
   */
  int actionMask;
  int phase;
  int ammo;
  int startAmmo;
  int selectedItem;
  int count;
  int cooldown;
  int lastCellKey;
  int hintTimer;
  int spinSteps;
  int alertTimer;
  int alertKind;
  int distSq;
  int angleDiff;
  boolean needsRedraw;
  boolean needsFullRedraw;
  boolean timerResetFlag;
  boolean pendingSound;
  boolean showingMessage;
  int messageTimer;
  int messageStep;
  int messageDelay;
  int partnerWakeTimer;
  int levelTag;
  /**
   * 0 normal play, 1 after a death, 2 after the last completion, 3 scripted pan, 4 camera on
   * grabIdx; updateHero acts only in 0.
   */
  int scrollState;
  long totalMillis;
  long lastFrameMillis;
  long levelMillis;
  long startMillis;
  long lastMillis;
  long pauseMillis;
  boolean caught;
  int catchKind;
  int catchTimer;
  Image sheet;
  Image dummyImage;
  Image tilesBunker;
  Image tilesAlt;
  Image backBuffer;
  Graphics backGraphics;
  Image wallImage;
  Image[] wallH;
  Image[] wallV;
  /**
   * Facing vectors scaled by 256: dirDx[d] is the x step and dirDx[d + 2] the upward y step for
   * facing d, 0 up and clockwise, with 181 for diagonals, about 256 over the square root of 2. The
   * two extra entries let d + 2 reach 9.
   */
  int[] dirDx = {0, 181, 256, 181, 0, -181, -256, -181, 0, 181};
  int[] arcAngles = {135, 90, 45, 0, -45, -90, -135, -180, -225};
  /**
   * Held key bits (1 left, 2 right, 4 up, 8 down) to a facing; pairs of adjacent bits give
   * diagonals and every other mix gives 0.
   */
  int[] keyDirMap = {0, 6, 2, 0, 0, 7, 1, 0, 4, 5, 3, 0, 0, 0, 0, 0};
  int[] wallOffsetX;
  int[] wallOffsetY;
  /**
   * Types that spawnObject may take over from the active list, in this order.
   */
  int[] reusableTypes = {0, 13};
  int radarTargetIdx;
  int goalObjIdx;
  /**
   * Per type, half the collision square in px.
   */
  int[] collisionRadius = {0, 10, 10, 12, 0, 12, 3, 0, 0, 0, 12, 32, 12, 12, 0, 12, 12};
  int[] objDepth = {0, 8, 12, 0, 12, 0, 0, 1, 0, 0, 0, 16, 0, 0, 0};
  /**
   * Starting flags per type. Bits: 1 release, 2 no collisions, 4 solid contact, 8 moving, 0x20
   * stays active far from the camera, 0x40 discarded rather than parked, 0x200 never pushed.
   * Example: 36 for types 1 and 2 is 0x20 + 4.
   */
  int[] objFlags = {64, 36, 36, 516, 516, 516, 0, 0, 66, 66, 516, 32, 0, 0, 0, 516, 548};
  /**
   * Per type, the right shift applied to push-apart offsets; larger values move less.
   */
  int[] solidLevel = {0, 1, 2, 0, 0, 3, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
  static final int[] modeSpeed = {768, 512, 1536, 2560, 1536, 1536, 1536};
  int[] monsterColors = {0x990000, 0x9900, 0x99};
  /**
   * Per stage, the owner of each door in discovery order.
   */
  byte[][] switchOwnerTables = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {3, -1, -1, -1, -1, -1, -1, -1, -1, -1},
      {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -2}};
  byte[][] spawnRecipes = {{29, 13, 4, 0, -1, 0, 0, 0}, {13, 22, 0, 1, -1, 0, 0, 0}, {8, 5, 2, 1, -1, 0, 0, 0},
      {13, 7, 4, 1, -1, 0, 0, 0}, {16, 9, 0, 1, -1, 0, 0, 0}, {17, 7, 4, 1, -1, 0, 0, 0},
      {27, 25, 4, 1, 4, 6, 27, 31}, {15, 25, 2, 1, -1, 0, 0, 0}};
  byte[][] sizeTable = {{8, 8, 16, 32}, {16}};
  /**
   * Per path, x and y pixel pairs.
   */
  short[][] waypoints;
  /**
   * 0 in play; from 1 the fade advances once per update.
   */
  int fadeOutStep;
  private static byte constCounter;
  static final byte labelFirstIdx;
  static final byte labelSecondIdx;
  static final byte labelBaseIdx;
  static final byte labelTitleIdx;
  static final byte labelCounterBaseIdx;
  static final int stringCount;
  String[] str;
  int firstPlayerObj;
  int secondPlayerObj;
  boolean touchedFlag;
  boolean blockMove;
  boolean alarmFlag;
  boolean wasSpawned;
  static boolean immune;
  boolean drawWallOutlines;
  int wallOutlineWidth;
  int spawnTimer = 0;
  int tileBlueShade;
  int pendingObjIdx;
  long idleMillis = 0L;
  long bonusMillis = 0L;
  int nextLevel;
  boolean cheerElf;
  int lastCellColumn;
  int exitObj;
  static final byte[] sideDirs;
  static final byte[] diagonalDirs;
  static final byte[] crossDirs;
  /**
   * Last 20 cells the hero entered, newest at index 0.
   */
  int[] pathY = new int[20];
  int[] pathX = new int[20];
  int lastInputMask = -1;
  int lastInputDir = -1;
  static final int[] shotSpeed;
  static int[] rotateSlots;
  static int[][] spriteOffsets;
  static int[] flipModes;
  static int[][] tileOffsets;
  static int[][] tileOffsets2;
  static int animCount;
  static final int spriteLegsBase;
  static final int spriteLegs0;
  static final int spriteLegs1;
  static final int spriteLegs2;
  static final int spriteLegs3;
  static final int spriteFlash;
  static final int spriteFlashDiagonal;
  static final int spriteSarcophagus;
  static final int spriteCharactersBase;
  static final int spriteTutHead;
  static final int spriteTutBody;
  static final int spriteTutBodyArmed;
  static final int spriteCleoHead;
  static final int spriteCleoBody;
  static final int spriteGuardsBase;
  static final int spriteDehHead;
  static final int spriteDehBody;
  static final int spriteMonsterHead;
  static final int spriteMonsterBody;
  static final int spriteCollapse;
  static final int spriteExhibits;
  static final int spritePanelTop;
  static final int spriteItems;
  static final int spriteContainers;
  static final int spriteMessageBalloon;
  static final int spriteJunction;
  static final int spriteLaser;
  static final int spriteStand;
  static final int spriteBullet;
  static final int spriteCount;
  Image[] sprites;
  static final String[] imageFiles;
  private boolean cutsceneActive;
  /**
   * Head sprite of type 1 objects; the body is the next sprite index.
   */
  int bodyFrameBase;
  private int speedScale;
  private boolean showRoom;
  private boolean aimEnabled;
  static short[] angleTable;
  private int tutX;
  private int tutY;
  private int gameOverKind;

  static
  {
    // String indices are handed out in order: labelFirstIdx 0, labelSecondIdx 1, labelBaseIdx 2
    // with five more alert slots up to 7, labelTitleIdx 8 and labelCounterBaseIdx 9. stringCount
    // 12 leaves three message strings.
    constCounter = 0;
    labelFirstIdx = constCounter++;
    labelSecondIdx = constCounter++;
    labelBaseIdx = constCounter++;
    constCounter += 5;
    labelTitleIdx = constCounter++;
    labelCounterBaseIdx = constCounter;
    stringCount = constCounter + 3;
    immune = false;
    sideDirs = new byte[]{6, 2, 6, 2, 0, 0, 4, 4};
    diagonalDirs = new byte[]{7, 1, 5, 3, 1, 7, 5, 3};
    crossDirs = new byte[]{2, 6, 6, 2, 2, 6, 2, 6};
    shotSpeed = new int[]{9, 7, 5};
    rotateSlots = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    spriteOffsets = new int[][]{{0, 0, 1, 2}, {0, 2, 2, 1}, {1, 0, 1, 2}, {0, 3, 2, 1}};
    flipModes = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT90,
        Sprite.TRANS_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_ROT270};
    tileOffsets = new int[][]{{1, 2}, {0, 1}, {1, 0}, {2, 1}};
    tileOffsets2 = new int[][]{{0, 1}, {0, 0}, {1, 0}, {1, 1}};
    // Sprite indices follow the order of imageFiles, so both lists must stay in step:
    // spriteLegsBase equals spriteLegs0, 0, and spriteBullet is 25, giving spriteCount 26.
    animCount = 0;
    spriteLegsBase = animCount;
    spriteLegs0 = animCount++;
    spriteLegs1 = animCount++;
    spriteLegs2 = animCount++;
    spriteLegs3 = animCount++;
    spriteFlash = animCount++;
    spriteFlashDiagonal = animCount++;
    spriteSarcophagus = animCount++;
    spriteCharactersBase = animCount;
    spriteTutHead = animCount++;
    spriteTutBody = animCount++;
    spriteTutBodyArmed = animCount++;
    spriteCleoHead = animCount++;
    spriteCleoBody = animCount++;
    spriteGuardsBase = animCount;
    spriteDehHead = animCount++;
    spriteDehBody = animCount++;
    spriteMonsterHead = animCount++;
    spriteMonsterBody = animCount++;
    spriteCollapse = animCount++;
    spriteExhibits = animCount++;
    spritePanelTop = animCount++;
    spriteItems = animCount++;
    spriteContainers = animCount++;
    spriteMessageBalloon = animCount++;
    spriteJunction = animCount++;
    spriteLaser = animCount++;
    spriteStand = animCount++;
    spriteBullet = animCount++;
    spriteCount = animCount;
    imageFiles = new String[]{"/legs0.png", "/legs1.png", "/legs2.png", "/legs3.png", "/flash.png", "/flash_d.png",
        "/sarcofagus.png", "/tut_head.png", "/tut_body.png", "/tut_body_armed.png", "/cleo_head.png",
        "/cleo_body.png", "/deh_head.png", "/deh_body.png", "/monster_head.png", "/monster_body.png",
        "/coapse.png", "/exponats.png", "/panel_top.png", "/items.png", "/containers.png",
        "/game_message_balloon.png", "/junction.png", "/laser.png", "/stand.png", "/bullet.png"};
    // One entry per degree from 0 to 90, so sinOf can fold any quadrant onto it.
    angleTable = new short[]
    {
      0, 17, 35, 52, 70, 87, 105, 122, 139, 156,
      174, 191, 208, 225, 242, 259, 276, 292, 309, 326,
      342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
      500, 515, 530, 545, 559, 574, 588, 602, 616, 629,
      643, 656, 669, 682, 695, 707, 719, 731, 743, 755,
      766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
      866, 875, 883, 891, 899, 906, 914, 921, 927, 934,
      940, 946, 951, 956, 961, 966, 970, 974, 978, 982,
      985, 988, 990, 993, 995, 996, 998, 999, 999, 1000,
      1000
    };
  }
}
