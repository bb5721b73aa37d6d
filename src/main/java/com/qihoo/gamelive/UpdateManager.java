/*
 * Checks a remote endpoint for a newer build, keeps the answer, and downloads and offers to
 * install the new package. One shared instance uses the static context set by init, and
 * checkUpdate, saveUpdateInfo and loadUpdateInfo return early without it. parseUpdateInfo fills
 * the flag, version, URL and description list from a JSON stream. saveUpdateInfo writes them to
 * private preferences tagged with the installed versionName, and loadUpdateInfo restores them only
 * while that versionName is unchanged. hasUpdate gates the version and URL getters, and
 * downloadAndInstallNewPackage fetches that URL and prompts installation only for an archive
 * signed like the installed app.
 */
package com.qihoo.gamelive;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class UpdateManager {
    /**
     * Created eagerly and returned by getUpdateManager; the context it relies on is static, so it
     * is shared by every caller.
     */
    static UpdateManager s_updateManager = new UpdateManager();
    static Context s_context = null;
    /**
     * Base query URL; checkUpdate appends the installed versionName as the ver parameter.
     */
    static final String s_strUpdateReqUrl = new String("http://updates.example/api/getappversion");
    /**
     * Name of the private preferences file written by saveUpdateInfo and read by loadUpdateInfo.
     */
    static final String s_strUpdateSharedPref = new String("_update_mgr_");

    /**
     * While false, checkUpdate makes no request.
     */
    boolean    m_bNeedFetch = true;
    /**
     * Set only after parseUpdateInfo has read a whole JSON object without throwing; saveUpdateInfo
     * requires it, and hasUpdate accepts it or m_bGetFromLocal.
     */
    boolean    m_bParseOk = false;
    /**
     * Set by loadUpdateInfo when the stored record matched the installed version, so hasUpdate can
     * trust restored data without a fresh parse.
     */
    boolean    m_bGetFromLocal = false;

    /**
     * Server updateflag; hasUpdate treats only values above 0 as an offered update.
     */
    int        m_iUpdateFlag = 0;
    String     m_strNewVer = new String("");
    String     m_strNewUrl = new String("");
    /**
     * Holds the description lines as Strings; a parse that has a desc key or a load replaces the
     * whole list.
     */
    List       m_lstDesc = new ArrayList();

    /**
     * Set once a download is enqueued and cleared by the completion receiver, so repeated calls
     * meanwhile do not enqueue a second download.
     */
    boolean m_bDownloading = false;

    public static UpdateManager getUpdateManager(){
        return s_updateManager;
    }

    /**
     * Stores the context in the static field and returns the manager for chaining, e.g.
     * getUpdateManager().init(ctx).checkUpdate().
     */
    public UpdateManager init(Context context){
        s_context = context;

        return this;
    }

    public void checkUpdate() {
        if (s_context == null || !m_bNeedFetch) {
            return;
        }

        try {
            PackageInfo pInfo = s_context.getPackageManager().getPackageInfo(s_context.getPackageName(), 0);
            String version = pInfo.versionName;

            // For versionName 1.2 the request becomes the base URL followed by ?ver=1.2.
            String strReqUrl = s_strUpdateReqUrl + "?ver=" + version;
            URL url = new URL(strReqUrl);

            // The request is handed to AsyncTaskCheckUpdate, initialised with this manager; any
            // failure before this point, such as an unknown package or a malformed URL, is only
            // printed.
            new AsyncTaskCheckUpdate().init(this).execute(url);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads one object such as {"updateflag":1,"data":{"ver":"1.3","desc":["a","b"]}}. Names match
     * case-insensitively, unknown keys at either level are skipped, and a field absent from the
     * stream keeps its previous value.
     */
    public void parseUpdateInfo(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("updateflag")){
                    m_iUpdateFlag = reader.nextInt();
                }
                else if (name.equalsIgnoreCase("data")){
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String nameInData = reader.nextName();
                        if (nameInData.equalsIgnoreCase("ver")){
                            m_strNewVer = reader.nextString();
                        }
                        else if (nameInData.equalsIgnoreCase("url")){
                            m_strNewUrl = reader.nextString();
                        }
                        else if (nameInData.equalsIgnoreCase("desc")){
                            // Cleared only when a desc key is present, so its array replaces the
                            // old lines rather than extending them.
                            m_lstDesc.clear();

                            reader.beginArray();
                            while (reader.hasNext()) {
                                m_lstDesc.add(reader.nextString());
                            }
                            reader.endArray();
                        }
                        else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // Reached only if every read succeeded; a malformed stream throws IOException out of
            // the method and leaves this flag as it was, though fields read before the error are
            // already changed.
            m_bParseOk = true;
        }
        finally {
            // Closing the reader also closes the wrapped reader and stream, on success or failure.
            reader.close();
        }
    }

    /**
     * Writes only after a successful parse.
     */
    public void saveUpdateInfo(){
        if (s_context == null || !m_bParseOk){
            return;
        }

        try {
            PackageInfo pInfo = s_context.getPackageManager().getPackageInfo(s_context.getPackageName(), 0);
            String version = pInfo.versionName;

            SharedPreferences pref = s_context.getSharedPreferences(s_strUpdateSharedPref, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();

            edit.putInt("updateFlag", m_iUpdateFlag);
            // Storing the installed versionName lets loadUpdateInfo discard this record once the
            // app is upgraded.
            edit.putString("curVer", version);
            edit.putString("newVer", m_strNewVer);
            edit.putString("newUrl", m_strNewUrl);

            int iDescCount = m_lstDesc.size();
            // The list is flattened into descCount plus keys desc_0, desc_1 and so on; two lines
            // give descCount 2, desc_0 and desc_1.
            edit.putInt("descCount", iDescCount);
            for (int i = 0; i < iDescCount; ++i){
                String key = String.format("desc_%d", i);
                edit.putString(key, (String) m_lstDesc.get(i));
            }

            // commit writes synchronously, so the record is stored when the method returns.
            edit.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the stored record was written under the same installed versionName
     * and the reads completed.
     */
    protected boolean loadUpdateInfo(){
        if (s_context != null) {
            try {
                PackageInfo pInfo = s_context.getPackageManager().getPackageInfo(s_context.getPackageName(), 0);
                String version = pInfo.versionName;

                SharedPreferences pref = s_context.getSharedPreferences(s_strUpdateSharedPref, Context.MODE_PRIVATE);

                // Stored info belongs to another installed version; drop it
                String curVer = pref.getString("curVer", "");
                if (!version.equalsIgnoreCase(curVer)){
                    pref.edit().clear().commit();
                    return false;
                }
                else {
                    m_iUpdateFlag = pref.getInt("updateFlag", 0);
                    m_strNewVer = pref.getString("newVer", "");
                    m_strNewUrl = pref.getString("newUrl", "");

                    // A missing count gives 0 and an empty list; a missing desc_i key gives an
                    // empty line in its place.
                    int iDescCount = pref.getInt("descCount", 0);

                    m_lstDesc.clear();
                    for (int i = 0; i < iDescCount; ++i) {
                        String key  = String.format("desc_%d", i);
                        String desc = pref.getString(key, "");

                        m_lstDesc.add(desc);
                    }

                    m_bGetFromLocal = true;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

            return m_bGetFromLocal;
        }

        return false;
    }

    /**
     * True only when the flag is positive, the data came from a parse or a load, and the installed
     * versionName is older than the new one, by compareVersion. Any exception, including one from a
     * missing context or a version that is not made of numbers, gives false.
     */
    public boolean hasUpdate(){
        boolean bRet = false;
        try{
            PackageInfo pInfo = s_context.getPackageManager().getPackageInfo(s_context.getPackageName(), 0);
            String version = pInfo.versionName;

            bRet = (m_iUpdateFlag > 0)
                    && (m_bParseOk || m_bGetFromLocal)
                    && (compareVersion(version, m_strNewVer) < 0);
        }
        catch(Exception e){
        }

        return bRet;
    }

    /**
     * Compares dot-separated version numbers part by part, a missing part counting as 0, so 1.10 is
     * newer than 1.9. A part that is not a number throws.
     */
    private static int compareVersion(String lhs, String rhs) {
        String[] lhsParts = lhs.split("\\.");
        String[] rhsParts = rhs.split("\\.");
        for (int i = 0; i < Math.max(lhsParts.length, rhsParts.length); ++i) {
            int diff = Integer.compare(i < lhsParts.length ? Integer.parseInt(lhsParts[i]) : 0,
                    i < rhsParts.length ? Integer.parseInt(rhsParts[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Empty whenever hasUpdate is false, so callers only see a version that compares as newer.
     */
    public String getNewVersion() {
        return hasUpdate() ? m_strNewVer : new String("");
    }

    public String getNewUrl(){
        return hasUpdate() ? m_strNewUrl : new String("");
    }

    /**
     * Returns the live list, not a copy, and does so whether or not hasUpdate is true.
     */
    public List getDesc(){
        return m_lstDesc;
    }

    public void downloadAndInstallNewPackage(){
        if (m_bDownloading){
            return;
        }

        final DownloadManager downloadManager = (DownloadManager)s_context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(UpdateManager.getUpdateManager().getNewUrl());
        DownloadManager.Request  request = new DownloadManager.Request(uri);
        request.setMimeType("application/vnd.android.package-archive");
        request.setTitle(s_context.getString(R.string.app_name));
        // enqueue returns the download id; the receiver compares each completion broadcast's id
        // with it and ignores the rest.
        final long myRef = downloadManager.enqueue(request);

        m_bDownloading = true;

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (reference == myRef){
                        // Unregistering first makes the receiver act on its own download only
                        // once.
                        s_context.unregisterReceiver(this);
                        // Opening the file throws if the download did not complete successfully,
                        // which sends control to the catch below and clears the flag without
                        // prompting.
                        downloadManager.openDownloadedFile(myRef).close();

                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(myRef);
                        Cursor c = downloadManager.query(q);
                        try {
                            if (c.moveToFirst()) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                // Only a successful download whose archive passes the signature
                                // check starts the installer.
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                    if (isSignedLikeInstalledApp(filename)) {
                                        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                                        promptInstall.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
                                        // NEW_TASK is needed because the activity is started from
                                        // a plain context rather than from an activity.
                                        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        s_context.startActivity(promptInstall);
                                    }
                                }
                            }
                        }
                        finally {
                            c.close();
                        }

                        // Cleared once the matching broadcast is handled, here or on an exception,
                        // whether or not the prompt was shown, so another download can start.
                        m_bDownloading = false;
                    }
                }
                catch(Exception e){
                    // Any failure in the handling above also clears the flag, so a later call can
                    // start a new download.
                    m_bDownloading = false;
                }
            }
        };
        s_context.registerReceiver(receiver, filter);
    }

    public boolean isDownloading(){
        return m_bDownloading;
    }

    /**
     * True only when the archive parses, declares this app's package name, and carries the same
     * set of signatures as the installed package; a null path, missing signature data or any
     * exception gives false.
     */
    private static boolean isSignedLikeInstalledApp(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        try {
            PackageManager pm = s_context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || !s_context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(s_context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
                return false;
            }
            // Compared as sets, so order and duplicates are ignored, e.g. [A, B] matches [B, A].
            return new HashSet<Signature>(Arrays.asList(archiveSigs))
                    .equals(new HashSet<Signature>(Arrays.asList(installedSigs)));
        }
        catch (Exception e) {
            return false;
        }
    }
}
