package pellatro.endjl.HtmlViewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioGroup;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DBOpt;
import pellatro.endjl.tools.DatabaseHelper;
import pellatro.endjl.tools.SaveJSON;

public class HtmlIndexActivity extends AppCompatActivity {
    private RecyclerView contactList;
    private DatabaseHelper dbHelper;
    private String[] contactNames;
    private ContactAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LetterView letterView;
    private SQLiteDatabase db;
    private SharedPreferences sp;
    private JSONArray arrTypes;
    private JSONArray arrItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_index);
        sp = getSharedPreferences(getString(R.string.app_id),
                Context.MODE_PRIVATE);
        // The database file must be opened before the queries below run. Its name comes from
        // preferences.
        DBOpt.InitDB(this, Const.DBDir + sp.getString("dbname", ""));

        contactList = (RecyclerView) findViewById(R.id.forder_list);
        layoutManager = new LinearLayoutManager(this);
        contactList.setLayoutManager(layoutManager);
        contactList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        arrItems=DBOpt.GetAllTangShiByType(); //加载type初始列表

        final SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segcontrol);
        segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if(checkedId==R.id.SelType){
                    // Switching segments reloads items from the database and rebuilds the adapter
                    // and index.
                    arrItems=DBOpt.GetAllTangShiByType();
                    initData();
                }else if(checkedId==R.id.SelAuthor){
                    arrItems=DBOpt.GetAllTangShiByAuthor();
                    initData();
                }
            }
        });




        letterView = (LetterView) findViewById(R.id.index_view);
        letterView.setCharacterListener(new LetterView.CharacterClickListener() {
            @Override
            public void clickCharacter(String character) {
                int position = adapter.getScrollPosition(character);
                layoutManager.scrollToPositionWithOffset(position, 0);
            }

            @Override
            public void clickArrow() {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every start so that finish highlights and the 强化库 group reflect changes made
        // in the viewer.
        initData();
    }

    /**
     * Builds the adapter input. Items listed in "qhk" plus bookid are copied as a leading 强化库
     * group, followed by the database items.
     */
    void initData(){

        SaveJSON sj = new SaveJSON(this);
        JSONObject objQHK=sj.readLocalJsonObj("qhk"+sp.getString("bookid", ""));
        if(objQHK==null)objQHK=new JSONObject();
        List<JSONObject> objListAll=new ArrayList<>();
        try{
            arrTypes=new JSONArray();
            // 强化库 is always first in the index, even when it has no items.
            arrTypes.put("强化库");//插入强化库类型
            Map<String,String> typeSet=new HashMap<String, String>();
            Map<String,JSONObject> setCollect=new HashMap<String, JSONObject>();
            for(int i=0;i<arrItems.length();i++){

                JSONObject objTmp=arrItems.getJSONObject(i);
                objListAll.add(objTmp);

                String strType=objTmp.getString("type");
                // typeSet only tracks which types were seen; arrTypes keeps their first-seen order
                // for the index.
                if(!typeSet.containsKey(strType)) {
                    arrTypes.put(strType);
                    typeSet.put(strType,"1");
                }
                String strId=objTmp.getString("id");
                setCollect.put(strId,objTmp);
            }

            //下面来试着生成强化库
            Iterator<String> it=objQHK.keys();
            while(it.hasNext()) {
                String key=it.next();
                // Keys with no matching item in the current list are ignored.
                if (!setCollect.containsKey(key)) continue;
                // The item is copied through a string so that changing its type leaves the
                // original in its own group.
                JSONObject objDest = new JSONObject(setCollect.get(key).toString());
                objDest.put("type", "强化库");
                // Each copy goes to index 0, so the group comes out in reverse key order. It stays
                // contiguous at the front, which ContactAdapter needs for grouping.
                objListAll.add(0,objDest); //插入到最前面
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a JSON error, whatever was collected up to that point is still shown.
        JSONArray arrDest=new JSONArray(objListAll);
        adapter = new ContactAdapter(this, arrDest);
        contactList.setAdapter(adapter);
        letterView.initView(arrTypes);


    }
}
