package com.qihoo.gamelive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MyVideoActivity extends Activity {

    ListView m_videoList;
    GridView m_videoGrid;
    final File scanDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * Filled only in initMyVideoList; the adapter and the click listener both index into it by
     * grid position.
     */
    ArrayList<File> fileList = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video);
        GameliveApp.getInstance().pushActivity(this);
        initMyVideoList();
    }

    @Override
    protected void onDestroy() {
        GameliveApp.getInstance().popActivity(this);
        super.onDestroy();
    }

    private void initMyVideoList() {

        // Depth 2 reaches files directly in DCIM and in its immediate subfolders; for example
        // DCIM/a.mp4 and DCIM/Camera/b.mp4 are found, but DCIM/Camera/x/c.mp4 is not.
        walkDir(scanDir, ".mp4", 2);
        // newest first
        Collections.sort(fileList, new Comparator<File>() {
             @Override
             public int compare(File lhs, File rhs) {
                // Arguments are reversed to sort descending; a file modified at 2000 ms comes
                // before one modified at 1000 ms.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        m_videoGrid = (GridView)findViewById(R.id.gridView_my_video);
        m_videoGrid.setAdapter(new VideoAdapter(getApplicationContext()));
        m_videoGrid.setOnItemClickListener(videogridlistener);
    }

    private AdapterView.OnItemClickListener videogridlistener= new AdapterView.OnItemClickListener(){

        // position indexes fileList directly, and the chosen path is also shown in a toast. If no
        // app handles the VIEW intent, ActivityNotFoundException leads to a different toast
        // instead.
        public void onItemClick(AdapterView parent, View v, int position,
                                long id) {

            try
            {
                String filename = fileList.get(position).getPath();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filename)), "video/*");
                startActivity(intent);
                Toast.makeText(getApplicationContext(), filename, Toast.LENGTH_SHORT).show();
            }
            catch(ActivityNotFoundException ex)
            {
                Toast.makeText(getApplicationContext(), "没有安装视频播放器", Toast.LENGTH_SHORT).show();
            }

        }

    };

    /**
     * A file is added when its path ends with extFilter, a case-sensitive test, so "clip.MP4" is
     * skipped; a null or empty filter accepts every file. A directory is entered only while deep
     * is above zero, each level down subtracting one. A null listFiles result, as for an
     * unreadable directory, is skipped.
     */
    void walkDir(File file, String extFilter, int deep) {
        if (file.isFile()) {
            if (extFilter != null && extFilter.length() > 0) {
                String path = file.getPath();
                if (path.endsWith(extFilter)) {
                    fileList.add(file);
                }
            } else {
                fileList.add(file);
            }
        } else if (deep > 0) {
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    walkDir(f, extFilter, deep - 1);
                }
            }
        }
    }

    public class VideoAdapter extends BaseAdapter {
        private Context vContext;

        public VideoAdapter(Context c) {
            vContext = c;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the File at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // The share icon's id, tag and listener are set only when a row is first inflated. A
            // reused row keeps them, so a click reads the row's file from the thumbnail's tag.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.my_video_list_item, parent, false);

                ImageView imgShare = (ImageView) row.findViewById(R.id.imageView_share);

                imgShare.setId(position);
                imgShare.setTag(fileList.get(position).getPath());
                imgShare.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ImageView imgShare = (ImageView)v;
                        String tag = "";
                        if(imgShare != null) {
                            tag = (String)((View)imgShare.getParent()).findViewById(R.id.Thumbnail).getTag();
                        }
                        Toast.makeText(MyVideoActivity.this.getApplicationContext(), String.format("share | click | id:%s"  , tag), Toast.LENGTH_SHORT).show()      ;
                  }
                });

            }
            File curFile = fileList.get(position);
            Date  lastModDate =   new Date(curFile. lastModified ());           // 获取最后修改时间
            // kk is the 1–24 hour field, so a file modified at half past midnight shows its time
            // as "24:30".
            SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd kk:mm");
            String videoDate = dateFmt.format(lastModDate);
            String filepath = curFile.getPath();

            TextView textfilePath = (TextView) row.findViewById(R.id.FilePath);
            // The view with id FilePath receives the formatted date, not the path.
            textfilePath.setText(videoDate);

            ImageView imageThumbnail = (ImageView) row.findViewById(R.id.Thumbnail);
            imageThumbnail.setTag(filepath);
            // A cached bitmap is set directly; on a miss, AsyncTaskLoadImage is started with this
            // view and the file's path.
            Bitmap bmThumbnail = VideoThumbNailCache.getVideoThumbNailCache().getThumbNail(filepath);
            if(bmThumbnail != null) {
                imageThumbnail.setImageBitmap(bmThumbnail);
            }
            else
            {
                new AsyncTaskLoadImage(imageThumbnail).execute(filepath);
            }

            return row;
        }
    }
}
