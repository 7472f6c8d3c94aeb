/*
 * Holds a title, an author, an integer type and an integer position, set once by the constructor
 * and never changed afterwards, since only getters follow.
 */
package pellatro.endjl.HtmlViewer;

import java.io.Serializable;

// 联系人实体类，实现序列化接口
public class Contact implements Serializable {
    private int mPos;
    private String mTitle;
    private String mAuthor;
    private int mType;

    /**
     * Position is the last argument, after type.
     */
    public Contact(String title, String auther, int type,int pos) {
        mTitle = title;
        mAuthor = auther;
        mType = type;
        mPos = pos;
    }

    public String getTitle() {
        return mTitle;
    }


    public String getAuthor() {
        return mAuthor;
    }


    public int getmType() {
        return mType;
    }

    public int getPos() {
        return mPos;
    }
}
