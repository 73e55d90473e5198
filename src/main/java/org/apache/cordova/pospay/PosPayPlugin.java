/*
 * Bridges Cordova JavaScript calls to an external cashier activity and reports its outcome back to
 * JavaScript. For receiptCall, execute copies fields from the first JS argument into Intent
 * extras, stores the callback in callbackContext and launches the activity with request code 1.
 * onActivityResult later reads the returned Bundle and answers that stored callback with a success
 * or error payload. The two steps share callbackContext, so a receiptCall must come before any
 * result arrives. showToast only displays a short message.
 */
package org.apache.cordova.pospay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPayPlugin  extends CordovaPlugin {
    /**
     * Starts null and is set only by receiptCall, which onActivityResult depends on when it
     * replies.
     */
    CallbackContext callbackContext = null;

    @Override
    public boolean execute(String action, String rawArgs,
                           CallbackContext callbackContext) throws JSONException {
        // CordovaPlugin's default parses rawArgs into a JSONArray and calls the JSONArray
        // overload, so control ends up in the CordovaArgs version below.
        return super.execute(action, rawArgs, callbackContext);
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // The default implementation wraps args in CordovaArgs and calls the overload below, which
        // does the real dispatch.
        return super.execute(action, args, callbackContext);
    }

    @Override
    public boolean execute(String action,CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;

        // The action string from JavaScript picks the branch; an unknown action falls through to
        // result = false.
        if(action.equals("receiptCall")){
            // Kept so onActivityResult can answer the JS caller. Each receiptCall overwrites it, so
            // a result always goes to the most recent payment.
            this.callbackContext = callbackContext;
            // This sits outside the try, so a missing or non-object first argument throws
            // JSONException out of execute instead of reaching the error callback.
            JSONObject optional = args.getJSONObject(0); //订单参数

            try {
                // The activity is addressed by explicit package and class names, so it must be
                // installed for the launch to work.
                ComponentName componentName = new ComponentName(
                        "com.newland.caishen",
                        "com.newland.caishen.ui.activity.MainActivity");//应用包名类名
                Intent intent = new Intent();
                intent.setComponent(componentName);//启动收银组件
                Bundle bundle = new Bundle();
                // optString yields "" for a missing key, so every extra below is always present in
                // the Bundle, empty when JS omitted it.
                bundle.putString("msg_tp", optional.optString("msg_tp"));//交易请求类型
                bundle.putString("pay_tp", optional.optString("pay_tp"));//支付方式
                bundle.putString("proc_tp", optional.optString("proc_tp"));//处理方式
                bundle.putString("proc_cd", optional.optString("proc_cd"));//处理类别码
                bundle.putString("systraceno", optional.optString("systraceno"));//商户流水号
                // optString turns a number into text, e.g. 12.5 becomes "12.5".
                bundle.putString("amt", optional.optString("amt"));//交易总金额
                bundle.putString("order_no", optional.optString("order_no"));//订单号
                bundle.putString("batchbillno", optional.optString("batchbillno"));//批次流水号
                bundle.putString("appid", optional.optString("appid"));//公众账号ID
                bundle.putString("time_stamp", optional.optString("time_stamp"));//时间戳
                bundle.putString("print_info", optional.optString("print_info"));//交易返回打印信息
                bundle.putString("reason", optional.optString("reason"));//返回描述
                bundle.putString("txndetail", optional.optString("txndetail"));//交易详情
                bundle.putString("cardtype", optional.optString("cardtype"));  //卡类型
                bundle.putString("sysoldtraceno", optional.optString("sysoldtraceno"));  //冲正交易时:原流水号
                bundle.putString("sysoldreferno", optional.optString("sysoldreferno"));  //冲正交易时:系统外部参考号
                bundle.putString("sysolddate", optional.optString("sysolddate"));  //冲正交易时     :国际日期
                bundle.putString("oprid", optional.optString("oprid"));   //操作员
                bundle.putString("trans_cardno", optional.optString("trans_cardno")); //转入卡号（转账时用）
                bundle.putString("expate", optional.optString("expate"));//截止日期
                bundle.putString("auth_code", optional.optString("auth_code"));//支付授权码
                // putExtras copies the Bundle's entries into the intent before the launch.
                intent.putExtras(bundle);
                //启动收银组件
                cordova.startActivityForResult(this, intent, 1);
            } catch (ActivityNotFoundException e) {
                // Launch failures answer the stored callback right away, since no result will come
                // back through onActivityResult.
                callbackContext.error("调用收银组件失败！");
            } catch (Exception e) {
                callbackContext.error("调用收银组件失败！");
            }

        }else if(action.equals("showToast")){
            // The message is the first argument; showToast never calls the callback, so the JS
            // side gets no reply.
            String message = args.getString(0);
            Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT).show();
        }else{
            // Returning false makes Cordova report an invalid action to the caller.
            result = false;
        }
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The parent call runs first; the reply logic below only uses this class's stored
        // callback.
        super.onActivityResult(requestCode, resultCode, intent);
        // 解析返回的intent的Bundle获取交易信息
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Only request code 1, the one receiptCall uses, is handled; a result with any other
            // code sends no reply.
            switch (requestCode) {
                case 1:
                    if (bundle != null) {
                        switch (resultCode) {
                            case Activity.RESULT_OK:
                                // Only a reply whose msg_tp is "0210" produces a success callback.
                                // RESULT_OK with any other msg_tp gets an error reply.
                                if (TextUtils.equals(bundle.getString("msg_tp", ""),
                                        "0210")) {//判断是正常的返回

                                    // Success payload shape: {success: true, message: "", data:
                                    // {...}} with the returned fields as strings.
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("success",true);
                                        obj.put("message","");
                                        JSONObject content = new JSONObject();
                                        content.put("amt", bundle.getString("amt", ""));
                                        content.put("print_info", bundle.getString("print_info", ""));
                                        content.put("time_stamp", bundle.getString("time_stamp", ""));
                                        content.put("order_no", bundle.getString("order_no", ""));
                                        content.put("operid", bundle.getString("operid", ""));
                                        content.put("pay_tp", bundle.getString("pay_tp", ""));
                                        content.put("proc_tp", bundle.getString("proc_tp", ""));
                                        // Unlike the other fields this copies the raw value, and
                                        // org.json drops the key when that value is null, so data
                                        // may lack txndetail.
                                        content.put("txndetail", bundle.get("txndetail"));
                                        obj.put("data",content);
                                    } catch (JSONException e) {
                                        // The exception is only logged, and the partly built obj
                                        // is still sent on the next line.
                                        e.printStackTrace();
                                    }
                                    callbackContext.success(obj);

                                } else {
                                    callbackContext.error("调用收银组件失败！");
                                }
                                break;
                            case Activity.RESULT_CANCELED:
                                // Defaults to "", so a cancel without a reason still builds a
                                // failure payload, whose message is empty.
                                String reason = bundle.getString("reason", "");//错误原因
                                if (reason != null) {
                                    // Failure payload mirrors the success shape with success
                                    // false, the reason as message, and a smaller data object.
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("success",false);
                                        obj.put("message",reason);
                                        JSONObject content = new JSONObject();
                                        content.put("amt", bundle.getString("amt", ""));
                                        content.put("print_info", bundle.getString("print_info", ""));
                                        content.put("time_stamp", bundle.getString("time_stamp", ""));
                                        content.put("order_no", bundle.getString("order_no", ""));
                                        obj.put("data",content);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The JSONObject goes to the JS error handler, so callers get
                                    // structured details rather than a plain string.
                                    callbackContext.error(obj);
                                }
                                break;
                            // Other result codes get an error reply.
                            default:
                                callbackContext.error("调用收银组件失败！");
                                break;
                        }
                    } else {
                        // A result with no extras cannot be parsed, so it is treated as a failed
                        // call.
                        callbackContext.error("调用收银组件失败！");
                    }
                    break;
            }
        } else {
            // A null intent also counts as failure, so the stored callback still gets an answer.
            callbackContext.error("调用收银组件失败！");
        }
    }
}
