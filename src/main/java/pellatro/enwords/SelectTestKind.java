/*
 * Lets the user pick one of five test kinds for a unit and shows past results for each kind.
 * onCreate reads the word ids and unit name from the launching intent and the current book id from
 * the app's preferences, then opens a results store for that book and unit. It tags buttons test1
 * to test5 with their kind number. onStart fills the testRes1 to testRes5 buttons from that store,
 * and a click forwards the ids, unit and kind to the matching test activity.
 */
package pellatro.enwords;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import pellatro.endjl.R;

public class SelectTestKind extends AppCompatActivity {
    private SharedPreferences sp;
    private SharedPreferences spTest;
    String bookid;
    int[] ids;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_test_kind);

        Intent intent = getIntent();
        ids = intent.getIntArrayExtra("ids");
        sp = this.getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        bookid = sp.getString("bookid","");
        String unit = intent.getStringExtra("unit");
        setTitle(unit);
        // The store name joins book id and unit, for example "test-b1-Unit 3", so each book and
        // unit keeps its own counts.
        spTest = this.getSharedPreferences(String.format("test-%s-%s",bookid,unit), MODE_PRIVATE);
        for (int i=1;i<=5;i++) {
            Button button = (Button) findViewById(getResources().getIdentifier(
                    "test" + i, "id", getPackageName()));
            if (button != null) {
                // The tag holds the kind number 1 to 5 that btnSelectKindClick reads back as the
                // test type.
                button.setTag(i);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnSelectKindClick(v);
                    }
                });
            }
        }
    }

    @Override
    protected void onStart() {
        // Results are refilled on every start, so figures change after returning from a test.
        super.onStart();
        for (int i=1;i<=5;i++) {
            Button button = (Button) findViewById(getResources().getIdentifier(
                    "testRes" + i, "id", getPackageName()));
            if (button != null) {
                button.setText("尚未\n测试");
                int testcount = spTest.getInt("testcount"+i, 0);
                // A zero count keeps the "not yet tested" label and avoids dividing by zero; 7
                // correct of 8 shows "8个" and "87.50%".
                if (testcount != 0) {
                    int correctcount =spTest.getInt("correctcount"+i, 0);
                    button.setText(String.format("%d个\n%.2f%%",testcount,(float)correctcount/testcount*100));
                }
            }
        }
    }

    public void btnSelectKindClick(View v) {
        Intent intent = new Intent();
        int testType = (int)v.getTag();
        intent.putExtra("ids", ids);
        // The title is the unit name set in onCreate.
        intent.putExtra("unit", getTitle());
        intent.putExtra("type", testType);
        // Kind 5 opens WordSpell; kinds 1 to 4 open ChooseTest.
        if (testType == 5)
            intent.setClass(this, WordSpell.class);
        else
            intent.setClass(this, ChooseTest.class);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_test_kind, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
//noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
