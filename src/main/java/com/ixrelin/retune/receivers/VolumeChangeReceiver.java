/*
 * Turns the two custom volume broadcasts into start commands for LibraryCommunicatorService,
 * passing "volumeUp" or "volumeDown" as the command's action.
 */
package com.ixrelin.retune.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.services.LibraryCommunicatorService;

public class VolumeChangeReceiver extends BroadcastReceiver
{
	public static final String VOLUME_UP = "com.ixrelin.retune.intent.volume_up";
	public static final String VOLUME_DOWN = "com.ixrelin.retune.intent.volume_down";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Without a current library neither command is forwarded, and any other action is ignored
		// too.
		Library library = LibraryInformation.getInstance().getLibrary();
		
		if(library != null)
		{
			if(VOLUME_UP.equals(intent.getAction()))
			{
				Intent volumeUp = new Intent(context, LibraryCommunicatorService.class);
				volumeUp.setAction("volumeUp");
				context.startService(volumeUp);
			}
			else if(VOLUME_DOWN.equals(intent.getAction()))
			{
				Intent volumeDown = new Intent(context, LibraryCommunicatorService.class);
				volumeDown.setAction("volumeDown");
				context.startService(volumeDown);
			}
		}
	}
}
