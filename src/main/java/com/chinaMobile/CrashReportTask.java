/*
 * Turns logcat error lines from MobileAgent.readLogcatErrors into crash entries and uploads them.
 * Each line containing "EXCEPTION" closes the block built so far and opens a new one, and the new
 * block takes its time stamp from the text before "E/AndroidRuntime(". Later trace lines are
 * appended to that block's message. A block is kept only if one of its lines contains the app's
 * package name. Kept entries go into one JSON object with the session id and are handed to
 * MobileAgent.uploadErrLog.
 */
package com.chinaMobile;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CrashReportTask implements Runnable 
{
	private Context context;
	
	CrashReportTask(Context context)
	{
		this.context = context;
	}
	
	public final void run()
	{			
		String[] errs;
		if((errs = MobileAgent.readLogcatErrors())!=null)
		{
			JSONArray errjsonary = new JSONArray();
			Date curDate = new Date(System.currentTimeMillis());
			// Log time stamps carry no year, so the current year is prefixed to make them fit the
			// pattern below.
			SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy");
			String year =sdfFormat.format(curDate);
			String errmsg = "";
			String etime = ""; 
			// Set to 1 once any line of the current block mentions the package; blocks left at 0
			// are dropped.
			int namesPackage = 0;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS", Locale.US);
			
			String pkName = context.getPackageName();
			
			// Group log lines into one entry per exception; keep only traces touching this package
			for(int i=0 ;i<errs.length ;i++)
			{
				if(errs[i].indexOf("EXCEPTION")>0)
				{
					if(!errmsg.equals(""))
					{
						if(namesPackage != 0)
						{						
							JSONObject errjson = new JSONObject();
							try {
								errjson.put("occurtime", occurTime(sdf, etime));
								errjson.put("errmsg", URLEncoder.encode(errmsg,"UTF-8"));
								
								errjsonary.put(errjson);							
							} catch (JSONException e) {								
								e.printStackTrace();
							} catch (ParseException e) {								
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {							
								e.printStackTrace();
							}
						}
					}
					
					int index = errs[i].indexOf("E/AndroidRuntime(");
					if(index>=0)
					{
						// Without the marker the time stays empty, so occurTime fails to parse it
						// and uses the current time.
						etime=year+"-"+errs[i].substring(0, index);
					}
					else
						etime="";
					
					
					errmsg = "";
					namesPackage = 0;
				}
				else 
				{
					if((errs[i].indexOf("at")>=0)||(errs[i].indexOf("java.lang")>=0)||(errs[i].indexOf("Caused by")>=0))
					{
						// Keeps the text after the "):" tag prefix; if that is absent, indexOf
						// gives -1 and the substring starts at index 1.
						errmsg += errs[i].substring(errs[i].indexOf("):")+2) + "\n";						
						if(errs[i].indexOf(pkName)>=0)						
							namesPackage = 1;
					}
				}
			} 
			
			// The last block has no following header line to flush it, so it is flushed here.
			if(!errmsg.equals(""))
			{
				if(namesPackage != 0)
				{						
					JSONObject errjson = new JSONObject();
					try {									
						errjson.put("occurtime", occurTime(sdf, etime));
						try {
							errjson.put("errmsg", URLEncoder.encode(errmsg,"UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						errjsonary.put(errjson);							
					} catch (JSONException e) {								
						e.printStackTrace();
					}
				}				
			}
			
			// Nothing is uploaded when no block named the package.
			if(errjsonary.length()>0)
			{
				String sessionID = MobileAgent.getStatePrefs(context).getString("sessionId", null);
				JSONObject jsonobj = new JSONObject();
				
				try {
					jsonobj.put("sid", sessionID);
					jsonobj.put("errjsonary", errjsonary);
					MobileAgent.uploadErrLog(context, jsonobj.toString());
				} catch (JSONException e) {									
					e.printStackTrace();
				} 
			}
		}
	}

	// An entry's time; a time stamp that does not parse falls back to the current time.
	private static long occurTime(SimpleDateFormat sdf, String etime)
	{
		try {
			return sdf.parse(etime).getTime();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
			return System.currentTimeMillis();
		}
	}
}
