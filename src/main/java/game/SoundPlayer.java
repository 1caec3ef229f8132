package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	private static SoundPlayer singletonPlayer;
	
	public static Player[] players;
	private static int lastSlot;
	public static int playingSlot;
	
	private SoundPlayer()
	{
		players = new Player[12];
		playingSlot = -1;
		lastSlot = -1;
	}

	public static SoundPlayer getInstance()
	{
		if (singletonPlayer == null)
			singletonPlayer = new SoundPlayer();
			
		return singletonPlayer;
	}
	
	public final void play(int sfxId)
	{
		startPlayer(sfxId);		
	}
	
	private void startPlayer(int sfxId)
	{
		Player p;
		int attempt = 0;

		// invalid sound id?
		if (sfxId < 0 || sfxId >= 12)
		{
			return;
		}
		
		// stop the sound that is still playing
		if (playingHandle() != -1)
		{
			stop(playingSlot);
		}
		
		p = players[sfxId];
		
		// up to 5 attempts to start playback
		boolean startedOk = false;

		// After five failed starts the sound is not played and playingSlot is not set to this
		// id.
		while (startedOk == false && attempt < 5)
		{
			try
			{
				p.start();
				playingSlot = sfxId;
				startedOk = true;
			}
			catch (MediaException e)
			{
				e.printStackTrace();
				attempt++;
			}
		}
	}
	
	public static final int playingHandle()
	{
		// the sound may have finished or been stopped elsewhere
		if (playingSlot != -1 && players[playingSlot].getState() != Player.STARTED)
		{
			playingSlot = -1;
		}
		
		return playingSlot;
	}
	
	public final void stopAll()
	{
		for (int i = 0; i <= lastSlot; i++)
		{
			stop(i);
		}
	}
	
	public static void stop(int handle)
	{
		// an empty slot (a load that failed) has no player to stop
		if (handle < 0 || handle >= 12 || players[handle] == null)
		{			
			return;
		}
		
		boolean stoppedOk = false;
		int attempt = 0;

		// up to 5 attempts, as for starting
		while (stoppedOk == false && attempt < 5)
		{
			try
			{
				players[handle].stop();
				stoppedOk = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				attempt++;
			}
		}
		
		playingSlot = -1;
	}
	
	public static int load(String asset)
	{
		Player p = null;
		int slot = -1;
		ByteArrayInputStream stream = null;
		byte[] assetData = null;

		// The slot counter advances before any check, so every call uses up a slot, even one that
		// returns -1.
		lastSlot++;

		if (asset == null)
			return -1;
		
		// no more audio slots?
		if (lastSlot >= 12)
		{
			return -1;
		}

		int dotIndex = asset.lastIndexOf('.');
		String extension = asset.substring(dotIndex).toLowerCase();
            
		if (!extension.equals(".wav") && !extension.equals(".amr") && !extension.equals(".mid"))
			return -1;
		
		assetData = ResourceLoader.getInstance().loadBytes(asset);
		
		// failed to load asset
		if (assetData == null)
			return -1;
		
		// add to our player queue
		try
		{
			stream = new ByteArrayInputStream(assetData);

			// The lower-cased extension picks the content type: .mid gives audio/midi, .wav gives
			// audio/wav, .amr gives audio/amr.
			p = Manager.createPlayer(stream, extension.equals(".mid") ? "audio/midi" : "audio/"+extension.substring(1));
			p.realize();

			players[lastSlot] = p;	
			slot = lastSlot;	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			slot = -1;
		}
			
		return slot;
	}
}
