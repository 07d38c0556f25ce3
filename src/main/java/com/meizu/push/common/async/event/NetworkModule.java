/*
 * Watches system connectivity broadcasts and republishes them as NetworkEvent objects through the
 * BaseEventModule machinery. onLoad registers a receiver on the application context and onUnload
 * removes it, so the two must be paired, with onUnload after onLoad. On each broadcast the
 * receiver reads the current state from NetworkUtils and maps the platform type and subtype to the
 * module's own Type. It posts the event only when it differs from the last one, which is also what
 * getLastEvent returns.
 */
package com.meizu.push.common.async.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.meizu.push.common.log.Logger;
import com.meizu.push.common.util.NetworkUtils;

public class NetworkModule extends BaseEventModule {
    private Context context;
    private ConnectivityReceiver receiver;
    private NetworkEvent lastEvent;

    public NetworkModule(Context context) {
        // Keeping the application context means the receiver registration is not tied to the
        // lifetime of the activity or service passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onLoad() {
        Logger.i("NetworkModule", "onLoad");
        receiver = new ConnectivityReceiver();
        // Intent filters
        IntentFilter filter = new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE");
        // ANY_DATA_STATE is added alongside CONNECTIVITY_CHANGE, so mobile data state broadcasts
        // also trigger a recheck.
        filter.addAction("android.intent.action.ANY_DATA_STATE");
        context.registerReceiver(receiver, filter);

    }

    @Override
    protected void onUnload() {
        Logger.i("NetworkModule", "onUnload");
        // Android throws IllegalArgumentException when the receiver is not registered, so calling
        // onUnload twice or before onLoad fails.
        context.unregisterReceiver(receiver);
    }

    @Override
    protected Class<?> getEventClass() {
        return NetworkEvent.class;
    }

    @Override
    protected Object getLastEvent() {
        return lastEvent;
    }

    private class ConnectivityReceiver extends BroadcastReceiver {


        /**
         * TYPE_MOBILE is split by subtype into 2G, 3G or 4G, with MOBILE_XG for any subtype not
         * listed. For example, TYPE_MOBILE with NETWORK_TYPE_HSPA gives MOBILE_3G. Any network
         * type other than mobile, wifi, bluetooth or ethernet becomes OTHER.
         */
        private Type resolveType(NetworkUtils.NetworkState networkState) {
            Type type;
            switch (networkState.type) {
                case ConnectivityManager.TYPE_MOBILE:
                    switch (networkState.subtype) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            type = Type.MOBILE_4G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            type = Type.MOBILE_2G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            type = Type.MOBILE_3G;
                            break;

                        default:
                            type = Type.MOBILE_XG;
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = Type.WIFI;
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    type = Type.BLUETOOTH;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    type = Type.ETHERNET;
                    break;
                default:
                    type = Type.OTHER;
                    break;
            }
            return type;
        }


        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.v("NetworkModule", "on receive network changed");
            NetworkUtils.NetworkState networkState = NetworkUtils.getNetworkState(context);
            NetworkEvent event = new NetworkEvent();
            // With no state available, the event keeps its defaults: key null, connected false and
            // type NULL. These still differ from a connected event, so the change gets posted.
            if (networkState != null) {
                event.connected = networkState.connected;
                event.key = networkState.key;
                event.networkType = resolveType(networkState);
            }
            // Only post when the network state actually changed
            if (!event.equals(lastEvent)) {
                lastEvent = event;
                // The first broadcast always posts, because lastEvent starts null and equals
                // returns false for null.
                postEvent(lastEvent, 200);
            }
        }
    }

    public static enum Type {
        /**
         * Each constant carries a fixed numeric code returned by value(). The codes do not follow
         * declaration order, so use value() rather than ordinal().
         */
        NULL(-1), WIFI(4), BLUETOOTH(7), MOBILE_2G(1), MOBILE_3G(2), MOBILE_4G(3), MOBILE_XG(8), ETHERNET(9), OTHER(0);
        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    public static class NetworkEvent {
        public String key;
        public boolean connected;
        public Type networkType = Type.NULL;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final NetworkEvent that = (NetworkEvent) o;

            // Keys are compared null-safely: two null keys match, but a null key and a non-null
            // key do not.
            return connected == that.connected && !(key != null ? !key.equals(that.key) : that.key != null) && networkType == that.networkType;

        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, so equal events always hash
            // equally.
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (connected ? 1 : 0);
            result = 31 * result + (networkType != null ? networkType.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "NetworkModule.Event{" +
                    "key='" + key + '\'' +
                    ", isConnected=" + connected +
                    ", type=" + networkType +
                    '}';
        }
    }

}
