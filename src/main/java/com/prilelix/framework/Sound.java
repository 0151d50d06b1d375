package com.prilelix.framework;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.prilelix.bstory.GameConstants;

// Class handles sound output
public class Sound implements MediaPlayer.OnCompletionListener
{
	// class variables
	private	Context						context;
	private	int							resid;					// application resource ID
	private	MediaPlayer					mpa, nextPlayer;			// media player
	private float						volume;
	private	boolean						loops;
	
/*
 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
 */	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// stop the mediaplayer
		mp.stop();
		
		// if the media player loops we will cycle the next player
		if(loops)
		{
			// The queued player was chained with setNextMediaPlayer, so it becomes the main player
			// and a fresh one is chained behind it. This keeps one prepared player queued for
			// every pass of the loop.
			nextPlayer.start();
			mpa = nextPlayer;
			nextPlayer = initializeMediaPlayer();
			mpa.setNextMediaPlayer(nextPlayer);		
		}
		
		// release the media player
		mp.release();
	}
	
/*
 * public void play()
 * 
 * Will play the sound wihtout closing any streams
 */
	public void play()
	{
		if(!GameConstants.PLAY_MUSIC)
			return;
		
		// mpa is null when MediaPlayer.create failed earlier or after release(), so play()
		// rebuilds it from the resource.
		if(mpa == null)
		{
			Log.i("GAMESTUDIO GAME - SOUND", "Play: Initializing");
			// we couldn't build the player earlier - try to rebuild
			mpa = initializeMediaPlayer();
			
			// in case the mediaplayer could be created we start it, with a looping sound's
			// queued player chained behind it again
			if(mpa != null)
			{
				if(loops)
					mpa.setNextMediaPlayer(nextPlayer = initializeMediaPlayer());
				mpa.start();
			}
		}
		else
		if(mpa != null)
		{
			try
			{
				if(!mpa.isPlaying())
				{
					Log.i("GAMESTUDIO GAME - SOUND", "Play: Starting");
					// start the music when it is loaded
					mpa.start();
				}
				else
				{
					// it's already playing
					Log.i("GAMESTUDIO GAME - SOUND", "Play: Restarting");
					// reset the player and play the sound
					mpa.pause();
					// Calling play while already playing restarts the sound from the start instead
					// of ignoring the call.
					mpa.seekTo(0);
					mpa.start();
				}
			}
			catch (IllegalStateException e)
			{
				Log.i("GAMESTUDIO GAME - SOUND", "Play: IllegalState");
				// we couldn't start the play after all
				e.printStackTrace();
				// release the previous player
				mpa.release();
				// create a new media player
				mpa = initializeMediaPlayer();
				// start the music when it is loaded
				mpa.start();
			}
		}
	}

/*
 * public void release()
 * 
 * Stops and releases the main player and the queued one
 */
	// free the music resources
	public void release()
	{
		if(mpa != null)
		{
			try
			{
				mpa.stop();
			}
			catch(IllegalStateException e)
			{
				
			}
			// Released and cleared even when stop fails, so a later play() creates a new player.
			mpa.release();
			mpa = null;
		}
		// a looping sound's queued player goes with it
		if(nextPlayer != null)
		{
			nextPlayer.release();
			nextPlayer = null;
		}
	}

/*
 * public void stop();
 * 
 * Immediately stops the player
 */
	public void stop()
	{
		if(mpa != null)
		{
			// pause the main player
			try
			{
				// Rewinding before pausing makes the next play() start from the beginning.
				if(mpa.isPlaying())
				{
					mpa.seekTo(0);
					mpa.pause();
				}
			}
			catch(IllegalStateException e)
			{
				// release the main player
				if(mpa != null)
					mpa.release();
				
				// release the next player
				if(nextPlayer != null)
					nextPlayer.release();
				
				// recreate the main player and the queued one behind it
				mpa = initializeMediaPlayer();
				if(loops)
					mpa.setNextMediaPlayer(nextPlayer = initializeMediaPlayer());
			}
			
			try
			{
				// pause the next player
				if(nextPlayer != null && nextPlayer.isPlaying())
				{
					nextPlayer.seekTo(0);
					nextPlayer.pause();
				}
			}
			catch(IllegalStateException e)
			{
				// release the main player
				if(mpa != null)
					mpa.release();
				
				// release the next player
				if(nextPlayer != null)
					nextPlayer.release();
				
				// recreate the main player and the queued one behind it
				mpa = initializeMediaPlayer();
				if(loops)
					mpa.setNextMediaPlayer(nextPlayer = initializeMediaPlayer());
			}
		}
	}

	
	/**
	 * Returns null when MediaPlayer.create fails, so callers must check the result. Volume is
	 * applied only below 1.0; otherwise the player keeps its default level.
	 */
	private MediaPlayer initializeMediaPlayer()
	{
		MediaPlayer mp;
		
		mp = MediaPlayer.create(context, resid);
		if(mp != null)
		{
			// define the listener
			mp.setOnCompletionListener(this);

			// volume can be outside of the default
			if(volume < 1.0f)
				mp.setVolume(volume, volume);
		}
		
		return mp;
	}
	
/*
 * Sound(Context applicationContext, int applicationResourceID,
 *       boolean resourceLoops, float playerVolume)
 */	
	public Sound(Context applicationContext, int applicationResourceID,
				 boolean resourceLoops, float playerVolume)
	{
		// storing the context and resource id
		context = applicationContext;
		resid   = applicationResourceID;
		loops   = resourceLoops;
		volume = playerVolume;
		
		// The main player is built from the resource. When looping, a second player is chained so
		// playback moves into it without a gap.
		mpa = initializeMediaPlayer();
		
		// to be able to make an automatic loop we need a second
		// player that prepares itself while the first one plays
		if(resourceLoops)
		{
			// now a second player to handle looping
			nextPlayer = initializeMediaPlayer();
			// set the next player
			mpa.setNextMediaPlayer(nextPlayer);
		}
	}
}
