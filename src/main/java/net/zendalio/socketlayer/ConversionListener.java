/*
 * Receives install attribution from the AppsFlyer SDK, keeps selected fields in static state, and
 * reports them back as AppsFlyer events, plus a Yandex Metrica event on purchase. The first
 * conversion callback goes through setInstallData, which fills the static data map via ParseData
 * and tries a one-time registration event in trackIfMS. If the user is not authorized yet, the
 * instance registers as a user listener so onLogin can retry with the pending values. GetUserInfo
 * serializes whatever the last ParseData stored.
 */
package net.zendalio.socketlayer;

import android.support.annotation.Nullable;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConversionListener implements AppsFlyerConversionListener, UserData.IUserListener {

    /**
     * Only the value zero gives setInstallData its full path, so only the first install callback
     * after class load is fully processed.
     */
    public static int sessionCount = 0;
    private static final String TAG = ConversionListener.class.getCanonicalName();
    /**
     * Appended to, not replaced, and starts empty.
     */
    public static String InstallConversionData = "";
    /**
     * Replaced by "none" when the first attribution lacks a campaign or media source.
     */
    public static String CA = "none";
    public static String MR = "none";

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

        for(String attrName : conversionData.keySet())
            Log.d("AppsFlyer_4.8.15", "attribute: " + attrName + " = " + conversionData.get(attrName));
        setInstallData(conversionData);
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.d("AppsFlyer_4.8.15", "error getting conversion data: "+errorMessage);

    }

    /**
     * Only logs, and leaves the stored state unchanged.
     */
    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {

        for(String attrName : attributionData.keySet())
            Log.d("AppsFlyer_4.8.15", "attribute: " + attrName + " = " + attributionData.get(attrName));
    }

    @Override
    public void onAttributionFailure(String errorMessage) {

        Log.d("AppsFlyer_4.8.15", "error onAttributionFailure : "+errorMessage);

    }

    public void setInstallData(Map<String, String> data) {
        // Both branches release the "acquisition" loading lock, so every install callback unblocks
        // loading, not just the first.
        if(sessionCount==0) {
            String statusText = "Install Type: " + data.get("af_status") + "\n";
            String mediaSourceText = "Media Source: " + data.get("media_source") + "\n";
            String installTimeText = "Install Time(GMT): " + data.get("install_time") + "\n";
            String clickTimeText = "Click Time(GMT): " + data.get("click_time") + "\n";
            String isFirstLaunchText = "Is First Launch: " + data.get("is_first_launch") + "\n";
            InstallConversionData += statusText + mediaSourceText + installTimeText + clickTimeText + isFirstLaunchText;
            sessionCount++;

            Log.d(TAG, "setInstallData: "+InstallConversionData);

            // ParseData refreshes the static map from this attribution. trackIfMS then gets the
            // raw campaign and media source, which may be null, before the "none" defaults for the
            // "info" event are applied.
            ParseData(data);
            CA = data.get("campaign");
            MR = data.get("media_source");
            trackIfMS(MR, CA);
            if(CA==null)CA="none";
            if(MR==null)MR="none";
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("status",CA);
            parameters.put("media_source",MR);

            ((MainActivity)Globals.context).releaseLockForLoading("acquisition");

            AppsFlyerLib.getInstance().trackEvent(Globals.mContext, "info", parameters);


        } else {

            Iterator myVeryOwnIterator = data.entrySet().iterator();
            while(myVeryOwnIterator.hasNext()) {
                Map.Entry me = (Map.Entry)myVeryOwnIterator.next();
                Log.d(TAG, ">>>setInstallData: "+me.getKey()+"="+me.getValue());
            }
            ((MainActivity)Globals.context).releaseLockForLoading("acquisition");
        }
    }

    private String _pendingMS = "";
    private String _pendingCA = "";
    /**
     * The pending values are stored before any early return so onLogin and onPurchase can use them
     * later. A stored "af_complete_registration" flag ends tracking for good. An unrecognized
     * source returns without storing the flag, so the next login tries again.
     */
    private void trackIfMS(@Nullable String MR, @Nullable String CA) {

        _pendingMS = MR;
        _pendingCA = CA;
        if(Globals.user.getUserFlag("af_complete_registration"))return;
        if(!Globals.user.isAuthorizedUser()){
            Globals.user.addUserListener(this);
            return;
        }

        if (MR!=null) {
            Log.d(TAG,"trackIfMS MR = "+MR);
            Map<String, Object> parameters = getParamsForSource(MR);
            if(parameters.size()==0)return;
            Globals.user.storeUserFlag("af_complete_registration");
            AppsFlyerLib.getInstance().trackEvent(Globals.context,"af_complete_registration",parameters);
            if(CA != null) {
                Globals.gameDelegate.trackPixel(CA);
            }
        }
    }

    /**
     * A null source sends nothing. An unrecognized source still sends af_purchase, with empty
     * parameters.
     */
    private void trackPayment(@Nullable String MR) {
        Log.d(TAG,"trackPayment MR = "+MR);
        if (MR!=null) {
            Map<String, Object> parameters = getParamsForSource(MR);
            AppsFlyerLib.getInstance().trackEvent(Globals.context,"af_purchase",parameters);
        }
    }

    /**
     * Matching is a case-insensitive substring test, and the first hit wins. For example,
     * "Facebook Ads" becomes "facebook ads" and yields Facebook, and an unmatched source yields an
     * empty map.
     */
    private Map<String, Object> getParamsForSource(String mediaSource){
        Map<String, Object> parameters = new HashMap<>();
        String MR = mediaSource.toLowerCase();
        if (MR.contains("facebook")) {
            parameters.put("af_registration_method","Facebook");
        }
        else  if (MR.contains("googlead")) {
            parameters.put("af_registration_method","Google Ads");
        }
        else  if (MR.contains("appsflyer_test")) {
            parameters.put("af_registration_method","AppsFlyer_Test");
        }
        return parameters;
    }

    private static Map<String, String> data = new HashMap<String, String>();
    /**
     * Clearing first drops keys left over from an earlier attribution. Only the keys listed in
     * mergeData that this attribution has are kept.
     */
    private void ParseData(Map<String, String> conversionData){
        data.clear();

        Iterator mdIterator = mergeData.entrySet().iterator();
        while(mdIterator.hasNext()) {
            Map.Entry me = (Map.Entry)mdIterator.next();
            String[] values = (String[])(me.getValue());
            for (String value : values) {
                if (conversionData.containsKey(value)) {
                    data.put(value, conversionData.get(value));
                }
            }
        }
    }

    // Output group prefix -> attribution keys collected into that group
    private static Map<String, String[]> mergeData =new LinkedHashMap<String, String[]>()
    {{
        put("ucnt_",new String[]{"af_adset","adset","af_channel", "adset_id"});
        put("ucmp_",new String[]{"campaign"});
        put("ofid_",new String[]{"af_sub_siteid"});
        put("aid_",new String[]{"adgroup", "af_ad"});
        put("lid_",new String[]{"af_siteid"});
        put("uts_",new String[]{"media_source"});
        put("utm_",new String[]{"af_sub1"});
        put("key_",new String[]{"af_sub2"});
    }};
    /**
     * For these keys, this label and a pipe are written before the value.
     */
    private static Map<String, String> additionalId = new HashMap<String, String>() {{
        put("adset","aid");
        put("af_channel","source");
        put("adset_id","as.id");
    }};

    /**
     * In these groups, a present first key stands for the whole group.
     */
    private static Map<String, Boolean> multiData = new HashMap<String, Boolean>() {{
        put("aid_",true);
        put("ucnt_",true);
    }};
    /**
     * Writes one segment per mergeData group, in insertion order, as the prefix followed by
     * pipe-separated values, with "0" for each missing key. In a multi group, a present first key
     * is written alone and ends the group; if it is missing, the rest are written as usual. For
     * example, with an empty map ucnt_ skips af_adset and then writes "0|0|0|", giving
     * "ucnt_0|0|0"; with af_adset = "X" it gives "ucnt_X".
     */
    public static String GetUserInfo(){
        String userData="";
        Iterator mdIterator = mergeData.entrySet().iterator();
        while(mdIterator.hasNext()) {
            Map.Entry me = (Map.Entry)mdIterator.next();
            String mergeGroupName = (String)(me.getKey());
            String[] values = (String[])(me.getValue());
            userData+=mergeGroupName;
            boolean isMerge = multiData.containsKey(mergeGroupName);
            for(String value : values){
                Boolean isContains = data.containsKey(value);
                if(isContains && isMerge){
                    userData += (additionalId.containsKey(value)?additionalId.get(value)+"|":"")+data.get(value)+"|";
                    break;
                } else if(isMerge){
                    isMerge = false;
                } else if (isContains){
                    userData += (additionalId.containsKey(value)?additionalId.get(value)+"|":"")+data.get(value)+"|";
                } else {
                    userData += "0|";
                }
            }
            // Trims the group's last pipe before adding the separator. The underscore after the
            // final group is removed below.
            userData = userData.replaceAll("\\|$","")+"_";
        }
        userData = userData.replaceAll("_$","");
        return userData;
    }

    @Override
    public void onLogin() {
        // Empty until setInstallData has reached trackIfMS, and null without a media source, so a
        // login before any attribution, or after one without a media source, does nothing.
        if(_pendingMS != null && !_pendingMS.isEmpty()) {
            trackIfMS(_pendingMS,_pendingCA);
        }
    }

    /**
     * The Yandex Metrica event fires on every purchase. The "payment/" flag limits af_purchase to
     * one send, and it is stored after the attempt.
     */
    @Override
    public void onPurchase() {
        YandexMetrica.reportEvent("af_purchase", "{\"media_source\":"+JSONObject.quote(_pendingMS)+"}");
        if(Globals.user.getUserFlag("payment/"))return;
        trackPayment(_pendingMS);
        Globals.user.storeUserFlag("payment/");
    }

    /**
     * Pending values and stored flags survive logout.
     */
    @Override
    public void onLogout() {

    }


}
