/*
 * Downloads a JSON list of groups for the type strType and shows each group as a tab in a TabHost.
 * A worker thread stores the parsed response in arrAllBooks and posts an empty message to handle,
 * which rebuilds the tabs on the handler's thread. TabFactory builds each tab's content from the
 * group's item array. Pull-to-refresh repeats the same fetch.
 */
package pellatro.endjl.Fragement;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.Fragement.Other.TabFactory;
import pellatro.endjl.R;
import pellatro.endjl.tools.HttpUtil;

public class YWFragment extends Fragment {
    /**
     * Set only through newInstance; it is sent as the t query parameter and passed on to every
     * TabFactory.
     */
    public String strType;
    /**
     * Written on the worker thread and read later in handleMessage.
     */
    private JSONArray arrAllBooks;
    private TabHost tabHost;

    public static YWFragment newInstance(String tp) {
        YWFragment fragment = new YWFragment();
        fragment.strType=tp;
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The disk cache is capped at 50 MB and 100 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .diskCacheFileCount(100)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.yw_fragment, container, false);

        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // TabHost requires setup() before tabs can be added when it is found by view id.
        tabHost.setup();

        FetchNetData();

        final SwipeRefreshLayout mSwipeRefreshLayout=(SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FetchNetData();
                // The spinner stops right away because FetchNetData only starts a thread and
                // returns before any data arrives.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        return view;
    }

    private void FetchNetData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, strType "2" requests baseurl followed by "/user/gc.aspx?t=2".
                    String surl=String.format("%s/user/gc.aspx?t=%s", getActivity().getString(R.string.baseurl),strType);
                    String resultStr = HttpUtil.httpGetData(surl, null, "UTF-8");
                    // A network or parse exception is logged, no message is sent, and the existing
                    // tabs stay as they are.
                    arrAllBooks=new JSONArray(resultStr);
                    Message m=new Message();
                    handle.sendMessage(m);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * tab changes run on that thread.
     */
    Handler handle=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                refreshBookList(arrAllBooks);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    public void refreshBookList(JSONArray arrgroup) throws JSONException {
        // This skips the rebuild when the response arrives after the fragment has been detached.
        if(getActivity()==null)return;
        // Clearing first keeps a refresh from appending duplicate tabs.
        tabHost.clearAllTabs();
        for(int i=0;i<arrgroup.length();i++){
            // Each group needs a title and a category.item array; a missing key throws and ends
            // the loop, keeping any tabs already added.
            JSONObject model = arrgroup.getJSONObject(i);
            String texname = model.getString("title");
            JSONObject category=model.getJSONObject("category");
            JSONArray booklist=category.getJSONArray("item");
            TabHost.TabSpec spec = tabHost
                    .newTabSpec("tab" + i);
            spec.setIndicator(texname);

            spec.setContent(new TabFactory(getActivity(), booklist,strType));
            tabHost.addTab(spec);
        }
    }
}
