package unnamed;

/**
 * Decodes a track stored as a sequence of cells into positions,
 * direction vectors and headings for a {@code DecoderState}.
 * Each cell takes two bytes: the first packs the cell's grid
 * coordinates (x in the upper four bits, y in the lower four),
 * the second its phase (upper four bits), its direction bit
 * (bit 3) and its position (lower three bits).
 */
public final class TrackDecoder
{
   /**
    * Cell lengths for each phase, for forward (A) and backward (B)
    * travel.
    */
   public static int   amplitudesA[];
   public static int   amplitudesB[];
   /**
    * X and Y offsets within a cell, indexed by phase and position,
    * for forward (phases) and backward (increments) travel.
    */
   public static int   phasesA[][], phasesB[][];
   public static int   incrementsA[][], incrementsB[][];
   public short        upperNibbles[];
   public short        lowerNibbles[];

   /**
    * The constructor only splits the cell data; the static tables must already be loaded through
    * loadTables before any other method is called, or they fail on null arrays.
    */
   public TrackDecoder(byte[] data, boolean reverse)
   {
      loadSamples(data, reverse);
   }



   /**
    * Advances the state along the track by its current offset and
    * updates its position, direction vector and heading. Returns
    * {@code true} when the track wrapped around to its start.
    */
   public final boolean stepState(DecoderState state)
   {
      boolean incremented = false;
      boolean indexChange = false;

      // step sample forward
      int offset =  state.trackPosition;
      int index = state.segment;
      boolean forward = state.sideFlag;

      // Bits 4 to 7 select the phase, so a phase value always lies in 0 to 15, while the tables
      // hold only eight entries; a phase above 7 throws an index exception.
      int currentPhase = (lowerNibbles[index] & 240) >> 4;
      int maxAmplitude = (forward) ? amplitudesA[currentPhase] : amplitudesB[currentPhase];
      // At most one cell is crossed per call, so an offset of more than one cell length leaves the
      // remainder for the next call.
      if (offset >= maxAmplitude)
      {
         offset -= maxAmplitude;

         // correct the index
         state.lastSegment = index;
         // replayClock grows by the full length of the cell being left; the leftover offset
         // stays in state.trackPosition for the new cell.
         state.replayClock += maxAmplitude;
         index++;
         indexChange = true;
         // Returns true on wrap so the caller can count laps; the index never goes past the last
         // cell.
         if (index >= lowerNibbles.length)
         {
            index = 0;
            incremented = true;
         }
      }
      state.trackPosition = offset;
      state.segment = index;

      currentPhase = (lowerNibbles[index] & 240) >> 4;
      int direction = (lowerNibbles[index] & 0x8) >> 3;
      int position = lowerNibbles[index] & 0x7;

      if (indexChange)
      {
         int lastPhase = (lowerNibbles[state.lastSegment] & 0xF0) >> 4;
         int lastDirection = (lowerNibbles[state.lastSegment] & 0x8) >> 3;

         // Phase 0 after a cell change ends the run: z gets a fifth of the old vector length
         // before normalizing, offset is reset and no position is computed for this call.
         if (currentPhase == 0)
         {
            state.height = 0x4000;
            state.nextVec.z = state.nextVec.length() / 5;
            state.nextVec.normalize();
            state.trackPosition = 0;
            state.startJump();

            return incremented;
         }

         // The transition is judged on the cell just left and the cell just entered, and the
         // flipped direction is used for the offsets below in this same call.
         if (!allowsTransition(lastPhase, currentPhase, lastDirection, direction))
         {
            // the travel direction flips on this transition
            state.sideFlag = forward = !forward;
         }

         // recordEvent(0) runs only on a change of cell, and only when the phase differs and
         // recording is set.
         if ((lastPhase != currentPhase) && (state.recording))
         {
            state.recordEvent(0);
         }
      }

      int cellX = (upperNibbles[index] & 0xF0) >> 4;
      int cellY = upperNibbles[index] & 0xF;

      // Grid coordinates become 16.16 fixed point, so cell (3, 5) starts at x = 196608, y =
      // 327680.
      int posX = cellX << 16;
      int posY = cellY << 16;

      // Forward travel reads phasesA and phasesB for X and Y; backward travel reads incrementsA
      // and incrementsB.
      int offsetX = (forward) ? phasesA[currentPhase][position] : incrementsA[currentPhase][position];
      int offsetY = (forward) ? phasesB[currentPhase][position] : incrementsB[currentPhase][position];

      int resultX = 0, resultY = 0;
      Vec3 tangent = state.trackVec;
      switch (currentPhase)
      {
         case 0:
         case 4:
            {
               // straight segment along one axis
               int sign = (position < 4) ? 1 : -1;
               // Positions 2, 6, 3 and 7 flip the sign set by position < 4 and then share the code
               // of 0, 4, 1 and 5, so position 2 moves with sign -1 and position 6 with sign +1.
               switch (position)
               {
                  case 2:
                  case 6:
                     sign = (sign == 1) ? -1 : 1;
                     // fall through
                  case 0:
                  case 4:
                     {
                        int expand = (forward ? amplitudesA : amplitudesB)[1];
                        resultX = posX + offsetX;
                        // Direction 0 moves from the cell start by the offset; direction 1 counts
                        // back from the far end, ending at -expand + offset.
                        resultY = posY + offsetY + sign * ((direction == 0) ? -offset : -expand + offset);
                        tangent.x = sign * 65536;
                        tangent.y = 0;
                        break;
                     }
                  case 3:
                  case 7:
                     sign = (sign == 1) ? -1 : 1;
                     // fall through
                  case 1:
                  case 5:
                     {
                        int expand = (forward ? amplitudesA : amplitudesB)[1];
                        resultX = posX + offsetX + sign * ((direction == 0) ? offset : expand - offset);
                        resultY = posY + offsetY;
                        tangent.x = 0;
                        tangent.y = sign * 65536;
                        break;
                     }
                  default:
                     break;
               }

               // The tangent is rotated by one of two fixed angles depending on the direction bit,
               // so the vector follows the travel way.
               if (direction != 0)
                  Vec3.rotate(tangent, 17694720, state.nextVec);
               else
                  Vec3.rotate(tangent, 5898240, state.nextVec);

               break;
            }

         case 1:
         case 6:
         case 7:
            {
               int ay[] = forward ? amplitudesA : amplitudesB;
               switch (position)
               {
                  case 0:
                     {
                        int expand = ay[1];
                        resultX = posX + offsetX;
                        resultY = posY + offsetY + ((direction == 0) ? -offset : -expand + offset);
                        tangent.x = 65536;
                        tangent.y = 0;
                        break;
                     }
                  case 1:
                     {
                        // diagonal: 181 / 256 approximates the cosine of 45 degrees
                        int expand = ay[7];
                        // Shifting by 8 before multiplying keeps the product within an int; an
                        // offset of 65536 gives 256 * 181 = 46336.
                        int evenSample = ((offset >> 8) * 181);
                        int oddSample = ((expand >> 8) * 181);
                        int step = (direction == 0) ? evenSample : oddSample - evenSample;
                        resultX = posX + offsetX + step;
                        resultY = posY + offsetY - step;
                        tangent.x = 65536;
                        tangent.y = 65536;
                        tangent.normalize();
                        break;
                     }
                  case 2:
                     {
                        int expand = ay[1];
                        resultX = posX + offsetX + ((direction == 0) ? offset : expand - offset);
                        resultY = posY + offsetY;
                        tangent.x = 0;
                        tangent.y = 65536;
                        break;
                     }
                  case 3:
                     {
                        // diagonal: 181 / 256 approximates the cosine of 45 degrees
                        int expand = ay[7];
                        int evenSample = ((offset >> 8) * 181);
                        int oddSample = ((expand >> 8) * 181);
                        int step = (direction == 0) ? evenSample : oddSample - evenSample;
                        resultX = posX + offsetX + step;
                        resultY = posY + offsetY + step;
                        tangent.x = -65536;
                        tangent.y = 65536;
                        tangent.normalize();
                        break;
                     }
                  case 4:
                     {
                        int expand = ay[1];
                        resultX = posX + offsetX;
                        resultY = posY + offsetY + ((direction == 0) ? offset : expand - offset);
                        tangent.x = -65536;
                        tangent.y = 0;
                        break;
                     }
                  case 6:
                     {
                        int expand = ay[1];
                        resultX = posX + offsetX + ((direction == 0) ? -offset : -expand + offset);
                        resultY = posY + offsetY;
                        tangent.x = 0;
                        tangent.y = -65536;
                        break;
                     }
                  default:
                     break;
               }

               if (direction != 0)
                  Vec3.rotate(tangent, 17694720, state.nextVec);
               else
                  Vec3.rotate(tangent, 5898240, state.nextVec);

               break;
            }

         case 2:
         case 3:
            {
               // arc around the cell's center point
               int radius;
               if (currentPhase == 3)
                  radius = forward ? 84482 : 100873;
               else
                  radius = forward ? 30199 : 46583;

               // The arc angle is offset / radius in 16.16; radius is shifted down by 8 and offset
               // up by 8 to keep the quotient fixed point without a long.
               int angle = Vec3.toDegrees((offset << 8) / (radius >> 8));
               // Each position turns the start angle back by the same fixed step; direction 1
               // shifts it further, by a different amount for phase 3 than for phase 2.
               int degree = 11796480 - 2949120 * position;
               if (direction != 0)
                  degree -= (currentPhase == 3) ? 2949120 : 5898240;
               degree += (direction == 0) ? -angle : angle;

               int centerX = posX + offsetX;
               int centerY = posY + offsetY;
               // X adds the cosine part and Y subtracts the sine part, so positive angles run with
               // Y mirrored.
               resultX = addScaled(centerX, degree, radius);
               resultY = subScaled(centerY, degree, radius);

               // The tangent is taken from the point toward the center and normalized, then
               // rotated into the travel vector.
               tangent.x = centerX - resultX;
               tangent.y = centerY - resultY;
               tangent.normalize();

               if (direction != 0)
                  Vec3.rotate(tangent, 17694720, state.nextVec);
               else
                  Vec3.rotate(tangent, 5898240, state.nextVec);

               break;
            }

         case 5:
            {
               // two arcs, one on each half of the cell
               boolean backtrack = false;
               int dy;
               // Phase 5 always measures halves against amplitudesA, even when travel is backward.
               if (offset > amplitudesA[currentPhase] / 2)
               {
                  dy = ((offset - amplitudesA[currentPhase] / 2) << 8) / 1028;
                  if (direction == 1)
                     backtrack = true;
               }
               else
               {
                  if (direction == 0)
                     backtrack = true;
                  dy = (offset << 8) / 1028;
               }

               int angle = Vec3.toDegrees(dy);
               // Reversed is true when the direction bit agrees with travel and the half is not
               // backtracking, or when they disagree and it is.
               boolean reversed = ((direction == 0) == forward) ? !backtrack : backtrack;

               int shift;
               int centerX = 0;
               int centerY = 0;
               switch (position)
               {
                  case 0:
                  case 2:
                  case 4:
                  case 6:
                     // Even positions move the center along X, odd positions along Y; the sign
                     // depends on position, travel way and backtrack.
                     shift = (position == 0 && forward) || (position == 4 && forward) ||
                        (position == 2 && !forward) || (position == 6 && !forward)
                        ? (backtrack) ? -254976 : 267264
                        : (backtrack) ? 254976 : -267264;
                     centerX = posX + offsetX + shift;
                     centerY = posY + offsetY;
                     break;

                  case 1:
                  case 3:
                  case 5:
                  case 7:
                     shift = (position == 1 && forward) || (position == 5 && forward) ||
                        (position == 3 && !forward) || (position == 7 && !forward)
                        ? (backtrack) ? -254976 : 267264
                        : (backtrack) ? 254976 : -267264;
                     centerX = posX + offsetX;
                     centerY = posY + offsetY + shift;
                     break;

                  default:
                     break;
               }

               int degree = 0;
               switch (position % 4)
               {
                  case 0:
                     degree = forward ? (backtrack ? 468757 : 12265237) : (backtrack ? 11796480 : 0);
                     if (!backtrack)
                        centerY -= 65536;
                     break;

                  case 1:
                     degree = forward ? (backtrack ? 18163477 : 6366997) : (backtrack ? 5898240 : 17694720);
                     if (!backtrack)
                        centerX += 65536;
                     break;

                  case 2:
                     degree = forward ? (backtrack ? 12265237 : 468757) : (backtrack ? 0 : 11796480);
                     if (!backtrack)
                        centerY += 65536;
                     break;

                  case 3:
                     degree = forward ? (backtrack ? 6366997 : 18163477) : (backtrack ? 17694720 : 5898240);
                     if (!backtrack)
                        centerX -= 65536;
                     break;

                  default:
                     break;
               }

               if (!reversed)
                  degree -= 468757;
               degree += (reversed) ? -angle : angle;

               resultX = addScaled(centerX, degree, 263168);
               resultY = subScaled(centerY, degree, 263168);

               tangent.x = centerX - resultX;
               tangent.y = centerY - resultY;
               tangent.normalize();

               // The vector is cleared before the transform writes into it, unlike the other
               // phases.
               state.nextVec.clear();
               if (reversed)
                  Vec3.rotate(tangent, 5898240, state.nextVec);
               else
                  Vec3.rotate(tangent, 17694720, state.nextVec);

               break;
            }

         default:
            break;
      }

      state.posX = resultX;
      state.posY = resultY;

      int vectorX = state.nextVec.x;
      int vectorY = state.nextVec.y;
      // Heading adds a fixed angle to atan2 chosen only by the sign of X; both Y branches give the
      // same value.
      int heading = Vec3.atan2(vectorX, vectorY);
      if (vectorX < 0)
         if (vectorY < 0)
            state.trackHeading = 17694720 + heading;
         else
            state.trackHeading = 17694720 + heading;
      else
         state.trackHeading = 5898240 + heading;

      return incremented;
   }

   /**
    * Returns the state's offset rescaled from the cell length of
    * the current travel direction to that of the other direction.
    */
   public final int computeDelta(DecoderState state)
   {
      int index  = state.segment;
      int curr = (lowerNibbles[index] & 0xf0) >> 4;

      long next = 0;
      long max = 0;

      if (state.sideFlag)
      {
         max = amplitudesA[curr];
         next = amplitudesB[curr];
      }
      else
      {
         max = amplitudesB[curr];
         next = amplitudesA[curr];
      }
      // The ratio is taken in 16.16 with longs so the shift cannot overflow; a zero cell length
      // for the current way divides by zero.
      next = (next << 16) / max;

      // Both factors are cut to 8 fractional bits, so the product is back in 16.16; an offset of
      // 65536 with equal lengths gives 256 * 256 = 65536.
      return (((int)next >> 8) * (state.trackPosition >> 8));
   }



   /**
    * Moves the state back by {@code ticks}, stepping to earlier
    * cells as needed and updating the index, offset and travel
    * direction.
    */
   public final void skipSamples(DecoderState state, int ticks)
   {
      state.trackPosition -= ticks;
      // Several cells may be crossed in one call, each adding the new cell's length for the
      // current way until the offset is not negative.
      while (state.trackPosition < 0)
      {
         int lastPhase = (lowerNibbles[state.segment] & 0xf0) >> 4;
         int direction = (lowerNibbles[state.segment] & 0x8) >> 3;
         state.segment--;

         if (state.segment < 0)
         {
            state.segment += lowerNibbles.length;
            // lapCount falls by one each time the index passes below zero, mirroring the wrap in
            // stepState.
            state.lapCount--;
         }
         int currentPhase = (lowerNibbles[state.segment] & 0xf0) >> 4;
         int nextDirection = (lowerNibbles[state.segment] & 0x8) >> 3;

         // Arguments run from the later cell to the earlier one, matching the backward walk.
         if (!allowsTransition(lastPhase, currentPhase, direction, nextDirection))
            state.sideFlag = !state.sideFlag;

         state.trackPosition += (state.sideFlag) ? amplitudesA[currentPhase] : amplitudesB[currentPhase];
      }
   }



   /**
    * Moves the state forward by {@code ticks}, stepping to later
    * cells as needed, the counterpart of {@link #skipSamples}.
    */
   public final void advanceBy(DecoderState state, int ticks)
   {
      state.trackPosition += ticks;
      int length;
      // Several cells may be crossed in one call, each taking off the length of the cell left for
      // the current way, until the offset lies inside a cell.
      while (state.trackPosition >= (length = getTableValue(state.segment, state.sideFlag)))
      {
         int lastPhase = (lowerNibbles[state.segment] & 0xf0) >> 4;
         int lastDirection = (lowerNibbles[state.segment] & 0x8) >> 3;
         state.trackPosition -= length;
         state.segment++;

         if (state.segment >= lowerNibbles.length)
         {
            state.segment = 0;
            // Passing the last cell completes a lap, as a wrap in stepState does.
            state.lapCount++;
         }
         int currentPhase = (lowerNibbles[state.segment] & 0xf0) >> 4;
         int direction = (lowerNibbles[state.segment] & 0x8) >> 3;

         if (!allowsTransition(lastPhase, currentPhase, lastDirection, direction))
            state.sideFlag = !state.sideFlag;
      }
   }



   private final static int addScaled(int x, int degree, int scalar)
   {
      return x + (int)(((long)Vec3.cosine(degree) * scalar) >> 16);
   }



   private final static int subScaled(int x, int degree, int scalar)
   {
      return x - (int)(((long)Vec3.sine(degree) * scalar) >> 16);
   }



   /**
    * Returns the cell length at {@code offset}, wrapping around
    * the track.
    */
   public final int getTableValue(int offset, boolean forward)
   {
      // A negative offset gives a negative remainder and an index exception.
      int index  = (offset % lowerNibbles.length);
      int position = (lowerNibbles[index] & 0xf0) >> 4;

      return (forward) ? amplitudesA[position] : amplitudesB[position];
   }



   /**
    * Multiplies a 16.16 fixed point value by 48 and returns the
    * integer part.
    */
   public final static int fromFixed(int x)
   {
      // Multiplying before the shift can overflow for x above about 44.7 million.
      return (x * 48) >> 16;
   }



   /**
    * Divides an integer by 48 and returns a 16.16 fixed point
    * value.
    */
   public final static int toFixed(int x)
   {
      return (x << 16) / 48;
   }



   /**
    * Indicates if moving between cells of the specified phases
    * and directions keeps the travel direction.
    */
   public final static boolean allowsTransition(int lastPhase, int currentPhase, int lastDirection, int direction)
   {
      boolean allowed = true;
      if (lastPhase == currentPhase)
      {
         // Staying in phase 5 always flips the travel way; staying in phase 3 flips it only when
         // the direction bit changes.
         allowed = !(currentPhase == 5 || (currentPhase == 3 && direction != lastDirection));
      }
      else
      {
         // validate the transition of differing phases
         allowed = !((lastPhase == 3 && currentPhase == 2) || (lastPhase == 2 && currentPhase == 3) || (lastPhase == 3 && currentPhase == 1) ||
                     (lastPhase == 1 && currentPhase == 3) || (lastPhase == 3 && currentPhase == 4) || (lastPhase == 4 && currentPhase == 3) ||
                     (lastPhase == 3 && currentPhase == 0) || (lastPhase == 0 && currentPhase == 3) || (lastPhase == 3 && currentPhase == 7 && direction != lastDirection) ||
                     (lastPhase == 7 && currentPhase == 3 && direction != lastDirection) || (lastPhase == 3 && currentPhase == 5 && direction != lastDirection) ||
                     (lastPhase == 5 && currentPhase == 3 && direction != lastDirection) || (lastPhase == 2 && currentPhase == 5 && direction != lastDirection) ||
                     (lastPhase == 5 && currentPhase == 2 && direction != lastDirection) || (lastPhase == 1 && currentPhase == 5 && direction != lastDirection) ||
                     (lastPhase == 5 && currentPhase == 1 && direction != lastDirection) || (lastPhase == 5 && currentPhase == 6 && direction != lastDirection) ||
                     (lastPhase == 6 && currentPhase == 5 && direction != lastDirection));
      }

      return allowed;
   }


   /**
    * Returns the total number of ticks from the state's index up
    * to index {@code stop}, or up to the next change of phase
    * when {@code stop} is -1. The reached index is stored in the
    * state's {@code recordIndex}.
    */
   public final long countTicks(DecoderState state, final int stop)
   {
      int start = state.segment;
      // Returns 0 without touching recordIndex when the state already stands on stop.
      if (start == stop)
      {
         return 0;
      }

      long ticks = 0;
      int length = lowerNibbles.length;

      int direction  =  (lowerNibbles[start] & 0x8) >> 3;
      boolean forward = state.sideFlag;
      int phase  =  (lowerNibbles[start] & 0xf0) >> 4;
      int index = start;

      // If stop is never reached, or is -1 on a track with one phase, the loop does not end.
      while (true)
      {
         if (++index >= length)
         {
            // wrap around if the end of the table is reached
            index -= length;
         }
         ticks += (forward) ? amplitudesA[phase] : amplitudesB[phase];

         // Phase 4 cells add a fixed extra of 0x18000 ticks on top of their length.
         if (phase == 4)
         {
         	ticks += 0x18000;
         }

         int prevPhase = phase;
         int prevDirection = direction;
         phase = (lowerNibbles[index] & 0xf0) >> 4;
         direction = (lowerNibbles[index] & 0x8) >> 3;
         // Ticks already include the cell being left, so the total reaches up to but not into the
         // stop cell.
         if (index == stop || stop == -1 && phase != prevPhase)
         {
            // record the stopping index in the decoder state
            state.recordIndex = index;
            break;
         }

         if (!allowsTransition(prevPhase, phase, prevDirection, direction))
            forward = !forward;
      }
      return ticks;
   }



   /**
    * Splits the track data into its two byte arrays. When
    * {@code reversed} is set, the cells are stored in reverse
    * order with phases 0 and 4 swapped and the direction bit
    * inverted.
    */
   private void loadSamples(byte stream[], boolean reversed)
   {
      final int BYTES_PER_SAMPLE = 2;
      // An odd trailing byte is dropped by the division and skipped by the loop guard.
      upperNibbles = new short[stream.length / BYTES_PER_SAMPLE];
      lowerNibbles = new short[stream.length / BYTES_PER_SAMPLE];

      int i = 0; int j = 0;
      if (reversed)
      {
         // Reversed data is filled from the last slot down, so the first cell in the stream
         // becomes the last.
         j = upperNibbles.length - 1;
         while (i < stream.length - 1)
         {
            upperNibbles[j] = unsigned(stream[i]);
            short b1 = unsigned(stream[i + 1]);

            int direction = b1 & 0x8;
            int phase     = (b1 & 0xF0) >> 4;
            int transCode = (b1 & 0x7);

            // swap phases 0 and 4 for reversed travel
            switch (phase)
            {
               case 4:
                  phase = 0;
                  break;
               case 0:
                  phase = 4;
                  break;
            }

            // invert the direction bit & encode a new sample
            lowerNibbles[j] = (short)(((phase << 4) | ~direction & 0x8) | transCode);

            j--;
            i += BYTES_PER_SAMPLE;
         }
      } else
      {
         while (i < stream.length - 1)
         {
            upperNibbles[j] = unsigned(stream[i]);
            lowerNibbles[j] = unsigned(stream[i + 1]);

            i += BYTES_PER_SAMPLE;
            j++;
         }
      }
   }



   /**
    * Returns an unsigned short from a signed byte.
    */
   private static short unsigned(byte b)
   {
      // Maps -1 to 255 so packed fields are read as unsigned bits.
      return (short)((b < 0) ? 256 + b : b);
   }


   /**
    * Loads the static decoding tables from the next six entries
    * of the reader.
    */
   public static void loadTables(ResourceIndexReader reader)
   {
      // Each table is a separate entry read in order; tables must be the next six entries or wrong
      // data is loaded.
      reader.readNextEntry();

      // table amplitudesA
      amplitudesA = new int[8];
      for (int i = 0; i < amplitudesA.length; i++)
        amplitudesA[i] = reader.readIntAt(i*4);

      // table amplitudesB
      reader.readNextEntry();
      amplitudesB = new int[8];
      for (int i = 0; i < amplitudesB.length; i++)
        amplitudesB[i] = reader.readIntAt(i*4);

      // table phasesA
      reader.readNextEntry();
      phasesA = new int[8][8];
      for (int i = 0; i < phasesA.length; i++)
        for (int k = 0; k < phasesA[i].length; k++)
          phasesA[i][k] = reader.readIntAt((8*i + k)*4);

      // table phasesB
      reader.readNextEntry();
      phasesB = new int[8][8];
      for (int i = 0; i < phasesB.length; i++)
        for (int k = 0; k < phasesB[i].length; k++)
          phasesB[i][k] = reader.readIntAt((8*i + k)*4);

      // table incrementsA
      reader.readNextEntry();
      incrementsA = new int[8][8];
      for (int i = 0; i < incrementsA.length; i++)
        for (int k = 0; k < incrementsA[i].length; k++)
          incrementsA[i][k] = reader.readIntAt((8*i + k)*4);

      // table incrementsB
      reader.readNextEntry();
      incrementsB = new int[8][8];
      for (int i = 0; i < incrementsB.length; i++)
        for (int k = 0; k < incrementsB[i].length; k++)
          incrementsB[i][k] = reader.readIntAt((8*i + k)*4);
   }
}
