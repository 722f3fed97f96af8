/*
 * Uploads queued log files one at a time, oldest first. The sender for each file is chosen from
 * the three-letter prefix of its name. Afterwards it sends the system log if
 * MobileAgent.shouldSend allows it.
 */
package com.chinaMobile;

import android.content.Context;

final class EventDispatchTask implements Runnable
{
	private Context context;
	
	EventDispatchTask(Context context)
	{
		this.context = context;
	}
	
	public final void run()
	{	
		boolean success = true;
		String filename = "";
		
		// Under send policy 2 the upload waits updateDelay milliseconds before starting.
		if(MobileAgent.sendPolicy == 2)
		{
			try {
				Thread.sleep(MobileAgent.updateDelay);
			} catch (InterruptedException e1) {				
				e1.printStackTrace();
			}
		}
		
		// Send pending log files oldest first, stopping at the first failure
		while(!((filename = MobileAgent.getOldestUpload( context)).equals( "")) && success)
		{
			// Names with another prefix send nothing and leave success unchanged.
			if(filename.substring(0, 3).equals( "act"))
			{
				success = MobileAgent.sendActLog( context, filename);
			}
			else if(filename.substring(0, 3).equals( "evn"))
			{
				success = MobileAgent.sendEventLog( context, filename);
			}
			else if(filename.substring(0, 3).equals( "err"))
			{
				success = MobileAgent.sendErrLog( context, filename);
			}
			
			try {
				if(success)
					Thread.sleep(0);
			} catch (InterruptedException e1) {				
				e1.printStackTrace();
			}
		}
		
		if(MobileAgent.shouldSend(context, 1))		
			MobileAgent.sendSysLog(context);
	}
}
