/*
 * Calls StatisticsManager.sendStatSync on a background thread for the manager given to init. The
 * string arguments are ignored, and the result is 0 whether or not sending threw.
 */
package com.qihoo.gamelive;

import android.os.AsyncTask;

class AsyncTaskSendStatistics extends AsyncTask<String, Integer, Long> {
	StatisticsManager mStatisticsManager = null;
	AsyncTaskSendStatistics init(StatisticsManager statisticsManager)
	{
		this.mStatisticsManager = statisticsManager;
		return this;
	}
	@Override
	protected Long doInBackground(String... strs) {
		try
		{
			if(this.mStatisticsManager != null)
			{
				this.mStatisticsManager.sendStatSync();
			}
		}
		catch(Exception e) 
		{
			return 0L;
		}
		return 0L;
	}

}
