package pellatro.enwords;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ReadStringFromFile {
    private Context context;

    public ReadStringFromFile(Context context) {
        this.context = context;
    }

    // 读取 assets 中的 <name>.plist
    public Document getSetting(String name) {
        try {
            InputStream is = context.getAssets().open(name + ".plist");
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            is.close();
            return document;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
