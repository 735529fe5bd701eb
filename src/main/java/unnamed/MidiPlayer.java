package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All state is static, so every instance shares one set of players and one current song.
 */
public class MidiPlayer 
{
	private static Player[] players; //in-memory reference to midi files
	private static Player currentPlayer; //the midi file to be played
	private static int currentIndex;
	private static int loopCount; //number of times the song is repeated
	public static boolean enabled;
        public static boolean keepPosition;

	private MidiPlayer(){};

	/**
	 * Each new instance replaces the shared player array, dropping players loaded earlier.
	 */
	public MidiPlayer(int samplesCount)
	{
		players = new Player[samplesCount];
		currentIndex = -1;
		loopCount = -1;
		enabled = true;
		keepPosition = false;
	}

	//load a single midi file
	public void load(int index, byte[] sampleData)
	{
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(sampleData),"audio/midi");
			player.realize();
			players[index]=player;
		}
		catch(Exception ex){}
	}

        //common start call
	private void startPlayer()
	{
		// A player already started is left alone, so calling this twice does not restart the song.
		if(currentPlayer!=null && currentPlayer.getState() != Player.STARTED)
		{
			try{
				currentPlayer.prefetch(); //get music loaded into memory
				currentPlayer.setLoopCount(loopCount); //set loops count
				currentPlayer.start(); //restarts player
			}
			catch(Exception ex)
			{
				// After a failure the player is dropped, so later stop() calls return early.
				currentPlayer = null;
			}
		}
	}

	//switches playing song to the one with the specified index
	public void play(int index, int loops)
	{
		// An index past the array or never loaded is ignored without error; negative indexes are
		// not checked.
		if(!enabled || index>=players.length || players[index]==null)return;

		// Replaying the song that is already running keeps it going instead of restarting it.
		if(players[index]==currentPlayer)
		{
			if(currentPlayer.getState() == Player.STARTED)
				return;
		}
		else //switch to a different song
		{
			// Switching songs always rewinds and releases the old one, whatever keepPosition was.
			keepPosition = false;
			stop();
		}
		loopCount = loops;
		currentPlayer = players[index];
		startPlayer();
	}

        //sets whether stop() keeps the playback position, then stops the player
        public void setKeepPosition(boolean yes)
        {
            keepPosition = yes;
            stop();
        }

        //stops player execution
	public void stop()
	{
		if(currentPlayer==null) return;
		try
                {
                        if (currentPlayer.getState() == Player.STARTED)
			{
                            currentPlayer.stop();
			}
    	                if(!keepPosition)
		    	    currentPlayer.setMediaTime(0);
		}
		catch(Exception ex) {}
		// With keepPosition set, currentPlayer is kept, so a later play() of the same index
		// resumes from where it stopped.
		if(!keepPosition)
		{
                    loopCount = 1;
                    if (currentPlayer.getState() == Player.PREFETCHED)
                        currentPlayer.deallocate();
                    currentPlayer = null;
                }
	}
}
