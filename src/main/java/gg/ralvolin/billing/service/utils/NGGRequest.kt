/*
 * Builds a signed, form-encoded POST request for the billing backend. getRequest parses the
 * caller's "k=v&k=v" body into a key-sorted map and adds the session token, appId, a timestamp and
 * a random nonce. getSignedMap then adds an MD5 signature, and toContentStr turns the map back
 * into the body. Headers carry a language code taken from the locale and a JSON location block
 * with build version info. The token, appid and loginToken are read from BillingService, so they
 * must be set before calling.
 */
package gg.ralvolin.billing.service.utils

import android.util.Log
import gg.ralvolin.billing.service.BillingService
import gg.ralvolin.billing.service.BuildConfig
import java.util.Locale
import java.util.TreeMap
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class NGGRequest {

    private val versionCode = BuildConfig.VERSION_CODE
    private val versionName = BuildConfig.VERSION_NAME

    constructor(){}


    fun getRequest(url:String, contentStr:String):Request {

        val kv =  this.contentStr2TreeMap(contentStr)

        // These are added before signing, so they and the per-call timestamp and nonce are covered
        // by the signature; they replace any same-named keys from contentStr.
        kv["token"] = BillingService.token
        kv["appId"] = BillingService.appid
        kv["timestamp"] = System.currentTimeMillis().toString()
        kv["nonce"] = UUID.randomUUID().toString()
        val signedMap = getSignedMap(kv)

        val postdata = toContentStr(signedMap)

        if (Log.isLoggable("ngg",Log.DEBUG)){
            Log.d("ngg","\n" + url);
            // Mask the token in the debug dump
            val logged = TreeMap(signedMap)
            logged["token"] = "***"
            Log.d("ngg","\n" + toContentStr(logged).replace("=", ":").replace("&","\n"));
        }

        val body = postdata.toRequestBody("application/x-www-form-urlencoded".toMediaType())

        val location = JSONObject()
                .put("location", "game_sdk")
                .put("versionName", versionName)
                .put("versionCode", versionCode)
                .put("appId", BillingService.appid)
                .toString()

        var lang = Locale.getDefault().language

        // Simplified Chinese is sent as "en", traditional Chinese as "zh"
        if (lang.contains("zh", true)) {
            // A plain "zh" tag with no script or region matches neither branch and stays "zh".
            val languageTag = Locale.getDefault().toLanguageTag()
            if (languageTag.contains("CN", true) || languageTag.contains("Hans", true)) {
                lang = "en"
            } else if (
                languageTag.contains("TW", true) ||
                languageTag.contains("HK", true) ||
                languageTag.contains("MO", true) ||
                languageTag.contains("Hant", true)) {
                lang = "zh"
            }
        }

        val req = Request.Builder()
            .url(url)
            .method("POST", body)
            .addHeader("Authorization", "jwt")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("Lang", lang)
            .addHeader("Sign-type", "sign_web")
            .addHeader("X-Location", location)

        return req.build()

    }


    /**
     * Splits on "&" and then on "="; every pair must contain "=" or arr[1] throws, and a repeated
     * key keeps its last value. Empty input gives an empty map, and no URL decoding is done.
     */
    private fun contentStr2TreeMap(contentStr:String):TreeMap<String, String>{
        val kv = TreeMap<String,String>()
        if (contentStr.isNotEmpty()){
            val paramLists = contentStr.split("&")
            if (paramLists.isNotEmpty()){
                for (param in paramLists) {
                    val arr = param.split("=")
                    kv[arr[0]] = arr[1]
                }
            }
        }
        return kv;
    }

    private fun toContentStr(map:TreeMap<String,String>):String {
        val builder = StringBuilder()
        for((key,value) in map) {
            builder.append(key)
            builder.append("=")
            builder.append(value)
            builder.append("&")
        }
        // Removes the trailing "&"; getRequest always passes a non-empty map, so there is one to
        // remove.
        builder.deleteCharAt(builder.lastIndex)
        return builder.toString()
    }

    // Signature is the MD5 of all values (in key order) joined by "|", followed by the login token
    private fun getSignedMap(map:TreeMap<String,String>):TreeMap<String,String> {
        val builder = StringBuilder()
        // TreeMap iterates in ascending key order, so {appId=7, nonce=n} gives "7|n|" before
        // loginToken is appended; the keys themselves are not hashed.
        for((_,value) in map) {
            builder.append(value)
            builder.append("|")
        }
        val str_prepared_md5 = builder.toString()
        val signed_md5 = MD5.md5(str_prepared_md5 + BillingService.loginToken)
        // Changes and returns the caller's map; the signature is stored after hashing, so it is
        // not part of its own input.
        map["signature"] = signed_md5

        return map
    }

}
