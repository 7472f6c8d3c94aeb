package pellatro.endjl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import pellatro.endjl.Fragement.IndexFragment;
import pellatro.endjl.Fragement.MYFragment;
import pellatro.endjl.Fragement.YWFragment;

public class MainActivity extends AppCompatActivity {
    private static final int[] TABS = {R.id.tabIndex, R.id.tabYW, R.id.tabYY, R.id.tabMY};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RadioGroup tabs = (RadioGroup) findViewById(R.id.mainTabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < TABS.length; i++) {
                    if (TABS[i] == checkedId) {
                        showTab(i);
                    }
                }
            }
        });
        tabs.check(R.id.tabIndex);
    }

    private Fragment newTab(int index) {
        switch (index) {
            case 1:
                return YWFragment.newInstance("yw");
            case 2:
                return YWFragment.newInstance("yy");
            case 3:
                return MYFragment.newInstance();
            default:
                return IndexFragment.newInstance();
        }
    }

    //每个页面只创建一次，切换时显示/隐藏
    private void showTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TABS.length; i++) {
            Fragment f = fm.findFragmentByTag("tab" + i);
            if (i != index) {
                if (f != null) {
                    ft.hide(f);
                }
            } else if (f == null) {
                ft.add(R.id.fragmentContainer, newTab(i), "tab" + i);
            } else {
                ft.show(f);
            }
        }
        ft.commitNow();
        //语文、英语页添加课本后刷新首页
        SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        if (index == 0 && sp.getBoolean("refresh", false)) {
            sp.edit().remove("refresh").commit();
            ((IndexFragment) fm.findFragmentByTag("tab0")).RefreshLocalBooks();
        }
    }
}
