package pellatro.endjl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J01: the launcher opens with its four tabs; 我的 shows its menu. */
public class MainActivityTest extends AppTestBase {
    @Test
    public void j01LauncherShowsFourTabsAndMyMenu() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] names = {"首页", "语文", "英语", "我的"};
        int[] ids = {R.id.tabIndex, R.id.tabYW, R.id.tabYY, R.id.tabMY};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(names[i], ((TextView) main.findViewById(ids[i])).getText().toString());
        }
        assertTrue(main.findViewById(R.id.books).isShown());

        click(main.findViewById(R.id.tabMY));
        ListView menu = (ListView) main.findViewById(R.id.myListView);
        assertTrue(menu.isShown());
        assertTrue(menu.getAdapter().getCount() > 0);
        assertTrue(((RadioButton) main.findViewById(R.id.tabMY)).isChecked());
    }
}
