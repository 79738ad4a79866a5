/*
 * Fixed-point 3D vector maths in 16.16 format, where 65536 means 1.0, plus table-driven
 * trigonometry on angles held in 16.16 degrees. Products shift each operand right by 8 before
 * multiplying, so results land back in 16.16 without needing a long, at the cost of the low 8
 * bits. Instance methods change the vector in place and return it for chaining, while static ones
 * write into a result supplied by the caller. loadTables must run before sine, cosine, rotate or
 * atan2, which would otherwise find null tables.
 */
package unnamed;

public final class Vec3
{
	/**
	 * Two scratch vectors, built at class load, for callers that want to avoid allocation.
	 */
	public static Vec3[] pool = new Vec3[ 2 ];
	public int x;
	public int y;
	public int z;
	private static short[] sineTable;
	private static int[] atanTable;

	static
	{
		for ( int index = 0; index < pool.length; index++ )
		{
			pool[ index ] = new Vec3( );
		}
	}

	public final void clear( )
	{
		z = 0;
		y = 0;
		x = 0;
	}

	public final int length( )
	{
		// Example: x = 3.0 (196608) and y = 4.0 (262144) become 768 and 1024, whose squares sum to
		// 1638400; isqrt gives 1280, and shifting back yields 327680, which is 5.0.
		return isqrt( ( x >> 8 ) * ( x >> 8 ) + ( y >> 8 ) * ( y >> 8 ) + ( z >> 8 ) * ( z >> 8 ) ) << 8;
	}

	public final Vec3 normalize( )
	{
		final long length = length( );
		final long ax = x;
		final long ay = y;
		final long az = z;

		// A zero vector stays unchanged; otherwise each component becomes component/length in
		// 16.16, giving a length of 65536.
		if ( length != 0L )
		{
			x = (int) ( ( ax << 16 ) / length );
			y = (int) ( ( ay << 16 ) / length );
			z = (int) ( ( az << 16 ) / length );
		}

		return this;
	}

	public final Vec3 add( Vec3 b )
	{
		x += b.x;
		y += b.y;
		z += b.z;
		return this;
	}

	public final Vec3 addScaled( Vec3 b, int j )
	{
		x += ( b.x >> 8 ) * ( j >> 8 );
		y += ( b.y >> 8 ) * ( j >> 8 );
		z += ( b.z >> 8 ) * ( j >> 8 );
		return this;
	}

	public final Vec3 divide( int i )
	{
		// The divisor i is also 16.16; a zero divisor throws ArithmeticException from the long
		// division.
		x = (int) ( ( (long) x << 16 ) / i );
		y = (int) ( ( (long) y << 16 ) / i );
		z = (int) ( ( (long) z << 16 ) / i );
		return this;
	}

	public static Vec3 scaled( Vec3 a, int i, Vec3 result )
	{
		result.x = ( a.x >> 8 ) * ( i >> 8 );
		result.y = ( a.y >> 8 ) * ( i >> 8 );
		result.z = ( a.z >> 8 ) * ( i >> 8 );
		return result;
	}

	public static Vec3 subtract( Vec3 a, Vec3 b, Vec3 result )
	{
		result.x = a.x - b.x;
		result.y = a.y - b.y;
		result.z = a.z - b.z;
		return result;
	}

	/**
	 * Only the exact values for 90, 180 and 270 degrees (90 << 16 = 5898240, and so on) take the
	 * swap paths. z is never written, so the rotation is in the XY plane only.
	 */
	public static Vec3 rotate( Vec3 a, int rotation, Vec3 result )
	{
		// Angles are 16.16 fixed-point degrees; right angles are handled exactly
		if ( rotation == 5898240 )
		{
			result.x = a.y;
			result.y = -a.x;
		}
		else if ( rotation == 11796480 )
		{
			result.x = -a.x;
			result.y = -a.y;
		}
		else if ( rotation == 17694720 )
		{
			result.x = -a.y;
			result.y = a.x;
		}
		else
		{
			final long cx = cosine( rotation );
			final long sx = sine( rotation );
			final long ox = a.x;
			final long oy = a.y;
			// Other angles use the 2D rotation matrix, with products taken in longs and shifted
			// back by 16.
			result.x = (int) ( ( ( cx * ox ) - ( sx * oy ) ) >> 16 );
			result.y = (int) ( ( ( sx * ox ) + ( cx * oy ) ) >> 16 );
		}

		return result;
	}

	public static Vec3 cross( Vec3 a, Vec3 b, Vec3 result )
	{
		final int ax = a.x >> 8;
		final int bx = b.x >> 8;
		final int ay = a.y >> 8;
		final int by = b.y >> 8;
		final int az = a.z >> 8;
		final int bz = b.z >> 8;
		result.x = ( ay * bz ) - ( az * by );
		result.y = ( az * bx ) - ( ax * bz );
		result.z = ( ax * by ) - ( ay * bx );
		return result;
	}

	public static int dot( Vec3 a, Vec3 b )
	{
		return ( a.x >> 8 ) * ( b.x >> 8 ) + ( a.y >> 8 ) * ( b.y >> 8 ) + ( a.z >> 8 ) * ( b.z >> 8 );
	}

	public static int tripleProduct( Vec3 a, Vec3 b, Vec3 c )
	{
		final int ax = a.x >> 8;
		final int bx = b.x >> 8;
		final int cx = c.x >> 8;
		final int ay = a.y >> 8;
		final int by = b.y >> 8;
		final int cy = c.y >> 8;
		final int az = a.z >> 8;
		final int bz = b.z >> 8;
		final int cz = c.z >> 8;
		// Each 2x2 determinant comes out in 16.16; shifting it by 8 returns it to 8.8, so
		// multiplying by the third 8.8 component gives a 16.16 result.
		return ax * ( by * cz - bz * cy >> 8 ) + ay * ( bz * cx - bx * cz >> 8 ) + az * ( bx * cy - by * cx >> 8 );
	}

	public static int sine( int angle )
	{
		// Folds the angle into [0, 360), mirrors the half above 180 with a negated sign, then
		// reflects the second quadrant into the first, leaving 0 to 90 for the 91-entry table.
		int reduced = angle % 23592960;
		boolean negative = false;

		if ( reduced < 0 )
		{
			reduced += 23592960;
		}

		if ( reduced > 11796480 )
		{
			reduced -= 11796480;
			negative = true;
		}

		if ( reduced > 5898240 )
		{
			reduced = 11796480 - reduced;
		}

		// i is the whole degree and j its 16-bit fraction; at 30.5 degrees i is 30 and j is 32768,
		// giving the midpoint between entries 30 and 31.
		final int i = reduced >> 16;
		final int j = reduced - ( i << 16 );
		int value = sineTable[ i ];

		if ( value < 0 )
		{
			value = value + 65536;
		}

		int delta;

		// The table stores unsigned 16-bit values; interpolate towards the neighbouring entry
		if ( i == sineTable.length - 1 )
		{
			// Folding caps the angle at exactly 90, so i is 90 only when j is 0 and the step is
			// zero; reading entry 89 avoids indexing past the end.
			delta = sineTable[ i - 1 ];

			if ( delta < 0 )
			{
				delta += 65536;
			}
		}
		else
		{
			delta = sineTable[ i + 1 ];

			if ( delta < 0 )
			{
				delta += 65536;
			}
		}

		final int step = ( ( delta - value ) * j ) >> 16;
		final int interpolated = value + step;

		if ( negative )
		{
			return -interpolated;
		}
		else
		{
			return interpolated;
		}
	}

	public static int cosine( int angle )
	{
		// Adds 90 degrees (5898240) and reuses sine.
		return sine( angle + 5898240 );
	}

	public static int atan2( int j, int k )
	{
		int angle = 0;

		if ( j != 0 )
		{
			if ( k != 0 )
			{
				// Looks up the 16.16 ratio |k|/|j| in atanTable; a quotient too large for an int
				// counts as 90 degrees.
				final long l = ( (long) abs( k ) << 16 ) / abs( j );

				if ( l > 2147483647L )
				{
					angle = 5898240;
				}
				else
				{
					final int i = (int) l;
					int low = 0;
					int high = atanTable.length;
					int middle = atanTable.length >> 1;
					boolean outOfRange = false;
					boolean notFound = true;

					// Binary search that assumes atanTable ascends; it narrows [low, high) until
					// it hits an exact entry or only one slot remains.
					do
					{
						if ( i < atanTable[ middle ] )
						{
							final int span = middle - low;
							high = middle;
							middle = low + ( span >> 1 );
						}
						else
						{
							if ( i <= atanTable[ middle ] )
							{
								notFound = false;
								break;
							}

							final int span = high - middle;
							low = middle;
							middle += span >> 1;
						}
					}
					while ( high - low > 1 );

					if ( !notFound || middle == atanTable.length - 1 )
					{
						angle = middle << 16;
					}
					else
					{
						// Between entries, linear interpolation adds the fraction of the way to
						// the next entry to the whole degree.
						final int fraction = (int) ( ( (long) ( i - atanTable[ middle ] ) << 16 ) / ( atanTable[ middle + 1 ] - atanTable[ middle ] ) );
						angle = ( middle << 16 ) + fraction;
					}
				}
			}
		}
		else if ( k == 0 )
		{
			angle = 0;
		}
		else
		{
			angle = 5898240;
		}

		// The angle is negated when exactly one argument is negative, so results range from -90 to
		// 90 degrees.
		if ( j < 0 ^ k < 0 )
		{
			angle = -angle;
		}

		return angle;
	}

	private static int isqrt( int number )
	{
		int n;
		int prod;

		int temp = 0;
		int shift;
		shift = 0;

		// Dividing by 4 halves the root, so each step is counted and later undone by doubling; the
		// low bits dropped here are lost.
		while ( number >= 65536 )
		{
			number = ( number >> 2 );
			shift++;
		}

		n = 0;
		int result = 0;
		int bit = 32768;

		// Bit-by-bit root of a value under 65536, where (2*result + bit) << shiftPos equals
		// (result+bit)^2 - result^2.
		for ( int shiftPos = 15; bit != 0; bit = ( bit >> 1 ) )
		{
			temp = ( result << 1 ) + bit;
			prod = temp << shiftPos--;

			if ( number >= prod )
			{
				result += bit;
				number -= prod;
			}
		}

		return ( 1 << shift ) * result;
	}

	public static int toDegrees( int angle )
	{
		// Example: 65536 (1.0) becomes 3756093, about 57.31 in 16.16.
		return (int) ( ( angle * 46080L ) / 804L );
	}

	public static int toRadians( int angle )
	{
		// Example: 90 degrees (5898240) becomes 102943, about 1.5708 in 16.16.
		return (int) ( ( angle * 411774L ) / 23592960L );
	}

	public static int roundDiv( int i, int j )
	{
		// Rounds to nearest for positive values, with halves going up: 7/2 gives (14 + 2) / 4 = 4.
		return ( ( i << 1 ) + j ) / ( j << 1 );
	}

	public static int sign( int i )
	{
		// Zero counts as negative and returns -1.
		if ( i > 0 )
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}

	public static int abs( int a )
	{
		if ( a > 0 )
		{
			return a;
		}
		else
		{
			return -a;
		}
	}

	public static void loadTables( ResourceIndexReader reader )
	{
		sineTable = new short[ 91 ];
		atanTable = new int[ 91 ];
		// Sine values are read from byte offsets index*2 after the first readNextEntry and atan
		// values from offsets index*4 after the second, so the order of the calls decides which
		// data fills each table.
		reader.readNextEntry( );

		for ( int index = 0; index < sineTable.length; index++ )
		{
			final int value = reader.readShortAt( index * 2 );
			sineTable[ index ] = (short) value;
		}

		reader.readNextEntry( );

		for ( int index = 0; index < atanTable.length; index++ )
		{
			atanTable[ index ] = reader.readIntAt( index * 4 );
		}
	}
}
