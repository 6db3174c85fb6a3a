/*
 * Wraps one realized MIDP Player built from a bundled resource. player is null when creation or
 * realize fails, and play and stopPlayback then do nothing. As a Thread, run plays once or loops
 * according to the loop field.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer extends Thread{
	public Player player;
	public boolean loop = false;
	public boolean firstPlay = true;
	
	public MusicPlayer( String mediaURL, String mediaType){
		player = createPlayer(mediaURL, mediaType);
	}
	
	private Player createPlayer( String mediaURL, String mediaType){
		Player multimedia = null;
		try{
		    multimedia = Manager.createPlayer(getClass().getResourceAsStream(mediaURL), mediaType); 
		    multimedia.realize();
		}catch(MediaException me){
			multimedia = null;
		}catch(IOException e){
		}
		return multimedia;
	}
	
	public final void run(){
		play(loop);	
	}
	
	/**
	 * @param loop 是否循环播放
	 */
	public final void play( boolean loop){
		// Returning while the player is started avoids a restart. setLoopCount(-1) means endless
		// looping and is applied only on the first looping play.
		if(player == null||player.getState() == Player.STARTED) return;
		
		try{
		    if(loop && firstPlay){
			player.setLoopCount(-1);
			firstPlay = false;
		    }
		    player.start();	    
		}catch(MediaException me){
		}
	}
	
	public final void stopPlayback()
	{
		if(player == null) return;
		
		try{
		    player.stop();
		    // Rewinding to zero makes the next play start from the beginning.
		    player.setMediaTime(0);
		    
		}catch(Exception me){
		}
	}
}
