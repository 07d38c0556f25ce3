/*
 * Builds and sends authentication requests over the channel, interprets AUTH replies, and reports
 * each outcome through a callback. The token is derived per algorithm from the device id plus
 * values persisted in SharedPreferences (realm, nonce, rule, salt) or taken from the latest
 * redirect event. After a 200 reply the token is cached per algorithm, and at auth version 8 or
 * higher it is post-hashed. A 401/407 reply that brings new factors drops the cached token and
 * resends at once. Repeated failures switch the stored algorithm and may lower the stored version.
 * start must run before sending, since it sets the version and subscribes to the network and
 * redirect events that sendAuthRequest and buildToken read.
 */
package com.meizu.push.stack;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meizu.push.service.ScreenStateListener;
import com.meizu.push.common.log.Logger;
import com.meizu.push.common.async.event.EventBus;
import com.meizu.push.common.async.event.NetworkModule;
import com.meizu.push.common.async.event.annotation.Subscribe;
import com.meizu.push.common.util.DeviceInfo;
import com.meizu.push.common.util.HashUtil;
import com.meizu.push.common.security.SecurityConfig;
import com.meizu.push.crypto.Crypto;
import com.meizu.push.stack.channel.ChannelSender;
import com.meizu.push.stack.channel.StackEvent;
import com.meizu.push.stack.proto.Header;
import com.meizu.push.stack.proto.wire.AuthRequest;
import com.meizu.push.stack.proto.wire.AuthResponse;
import com.meizu.push.stack.proto.wire.Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuthenticateService implements ScreenStateListener,
        ChannelSender.Listener {

    /**
     * Receives each final outcome; redirectUrl is non-null only for a 301 reply that carried a
     * non-empty URL, and timeouts always pass null.
     */
    public static interface AuthCallback {
        void onAuthResult(AuthState authResult, String redirectUrl);
    }

    /**
     * onSignal produces OK, FAILED and REDIRECT from a completed reply and TIMEOUT from a
     * timed-out one.
     */
    public static enum AuthState {
        NULL, OK, FAILED, REDIRECT, TIMEOUT
    }

    /**
     * Key under which saveRedirectParams is gated through SecurityConfig.tryAcquire; start
     * registers it with 4 and stop unregisters it.
     */
    private String mCacheFactorKey = "cacheFactor";
    private String mDeviceId;
    private String mSerialNumber;

    /**
     * Token per algorithm, filled only after a 200 reply whose request carried a non-empty token;
     * buildToken returns an entry before any recomputation, one entry is dropped when factors
     * change, and stop clears them all.
     */
    private HashMap<AuthRequest.Algorithm, String> mCachedTokens;
    /**
     * Static, so every instance shares one count; only MD5_MEIZU failures raise it and any OK
     * result resets it to 0.
     */
    private static int mAuthFailCount = 0;
    /**
     * Header version for each request: start sets it to 9 or the stored value,
     * checkAuthFailedCount may lower it to 7, and at 8 or above built tokens pass through
     * hashToken.
     */
    private int authVersion = 0;
    /**
     * Stored marker read at start; any value other than 9 discards the stored auth_version so the
     * version restarts at 9.
     */
    private int preVersion = 0;
    private SharedPreferences mSharedPreferences;
    private StackManager mStackManager;
    private ChannelSender mChannelSender;
    private AuthRequest.Builder mAuthRequestBuilder;
    private NetworkModule.NetworkEvent mNetworkEvent;
    private RedirectModule.RedirectEvent mRedirectEvent;
    private AuthCallback mAuthCallback;

    AuthenticateService(StackManager stackManager, ChannelSender sender,
            SharedPreferences sp, AuthCallback cb) {
        mStackManager = stackManager;
        mChannelSender = sender;
        mSharedPreferences = sp;
        mAuthCallback = cb;
        mCachedTokens = new HashMap<>();
        mAuthRequestBuilder = new AuthRequest.Builder();
    }

    /**
     * Returns the cached token for the algorithm or derives a new one; returns null or empty when
     * an input is missing, and sendAuthRequest then sends the request without token or extras.
     */
    private String buildToken(AuthRequest.Algorithm algorithm) {
        String token = mCachedTokens.get(algorithm);
        Logger.info("AuthenticateService", "get cached token: "
                + (TextUtils.isEmpty(token) ? token : "***"));
        if (!TextUtils.isEmpty(token)) {
            return token;
        }
        if (algorithm == AuthRequest.Algorithm.MD5_MEIZU) {
            // The serial number is fetched once and kept; if it is still unavailable no token is
            // built and the null cache lookup is returned.
            if (TextUtils.isEmpty(mSerialNumber)) {
                mSerialNumber = DeviceInfo.getSerialNumber();
                if (TextUtils.isEmpty(mSerialNumber)) {
                    Logger.warn("AuthenticateService", "sn is null!");
                    return token;
                }
            }
            String realm =
                    mSharedPreferences.getString("redirect_realm", "");
            String nonce =
                    mSharedPreferences.getString("redirect_nonce", "");
            Logger.info("AuthenticateService", "auth with realm = " + realm
                    + "; \nnonce = " + nonce);
            // MD5_MEIZU hashes in two steps, ha1 over deviceId:realm:serial and then
            // ha1:deviceId:realm:serial:nonce, and builds nothing unless both stored realm and
            // nonce are non-empty.
            if (!TextUtils.isEmpty(realm) && !TextUtils.isEmpty(nonce)) {
                String ha1 =
                        HashUtil.md5((mDeviceId + ":" + realm + ":" + mSerialNumber)
                                .getBytes());
                token = HashUtil.md5((ha1 + ":" + mDeviceId + ":" + realm + ":"
                        + mSerialNumber + ":" + nonce).getBytes());
            }
        } else {
            // Rule-based algorithms: MD5_DAA reads rule and salt from the last redirect event,
            // MD5_FLYME from preferences, and any other algorithm leaves both null so no token is
            // built.
            String rule = null;
            String salt = null;
            String nonce =
                    mSharedPreferences.getString("redirect_nonce", "");
            if (algorithm == AuthRequest.Algorithm.MD5_DAA) {
                // Depends on a RedirectEvent having already been delivered through the event bus.
                rule = mRedirectEvent.config.getRule();
                salt = mRedirectEvent.config.getSalt();
            } else if (algorithm == AuthRequest.Algorithm.MD5_FLYME) {
                rule =
                        mSharedPreferences.getString("redirect_rule", "");
                salt =
                        mSharedPreferences.getString("redirect_salt", "");
            }
            Logger.info("AuthenticateService", "auth with rule = " + rule
                    + "; salt = " + (TextUtils.isEmpty(salt) ? salt : "***")
                    + "; nonce = " + nonce);
            if (!TextUtils.isEmpty(rule) && !TextUtils.isEmpty(salt)) {
                StringBuilder sb = new StringBuilder();
                // The nonce is read without an emptiness check, so an empty stored nonce still
                // feeds into this hash as salt:deviceId: with nothing after the last colon.
                String magic =
                        HashUtil.md5((salt + ":" + mDeviceId + ":" + nonce)
                                .getBytes());
                // 'h' stands for the hash, 's' for the salt
                for (int i = 0; i < rule.length(); i++) {
                    if ('h' == rule.charAt(i))
                        sb.append(magic);
                    else if ('s' == rule.charAt(i))
                        sb.append(salt);
                    // Every rule character adds a colon after it except the last, even characters
                    // other than 'h' and 's', which add nothing else; rule "hs" yields magic:salt
                    // and "hxs" yields magic::salt.
                    if (i < rule.length() - 1) {
                        sb.append(":");
                    }
                }
                token = HashUtil.md5(sb.toString().getBytes());
            }
        }

        // Cached tokens return earlier and skip this step; they were stored from a sent request,
        // so they already carry this hashing.
        if (!TextUtils.isEmpty(token) && authVersion >= 8) {
            token = hashToken(token);
        }
        return token;
    }

    /**
     * Only FAILED and OK change state. An MD5_MEIZU failure raises the shared count, and reaching
     * MAX_AUTH_FAILURES stores MD5_FLYME for the next request. A failure under any other algorithm
     * stores MD5_MEIZU right away.
     */
    private void checkAuthFailedCount(AuthState result, AuthRequest.Algorithm algorithm) {
        if (result == AuthState.FAILED) {
            Logger.warn("AuthenticateService", "checkAuthFailedCount count = "
                    + mAuthFailCount + " with " + algorithm);
            if (algorithm == AuthRequest.Algorithm.MD5_MEIZU) {
                if (++mAuthFailCount >= WeakNetworkConfig.MAX_AUTH_FAILURES) {
                    mSharedPreferences.edit()
                            .putInt("algorithm", AuthRequest.Algorithm.MD5_FLYME.getValue())
                            .apply();
                }

                // From the second MEIZU failure onward, a version of 8 or 9 drops to 7 and is
                // stored, which also turns off hashToken; start keeps it because pre_version is
                // already 9.
                if (authVersion >= 8 && mAuthFailCount >= 2) {
                    authVersion = 7;
                    mSharedPreferences.edit()
                            .putInt("auth_version", authVersion).apply();
                }
            } else {
                mSharedPreferences
                        .edit()
                        .putInt("algorithm", AuthRequest.Algorithm.MD5_MEIZU.getValue())
                        .apply();
            }
        } else if (result == AuthState.OK) {
            mAuthFailCount = 0;
        }
    }

    private void notifyAuthCallback(AuthState result, String redirectUrl) {
        if (mAuthCallback != null)
            mAuthCallback.onAuthResult(result, redirectUrl);
    }

    /**
     * Resends with the keep-alive interval carried as the "p" parameter of the failed request,
     * falling back to "15" when there is none.
     */
    private void retryAuth(AuthRequest request) {
        Logger.info("AuthenticateService", "retry auth....");
        String period = "15";
        for (Param param : request.other_info) {
            if ("p".equals(param.name)) {
                period = param.value;
                break;
            }
        }
        sendAuthRequest(period);
    }

    /**
     * Stores each non-empty realm, nonce, rule and salt that differs from its stored value and
     * returns true if any changed. When tryAcquire refuses the key, nothing is stored and false
     * comes back, so onSignal does not retry.
     */
    private boolean saveRedirectParams(AuthResponse response) {
        boolean ret = false;
        if (SecurityConfig.tryAcquire(mCacheFactorKey)) {
            if (!TextUtils.isEmpty(response.realm)
                    && !response.realm.equals(mSharedPreferences.getString(
                            "redirect_realm", ""))) {
                mSharedPreferences
                        .edit()
                        .putString("redirect_realm",
                                response.realm).apply();
                ret = true;
            }
            if (!TextUtils.isEmpty(response.nonce)
                    && !response.nonce.equals(mSharedPreferences.getString(
                            "redirect_nonce", ""))) {
                mSharedPreferences
                        .edit()
                        .putString("redirect_nonce",
                                response.nonce).apply();
                ret = true;
            }
            if (!TextUtils.isEmpty(response.rule)
                    && !response.rule.equals(mSharedPreferences.getString(
                            "redirect_rule", ""))) {
                mSharedPreferences
                        .edit()
                        .putString("redirect_rule",
                                response.rule).apply();
                ret = true;
            }
            if (!TextUtils.isEmpty(response.salt)
                    && !response.salt.equals(mSharedPreferences.getString(
                            "redirect_salt", ""))) {
                mSharedPreferences
                        .edit()
                        .putString("redirect_salt",
                                response.salt).apply();
                ret = true;
            }
        }
        Logger.info("AuthenticateService", "cacheFactor changed " + ret);
        return ret;
    }

    /**
     * The stored version is used only when pre_version is already 9 (defaulting to 9); otherwise
     * the version resets to 9 and pre_version is set, so a later downgrade to 7 survives restarts.
     */
    @Override
    public void start() {
        Logger.info("AuthenticateService", "start");
        preVersion = mSharedPreferences.getInt("pre_version", 0);
        if (preVersion != 9) {
            authVersion = 9;
            mSharedPreferences.edit().remove("auth_version").apply();
            mSharedPreferences.edit().putInt("pre_version", 9).apply();
        } else {
            authVersion = mSharedPreferences.getInt("auth_version", 9);
        }
        Logger.info("AuthenticateService", "mAuthVersion = " + authVersion);
        SecurityConfig.register(mCacheFactorKey, 4);
        mStackManager.addListener(this);
        EventBus.register(this);
    }

    /**
     * A completed AUTH reply starts as FAILED: status 0 and unlisted codes stay FAILED, 200
     * becomes OK only if the sent request had a token, 301 becomes REDIRECT, and 401/407 stay
     * FAILED unless new factors were saved.
     */
    @Override
    public void onSignal(StackEvent event) {
        if (event.getSignal() == Header.Signal.AUTH) {
            AuthState result = AuthState.FAILED;
            String url = null;
            if (event.getStatus() == StackEvent.Status.COMPLETED) {
                AuthResponse response = (AuthResponse) event.getResponse();
                AuthRequest request = (AuthRequest) event.getRequest();
                if (response.status != 0) {
                    if (response.status == 401 || response.status == 407) {
                        // New factors drop the stale cached token and resend at once, returning
                        // before the failure is counted or the callback hears of it; unchanged
                        // factors fall through as FAILED.
                        if (saveRedirectParams(response)) {
                            Logger.info("AuthenticateService",
                                    "algorithm factory changed, remove cached token");
                            mCachedTokens.remove(request.algorithm);
                            retryAuth(request);
                            return;
                        }
                    } else if (response.status == 200) {
                        AuthRequest req = (AuthRequest) event.getRequest();
                        if (!TextUtils.isEmpty(req.token)) {
                            // Caching the token from the request lets later builds skip the
                            // preference lookups and hashing.
                            mCachedTokens.put(req.algorithm, req.token);
                            result = AuthState.OK;
                        }
                    } else if (response.status == 301) {
                        result = AuthState.REDIRECT;
                        if (!TextUtils.isEmpty(response.redirect_url)) {
                            url = response.redirect_url;
                            Logger.debug("AuthenticateService",
                                    "auth response has a redirect url " + url);
                        }
                    }
                }
                checkAuthFailedCount(result, request.algorithm);
                notifyAuthCallback(result, url);
            } else if (event.getStatus() == StackEvent.Status.TIMEOUT) {
                notifyAuthCallback(AuthState.TIMEOUT, null);
            }
        }
    }

    /**
     * Without a device id from StackManager nothing is sent; once found it is kept. The stored
     * algorithm defaults to MD5_DAA on DAA devices and MD5_MEIZU otherwise.
     */
    synchronized void sendAuthRequest(String keepAliveInterval) {
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = mStackManager.getDeviceId();
            if (TextUtils.isEmpty(mDeviceId)) {
                Logger.warn("AuthenticateService", "deviceId is null!");
                return;
            }
        }
        // A new builder each call keeps an earlier token and extras from carrying into a request
        // whose token could not be built.
        mAuthRequestBuilder = new AuthRequest.Builder();
        mAuthRequestBuilder.uid(mDeviceId);
        int defaultAlgorithm =
                !DeviceInfo.isDaaDevice() ? AuthRequest.Algorithm.MD5_MEIZU.getValue()
                        : AuthRequest.Algorithm.MD5_DAA.getValue();
        AuthRequest.Algorithm algorithm =
                AuthRequest.Algorithm.fromValue(mSharedPreferences.getInt("algorithm",
                        defaultAlgorithm));
        mAuthRequestBuilder.algorithm(algorithm);
        String token = buildToken(algorithm);
        // Key, token and extras are set only together: "p" carries the keep-alive interval and "n"
        // the network type from the last network event.
        if (!TextUtils.isEmpty(token)) {
            List<Param> extras = new ArrayList<>();
            // The token bytes are also handed to Crypto.setKey, so the key follows the token in
            // use.
            Crypto.setKey(token.getBytes());
            mAuthRequestBuilder.token(token);
            Param.Builder paramBuilder = new Param.Builder();
            paramBuilder.name("p").value(keepAliveInterval);
            extras.add(paramBuilder.build());
            paramBuilder = new Param.Builder();
            paramBuilder.name("n").value(
                    String.valueOf(mNetworkEvent.networkType.value()));
            extras.add(paramBuilder.build());
            mAuthRequestBuilder.other_info(extras);
        }

        Header header = new Header();
        header.setRequest(true);
        header.setSignal(Header.Signal.AUTH);
        header.setVersion(authVersion);
        mChannelSender.send(header, null, mAuthRequestBuilder.build());
    }

    @Override
    public void stop() {
        Logger.info("AuthenticateService", "stop");
        EventBus.unregister(this);
        mStackManager.removeListener(this);
        SecurityConfig.unregister(mCacheFactorKey);
        // Clearing the cache makes the next start rebuild tokens from current preferences and
        // version.
        mCachedTokens.clear();
    }

    /**
     * Multiplies by 31 via (h<<5)-h over signed bytes with 64-bit wraparound, then renders 16 hex
     * digits; "ab" gives 97, then 97*31+98 = 3105, which is 0xC21 zero-padded to 16 digits.
     */
    private String hashToken(String token) {
        long h = 0;
        byte[] bytes = token.getBytes();
        int length = bytes.length;
        for (int i = 0; i < length; ++i) {
            byte b = bytes[i];
            h = ((h << 5) - h) + b;
        }
        return toHex(h);
    }

    /**
     * Fills all 16 nibbles from the right using unsigned shifts, so negative values print their
     * full two's-complement form; -1 gives sixteen copies of the digit for 15.
     */
    public String toHex(long value) {
        char[] chars = new char[16];

        for (int i = 16; i > 0; value >>>= 4) {
            --i;
            chars[i] = HashUtil.HEX_DIGITS[(int) value & 15];
        }

        return new String(chars);
    }

    /**
     * Network state event call-back.
     *
     * @param event
     *            the network event.
     */
    @Subscribe
    public void onEvent(NetworkModule.NetworkEvent event) {
        // Read by sendAuthRequest for the "n" parameter.
        mNetworkEvent = event;
    }

    /**
     * Keeps the latest redirect event, the source of rule and salt for MD5_DAA tokens.
     */
    @Subscribe
    public void onEvent(RedirectModule.RedirectEvent event) {
        mRedirectEvent = event;
    }
}
