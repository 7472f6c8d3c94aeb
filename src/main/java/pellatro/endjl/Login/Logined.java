/*
 * Shows the signed-in user's menu: each image button opens another screen, and a sign-out button
 * clears the stored account. The user's openid is read once from the private preferences file
 * named by the app id resource. Most buttons build a web address from the base URL resource, that
 * openid and the app id, then start LoginActivity with the address in the "url" extra. One button
 * opens TGActivity with no extras. Sign-out asks for confirmation, deletes the saved account keys
 * and closes this screen.
 */
package pellatro.endjl.Login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import pellatro.endjl.R;

public class Logined extends AppCompatActivity {
    /**
     * Set only in onCreate; it holds an empty string when no openid was ever saved. The click
     * handlers read this field, not the preferences, so they do not see any later change to the
     * stored value.
     */
    String openid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logined);
        // This is the same preferences file the sign-out handler edits, so both must keep using
        // the app id resource as its name.
        SharedPreferences sp= getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        openid = sp.getString("openid", "");
        ImageButton btnRecord = (ImageButton)findViewById(R.id.btnViewBuyRecord);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Each page button reuses LoginActivity as the target and tells it which page to
                // show only through the "url" extra.
                intent.setClass(Logined.this,LoginActivity.class);
                // With base URL B, openid "abc" and app id A, this gives
                // "B/user/myorder.aspx?openid=abc&appid=A". The values are inserted as they are,
                // with no URL encoding, so an empty openid yields "openid=&appid=A".
                String url = String.format("%s/user/myorder.aspx?openid=%s&appid=%s",getString(R.string.baseurl),openid,getString(R.string.app_id));
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        ImageButton btnStudyRecord = (ImageButton)findViewById(R.id.btnViewStudyRecord);
        btnStudyRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Logined.this, LoginActivity.class);
                // Same pattern as the order button; only the path differs. The remaining page
                // buttons below follow it too.
                String url = String.format("%s/stat/studystatinfo.aspx?openid=%s&appid=%s",getString(R.string.baseurl),openid,getString(R.string.app_id));
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });

        ImageButton btnTestRecord = (ImageButton)findViewById(R.id.btnViewTestRecord);
        btnTestRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Logined.this, LoginActivity.class);
                String url = String.format("%s/test/testrecord.aspx?openid=%s&appid=%s",getString(R.string.baseurl),openid,getString(R.string.app_id));
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });

        ImageButton btnPHB = (ImageButton)findViewById(R.id.btnViewPHB);
        btnPHB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Logined.this, LoginActivity.class);
                String url = String.format("%s/stat/phb.aspx?openid=%s&appid=%s",getString(R.string.baseurl),openid,getString(R.string.app_id));
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });

        ImageButton btnTeacher = (ImageButton)findViewById(R.id.btnTeacher);
        btnTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Logined.this, LoginActivity.class);
                String url = String.format("%s/class/teacher.aspx?openid=%s&appid=%s",getString(R.string.baseurl),openid,getString(R.string.app_id));
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });

        ImageButton btnStudent = (ImageButton)findViewById(R.id.btnStudent);
        btnStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Logined.this, LoginActivity.class);
                String url = String.format("%s/class/student.aspx?openid=%s&appid=%s",getString(R.string.baseurl),openid,getString(R.string.app_id));
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });

        ImageButton btnTGM = (ImageButton)findViewById(R.id.btnTGM);
        btnTGM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Unlike the other buttons, this one passes neither the openid nor a URL.
                intent.setClass(Logined.this, TGActivity.class);
                startActivity(intent);
            }
        });

        ImageButton btnACinfo = (ImageButton)findViewById(R.id.btnACinfo);
        btnACinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Logined.this, LoginActivity.class);
                // Opens the account details page for the same openid.
                String url = String.format("%s/user/viewuserinfo.aspx?openid=%s&appid=%s",getString(R.string.baseurl),openid,getString(R.string.app_id));
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });

        ImageButton btnLoginOut = (ImageButton)findViewById(R.id.btnLoginOut);
        btnLoginOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog text warns that purchases are tied to the account and asks whether to
                // sign out. The work happens only in the positive handler.
                new AlertDialog.Builder(Logined.this)
                        .setTitle("退出登录提示")
                        .setMessage("你的购买授权是与你的账号关联，退出登录后将无法继续使用，是否退出登录？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the four account keys this app stores under the app id
                                // file. The openid field of this activity is left as it was, since
                                // the screen closes right after.
                                SharedPreferences sp= getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.remove("openid");
                                editor.remove("name");
                                editor.remove("nickname");
                                editor.remove("headurl");
                                // commit writes synchronously, so the keys are gone from disk
                                // before finish runs and before any next screen reads them.
                                editor.commit();
                                // Closing here returns to the previous screen.
                                Logined.this.finish();
                            }
                        })
                        .setNegativeButton("否",new DialogInterface.OnClickListener() {
                            // Left empty so that the dialog only closes and nothing is removed.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
    }
}
