/*
 * Loads a MIDI resource from the jar root, starts it playing in an endless loop at construction,
 * and frees the player through release; errors while loading or stopping are swallowed, so a
 * failed load can leave player null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer
	{
	public Player player = null;
	public PlayerListener playerListener;
	public MidiPlayer(String nombreMIDI)
		{
		InputStream is = null;
		try	{
			
			is = getClass().getResourceAsStream("/"+nombreMIDI); 
			player = Manager.createPlayer(is, "audio/midi");
			player.addPlayerListener(playerListener);
			// A loop count of -1 repeats playback without end until stopped.
			player.setLoopCount(-1);
			player.start();
			} 
		catch (Exception ex) {}
		finally {
			try	{ if (is != null) is.close(); }
			catch (Exception ex) {}
			}

		System.gc();
		}
	public final void release()
		{
		try	{
			if (player == null) return;
			player.stop();
			player.deallocate();
			player.close();
			player = null;
			}
		catch (MediaException ex1) {}
		}
	}
