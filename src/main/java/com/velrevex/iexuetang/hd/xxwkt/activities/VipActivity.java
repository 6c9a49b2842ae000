/*
 * Shows a VIP purchase screen: loads plan prices, a customer-service line and an optional
 * promotional banner, then starts a payment flow for the plan the user picks. onCreate fires three
 * requests through one NetworkRequest, whose responses are parsed in onResponse and applied to the
 * views in onRequestCompleted. Clicking a plan either opens a card-payment screen or runs the
 * DangBei pre-order, whose DangBeiCallbacks open the DangBei SDK screen. onActivityResult and the
 * callbacks share the stored "P_ORDER" number and report RESULT_CODE_PAID to the caller on
 * success. The waiting dialog stays up from creation until the price list is handled or a request
 * fails.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei.DangBei;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei.IPayDangBeiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class VipActivity extends BaseActivity implements NetworkRequest.RequestDataHandler
{
    /**
     * Request codes let onActivityResult tell which child screen returned: the card-payment screen
     * or the DangBei SDK screen.
     */
    static final int REQUEST_WECHAT_ALIPAY = 1;
    static final int REQUEST_DANG_BEI = 2;

    /**
     * Result codes handed back to whoever started this activity; paid also sets the stored VIP
     * state to true.
     */
    static final int RESULT_CODE_PAID = 1;
    static final int RESULT_CODE_NOT_PAID = 2;

    /**
     * Fixed to "2", so every order click takes the DangBei branch; it is also sent as channel_id
     * with the price request and the pre-order.
     */
    private static final String CHANNEL_ID = "2";
    private static final String TERMINAL_ID = "4";

    /**
     * Created on the first order click and reused afterwards; onActivityResult calls orderConfirm
     * on it, which relies on a click having created it first.
     */
    private DangBei dangBei;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        // Set up front so that leaving by back or cancel reports not paid; only a confirmed
        // payment replaces it.
        setResult(RESULT_CODE_NOT_PAID);
        // A cancellable dialog; cancelling it closes the whole screen, since nothing can be bought
        // without the price list.
        showWaitingDialog("正在获取套餐数据...", true, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                finish();
            }
        });
        // TreeMap, so the request arguments iterate in key order rather than in insertion order.
        final Map<String, String> priceArguments = new TreeMap<>();
        final Map<String, String> eventArguments = new TreeMap<>();
        priceArguments.put("product_id", getProductID());
        priceArguments.put("channel_id", CHANNEL_ID);
        priceArguments.put("terminal_id", TERMINAL_ID);
        eventArguments.put("product_id", getProductID());
        // All three requests share this handler; the URL passed back to the callbacks is the only
        // way they are told apart.
        NetworkRequest networkRequest = new NetworkRequest(this);
        networkRequest.newAsyncRequest("http://www.courses.example/api/price.product/get_vip_price_list", priceArguments);
        networkRequest.newAsyncRequest("http://www.courses.example/api/product/get_service_info", new HashMap<String, String>());
        networkRequest.newAsyncRequest("http://www.courses.example/api/product/get_activity_access_list",eventArguments);
    }

    private void onBigOrderClick(VIPOrderBean vipOrderBean)
    {
        // With CHANNEL_ID fixed at "2", the DangBei case is the path taken; case "1" starts the
        // card-payment screen and waits for its result code.
        switch (CHANNEL_ID)
        {
            case "1":
            {
                //微信支付or支付宝
                Intent intent = new Intent(VipActivity.this, getPayActivity());
                intent.putExtra("EXTRA_PAY_OBJECT",vipOrderBean);
                startActivityForResult(intent, REQUEST_WECHAT_ALIPAY);
                break;
            }
            case "2":
            {
                if(dangBei == null)
                {
                    dangBei = new DangBei(new DangBeiCallbacks());
                }
                // The month count goes as a string, for example type 3 becomes "12"; an unknown
                // type sends "-1". The plan name fills both the name and description arguments.
                dangBei.preOrder(SPHelper.getInstance().getUserID(),
                        CHANNEL_ID,
                        TERMINAL_ID,
                        String.valueOf(vipOrderBean.getMonthCount()),
                        getProductID(),
                        vipOrderBean.name,
                        vipOrderBean.name);
                break;
            }
        }
    }

    private void onSmallOrderClick(VIPOrderBean vipOrderBean)
    {
        switch (CHANNEL_ID)
        {
            case "1":
            {
                //微信支付or支付宝
                Intent intent = new Intent(VipActivity.this, getPayActivity());
                intent.putExtra("EXTRA_PAY_OBJECT",vipOrderBean);
                startActivityForResult(intent, REQUEST_WECHAT_ALIPAY);
                break;
            }
            case "2":
            {
                if(dangBei == null)
                {
                    dangBei = new DangBei(new DangBeiCallbacks());
                }
                dangBei.preOrder(SPHelper.getInstance().getUserID(),
                        CHANNEL_ID,
                        TERMINAL_ID,
                        String.valueOf(vipOrderBean.getMonthCount()),
                        getProductID(),
                        vipOrderBean.name,
                        vipOrderBean.name);
                break;
            }
        }
    }

    // Terminal "4" uses the TV pay screen, every other terminal the HD one
    private Class<?> getPayActivity()
    {
        switch (TERMINAL_ID)
        {
            case "4":
                return TVWePayAliPayActivity.class;
            case "3":
            case "2":
            default:
                return HDWePayAliPayActivity.class;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_DANG_BEI:
            {
                if (resultCode == RESULT_OK)
                {
                    // The SDK result arrives in the "back" extra; -1 is used when it is missing,
                    // which falls through to the unexpected-code toast.
                    int result = data.getIntExtra("back", -1);
                    switch (result)
                    {
                        case 0:
                            break;
                        case 1:
                            // 预支付成功
                            showWaitingDialog("正在确认订单状态", false, null);
                            // Reads the private order number that onRequestOpenSDK saved before
                            // launching the SDK; the dialog then waits for onSuccess or onFailed.
                            dangBei.orderConfirm(SPHelper.getInstance().getString("P_ORDER"));
                            break;
                        case 2:
                            // 支付失败
                            showToast("当贝SDK 支付未完成");
                            break;
                        case 3:
                            // 获取预单信息失败
                            showToast("获取订单信息失败 , 请联系客服");
                            break;
                        default:
                            // 未预料的结果码
                            showToast("当贝SDK 未返回预料的结果码");
                            break;
                    }
                }
                break;
            }
            case REQUEST_WECHAT_ALIPAY:
            {
                // The card-payment screen signals success with result code 200; any other code,
                // including a cancel, counts as not paid.
                if (resultCode == 200)
                {
                    showToast("支付完成!");
                    setResult(RESULT_CODE_PAID);
                    SPHelper.getInstance().setVIPState(true);
                    finish();
                }
                else
                {
                    showToast("支付未完成");
                }
                break;
            }
        }
    }

    @Override
    public Object onResponse(@NonNull String url, @NonNull String response) throws Exception
    {
        if (url.equals("http://www.courses.example/api/product/get_service_info"))
        {
            JsonParser parser = new JsonParser();
            // Scans the service entries for the one named "customer_service1" and formats it as
            // "remark: value"; if none matches, null is returned and the phone text is hidden.
            JsonArray data = parser.parse(response).getAsJsonObject().get("data").getAsJsonArray();
            for(JsonElement element:data)
            {
                JsonObject object = element.getAsJsonObject();
                if(object.has("name") && !object.get("name").isJsonNull() && object.get("name").getAsString().equals("customer_service1"))
                {
                    return String.format("%s: %s", object.get("remark").getAsString(), object.get("value").getAsString());
                }
            }
        }
        else if (url.equals("http://www.courses.example/api/price.product/get_vip_price_list"))
        {
            JsonParser parser = new JsonParser();
            JsonObject data = parser.parse(response).getAsJsonObject().get("data").getAsJsonObject();
            ArrayList<VIPOrderBean> result = new ArrayList<>();
            JsonArray arrayProductList = data.get("list").getAsJsonArray();
            for (JsonElement itemProduct : arrayProductList)
            {
                JsonObject objectProduct = itemProduct.getAsJsonObject();
                String name = objectProduct.get("name").getAsString();
                String message = objectProduct.get("remark").getAsString();
                String id = objectProduct.get("product_id").getAsString();
                int type = objectProduct.get("price_type").getAsInt();
                // The server sends prices in hundredths, so 1990 becomes 19.9.
                double price = objectProduct.get("price").getAsDouble() * 0.01;
                // Only an is_recommend value of 2 marks a plan as recommended; 1 or any other
                // value does not.
                boolean isRecommend = objectProduct.get("is_recommend").getAsInt() == 2;
                result.add(new VIPOrderBean(name, message, price, id, isRecommend, type));
            }
            return result;
        }
        else if(url.equals("http://www.courses.example/api/product/get_activity_access_list"))
        {
            JsonObject object = new JsonParser().parse(response).getAsJsonObject();
            // Any code other than 200 yields null, which makes onRequestCompleted show the default
            // logo.
            if(object.get("code").getAsInt() != 200)
            {
                return null;
            }
            JsonArray imageArray = object.get("data").getAsJsonObject().get("list").getAsJsonArray();
            if(imageArray.size() > 0)
            {
                // Only the first entry of the list is ever considered; later entries are ignored.
                JsonObject imageObject = imageArray.get(0).getAsJsonObject();
                String fileName = imageObject.get("fileurl").getAsString();
                boolean isDeleted = imageObject.get("del").getAsInt() == 2;
                boolean shouldDisplay = imageObject.get("status").getAsInt() == 1;
                boolean isOutDated = imageObject.get("out_date").getAsInt() == 1;
                // The banner is used only when its file URL is non-empty, del is not 2, status is
                // 1 and out_date is not 1; otherwise the default logo stays.
                if(!TextUtils.isEmpty(fileName) && !isDeleted && shouldDisplay && !isOutDated)
                {
                    return fileName;
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object object)
    {
        // A banner URL is loaded with vip_logo as both placeholder and error image; null sets
        // vip_logo directly.
        if(url.equals("http://www.courses.example/api/product/get_activity_access_list") && object instanceof String)
        {
            Glide.with(this)
                    .setDefaultRequestOptions((new RequestOptions())
                            .placeholder(R.drawable.vip_logo)
                            .error(R.drawable.vip_logo)
                            .centerInside())
                    .load(object)
                    .into((ImageView) findViewById(R.id.vip_shop_title_logo));
        }
        else if(url.equals("http://www.courses.example/api/product/get_activity_access_list") && object == null)
        {
            ((ImageView) findViewById(R.id.vip_shop_title_logo)).setImageResource(R.drawable.vip_logo);
        }
        if (url.equals("http://www.courses.example/api/product/get_service_info"))
        {
            // INVISIBLE rather than GONE, so the layout keeps the space of the missing phone line.
            if(object instanceof String && !TextUtils.isEmpty((String)object))
            {
                ((TextView) findViewById(R.id.vip_shop_server_phone)).setText((String) object);
            }
            else
            {
                findViewById(R.id.vip_shop_server_phone).setVisibility(View.INVISIBLE);
            }
        }
        else if (url.equals("http://www.courses.example/api/price.product/get_vip_price_list") && object == null)
        {
            dismissWaitingDialog();
            showToast("暂无套餐数据");
            finish();
        }
        else if (url.equals("http://www.courses.example/api/price.product/get_vip_price_list") && object instanceof ArrayList)
        {
            //noinspection unchecked
            ArrayList<VIPOrderBean> result = (ArrayList<VIPOrderBean>) object;
            // At most two plans are shown. A recommended plan fills the big slot and any other
            // plan the small one; if both share the flag, the second overwrites the first's slot.
            for (int i = 0; i < Math.min(2, result.size()); i++)
            {
                final VIPOrderBean bean = result.get(i);
                // For example, price 19.9 with type 3 gives "19.9元/年".
                final String priceString = String.format(Locale.CHINESE, "%s%s", String.valueOf(bean.getPrice()), bean.getUnit());
                if (bean.isRecommend)
                {
                    ((TextView) findViewById(R.id.vip_shop_big_price)).setText(priceString);
                    findViewById(R.id.vip_shop_big).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Disabling the view blocks repeat taps while an order is in progress;
                            // onResume enables it again when the user comes back from the payment
                            // screen.
                            v.setEnabled(false);
                            onBigOrderClick(bean);
                        }
                    });
                }
                else
                {
                    ((TextView) findViewById(R.id.vip_shop_small_price)).setText(priceString);
                    findViewById(R.id.vip_shop_small).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            v.setEnabled(false);
                            onSmallOrderClick(bean);
                        }
                    });
                }
            }
            // The waiting dialog is dismissed only here, so it stays up until the plans are bound,
            // whatever order the other two responses arrive in.
            dismissWaitingDialog();
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String url)
    {
        // A timeout on any of the three URLs, including the banner or service line, closes the
        // screen.
        dismissWaitingDialog();
        showToast("网络请求异常 , 无法获取到套餐数据");
        finish();
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception exception)
    {
        // The exception text is appended to the toast; as with a timeout, a parse failure on any
        // URL closes the screen.
        dismissWaitingDialog();
        showToast("网络数据异常 , 无法获取到套餐数据 " + exception);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        // Re-enables both plan slots disabled by a click, so a payment that was not completed can
        // be retried.
        findViewById(R.id.vip_shop_big).setEnabled(true);
        findViewById(R.id.vip_shop_small).setEnabled(true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public static class VIPOrderBean implements Parcelable
    {
        private String name;
        private String message;
        private double price;
        private String id;
        private int type;
        private boolean isRecommend;

        VIPOrderBean(String name, String message, double price, String id, boolean isRecommend, int type)
        {
            this.name = name;
            this.message = message;
            this.price = price;
            this.id = id;
            this.isRecommend = isRecommend;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        public String getMessage()
        {
            return message;
        }

        public double getPrice()
        {
            return price;
        }

        public String getId()
        {
            return id;
        }

        public int getType()
        {
            return type;
        }

        /**
         * Maps price_type to months: 1→1, 2→3, 3→12, 4→24, 5→36; other values give -1.
         */
        public int getMonthCount()
        {
            switch (type)
            {
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 3:
                    return 12;
                case 4:
                    return 24;
                case 5:
                    return 36;
                default:
                    return -1;
            }
        }

        /**
         * Uses the same type codes as getMonthCount; for example type 2 yields "元/季", and an
         * unknown type yields only "元".
         */
        public String getUnit()
        {
            switch (type)
            {
                case 1:
                    return "元/月";
                case 2:
                    return "元/季";
                case 3:
                    return "元/年";
                case 4:
                    return "元/2年";
                case 5:
                    return "元/3年";
                default:
                    return "元";
            }
        }

        public boolean isRecommend()
        {
            return isRecommend;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(name);
            dest.writeString(message);
            dest.writeDouble(price);
            dest.writeString(id);
            dest.writeInt(type);
            dest.writeInt(isRecommend?1:0);
        }

        /**
         * Fields must be read in the same order writeToParcel writes them; isRecommend travels as
         * an int, 1 for true.
         */
        protected VIPOrderBean(Parcel in)
        {
            this.name = in.readString();
            this.message = in.readString();
            this.price = in.readDouble();
            this.id = in.readString();
            this.type = in.readInt();
            this.isRecommend = in.readInt() == 1;
        }

        public static final Parcelable.Creator<VIPOrderBean> CREATOR = new Parcelable.Creator<VIPOrderBean>()
        {
            @Override
            public VIPOrderBean createFromParcel(Parcel source)
            {
                return new VIPOrderBean(source);
            }

            @Override
            public VIPOrderBean[] newArray(int size)
            {
                return new VIPOrderBean[size];
            }
        };
    }

    /**
     * Receives the DangBei pre-order outcome: on success it opens the SDK screen, and on failure
     * it clears the dialog and shows a toast.
     */
    private class DangBeiCallbacks implements IPayDangBeiCallback {

        @Override
        public void onSuccess() {
            VipActivity.this.dismissWaitingDialog();
            // The stored order number is dropped once payment is confirmed, so it is not reused
            // for a later order.
            SPHelper.getInstance().remove("P_ORDER");
            showToast("支付完成!");
            setResult(RESULT_CODE_PAID);
            SPHelper.getInstance().setVIPState(true);
            VipActivity.this.finish();
        }

        @Override
        public void onFailed() {
            VipActivity.this.dismissWaitingDialog();
            showToast("支付未完成");
        }

        @Override
        public void onPreOrderFailed() {
            VipActivity.this.dismissWaitingDialog();
            showToast("后台下单失败");
        }

        @Override
        public void onRequestOpenSDK(@NonNull String PID, @NonNull String order, @NonNull String privateOrderNo, @NonNull String Pname, @NonNull String Pprice, @NonNull String Pdesc, @NonNull String Pchannel) {
            VipActivity.this.dismissWaitingDialog();
            // Saved before the SDK screen starts, because onActivityResult reads it to confirm the
            // order after the screen returns.
            SPHelper.getInstance().save("P_ORDER", privateOrderNo);
            Intent intent = new Intent(VipActivity.this, DangBeiPayActivity.class);
            intent.putExtra("PID", PID);
            intent.putExtra("order", order);
            intent.putExtra("Pname", Pname);
            intent.putExtra("Pprice", Pprice);
            intent.putExtra("Pdesc", Pdesc);
            intent.putExtra("Pchannel", Pchannel);
            startActivityForResult(intent, REQUEST_DANG_BEI);
        }
    }
}
