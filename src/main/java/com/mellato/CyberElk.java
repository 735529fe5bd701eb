package com.mellato;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The canvas is created and started in the constructor, so startApp and pauseApp have nothing left
 * to do.
 */
public class CyberElk extends MIDlet
{		
	private GameCanvas game = new GameCanvas();
	
	public CyberElk()
	{
		game.startGame(this);
		Display.getDisplay(this).setCurrent(game);
		new Thread(game).start();
	}
	public void startApp(){ }
	public void pauseApp(){ }

	/**
	 * Stops the music and saves the record once; game is nulled so a second call skips both.
	 */
	public void destroyApp(boolean unconditional)
	{ 
		if(game!=null) 
		{ 
			GameCanvas.music.stop();
                        GameCanvas.saveRecord();
			game = null;
		}
		notifyDestroyed();
	}
}
