package pellatro.endjl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.tools.BuySetting;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.HttpUtil;

public class BuyCheck extends AppCompatActivity {

    String productID;
    TextView lblPrice;
    TextView lblNewPrice;
    TextView lblHJPrice;
    TextView lblNewHJPrice;
    double price;
    double hjprice;
    String qjProductID;
    RelativeLayout rlQJLayout;
    EditText txtCode;

    JSONObject jsonResult = null;
    String procode=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_check);

        //商品
        Intent intent = getIntent();
        String proname = intent.getStringExtra("name");
        TextView lblProName = (TextView) findViewById(R.id.lblProName);
        lblProName.setText("购买："+proname);
        price = Double.parseDouble(intent.getStringExtra("price").replace("¥", "").replace("元", ""));
        lblPrice = (TextView)findViewById(R.id.lblPrice);
        lblPrice.setText(String.format("价格：%s", intent.getStringExtra("price")));
        lblNewPrice = (TextView)findViewById(R.id.lblNewPrice);

        rlQJLayout = (RelativeLayout) findViewById(R.id.rlQJ);
        qjProductID = intent.getStringExtra("qjproid");
        if(qjProductID.isEmpty()){
            rlQJLayout.setVisibility(View.INVISIBLE);
        }else{
            String qjproname = intent.getStringExtra("qjname");
            TextView lblHJProName = (TextView) findViewById(R.id.lblHJProName);
            lblHJProName.setText(qjproname);
            String qjprice = intent.getStringExtra("qjprice");
            hjprice = Double.parseDouble(qjprice.replace("¥", "").replace("元", ""));
            lblHJPrice = (TextView)findViewById(R.id.lblHJPrice);
            lblHJPrice.setText("价格：" + qjprice);
            lblNewHJPrice = (TextView)findViewById(R.id.lblNewHJPrice);
        }

        String description = intent.getStringExtra("memo");
        TextView lblMemo = (TextView) findViewById(R.id.lblMemo);
        if(description==null||description.isEmpty()){
            lblMemo.setVisibility(View.GONE);
        }else{
            lblMemo.setText(description);
        }

        productID = intent.getStringExtra("productid");

        SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        final String openid = sp.getString("openid", "");

        final Button btnCheckCode = (Button) findViewById(R.id.btnCheckCode);
        txtCode = (EditText)findViewById(R.id.txtCode);
        btnCheckCode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Toast.makeText(BuyCheck.this, "正在校验推广码", Toast.LENGTH_LONG).show();
                jsonResult = null;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Map<String, String> params = new HashMap<>();
                            params.put("openid", openid);
                            params.put("appid",getString(R.string.app_id));
                            params.put("ac","verifycode");
                            params.put("code",txtCode.getText().toString());
                            String result = HttpUtil.submitPostData(String.format("%s/pay/payapi.aspx",getString(R.string.baseurl)), params, "UTF-8");
                            jsonResult = new JSONObject(result);
                        }catch(Exception e){
                            try {
                                jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"出现错误，请重试！\"}");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                int count = 0;
                while(jsonResult==null&&count<20){
                    try {
                        Thread.sleep(500);
                        count = count + 1;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(count>=20){
                    try {
                        jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"网络连接超时，请重试！\"}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if(jsonResult.getInt("status")!=0){
                        Toast.makeText(BuyCheck.this,jsonResult.getString("msg"),Toast.LENGTH_LONG).show();
                    }else{
                        txtCode.setEnabled(false);
                        procode=txtCode.getText().toString();
                        double discount = jsonResult.getDouble("discount");
                        if(discount < 1.0) {
                            lblPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                            double newprice = price*discount;
                            lblNewPrice.setText(String.format("%.1f折：￥%s元", 10.0 * discount, new DecimalFormat("0.00").format(newprice)));

                            double newhjprice = hjprice*discount;
                            lblNewHJPrice.setText(String.format("%.1f折：￥%s元", 10.0 * discount, new DecimalFormat("0.00").format(newhjprice)));
                            lblHJPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                        }
                        btnCheckCode.setVisibility(View.INVISIBLE);
                    }
                }catch(Exception ex){

                }
            }
        });


        final RadioButton rdbWX = (RadioButton) findViewById(R.id.rdoWX);

        //去支付
        Button btnBuy = (Button)findViewById(R.id.btnBuyBC);
        btnBuy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                GoToPay(productID,rdbWX.isChecked()?"wxpay":"alipay");
            }
        });

        Button btnBuyHJ = (Button)findViewById(R.id.btnBuyHJ);
        btnBuyHJ.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                GoToPay(qjProductID,rdbWX.isChecked()?"wxpay":"alipay");
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancelPay);
        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
    }

    private void GoToPay(String proid, final String payType){
        SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("paystatus",1); //paystatus=1开始支付
        editor.commit();

        final String openid = sp.getString("openid", "");
        Toast.makeText(BuyCheck.this, "支付中，请稍候。。。", Toast.LENGTH_LONG).show();
        jsonResult = null;
        final String productid = proid;
        if (payType=="alipay") {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("openid", openid);
                        params.put("appid", getString(R.string.app_id));
                        params.put("productid", productid);
                        params.put("paytype", "alipay");
                        params.put("way",CommonTool.getAppMetaData(BuyCheck.this, "BaiduMobAd_CHANNEL") + CommonTool.packageCode(BuyCheck.this));
                        if(procode!=null){
                            params.put("procode",procode);
                        }
                        String result = HttpUtil.submitPostData(String.format("%s/pay/payapi.aspx", getString(R.string.baseurl)), params, "UTF-8");
                        Log.d("ali-res",result);
                        jsonResult = new JSONObject(result);
                    } catch (Exception e) {
                        try {
                            jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"出现错误，请重试！\"}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            int count = 0;
            while (jsonResult == null && count < 20) {
                try {
                    Thread.sleep(500);
                    count = count + 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (count >= 20) {
                try {
                    jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"网络连接超时，请重试！\"}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                int status = jsonResult.getInt("status");
                if (status == 1) {
                    BuySetting.buy(productid, BuyCheck.this);
                    Toast.makeText(BuyCheck.this, "你已经购买过该产品，请直接使用。", Toast.LENGTH_LONG).show();
                } else if (status == -1) {
                    Toast.makeText(BuyCheck.this, jsonResult.getString("msg"), Toast.LENGTH_LONG).show();
                } else if (status == 0) {
                    final String strOrder = jsonResult.getString("alipaystr");
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(BuyCheck.this);
                            Map<String,String> result = alipay.payV2(strOrder,true);
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            } catch (Exception ex) {

            }
        } else {
            boolean canPay = BuySetting.isWeixinAvilible(BuyCheck.this);
            if (!canPay) {
                Toast.makeText(BuyCheck.this, "您尚未安装微信！", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(BuyCheck.this, "正在打开微信进行支付", Toast.LENGTH_LONG).show();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<>();
                            params.put("openid", openid);
                            params.put("appid", getString(R.string.app_id));
                            params.put("productid", productid);
                            params.put("paytype", "wxpay");
                            params.put("way", CommonTool.getAppMetaData(BuyCheck.this, "BaiduMobAd_CHANNEL"));
                            if(procode!=null){
                                params.put("procode",procode);
                            }
                            String result = HttpUtil.submitPostData(String.format("%s/pay/payapi.aspx", getString(R.string.baseurl)), params, "UTF-8");
                            jsonResult = new JSONObject(result);
                        } catch (Exception e) {
                            try {
                                jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"出现错误，请重试！\"}");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                int count = 0;
                while (jsonResult == null && count < 20) {
                    try {
                        Thread.sleep(500);
                        count = count + 1;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (count >= 20) {
                    try {
                        jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"网络连接超时，请重试！\"}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    int status = jsonResult.getInt("status");
                    if (status == 1) {
                        BuySetting.buy(productid, BuyCheck.this);
                        Toast.makeText(BuyCheck.this, "你已经购买过该产品，请直接使用。", Toast.LENGTH_LONG).show();
                    } else if (status == -1) {
                        Toast.makeText(BuyCheck.this, jsonResult.getString("msg"), Toast.LENGTH_LONG).show();
                    } else if (status == 0) {
                        IWXAPI api = WXAPIFactory.createWXAPI(BuyCheck.this, null);
                        api.registerApp(BuyCheck.this.getString(R.string.wx_app_id));
                        PayReq req = new PayReq();
                        req.appId = jsonResult.getString("appid");
                        req.partnerId = jsonResult.getString("partnerid");
                        req.prepayId = jsonResult.getString("prepayid");
                        req.packageValue = "Sign=WXPay";
                        req.nonceStr = jsonResult.getString("nonce_str");
                        req.timeStamp = jsonResult.getString("timestamp");
                        req.sign = jsonResult.getString("sign");
                        api.sendReq(req);
                    }
                } catch (Exception ex) {

                }

            }

        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // close the page once the Alipay SDK returns
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };
    private static final int SDK_PAY_FLAG = 1;


}
