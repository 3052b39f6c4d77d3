/*
 * Verifies a phone number by SMS with two JSON POSTs to the SMS base URL: one asks for a code to
 * be sent and one checks the code the user entered. The constructor fixes the phone number, reads
 * the brand id from the saved client setup and builds an app id from the app signatures, and both
 * requests reuse these values. Requests go through a CoreCommRest instance, whose ICallback3 is
 * read and set through this class.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.sms.SendRequestObj;
import br.com.torbevan.passenger.taximachine.obj.sms.VerifyRequestObj;
import br.com.torbevan.passenger.taximachine.servico.core.AppSigHelper;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommRest;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback3;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SolicitacaoValidacaoTelefoneService {

    public static final int DEFAULT_TIMEOUT_IN_SECONDS = 30;
    public static final String URL_SEND_REQUEST = "sms/verification/send";
    public static final String URL_VERIFY_REQUEST = "sms/verification/verify";


    private String phoneNumber;
    private String bandeira;
    private String appId;
    private final Context ctx;
    AppSigHelper appSigHelper;
    CoreCommRest smsService;


    public SolicitacaoValidacaoTelefoneService(Context ctx,String phoneNumber) {
        this.ctx = ctx;
        this.phoneNumber = phoneNumber;
        this.bandeira =getBandeira();
        this.appId =getAppId();
        appSigHelper = new AppSigHelper(ctx);
        // The constructor gets DEFAULT_TIMEOUT_IN_SECONDS, but each request below passes its own
        // timeout to doPost.
        smsService = new CoreCommRest(ctx,null,null,DEFAULT_TIMEOUT_IN_SECONDS);
    }

    public ICallback3 getCallback3() {
        return this.smsService.getCallback3();
    }

    public void setCallback3(ICallback3 callback) {
        this.smsService.setCallback3(callback);
    }

    private String getBandeira() {
        return ClienteSetupObj.carregar(ctx).getBandeiraConfiguracaoId();
    }

    // Concatenates all app signatures, each followed by a blank line
    private String getAppId() {
        String appId = "";
        AppSigHelper appSigHelper = new AppSigHelper(ctx);
        ArrayList<String> app = appSigHelper.getAppSignatures();
        for (String signature : app) {
            // For signatures "a" and "b" the result is "a\n\nb\n\n"; with no signatures it stays
            // empty.
            appId += signature + "\n\n";
        }
        return appId;

    }

    public String getJsonString(Object model) {
        Gson gson = new Gson();
        return gson.toJson(model);
    }

    public void requestVerification(int timeout) {
        SendRequestObj sendRequestObj = new SendRequestObj(phoneNumber, appId, bandeira,"");
        // The body is the Gson JSON of SendRequestObj, posted to the base from Util.getURLSMS plus
        // URL_SEND_REQUEST; the last constructor argument is an empty string.
        smsService.doPost(Util.getURLSMS(ctx)+URL_SEND_REQUEST,getJsonString(sendRequestObj),null,timeout);
    }


    public void verify(String phoneNumberVerificationCode,int timeout) {
        // Sends the code to be checked with the same phone number, brand id and app id used when
        // the code was requested.
        VerifyRequestObj verifyRequestObj = new VerifyRequestObj(phoneNumber,bandeira,appId,phoneNumberVerificationCode);
        smsService.doPost(Util.getURLSMS(ctx)+URL_VERIFY_REQUEST,getJsonString(verifyRequestObj),null,timeout);
    }


}
