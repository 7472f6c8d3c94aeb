/*
 * Builds a home screen of book covers inside a RelativeLayout, placing every view with absolute
 * top and left margins: first the user's saved books grouped by kind, then course groups supplied
 * by the server. onCreateView loads the saved books under the "mybooks" key and the cached
 * "indexbooks" groups, then starts a network fetch. Background threads never touch views; they
 * send an empty Message to `handle`, whose handler rebuilds the whole layout through
 * RefreshAllBooks. Tapping a server course saves it into objMyBooks. Tapping a saved book opens a
 * reader chosen by its "type", or offers to download its database file when that file is missing.
 * Long-press or drag asks to remove a saved book, and initFirstTime seeds the saved list from
 * database files already on disk.
 */
package pellatro.endjl.Fragement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.DJDDBookActivity;
import pellatro.endjl.DownLoadMgr;
import pellatro.endjl.Fragement.Other.ChildData;
import pellatro.endjl.Fragement.Other.GroupData;
import pellatro.endjl.HtmlViewer.HtmlIndexActivity;
import pellatro.endjl.PDFBookActivity;
import pellatro.endjl.R;
import pellatro.endjl.YYBookActivity;
import pellatro.endjl.ZWDDBookActivity;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DatabaseHelper;
import pellatro.endjl.tools.HttpUtil;
import pellatro.endjl.tools.PermissionsUtil;
import pellatro.endjl.tools.SaveJSON;
import pellatro.endjl.tools.ServerDataCallBack;

public class IndexFragment extends Fragment {

    /**
     * Bundle keys under which newInstance(String, String) stores its two arguments and onCreate
     * reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Container that RefreshAllBooks empties and refills on every redraw; each child is positioned
     * only by ALIGN_PARENT rules plus margins.
     */
    RelativeLayout layoutBooks;
    /**
     * Persistence helper used with two keys: "mybooks" through
     * saveJsonObj/readJsonObj/readLocalJsonObj, and "indexbooks" through the local JSON array
     * methods.
     */
    SaveJSON jFavBooks;
    /**
     * Saved books: each key is a kind such as "yw" and maps to a JSONArray of book objects, which
     * are read for fields such as fm, adb, title, id, type and price; new books are appended at
     * the end of their kind's array.
     */
    JSONObject objMyBooks;
    /**
     * Server course groups from "course_grp"; each group needs a "title" object with a "left"
     * string and a "courses" array.
     */
    JSONArray arrIndexBooks;
    private String mParam1;
    private String mParam2;
    /**
     * Names of database files found in Const.DBDir by initFirstTime, read afterwards by its worker
     * thread.
     */
    private ArrayList<String> listFiles;
    /**
     * Set in onCreateView; RefreshAllBooks draws nothing while it is null.
     */
    private Activity curContext;
    ProgressBar downloadProgressBar;
    /**
     * Every background task signals completion by sending an empty Message, and any message
     * triggers a full rebuild of the screen; downLoadDBFile also posts its dialog Runnable through
     * this handler so the dialog is built on the handler's thread.
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                RefreshAllBooks();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Catalogue built by initFirstTime, keyed by each course's "adb" file name, with a "kind"
     * field added to every course.
     */
    private JSONObject jobjDBInfo;
    /**
     * Size of the pending download in whole megabytes; -1 means the size probe in downLoadDBFile
     * has not finished yet.
     */
    private int dbSize;
    private List<GroupData> groupList;
    private List<List<ChildData>> childList;
    private BookExpandableAdapter adapter ;
    ExpandableListView expandableListView;

    public IndexFragment() {
        // Required empty public constructor
    }


    /**
     * Creates the fragment without an arguments bundle, so onCreate leaves mParam1 and mParam2
     * null.
     */
    public static IndexFragment newInstance() {
        IndexFragment fragment = new IndexFragment();
        return fragment;
    }
    public static IndexFragment newInstance(String param1, String param2) {
        IndexFragment fragment = new IndexFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb sd卡(本地)缓存的最大值
                .diskCacheFileCount(100)  // 可以缓存的文件数量
                .build();
        // ImageLoader is a process-wide singleton; it must be initialised before the displayImage
        // calls in RefreshAllBooks.
        ImageLoader.getInstance().init(config);
    }
    /**
     * Returns true when any saved book, in any kind array, has an "fm" equal to the argument; the
     * scan continues after a match. Example: objMyBooks {"yw":[{"fm":"a"}]} and fm "a" gives true.
     * It returns false while objMyBooks is null, and a JSON error stops the scan and returns what
     * was found so far.
     */
    private boolean checkBookExsist(String fm){
        Iterator<String> listkeys ;
        String jKey;
        boolean found = false;
        try {
            if(objMyBooks==null)return false;
            listkeys = objMyBooks.keys();
            while(listkeys.hasNext()){
                jKey = listkeys.next();
                JSONArray arr = objMyBooks.getJSONArray(jKey);
                if(arr==null)return false;
                for(int i=0;i<arr.length();i++){
                    JSONObject b = arr.getJSONObject(i);
                    if(b.getString("fm").contentEquals(fm))found = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return found;
    }
    /**
     * Seeds objMyBooks from database files already on disk; onCreateView calls it right after
     * setting objMyBooks to an empty object. Missing storage permission makes it retry itself
     * every two seconds until permission is granted.
     */
    void initFirstTime(){
        if(!PermissionsUtil.verifyStoragePermissions(curContext)){
            CommonTool.showLongToast(curContext,"请点击“始终允许”，否则将无法使用");
            // Re-runs the whole method after 2000 ms, so the permission check repeats until it
            // passes.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    initFirstTime();
                }
            }, 2000);

            return;
        }
        // Moves every plain file in Const.OldDBDir whose name contains "db" or "sqlite" into
        // Const.DBDir.
        File oldDBDir = new File(Const.OldDBDir);
        if(oldDBDir.exists()){
            File[] files = oldDBDir.listFiles();
            if(files!=null){
                for(int i=0;i<files.length;i++){
                    if(!files[i].isDirectory()){
                        String fileName = files[i].getName();
                        if(fileName.contains("db")||fileName.contains("sqlite")){
                            files[i].renameTo(new File(Const.DBDir+fileName));
                        }

                    }
                }
            }
            // File.delete only removes an empty directory, so any files left behind by the filter
            // keep the old directory in place.
            oldDBDir.delete();
        }
        // Collects plain files whose names contain "db" or "sqlite" anywhere, so both "book.db"
        // and "x.sqlite3" qualify.
        File[] files = new File(Const.DBDir).listFiles();
        listFiles = new ArrayList<String>();
        if(files!=null) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    String fileName = files[i].getName();
                    if (fileName.contains("db") || fileName.contains("sqlite")) {
                        listFiles.add(fileName);
                    }

                }
            }
        }
        // No local database files means there is nothing to seed.
        if(listFiles.size()==0){
            return;
        }
        // Already saved books are never overwritten by the seeding step.
        if(objMyBooks.length()>0){
            return;
        }
        // Downloads two catalogues, "<resbaseurl>/yw.json" and "<resbaseurl>/yy.json", and
        // flattens the courses nested under title, category.item and stdCourse. Any network or
        // parse exception aborts the whole step, so nothing is saved and no redraw is sent.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String sysbook = "yw";
                try {
                    String s = HttpUtil.httpGetData(String.format("%s/%s.json",
                            getString(R.string.resbaseurl),sysbook),null, "UTF-8");
                    JSONArray arr = new JSONArray(s);
                    sysbook = "yy";
                    s = HttpUtil.httpGetData(String.format("%s/%s.json",
                            getString(R.string.resbaseurl),sysbook),null, "UTF-8");
                    JSONArray arr1 = new JSONArray(s);
                    // A course whose "adb" repeats overwrites the earlier entry; the "yy"
                    // catalogue is processed second, so its entries win.
                    jobjDBInfo = new JSONObject();
                    for(int i=0;i<arr.length();i++){
                        JSONObject jtitle = arr.getJSONObject(i);
                        String title = jtitle.getString("title");
                        JSONObject category = jtitle.getJSONObject("category");
                        JSONArray gradeitem = category.getJSONArray("item");
                        for(int j=0;j<gradeitem.length();j++){
                            JSONObject item = gradeitem.getJSONObject(j);
                            JSONArray courses = item.getJSONArray("stdCourse");
                            for(int k=0;k<courses.length();k++){
                                JSONObject course = courses.getJSONObject(k);
                                course.put("kind","yw");
                                jobjDBInfo.put(course.getString("adb"),course);
                            }
                        }
                    }
                    for(int i=0;i<arr1.length();i++){
                        JSONObject jtitle = arr1.getJSONObject(i);
                        String title = jtitle.getString("title");
                        JSONObject category = jtitle.getJSONObject("category");
                        JSONArray gradeitem = category.getJSONArray("item");
                        for(int j=0;j<gradeitem.length();j++){
                            JSONObject item = gradeitem.getJSONObject(j);
                            JSONArray courses = item.getJSONArray("stdCourse");
                            for(int k=0;k<courses.length();k++){
                                JSONObject course = courses.getJSONObject(k);
                                // sysbook is still "yy" here, so these courses get kind "yy".
                                course.put("kind",sysbook);
                                jobjDBInfo.put(course.getString("adb"),course);
                            }
                        }
                    }
                    // Only local files whose exact names appear as an "adb" key become saved
                    // books. Example: listFiles ["x.db"] and a catalogue entry "x.db" of kind "yw"
                    // yields {"yw":[that course]}.
                    for(int kk=0;kk<listFiles.size();kk++){
                        String kdbname = listFiles.get(kk);
                        if(!jobjDBInfo.has(kdbname))continue;
                        JSONObject d = jobjDBInfo.getJSONObject(kdbname);
                        if(d==null)continue;
                        String kind = d.getString("kind");
                        JSONArray ds;
                        if(objMyBooks.has(kind)){
                            ds = objMyBooks.getJSONArray(kind);
                        }else{
                            ds = new JSONArray();
                        }
                        ds.put(d);
                        objMyBooks.put(kind,ds);
                    }
                    // Persists the seeded list, then asks the handler to redraw.
                    jFavBooks.saveJsonObj("mybooks", objMyBooks);
                    Message msg = new Message();
                    handle.sendMessage(msg);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_index, container, false);
        layoutBooks = (RelativeLayout) rootView.findViewById(R.id.books);
        downloadProgressBar = (ProgressBar) rootView.findViewById(R.id.downBar);
        curContext = getActivity();
        jFavBooks = new SaveJSON(curContext);
        jFavBooks.readJsonObj("mybooks", new ServerDataCallBack() {
            @Override
            public void onFetchComplete(String data) {
                try {
                    if (data != null) {
                        objMyBooks = new JSONObject(data);
                    } else {
                        objMyBooks = jFavBooks.readLocalJsonObj("mybooks");
                    }
                    if (objMyBooks == null) {

                        objMyBooks = new JSONObject();
                        initFirstTime();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Sent from finally so the screen is drawn even when the stored data fails to
                    // parse.
                    Message msg = new Message();
                    handle.sendMessage(msg);
                }
            }
        });
        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // Clears the refresh spinner as soon as FetchNetData has started its thread, not when the
        // fetch ends; the redraw comes later through the handler.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FetchNetData();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // Draws the cached server groups until the network fetch replaces them; with no cache an
        // empty array is used, so that section stays empty.
        arrIndexBooks = jFavBooks.readLocalJsonArray("indexbooks");
        if(arrIndexBooks==null)arrIndexBooks = new JSONArray();
        FetchNetData();
        return rootView;
    }
    /**
     * Fetches "<baseurl>/user/gc.aspx?t=index" on a worker thread, replaces arrIndexBooks with its
     * "course_grp" array, caches it and asks for a redraw. On any failure the previous array stays
     * as it is.
     */
    private void FetchNetData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> mapParams = new HashMap<String, String>();
                    String s = HttpUtil.httpGetData(String.format("%s/user/gc.aspx?t=index",
                            getActivity().getString(R.string.baseurl)),mapParams, "UTF-8");

                    JSONObject jsonInfo = new JSONObject(s);
                    arrIndexBooks = jsonInfo.getJSONArray("course_grp");
                    jFavBooks.saveLocalJsonArray("indexbooks", arrIndexBooks);
                    Message msg = new Message();
                    handle.sendMessage(msg);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * Re-reads the saved books from local storage and redraws at once; does nothing before
     * onCreateView has created jFavBooks.
     */
    public void RefreshLocalBooks(){
        if(jFavBooks==null){

            return;
        }
        objMyBooks = jFavBooks.readLocalJsonObj("mybooks");
        try {
            RefreshAllBooks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Lays out four columns with five 20 px gaps, so desWidth = (screen width - 100) / 4 with a
     * 3:4 cover. Example: width 1080 gives desWidth 245, desHeight 326 and itemHeight 406, with
     * columns at left 20, 285, 550 and 815; the last ends at 1060, leaving a 20 px margin. `top`
     * is the running vertical cursor that each section advances.
     */
    private void RefreshAllBooks() throws JSONException{
        // Skips drawing when the fragment has no view context or is detached, since every view
        // below needs the activity.
        if(curContext == null || getActivity() == null){

            return;
        }
        // Every rebuild discards all previous views and their listeners, so the screen always
        // reflects the current objMyBooks and arrIndexBooks.
        layoutBooks.removeAllViews();
        DisplayMetrics metrics = new DisplayMetrics();
        this.curContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams laInfoParams;
        RelativeLayout.LayoutParams paramsBook;
        RelativeLayout.LayoutParams paramsInfo;
        RelativeLayout.LayoutParams paramsFav;
        RelativeLayout.LayoutParams paramsText;
        RelativeLayout.LayoutParams paramsDownLoad;
        RelativeLayout.LayoutParams paramsTopText;
        TextView info;
        int desWidth = (metrics.widthPixels-100)/4;
        int desHeight = desWidth*4/3;
        int top = 10;
        int ii;
        int topPosition;
        // Row height is the cover plus a 20 px gap plus a 60 px title strip.
        int itemHeight=desHeight+20+60;
        int intBooks = 0;
        if(objMyBooks==null)objMyBooks = new JSONObject();
        Iterator<String> listkeys = objMyBooks.keys();
        String jKey;
        // Each kind gets a tip text at the right and a heading at the left on the same line; only
        // the keys "yw", "yy" and "sx" get heading text, and any other key gets an empty heading.
        while(listkeys.hasNext()) {
            jKey = listkeys.next();
            JSONArray arr = objMyBooks.getJSONArray(jKey);
            info = new TextView(curContext);
            paramsTopText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60);
            paramsTopText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            paramsTopText.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            paramsTopText.rightMargin = 20;
            paramsTopText.topMargin = top;
            info.setText(curContext.getString(R.string.mybooktip));
            info.setTextColor(Color.LTGRAY);
            layoutBooks.addView(info, paramsTopText);
            info = new TextView(curContext);
            paramsText = new RelativeLayout.LayoutParams(metrics.widthPixels, 80);
            //添加组的标题
            paramsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            paramsText.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            paramsText.leftMargin = 20;
            paramsText.topMargin = top;
            info.setTextSize(18);
            // The cursor advances 60 px even though the heading box is 80 px tall.
            top+=60;
            if(jKey.contentEquals("yw")){
                info.setText("我的语文");
            }else if(jKey.contentEquals("yy")){
                info.setText("我的英语");
            }else if(jKey.contentEquals("sx")){
                info.setText("我的数学");
            }
            layoutBooks.addView(info, paramsText);

            JSONObject book;
            intBooks+=arr.length();
            for(ii=0; ii<arr.length(); ii++){
                // Walks the array backwards, so the most recently added book is shown first; with
                // three books, ii = 0 shows index 2.
                book = arr.getJSONObject(arr.length()-1-ii);
                int leftPosition = (ii % 4);
                leftPosition = leftPosition * (desWidth + 20) + 20;

                // Column is ii % 4 and row is ii / 4. Example: ii = 5 gives column 1 at left 285
                // and row 1 at top + 20 + 406 with the sizes above.
                int toppostion = top + 20 + (ii / 4) * itemHeight;
                paramsBook = new RelativeLayout.LayoutParams(desWidth, desHeight);
                paramsBook.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                paramsBook.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                paramsBook.leftMargin = leftPosition;
                paramsBook.topMargin = toppostion;
                //添加课本封面
                ImageButton ubtn = new ImageButton(curContext);
                ubtn.setBackgroundColor(Color.TRANSPARENT);
                ubtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The book JSON is stored in the tag; the click, drag and long-click handlers read
                // it back to know which book was chosen.
                ubtn.setTag(book);
                ubtn.setMaxWidth(desWidth);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .handler(new Handler())
                        .build();
                ImageLoader.getInstance().displayImage(String.format("%s/fm/%s.png", curContext.getString(R.string.resbaseurl),book.getString("fm")), ubtn,options);
                ubtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            btnGoBook(v);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Any drag event delivered to a saved cover opens the removal dialog, just as a
                // long-press does.
                ubtn.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        RemoveMyBooks(v);
                        return false;
                    }
                });
                ubtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        RemoveMyBooks(v);
                        return false;
                    }
                });
                layoutBooks.addView(ubtn, paramsBook);

                //如果数据库不存在则显示下载数据库
                String dbName = Const.DBDir+book.getString("adb");
                File dbFile = new File(dbName);
                if(!dbFile.exists()){
                    int downWidth = desWidth/2;
                    int downHeight = desWidth/2;
                    paramsDownLoad = new RelativeLayout.LayoutParams(downWidth, downHeight);
                    paramsDownLoad.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    paramsDownLoad.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    paramsDownLoad.leftMargin = leftPosition + desWidth/4;
                    paramsDownLoad.topMargin = toppostion + desHeight - downHeight;
                    //添加下载图标
                    ImageButton downbtn = new ImageButton(curContext);
                    downbtn.setBackgroundColor(Color.TRANSPARENT);
                    downbtn.setImageResource(R.drawable.download);
                    downbtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    layoutBooks.addView(downbtn, paramsDownLoad);
                }
                paramsInfo = new RelativeLayout.LayoutParams(desWidth, 60);
                paramsInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                paramsInfo.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                paramsInfo.leftMargin = leftPosition;
                // The title strip overlaps the bottom 30 px of the cover.
                paramsInfo.topMargin = toppostion + desHeight - 30;
                info = new TextView(curContext);
                info.setText(book.getString("title"));
                info.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                info.setBackgroundColor(Color.TRANSPARENT);
                layoutBooks.addView(info, paramsInfo);

            }
            // Advances past the section by the number of rows, (n - 1) / 4 + 1. Example: n = 5
            // gives 2 rows; n = 0 still reserves 1 row, because -1 / 4 truncates to 0.
            top = top + 20 + ((arr.length()-1)/4+1)*itemHeight;

        }
        // With no saved books at all, a grey placeholder line is shown in place of the saved
        // section.
        if(intBooks==0){

            laInfoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80);
            laInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            laInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            laInfoParams.leftMargin = 0;
            laInfoParams.topMargin = top;
            info = new TextView(curContext);
            info.setText(getString(R.string.nobooktip));
            info.setPadding(10,10,10,10);
            info.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            info.setBackgroundColor(Color.LTGRAY);
            layoutBooks.addView(info,laInfoParams);
            top +=80;
        }
        // Server groups follow the saved section and use the same grid math; a group missing
        // "title", "left" or "courses" throws a JSONException that ends the redraw at that point.
        for(ii=0; ii<arrIndexBooks.length(); ii++) {
            JSONObject group = arrIndexBooks.getJSONObject(ii);
            JSONObject titleObj = group.getJSONObject("title");
            String titleName = titleObj.getString("left");
            //添加组的标题
            paramsText = new RelativeLayout.LayoutParams(metrics.widthPixels, 80);
            paramsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            paramsText.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            paramsText.leftMargin = 20;
            paramsText.topMargin = top;
            info = new TextView(curContext);
            info.setText(titleName);
            info.setTextSize(18);
            layoutBooks.addView(info, paramsText);
            top+=60;

            JSONArray courses = group.getJSONArray("courses");
            for(int iii=0; iii<courses.length(); iii++) {
                JSONObject course = courses.getJSONObject(iii);
                int col = iii % 4;
                int leftPosition = col * (desWidth + 20) + 20;

                topPosition = top + 20 + (iii / 4) * itemHeight;
                paramsBook = new RelativeLayout.LayoutParams(desWidth, desHeight);
                paramsBook.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                paramsBook.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                paramsBook.leftMargin = leftPosition;
                paramsBook.topMargin = topPosition;
                //添加课本封面
                ImageButton ubtn = new ImageButton(curContext);
                ubtn.setBackgroundColor(Color.TRANSPARENT);
                ubtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ubtn.setTag(course);
                // Gives each cover a distinct id, (group + 1) * 10000 + course index (group 0,
                // course 3 gives 10003), so the star below can be aligned to it with ALIGN_BOTTOM
                // and ALIGN_RIGHT rules.
                ubtn.setId((ii + 1) * 10000 + iii);
                ubtn.setLayoutParams(new LinearLayout.LayoutParams(desWidth, desHeight));
                ubtn.setMaxWidth(desWidth);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .handler(new Handler())
                        .build();
                ImageLoader.getInstance().displayImage(String.format("%s/fm/%s.png", curContext.getString(R.string.resbaseurl), course.getString("fm")), ubtn,options);
                // A tap on a server course saves it, or opens it directly if it is already saved.
                ubtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            addToMyBooks(v);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                layoutBooks.addView(ubtn, paramsBook);

                paramsInfo = new RelativeLayout.LayoutParams(desWidth, 60);
                paramsInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                paramsInfo.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                paramsInfo.leftMargin = leftPosition;
                paramsInfo.topMargin = topPosition + desHeight - 30;
                info = new TextView(curContext);
                info.setText(course.getString("title"));
                info.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                info.setBackgroundColor(Color.TRANSPARENT);
                layoutBooks.addView(info, paramsInfo);

                //在已添加的书中标注已添加
                if (checkBookExsist(course.getString("fm"))) {
                    int favSize = (int)(desWidth*0.5);
                    paramsFav = new RelativeLayout.LayoutParams(favSize, favSize);
                    paramsFav.addRule(RelativeLayout.ALIGN_BOTTOM, ubtn.getId());
                    paramsFav.addRule(RelativeLayout.ALIGN_RIGHT, ubtn.getId());
                    paramsFav.rightMargin = 20;
                    ImageButton starbtn = new ImageButton(curContext);
                    starbtn.setBackgroundColor(Color.TRANSPARENT);
                    starbtn.setScaleType(ImageView.ScaleType.FIT_END);
                    starbtn.setImageResource(R.drawable.fav);
                    layoutBooks.addView(starbtn, paramsFav);
                }
            }
            // Same row arithmetic as the saved section, so the next group starts below the last
            // row.
            top = top + 20 + ((courses.length()-1)/4+1)*itemHeight;
        }
    }
    /**
     * Asks for confirmation before removing the tagged book. On confirmation, every kind array is
     * searched for a book with the same "id"; the first match in each kind loses its database file
     * and its list entry. The result is then saved and the screen redrawn. If the tag lacks
     * "title" or "id", no dialog is shown.
     */
    void RemoveMyBooks(View v){
        final JSONObject b = (JSONObject)v.getTag();
        String t;
        try {
            t = b.getString("title");
            final String bookid = b.getString("id");
        new AlertDialog.Builder(curContext).setTitle("移除课本")
                .setMessage(String.format("你确认要移除课本%s",t) )
                .setNegativeButton("取消",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                    }
                })
                .setPositiveButton("确定",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        Iterator<String> listkeys ;
                        String jKey;
                        JSONObject b;
                        try {
                            listkeys = objMyBooks.keys();
                            String delKey = null;
                            while(listkeys.hasNext()) {
                                jKey = listkeys.next();
                                JSONArray jb = objMyBooks.getJSONArray(jKey);
                                for(int i=0;i<jb.length();i++){
                                    b = jb.getJSONObject(i);
                                    if(b.getString("id").contentEquals(bookid)){
                                        try{
                                            // Errors while deleting the file are swallowed, so the
                                            // list entry is still removed.
                                            File f = new File(Const.DBDir+b.getString("adb"));
                                            f.delete();
                                        }catch(Exception ex){

                                        }
                                        jb.remove(i);
                                        if(jb.length()==0){
                                            delKey = jKey;
                                        }
                                        // Stops at the first match within this kind; the outer
                                        // loop still searches the remaining kinds.
                                        break;
                                    }
                                }

                            }
                            // Drops a kind whose array became empty, so its heading disappears on
                            // the next redraw.
                            if(delKey!=null){
                                objMyBooks.remove(delKey);
                            }
                            jFavBooks.saveJsonObj("mybooks", objMyBooks);
                            RefreshAllBooks();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the book when its "fm" is already saved; otherwise appends it to the array for its
     * "kind", creating the array if needed, then persists the list and redraws so the star
     * appears. Example: tapping a course of kind "yy" while objMyBooks is {} produces
     * {"yy":[course]}.
     */
    public void addToMyBooks(View v) throws JSONException {
        final JSONObject b = (JSONObject)v.getTag();

        String bookname=b.getString("fm");
        String kind=b.getString("kind");

        if(checkBookExsist(bookname)){
            GoBook(b);
            return;
        }
        JSONArray ds;
        if(objMyBooks.has(kind)){
            ds = objMyBooks.getJSONArray(kind);
        }else{
            ds = new JSONArray();
        }
        ds.put(b);
        objMyBooks.put(kind,ds);
        jFavBooks.saveJsonObj("mybooks", objMyBooks);
        CommonTool.showShortToast(curContext,"已成功加入该图书！");
        RefreshAllBooks();

    }
    /**
     * Click handler for saved covers; the tag holds the book JSON.
     */
    public void btnGoBook(View v) throws JSONException {
        final JSONObject b = (JSONObject)v.getTag();
        GoBook(b);

    }
    /**
     * Requires "id", "type", "adb" and "price" on the book; a missing field throws a JSONException
     * back to the click handler. Without storage permission it only shows a toast, and with the
     * database file absent it offers a download in place of opening.
     */
    private void GoBook(JSONObject b) throws JSONException {
        String bookid = b.getString("id");
        String kindtbl = b.getString("type");
        String bkName = b.getString("adb");
        double price = b.getDouble("price");
        String dbName = Const.DBDir+bkName;

        File dbFile = new File(dbName);
        if(!PermissionsUtil.verifyStoragePermissions(curContext)){
            CommonTool.showLongToast(curContext,"请点击“始终允许”，否则将无法使用");
            return;
        }
        if(!dbFile.exists()){
            downLoadDBFile(bkName);

            return;
        }
        PermissionsUtil.verifySystemFilePermissions(curContext);
        Intent intent = new Intent();
        // "type" selects the reader activity; a value outside these five sets no target class.
        if(kindtbl.contentEquals("yydd")){
            intent.setClass(curContext, YYBookActivity.class);
        }
        else if(kindtbl.contentEquals("pdfdd")){
            intent.setClass(curContext, PDFBookActivity.class);
        }
        else if(kindtbl.contentEquals("djdd")){
            intent.setClass(curContext, DJDDBookActivity.class);
        }
        else if(kindtbl.contentEquals("zwdd")){
            intent.setClass(curContext, ZWDDBookActivity.class);
        }else if(kindtbl.contentEquals("html")){
            intent.setClass(curContext, HtmlIndexActivity.class);
        }
        // Marks the book free only when its price is exactly 0.
        intent.putExtra("isfree", price==0);

        // Stores the book id and database name in the app_id preferences before the activity
        // starts; apply updates the in-memory preferences at once and writes to disk in the
        // background.
        SharedPreferences.Editor sp = curContext.getSharedPreferences(getString(R.string.app_id),
                Context.MODE_PRIVATE).edit();
        sp.putString("bookid", bookid);
        sp.putString("dbname", bkName);
        sp.apply();

        startActivity(intent);
    }
    /**
     * Checks free space and network first, then runs two threads: one reads the file's
     * Content-Length, and the other waits for that size and then posts a confirmation dialog to
     * the handler.
     */
    void downLoadDBFile(final String dbname){
        if(!Const.checkFreeSize()){
            new AlertDialog.Builder(curContext).setTitle("空间不足")
                    .setMessage(String.format("你的空间不足，保证有%sM以上的空间，再进行下载！", 300) )
                    .setPositiveButton("确定",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                        }
                    }).show();

            return;
        }
        if(!Const.isNetworkConnected(curContext)){
            new AlertDialog.Builder(curContext).setTitle("无网络提示")
                    .setMessage("你当前网络不通，请检查" )
                    .setPositiveButton("确定",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                        }
                    }).show();

            return;
        }
        final String url = String.format("%s/%s",curContext.getString(R.string.resbaseurl),dbname);
        // Resets the size marker so the polling thread waits for this probe's result.
        dbSize=-1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL uurl = null;
                try {
                    uurl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) uurl.openConnection();
                    int len =conn.getContentLength();
                    conn.disconnect();
                    // Converts bytes to whole megabytes by integer division, so 73,400,320 bytes
                    // gives 70 and anything under 1 MB gives 0. An unknown length (-1) also
                    // becomes 0, which ends the wait without the fallback.
                    dbSize = len / 1024 / 1024;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ii=0;
                // Polls every 200 ms for at most 100 rounds, about 20 seconds, then falls back to
                // showing 50 when the probe failed or never finished.
                while(dbSize==-1){
                    if(ii>=100)break;
                    try {
                        Thread.sleep(200);
                        ii++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(dbSize==-1)dbSize=50;
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is skipped when the fragment has been detached meanwhile.
                        if(getActivity()==null)return;
                        new AlertDialog.Builder(curContext).setTitle("下载提示")
                                .setMessage(String.format("需下载的资源包约%dM，是否继续？",dbSize) )
                                .setPositiveButton("是",new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        downloadProgressBar.setVisibility(View.VISIBLE);
                                        // The progress bar and callback are static fields of
                                        // DownLoadMgr, so the latest caller replaces any earlier
                                        // ones.
                                        DownLoadMgr.progressBar = downloadProgressBar;
                                        DownLoadMgr.callBack = new ServerDataCallBack() {
                                            @Override
                                            public void onFetchComplete(String data) {
                                                // A null result shows a failure toast; the screen is
                                                // redrawn either way so the download icon reflects
                                                // whether the file now exists.
                                                if(data==null)CommonTool.showLongToast(curContext,"资源包下载失败！");
                                                try {
                                                    RefreshAllBooks();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        // A return value of 1 selects the message saying the
                                        // package is already in the queue; any other value selects
                                        // the message saying it was added.
                                        if(DownLoadMgr.addDownLoad(url)==1){
                                            CommonTool.showLongToast(curContext,"资源包已在下载队列，请耐心等候！");
                                        }else{
                                            CommonTool.showLongToast(curContext,"资源包已经加入下载队列，文件较大，请耐心等候！");
                                        }
                                    }
                                }).setNegativeButton("否",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                            }
                        }).show();
                    }
                });
            }
        }).start();

    }
    /**
     * Tests whether a database file opens with Const.dbPassword by loading the SQLCipher native
     * libraries and querying the WordData column of the row with ID 'rsetting'. It returns true
     * whenever the open and query succeed, even with no matching row, and false on
     * SQLiteException, such as when the key does not open the file.
     */
    boolean checkDB(String dbName){
        try {
            SQLiteDatabase.loadLibs(curContext);
            DatabaseHelper dbHelper = new DatabaseHelper(curContext, dbName);
            SQLiteDatabase mydb = dbHelper.getReadableDatabase(Const.dbPassword);
            Cursor c = mydb.rawQuery("select WordData from Word where ID='rsetting'",null);
            if(c!=null && c.moveToFirst()) {
                byte[] setting = c.getBlob(0); //直接从本地数据库中读取word内容
                String s = new String(setting);

                c.close();
            }
            mydb.close();
            return true;

        }catch (SQLiteException se){
            return false;
        }
    }
}
