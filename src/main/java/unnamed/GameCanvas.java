/*
 * Runs one race in a 128 by 128 drawing area. Track maps and car sprites are loaded from
 * resources, then a PeriodicTask created with tickRate calls run() on each tick, which advances a
 * phase machine: loading title, intro, fade, track fly-over, countdown, racing and the closing
 * wipe. While racing, stepPhysics moves the player car and an optional rival (AI-driven or
 * replayed from ghost data) in 30 ms sub-steps, and moveCar records lap times. collideCars and
 * resolveCollision push cars off walls and each other with impulses from contactImpulse. Callers
 * use loadTrack and loadCarImages, then setupRace (plus applyGhost for a ghost), then resetRace to
 * start ticking; paint only draws the state that run() leaves.
 */
package unnamed;

import com.bradetro.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends GameScreen
  implements Runnable
{
  /**
   * Must be filled, with at least one label, before startRace runs. The countdown shows the last
   * label first, and reaching index 0 starts the race.
   */
  public static String[] countdownLabels;
  
  public FrancisMidlet midlet;
  /**
   * Periodic timer that calls run(). It is null while stopped, and stopTicker cancels it before
   * any replacement is created.
   */
  public PeriodicTask ticker;
  public Image[][] carImages;
  /**
   * One colour row per track resource number (after mirroring is subtracted). loadTrack assigns
   * the row to camera.backgroundColors, so with seven rows the adjusted number must be 0 to 6.
   */
  public static final int[][] trackTints;
  /**
   * Fly-over counter for phase 6. Each track segment is shown for two ticks because run() indexes
   * segments with trackStep / 2. It is reset to 0 when the fly-over ends.
   */
  public static int trackStep = 0;
  /**
   * Tick period in milliseconds. It only affects tickers created after setTickRate, because
   * resetRace reads it when it builds a new PeriodicTask.
   */
  private static int tickRate = 70;
  public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  
  /**
   * One row per cup index, holding the rival's values for params 0, 1 and 2 in mode 1. setupRace
   * applies a value only when it is greater than 1.
   */
  public static final byte[][] boostLevels =
  {
    { 3, 3, 3 },  
    { 3, 2, 2 },  
    { 3, 2, 2 },  
    { 4, 2, 3 },  
    { 3, 3, 3 },  
    { 4, 3, 3 },  
    { 4, 2, 3 }   
  };
  
  public Image[][][] frameImages;
  /**
   * Drift counting is shared static state. driftScore counts frames of the current drift, and
   * totalDriftScore keeps adding finished drifts across races, because nothing in this class
   * resets it apart from the static initializer.
   */
  private static boolean driftActive = false;
  private static int driftScore = 0;
  public static int totalDriftScore = 0;
  // lap time shown as [sign]MM:SS.mmm
  public char[] hudText = { ' ', ' ', ' ', ':', ' ', ' ', '.', ' ', ' ', ' ' };
  
  /**
   * Milliseconds left for the lap-time flash. moveCar sets it to 3000, and decayFlash counts it
   * down by each frame's elapsed time.
   */
  public int flashTimer;
  /**
   * Index of the car the local player drives: 0, or 1 for the second player's turn in two-player
   * mode. Phase 5 toggles it with &= 1.
   */
  public int playerIndex;
  /**
   * Player cars indexed by playerIndex. Each entry is created by setupRace, and many methods
   * dereference cars[playerIndex] without a null check once a race is running.
   */
  public DecoderState[] cars = new DecoderState[2];
  public DecoderState rival;
  public DecoderState focusCar;
  /**
   * Slot 0 is the player car and slot 1 the rival if there is one. The slots match carImages rows
   * and paintCar's slot argument.
   */
  public DecoderState[] activeCars;
  /**
   * Per-pixel masks indexed by a car's segmentIndex (the sprite frame), passed to the camera and
   * overlap tests.
   */
  public static boolean[][][] collisionMasks;
  /**
   * Scratch vectors reused by each collision response. A call overwrites them, so their values are
   * valid only within a single collideCars or resolveCollision call.
   */
  public Vec3 forceVec;
  public Vec3 contactVec;
  public Vec3 relVec;
  public Vec3 relVecB;
  public TrackDecoder track;
  public Camera camera;
  public int raceMode;
  /**
   * Values used here: 0 loading title, 1 intro slide, 2 fade, 3 countdown, 4 racing, 5 finish
   * wipe, 6 track fly-over, 7 go straight to countdown.
   */
  public int phase;
  /**
   * Milliseconds left in the current phase step. Phases 1 and 4 subtract at most 100 ms per tick,
   * so a stalled frame cannot skip them.
   */
  public int phaseTimer;
  public int animTick;
  public int hudHeight;
  /**
   * HUD fade value. Phases 3 and 4 put an alpha in the top byte, and phase 2 a level in bits 12 to
   * 15; paint only checks whether it is nonzero.
   */
  public int hudAlpha;
  public int countdownIndex;
  /**
   * Text drawn centred near the screen middle; null hides it. During racing, a non-null banner
   * also keeps the countdown timer running before syncCarTimes.
   */
  public String banner;
  public String resultTitle;
  /**
   * Horizontal slide offset in pixels. The banner is drawn at 58 minus this value, and paintWipe
   * uses it as the wipe edge.
   */
  public int bannerOffset;
  /**
   * Time of the last tick in milliseconds. It sets frameDeltaMillis and timestamps laps in
   * moveCar.
   */
  public long lastTickMillis;
  public long frameDeltaMillis;
  public long lastWarnMillis;
  /**
   * Set when a pause arrives during phases 0 or 1. run() then holds the simulation (outside phase
   * 1), and the next key press clears it and shifts the timers.
   */
  public boolean pendingPause;
  public boolean falseStart;
  public boolean startBoost;
  public boolean paused;
  /**
   * Start of the current pause, or 0 when none is pending. resumeTimers adds the pause length to
   * each car's startTime.
   */
  private long pauseStartMillis;
  
  public int trackIndex;
  /**
   * Default labels. loadTrack replaces all five according to its language argument.
   */
  public String driftLabel = "D\u00e9rapage";
  public String lapLabel = "Tour";
  public String shortPlayerTag = "J1";
  public String player1Name = "Joueur 1";
  public String player2Name = "Joueur 2";
  public int cupIndex;
  
  static
  {
    int[] screenXs = { 0, 128, 128, 0 };
    int[] screenYs = { 0, 0, 128, 128 };
    int[][] tints = new int[7][];
    tints[0] = new int[] { 15633152, 16751625 };
    tints[1] = new int[] { 12000335, 15415888 };
    
    tints[2] = new int[] { 
      15581063, 
      15584159, 
      16772039, 
      16046772 };
    
    tints[3] = new int[] { 13734204, 9721873 };
    tints[4] = new int[] { 14937495, 9351756 };
    tints[5] = new int[] { 12978688, 14961920 };
    
    tints[6] = new int[] { 
      8821248, 
      13920, 
      18560, 
      10926592 };
    
    trackTints = tints;
    totalDriftScore = 0;
  }
  
  public GameCanvas(FrancisMidlet owner)
  {
    midlet = owner;
    forceVec = new Vec3();
    contactVec = new Vec3();
    relVec = new Vec3();
    relVecB = new Vec3();
    
    // Reads the shared lookup tables from the /res/j resource into TrackDecoder and Vec3 once.
    // This must happen before any TrackDecoder or vector maths is used.
    ResourceIndexReader tableReader = new ResourceIndexReader("/res/j");
    TrackDecoder.loadTables(tableReader);
    Vec3.loadTables(tableReader);
    tableReader.close();
    System.gc();
  }
  
  /**
   * Needs track from loadTrack. The boosts array needs at least three entries: params 2, 0 and 1
   * of the player car are set only for values of 2 or more. A mode other than 0 adds a rival car.
   */
  public final void setupRace(int mode, int cup, byte[] boosts)
  {
    raceMode = mode;
    cupIndex = cup;
    cars[playerIndex] = new DecoderState(track, this);
    cars[playerIndex].recording = true;
    focusCar = cars[playerIndex];
    
    // stepState places the car on the track. Its trackPosition is then saved, because collisions
    // restore savedTrackPosition when a car is turned around.
    track.stepState(cars[playerIndex]);
    cars[playerIndex].savedTrackPosition = cars[playerIndex].trackPosition;
    
    if (boosts[2] >= 2)
      cars[playerIndex].setParam(2, boosts[2]);
    if (boosts[0] >= 2)
      cars[playerIndex].setParam(0, boosts[0]);
    if (boosts[1] >= 2) {
      cars[playerIndex].setParam(1, boosts[1]);
    }
    
    if (raceMode != 0) {
      rival = new DecoderState(track, this);
      rival.sideFlag = true;
      track.stepState(rival);
      rival.savedTrackPosition = rival.trackPosition;
      activeCars = new DecoderState[] { cars[playerIndex], rival };
    }
    else {
      activeCars = new DecoderState[] { cars[playerIndex] };
      rival = null;
    }
    
    // In mode 1, the rival is AI-driven (aiMode) and tuned from the cup's row of boostLevels. In
    // mode 2 it is a replayed ghost, and the rival must already exist there.
    if (raceMode == 1) {
      rival.aiMode = true;
      if (boostLevels[cup][0] > 1)
        rival.setParam(0, boostLevels[cup][0]);
      if (boostLevels[cup][1] > 1)
        rival.setParam(1, boostLevels[cup][1]);
      if (boostLevels[cup][2] > 1)
        rival.setParam(2, boostLevels[cup][2]);
    }
    else {
      if (mode == 2) {
        rival.replaying = true;
      }
      cars[playerIndex].startRecording();
    }
  }
  
  public final void applyGhost(byte[] ghostData)
  {
    // Puts the ghost on side false and repositions it before loading the replay, overriding the
    // placement setupRace gave it.
    rival.sideFlag = false;
    track.stepState(rival);
    rival.savedTrackPosition = rival.trackPosition;
    rival.loadReplay(ghostData);
  }
  
  /**
   * Synchronized with stopTicker so two timers never drive run() at once.
   */
  public final synchronized void resetRace()
  {
    stopTicker();
    
    // Creates a new timer of tickRate ms that drives run(). The old one is cancelled first, so two
    // tickers never run together.
    ticker = new PeriodicTask(this, tickRate);
    paused = false;
    
    // Clears accelerate, steer and brake inputs so a key still held from the menu or previous race
    // does not carry into the new one.
    if ((cars[playerIndex] != null) && (cars[playerIndex].flags != null)) {
      cars[playerIndex].flags[0] = false;
      cars[playerIndex].flags[1] = false;
      cars[playerIndex].flags[2] = false;
    }
  }
  
  /**
   * Takes effect on the next resetRace.
   */
  public static void setTickRate(int milliseconds)
  {
    tickRate = milliseconds;
  }
  
  public final void clearState()
  {
    stopTicker();
  }
  
  public final void initState()
  {
    pendingPause = false;
    paused = false;
  }
  
  private synchronized void stopTicker()
  {
    if (ticker != null) {
      ticker.cancelTimer();
      ticker = null;
    }
  }
  
  /**
   * Gives both cars the same start timestamp. run() calls it when the first racing banner expires,
   * so they are timed from the same moment.
   */
  private void syncCarTimes()
  {
    long now = System.currentTimeMillis();
    lastTickMillis = now;
    cars[playerIndex].setStartTime(now);
    if (rival != null) {
      rival.setStartTime(now);
    }
  }
  
  private void resumeTimers()
  {
    // Subtracting (lastTickMillis − now) moves lapStart forward by the time since the last tick.
    // For example, lapStart 1000, last tick 5000 and now 8000 gives 4000, so the paused 3000 ms is
    // not counted in the lap.
    cars[playerIndex].lapStart -= lastTickMillis - System.currentTimeMillis();
    if (rival != null) {
      rival.lapStart -= lastTickMillis - System.currentTimeMillis();
    }
    
    // pauseStartMillis is only set by pauseGame. When no full pause happened it is 0, and only the
    // lapStart shift above applies.
    if (pauseStartMillis != 0L) {
      long pausedFor = System.currentTimeMillis() - pauseStartMillis;
      pauseStartMillis = 0L;
      cars[playerIndex].startTime += pausedFor;
      if (rival != null) {
        rival.startTime += pausedFor;
      }
    }
    lastTickMillis = System.currentTimeMillis();
  }
  
  /**
   * In phases 2 to 4, stops the timer, frees the sprites and shows the midlet's help topics and
   * menu. A pause in phases 0 or 1 is deferred through pendingPause, and other phases ignore the
   * request.
   */
  private void pauseGame()
  {
    if ((phase == 4) || (phase == 3) || (phase == 2)) {
      stopTicker();
      unloadImages();
      pauseStartMillis = System.currentTimeMillis();
      paused = true;
      
      midlet.showHelpTopics();
      midlet.menuScreen.show(midlet.display);
    }
    else if ((phase == 0) || (phase == 1)) {
      pendingPause = true;
    }
  }
  
  /**
   * pauseGame sets paused before showing the menu, so the hideNotify caused by that menu only
   * clears the flag instead of pausing a second time.
   */
  public final void hideNotify()
  {
    if (paused) {
      paused = false;
    }
    else {
      pauseGame();
    }
  }
  
  public final void showNotify() {}
  
  /**
   * Called by the ticker. The simulation step is skipped while a pause is pending, except in phase
   * 1, but the camera update and repaint still run. Any exception in a tick is swallowed, so a
   * failed tick just draws nothing new.
   */
  public final void run()
  {
    if ((cars == null) || (track == null))
      return;
    try
    {
      if ((!pendingPause) || (phase == 1))
      {
        long now;
        frameDeltaMillis = ((now = System.currentTimeMillis()) - lastTickMillis);
        lastTickMillis = now;
        if (phase == 1) {
          // Subtracts the elapsed time, capped at 100 ms, so a long stall cannot jump past the
          // intro.
          phaseTimer = ((int)(phaseTimer - (frameDeltaMillis > 100L ? 100L : frameDeltaMillis)));
          if (phaseTimer >= 0) {
            // Slides the banner from 0 to 50 pixels over the second. For example, phaseTimer 400
            // gives 50 × 600 / 1000 = 30.
            bannerOffset = (50 * (1000 - phaseTimer) / 1000);
            repaintScreen();
            flushRepaints();
            return;
          }
          // The intro is over. A pause that arrived during it is carried out now, as phase 2 can
          // be paused.
          phase = 2;
          phaseTimer = 2000;
          if (pendingPause) {
            pendingPause = false;
            pauseGame();
          }
        }
        
        // Fly-over: centres the camera on each segment's cell in turn. The high nibble of
        // upperNibbles gives the column, the low nibble the row, and cells are 80 units wide, so
        // the centre is 80 × n + 40. After the last segment the countdown starts.
        if (phase == 6) {
          int step;
          if ((step = trackStep / 2) < track.lowerNibbles.length) {
            int tileX = (track.upperNibbles[step] & 0xF0) >> 4;
            int tileY = track.upperNibbles[step] & 0xF;
            camera.setClampedPosition(80 * tileX + 40, 80 * tileY + 40);
            trackStep += 1;
          } else {
            trackStep = 0;
            startRace();
          }
        }
        
        if (phase == 4) {
          // With a banner up, this timer counts down to syncCarTimes. Without one, it only runs
          // once the player car is in aiMode after finishing, and then leads to phase 5 with a
          // 1500 ms wipe.
          if ((banner != null) || (cars[playerIndex].aiMode)) {
            phaseTimer = ((int)(phaseTimer - (frameDeltaMillis > 100L ? 100L : frameDeltaMillis)));
            
            // The start boost throttle is released 500 ms before the banner clears.
            if ((banner != null) && (phaseTimer - 500 < 0)) {
              startBoost = false;
            }
            if (phaseTimer < 0) {
              if (banner != null) {
                banner = null;
                syncCarTimes();
              } else {
                flashTimer = 0;
                phase = 5;
                phaseTimer = 1500;
                bannerOffset = 0;
              }
            }
          }
          if (startBoost) {
            // A full 65536 throttle (1.0 in 16.16 fixed point) is forced while the start boost
            // lasts.
            cars[playerIndex].throttle = 65536;
          }
          decayFlash((int)frameDeltaMillis);
          stepPhysics((int)frameDeltaMillis);
          if (flashTimer > 0) {
            // During the first 600 ms of the 3000 ms flash, the time blinks every 250 ms: an even
            // quotient hides it (hudAlpha 0).
            if ((flashTimer > 2400) && (flashTimer / 250 % 2 == 0)) {
              hudAlpha = 0;
            } else {
              hudAlpha = -16777216;
            }
            // In the last 1500 ms the alpha fades linearly. For example, flashTimer 750 gives 255
            // × 750 / 1500 = 127.
            if (flashTimer < 1500) {
              int alpha;
              hudAlpha = ((alpha = 255 * flashTimer / 1500) < 0 ? 0 : alpha) << 24;
            }
          }
        } else if (phase == 3) {
          phaseTimer = ((int)(phaseTimer - frameDeltaMillis));
          
          if (phaseTimer > 500) {
            // Slides the countdown label from 79 pixels to 0 over the first half-second. For
            // example, phaseTimer 750 gives 158 × 250 / 1000 = 39; prepareBanner starts at the
            // matching 79.
            bannerOffset = (158 * (phaseTimer - 500) / 1000);
            bannerOffset = bannerOffset < 0 ? 0 : bannerOffset;
          }
          else {
            bannerOffset = 0;
            int alpha;
            // The label is then held still and faded out over the remaining 500 ms.
            hudAlpha = ((alpha = 255 * phaseTimer / 500) < 0 ? 0 : alpha) << 24;
          }
          
          // During the countdown, pressing accelerate on the last step (countdownIndex 1) earns the
          // start boost (startBoost). Pressing earlier sets falseStart, which blocks the boost
          // for this start.
          if ((!startBoost) && (!falseStart)) {
            if (countdownIndex == 1) {
              if (cars[playerIndex].flags[0]) {
                startBoost = true;
              }
            } else if (cars[playerIndex].flags[0]) {
              falseStart = true;
            }
          }
          
          // Each second steps to the next label. At index 0 both cars start their first lap at the
          // same timestamp and racing begins.
          if (phaseTimer <= 0) {
            countdownIndex -= 1;
            prepareBanner();
            
            if (countdownIndex <= 0) {
              cars[playerIndex].lapStart = System.currentTimeMillis();
              if (rival != null) {
                rival.lapStart = cars[playerIndex].lapStart;
              }
              bannerOffset = 0;
              phase = 4;
              
              if (startBoost) {
                GameScreen.vibrate(65, 500);
              }
            }
          }
        } else if (phase == 2) {
          phaseTimer = ((int)(phaseTimer - frameDeltaMillis));
          int level;
          // Fades a level from 15 down to 0 over 2000 ms. For example, 1000 ms left gives 7,
          // placed in bits 12 to 15.
          hudAlpha = ((level = 15 * phaseTimer / 2000) < 0 ? 0 : level) << 12;
          if (phaseTimer <= 0) {
            // Single-player shows the track fly-over first; two-player goes straight to the
            // countdown through phase 7.
            if (!midlet.twoPlayerMode)
              phase = 6;
            else
              phase = 7;
          }
        } else if (phase == 7) {
          startRace();
        } else if (phase == 5) {
          phaseTimer = ((int)(phaseTimer - frameDeltaMillis));
          if (phaseTimer <= 0) {
            if (midlet.twoPlayerMode)
            {
              // In two-player mode each finish hands over to the other player. When playerIndex
              // wraps back to 0, both players have raced and the results are shown; otherwise the
              // midlet starts the same cup round for the second player.
              playerIndex += 1;
              playerIndex &= 1;
              if (playerIndex == 0) {
                finishRace();
              } else {
                midlet.startRound(cupIndex, 0, false);
              }
            } else {
              finishRace();
            }
          }
          else
          {
            // Moves the wipe edge from 0 to 266 pixels over 1500 ms, so it passes fully across the
            // 128-pixel screen.
            bannerOffset = (266 - 266 * phaseTimer / 1500);
          }
        }
      }
      
      // The fly-over places the camera itself, so the car-following camera is skipped in phase 6.
      if (phase != 6) {
        try {
          if (cars[playerIndex] != null) {
            updateCamera();
          }
        }
        catch (Exception ignored) {
        }
      }
      
      boolean changed = false;
      // updateScroll reports whether the view moved, and drawCells uses that to decide what to
      // redraw in the camera buffer.
      if (camera != null) {
        changed = camera.updateScroll();
      }
      if (camera != null) {
        camera.drawCells(changed);
      }
      
      repaintScreen();
      flushRepaints();
    }
    catch (Exception ignored)
    {
    }
  }
  
  /**
   * Centres the camera on focusCar's pixel position plus its drop offset, then moves it against
   * the direction of travel by up to 30 pixels. The wipe phase keeps the camera still.
   */
  private void updateCamera()
  {
    if (phase == 5) {
      return;
    }
    
    if (focusCar != null)
    {
      if (focusCar.state == 0) {
        focusCar.getTargetVec();
      }
      
      int centerX = TrackDecoder.fromFixed(focusCar.posX + focusCar.dropX);
      int centerY = TrackDecoder.fromFixed(focusCar.posY + focusCar.dropY);
      int leadX = 0;
      int leadY = 0;
      
      if (focusCar.state == 0) {
        // Integer division comes first, so speeds under 250000 per axis give no lead. For example,
        // velocity.x = 600000 gives −30 × 2 = −60, which is clamped to −30.
        int rawX = -30 * (focusCar.velocity.x / 250000);
        int rawY = -30 * (focusCar.velocity.y / 250000);
        leadX = rawX > 30 ? 30 : rawX;
        leadX = leadX < -30 ? -30 : leadX;
        leadY = rawY > 30 ? 30 : rawY;
        leadY = leadY < -30 ? -30 : leadY;
      }
      
      camera.setClampedPosition(centerX, centerY);
      camera.moveTowards(leadX, leadY);
    }
  }
  
  /**
   * Updates inputs and AI, moves both cars in sub-steps, then plays a sound when the player's
   * place against the AI rival changes.
   */
  private void stepPhysics(int elapsed)
  {
    if (cars[playerIndex].aiMode) {
      cars[playerIndex].tick(elapsed);
    }
    cars[playerIndex].updateThrottle(elapsed);
    if (rival != null) {
      if (rival.aiMode) {
        rival.tick(elapsed);
        rival.updateThrottle(elapsed);
      }
      else if (rival.replaying) {
        // A replayed ghost follows its recording instead of the physics throttle model.
        rival.advanceReplay(elapsed);
      }
    }
    
    // In mode 1, behindBefore becomes 1 when the player trails the rival: fewer laps, an earlier
    // segment in the same lap, or a smaller position in the same segment.
    int behindBefore = 0;
    if (raceMode == 1) {
      if (cars[playerIndex].lapCount >= rival.lapCount) {
        if (cars[playerIndex].lapCount == rival.lapCount) {
          if (cars[playerIndex].segment >= rival.segment) {
            if (cars[playerIndex].segment == rival.segment) {
              if (cars[playerIndex].sideFlag == rival.sideFlag) {
                if (cars[playerIndex].trackPosition < rival.trackPosition) {
                  behindBefore = 1;
                }
              } else {
                int playerLength = track.getTableValue(cars[playerIndex].segment, cars[playerIndex].sideFlag);
                int rivalLength = track.getTableValue(rival.segment, rival.sideFlag);
                // On opposite sides the segment lengths differ, so positions are compared as
                // fractions scaled by 4096. For example, 50 of 200 gives 1024 and 40 of 100 gives
                // 1638, so the first car is behind.
                if ((cars[playerIndex].trackPosition << 12) / playerLength < (rival.trackPosition << 12) / rivalLength)
                  behindBefore = 1;
              }
            }
          }
          else {
            behindBefore = 1;
          }
        }
      }
      else
        behindBefore = 1;
    }
    int step;
    // Moves both cars in fixed 30 ms sub-steps so that a long frame cannot tunnel through walls or
    // the other car. For example, elapsed = 75 runs two full steps (30, 60), covering 60 ms.
    for (step = 30; step <= elapsed; step += 30) {
      moveCar(cars[playerIndex], rival, 30);
      if (rival != null) {
        moveCar(rival, null, 30);
      }
    }
    // Both cars then get the remaining elapsed % 30 ms: with elapsed = 75, one 15 ms step each.
    if ((step = elapsed % 30) != 0) {
      moveCar(cars[playerIndex], rival, step);
      if (rival != null) {
        moveCar(rival, null, step);
      }
    }
    int behindAfter = 0;
    if (raceMode == 1) {
      if (cars[playerIndex].lapCount >= rival.lapCount) {
        if (cars[playerIndex].lapCount == rival.lapCount) {
          if (cars[playerIndex].segment >= rival.segment) {
            if (cars[playerIndex].segment == rival.segment) {
              if (cars[playerIndex].sideFlag == rival.sideFlag) {
                if (cars[playerIndex].trackPosition < rival.trackPosition) {
                  behindAfter = 1;
                }
              } else {
                int playerLength = track.getTableValue(cars[playerIndex].segment, cars[playerIndex].sideFlag);
                int rivalLength = track.getTableValue(rival.segment, rival.sideFlag);
                if ((cars[playerIndex].trackPosition << 12) / playerLength < (rival.trackPosition << 12) / rivalLength)
                  behindAfter = 1;
              }
            }
          }
          else {
            behindAfter = 1;
          }
        }
      }
      else
        behindAfter = 1;
    }
    // The sound is rate-limited to once per second and is suppressed while a banner is shown.
    if ((behindAfter != behindBefore) && (lastTickMillis - lastWarnMillis > 1000L) && (banner == null)) {
      if ((behindAfter < behindBefore) || (behindAfter > behindBefore)) {
        playSound();
      }
      lastWarnMillis = lastTickMillis;
    }
  }
  
  /**
   * Steps one car, tests collisions when it moved, and handles a completed lap by storing its
   * time, ending the race at lap 5 and writing the lap-time flash into hudText. It returns whether
   * a collision happened.
   */
  private boolean moveCar(DecoderState car, DecoderState other, int stepMs)
  {
    boolean hit = false;
    
    int oldX = TrackDecoder.fromFixed(car.posX);
    int oldY = TrackDecoder.fromFixed(car.posY);
    int oldDir = car.segmentIndex;
    int oldFlags = car.surfaceType;
    car.step(stepMs, track);
    car.updateSurface();
    // Collisions are only tested when the pixel position, sprite frame or rotation flags changed,
    // so a stationary car costs no mask tests.
    if (((oldX != TrackDecoder.fromFixed(car.posX)) || (oldY != TrackDecoder.fromFixed(car.posY)) || (oldDir != car.segmentIndex) || (oldFlags != car.surfaceType)) && (!car.replaying)) {
      // Walls are always tested; the other car only when it is a live car, not a replayed shadow.
      hit = collideCars(car, (other != null) && (!other.replaying) ? other : null);
    }
    
    boolean raceOver = false;
    // lastLapCount trails lapCount by one lap. When they differ, a lap has just been completed,
    // and its time is the time since lapStart.
    if (car.lapCount > car.lastLapCount) {
      int lapTime = (int)(lastTickMillis - car.lapStart);
      car.lapStart = lastTickMillis;
      car.lastLapCount = car.lapCount;
      if (!car.replaying) {
        // replayHeader[0..lapCount-1] holds one time per lap. The race is 5 laps, so the array
        // needs at least 5 entries.
        car.replayHeader[car.lapCount - 1] = lapTime;
        car.recordEvent(3);
        if (car.lapCount >= 5) {
          if (car == cars[playerIndex]) {
            raceOver = true;
            markCarFinished();
          } else if (cars[playerIndex].lapCount < 5) {
            // Setting lastLapCount to Integer.MAX_VALUE marks a rival that finished before the
            // player. finishRace reads this sentinel, and no further laps are ever reported for
            // that car.
            car.lastLapCount = Integer.MAX_VALUE;
            return hit;
          }
        }
      }
      // The lap sound is played only for the player's own car.
      if (car == cars[playerIndex]) {
        playSound();
      }
      
      int shownTime = -1;
      // The difference is shown in mode 1 once the rival has already done at least this many laps,
      // or in mode 2 against the ghost for the player. It compares the summed lap times of both
      // cars up to this lap.
      if ((other != null) && (((raceMode == 1) && (other.lapCount >= car.lapCount)) || ((raceMode == 2) && (car == cars[playerIndex])))) {
        flashTimer = 3000;
        int carTotal = 0;
        int otherTotal = 0;
        for (int i = 0; i < car.lapCount; i++) {
          carTotal += car.replayHeader[i];
          otherTotal += other.replayHeader[i];
        }
        shownTime = Math.abs(carTotal - otherTotal);
        // '+' means the player's total is larger, that is, slower. paint draws '+' in one colour,
        // '-' in another, and a blank sign in a third.
        if (((car == cars[playerIndex]) && (carTotal > otherTotal)) || ((other == cars[playerIndex]) && (carTotal < otherTotal))) {
          hudText[0] = '+';
        } else {
          hudText[0] = '-';
        }
      } else if ((raceMode == 0) && (car == cars[playerIndex])) {
        flashTimer = 3000;
        if (raceOver) {
          shownTime = 0;
          for (int i = 0; i < car.lapCount; i++) {
            shownTime += car.replayHeader[i];
          }
        } else {
          shownTime = car.replayHeader[car.lapCount - 1];
        }
        hudText[0] = ' ';
      }
      
      if (shownTime != -1) {
        // Splits milliseconds into two-digit fields. For example, 83456 gives minutes 1, seconds
        // 23 and millis 456, shown as 01:23.456. Minutes above 99 do not fit the two digits.
        int minutes = shownTime / 60000;
        int seconds = shownTime % 60000 / 1000;
        int millis = shownTime % 1000;
        hudText[1] = (char)(48 + minutes / 10);
        hudText[2] = (char)(48 + minutes % 10);
        hudText[4] = (char)(48 + seconds / 10);
        hudText[5] = (char)(48 + seconds % 10);
        hudText[7] = (char)(48 + millis / 100);
        hudText[8] = (char)(48 + millis % 100 / 10);
        hudText[9] = (char)(48 + millis % 10);
      }
    }
    return hit;
  }
  
  private void decayFlash(int elapsed)
  {
    if (flashTimer > 0) {
      flashTimer -= elapsed;
    }
  }
  
  /**
   * Enters the countdown from the fly-over, phase 7 or a key press. bannerOffset is set to 256,
   * then prepareBanner resets it to 79 for the first label.
   */
  public final void startRace()
  {
    phase = 3;
    phaseTimer = 1000;
    // The countdown steps through countdownLabels from last to first, one second each. countdownIndex
    // reaching 0 starts the race.
    countdownIndex = countdownLabels.length - 1;
    banner = countdownLabels[countdownIndex];
    flashTimer = 0;
    lastTickMillis = System.currentTimeMillis();
    falseStart = false;
    startBoost = false;
    bannerOffset = 256;
    prepareBanner();
  }
  
  /**
   * Shows the current countdown label, plays the step sound and restarts the one-second timer with
   * the label fully opaque at its slide start.
   */
  private void prepareBanner() {
    banner = countdownLabels[countdownIndex];
    if (countdownIndex == 0) {
    }
    playSound();
    phaseTimer = 1000;
    bannerOffset = 79;
    hudAlpha = -16777216;
  }
  
  /**
   * Hands the finished player car to the AI so it keeps driving, stops recording it, and gives the
   * 750 ms that phase 4 counts down before the wipe.
   */
  private void markCarFinished() {
    cars[playerIndex].aiMode = true;
    cars[playerIndex].recording = false;
    phaseTimer = 750;
  }
  
  /**
   * Marks the game paused so the hideNotify caused by the result screen does not pause again. Only
   * mode 1 can report a win.
   */
  private void finishRace()
  {
    paused = true;
    
    // The player wins a challenge race unless the rival reached 5 laps first, as marked by the
    // MAX_VALUE sentinel.
    boolean playerWon = (raceMode == 1) && (rival.lastLapCount != Integer.MAX_VALUE);
    
    stopTicker();
    
    unloadImages();
    
    midlet.showRoundResult(playerWon);
  }
  
  /**
   * Tests one car against the track walls through the camera's masks and, when there is no wall
   * hit, against the other car. A wall hit applies a one-sided impulse, and any hit starts a slide
   * and vibrates for the player.
   */
  private boolean collideCars(DecoderState car, DecoderState other)
  {
    boolean hit = false;
    
    // offsetX/offsetY shift the car's fixed-point centre to the sprite's top-left corner, which
    // the mask tests use.
    int baseX = car.offsetX;
    int baseY = car.offsetY;
    
    int left = TrackDecoder.fromFixed(car.posX) - baseX;
    int top = TrackDecoder.fromFixed(car.posY) - baseY;
    byte width = DecoderState.offsetTableC[car.segmentIndex];
    byte height = DecoderState.offsetTableD[car.segmentIndex];
    byte boxW = width;
    byte boxH = height;
    
    // A direction of 1 or 3 in the low two bits rotates the sprite a quarter turn, so the bounding
    // box swaps width and height. The mask and the unswapped size are still passed to collides.
    if (((car.surfaceType & 0x3) == 3) || ((car.surfaceType & 0x1) == 1)) {
      boxW = height;
      boxH = width;
    }
    
    Camera hitCamera = null;
    
    // In state 1, a crashed car's wall overlap counts as a hit. Otherwise spinFlag follows whether
    // the car overlaps a wall, and leaving the overlap either clears finishFlag or, when
    // finishFlag was not set, marks the car crashed at height 16384.
    if (car.state == 1) {
      if (car.crashed) {
        hitCamera = camera;
        hit = camera.collides(left, top, width, height, car.surfaceType, collisionMasks[car.segmentIndex], true);
      } else if (camera.collides(left, top, width, height, car.surfaceType, collisionMasks[car.segmentIndex], true))
      {
        if (!car.spinFlag) {
          car.spinFlag = true;
        }
      }
      else if (car.spinFlag) {
        car.spinFlag = false;
        if (car.finishFlag)
          car.finishFlag = false;
        else {
          car.crashed = true;
          car.height = 16384;
        }
      }
    } else if ((car.state == 4) && 
      (car.height < 5904)) {
      // A state 4 car is only tested once its height is below 5904; a wall touch then marks it
      // crashed in state 1.
      hitCamera = camera;
      if (hit = camera.collides(left, top, width, height, car.surfaceType, collisionMasks[car.segmentIndex], true))
      {
        car.crashed = true;
        car.state = 1;
      }
    }
    
    // A car in state 3 is turned around: restored to its saved position with side and parity
    // flipped. A state 0 car is rolled back and moved 8192 along the track.
    if (hit) {
      int turnedAround = 0;
      if (car.state == 3) {
        turnedAround = 1;
        car.trackPosition = car.savedTrackPosition;
        car.sideFlag = (!car.sideFlag);
        car.parityFlag = (!car.parityFlag);
        car.rollback();
        car.spinRate = car.yawRate;
      } else if (car.state == 0) {
        car.rollback();
        car.spinRate = car.yawRate;
        car.getTargetVec();
        track.skipSamples(car, 8192);
      }
      
      // hitX/hitY are cell indices and hitOffsetX/hitOffsetY are pixel offsets from the car's
      // corner. Summing both lets the wall point and the contact point be averaged.
      int sumWidths = 0;
      int sumHeights = 0;
      int count = 0;
      int sumXs = 0;
      int sumYs = 0;
      // Averages the contact cells reported by collides. The hit arrays end at the first -1, and
      // at least one entry is assumed, otherwise the division by count fails.
      for (int i = 0; 
          (i < hitCamera.hitX.length) && (hitCamera.hitX[i] != -1); 
          i++) {
        sumWidths += hitCamera.hitX[i];
        sumHeights += hitCamera.hitY[i];
        sumXs += hitCamera.hitOffsetX[i];
        sumYs += hitCamera.hitOffsetY[i];
        count++;
      }
      int contactX = TrackDecoder.toFixed(left + sumXs / count);
      int contactY = TrackDecoder.toFixed(top + sumYs / count);
      
      int wallX = 0;
      int wallY = 0;
      if (turnedAround == 0) {
        // Wall point is the average hit cell's centre: the mean cell index times the tile size,
        // plus half a tile.
        wallX = TrackDecoder.toFixed(sumWidths * hitCamera.tileWidth / count + (hitCamera.tileWidth >> 1));
        wallY = TrackDecoder.toFixed(sumHeights * hitCamera.tileHeight / count + (hitCamera.tileHeight >> 1));
      }
      
      // relVec runs from the car's box centre to the contact point, in fixed point.
      relVec.clear();
      relVec.x = (contactX - TrackDecoder.toFixed(left + (boxW >> 1)));
      relVec.y = (contactY - TrackDecoder.toFixed(top + (boxH >> 1)));
      forceVec.clear();
      // Adds the spin-induced velocity at the contact (spinRate times the lever arm, each
      // pre-shifted by 8 to limit overflow) to the linear velocity, giving the velocity of the
      // contact point.
      forceVec.x = ((car.spinRate >> 8) * (relVec.y >> 8));
      forceVec.y = ((car.spinRate >> 8) * (relVec.x >> 8));
      forceVec.add(car.velocity);
      
      contactVec.clear();
      // After a turn-around the normal follows the contact velocity; otherwise it points from the
      // wall to the car's centre.
      if (turnedAround != 0) {
        contactVec.x = forceVec.x;
        contactVec.y = forceVec.y;
      } else {
        contactVec.x = (TrackDecoder.toFixed(left + (boxW >> 1)) - wallX);
        contactVec.y = (TrackDecoder.toFixed(top + (boxH >> 1)) - wallY);
      }
      contactVec.normalize();
      
      // A wall has no mass or inertia, so only the car's terms go into the impulse.
      car.applyForce(contactImpulse(forceVec, car.inverseMass, 0, contactVec, relVec, null, car.inertia, 0, false), contactVec, relVec);
    }
    else if ((other != null) && (((car.state != 4) && (other.state != 4)) || ((car.state == 4) && (other.state == 4))))
    {
      // Cars only collide with each other when both are in state 4 or neither is.
      hit = resolveCollision(car, other);
    }
    
    if (hit) {
      car.beginSlide();
      car.updateSurface();
      if (car == cars[playerIndex]) {
        GameScreen.vibrate(75, 50);
      }
    }
    return hit;
  }
  
  /**
   * Tests two cars with a box check and then a per-pixel mask check. On contact it resets or turns
   * around cars as their states require and applies equal and opposite impulses along the line
   * between their centres. It returns whether the masks overlapped.
   */
  private boolean resolveCollision(DecoderState first, DecoderState second)
  {
    boolean hit = false;
    
    int firstX = TrackDecoder.fromFixed(first.posX) - first.offsetX;
    int firstY = TrackDecoder.fromFixed(first.posY) - first.offsetY;
    int secondX = TrackDecoder.fromFixed(second.posX) - second.offsetX;
    int secondY = TrackDecoder.fromFixed(second.posY) - second.offsetY;
    
    byte firstW = DecoderState.offsetTableC[first.segmentIndex];
    byte firstH = DecoderState.offsetTableD[first.segmentIndex];
    byte secondW = DecoderState.offsetTableC[second.segmentIndex];
    byte secondH = DecoderState.offsetTableD[second.segmentIndex];
    byte firstBoxW;
    byte firstBoxH;
    // Sprite frames turned a quarter turn swap their width and height for the box test, while the
    // mask test still gets the unswapped size and the flags.
    if (((first.surfaceType & 0x3) == 3) || ((first.surfaceType & 0x1) == 1)) {
      firstBoxW = firstH;
      firstBoxH = firstW;
    } else {
      firstBoxW = firstW;
      firstBoxH = firstH;
    }
    byte secondBoxW;
    byte secondBoxH;
    if (((second.surfaceType & 0x3) == 3) || ((second.surfaceType & 0x1) == 1)) {
      secondBoxW = secondH;
      secondBoxH = secondW;
    } else {
      secondBoxW = secondW;
      secondBoxH = secondH;
    }
    
    // The cheap box test guards the costly mask test.
    if (overlaps(firstX, firstY, firstBoxW, firstBoxH, secondX, secondY, secondBoxW, secondBoxH)) {
      int[] contactX = new int[1];
      int[] contactY = new int[1];
      // checkOverlap writes the contact point, relative to the second car's corner, into the
      // one-element arrays.
      if (hit = Camera.checkOverlap(firstX, firstY, firstW, firstH, collisionMasks[first.segmentIndex], first.surfaceType, 1, secondX, secondY, secondW, secondH, collisionMasks[second.segmentIndex], second.surfaceType, 0, contactX, contactY))
      {
        // Two cars meeting head-on in the same segment of tile type 5 (unless the segment before
        // is type 6) get reset. Within 12000 units both reset; otherwise only the one ahead within
        // 22000 does. first.segment - 1 requires lap to be at least 1 here.
        if ((first.state == 0) && (second.state == 0) && 
          (first.segment == second.segment) && (first.sideFlag != second.sideFlag)) {
          int tileType = (track.lowerNibbles[first.segment] & 0xF0) >> 4;
          int gap = first.trackPosition - second.trackPosition;
          if ((tileType == 5) && (((track.lowerNibbles[(first.segment - 1)] & 0xF0) >> 4) != 6)) {
            if (Vec3.abs(gap) < 12000) {
              first.rollback();
              second.rollback();
            } else if ((gap > 0) && (gap < 22000)) {
              second.rollback();
            } else if ((gap < 0) && (gap > -22000)) {
              first.rollback();
            }
          }
        }
        
        // A state 3 car is turned around as for wall hits; a state 4 car is only rolled back.
        if (first.state == 3) {
          first.trackPosition = first.savedTrackPosition;
          first.sideFlag = (!first.sideFlag);
          first.parityFlag = (!first.parityFlag);
          first.rollback();
          first.spinRate = first.yawRate;
        } else if (first.state == 4) {
          first.rollback();
        }
        
        if (second.state == 3) {
          second.trackPosition = second.savedTrackPosition;
          second.sideFlag = (!second.sideFlag);
          second.parityFlag = (!second.parityFlag);
          second.rollback();
          second.spinRate = second.yawRate;
        } else if (second.state == 4) {
          second.rollback();
        }
        
        // Turns the contact into fixed-point world coordinates. relVec and relVecB are then each
        // car's lever arm from its box centre.
        int hitX = TrackDecoder.toFixed(contactX[0] + secondX);
        int hitY = TrackDecoder.toFixed(contactY[0] + secondY);
        
        relVec.clear();
        relVec.x = (hitX - TrackDecoder.toFixed(firstX + (firstBoxW >> 1)));
        relVec.y = (hitY - TrackDecoder.toFixed(firstY + (firstBoxH >> 1)));
        relVecB.clear();
        relVecB.x = (hitX - TrackDecoder.toFixed(secondX + (secondBoxW >> 1)));
        relVecB.y = (hitY - TrackDecoder.toFixed(secondY + (secondBoxH >> 1)));
        
        // Vec3.pool[0] is also contactImpulse's scratch vector, so firstForce is only used until
        // forceVec has been computed.
        Vec3 firstForce = Vec3.pool[0];
        firstForce.clear();
        
        // A car in state 1 contributes spinRate, any other state yawRate, as its angular speed at
        // the contact.
        int firstAngle = (first.state == 1 ? first.spinRate : first.yawRate) >> 8;
        firstForce.x = (firstAngle * (relVec.y >> 8));
        firstForce.y = (firstAngle * (relVec.x >> 8));
        firstForce.add(first.velocity);
        
        Vec3 secondForce = Vec3.pool[1];
        secondForce.clear();
        
        int secondAngle = (second.state == 1 ? second.spinRate : second.yawRate) >> 8;
        secondForce.x = (secondAngle * (relVecB.y >> 8));
        secondForce.y = (secondAngle * (relVecB.x >> 8));
        secondForce.add(second.velocity);
        
        forceVec.clear();
        // forceVec is the relative velocity of the first car's contact point against the second's.
        Vec3.subtract(firstForce, secondForce, forceVec);
        
        contactVec.clear();
        // The normal points from the second car's centre to the first's, so a positive impulse
        // pushes the first car away and the negated one pushes the second.
        contactVec.x = (TrackDecoder.toFixed(firstX + (firstBoxW >> 1)) - TrackDecoder.toFixed(secondX + (secondBoxW >> 1)));
        contactVec.y = (TrackDecoder.toFixed(firstY + (firstBoxH >> 1)) - TrackDecoder.toFixed(secondY + (secondBoxH >> 1)));
        contactVec.normalize();
        
        int impulse = contactImpulse(forceVec, first.inverseMass, second.inverseMass, contactVec, relVec, relVecB, first.inertia, second.inertia, true);
        
        first.applyForce(impulse, contactVec, relVec);
        second.applyForce(-impulse, contactVec, relVecB);
      }
    }
    
    return hit;
  }
  
  /**
   * Returns the signed impulse magnitude along the contact normal. It is the negated normal
   * component of the force, scaled by 2^17, divided by the inverse masses plus the rotational
   * terms. When both is false, only body A's terms count and inverseMassB is expected to be 0.
   */
  private static int contactImpulse(Vec3 force, int inverseMassA, int inverseMassB, Vec3 normal, Vec3 offsetA, Vec3 offsetB, int inertiaA, int inertiaB, boolean both)
  {
    // crossA is r × n divided by inertia, and its triple product with n and r gives the rotational
    // resistance of body A.
    Vec3 temp = Vec3.pool[0];
    int termB = 0;
    temp.clear();
    Vec3 crossA = Vec3.cross(offsetA, normal, temp);
    crossA.divide(inertiaA);
    int termA = Vec3.tripleProduct(normal, crossA, offsetA);
    if (both) {
      temp.clear();
      Vec3 crossB = Vec3.cross(offsetB, normal, temp);
      crossB.divide(inertiaB);
      termB = Vec3.tripleProduct(normal, crossB, offsetB);
    }
    
    // The projection is widened to long before it is multiplied by 131072 (2^17), so large
    // projections cannot overflow int. A zero denominator (inverse masses and both terms
    // summing to 0) would throw ArithmeticException.
    long numerator = -(long) Vec3.dot(force, normal) * 131072L;
    long denominator = inverseMassA + inverseMassB + termA + termB;
    return (int)(numerator / denominator);
  }
  
  /**
   * Axis-aligned box test with inclusive edges. For example, x1 = 0 and w1 = 10 with x2 = 10 still
   * overlaps, because only 10 < 10 would reject it.
   */
  private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    return x1 + w1 < x2 ? false : y1 + h1 < y2 ? false : x1 > x2 + w2 ? false : y1 <= y2 + h2;
  }
  
  /**
   * Reports whether the given car's mask overlaps the other live car's mask, without changing
   * either car. The other car is found from whether the given car is the player or the rival, and
   * a replayed car on either side gives false.
   */
  public final boolean checkNearbyCar(DecoderState car)
  {
    boolean hit = false;
    
    int carX = TrackDecoder.fromFixed(car.posX) - car.offsetX;
    int carY = TrackDecoder.fromFixed(car.posY) - car.offsetY;
    byte carW = DecoderState.offsetTableC[car.segmentIndex];
    byte carH = DecoderState.offsetTableD[car.segmentIndex];
    byte carBoxW = carW;
    byte carBoxH = carH;
    
    if (((car.surfaceType & 0x3) == 3) || ((car.surfaceType & 0x1) == 1)) {
      carBoxW = carH;
      carBoxH = carW;
    }
    
    DecoderState other = null;
    
    if ((car == cars[playerIndex]) && (rival != null)) {
      other = rival;
    } else if (car == rival) {
      other = cars[playerIndex];
    }
    
    if ((other != null) && (!car.replaying) && (!other.replaying)) {
      int otherX = TrackDecoder.fromFixed(other.posX) - other.offsetX;
      int otherY = TrackDecoder.fromFixed(other.posY) - other.offsetY;
      byte otherW = DecoderState.offsetTableC[other.segmentIndex];
      byte otherH = DecoderState.offsetTableD[other.segmentIndex];
      byte otherBoxW = otherW;
      byte otherBoxH = otherH;
      
      if (((other.surfaceType & 0x3) == 3) || ((other.surfaceType & 0x1) == 1)) {
        otherBoxW = otherH;
        otherBoxH = otherW;
      }
      
      if (overlaps(carX, carY, carBoxW, carBoxH, otherX, otherY, otherBoxW, otherBoxH)) {
        // No contact arrays are given and the last mode argument is −1, so this call only tests
        // for overlap.
        hit = Camera.checkOverlap(carX, carY, carW, carH, collisionMasks[car.segmentIndex], car.surfaceType, 1, otherX, otherY, otherW, otherH, collisionMasks[other.segmentIndex], other.surfaceType, -1, null, null);
      }
    }
    
    return hit;
  }
  
  /**
   * Draws from state that run() maintains. Any throwable is swallowed, so a frame that fails
   * part-way is left incomplete.
   */
  public final void paint(Graphics graphics)
  {
    try {
      if ((phase == 0) || (phase == 1)) {
        paintTitle(graphics);
      }
      else {
        // Before the camera buffer exists, the area is just cleared to black.
        if ((camera == null) || (camera.buffer == null)) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 128, 128);
          return;
        }
        
        camera.paint(graphics);
        
        if (phase != 5) {
          // The clip stops at row 124 so car sprites stay above the bottom HUD strip.
          graphics.setClip(0, 0, 128, 124);
          
          if (carImages != null) {
            // Draw order decides which car overlaps the other. In mode 2 the rival is drawn first
            // (underneath); otherwise, the car that is higher up is drawn last.
            if ((raceMode == 2) && (rival != null)) {
              paintCar(graphics, 1);
              paintCar(graphics, 0);
            }
            else if (rival != null) {
              // In other modes, the rival is drawn second when it is higher than the player car.
              if (rival.height > cars[playerIndex].height) {
                paintCar(graphics, 0);
                paintCar(graphics, 1);
              }
              else {
                paintCar(graphics, 1);
                paintCar(graphics, 0);
              }
            }
            else {
              paintCar(graphics, 0);
            }
          }
        }
        
        if (phase == 4) {
          int lapNumber;
          // The lap shown is the current lap (finished laps plus 1), capped at 5 after the race
          // ends.
          if ((lapNumber = cars[playerIndex].lapCount + 1) > 5) {
            lapNumber = 5;
          }
          graphics.drawString(new StringBuffer().append(lapLabel).append(lapNumber).append("/5").toString(), 2, 114, 24);
          
          if ((flashTimer > 0) && (hudAlpha != 0)) {
            if (hudText[0] == '+') {
              graphics.setColor(16711680);
            } else if (hudText[0] == '-') {
              graphics.setColor(65280);
            } else {
              graphics.setColor(255);
            }
            // Anchor 65 is HCENTER | BASELINE in MIDP Graphics, centring the time on the screen.
            graphics.drawChars(hudText, 0, hudText.length, 64, 64, 65);
          }
          
          int fill;
          // Bar width is proportional to speed, with 170000 filling 128 pixels. For example, speed
          // 85000 gives 64 pixels; the black fill clears the part right of the bar.
          int barWidth = (fill = focusCar.speed * 128 / 170000) < 128 ? fill : 128;
          
          graphics.setColor(0);
          graphics.fillRect(8 + barWidth, 119, 128 - barWidth, 6);
          
          // The bar is drawn as 8-pixel blocks, one per whole 8 pixels of width.
          int segments = barWidth / 8;
          int segmentX = 8;
          
          graphics.setColor(-16711936);
          for (int s = 0; s < segments; s++) {
            if (s == 16) {
              graphics.setColor(-65536);
            }
            graphics.fillRect(segmentX + 1, 119, 7, 6);
            segmentX += 8;
          }
          
          graphics.setFont(smallFont);
          graphics.setColor(-16777216);
          // The dark copy one pixel down and right gives the white text a drop shadow.
          graphics.drawString(new StringBuffer().append(lapLabel).append(lapNumber).append("/5").toString(), 3, 104, 20);
          
          graphics.setColor(-1);
          graphics.drawString(new StringBuffer().append(lapLabel).append(lapNumber).append("/5").toString(), 2, 103, 20);
        }
        else if (phase == 5) {
          paintWipe(graphics);
        }
        
        if (banner == null) {
          return;
        }
        graphics.setFont(titleFont);
        graphics.setColor(0);
        // Anchor 17 is HCENTER | TOP. The banner slides left by bannerOffset and has a one-pixel
        // shadow.
        graphics.drawString(banner, 59 - bannerOffset, 53, 17);
        graphics.setColor(16711680);
        graphics.drawString(banner, 58 - bannerOffset, 52, 17);
        
        // In two-player mode the name of the player whose turn it is appears under the banner.
        if ((midlet.twoPlayerMode) && (playerIndex == 0)) {
          graphics.setColor(-16777216);
          graphics.drawString(player1Name, 71, 71, 17);
          graphics.setColor(-1);
          graphics.drawString(player1Name, 70, 70, 17);
        }
        else if ((midlet.twoPlayerMode) && (playerIndex == 1)) {
          graphics.setColor(-16777216);
          graphics.drawString(player2Name, 71, 71, 17);
          graphics.setColor(-1);
          graphics.drawString(player2Name, 70, 70, 17);
        }
      }
    }
    catch (Throwable ignored) {
    }
  }
  
  /**
   * Draws one activeCars slot at its screen position using the sprite frame for its segmentIndex
   * and rotation flags. For the player's own car it also updates and shows the drift counter.
   */
  private void paintCar(Graphics graphics, int slot)
  {
    // updateSurface() brings the car's direction and flags up to date before the sprite is chosen.
    DecoderState car;
    (car = activeCars[slot]).updateSurface();
    int flags = car.surfaceType;
    int baseX = car.offsetX;
    int baseY = car.offsetY;
    Image image = carImages[slot][car.segmentIndex];
    
    // Converts the car's fixed-point centre to the sprite's top-left in world pixels, then into
    // screen pixels through the camera.
    int worldX = TrackDecoder.fromFixed(car.posX) - baseX;
    int worldY = TrackDecoder.fromFixed(car.posY) - baseY;
    int screenX = camera.toScreenX(worldX);
    int screenY = camera.toScreenY(worldY);
    
    if (!car.replaying) {
      if ((car.height == 0) && ((car.isOnDriftCorner()) || ((car.recording) && (startBoost) && (phase == 4))))
      {
        // The assignment is intended. driftActive follows isAtDriftSpeed(), and while it holds, the
        // drift counter grows each frame and is shown. When the drift ends, the count is added to
        // totalDriftScore.
        if (driftActive = car.isAtDriftSpeed()) {
          driftScore += 1;
          graphics.setColor(-16777216);
          graphics.drawString(new StringBuffer().append(driftLabel).append(driftScore).toString(), 12, 12, 0);
          graphics.setColor(-1);
          graphics.drawString(new StringBuffer().append(driftLabel).append(driftScore).toString(), 10, 10, 0);
        }
        else if (car.isAtDriftSpeed()) {
          driftActive = true;
        }
        else {
          driftActive = false;
          totalDriftScore += driftScore;
          driftScore = 0;
        }
      }
      else if (driftActive) {
        totalDriftScore += driftScore;
        driftActive = false;
        driftScore = 0;
      }
    }
    
    drawRotatedImage(graphics, image, screenX, screenY, 20, flags);
    
    // The short player tag is drawn above slot 1 in two-player mode, or above slot 0 when the
    // midlet's slotMode is 1.
    if ((slot == 1) && (midlet.twoPlayerMode)) {
      graphics.setColor(-8913033);
      graphics.drawString(shortPlayerTag, screenX, screenY - 10, 0);
    }
    
    if ((slot == 0) && (midlet.slotMode == 1)) {
      graphics.setColor(-8913033);
      graphics.drawString(shortPlayerTag, screenX, screenY - 10, 0);
    }
  }
  
  /**
   * Draws the end-of-race wipe: black up to the bannerOffset edge, a checkered band of 16-pixel
   * squares trailing it, and car frame 0 with two lines just ahead of it.
   */
  private void paintWipe(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0);
    graphics.fillRect(0, 0, bannerOffset, 128);
    
    int rowStart = 16;
    int limit;
    // The checkered band covers at most 128 pixels behind the edge. For example, bannerOffset 200
    // draws columns ending at x = 200, 184 and so on down to 88.
    int minX = (limit = bannerOffset - 128) < 0 ? 0 : limit;
    
    for (int x = bannerOffset; x > minX; x -= 16) {
      // Each column starts its squares on the other row, producing the checkerboard.
      rowStart = rowStart == 16 ? 0 : 16;
      for (int y = rowStart; y < 128; y += 32) {
        graphics.setColor(16777215);
        graphics.fillRect(x - 16, y, 16, 16);
      }
    }
    
    int carX;
    if ((carX = bannerOffset + 10) < 128) {
      drawRotatedImage(graphics, carImages[0][0], carX, 64, 20, 1);
    }
    
    graphics.setColor(0);
    graphics.drawLine(carX, 65, carX - 10, 55);
    graphics.drawLine(carX, 65, carX - 10, 75);
  }
  
  /**
   * Title while loading: the loading string with one to three dots cycling on animTick (phase 0
   * only), and the track name right-aligned lower down.
   */
  private void paintTitle(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    FrancisMidlet.paintBackground(graphics);
    
    graphics.setFont(smallFont);
    String text;
    if (phase == 0) {
      String dots;
      int dotCount;
      if ((dotCount = animTick % 3) == 0) {
        dots = ".";
      }
      else if (dotCount == 1) {
        dots = "..";
      }
      else {
        dots = "...";
      }
      text = new StringBuffer().append(FrancisMidlet.getString(13)).append(dots).toString();
      
      graphics.setColor(3355443);
      graphics.drawString(text, 21, 49, 20);
      graphics.setColor(15658734);
      graphics.drawString(text, 20, 48, 20);
    }
    graphics.setFont(smallFont);
    
    graphics.setColor(3355443);
    graphics.drawString(FrancisMidlet.trackNames[trackIndex], 127, 91, 24);
    graphics.setColor(15658734);
    graphics.drawString(FrancisMidlet.trackNames[trackIndex], 126, 90, 24);
  }
  
  /**
   * Starts from 29 − 8 − 8 + 5 = 18, then subtracts 6 when the camera exists, adds 5 when extra is
   * nonzero and adds 2 when the masks are loaded. For example, camera present, extra 1 and masks
   * loaded gives 19.
   */
  public final void computeHudHeight(int extra)
  {
    hudHeight = 29;
    hudHeight -= 8;
    if (camera != null) {
      hudHeight -= 6;
    }
    hudHeight -= 8;
    hudHeight += 5;
    if (extra != 0)
      hudHeight += 5;
    if (collisionMasks != null) {
      hudHeight += 2;
    }
  }
  
  /**
   * Adds to the loading animation counter and repaints while phase is still 0. It returns true
   * once the phase has changed, which the loaders take as a signal to stop early.
   */
  private boolean advanceLoading(int ticks)
  {
    animTick += ticks;
    
    if (phase == 0) {
      repaintScreen();
      flushRepaints();
    }
    
    if (phase != 0)
      return true;
    return false;
  }
  
  /**
   * Sets the language labels, loads the track grid and a TrackDecoder for trackNumber, and builds
   * the camera and its tiles on the first call. It returns true when loading was cut short by a
   * phase change and false when complete.
   */
  public final boolean loadTrack(int trackNumber, boolean mirrored, int language)
  {
    switch (language) {
    case 0:
      driftLabel = "Derrape ";
      lapLabel = "Vuelta ";
      shortPlayerTag = "J1";
      player1Name = "Jugador 1";
      player2Name = "Jugador 2";
      break;
    case 1:
      driftLabel = "Powerslide ";
      lapLabel = "Runde ";
      shortPlayerTag = "Sp1";
      player1Name = "Spieler 1";
      player2Name = "Spieler 2";
      break;
    case 2:
      driftLabel = "POWERSLIDE ";
      lapLabel = "LAP ";
      shortPlayerTag = "PL1";
      player1Name = "PLAYER 1";
      player2Name = "PLAYER 2";
      break;
    case 3:
      driftLabel = "Sbandata  ";
      lapLabel = "Giro ";
      shortPlayerTag = "G1";
      player1Name = "Giocatore 1";
      player2Name = "Giocatore 2";
      break;
    case 4:
      driftLabel = "D\u00e9rapage ";
      lapLabel = "Tour ";
      shortPlayerTag = "J1";
      player1Name = "Joueur 1";
      player2Name = "Joueur 2";
      break;
    }
    
    trackIndex = trackNumber;
    
    // Mirrored tracks use the resources of the track six numbers lower, with TrackDecoder told to
    // mirror; trackIndex keeps the unadjusted number for the title.
    if (mirrored) {
      trackNumber -= 6;
    }
    
    System.gc();
    
    bannerOffset = 256;
    
    ResourceIndexReader tilesReader = new ResourceIndexReader("/res/a");
    ResourceIndexReader trackReader = new ResourceIndexReader(new StringBuffer("/res/d").append(trackNumber + 1).toString());
    
    // Tile graphics and the camera are built only once and reused for later tracks.
    if (camera == null)
    {
      byte[] tileData = tilesReader.readNextEntry();
      tilesReader.close();
      System.gc();
      
      camera = new Camera(0, 0, 128, 124, true, null);
      
      advanceLoading(1);
      
      ResourceIndexReader extrasReader = new ResourceIndexReader("/res/e");
      
      advanceLoading(1);
      
      camera.loadMap(tileData, null, extrasReader);
      
      advanceLoading(4);
    }
    
    byte[] mapData = trackReader.readNextEntry();
    
    advanceLoading(1);
    
    camera.parseGrid(mapData);
    
    // An early return here leaves the new grid loaded but keeps the previous track and colours.
    if (advanceLoading(1)) {
      trackReader.close();
      return true;
    }
    camera.backgroundColors = trackTints[trackNumber];
    
    System.gc();
    
    // Dropping the old nibble arrays before decoding the new track lets the collector reclaim them
    // first.
    if (track != null) {
      track.upperNibbles = null;
      track.lowerNibbles = null;
    }
    track = new TrackDecoder(trackReader.readNextEntry(), mirrored);
    trackReader.close();
    
    if (advanceLoading(1)) {
      return true;
    }
    
    System.gc();
    System.gc();
    
    return false;
  }
  
  public final boolean loadCarImages(boolean twoCars, int firstPalette, int secondPalette)
  {
    return loadImages(twoCars, firstPalette, secondPalette);
  }
  
  /**
   * Fills carImages with five sprite frames per slot, recolouring the PNG bytes with palette
   * entries when given. On first use it records frame sizes and reads the offset tables. Returns
   * true if loading was interrupted.
   */
  private boolean loadImages(boolean twoCars, int firstPalette, int secondPalette)
  {
    carImages = new Image[2][5];
    ResourceIndexReader reader = new ResourceIndexReader("/res/g");
    
    advanceLoading(1);
    
    byte[] firstColors = null;
    byte[] secondColors = null;
    if (firstPalette != -1) {
      firstColors = reader.readEntryAt(firstPalette);
    }
    if (secondPalette != -1) {
      secondColors = reader.readEntryAt(secondPalette);
    }
    // Frames start at entry 6, after the palette entries, so the reader is repositioned regardless
    // of which palettes were read.
    reader.seekTo(6);
    
    for (int i = 0; i < carImages[0].length; i++) {
      byte[] png = reader.readNextEntry();
      
      // patchPalette edits png in place, so each image is created right after its own palette is
      // applied; the second patch overwrites the first.
      if ((firstColors != null) && (secondColors != null)) {
        patchPalette(png, firstColors);
        carImages[0][i] = Image.createImage(png, 0, png.length);
        
        if (twoCars) {
          patchPalette(png, secondColors);
          carImages[1][i] = Image.createImage(png, 0, png.length);
          advanceLoading(1);
        }
      } else if (secondColors != null) {
        carImages[0][i] = Image.createImage(png, 0, png.length);
        
        if (twoCars) {
          patchPalette(png, secondColors);
          carImages[1][i] = Image.createImage(png, 0, png.length);
          advanceLoading(1);
        }
      } else if (firstColors != null) {
        // Here slot 1 is created from the unpatched bytes before the first palette is written in
        // for slot 0.
        if (twoCars) {
          carImages[1][i] = Image.createImage(png, 0, png.length);
          advanceLoading(1);
        } 
        patchPalette(png, firstColors);
        carImages[0][i] = Image.createImage(png, 0, png.length);
      }
      else {
        // With no palettes both slots share the same Image objects.
        carImages[0][i] = Image.createImage(png, 0, png.length);
        if (twoCars) {
          carImages[1][i] = carImages[0][i];
          advanceLoading(1);
        }
      }
      if (advanceLoading(1)) {
        reader.close();
        return true;
      }
    }
    
    System.gc();
    
    // Frame widths and heights are cast to byte, so they are only recorded once and must be under
    // 128 pixels to stay positive.
    if (DecoderState.offsetTableC == null) {
      DecoderState.offsetTableC = new byte[5];
      DecoderState.offsetTableD = new byte[5];
      
      for (int j = 0; j < 5; j++) {
        DecoderState.offsetTableC[j] = ((byte)carImages[0][j].getWidth());
        DecoderState.offsetTableD[j] = ((byte)carImages[0][j].getHeight());
      }
    }
    
    DecoderState.offsetTableA = reader.readNextEntry();
    DecoderState.offsetTableB = reader.readNextEntry();
    
    // The five mask entries are read only to move the reader forward, and each mask slot is left
    // null.
    if (collisionMasks == null) {
      collisionMasks = new boolean[5][][];
      for (int j = 0; j < 5; j++) {
        reader.readNextEntry();
        collisionMasks[j] = null;
      }
      
      if (advanceLoading(2)) {
        reader.close();
        return true;
      }
    }
    
    reader.close();
    
    System.gc();
    return false;
  }
  
  /**
   * Releases all sprite references so the collector can free them; paint skips the cars while
   * carImages is null.
   */
  public final void unloadImages()
  {
    System.gc();
    if (carImages != null) {
      for (int i = 0; i < 5; i++) {
        carImages[0][i] = null;
        carImages[1][i] = null;
      }
      carImages[0] = null;
      carImages[1] = null;
      carImages = null;
      
      System.gc();
    }
  }
  
  /**
   * Reloads the car sprites after a pause freed them. phase is forced to 0 during the load so
   * advanceLoading repaints and does not abort, then restored.
   */
  public final void restartTrack()
  {
    int savedPhase = phase;
    
    hudHeight = 6;
    animTick = 0;
    
    if (raceMode != 0) {
      hudHeight += 5;
    }
    phase = 0;
    
    boolean twoCars = false;
    int palette = -1;
    // Mode 1 recolours the rival with palette trackIndex + 1 and mode 2 with palette 5; mode 0
    // loads only the player's slot.
    if (raceMode == 1) {
      twoCars = true;
      palette = trackIndex + 1;
    }
    else if (raceMode == 2) {
      twoCars = true;
      palette = 5;
    }
    loadCarImages(twoCars, 0, palette);
    
    phase = savedPhase;
  }
  
  // Replaces the 48-byte PLTE chunk (plus CRC) of a PNG with the given palette
  private static void patchPalette(byte[] png, byte[] palette)
  {
    // Walks PNG chunks from offset 8, past the signature; each chunk takes length + 12 bytes
    // (length, type and CRC fields). The scan gives up at 1860 bytes without patching.
    int next = 8;
    int offset;
    int length;
    while (true) {
      offset = next;
      if (next >= 1860) {
        return;
      }
      // Builds the chunk's big-endian data length from its first four bytes.
      length = png[offset] << 24 | png[(offset + 1)] << 16 | png[(offset + 2)] << 8 | png[(offset + 3)];
      if ((png[(offset + 4)] == 80) && (png[(offset + 5)] == 76) && (png[(offset + 6)] == 84) && (png[(offset + 7)] == 69)) {
        break;
      }
      next = offset + (length + 12);
    }
    
    // Copies length + 4 bytes, so palette must hold 52 bytes: the 48 colour bytes and a
    // replacement CRC. Other palette sizes are left untouched.
    if (length == 48)
      System.arraycopy(palette, 0, png, offset + 8, length + 4);
  }
  
  /**
   * Any key ends a pending pause and shifts the timers; a key during the fly-over jumps to the
   * countdown. Key 13 pauses. Driving keys set the player's input flags, with flags 0 and 2 kept
   * mutually exclusive.
   */
  public final void onKeyPressed(int key)
  {
    if ((cars[playerIndex] == null) || (cars[playerIndex].flags == null))
      return;
    // Key presses are ignored while loading or during the intro.
    if (phase <= 1)
      return;
    if (pendingPause) {
      pendingPause = false;
      resumeTimers();
    }
    
    if (phase == 6) {
      startRace();
    }
    if (key == 13) {
      pauseGame();
    }
    // Once the player has finished (aiMode set by markCarFinished), driving keys are ignored.
    if (cars[playerIndex].aiMode) {
      return;
    }
    
    switch (key) {
    case 2:
    case 5:
    case 17:
    case 19:
      cars[playerIndex].flags[0] = true;
      cars[playerIndex].flags[2] = false;
      break;
    case 8:
    case 18:
      cars[playerIndex].flags[2] = true;
      cars[playerIndex].flags[0] = false;
      break;
    case 4:
    case 15:
      cars[playerIndex].flags[1] = true;
      break;
    case 6:
    case 16:
      cars[playerIndex].flags[1] = true;
      break;
    }
  }
  
  /**
   * Clears the flag that the matching press set. Releases are handled in every phase, so a key let
   * go during a pause does not stay held.
   */
  public final void onKeyReleased(int key)
  {
    if (cars[playerIndex] == null)
      return;
    switch (key) {
    case 2:
    case 5:
    case 17:
    case 19:
      cars[playerIndex].flags[0] = false;
      break;
    case 8:
    case 18:
      cars[playerIndex].flags[2] = false;
      break;
    case 4:
    case 15:
      cars[playerIndex].flags[1] = false;
      break;
    case 6:
    case 16:
      cars[playerIndex].flags[1] = false;
      break;
    }
  }
}
