/*
 * Runs one MobileAgent operation on its own thread, picked by the action code given at
 * construction, and logs any exception instead of letting it end the thread.
 */
package com.chinaMobile;

import android.content.Context;
import android.util.Log;

public final class UsageRecordThread extends Thread
{
	private Context context;
	private int action;
	/**
	 * Never assigned after construction, so actions 1 and 2 always pass an empty file name.
	 */
	private String message = "";

	UsageRecordThread(Context context, int action)
	{
		this.context = context;
		this.action = action;
	}
	 
	public final void run()
	{
		try
		{
			// Action codes: 1 act log, 2 event log, 3 system log, 4 error log, 6 pending logs, 7
			// crash reports, 8 online config; 5 and others do nothing.
			switch (action) 
			{
				case 1:
				{
					MobileAgent.sendActLog(context, message);
					break;						
				}
				case 2:
				{
					MobileAgent.sendEventLog(context, message);
					break;				
				}
				case 3:
				{
					MobileAgent.sendSysLog(context);	 	
					break;
				}
				case 4:
				{
					// Passes null rather than a file name.
					MobileAgent.sendErrLog(context,null);
					break;
				}
				case 6:
				{
					MobileAgent.uploadPendingLogs(context);
					break;
				}
				case 7:
				{
					// Runs on this thread as one step of the switch.
					MobileAgent.reportCrashesAsync(context);
					break;
				}
				case 8:
				{
					MobileAgent.fetchOnlineConfig(context);
					break;
				}			
			}
		} catch (Exception e)
		{
			Log.e("MobileAgent", "Exception occurred when recording usage.");
			e.printStackTrace();
		}
	}
}
