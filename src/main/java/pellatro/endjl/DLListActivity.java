package pellatro.endjl;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import pellatro.endjl.tools.Const;

public class DLListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dllist);
        //已下载的课本文件
        ArrayList<String> names = new ArrayList<>();
        File[] files = new File(Const.DBDir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    names.add(f.getName());
                }
            }
        }
        ListView listView = (ListView) findViewById(R.id.dlList);
        listView.setEmptyView(findViewById(R.id.dlEmpty));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
