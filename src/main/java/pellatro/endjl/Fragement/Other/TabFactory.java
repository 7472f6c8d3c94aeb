/*
 * Builds the content of one tab: a grid of book covers, four per row, grouped under category
 * titles, from a JSON array of categories that each hold a "stdCourse" array of books.
 * createTabContent places every view in one RelativeLayout, using left and top margins worked out
 * from the screen width as absolute coordinates. It loads each cover from a URL through
 * ImageLoader and marks books already saved under strType in the local "mybooks" object with a
 * small overlay icon. Clicking a cover appends that book to the saved list when its "fm" value is
 * not there yet, saves the list, adds the overlay and sets a "refresh" preference flag.
 */
package pellatro.endjl.Fragement.Other;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.SaveJSON;

public class TabFactory implements TabHost.TabContentFactory {
    private Context con;
    /**
     * Categories to lay out; each entry must have a "title" string and a "stdCourse" array of
     * books with "fm" and "title", or that category is cut short by the JSONException catch.
     */
    JSONArray arrTypeList;
    /**
     * Key inside the "mybooks" object under which this tab reads and saves its books.
     */
    String strType;
    /**
     * Snapshot of "mybooks" taken at the start of createTabContent; checkBookExsist reads only
     * this field, so it must be set before that method is called.
     */
    JSONObject objMyBooks;

    /**
     * Returns true only when the array under strType has an entry whose "fm" equals bookName. It
     * returns false when the snapshot is null or the key is missing, and also when a JSONException
     * (for example an entry without "fm") stops the search before a match.
     */
    private boolean checkBookExsist(String bookName) {
        boolean bFound=false;
        try {
            if(objMyBooks==null)
                return false;
            JSONArray arrTmp=null;
            if(objMyBooks.has(strType)) {
                 arrTmp = objMyBooks.getJSONArray(strType);
            }
            if(arrTmp==null){
                return false;
            }
            for (int i = 0; i < arrTmp.length(); i++) {
                JSONObject obj = arrTmp.getJSONObject(i);
                if(obj.getString("fm").contentEquals(bookName)) {
                    bFound = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bFound;
    }

    public TabFactory(Context con, JSONArray arrList,String strType) {
        this.con = con;
        this.arrTypeList=arrList;
        this.strType=strType;
    }

    @Override
    public View createTabContent(String tag) {
        ScrollView scroll = new ScrollView(con);

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.con).getWindowManager().getDefaultDisplay().getMetrics(dm);// 获取手机信息，例如宽高
        int margin = 20;// 图片之间的间隔
        // Four covers and five gaps fill the width: at 1080 px wide, (1080-100)/4 = 245 px, and
        // 4*245+5*20 = 1080; the height is 4*245/3 = 326 with integer division.
        int picWidth = (dm.widthPixels - 5 * margin) / 4;
        int picHeight = 4*picWidth / 3;

        // Every child is pinned to the parent's top-left corner, so its leftMargin and topMargin
        // act as x and y positions.
        RelativeLayout ll = new RelativeLayout(this.con);
        scroll.addView(ll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        ll.removeAllViews();

        // Y position where the next category title starts; it is moved down after each category at
        // the end of the loop.
        int curTop=10;
        SaveJSON sj = new SaveJSON(this.con);
        // Read once per build, so overlays reflect the saved books at the time the tab content is
        // created.
        objMyBooks=sj.readLocalJsonObj("mybooks");
        for (int k = 0; k < arrTypeList.length(); k++) {
            int curLeft=0;
            try {
                JSONObject objType=arrTypeList.getJSONObject(k);
                String strTypeTitle=objType.getString("title");

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 80);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.leftMargin = margin;
                params.topMargin = curTop;

                TextView tvTitle=new TextView(this.con);
                tvTitle.setWidth(picWidth);
                tvTitle.setHeight(80);
                tvTitle.setText(strTypeTitle);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                tvTitle.getPaint().setFakeBoldText(true);   // 中等粗体
                tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                tvTitle.setBackgroundColor(Color.TRANSPARENT);
                ll.addView(tvTitle,params);

                //下面开始显示一类的图书
                JSONArray arrBooks=arrTypeList.getJSONObject(k).getJSONArray("stdCourse");
                for(int i=0;i<arrBooks.length();i++){
                    JSONObject objBook=arrBooks.getJSONObject(i);
                    // The column is i%4 and the row is i/4; for i=5 the cover sits in column 1 at
                    // left 20+265=285 and in row 1 at top curTop+20+346+80.
                    curLeft=margin+(i%4)*(margin+picWidth);
                    // 图书位于分类标题（高80）之下
                    int bookTop=curTop+margin+(i/4)*(margin+picHeight)+80;
                    RelativeLayout.LayoutParams paramsBook = new RelativeLayout.LayoutParams(
                            picWidth, picHeight);// 放置的图片的大小
                    paramsBook.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    paramsBook.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    paramsBook.leftMargin = curLeft;
                    paramsBook.topMargin = bookTop;

                    final ImageButton ib = new ImageButton(this.con);
                    ib.setBackgroundColor(Color.TRANSPARENT);
                    ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ib.setTag(objBook);
                    // The id is unique while each category has at most 100 books (k=0,i=99 gives
                    // 100; k=1,i=0 gives 101); the overlay layout rules find the cover by this id.
                    ib.setId(1+i+100*k);

                    // These params are replaced by paramsBook when the button is added to the
                    // layout below.
                    LinearLayout.LayoutParams ibp=new LinearLayout.LayoutParams(picWidth,4*picWidth/3);
                    ib.setLayoutParams(ibp);
                    ib.setMaxWidth(picWidth);
                    // new Handler() binds to the looper of the thread that builds the tab, which
                    // is where ImageLoader posts the finished image.
                    final DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheOnDisk(true).handler(new Handler()).build();
                    String bookid=objBook.getString("fm") ;
                    // The cover URL joins the resbaseurl string resource, "/fm/" and the book's
                    // "fm" value plus ".png".
                    String imgUrl = String.format("%s/fm/%s.png", this.con.getString(R.string.resbaseurl),
                            bookid);
                    ImageLoader.getInstance().displayImage(imgUrl, ib, options);
                    // The handler rereads "mybooks" instead of using the field, so a second click
                    // on the same cover sees the book saved by the first click and only shows the
                    // "already added" toast.
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                JSONObject objJump = (JSONObject) v.getTag();
                                String strBookId=objJump.getString("fm");
                                SaveJSON sj = new SaveJSON(TabFactory.this.con);
                                JSONObject objMyBooks=sj.readLocalJsonObj("mybooks");
                                // With no saved file yet, start an empty object so the first save
                                // creates it.
                                if(objMyBooks==null){
                                    objMyBooks=new JSONObject();
                                }
                                JSONArray arrTmp=null;
                                if(objMyBooks.has(strType)) {
                                    arrTmp = objMyBooks.getJSONArray(strType);
                                } else{
                                    arrTmp=new JSONArray();
                                }
                                boolean bFound=false;
                                for (int i = 0; i < arrTmp.length(); i++) {
                                    JSONObject obj = arrTmp.getJSONObject(i);
                                    if(obj.getString("fm").contentEquals(strBookId)) {
                                        bFound = true;
                                        break;
                                    }
                                }
                                if(bFound){
                                    CommonTool.showShortToast(TabFactory.this.con,"该图书已添加！请到首页直接打开");
                                }else{
                                    // The whole catalog object from the tag is stored, so saved
                                    // entries keep the "fm" field that later duplicate checks
                                    // compare.
                                    arrTmp.put(objJump);
                                    objMyBooks.put(strType,arrTmp);
                                    sj.saveJsonObj("mybooks", objMyBooks); //将读到的文本，保存到文件

                                    CommonTool.showShortToast(TabFactory.this.con,"已成功加入该图书！请到首页打开");

                                    // A square overlay half a cover wide, aligned to the clicked
                                    // cover's bottom-right corner through its id.
                                    RelativeLayout.LayoutParams paramsFav = new RelativeLayout.LayoutParams(
                                            picWidth/2, picWidth/2);// 放置的图片的大小
                                    paramsFav.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
                                    paramsFav.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());

                                    ImageButton ibFav = new ImageButton(TabFactory.this.con);
                                    ibFav.setBackgroundColor(Color.TRANSPARENT);
                                    ibFav.setImageResource(R.drawable.fav);
                                    ibFav.setScaleType(ImageView.ScaleType.FIT_END);

                                    ll.addView(ibFav,paramsFav);
                                    //设置主界面刷新
                                    Context contextApp = TabFactory.this.con;
                                    // Sets "refresh" in the preferences named by app_id; commit
                                    // writes synchronously before the handler returns.
                                    SharedPreferences spTmp= contextApp.getSharedPreferences(contextApp.getString(R.string.app_id),
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor=spTmp.edit();
                                    editor.putBoolean("refresh",true);
                                    editor.commit();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    ll.addView(ib,paramsBook);


                    // Books already saved when the tab is built get the same overlay as one added
                    // by a click.
                    if(checkBookExsist(bookid)){
                        RelativeLayout.LayoutParams paramsFav = new RelativeLayout.LayoutParams(
                                picWidth/2, picWidth/2);// 放置的图片的大小
                        paramsFav.addRule(RelativeLayout.ALIGN_BOTTOM, ib.getId());
                        paramsFav.addRule(RelativeLayout.ALIGN_RIGHT, ib.getId());

                        ImageButton ibFav = new ImageButton(this.con);
                        ibFav.setBackgroundColor(Color.TRANSPARENT);
                        ibFav.setImageResource(R.drawable.fav);
                        ibFav.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        ll.addView(ibFav,paramsFav);

                    }

                    RelativeLayout.LayoutParams paramsBookTitle = new RelativeLayout.LayoutParams(
                            picWidth, 60);
                    paramsBookTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    paramsBookTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    paramsBookTitle.leftMargin = curLeft;
                    // The title label is 60 px high and starts 30 px above the cover's bottom
                    // edge, so it overlaps the lower part of the image.
                    paramsBookTitle.topMargin = bookTop+picHeight-30;

                    TextView tvBookTitle=new TextView(this.con);
                    tvBookTitle.setWidth(picWidth);
                    tvBookTitle.setHeight(60);
                    tvBookTitle.setText(objBook.getString("title"));
                    tvBookTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    tvBookTitle.setBackgroundColor(Color.TRANSPARENT);
                    ll.addView(tvBookTitle,paramsBookTitle);
                }
                // The row count is (n-1)/4+1, which rounds n/4 up: 5 books give 2 rows, and
                // 2*(326+20)+20+80 = 792 px. An empty category still reserves one row, since
                // (-1)/4 truncates to 0 in Java.
                curTop+=((arrBooks.length()-1)/4+1)*(picHeight+margin)+margin+80;
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return scroll;
    }

}
