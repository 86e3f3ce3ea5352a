/*
 * Shows either a QR scanner or a QR code image inside the fl_code container, chosen by the integer
 * "type" extra. In scan mode, decoded text that carries "uid=" becomes the invited user's id. That
 * id is sent, with the "inviteTaskId" extra, the current user's uid and token, and
 * InitRequest.goodId, as a task-start request through AQuery. When the reply arrives the activity
 * finishes. In image mode the "url" extra is handed to QRcodeAllFragment to display.
 */
package com.solralix.moneytree;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solralix.request.BaseJsonRequest;
import com.solralix.request.impl.InitRequest;
import com.solralix.util.Utils;
import com.solralix.util.twodimensioncode.QRcodeAllFragment;
import com.zxing.qrcode.InterfaceScanning;
import com.zxing.qrcode.MipcaCapture;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class QRcodeActivity extends FragmentActivity{
    /**  1:下面的预览框是扫码框   2：下面的预览框是二维码所在的framelayout*/
    int type;
    private String inviteTaskId;//邀请好友的任务id
    AQuery mAquery;
    private String url;//二维码中的图片链接

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_twocode);
        mAquery = new AQuery(this);
        url = getIntent().getStringExtra("url");
        inviteTaskId = getIntent().getStringExtra("inviteTaskId");
        // initParms must run before initView, because initView switches on type and would
        // otherwise always see 0.
        initParms();
        initView();
    }

    private void initView(){
        switch (type) {//预览框为扫描二维码
            case 1:
                // The listener's doJumpScanning receives the decoded text from MipcaCapture;
                // doMyScanning does nothing here.
                getSupportFragmentManager().beginTransaction().add(R.id.fl_code, MipcaCapture.newInstance(new InterfaceScanning<Objects>() {
                    @Override
                    public void doMyScanning(Objects msg) {

                    }

                    @Override
                    public void doJumpScanning(String msg) {
                        // A scan counts as an invite only if the text contains "uid=". Everything
                        // after the first "uid=" up to the end is the invited user's id, e.g.
                        // "x?uid=42" gives "42".
                        if (msg.indexOf("uid=")!=-1) {
                            String invitedUid = msg.substring(msg.indexOf("uid=") + 4,
                                    msg.length());
                            // Starting a task needs both an invite task id from the intent and a
                            // nonzero goodId; otherwise the user is asked to pick a goods item
                            // first and the screen closes.
                            if (inviteTaskId != null && InitRequest.goodId != 0) {
                                startTaskFromServer(invitedUid);
                            } else {
                                Toast.makeText(getApplicationContext(), "请先选择一件商品开始任务", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }else {
                            Toast.makeText(getApplicationContext(), "无效的二维码", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }, this), "MipcaCapture").commit();
                break;
            case 2: //预览框为二维码图片
                getSupportFragmentManager().beginTransaction().add(R.id.fl_code, QRcodeAllFragment.getInstance(url),"QRcodeAllFragment").commit();

                break;
            default:
                break;
        }
    }

    private void initParms(){
        type = getIntent().getIntExtra("type",0);
    }

    // code 被邀请的人的code
    private void startTaskFromServer(String code) {
        // This local url hides the field of the same name, which only holds the image link for
        // mode 2.
        String url = "https://api.tasks.example/v/task/start.json";
        HashMap<String, String> parmas = new HashMap<String, String>();
        parmas.put("otheruid", code);//被邀請的id
        parmas.put("uid", MoneyTreeApplication.user.getUid());//当前的用户id
        parmas.put("token", MoneyTreeApplication.user.getToken());
        parmas.put("taskid", inviteTaskId);
        parmas.put("extend", "1");
        parmas.put("goodsid", String.valueOf(InitRequest.goodId));
        String taskUrl = Utils.buildURL(parmas, url);
        // The reply is parsed into a BaseJsonRequest whose parse method delegates to
        // parseBaseConstructure, filling the status and message read below.
        mAquery.ajax(taskUrl, BaseJsonRequest.class,
                new AjaxCallback<BaseJsonRequest>() {

                    @Override
                    public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
                        super.callback(url, object, status);
                        if (null != object) {
                            // Both branches show the server's message; appending "" turns a null
                            // message into the text "null" instead of throwing.
                            if (object.getStatus() == 200) {
                                Toast.makeText(getApplicationContext(), object.getMessage()+"", Toast.LENGTH_SHORT).show();
                            }
                            if (object.getStatus() != 200) {
                                Toast.makeText(getApplicationContext(), object.getMessage()+"", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs whether or not an object was parsed, so a request that yields no
                        // object closes the screen without a toast.
                        finish();
                    }
                }, new BaseJsonRequest() {

                    @Override
                    public void parse(JSONObject jsonObject) {
                        parseBaseConstructure(jsonObject);
                    }
                });
    }


}
