/*
 * Shows the "me" screen: the login state, a fixed menu list and the app version. Login state comes
 * from the shared preferences file named by app_id; a non-empty "openid" counts as logged in, in
 * which case the avatar is read from the internal file head.jpg. The menu is parsed from an inline
 * JSON array held in arrMenu. The adapter draws rows from arrMenu and the click listener reads the
 * same array, so a list position always indexes the same entry in both. A click dispatches on the
 * entry's icon key: it opens an activity, the app store or the share sheet, or hands a web page
 * address to LoginActivity as the "url" extra.
 */
package pellatro.endjl.Fragement;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.DLListActivity;
import pellatro.endjl.Help;
import pellatro.endjl.Login.LoginActivity;
import pellatro.endjl.Login.Logined;
import pellatro.endjl.Login.TGActivity;
import pellatro.endjl.R;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.ShareUtils;

public class MYFragment extends Fragment {
    /**
     * Both views are looked up in onCreateView and then read in onResume, which the fragment
     * lifecycle runs afterwards.
     */
    TextView txtName;
    ImageButton btnLogin;

    private MyAdapter adapterAll;
    /**
     * Each entry's icon string serves two jobs: it names the row's drawable and it is the switch
     * key in the click handler.
     */
    JSONArray arrMenu = null;

    public static MYFragment newInstance() {
        MYFragment fragment = new MYFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are read on every resume, so a login or logout done in another activity
        // shows up when the user returns here.
        SharedPreferences mPref=getActivity().getSharedPreferences(getString(R.string.app_id),Context.MODE_PRIVATE);
        String oid=mPref.getString("openid","");
        // A missing key also yields "" through the default value, so absent and blank openids both
        // count as logged out.
        if(!oid.isEmpty()){
            Bitmap bm = null;
            try {
                // If head.jpg is missing the IOException skips setting the image, but the greeting
                // line after the catch still runs.
                FileInputStream in = getActivity().openFileInput("head.jpg");
                bm = BitmapFactory.decodeStream(in);
                in.close();
                btnLogin.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The stored name fills the greeting, and an empty string is used when no name is
            // saved.
            txtName.setText(String.format("你好，%s",mPref.getString("name","")));
        }else{
            // The default icon and the login prompt are restored, which also resets the screen
            // after a logout.
            btnLogin.setImageResource(R.drawable.person);
            txtName.setText("点击登录");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Entries appear in the list in array order; the id field is not read by any code in
            // this class.
            arrMenu = new JSONArray("[" +
                    "{\"text\":\"推广返现\",\"icon\":\"tgfx\",\"id\":9}," +
                    "{\"text\":\"赠送亲友\",\"icon\":\"give\",\"id\":7}," +
                    "{\"text\":\"鼓励进步\",\"icon\":\"good\",\"id\":3}," +
                    "{\"text\":\"分享助人\",\"icon\":\"share\",\"id\":4}," +
                    "{\"text\":\"最新消息\",\"icon\":\"message\",\"id\":5}," +
                    "{\"text\":\"使用秘籍\",\"icon\":\"directions\",\"id\":6}," +
                    "{\"text\":\"常见问题\",\"icon\":\"question\",\"id\":8}," +
                    "{\"text\":\"联系我们\",\"icon\":\"feedback\",\"id\":2}" +
                    "]");
        } catch (JSONException e) {
            // When parsing fails, arrMenu keeps its earlier value, which is null on the first
            // creation.
            e.printStackTrace();
        }

        View view= inflater.inflate(R.layout.my_fragment, container, false);
        ListView listView = (ListView) view.findViewById(R.id.myListView);
        // The adapter reads arrMenu through the outer instance, so it must be built after the
        // array is parsed.
        adapterAll = new MyAdapter(getActivity());
        listView.setAdapter(adapterAll);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position comes from the same array that the adapter counts, so the
                    // lookup stays within range for any row shown.
                    JSONObject menuObj = arrMenu.getJSONObject(position);
                    String icon = menuObj.getString("icon");
                    SharedPreferences mPref = getActivity().getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE);
                    // openid is re-read on each click; the message and question pages receive it
                    // even when it is empty, giving a query ending in "openid=".
                    String oid = mPref.getString("openid", "");
                    switch (icon) {
                        case "tgfx":
                            // Only the tgfx and give entries require a login; the other branches
                            // run without checking openid.
                            if(oid.isEmpty()){
                                CommonTool.showLongToast(getContext(),"请先登录");
                            }else {
                                Intent tgaction = new Intent();
                                tgaction.setClass(getActivity(), TGActivity.class);
                                startActivity(tgaction);
                            }
                            break;
                        case "share":
                            showShare();
                            break;
                        case "good":
                            // The market: URI points at this app's own package, so the store opens
                            // on its listing.
                            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                            Intent myAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                            myAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(myAppIntent);
                            } catch (ActivityNotFoundException e) {
                                // ActivityNotFoundException means no installed app handles the
                                // market: scheme, and a toast reports it instead of crashing.
                                CommonTool.showLongToast(getContext(),"未找到应用市场");
                            }
                            break;
                        case "feedback":
                            Intent feedbackAction = new Intent();
                            feedbackAction.setClass(getActivity(), LoginActivity.class);
                            // Web pages open by passing an absolute address built from baseurl as
                            // the "url" extra.
                            feedbackAction.putExtra("url",String.format("%s/contactus.html", getString(R.string.baseurl)));
                            startActivity(feedbackAction);
                            break;
                        case "message":
                            Intent messageAction = new Intent();
                            messageAction.setClass(getActivity(), LoginActivity.class);
                            // The values are inserted as they are, without URL encoding; for
                            // example, openid "abc" ends the address with "&openid=abc".
                            messageAction.putExtra("url",String.format("%s/msg/listmsg.aspx?appid=%s&openid=%s", getString(R.string.baseurl), getString(R.string.app_id), oid));
                            startActivity(messageAction);
                            break;
                        case "directions":
                            Intent hlpaction = new Intent();
                            hlpaction.setClass(getActivity(), Help.class);
                            startActivity(hlpaction);
                            break;
                        case "question":
                            Intent qusactiob = new Intent();
                            qusactiob.setClass(getActivity(), LoginActivity.class);
                            qusactiob.putExtra("url",String.format("%s/questions.aspx?appid=%s&openid=%s", getString(R.string.baseurl), getString(R.string.app_id), oid));
                            startActivity(qusactiob);
                            break;
                        case "give":
                            if(oid.isEmpty()){
                                CommonTool.showLongToast(getContext(),"请先登录");
                            }else {
                                Intent gvction = new Intent();
                                gvction.setClass(getActivity(), LoginActivity.class);
                                gvction.putExtra("url", String.format("%s/user/give.aspx?appid=%s&openid=%s", getString(R.string.baseurl), getString(R.string.app_id), oid));
                                startActivity(gvction);
                            }
                            break;
                        case "download":
                            Intent dlaction = new Intent();
                            dlaction.setClass(getActivity(),DLListActivity.class);
                            startActivity(dlaction);
                            break;
                        // Icons without a case are ignored.
                        default:break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

        txtName=(TextView)view.findViewById(R.id.txtName);
        btnLogin=(ImageButton) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state is checked at click time: logged-in users go to Logined, and
                // everyone else goes through CommonTool.goToLogin.
                SharedPreferences mPref=getActivity().getSharedPreferences(getString(R.string.app_id),Context.MODE_PRIVATE);
                String oid=mPref.getString("openid","");
                Intent action=new Intent();
                if(!oid.isEmpty()){
                    action.setClass(getActivity(),Logined.class);
                    startActivity(action);
                }
                else {
                    CommonTool.goToLogin(getActivity());
                }
            }
        });

        TextView lblVer= (TextView) view.findViewById(R.id.lblVer);
        // The text is "v" followed by whatever CommonTool.packageName returns.
        lblVer.setText(String.format("当前版本：v%s", CommonTool.packageName(getContext())));


        return view;
    }

    private void showShare() {
        ShareUtils.showShare(getContext(),getString(R.string.app_id));
    }

    /**
     * Rows are built from the outer arrMenu, so changing that array changes the list when it is
     * next redrawn.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectItem = -1;

        public MyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return MYFragment.this.arrMenu.length();
        }

        /**
         * Returns null if the entry at this position is not a JSON object.
         */
        public Object getItem(int position) {
            JSONObject obj = null;
            try {
                obj = MYFragment.this.arrMenu.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public long getItemId(int position) {
            // The row id is just the position, which matches the index the click listener uses.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String menuIcon = null;
            String menuName = null;
            // Recycled rows are reused and only their icon and text are rebound.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.myitem, null);
            }
            JSONObject menuObj = (JSONObject) this.getItem(position);
            try {
                menuIcon = menuObj.getString("icon");
                menuName = menuObj.getString("text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.menuicon);
            // getIdentifier resolves the icon name to a drawable id in this package and returns 0
            // when no drawable has that name.
            int resId = getActivity().getResources().getIdentifier(menuIcon, "drawable", getActivity().getPackageName());
            img.setImageResource(resId);
            TextView tv = (TextView) convertView.findViewById(R.id.lblMenuName);
            tv.setText(menuName);
            return convertView;
        }

        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

    }
}
