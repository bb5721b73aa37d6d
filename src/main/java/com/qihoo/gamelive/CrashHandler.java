/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it clears
 * LiveService's record file if the service is initialised, then kills the process. init must run
 * first: it supplies the Context and reads the package info. It also saves the previous default
 * handler, which is used only when handling reports false. A further method serialises the stack
 * trace, version, time and process name as Properties into a file under external storage.
 */
package com.qihoo.gamelive;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
    /**
     * Extension of crash report files; the constants below are the property keys written into each
     * report.
     */
    public static final String CRASH_REPORTER_EXTENSION = ".cr";
    public static final String STACK_TRACE = "STACK_TRACE";
    public static final String STACK_VERSION_CODE = "STACK_VERSION_CODE";
    public static final String STACK_VERSION_NAME = "STACK_VERSION_NAME";
    public static final String STACK_DATE= "STACK_DATE";
    public static final String STACK_PROCESS_NAME= "STACK_PROCESS_NAME";
	/**
	 * Reused across reports, so a later report replaces the same keys instead of adding new ones.
	 */
	private Properties mDeviceCrashInfo = new Properties();

    /**
     * Handler installed before init; uncaughtException forwards to it only when handleException
     * returns false.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler; 
    private static CrashHandler INSTANCE; 
    private Context mContext; 
  
    private CrashHandler() {  
    } 
    private PackageInfo mPackInfo = null;
    /**
     * Needs mContext, so it works only after init has set it; on NameNotFoundException, mPackInfo
     * stays null.
     */
    void GetApplicationPackInfo()
    {
    	PackageManager packManager = mContext.getPackageManager();
    	try
    	{
    		mPackInfo = packManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
    	}
    	catch (PackageManager.NameNotFoundException e)
    	{
    		MyLog.e(CrashHandler.class.getName(),e.toString());
    	}
    }
    /**
     * Finds this process's name by matching its pid against the running app processes, and returns
     * null when no entry matches.
     */
    String getCurProcessName(Context context) 
    {  
        int pid = android.os.Process.myPid();  
        @SuppressWarnings("static-access")  
        ActivityManager mActivityManager = (ActivityManager) context  
        .getSystemService(Context.ACTIVITY_SERVICE);  
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager  
        .getRunningAppProcesses()) {  
            if (appProcess.pid == pid) {    
                return appProcess.processName;  
            }  
        }  
        return null;  
    } 
    /**
     * Creates the single shared instance lazily on the first call.
     */
    public static CrashHandler getInstance() { 
        if (INSTANCE == null) { 
            INSTANCE = new CrashHandler(); 
        }  
        return INSTANCE; 
    } 
  
    /** 
     * 初始化 
     *  
     * @param context 
     */ 
    public void init(Context context) { 
    	this.mContext = context;
        GetApplicationPackInfo();
        // Keeps the previous default handler before replacing it, so crashes can still be
        // forwarded to it.
        this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler(); 
        Thread.setDefaultUncaughtExceptionHandler(this); 
    } 
  
    public void uncaughtException(Thread thread, Throwable ex) { 
        if (!handleException(ex)) { 
            this.mDefaultHandler.uncaughtException(thread, ex); 
        } else { 
            try { 
                Thread.sleep(1000);
            } catch (InterruptedException e) 
            { 
                MyLog.e(CrashHandler.class.getName(),e.toString()); 
            } 
        } 
    } 
  
    /** 
     * Clears the record file and kills the process.
     * 
     * @param ex 
     * @return always true
     */ 
    private boolean handleException(Throwable ex)
    { 
    	try
        {
        	// Checks IsInit first, so getInstance is called only on a service that is already
        	// initialised.
        	if(LiveService.IsInit())
        	{
        		LiveService.getInstance().ClearRecordFile();
        	}
        }
        catch (Exception e)
        {
        	MyLog.e(CrashHandler.class.getName(),e.toString());
        }
        // Ends the process after cleanup; a failure in cleanup was logged above and does not skip
        // this step.
        android.os.Process.killProcess(android.os.Process.myPid());
        return true; 
    } 
  
    /** 
     * Writes the crash details to a file on external storage.
     * 
     * @param ex
     * @return the file name, or null if saving failed
     */ 
    private String saveCrashInfoToFile(Throwable ex) {
		String fileName = null;
        Writer info = new StringWriter(); 
        PrintWriter printWriter = new PrintWriter(info);
        
        // Walks the cause chain, printing each cause's trace into the same buffer after the outer
        // one.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause(); 
        while (cause != null) { 
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        
        String result = info.toString();
        printWriter.close();
        mDeviceCrashInfo.put(STACK_TRACE, result);
    	// Reads mPackInfo, which init fills through GetApplicationPackInfo.
    	mDeviceCrashInfo.put(STACK_VERSION_CODE, String.valueOf(this.mPackInfo.versionCode));
    	mDeviceCrashInfo.put(STACK_VERSION_NAME, this.mPackInfo.versionName);
    	// Gives 14 digits from year down to seconds, so report times sort correctly as text.
    	mDeviceCrashInfo.put(STACK_DATE, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    	
    	String processname = "unknown";
    	String name = getCurProcessName(this.mContext);
    	// Falls back to "unknown" when the lookup gives an empty name.
    	if(!name.isEmpty())
    		processname = name;
    	mDeviceCrashInfo.put(STACK_PROCESS_NAME, processname);
      	// Reports go to a gamelive folder at the external storage root, created with its parents
      	// if absent.
      	String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gamelive/";
      	File dir = new File(path);
      	if(!dir.exists())
  		{
  			MyLog.i(CrashHandler.class.getName(), "Create dir "+path);
  			dir.mkdirs();
  		}
        // The millisecond time gives each crash its own name, in the form
        // crash-<millis>-gamelive.cr.
        fileName = path + "crash-" + System.currentTimeMillis() + "-"+"gamelive" + CRASH_REPORTER_EXTENSION;

        File file = new File(fileName);
        boolean bSaveFailed = false;
        FileOutputStream trace = null;
        try {
            trace = new FileOutputStream(file);
            // Writes the properties as key=value lines under an empty header comment.
            mDeviceCrashInfo.store(trace, "");
            trace.flush();
        }
        catch (Exception e1) {
            e1.printStackTrace();
            bSaveFailed = true;
        }
        finally
        {
        	try
        	{
        		trace.close();
        	}
        	catch (Exception e)
        	{
        		MyLog.e(CrashHandler.class.getName(),e.toString());
        	}
        }
        // A failed write returns null instead of the path, so callers can tell no file exists.
        if(bSaveFailed)
        	fileName = null;
        return fileName; 
    } 
}
