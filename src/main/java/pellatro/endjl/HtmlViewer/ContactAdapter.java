/*
 * Turns a flat JSON array of items, each with "type", "title", "author" and "id", into a
 * RecyclerView list where a header row for each type comes just before that type's first item.
 * handleContact, run from the constructor, builds the row list, the types in first-seen order and
 * a map from each type to its items. Headers do not reorder rows: for types A, B, A the rows are
 * header A, item, header B, item, item. Items whose id is in the stored "finish" object are
 * tinted, and tapping an item's title opens HtmlDDViewActivity with that item's whole type group.
 */
package pellatro.endjl.HtmlViewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;
import pellatro.endjl.tools.SaveJSON;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Rows in display order; each Contact holds a view-type ordinal and the index of its source
     * item in mContactNames.
     */
    private List<Contact> resultList;
    /**
     * Types that already have a header row, in order of first appearance.
     */
    private List<String> characterList;
    private List<String> mContactList;
    private JSONArray mContactNames;

    public ContactAdapter(Context context, JSONArray contactNames) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mContactNames = contactNames;
        SaveJSON sjFinish = new SaveJSON(mContext);

        // The read-marks object is loaded from the file named "finish" plus the bookid stored in
        // preferences.
        String bookid=mContext.getSharedPreferences(mContext.getString(R.string.app_id), Context.MODE_PRIVATE).getString("bookid","");
        objHB=sjFinish.readLocalJsonObj("finish"+bookid);
        // An empty object replaces a missing file, so lookups during binding never meet null.
        if(objHB==null)
            objHB=new JSONObject();
        handleContact();
    }
    /**
     * Maps each type to a JSON array of its full items; a click sends the tapped item's group from
     * here.
     */
    JSONObject objList;
    /**
     * Keys are item ids; a present key tints that row.
     */
    JSONObject objHB;
    // 处理列表,按照类型分组
    private void handleContact() {
        // A JSONException skips the rest of that item, but when the item has no "type" it is
        // skipped before any row is added.
        resultList = new ArrayList<>();
        characterList = new ArrayList<>();
        objList=new JSONObject();
        for (int i = 0; i < mContactNames.length(); i++) {
            try {
                JSONObject objItem=mContactNames.getJSONObject(i);
                String character = objItem.getString("type");
                JSONArray arr;
                if(!objList.has(character)){
                    arr=new JSONArray();
                    objList.put(character,arr);
                }else{
                    arr=objList.getJSONArray(character);
                }
                arr.put(objItem);
                if (characterList.contains(character)) {
                    // The index i lets onBindViewHolder fetch the full item object, including its
                    // "id", for this row.
                    resultList.add(new Contact(objItem.getString("title"), objItem.getString("author"), ITEM_TYPE.ITEM_TYPE_CONTACT.ordinal() ,i));
                } else {
                    characterList.add(character);
                    // A header row carries the type string as its title, so getScrollPosition can
                    // find it by that text.
                    resultList.add(new Contact(character, "", ITEM_TYPE.ITEM_TYPE_CHARACTER.ordinal(),i));
                    resultList.add(new Contact(objItem.getString("title"), objItem.getString("author"),ITEM_TYPE.ITEM_TYPE_CONTACT.ordinal(),i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are the ITEM_TYPE ordinals returned by getItemViewType.
        if (viewType == ITEM_TYPE.ITEM_TYPE_CHARACTER.ordinal())
            return new CharacterHolder(mLayoutInflater.inflate(R.layout.item_character, parent, false));
        return new ContactHolder(mLayoutInflater.inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CharacterHolder) {
            CharacterHolder characterHolder = (CharacterHolder) holder;
            characterHolder.mTextView.setText(resultList.get(position).getTitle());
        } else if (holder instanceof ContactHolder) {
            ContactHolder contactHolder = (ContactHolder) holder;
            contactHolder.titleView.setText(resultList.get(position).getTitle());
            contactHolder.autherView.setText(resultList.get(position).getAuthor());
            try {
                // Only item rows reach here; the tag set below gives the click handler the full
                // object.
                int iPos=resultList.get(position).getPos();
                JSONObject objJump=mContactNames.getJSONObject(iPos);
                contactHolder.titleView.setTag(objJump);
                String objId=objJump.getString("id");
                // Rows are reused, so both branches set a color to clear the tint left by the
                // row's previous binding.
                if(objHB.has(objId))
                    holder.itemView.setBackgroundColor(Color.rgb(209, 232, 255));
                else{
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the title text responds to taps, not the whole row.
            contactHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        JSONObject objJump = (JSONObject) v.getTag();
                        intent.putExtra("id",objJump.getString("id"));
                        intent.putExtra("title",objJump.getString("type"));
                        // "arrstr" carries the entire group of the tapped item's type as a JSON
                        // string, and "title" carries the type name.
                        intent.putExtra("arrstr",objList.getJSONArray(objJump.getString("type")).toString());
                        intent.setClass(mContext,HtmlDDViewActivity.class);
                        mContext.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return resultList.get(position).getmType();
    }

    @Override
    public int getItemCount() {
        return resultList == null ? 0 : resultList.size();
    }

    // 分组标题在列表中的位置
    public int getScrollPosition(String character) {
        // Returns the index of the first row whose title equals character, which is meant to be
        // that type's header, or -1 when the type has no header.
        if (characterList.contains(character)) {
            for (int i = 0; i < resultList.size(); i++) {
                if (resultList.get(i).getTitle().equals(character))
                    return i;
            }
        }
        return -1;
    }

    // 分组标题
    public class CharacterHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        CharacterHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.character);
        }
    }

    // 条目
    public class ContactHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView autherView;

        ContactHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tsbiaoti);
            autherView = itemView.findViewById(R.id.tszuozhe);
        }
    }

    // 列表项类型：分组标题、条目
    public enum ITEM_TYPE {
        /**
         * The declaration order fixes the ordinals used as view types, so reordering these
         * constants swaps which layout each row gets.
         */
        ITEM_TYPE_CHARACTER,
        ITEM_TYPE_CONTACT
    }

}
