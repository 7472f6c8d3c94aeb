/*
 * Shows the current book's units in a list built from an XML plist setting, and opens WordStudy
 * with the chosen unit's word ids. Two buttons open WordStudy with ids taken from two stored JSON
 * objects instead. onCreate wires the views, reads bookid and builds the list. onResume reloads
 * both JSON objects and shows each button only when its object has entries, so a click always uses
 * the objects read at the latest resume. Every path passes an int array "ids" and a "unitname"
 * string.
 */
package pellatro.enwords;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pellatro.endjl.R;
import pellatro.endjl.tools.SaveJSON;

public class UnitList extends AppCompatActivity {
    Button btnCTK;
    Button btnQHK;
    ListView unitList;
    /**
     * Child nodes of the unit-list node, kept so the item click listener can map a list position
     * back to its XML node.
     */
    NodeList nodeUnits;
    SaveJSON saveJSON;
    private SharedPreferences sp;
    String bookid;
    /**
     * Set in onResume and read in btnButtonClick; a button can only be clicked while its object is
     * non-empty, because it is hidden otherwise.
     */
    JSONObject objCTK;
    JSONObject objQHK;

    @Override
    protected void onResume() {
        super.onResume();
        // Storage keys carry the book id, so each book has its own objects: bookid "1" reads
        // "qhk1" and "ctk1". Reloading on every resume refreshes the counts after returning from
        // WordStudy.
        objQHK = saveJSON.readLocalJsonObj("qhk"+bookid);
        if (objQHK != null && objQHK.length() > 0) {
            btnQHK.setText("强化库(" + objQHK.length() + ")");
            btnQHK.setVisibility(View.VISIBLE);
        } else btnQHK.setVisibility(View.INVISIBLE);
        objCTK = saveJSON.readLocalJsonObj("ctk"+bookid);
        if (objCTK != null && objCTK.length() > 0) {
            btnCTK.setText("错题库(" + objCTK.length() + ")");
            btnCTK.setVisibility(View.VISIBLE);
        } else btnCTK.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_list);

        btnCTK = (Button) findViewById(R.id.btnCTK);
        btnCTK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btnButtonClick(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        btnQHK = (Button) findViewById(R.id.btnQHK);
        btnQHK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btnButtonClick(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Created here because onResume, which always follows onCreate, reads through it.
        saveJSON = new SaveJSON(this);

        sp = this.getSharedPreferences(getString(R.string.app_id),
                Context.MODE_PRIVATE);
        // Falls back to book "1" when no book has been chosen yet.
        bookid = sp.getString("bookid", "1");
        ReadStringFromFile rf = new ReadStringFromFile(this);
        Document document = rf.getSetting("book");
        document.getDocumentElement();
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        NodeList nl = null;
        try {
            nl = (NodeList) xPath.evaluate("/plist/array/array",
                    document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        // Only the first matching array is used as the unit list.
        Node unitlist = nl.item(0);
        // Child 0 of the unit list holds the book title, which is why units start at index 1.
        setTitle(unitlist.getFirstChild().getTextContent()+" 单元列表");
        nodeUnits = unitlist.getChildNodes();
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        // Skips child 0, the title. Each unit node has its name at child 0 and its title at child
        // 1. Only the name is bound to the row.
        for (int i=1;i<nodeUnits.getLength();i++) {
            Node node = nodeUnits.item(i);
            Map<String, String> item = new HashMap<String, String>();
            item.put("unitname", node.getChildNodes().item(0).getTextContent());
            item.put("unittitle", node.getChildNodes().item(1).getTextContent());
            items.add(item);
        }
        unitList = (ListView)findViewById(R.id.unitList);
        SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.unitlist,
                new String[]{"unitname"},
                new int[]{R.id.unitName});
        unitList.setAdapter(adapter);
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // List position i maps to child i+1 because the title node was skipped when
                // building the rows; tapping row 0 reads child 1.
                Node node = nodeUnits.item(i+1);
                bundle.putString("unit",node.getChildNodes().item(0).getTextContent());
                bundle.putString("unitname",node.getChildNodes().item(1).getTextContent());
                // Child 3 of a unit holds its modules. Each module's text must be a decimal
                // integer, or parseInt throws NumberFormatException.
                NodeList nModule = node.getChildNodes().item(3).getChildNodes();
                int[] ids = new int[nModule.getLength()];
                for (int j=0;j<nModule.getLength();j++) {
                    ids[j] = Integer.parseInt(nModule.item(j).getTextContent());
                }
                intent.putExtra("ids", ids);
                intent.putExtras(bundle);
                intent.setClass(UnitList.this, WordStudy.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Turns a JSON object of id-to-number pairs into an id array ordered by the numbers. A
     * non-numeric value makes getLong throw, and the click listeners catch that exception and
     * print it.
     */
    void btnButtonClick(View v) throws JSONException {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Empty because these ids do not come from a single unit.
        bundle.putString("unit","");
        int[] ids;
        if (v == btnCTK) {
            ids = new int[objCTK.length()];
            List<long[]> list = new ArrayList<long[]>();
            Iterator<?> keys = objCTK.keys();
            while( keys.hasNext() ){
                //循环JSONObject中的key值,用long暂时保存
                long[] l = new long[2];
                String key = (String)keys.next();
                l[0] = Long.parseLong(key);
                l[1] =  objCTK.getLong(key);
                list.add(l);
            }
            // Ascending by stored value. For example, {"12":300,"7":100} yields ids [7,12].
            // Comparing explicitly instead of subtracting keeps large long values from overflowing
            // the int result.
            Collections.sort(list, new Comparator<long[]>() {
                @Override
                public int compare(long[] o1, long[] o2) {
                    long l1 = o1[1];
                    long l2 = o2[1];
                    if (l1 > l2)
                        return 1;
                    else if (l1 == l2)
                        return 0;
                    else
                        return -1;
                }
            });
            for (int i=0; i<list.size(); i++) {
                // The key was parsed as a long and is narrowed to int here, so keys outside the
                // int range wrap.
                ids[i] = (int)list.get(i)[0];
            }
            bundle.putString("unitname","错题库");
            bundle.putIntArray("ids", ids);
        } else {
            ids = new int[objQHK.length()];
            List<long[]> list = new ArrayList<long[]>();
            Iterator<?> keys = objQHK.keys();
            while( keys.hasNext() ){
                long[] l = new long[2];
                String key = (String)keys.next();
                l[0] = Long.parseLong(key);
                l[1] =  objQHK.getLong(key);
                list.add(l);
            }
            // Same extraction as above, but sorted descending, so the largest value comes first.
            // For example, {"5":10,"9":40} yields ids [9,5].
            Collections.sort(list, new Comparator<long[]>() {
                @Override
                public int compare(long[] o1, long[] o2) {
                    long l1 = o1[1];
                    long l2 = o2[1];
                    if (l1 > l2)
                        return -1;
                    else if (l1 == l2)
                        return 0;
                    else
                        return 1;
                }
            });
            for (int i=0; i<list.size(); i++) {
                ids[i] = (int) list.get(i)[0];
            }
            bundle.putIntArray("ids", ids);
            bundle.putString("unitname","强化库");
        }

        // Both branches leave "ids" and "unitname" in the bundle, which matches the extras sent by
        // the unit item click.
        intent.putExtras(bundle);
        intent.setClass(this, WordStudy.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_unit_list, menu);
        // Returning true makes the inflated menu visible.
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
            // The settings item is consumed here but has no action attached.
            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
