/*
 * Shows a user's invite QR code built from a page URL plus the user's uid, saves it as a PNG to
 * external storage, and loads the user's avatar from the network. The URL comes in through
 * fragment arguments set by getInstance and is read in onCreate. onCreateView then derives the
 * encoded text, wires the views, renders the code through doBusiness and starts the user-info
 * request. The qrCodeBitmap field is shared: doBusiness fills it and the save button writes it
 * out, so saving has nothing to write if encoding failed.
 */
package com.solralix.util.twodimensioncode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.zxing.WriterException;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.MoneyTreeShareActivity;
import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.UserInfo;
import com.solralix.request.impl.UserInfoRequest;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class QRcodeAllFragment extends Fragment implements View.OnClickListener {
    private View mView;
    private AQuery mAQuery;
    private ImageView iv_qcode;
    private Bitmap qrCodeBitmap;
    private String id;
    private UserInfo userInfo;
    private ImageView inviteCodeIcon;
    private TextView inviteCode, inviteCodeDes;
    private String url;
    private TextView oneGetDisciple;

    /**
     * Puts the URL into the argument Bundle rather than a field so it survives the fragment being
     * recreated by the system; onCreate reads it back under the same key.
     */
    public static QRcodeAllFragment getInstance(String url) {
        QRcodeAllFragment qRcodeAllFragment = new QRcodeAllFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        qRcodeAllFragment.setArguments(bundle);
        return qRcodeAllFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through getInstance; with no arguments set, getArguments
        // returns null and this line throws.
        url = getArguments().getString("url");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_qrcode_all, container, false);
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        String uid = MoneyTreeApplication.user.getUid();
        // For a uid of 42 the encoded text becomes the URL followed by ?uid=42; the share click
        // handler below rebuilds the same string.
        id = url + "?uid=" + uid;
        mAQuery = new AQuery(mView);
        mAQuery.id(R.id.title).getTextView().setText("邀请二维码");
        iv_qcode = mAQuery.id(R.id.iv_qcode).getImageView();
        inviteCodeIcon = mAQuery.id(R.id.invite_code_icon).getImageView();
        inviteCode = mAQuery.id(R.id.invite_code).getTextView();
        inviteCode.setText("邀请码:" + MoneyTreeApplication.user.getUid());
        inviteCodeDes = mAQuery.id(R.id.invite_code_des).getTextView();
        iv_qcode.setOnClickListener(this);
        // Must run after id and iv_qcode are assigned above, since the QR encoder reads id and its
        // result is put into iv_qcode.
        doBusiness();
        TextView savePicture = mAQuery.id(R.id.action_view).getTextView();
        savePicture.setText("保存图片");
        savePicture.setVisibility(View.VISIBLE);
        savePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQrCodePicture();
            }
        });


        oneGetDisciple = mAQuery.id(R.id.one_get_disciple).getTextView();
        oneGetDisciple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = MoneyTreeApplication.user.getUid();
                String url2 = url + "?uid=" + uid;
                Log.i("url", "" + url2);
                Intent intent = new Intent(getActivity(), MoneyTreeShareActivity.class);
                intent.putExtra("title", "收徒攻略");
                intent.putExtra("targetUrl", url2);
                intent.putExtra("imageUrl", "");
                getActivity().startActivity(intent);
            }
        });

        // Called last so the avatar ImageView it fills is already looked up; the request's
        // callback runs later, after the response arrives.
        getUserInfo();
        return mView;
    }

    public void doBusiness() {

        try {
            // On WriterException qrCodeBitmap keeps its previous value, null on the first call,
            // and that is what the ImageView is given.
            qrCodeBitmap = EncodingHandler.createCode(getActivity(), id, 760,
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon), 40);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        iv_qcode.setImageBitmap(qrCodeBitmap);
    }


    /**
     * 保存二维码图片
     */
    private void saveQrCodePicture() {
        //创建文件，保存二维码图片,文件默认在根路径
        File qrImage = new File(Environment.getExternalStorageDirectory(), MoneyTreeApplication.user.getUid() + ".png");
        // Deleting any previous file means each save replaces the image named after the uid.
        if (qrImage.exists()) {
            qrImage.delete();
        }
        try {
            // A failure here is only logged; opening the stream below is what decides whether
            // saving goes on.
            qrImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(qrImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // With no bitmap the toast is shown and nothing is written, so the file created above
        // stays empty.
        if (qrCodeBitmap == null) {
            Toast.makeText(getActivity(), "图片已经存在", Toast.LENGTH_SHORT).show();
        } else {
            // The quality argument has no effect for PNG, which is lossless.
            qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            try {
                fOut.flush();
                fOut.close();
                Toast.makeText(getActivity(), "图片已经保存到本地", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void getUserInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        // The uid and token of the user held by MoneyTreeApplication go in as query parameters of
        // the detail request.
        String url = Utils.buildURL(params, "https://api.example/v/user/detail.json");
        mAQuery.ajax(url, UserInfoRequest.class, new AjaxCallback<UserInfoRequest>() {
            @Override
            public void callback(String url, UserInfoRequest object, AjaxStatus status) {
                super.callback(url, object, status);
                // Only a non-null response with status 200 loads the avatar; otherwise the icon
                // view is left untouched.
                if (object != null && object.getStatus() == 200) {
                    userInfo = object.getUserInfo();
                    String iconUrl = Utils.getRectHeightPicture(String.valueOf(userInfo.getHeadface()),
                            Utils.dip2px(MoneyTreeApplication.app, 50), ".png");
                    Log.i("head", "  " + userInfo.getHeadface());
                    Picasso.with(MoneyTreeApplication.app)
                            .load(iconUrl)
                            .transform(new Transformation() {

                                @Override
                                public Bitmap transform(Bitmap bitmap) {
                                    // The source bitmap is recycled once the rounded copy exists,
                                    // as Picasso expects when a transformation returns a different
                                    // bitmap; the isRecycled check avoids recycling it twice.
                                    Bitmap bmp = Utils.getRoundedCornerBitmap(bitmap);
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                    return bmp;
                                }

                                @Override
                                public String key() {
                                    return "";
                                }
                            })
                            .placeholder(R.drawable.default_icon)
                            .into(inviteCodeIcon);
                }
            }
        }, new UserInfoRequest());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
