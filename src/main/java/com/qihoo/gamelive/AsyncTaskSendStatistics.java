package com.qihoo.gamelive;

import android.os.AsyncTask;

/**
 * Sends statistics synchronously off the UI thread. Errors are dropped and the result is always 0.
 */
class AsyncTaskSendStatistics extends AsyncTask<String, Integer, Long> {
	StatisticsManager mStatContext = null;
	AsyncTaskSendStatistics init(StatisticsManager statContext)
	{
		this.mStatContext = statContext;
		return this;
	}
	@Override
	protected Long doInBackground(String... strs) {
		try
		{
			if(this.mStatContext != null)
			{
				this.mStatContext.sendStatSync();
			}
		}
		catch(Exception e) 
		{
			return 0L;
		}
		return 0L;
	}

}
