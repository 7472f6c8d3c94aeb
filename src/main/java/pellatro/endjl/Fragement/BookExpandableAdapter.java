/*
 * Adapts a JSON array of groups to an expandable list: each group is a JSONObject with a "name"
 * string and a "list" array, and each child is one element of that "list" with "bookimg", "name",
 * "status" and "res" strings. Count and lookup methods read straight from the array given at
 * construction. The two view methods inflate a row layout once, keep its widgets in a holder
 * stored as the view tag, and refill them on reuse. JSON lookup failures are printed and become 0,
 * null, or a row left as filled so far.
 */
package pellatro.endjl.Fragement;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;

public class BookExpandableAdapter implements ExpandableListAdapter {

    private Context context=null;
    /**
     * Group data as passed in; only getGroupCount checks it for null.
     */
    private JSONArray arrGroupBK=null;
    public BookExpandableAdapter(Context context,JSONArray arrGroup){
        this.context=context;
        this.arrGroupBK=arrGroup;
    }
    /**
     * Observers are not stored, so this adapter sends no change notifications to the list.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getGroupCount() {
        // A null array counts as zero groups.
        return arrGroupBK!=null?arrGroupBK.length():0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            // A group with no "list" array throws inside the try and reports 0 children.
            return arrGroupBK.getJSONObject(groupPosition).getJSONArray("list").length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        try {
            return arrGroupBK.get(groupPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        try {
            return arrGroupBK.getJSONObject(groupPosition).getJSONArray("list").get(childPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id ignores the group, so the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BookExpandableAdapter.GroupViewHolder holder;
        // A fresh row is inflated and its widgets looked up once; recycled rows reuse the holder
        // from their tag.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_expandablelistview,null);
            holder=new BookExpandableAdapter.GroupViewHolder();
            holder.img=(ImageView)convertView.findViewById(R.id.img_group);
            holder.tv_name=(TextView)convertView.findViewById(R.id.tv_group_name);
            holder.tv_num=(TextView)convertView.findViewById(R.id.tv_group_num);
            convertView.setTag(holder);
        }else{
            holder=(BookExpandableAdapter.GroupViewHolder)convertView.getTag();
        }
        try {
            JSONObject model=arrGroupBK.getJSONObject(groupPosition);
            holder.tv_name.setText(model.getString("name"));
            // The count shown is the length of the group's "list", e.g. a group with 3 books shows
            // "3".
            holder.tv_num.setText(String.format("%d",model.getJSONArray("list").length()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_child_expandablelistview, null);
            holder = new ChildViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.img_child_head);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_child_name);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_child_status);
            holder.tv_res = (TextView) convertView.findViewById(R.id.tv_child_res);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        try {
            // If any key is missing, the remaining setText calls are skipped, so a recycled row
            // keeps the text it showed for its previous child.
            JSONObject jsonObject=arrGroupBK.getJSONObject(groupPosition).getJSONArray("list").getJSONObject(childPosition);
            // Options are built on every bind, with disk caching and a Handler tied to the thread
            // calling getChildView.
            DisplayImageOptions mOptions= new DisplayImageOptions.Builder().cacheOnDisk(true).handler(new Handler()).build();
            // Universal Image Loader needs ImageLoader.getInstance() initialized with a
            // configuration before displayImage is used.
            ImageLoader.getInstance().displayImage(jsonObject.getString("bookimg"),holder.img,mOptions);
            holder.tv_name.setText(jsonObject.getString("name"));
            holder.tv_status.setText(jsonObject.getString("status"));
            holder.tv_res.setText(jsonObject.getString("res"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list check isChildSelectable and similar per item rather than
        // assume all are enabled.
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Always false, even when getGroupCount is 0.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Every child gets the same combined id, 0.
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // Every group gets the same combined id, 0.
        return 0;
    }
    /**
     * Holds a group row's widgets so findViewById runs only when the row is first inflated.
     */
    class GroupViewHolder {
        ImageView img;
        TextView tv_name;
        TextView tv_num;
    }
    /**
     * Holds a child row's widgets for reuse in the same way.
     */
    class ChildViewHolder {
        ImageView img;
        TextView tv_name;
        TextView tv_status;
        TextView tv_res;
    }
}
