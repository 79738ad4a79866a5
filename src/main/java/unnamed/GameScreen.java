/*
 * Base full-screen canvas that turns raw key codes into small game key numbers and forwards them
 * to the overridable onKeyPressed, onKeyReleased and onKeyRepeated hooks. It also offers shared
 * helpers for a beep, vibration, backlight and rotated image drawing. A static Sound array is
 * built once by the first screen constructed and is shared by all screens. The drawing helper
 * caches a DirectGraphics for the last Graphics it was given, and show makes a screen current and
 * forces it to paint at once.
 */
package unnamed;

import com.bradetro.j2me.francis.FrancisMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends FullCanvas
{
	/**
	 * Indexed by drawRotatedImage's rotationIndex, so valid indices run from 0 to 11; each value
	 * goes unchanged to DirectGraphics.drawImage as its manipulation argument.
	 */
	public static int rotations[] =
	{
		0, 270, 180, 90, 8192, 16654, 8372, 16474, 16384, 8462, 16564, 8282
	};
	public static Graphics graphics;
	/**
	 * Wraps the Graphics held in graphics; the two are replaced together, so they always refer to
	 * the same surface.
	 */
	public static DirectGraphics directGraphics;
	public static Sound sounds[];
	private int soundIndex;

	public GameScreen( )
	{
		// Only the first screen builds the shared sounds; later screens reuse them.
		if ( sounds == null )
		{
			initSounds( );
		}
	}

	/**
	 * Does nothing when sound is off; otherwise it stops the current sound, then plays the single
	 * 330 Hz, 1000 ms tone once at full gain, and ignores any failure to play.
	 */
	public final void playSound( )
	{
		if ( FrancisMidlet.soundOn )
		{
			stopSound( );
			soundIndex = 0;
			sounds[ 0 ].setGain( 255 );

			try
			{
				sounds[ 0 ].play( 1 );
			}

			catch ( Exception e )
			{
				;
			}
		}
	}

	public final void stopSound( )
	{
		// Relies on the constructor having built sounds; playSound only ever sets soundIndex to 0.
		if ( sounds[ soundIndex ] != null )
		{
			sounds[ soundIndex ].stop( );
		}
	}

	public static void vibrate( int frequency, int duration )
	{
		// Does nothing when vibration is off, and an IllegalStateException from DeviceControl is
		// swallowed.
		if ( FrancisMidlet.vibrationOn )
		{
			try
			{
				DeviceControl.startVibra( frequency, duration );
			}

			catch ( IllegalStateException e1 )
			{
				;
			}
		}
	}

	public static void setLights( int i )
	{
		DeviceControl.setLights( 0, i );
	}

	public static void initSounds( )
	{
		if ( sounds == null )
		{
			sounds = new Sound[ 1 ];

			for ( int i = 0; i < 1; i++ )
			{
				sounds[ 0 ] = new Sound( 330, 1000L );
				sounds[ 0 ].setGain( 255 );
			}
		}
	}

	public final void repaintScreen( )
	{
		// Repaints a fixed 128 by 128 region from the origin, not the actual canvas size.
		repaint( 0, 0, 128, 128 );
	}

	public final void flushRepaints( )
	{
		serviceRepaints( );
	}

	public final void show( Display display )
	{
		display.setCurrent( this );
		repaintScreen( );
		// serviceRepaints blocks until the queued paint has run, so the screen is drawn before the
		// lights come on.
		flushRepaints( );
		setLights( 100 );
		System.gc( );
	}

	public static void drawRotatedImage( Graphics graphics_, Image image, int x, int y, int anchor, int rotationIndex )
	{
		// Rebuilding directGraphics only when a different Graphics arrives avoids a DirectUtils
		// call for every image.
		if ( graphics_ != graphics )
		{
			graphics = graphics_;
			directGraphics = DirectUtils.getDirectGraphics( graphics_ );
		}

		if ( image != null )
		{
			directGraphics.drawImage( image, x, y, anchor, rotations[ rotationIndex ] );
		}
	}

	private int mapKey( int i )
	{
		// Digits map to 0-9, star to 10, pound to 11, the two negative codes to 12 and 13, and
		// up/down/left/right/fire to 17/18/15/16/19; any other key gives -1, which still reaches
		// the hooks.
		int key = -1;

		switch ( i )
		{
			case -7:
				key = 13;
				break;

			case -6:
				key = 12;
				break;

			case KEY_NUM0:
				key = 0;
				break;

			case KEY_NUM1:
				key = 1;
				break;

			case KEY_NUM2:
				key = 2;
				break;

			case KEY_NUM3:
				key = 3;
				break;

			case KEY_NUM4:
				key = 4;
				break;

			case KEY_NUM5:
				key = 5;
				break;

			case KEY_NUM6:
				key = 6;
				break;

			case KEY_NUM7:
				key = 7;
				break;

			case KEY_NUM8:
				key = 8;
				break;

			case KEY_NUM9:
				key = 9;
				break;

			case KEY_POUND:
				key = 11;
				break;

			case KEY_STAR:
				key = 10;
				break;

			default:
			{
				int action = getGameAction( i );

				switch ( action )
				{
					case UP:
						key = 17;
						break;

					case DOWN:
						key = 18;
						break;

					case LEFT:
						key = 15;
						break;

					case RIGHT:
						key = 16;
						break;

					case FIRE:
						key = 19;
						break;
				}

				break;
			}
		}

		return key;
	}

	public final void keyReleased( int i )
	{
		int key = mapKey( i );
		onKeyReleased( key );
	}

	public final void keyPressed( int i )
	{
		int j = mapKey( i );
		onKeyPressed( j );
	}

	public final void keyRepeated( int i )
	{
		int j = mapKey( i );
		onKeyRepeated( j );
	}

	public void onKeyReleased( int i )
	{

	}

	public void onKeyPressed( int i )
	{

	}

	public void onKeyRepeated( int i )
	{

	}
}
