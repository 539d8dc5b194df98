/*
 * Collects diagnostic data about the device, the network and one SIP call, and stores each item as
 * a ready-made "Label: value" string. The Context constructor fills the device, network, phone
 * type and APK version fields. The setters and pacakgeLossDetected fill the call fields.
 * sendStatistic calls getJSON, which works out the average loss, pulls the action log, builds a
 * JSON object and posts it on the Bus as a SipSendStatisticRequest. The IP string is static, so
 * every instance shares it.
 */
package mobi.evvato.voice.sip;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.sip.SipSendStatisticRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SipStatisticV2{
    // версия модели статистики: prod или dev в зависимости от адреса сервера
    private static String STAT_MODEL_VERSION = (SipHelper.SERVER_URL.equals("voice.evvato.mobi") ? "prod" : "dev") + " 1,6,4";

    /**
     * Static, so one IP string is shared by every instance, including getCopy results, and
     * setIpAddress replaces it for all of them.
     */
    private static String ipAddress = "IP: no assign detected";
    /**
     * Holds the full labelled string, such as "NetworkType: WIFI" or "NetworkType: LTE", or
     * "NetworkType: null" when no network is active.
     */
    private String networkType; // 2g, 3g
    private String phoneType;

    private String carrierName; // name of network operator
    private String deviceName; // name of device
    private String deviceAPI; // API level of device

    private String regCounter = "RegCounter: no assign detected";
    private String callID = "Call-ID: no assign detected"; // call-id from header
    private String callDuration = "Call-Duration: no assign detected";
    private String callDirection = "Call-Direction: no assign detected"; // in / out
    /**
     * Sum of every value passed to pacakgeLossDetected; getJSON divides it by lostPackageNumber to
     * get the average.
     */
    private float cummulativePackeageLoss;
    /**
     * Holds -1 only until getJSON overwrites it with the computed average.
     */
    private String dataLossPercent = "Data-Loss: -1";
    /**
     * Counts calls to pacakgeLossDetected rather than lost packets; while it is zero, getJSON
     * reports a loss of 0.
     */
    private int lostPackageNumber;
    private int frameCounter;
    private String qualityRTP = "Quality-RTP: -1";
    private String qualityReal = "QualityReal: 0";
    private String userComment = "Comment: no assign detected"; // comment from user

    private String callStarted = "Call-started: no assign detected"; // время начала вызова
    private String usedAudioCodec = "UsedAudioCodec: no assign detected"; // аудио кодек на данном звонке
    private String logActions = "no actions";
    private String jitterAudio = "JitterAudio: -1";
    /**
     * Sent as field20 until setVideoJitter replaces it.
     */
    private String jitterVideo = "здесь могла быть ваша реклама";


    private LogActionsHelper actionsLog; // helper для действий при звонке

    @Deprecated
    private String version = "APK-version: -1";
    /**
     * Set by a field initializer, so the private constructor used by getCopy also gets it; for
     * example "SipBuild: prod 1,6,4" when SipHelper.SERVER_URL matches the production host.
     */
    private String statisticVersion = "SipBuild: " + STAT_MODEL_VERSION;
    /**
     * The pattern puts the time before the date; SimpleDateFormat is not thread-safe, so
     * setCallTimestamp on one instance should not run from several threads at once.
     */
    private DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss yyyy/MM/dd");

    // используется только в getCopy
    private SipStatisticV2(){
    }

    /**
     * Fills the fields that stay the same for the whole call; the network is read once here, so a
     * later change of connection shows only if setNetworkType is called again.
     */
    public SipStatisticV2(Context context){
        setNetworkType(context);
        setPhoneType(context);
        setDeviceName();
        setDeviceAPI();
        setVersion();
        // getJSON reads actionsLog, so objects made by the private constructor depend on getCopy
        // to set it.
        actionsLog = new LogActionsHelper();
    }

    // для получения коппии базы
    public SipStatisticV2 getCopy(){
        SipStatisticV2 copy = new SipStatisticV2();
        copy.ipAddress = this.ipAddress;
        copy.networkType = this.networkType;
        copy.phoneType = this.phoneType;

        copy.carrierName = this.carrierName;
        copy.deviceName = this.deviceName;
        copy.deviceAPI = this.deviceAPI;

        copy.regCounter = this.regCounter;
        copy.callID = this.callID;
        copy.callDuration = this.callDuration;
        copy.callDirection = this.callDirection;

        copy.dataLossPercent = this.dataLossPercent;
        copy.cummulativePackeageLoss = this.cummulativePackeageLoss;
        copy.lostPackageNumber = this.lostPackageNumber;
        copy.qualityRTP = this.qualityRTP;
        copy.qualityReal = this.qualityReal;
        copy.userComment = this.userComment;

        copy.callStarted = this.callStarted;
        copy.usedAudioCodec = this.usedAudioCodec;
        copy.logActions = this.logActions;
        copy.jitterAudio = this.jitterAudio;
        copy.jitterVideo = this.jitterVideo;
        copy.version = this.version;
        copy.actionsLog = this.actionsLog;

        return copy;
    }

    /**
     * Formats each value with two decimals; for example (40, 20, 20.5) gives
     * "JAudio[size|sndIntr|recIntr]: 40.00 | 20.00 | 20.50", and the decimal separator follows the
     * default locale.
     */
    public void setAudioJitter(float buf, float send, float recv){
        this.jitterAudio = String
                .format("JAudio[size|sndIntr|recIntr]: %.2f | %.2f | %.2f", buf, send, recv);
    }

    public void setVideoJitter(float buf, float send, float recv){
        this.jitterVideo = String
                .format("JVideo[size|sndIntr|recIntr]: %.2f | %.2f | %.2f", buf, send, recv);
    }

    /**
     * Reads this app's versionCode through App.getInstance() rather than the constructor's
     * Context; if the package lookup fails, the text stays "APK-version: -1".
     */
    private void setVersion(){
        int version = -1;
        try{
            PackageInfo pInfo =
                    App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(),
                            PackageManager.GET_META_DATA);
            version = pInfo.versionCode;

        }catch(PackageManager.NameNotFoundException ignored){}
        this.version = String.format("APK-version: %d", version);
    }

    public JSONObject getJSON(){
        JSONObject receivedData = new JSONObject();
        // вычисляем средний квант потерь
        setDataLossPercent(lostPackageNumber > 0 ? cummulativePackeageLoss / lostPackageNumber : 0);
        // Записываем действия которые происходили во время разговора
        this.logActions = actionsLog.getStats();
        try{
            // The keys are fixed numbered names and each value already carries its own label, so
            // the receiver gets, for example, "Call-ID: ..." under field08.
            receivedData.put("field01", ipAddress);
            receivedData.put("field02", networkType);
            receivedData.put("field03", phoneType);
            receivedData.put("field04", carrierName);
            receivedData.put("field05", deviceName);
            receivedData.put("field06", deviceAPI);

            receivedData.put("field07", regCounter);
            receivedData.put("field08", callID);
            receivedData.put("field09", callStarted);
            receivedData.put("field10", callDuration);
            receivedData.put("field11", callDirection);
            receivedData.put("field12", usedAudioCodec);
            receivedData.put("field13", dataLossPercent);
            receivedData.put("field14", jitterAudio);
            receivedData.put("field15", qualityRTP);
            receivedData.put("field16", qualityReal);
            receivedData.put("field17", userComment);
            // The server address is read at build time rather than stored in a field.
            receivedData.put("field18", "Server: " + SipHelper.SERVER_URL);
            receivedData.put("field19", statisticVersion);
            receivedData.put("field20", jitterVideo);
            receivedData.put("field21", logActions);
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        App.log("sip statistics", receivedData.toString());
        return receivedData;
    }

    /**
     * Each call adds one loss value and counts one report; getJSON averages them.
     */
    public void pacakgeLossDetected(float count){
        cummulativePackeageLoss += count;
        lostPackageNumber++;
    }

    @Deprecated
    public void framesDetected(){
        frameCounter++;
    }

    /**
     * getJSON runs first, so the posted object carries the freshly computed loss average and
     * action log.
     */
    public void sendStatistic(){
        Bus.getInstance().post(new SipSendStatisticRequest(getJSON()));
    }

    /**
     * Joins name and number with a slash; for example ("opus", 20) gives "UsedAudioCodec:
     * opus/20".
     */
    public void setAudioCodec(String name, int duration){
        this.usedAudioCodec = String.format("UsedAudioCodec: %s", name + "/" + duration);
    }

    public void setVideoCodec(String name, int duration){
        this.logActions = String.format("UsedVideoCodec: %s", name + "/" + duration);
    }

    /**
     * Stamps the device's current local time at the moment of the call, using dateFormat.
     */
    public void setCallTimestamp(){
        this.callStarted = String.format("Call-started: %s", dateFormat.format(new Date()));
    }

    public static void setIpAddress(String ip){
        SipStatisticV2.ipAddress = String.format("IP: %s", ip);
    }

    public void setPhoneType(String phoneType){
        this.phoneType = String.format("PhoneType: %s", phoneType);
    }

    /**
     * Maps the radio type to a label. SIP falls into the empty default and keeps "SIP". Any other
     * value leaves null, which formats as "PhoneType: null".
     */
    public void setPhoneType(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneStrType = null;
        switch(tm.getPhoneType()){
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneStrType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneStrType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneStrType = "NONE";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneStrType = "SIP";
            default:
                break;
        }
        setPhoneType(phoneStrType);
    }

    /**
     * Also stores the raw type in carrierName; setNetworkType(Context) calls setCarrierName right
     * after, which replaces it with the labelled operator name.
     */
    public void setNetworkType(String type){
        this.networkType = String.format("NetworkType: %s", type);
        this.carrierName = type;
    }

    /**
     * Uses the type of the active connection, and for mobile connections the radio subtype from
     * TelephonyManager picks the label. With no active network, the -1 matches no case and the
     * type stays null.
     */
    public void setNetworkType(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        String strNetworkType = null;
        // The operator name is the default carrier; Wi-Fi and WiMAX replace it with their own
        // name.
        String carrierName = tm.getNetworkOperatorName();
        switch(activeNetwork == null ? -1 : activeNetwork.getType()){
            case ConnectivityManager.TYPE_BLUETOOTH:
                strNetworkType = "BLUETOOTH";
                break;
            case ConnectivityManager.TYPE_DUMMY:
                strNetworkType = "DUMMY";
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                strNetworkType = "ETHERNET";
                break;
            case ConnectivityManager.TYPE_WIFI:
                strNetworkType = "WIFI";
                carrierName = "WIFI";
                break;
            case ConnectivityManager.TYPE_WIMAX:
                strNetworkType = "WIMAX";
                carrierName = "WIMAX";
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                switch(tm.getNetworkType()){
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        strNetworkType = "1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        strNetworkType = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        strNetworkType = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        strNetworkType = "EHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        strNetworkType = "EVDO0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        strNetworkType = "EVDOA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        strNetworkType = "EVDOB";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        strNetworkType = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        strNetworkType = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        strNetworkType = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        strNetworkType = "HSPAP";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        strNetworkType = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        strNetworkType = "IDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        strNetworkType = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        strNetworkType = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        strNetworkType = "UNKNOWN";
                        break;

                }
                break;
        }
        // Order matters: setNetworkType(String) also writes the raw type into carrierName, so
        // setCarrierName must come after it.
        this.setNetworkType(strNetworkType);
        this.setCarrierName(carrierName);
    }

    public void setCarrierName(String name){
        this.carrierName = String.format("CarrierName: %s", name);
    }

    public void setDeviceName(String name){
        this.deviceName = String.format("DeviceName: %s", name);
    }

    public void setDeviceName(){
        this.setDeviceName(android.os.Build.MODEL);
    }

    public void setDeviceAPI(String infoAPI){
        this.deviceAPI = String.format("Device API: %s", infoAPI);
    }

    public void setDeviceAPI(){
        // SDK_INT as text; for example 30 gives "Device API: 30".
        this.setDeviceAPI(Build.VERSION.SDK_INT + "");
    }

    public void setRegCounter(int count){
        this.regCounter = String.format("RegCounter: %d", count);
    }

    public void setCallID(String callID){
        this.callID = String.format("Call-ID: %s", callID);
    }

    /**
     * Turns seconds into minutes and seconds with no hour part; for example 125 gives "02:05" and
     * 3725 gives "62:05".
     */
    public void setCallDuration(int duration){
        this.callDuration = String.format("Call-Duration: %02d:%02d", duration / 60, duration % 60);
    }


    public void setCallDirection(String direction){
        this.callDirection = String.format("Call-Direction: %s", direction);
    }


    /**
     * true gives "Call-Direction: in", false gives "Call-Direction: out".
     */
    public void setCallDirection(boolean isIncoming){
        this.setCallDirection(isIncoming ? "in" : "out");
    }

    /**
     * %f prints six decimals; for example 3.0 gives "Data-Loss: 3.000000".
     */
    public void setDataLossPercent(float packageloss){
        this.dataLossPercent = String.format("Data-Loss: %f", packageloss);
    }

    /**
     * One decimal; for example 4.26 gives "Quality-RTP: 4.3".
     */
    public void setQualityRTP(float quality){
        this.qualityRTP = String.format("Quality-RTP: %.1f", quality);
    }

    public void setQualityReal(int rating){
        this.qualityReal = String.format("QualityReal: %d", rating);
    }

    public void setUserComment(String comment){
        this.userComment = String.format("Comment: %s", comment);
    }

}
