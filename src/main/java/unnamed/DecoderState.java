/*
 * Simulates one car in 16.16 fixed point and drives it either from its own physics, from AI
 * decisions or from a recorded replay. step() runs a state machine (0 driving along the track, 1
 * set by beginSlide, 2 blending back after a reset, 3 moving to the other side, 4 jumping) and
 * saves the previous position so rollback() can undo a step. tick() sets the flags keys every 250
 * ms for an AI car, and updateThrottle() turns those keys into throttle and side changes. While
 * recording, events are written to recordBuffer and buildReplayData() prefixes them with the five
 * header ints. loadReplay() and advanceReplay() then move the car along the track to each recorded
 * event, with track.stepState() turning segment, side and trackPosition into posX, posY and
 * trackHeading.
 */
package unnamed;

import com.bradetro.j2me.francis.FrancisMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Driving physics, AI decisions and replay recording/playback of one car.
 */
public final class DecoderState {

    // Size of the replay header: five ints
    private static final int REPLAY_HEADER_SIZE = 20;

    // --- Angle constants (16.16 fixed point degrees) ---
    private static final int DEG_360 = 23592960;     // 360 deg
    /**
     * Four sectors fill one 45 degree octant, so updateSurface produces indices 0 to 3, or 4 when
     * the heading sits exactly on some octant boundaries.
     */
    private static final int SECTOR = 737280;       // 11.25 deg sector size
    private static final int DEG_45 = 2949120;  // 45 deg
    private static final int DEG_90 = 5898240;   // 90 deg
    private static final int DEG_135 = 8847360;  // 135 deg
    private static final int DEG_180 = 11796480;     // 180 deg
    private static final int DEG_225 = 14745600;     // 225 deg
    private static final int DEG_270 = 17694720;     // 270 deg
    private static final int DEG_315 = 20643840; // 315 deg

    // --- Offset tables, indexed by heading sector ---
    public static byte[] offsetTableA;
    public static byte[] offsetTableB;
    public static byte[] offsetTableC;
    public static byte[] offsetTableD;

    // --- Car handling parameter boost tables ---
    public static short[] gripBoosts = {700, 1750, 2050};
    /**
     * Each table is indexed by setParam's idx minus 2, so only idx 2, 3 and 4 are valid; the value
     * is added to the matching base constant.
     */
    public static short[] powerBoosts = {3000, 6000, 7500};
    public static short[] massBoosts = {-524, -1180, -1250};

    // --- Reference to track data and parent screen ---
    public TrackDecoder track;
    /**
     * Supplies cars, playerIndex and checkNearbyCar, used by the AI in tick() and by resetRun() to
     * find a free spot.
     */
    public GameCanvas world;

    // --- Car physics state ---
    public int mass = 5374;
    public int inverseMass = 799212;  // (1 << 32) / mass, updated by setParam()
    public int inertia = 56;         // divisor for angular acceleration
    public int rearAxleDistance = 9175;
    public int enginePower = 42590;      // throttle-to-thrust factor
    public int gripLimit = 11250;      // lateral grip limit
    /**
     * 0 drives along the track, 1 is entered by beginSlide, 2 follows when state 1's timer runs
     * out, 3 is entered by changeSide and 4 by startJump.
     */
    public int state;                // car state machine
    /**
     * rollback() checks it to tell whether the undone step began in state 1.
     */
    public int prevState;            // state before the last step()
    /**
     * Milliseconds: 1500 for state 1, 750 for state 2 and 300 for state 3.
     */
    public int stateTimer;           // countdown for the current state

    public int lastLapCount;      // lapCount snapshot at the last replayed lap
    /**
     * Set by updateSurface: the sector of the heading, mirrored inside its octant.
     */
    public int segmentIndex;      // sector index into the offset tables
    /**
     * updateSurface assigns 0, 5, 1, 8, 2, 7, 3 and 4 to the eight octants in order of increasing
     * heading.
     */
    public int surfaceType;       // octant code of the heading
    /**
     * Offsets chosen by updateSurface; when they change, beginSlide and rollback add the
     * difference, converted by TrackDecoder.toFixed, to posX and posY.
     */
    public int offsetX;
    public int offsetY;
    public boolean[] flags;       // driving keys: [0]=accelerate, [1]=change side, [2]=brake
    /**
     * Built and drained by updateThrottle at 96 per ms.
     */
    public int throttle;             // throttle (0..65536)
    public int lapCount;          // incremented on each lap completion
    public boolean recording;     // true if currently recording a race
    public boolean replaying;     // true if playing back a recorded race
    public boolean aiMode;        // true if this car is controlled by the AI
    /**
     * Set by beginSlide on a segment whose bits 4 to 7 are 0 and by a jump that passes its landing
     * point too high; cleared by resetRun.
     */
    public boolean finishFlag;

    /**
     * Written big-endian by buildReplayData and read back with readInt by loadReplay.
     */
    public int[] replayHeader;    // header ints stored at the start of the replay data
    /**
     * Set when a jump ends short or too low; cleared by resetRun.
     */
    public boolean crashed;
    public boolean spinFlag;

    // --- Position and movement ---
    public int trackPosition;        // position along the current segment
    public int savedTrackPosition;   // trackPosition before the last step()
    public int segment;              // current track segment index
    public int lastSegment;
    public long lapStart;      // start time of the current lap
    /**
     * Flipped by changeSide, by rollback when a segment transition is not allowed, by resetRun's
     * retry and by replayed type 2 records; the AI also compares it with the player's.
     */
    public boolean sideFlag;
    public Vec3 trackVec;
    /**
     * Direction that getTargetVec scales by 3 * speed into velocity.
     */
    public Vec3 nextVec;

    /**
     * Last longitudinal acceleration, force shifted left 16 and divided by mass.
     */
    public int accelStep;
    public int yawRate;
    /**
     * Read after each track.stepState call and copied into heading by resetRun and advanceReplay.
     */
    public int trackHeading;
    /**
     * step() keeps it between 0 and DEG_360 by adding or removing one full turn.
     */
    public int heading;
    public int speed;

    // --- Slide / jump state ---
    public int spinRate;
    /**
     * Displacement from the spot where the slide ended to the reset spot, shrunk to zero during
     * state 2.
     */
    public int dropX;
    public int dropY;
    /**
     * Heading the car turns to during a side change: the track heading plus the old offset from
     * it.
     */
    public int jumpHeading;
    public Vec3 localVec;
    /**
     * Target position of a side change or landing point of a jump.
     */
    public int jumpX;
    public int jumpY;
    /**
     * Signed remaining distance along x, or along y when x does not differ; a sign change shows
     * the landing point was passed.
     */
    public int jumpDir;
    /**
     * Positions move by velocity * ms >> 10, so each component is a distance per 1024 ms.
     */
    public Vec3 velocity;

    public Vec3 tempVec; // force vector in the car's frame, used by step()

    public int height;              // height of car - non-zero when airborne

    /**
     * Always flipped together with sideFlag.
     */
    public boolean parityFlag;
    private boolean replayDone;   // true while a replayed jump is in progress

    // --- Local replay data ---
    public ByteArrayOutputStream recordBuffer;  // used to store local race recording data
    public boolean recordOverflow;          // true if recording was too long to save
    public long lastTickTime;               // time of the last recorded or read event
    public int recordIndex;   // segment stored in the current replay record, or -1

    public DecoderState(TrackDecoder track, GameCanvas world) {
        this.track = track;
        this.world = world;
        parityFlag = true;
        replaying = false;
        recording = false;
        aiMode = false;
        state = 0;
        startTime = 0;
        trackVec = new Vec3();
        nextVec = new Vec3();
        velocity = new Vec3();
        tempVec = new Vec3();
        localVec = new Vec3();
        replayHeader = new int[5];
        flags = new boolean[3];
    }

    /**
     * Advances the car by timeLeft milliseconds and returns true only when a state 0 step
     * completes a lap according to track.stepState; lap crossings during side changes are counted
     * in changeSide instead.
     */
    public boolean step(int timeLeft, TrackDecoder track) {
        boolean lapped = false;
        prevState = state;   // remember state
        prevPosX = posX;
        prevPosY = posY;
        prevHeading = heading;
        if (state == 0) {
            savedTrackPosition = trackPosition;
            // Wraps the difference into -180..180 degrees: trackHeading 10 and heading 350 give
            // -340, which becomes 20.
            int angleDiff = trackHeading - heading;
            if (angleDiff > DEG_180)
                angleDiff -= DEG_360;
            else if (angleDiff < -DEG_180)
                angleDiff += DEG_360;
            // Both factors are shifted right by 8 before multiplying, so the product of two 16.16
            // values stays within int range and is still 16.16.
            int cos = Vec3.cosine(angleDiff) >> 8;
            int sin = Vec3.sine(angleDiff) >> 8;
            // Splits speed into a lateral part lSpeed and a forward part fSpeed relative to the
            // track heading.
            int lSpeed = sin * (speed >> 8);
            int fSpeed = cos * (speed >> 8);
            // Lateral speed added by the yaw rate at rearAxleDistance from the car's centre.
            int frictionX = (rearAxleDistance >> 8) * (yawRate >> 8);
            int thrust = (enginePower >> 8) * (this.throttle >> 8);
            // Drag of -4 per squared speed unit plus -64 per speed unit: speed 65536 gives -1024
            // and -16384, so -17408.
            int damping = ((speed >> 8) * (speed >> 8) >> 8) * -4;
            damping += (speed >> 8) * -64;
            // Opposes thrust by yawRate squared times mass, scaled by -256.
            int centrifugal = (yawRate >> 8) * (yawRate >> 8) >> 8;
            centrifugal = centrifugal * (mass >> 8) >> 8;
            centrifugal *= -256;
            // Slip angle of the body and, with frictionX removed, of the rear; they are scaled by
            // -30 and -98 into lateral forces.
            int sAngle = -Vec3.toRadians(Vec3.atan2(Vec3.abs(fSpeed), lSpeed));
            int sAngleB = -Vec3.toRadians(Vec3.atan2(Vec3.abs(fSpeed), lSpeed - frictionX));
            sAngle = (sAngle >> 8) * -30;
            sAngleB = (sAngleB >> 8) * -98;
            tempVec.x = sAngle + sAngleB;
            tempVec.y = thrust + centrifugal;
            // Rotates the car-frame force into localVec by angleDiff before drag is added along y.
            Vec3.rotate(tempVec, angleDiff, localVec);
            localVec.y += damping;
            int slide = (sAngleB >> 8) * (rearAxleDistance >> 8);
            int gripLimitNow = gripLimit;
            // Moves the limit in proportion to angleDiff: gripLimit 11250 and angleDiff 18 degrees
            // give 43 * 4608 / 180, adding 1100; a negative angleDiff lowers it.
            if (Vec3.sign(yawRate) == Vec3.sign(angleDiff))
                gripLimitNow += (gripLimitNow >> 8) * (angleDiff >> 8) / 180;
            boolean tryOff = false;
            // Grip is only lost at 0x4000 or more and never on a segment whose bits 4 to 7 are 0.
            if (speed >= 0x4000) {
                int phase = (this.track.lowerNibbles[segment] & 0xF0) >> 4;
                if (phase != 0)
                    tryOff = true;
            }
            if (!tryOff || Vec3.abs(localVec.x) <= gripLimitNow) {
                int prevSpeed = speed;
                // The long cast keeps the force shifted left 16 from overflowing before the
                // division.
                accelStep = (int) (((long) localVec.y << 16) / mass);
                speed += accelStep * timeLeft >> 10;
                speed = speed > 0 ? speed : 0;
                // Trapezoid rule: the mean of old and new speed times timeLeft / 1024, then
                // doubled; speed 65536 over 20 ms adds 2560.
                int dpos = (speed + prevSpeed) * timeLeft >> 11;
                trackPosition += dpos * 2;
                // prevSpeed now holds the old yaw rate so the heading change also averages old and
                // new.
                prevSpeed = yawRate;
                yawRate += (int) (((long) slide << 16) / inertia * timeLeft >> 10);
                int dangle;
                // Above 25000 the car turns four times as fast per yawRate as between 500 and
                // 25000. At 500 or below it does not turn.
                if (speed > 25000)
                    dangle = Vec3.toDegrees((yawRate + prevSpeed) * timeLeft >> 9);
                else if (speed > 500)
                    dangle = Vec3.toDegrees((yawRate + prevSpeed) * timeLeft >> 11);
                else
                    dangle = 0;
                heading += dangle;
                // The assignment keeps the lap result for the return value.
                if (lapped = track.stepState(this)) {
                    lapCount++;
                }
                getTargetVec();
            } else {  // lateral force exceeds the grip limit: start a slide
                // Gives the launch an upward part; getTargetVec then scales the normalized vector
                // by 3 * speed into velocity.
                nextVec.z = 0x4000;
                nextVec.normalize();
                getTargetVec();
                beginSlide();
                spinRate = yawRate * 3;
            }
        } else if (state == 1) {
            // Removing v * timeLeft / stateTimer each call brings the value to zero exactly as the
            // timer runs out: 1500 ms in 500 ms steps removes a third, then half, then all.
            if (stateTimer > 0) {
                velocity.x -= velocity.x * timeLeft / stateTimer;
                velocity.y -= velocity.y * timeLeft / stateTimer;
                // Constant downward acceleration per 1024 ms.
                velocity.z -= (642908 * timeLeft) >> 10;
                spinRate -= spinRate * timeLeft / stateTimer;
                posX += (velocity.x * timeLeft) >> 10;
                posY += (velocity.y * timeLeft) >> 10;
                height += (velocity.z * timeLeft) >> 10;
                heading += Vec3.toDegrees((spinRate * timeLeft) >> 10);
                if (height <= 0) {   // back on the ground: bounce
                    height = 0;
                    // Bounces with the vertical speed reversed and kept at 192/256, three
                    // quarters.
                    velocity.z = -(velocity.z >> 8) * 192;
                }
                stateTimer -= timeLeft;
            }
            // The slide is over: reset the car on the track and spend 750 ms in state 2.
            if (stateTimer <= 0) {
                state = 2;
                stateTimer = 750;
                int prevX = posX;
                int prevY = posY;
                yawRate = 0;
                spinRate = 0;
                speed = 0;
                throttle = 0;
                resetRun();
                // Old minus new position, so the offset starts where the slide ended and shrinks
                // toward the reset spot.
                dropX = prevX - posX;
                dropY = prevY - posY;
                heading = trackHeading;
            }
        } else if (state == 2) {
            // stateTimer is still positive here because state 2 ends as soon as it reaches 0.
            dropX -= dropX * timeLeft / stateTimer;
            dropY -= dropY * timeLeft / stateTimer;
            stateTimer -= timeLeft;
            if (stateTimer <= 0) {
                dropY = dropX = 0;
                state = 0;
                // Event 4 marks the return to driving.
                recordEvent(4);
            }
        } else if (state == 3) {
            int dx = jumpX - posX;
            int dy = jumpY - posY;
            // Wrapped like angleDiff so the turn takes the short way round.
            int da = jumpHeading - heading;
            if (da > DEG_180)
                da -= DEG_360;
            else if (da < -DEG_180)
                da += DEG_360;
            // Moves linearly toward the target side over the 300 ms set by changeSide.
            posX += dx * timeLeft / stateTimer;
            posY += dy * timeLeft / stateTimer;
            heading += da * timeLeft / stateTimer;
            stateTimer -= timeLeft;
            if (stateTimer <= 0)
                state = 0;
        } else if (state == 4) {      // jump
            // Ballistic flight: gravity on z, and x and y moved by velocity.
            velocity.z -= (642908 * timeLeft) >> 10;
            posX += (velocity.x * timeLeft) >> 10;
            posY += (velocity.y * timeLeft) >> 10;
            height += (velocity.z * timeLeft) >> 10;
            int dangle = Vec3.toDegrees((yawRate * timeLeft) >> 10);
            heading += dangle;
            // Touching down before the landing point ends in a crash.
            if (height <= 0) {
                beginSlide();
                crashed = true;
                spinRate = yawRate * 3;
                height = 0;
                velocity.z = -(velocity.z >> 8) * 192;
            } else {
                int dx = jumpX - posX;
                int dy = jumpY - posY;
                boolean pass = false;
                // Keeps jumpDir as the remaining distance while it keeps its sign; a flip or zero
                // means the landing point was passed.
                if (dx != 0) {
                    if ((jumpDir > 0 && dx > 0) || (jumpDir < 0 && dx < 0))
                        jumpDir = dx;
                    else
                        pass = true;
                } else {
                    if ((jumpDir > 0 && dy > 0) || (jumpDir < 0 && dy < 0))
                        jumpDir = dy;
                    else
                        pass = true;
                }
                // the car has passed the landing point
                if (pass) {
                    // At the landing point, height 5904 to 21999 lands cleanly with event 10;
                    // 22000 or more slides with finishFlag set; below 5904 crashes. Height 15000
                    // lands.
                    if (height - 10000 >= -4096) {
                        if (height - 10000 >= 12000) {
                            beginSlide();
                            finishFlag = true;
                            spinRate = yawRate * 3;
                        } else {
                            state = 0;
                            height = velocity.z = 0;
                            recordEvent(10);
                        }
                    } else {
                        beginSlide();
                        crashed = true;
                        spinRate = yawRate * 3;
                    }
                } else if (jumpDir < 0x2000 && height - 10000 < 0) {
                    beginSlide();
                    crashed = true;
                    spinRate = yawRate * 3;
                }
            }
        }
        // Removes at most one full turn, which is enough while a single step turns by less than
        // 360 degrees.
        if (heading < 0)
            heading += DEG_360;
        else if (heading > DEG_360)
            heading -= DEG_360;
        return lapped;
    }

    /**
     * Puts the car into the slide state.
     */
    public void beginSlide() {
        // Event 11 marks a slide that starts from a jump, event 1 any other slide.
        if (state == 4)
            recordEvent(11);
        else
            recordEvent(1);

        GameCanvas.vibrate(35, 350);
        state = 1;
        stateTimer = 1500;
        int offX = offsetX;
        int offY = offsetY;
        // A segment whose bits 4 to 7 are 0 sets finishFlag.
        int dirRel = (track.lowerNibbles[segment] & 0xF0) >> 4;
        if (dirRel == 0)
            finishFlag = true;
        // In state 1 updateSurface uses the halved C and D tables; the change is added to prevPosX
        // and prevPosY too, so a later rollback keeps the same shift.
        updateSurface();
        offX = TrackDecoder.toFixed(offsetX - offX);
        offY = TrackDecoder.toFixed(offsetY - offY);
        posX += offX;
        posY += offY;
        prevPosX += offX;
        prevPosY += offY;
        // An AI car releases all keys once it starts sliding.
        if (aiMode) {
            flags[0] = false;
            flags[1] = false;
            flags[2] = false;
        }
    }

    /**
     * Restores the position from before the last step().
     */
    public void rollback() {
        // A smaller trackPosition than saved means stepState moved into the next segment, so the
        // segment is stepped back first.
        if (state == 0) {
            if (savedTrackPosition > trackPosition) {
                int oldAngle = (track.lowerNibbles[segment] & 0xF0) >> 4;
                int curType = (track.lowerNibbles[segment] & 8) >> 3;
                segment--;
                // Wrapping below 0 also takes back the lap that step() counted.
                if (segment < 0) {
                    segment += track.lowerNibbles.length;  // roll over backward
                    lapCount--;
                }
                int angle = (track.lowerNibbles[segment] & 0xF0) >> 4;
                int type = (track.lowerNibbles[segment] & 8) >> 3;
                // Mirrors the side flip at a segment boundary whose transition is not allowed.
                if (!TrackDecoder.allowsTransition(oldAngle, angle, curType, type))
                    sideFlag = !sideFlag;
            }
            trackPosition = savedTrackPosition;
            heading = prevHeading;
            // Recomputes posX, posY and trackHeading from the restored track state.
            track.stepState(this);
        } else {
            // The step began outside state 1 but may have entered it, so the offset is recomputed
            // for the restored heading.
            if (prevState != 1) {
                int tempState = state;
                int seOffX = offsetX;
                int seOffY = offsetY;
                posX = prevPosX;
                posY = prevPosY;
                heading = prevHeading;
                state = 0;
                // Net effect of the three updateSurface calls: posX and posY gain the current
                // state's offset at the restored heading minus the offset held when rollback
                // began.
                updateSurface();
                int diffX = TrackDecoder.toFixed(offsetX - seOffX);
                int diffY = TrackDecoder.toFixed(offsetY - seOffY);
                posX += diffX;
                posY += diffY;
                updateSurface();
                seOffX = offsetX;
                seOffY = offsetY;
                state = tempState;
                updateSurface();
                diffX = TrackDecoder.toFixed(offsetX - seOffX);
                diffY = TrackDecoder.toFixed(offsetY - seOffY);
                posX += diffX;
                posY += diffY;
            } else {
                // A step that began in state 1 had its offsets applied already, so a plain restore
                // is enough.
                posX = prevPosX;
                posY = prevPosY;
                heading = prevHeading;
            }
        }
    }

    /**
     * Moves the car over to the other side of the track.
     */
    private void changeSide() {
        // Works out the destination on the other side, then returns the car to its start so step()
        // state 3 can move it there over 300 ms.
        state = 3;
        stateTimer = 300;
        int prevLap = trackPosition;
        int prevX = posX;
        int prevY = posY;
        int prevSegment = segment;
        int prevDa = heading - trackHeading;
        // computeDelta gives the matching position on the other side, as in resetRun.
        int temp = track.computeDelta(this);
        sideFlag = !sideFlag;
        parityFlag = !parityFlag;
        trackPosition = temp;
        // Adds the distance covered in 300 ms: speed 65536 adds 19200.
        int dLap = speed * stateTimer >> 10;
        trackPosition += dLap;
        boolean flag = track.stepState(this);
        // If the destination would start a jump, the side change is cancelled and the old side,
        // flags and segment are restored.
        if (state == 4) {
            state = 0;
            velocity.z = 0;
            height = 0;
            sideFlag = !sideFlag;
            parityFlag = !parityFlag;
            trackPosition = prevLap;
            segment = prevSegment;
            track.stepState(this);
        } else {
            jumpX = posX;
            jumpY = posY;
            // Keeps the heading's offset from the track in the new lane.
            jumpHeading = trackHeading + prevDa;
            if (jumpHeading < 0)
                jumpHeading += DEG_360;
            else if (jumpHeading > DEG_360)
                jumpHeading -= DEG_360;
            posX = prevX;
            posY = prevY;
            // Velocity per 1024 ms that reaches jumpX, jumpY in stateTimer ms.
            velocity.x = ((jumpX - posX) << 10) / stateTimer;
            velocity.y = ((jumpY - posY) << 10) / stateTimer;
            // A lap crossed on the way to the destination is counted now.
            if (flag)
                lapCount++;
        }
        // Event 2 is recorded even when the change was cancelled.
        recordEvent(2);
    }

    /**
     * Starts a jump at 45000 or more; posX and posY left by stepState become the landing point
     * jumpX, jumpY, and the take-off position is then restored.
     */
    public void startJump() {
        state = 4;
        if (speed < 45000)
            speed = 45000;
        int pX = posX;
        int pY = posY;
        getTargetVec();
        track.stepState(this);
        jumpX = posX;
        jumpY = posY;
        posX = pX;
        posY = pY;
        int deltaX = jumpX - posX;
        int deltaY = jumpY - posY;
        // Uses x distance unless it is zero, matching the pass test in step() state 4.
        jumpDir = deltaX != 0 ? deltaX : deltaY;
    }

    /**
     * Puts the car back on the track after a slide.
     */
    private void resetRun() {
        // Clears motion and flags, picks a restart position from the segment type, then searches
        // for a spot that checkNearbyCar reports free.
        height = 0;
        velocity.clear();
        speed = 0;
        crashed = false;
        finishFlag = false;
        spinFlag = false;
        // Wraps to segment 0 after the last one.
        int segmentPlus = segment + 1;
        if (segmentPlus >= track.lowerNibbles.length)
            segmentPlus = 0;
        int phase = (track.lowerNibbles[segment] & 0xF0) >> 4;
        int nextPhase = (track.lowerNibbles[segmentPlus] & 0xF0) >> 4;
        // Bits 4 to 7 of 0 push the car to at least 19000; 4 backs up one segment to position 0; a
        // next segment with 4 starts at 0.
        if (phase == 0) {
            if (trackPosition < 19000)
                trackPosition = 19000;
        } else if (phase == 4) {
            trackPosition = 0;
            segment--;
            if (segment < 0)
                segment = track.lowerNibbles.length - 1;
        } else if (nextPhase == 4)
            trackPosition = 0;
        // Tries this side, then the other side, then moves 16384 along and repeats until a spot is
        // free.
        while (true) {
            track.stepState(this);
            heading = trackHeading;
            updateSurface();
            if (!world.checkNearbyCar(this))
                return;
            // place blocked: try the other side of the track
            int savedPosition = trackPosition;
            trackPosition = track.computeDelta(this);
            sideFlag = !sideFlag;
            parityFlag = !parityFlag;
            track.stepState(this);
            heading = trackHeading;
            updateSurface();
            if (!world.checkNearbyCar(this))
                return;
            // both sides blocked: move further along and retry
            trackPosition = savedPosition;
            sideFlag = !sideFlag;
            parityFlag = !parityFlag;
            track.advanceBy(this, 16384);
        }
    }

    /**
     * Fills velocity with nextVec scaled by 3 * speed, velocity being the call's output argument.
     */
    public Vec3 getTargetVec() {
        return Vec3.scaled(nextVec, 3 * speed, velocity);
    }

    /**
     * Applies an impulse for msecsLeft ms: velocity changes by angularVel times msecsLeft / mass,
     * and dpV crossed with the impulse gives a torque whose z part turns the car.
     */
    public void applyForce(int msecsLeft, Vec3 angularVel, Vec3 dpV) {
        if (state == 0)
            getTargetVec();
        int dVdR = (int) (((long) msecsLeft << 16) / mass);
        velocity.addScaled(angularVel, dVdR);
        // Vec3.pool[0] serves as scratch and is cleared before each use.
        Vec3 dtVec = Vec3.pool[0];
        dtVec.clear();
        Vec3.scaled(angularVel, msecsLeft, dtVec);
        Vec3.cross(dpV, dtVec, dtVec);  // torque of the impulse
        int spin = (int) (((long) dtVec.z << 16) / inertia);
        if (state == 0) {
            // While driving, the torque adds a sixteenth to yawRate and speed is recomputed from
            // the new velocity in the track frame, half of minus its y part, never below 0.
            yawRate += spin >> 4;
            dtVec.clear();
            Vec3.rotate(velocity, -trackHeading, dtVec);
            speed = -dtVec.y / 2;
            speed = speed < 0 ? 0 : speed;
        } else
            spinRate += spin >> 2;
    }

    /**
     * True only in state 0 above 133650.
     */
    public boolean isAtDriftSpeed() {
        if (state == 0 && speed > 133650)
            return true;
        return false;
    }

    /**
     * True on segments with bits 4 to 7 equal to 2, or 3 above 133650.
     */
    public boolean isOnDriftCorner() {
        int type = (track.lowerNibbles[segment] & 0xF0) >> 4;
        return type == 2 || (type == 3 && speed > 133650);
    }

    /**
     * param 0 sets grip, 1 engine power, 2 mass; each call starts from the base value, so boosts
     * do not stack, and idx must be 2 to 4.
     */
    public void setParam(int param, int idx) {
        if (param == 0)
            gripLimit = 11250 + gripBoosts[idx - 2];
        else if (param == 1)
            enginePower = 42590 + powerBoosts[idx - 2];
        else if (param == 2) {
            mass = 5374 + massBoosts[idx - 2];
            // Keeps inverseMass at 2^32 / mass. For example, idx 4 gives mass 4124 and
            // inverseMass 1041456.
            inverseMass = (int) (0x100000000L / mass);
        }
    }

    // AI decision interval (ms): counts down in tick(), decisions run every 250ms
    public int endCheckCooldown;

    /**
     * Runs AI decisions every 250 ms: sets a target speed from the next four segments, presses
     * accelerate or brake, and decides whether to change side around the player.
     */
    public void tick(int timeDelta) {
        // Adds 250 only once, so a timeDelta above 250 leaves the countdown negative and the next
        // call decides again: 10 minus 30 gives -20, then 230.
        if ((endCheckCooldown -= timeDelta) < 0) {
            endCheckCooldown += 250;   // every 250ms
            // Outside state 0 the cooldown restarts but nothing is decided.
            if (state != 0)
                return;
            // Reads bits 4 to 7 and bit 3 of the current and next three segments, wrapping by the
            // track length.
            int curSeg = segment;
            int idx = curSeg % track.lowerNibbles.length;
            int curAngle = (track.lowerNibbles[idx] & 0xF0) >> 4;
            int curType = (track.lowerNibbles[idx] & 8) >> 3;
            idx = ++curSeg % track.lowerNibbles.length;
            int nexAngle = (track.lowerNibbles[idx] & 0xF0) >> 4;
            int nexType = (track.lowerNibbles[idx] & 8) >> 3;
            idx = ++curSeg % track.lowerNibbles.length;
            int tryAngle = (track.lowerNibbles[idx] & 0xF0) >> 4;
            int tryType = (track.lowerNibbles[idx] & 8) >> 3;
            idx = ++curSeg % track.lowerNibbles.length;
            int agnAngle = (track.lowerNibbles[idx] & 0xF0) >> 4;
            int agnType = (track.lowerNibbles[idx] & 8) >> 3;
            // 125000 by default; 120000 when the current or next segment has value 4; 10000 or
            // 40000 before a value 2 segment.
            int targetSpeed = 125000;
            boolean farLane = false;
            boolean nearFinish = sideFlag;
            boolean onGoodSide = true;
            if (curAngle != 4 && nexAngle != 4) {
                if (curAngle == 2) {
                    // nearFinish follows the side the car will be on, flipped at each transition
                    // allowsTransition rejects; being on the true side gives 10000 and sets
                    // onGoodSide false.
                    if (nexAngle != 2 || nearFinish) {
                        targetSpeed = nearFinish ? 10000 : 40000;
                        farLane = true;
                    }
                } else if (nexAngle == 2) {
                    boolean passed = false;
                    if (!TrackDecoder.allowsTransition(curAngle, nexAngle, curType, nexType)) {
                        nearFinish = !nearFinish;
                        passed = true;
                    }
                    if (tryAngle != 2 || nearFinish || passed) {
                        farLane = true;
                        targetSpeed = nearFinish ? 10000 : 40000;
                        onGoodSide = !nearFinish;
                    }
                } else if (tryAngle == 2) {
                    if (!TrackDecoder.allowsTransition(curAngle, nexAngle, curType, nexType))
                        nearFinish = !nearFinish;
                    if (!TrackDecoder.allowsTransition(nexAngle, tryAngle, nexType, tryType))
                        nearFinish = !nearFinish;
                    targetSpeed = nearFinish ? 10000 : 40000;
                    onGoodSide = !nearFinish;
                } else if (agnAngle == 2) {
                    if (!TrackDecoder.allowsTransition(curAngle, nexAngle, curType, nexType))
                        nearFinish = !nearFinish;
                    if (!TrackDecoder.allowsTransition(nexAngle, tryAngle, nexType, tryType))
                        nearFinish = !nearFinish;
                    if (!TrackDecoder.allowsTransition(tryAngle, agnAngle, tryType, agnType))
                        nearFinish = !nearFinish;
                    targetSpeed = nearFinish ? 10000 : 40000;
                    onGoodSide = !nearFinish;
                }
            } else
                targetSpeed = 120000;
            // Below the target speed it accelerates. Above it, it brakes once the lane is
            // far or the throttle is over 16384.
            if (speed < targetSpeed) {
                if (throttle < 65536 && !flags[0]) {
                    flags[0] = true;
                    flags[2] = false;
                }
            } else if ((farLane || throttle > 16384) && flags[0]) {
                flags[0] = false;
                flags[2] = true;
            } else if (!flags[0]) {
                flags[0] = true;
                flags[2] = false;
            }
            // Player interaction is only checked while the player is driving or recovering.
            DecoderState playerCar = world.cars[world.playerIndex];
            boolean closeToPlayer = false;
            if (playerCar.state == 0 || playerCar.state == 2) {
                int deltaSeg = playerCar.segment - segment;
                // Wraps large negative gaps: length 20, player at 1 and this car at 19 give -18,
                // then 2.
                if (deltaSeg < -(track.lowerNibbles.length / 2))
                    deltaSeg += track.lowerNibbles.length;
                if (deltaSeg == 0) {
                    if (sideFlag == playerCar.sideFlag) {
                        // Same segment and side, behind and faster: change side to pass.
                        if (trackPosition < playerCar.trackPosition && speed > playerCar.speed) {
                            flags[1] = true;
                            return;
                        }
                    } else {
                        // Other side: within 0x4000 of the player's matching position stops the
                        // side change that onGoodSide would start.
                        if (Vec3.abs(track.computeDelta(this) - playerCar.trackPosition) < 0x4000)
                            closeToPlayer = true;
                    }
                } else if (deltaSeg == 1) {
                    // Player one segment ahead: predict the side after the boundary and move off
                    // it if faster than the player.
                    if (!TrackDecoder.allowsTransition(curAngle, nexAngle, curType, nexType))
                        nearFinish = !sideFlag;
                    if (nearFinish == playerCar.sideFlag && speed > playerCar.speed) {
                        flags[1] = true;
                        return;
                    }
                }
            }
            if (!onGoodSide && !closeToPlayer) {
                flags[1] = true;
                return;
            }
            // No reason found: release the change-side key.
            flags[1] = false;
        }
    }

    /**
     * Picks segmentIndex by mirroring the heading inside its octant and combines tables A to D
     * into offsetX and offsetY, swapping or subtracting per octant; state 1 uses C and D halved.
     */
    public void updateSurface() {
        int uX = 0;
        int uY = 0;
        if (heading < DEG_45) {  // heading between 0 and 45 degrees
            // Heading 30 degrees, 1966080, gives sector 2.
            segmentIndex = heading / SECTOR;
            surfaceType = 0;
            if (state == 1) {
                uX = offsetTableC[segmentIndex] >> 1;
                uY = offsetTableD[segmentIndex] >> 1;
            } else {
                uX = offsetTableA[segmentIndex];
                uY = offsetTableB[segmentIndex];
            }
        } else if (heading < DEG_90) {    // heading between 45 and 90 degrees
            // Mirrored: heading 60 degrees gives 90 - 60 = 30 degrees, sector 2.
            segmentIndex = (DEG_90 - heading) / SECTOR;
            surfaceType = 5;
            int tmpX = offsetTableC[segmentIndex];
            int tmpY = offsetTableD[segmentIndex];
            if (state == 1) {
                uX = tmpY >> 1;
                uY = tmpX >> 1;
            } else {
                uX = tmpY - offsetTableB[segmentIndex];
                uY = tmpX - offsetTableA[segmentIndex];
            }
        } else if (heading < DEG_135) { // heading between 90 and 135 degrees
            segmentIndex = (heading - DEG_90) / SECTOR;
            surfaceType = 1;
            int tmpY = offsetTableD[segmentIndex];
            if (state == 1) {
                int tmpX = offsetTableC[segmentIndex];
                uX = tmpY >> 1;
                uY = tmpX >> 1;
            } else {
                uX = tmpY - offsetTableB[segmentIndex];
                uY = offsetTableA[segmentIndex];
            }
        } else if (heading < DEG_180) {
            segmentIndex = (DEG_180 - heading) / SECTOR;
            surfaceType = 8;
            int tmpY = offsetTableD[segmentIndex];
            if (state == 1) {
                int tmpX = offsetTableC[segmentIndex];
                uX = tmpX >> 1;
                uY = tmpY >> 1;
            } else {
                uX = offsetTableA[segmentIndex];
                uY = tmpY - offsetTableB[segmentIndex];
            }
        } else if (heading < DEG_225) {
            segmentIndex = (heading - DEG_180) / SECTOR;
            surfaceType = 2;
            int tmpX = offsetTableC[segmentIndex];
            int tmpY = offsetTableD[segmentIndex];
            if (state == 1) {
                uX = tmpX >> 1;
                uY = tmpY >> 1;
            } else {
                uX = tmpX - offsetTableA[segmentIndex];
                uY = tmpY - offsetTableB[segmentIndex];
            }
        } else if (heading < DEG_270) {
            segmentIndex = (DEG_270 - heading) / SECTOR;
            surfaceType = 7;
            int tmpX = offsetTableC[segmentIndex];
            int tmpY = offsetTableD[segmentIndex];
            if (state == 1) {
                uX = tmpY >> 1;
                uY = tmpX >> 1;
            } else {
                uX = offsetTableB[segmentIndex];
                uY = offsetTableA[segmentIndex];
            }
        } else if (heading < DEG_315) {
            segmentIndex = (heading - DEG_270) / SECTOR;
            surfaceType = 3;
            int tmpX = offsetTableC[segmentIndex];
            if (state == 1) {
                int tmpY = offsetTableD[segmentIndex];
                uX = tmpY >> 1;
                uY = tmpX >> 1;
            } else {
                uX = offsetTableB[segmentIndex];
                uY = tmpX - offsetTableA[segmentIndex];
            }
        } else {
            segmentIndex = (DEG_360 - heading) / SECTOR;
            surfaceType = 4;
            int tmpX = offsetTableC[segmentIndex];
            if (state == 1) {
                int tmpY = offsetTableD[segmentIndex];
                uX = tmpX >> 1;
                uY = tmpY >> 1;
            } else {
                uX = tmpX - offsetTableA[segmentIndex];
                uY = offsetTableB[segmentIndex];
            }
        }
        offsetY = uY;
        offsetX = uX;
    }

    /**
     * Applies the driving keys for timeLeft ms.
     */
    public void updateThrottle(int timeLeft) {
        if (flags[0]) {
            // The throttle goes up 96 per ms, so it fills from 0 to 65536 in about 683 ms.
            this.throttle += (98304 * timeLeft) >> 10;
            if (this.throttle > 65536)
                this.throttle = 65536;
        } else {
            // With holdThrottleOn, the throttle only drains while braking. Otherwise it drains
            // whenever it is not building.
            if (FrancisMidlet.holdThrottleOn) {
                if (flags[2]) {
                    this.throttle -= (98304 * timeLeft) >> 10;   // decrease throttle
                    if (this.throttle < 0)
                        this.throttle = 0;
                }
            } else {
                this.throttle -= (98304 * timeLeft) >> 10;   // decrease throttle
                if (this.throttle < 0)
                    this.throttle = 0;
            }
        }
        // A side change only starts while driving; an AI car's key is released after one use, a
        // human's is left as set.
        if (flags[1] && state == 0) {  // change side of the track
            changeSide();
            if (aiMode)
                flags[1] = false;
        }
    }

    /**
     * Reuses the buffer when it exists; lastTickTime becomes the base of the first event's delay.
     */
    public void startRecording() {
        if (recordBuffer == null)
            recordBuffer = new ByteArrayOutputStream(512);
        else
            recordBuffer.reset();
        lastTickTime = elapsedMillis();
        recordOverflow = false;
    }

    /**
     * Each record is the type byte, the delay since the last event minus 32768 as two big-endian
     * bytes and, for types 1 to 4, the segment and trackPosition >> 10; write keeps the low 8 bits
     * of each.
     */
    public void recordEvent(int type) {
        if (recording && recordBuffer != null) {
            long curTime = elapsedMillis();
            long longDiff = curTime - lastTickTime;
            int diff = (int) longDiff;
            lastTickTime = curTime;
            // A delay of 65536 ms or more sets recordOverflow, after which buildReplayData returns
            // null.
            if (diff >= 0x10000)
                // delay does not fit in two bytes
                recordOverflow = true;
            else {
                // Delay 100 becomes -32668, bytes 0x80 and 0x64; readShort() plus 32768 gives back
                // 100.
                diff = diff - 32768;
                recordBuffer.write(type);
                int timeInt = (diff >> 8) & 0xFF;
                recordBuffer.write(timeInt);
                timeInt = diff & 0xFF;
                recordBuffer.write(timeInt);
                if (type >= 1 && type <= 4) {
                    recordBuffer.write(segment);
                    recordBuffer.write(trackPosition >> 10);
                }
            }
        }
    }

    /**
     * Returns null after an overflow, otherwise the header ints big-endian followed by the
     * recorded events; startRecording must have run so recordBuffer exists.
     */
    public byte[] buildReplayData() {
        byte[] result = null;
        if (!recordOverflow) {
            byte[] buffer = recordBuffer.toByteArray();
            result = new byte[REPLAY_HEADER_SIZE + buffer.length];
            int pos = 0;
            int tempInt;
            for (int i = 0; i < 5; i++) {
                tempInt = replayHeader[i];
                result[pos++] = (byte) ((tempInt >>> 24) & 0xFF);
                result[pos++] = (byte) ((tempInt >>> 16) & 0xFF);
                result[pos++] = (byte) ((tempInt >>> 8) & 0xFF);
                result[pos++] = (byte) (tempInt >>> 0 & 0xFF);
            }
            System.arraycopy(buffer, 0, result, pos, buffer.length);
        }
        return result;
    }

    private int recordType;       // current replay record type

    /**
     * Reads the five header ints, starts playback and reads the first record; if the data is too
     * short, the rest of the header keeps its old values.
     */
    public void loadReplay(byte[] data) {
        replayStream = new DataInputStream(new ByteArrayInputStream(data));
        int i = 0;
        try {
            while (i < replayHeader.length)
                replayHeader[i++] = replayStream.readInt();
        } catch (IOException e) {
        }
        replaying = true;
        replayClock = 0;
        replayDone = false;
        recordIndex = -1;
        readNextRecord();
    }

    /**
     * Reads the next record of the record stream.
     * Restores track position to end of previous record before reading,
     * then sets up playback data for the new record.
     */
    private void readNextRecord() {
        try {
            // Fewer than 3 bytes cannot hold a record, so the stream is dropped and advanceReplay
            // stops.
            if (replayStream.available() < 3) {   // if the record has been exhausted
                replayStream = null;
            } else {
                // restore track position to end of previous record
                if (recordIndex != -1) {
                    // Snaps the car to the location of the record just played, so errors do not
                    // build up.
                    segment = recordIndex;
                    trackPosition = recordOffset;
                }
                recordType = replayStream.read();
                recordLength = replayStream.readShort() + 32768;
                // Types 0, 10 and 11 have no segment and position bytes.
                if (recordType == 0 || recordType == 10 || recordType == 11) {
                    // these records carry no location data
                    recordIndex = -1;
                    recordOffset = 0;
                } else {
                    int tmpSegment = replayStream.read();
                    int val = replayStream.read();
                    recordIndex = tmpSegment;
                    recordOffset = val << 10;
                }
                // Target distance: track.countTicks for the record's segment, minus the current
                // trackPosition, plus the record's offset.
                nextEventTime = track.countTicks(this, recordIndex) - trackPosition + recordOffset;
            }
            lastTickTime = elapsedMillis();
            // Makes replayClock + trackPosition start at 0 for the new record.
            replayClock = -trackPosition;
        } catch (IOException e) {
        }
    }

    private int recordLength;     // current replay record length
    private long nextEventTime;   // track distance to the next event in the replay stream
    public long replayClock;      // replayed track distance offset

    public int posX, posY;

    // values before the last step(), restored by rollback()
    public int prevPosX, prevPosY, prevHeading;

    private DataInputStream replayStream;       // stream used to read record data
    private int recordOffset;         // used to reconstruct replay location data

    /**
     * Moves the car toward the next replayed event, spreading the remaining distance over the
     * ticks left in the recorded delay, with maxTicks the ms per call.
     */
    public void advanceReplay(int maxTicks) {
        if (replayStream == null)
            return;
        // toPlay is distance still to cover; wait is recorded ms still left.
        long toPlay = nextEventTime - (replayClock + trackPosition);
        long curTime = elapsedMillis();
        int offs = (int) (curTime - lastTickTime);
        int wait = recordLength - offs;
        if (toPlay <= 0) {
            // The distance is done but more than half a tick of time remains: wait.
            if (wait > (maxTicks >> 1))
                return;
            if (recordType == 2) {  // side change event
                sideFlag = !sideFlag;
                parityFlag = !parityFlag;
            }
            readNextRecord();
            toPlay = nextEventTime;
            wait = recordLength;
        }
        // Even spread: toPlay 60000, wait 200 and maxTicks 50 give 4 ticks of 15000.
        int numTicks = wait / maxTicks;
        int granularity;
        if (numTicks != 0)
            granularity = (int) (toPlay / numTicks);
        else
            granularity = (int) toPlay;
        // On entering state 4, 0x18000 is added to replayClock once and the car then glides toward
        // jumpX, jumpY instead of following the track.
        if (state == 4) {
            if (!replayDone) {
                replayDone = true;
                replayClock += 0x18000;
            }
        } else if (replayDone) {
            replayDone = false;
            state = 0;
            posX = jumpX;
            posY = jumpY;
        }
        while (granularity > 0 && !replayDone) {
            // advance in steps of at most 35000
            int stepSize = granularity > 35000 ? 35000 : granularity;
            granularity -= stepSize;
            trackPosition += stepSize;
            if (track.stepState(this)) {
                lapStart = elapsedMillis();
                lastLapCount = lapCount;
            }
            heading = trackHeading;
        }
        if (replayDone) {
            // Moves 1/numTicks of the way to the landing point; on the last tick, or for record
            // type 11, it snaps there and returns to state 0.
            if (numTicks > 1 && recordType != 11) {
                posX += (jumpX - posX) / numTicks;
                posY += (jumpY - posY) / numTicks;
            } else {
                replayDone = false;
                state = 0;
                posX = jumpX;
                posY = jumpY;
            }
        }
    }

    /**
     * Milliseconds since startTime.
     */
    private long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public long startTime;       // clock offset subtracted by elapsedMillis()

    /**
     * Stores the given time in lapStart and lastTickTime and sets the startTime field to 0, so
     * elapsedMillis then returns System.currentTimeMillis() unchanged.
     */
    public void setStartTime(long startTime) {
        this.lapStart = startTime;
        this.lastTickTime = startTime;
        this.startTime = 0;
    }
}
