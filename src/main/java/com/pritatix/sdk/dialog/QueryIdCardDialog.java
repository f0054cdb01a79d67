/*
 * Shows a form asking for a real name and an ID card number, checks both locally, then posts them
 * with an MD5 sign to an identity-check service and hands a JSON string to the caller's Callable.
 * showIdCardDialog builds a CustomScaleDialog and adds it through a fragment transaction. The
 * dialog's create-view listener calls initViewAction, which binds the fields and buttons; submit
 * leads to doQuery, whose async reply closes the dialog and calls back. Success yields status "1"
 * with birthday and age. Cancel, an empty reply, a server error or a parse failure yields status
 * "0" with a message.
 */
package com.pritatix.sdk.dialog;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.CustomScaleDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName QueryIdCardDialog
 * @Description 查询身份证弹窗
 */
public class QueryIdCardDialog {

    private Activity mActivity;
    /**
     * Replaced on each showIdCardDialog call; dismiss acts on whichever dialog is stored here.
     */
    private CustomScaleDialog mDialog;
    /**
     * real_name and id_card are bound in initViewAction and read only when submit is clicked.
     */
    private EditText real_name;
    private EditText id_card;
    /**
     * Set by showIdCardDialog and read by the close button and by every reply path of doQuery.
     */
    private Callable mCallable;


    private static final String QUERY_IDCARD_URL = "https://member.idcheck.example/identity/validity_check";
    public static final String KEY = "YOUR_SIGN_KEY";
    /**
     * Read once in the constructor; a numeric value selects the small logo in initViewAction.
     */
    private String mGame;

    public QueryIdCardDialog(Activity mActivity) {
        this.mActivity = mActivity;
        this.mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
    }

    /**
     * 显示查询身份证号弹窗
     * @param callable
     */
    public void showIdCardDialog(final Callable callable){
        // Closes any dialog from an earlier call before a new one is built, so two copies never
        // stack.
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
        }
        mCallable = callable;

        mDialog = CustomScaleDialog.newInstance(mActivity, 1);
        mDialog.setContentView("lt_query_idcard_dialog", true);
        // Back cannot close it, so it ends only through the close button, which reports status
        // "0", or through a query reply.
        mDialog.setCancelable(false);
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int dialogType) {
                initViewAction(view, dialogType);
            }
        });

        FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
        fragmentTransaction.add(mDialog, "queryIdCardDialog");
        // commitAllowingStateLoss lets the add go through even after the Activity saved its state,
        // at the risk of the dialog being lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Runs from the dialog's create-view listener with the inflated view; every view id is looked
     * up by name at runtime through ResUtil.
     */
    public void initViewAction(View view, int dialogType){
        real_name = view.findViewById(ResUtil.getResId(mActivity,"id","real_name_content"));
        id_card = view.findViewById(ResUtil.getResId(mActivity,"id","id_card_content"));
        Button btn_submit = view.findViewById(ResUtil.getResId(mActivity,"id","btn_submit"));
        ImageView iv_dialog_close = view.findViewById(ResUtil.getResId(mActivity, "id", "lt_iv_dialog_close"));
        ImageView iv_titleImg = view.findViewById(ResUtil.getResId(mActivity, "id", "title_img"));

        // A failed logo lookup is only printed, so the button listeners below are still bound.
        try {
            if (PreCheck.isNum(mGame)){
                iv_titleImg.setImageResource(ResUtil.getMipmapId(mActivity,"logo_mini"));
            }else {
                iv_titleImg.setImageResource(ResUtil.getMipmapId(mActivity,"lt_ic_ltlogo"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String realName = real_name.getText().toString().trim();
                String idCard = id_card.getText().toString().trim();
                // A blank name or an ID that fails PreCheck.isIdCard shows a toast and keeps the
                // dialog open without sending a request.
                if (PreCheck.isAnyBlank(realName)){
                    Toast.makeText(mActivity, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!PreCheck.isIdCard(idCard)){
                    Toast.makeText(mActivity, "请输入正确的身份证号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                doQuery(realName, idCard);
            }
        });

        iv_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports status "0" with a cancel message first; the dialog closes even
                // when there is no callback.
                if(mCallable != null) {
                    Map<String, String> ret = new HashMap<>();
                    ret.put("status", "0");
                    ret.put("message", "取消操作");
                    mCallable.call(JsonUtil.getInstance().toJson(ret));
                }
                dismiss();
            }
        });
    }


    private void doQuery(String realName, String idCard){
        Map<String, String> params = new HashMap<>();
        params.put("realName", realName);
        params.put("idCard", idCard);
        // The sign is the lowercase MD5 of idCard, realName, the current date in DateUtil's
        // compact form and KEY joined in that order, so it changes whenever the date string
        // changes.
        String sign = MD5Util.getMd5(idCard + realName + DateUtil.getDateStrCompact(new Date()) + KEY).toLowerCase();
        params.put("sign", sign);

        // The request body is a form-style string in the fixed order idCard, realName, sign.
        final String urlParam = "idCard=" + idCard + "&realName=" + realName + "&sign=" + sign;
        // The progress tip shown here is dismissed first thing in the reply.
        ProgressUtil.showTip(mActivity, "");
        // As in MicroHelper, an address from the SDK's settings replaces the default when not blank.
        String url = SdkConfigManager.getInstanse().getUrlApi("queryIdCard");
        HttpUtils.asyncPost(PreCheck.isAnyBlankOrNull(url) ? QUERY_IDCARD_URL : url, urlParam, new Callable<String>() {
            @Override
            public void call(String data) {
                ProgressUtil.dismiss();
                // The dialog closes on every reply, errors included, so a retry means showing it
                // again.
                dismiss();
                Map<String, String> ret = new HashMap<>();
                if(!TextUtils.isEmpty(data)){
                    try {
                        JSONObject object = new JSONObject(data);
                        String status = object.getString("status");
                        // A server status of "0" means success and is mapped to "1" for the
                        // caller; any other status passes on the server's message with "0". The
                        // data field is read with getString and parsed again, so it works whether
                        // the server sends an object or JSON text.
                        if ("0".equalsIgnoreCase(status)){
                            JSONObject dataObj = new JSONObject(object.getString("data"));
                            ret.put("status", "1");
                            ret.put("birthday", dataObj.getString("birthday"));
                            ret.put("age", dataObj.getString("age"));
                        }else {
                            String message = object.getString("message");
                            ret.put("status", "0");
                            ret.put("message", message);
                        }
                        if (mCallable != null) {
                            mCallable.call(JsonUtil.getInstance().toJson(ret));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ret.put("status", "0");
                        ret.put("message", e.getMessage());
                        if (mCallable != null) {
                            mCallable.call(JsonUtil.getInstance().toJson(ret));
                        }
                    }
                } else {
                    // An empty or null reply produces a generic retry message.
                    if(mCallable != null) {
                        ret.put("status", "0");
                        ret.put("message", "服务器异常，请重试~");
                        mCallable.call(JsonUtil.getInstance().toJson(ret));
                    }
                }
            }
        });
    }

    /**
     * Does nothing if the dialog was never shown.
     */
    public void dismiss(){
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
        }
    }
}
