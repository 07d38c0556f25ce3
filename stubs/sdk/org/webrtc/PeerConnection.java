// Stand-in for libjingle's org.webrtc.PeerConnection: a pure-Java engine that carries no media but goes through
// the offer/answer and ICE steps. Like libjingle, it reports on its own signaling thread, in call order.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries no media and checks nothing about the peer: unlike libjingle, it never reports a failure
 * through onSetFailure, and it never calls onIceConnectionReceivingChange, onRemoveStream,
 * onDataChannel or onRenegotiationNeeded.
 */
public class PeerConnection {
    public enum IceTransportsType { ALL }

    public enum BundlePolicy { BALANCED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public enum IceGatheringState { GATHERING, COMPLETE }

    /**
     * CONNECTED is the only state this engine reports, where libjingle also passes through states
     * such as CHECKING and can report FAILED or DISCONNECTED.
     */
    public enum IceConnectionState { CONNECTED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    // the host candidate's address
    private final DatagramSocket socket;
    private final long sessionId = System.currentTimeMillis();
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteCandidate;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addStream(final MediaStream stream) {
        signalingThread.execute(() -> localStreams.add(stream));
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        signalingThread.execute(() -> {
            List<String> kinds = new ArrayList<String>();
            if (hasLocalTrack("audio") || wants(constraints, "OfferToReceiveAudio")) {
                kinds.add("audio");
            }
            if (hasLocalTrack("video") || wants(constraints, "OfferToReceiveVideo")) {
                kinds.add("video");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds)));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remoteDescription == null) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            // the answer takes the offer's media sections
            List<String> kinds = new ArrayList<String>();
            for (String line : remoteDescription.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    kinds.add(line.substring(2, line.indexOf(' ')));
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds)));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(() -> {
            localDescription = sdp;
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // one host candidate per media section
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            int index = 0;
            for (String line : sdp.description.split("\r\n")) {
                // Each a=mid line gets one host candidate on the loopback socket, where libjingle
                // gathers candidates on the device's real interfaces and from the configured ICE
                // servers.
                if (line.startsWith("a=mid:")) {
                    observer.onIceCandidate(new IceCandidate(line.substring(6), index++,
                            "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host generation 0"));
                }
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkConnected();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(() -> {
            remoteDescription = sdp;
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            // the streams the remote side sends: "a=msid:<stream label> <track id>" in its media sections
            Map<String, MediaStream> streams = new LinkedHashMap<String, MediaStream>();
            String kind = "";
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    kind = line.substring(2, line.indexOf(' '));
                } else if (line.startsWith("a=msid:")) {
                    String[] msid = line.substring(7).split(" ");
                    MediaStream stream = streams.get(msid[0]);
                    if (stream == null) {
                        stream = new MediaStream(msid[0]);
                        streams.put(msid[0], stream);
                    }
                    if ("audio".equals(kind)) {
                        stream.addTrack(new AudioTrack(msid[1]));
                    } else if ("video".equals(kind)) {
                        stream.addTrack(new VideoTrack(msid[1]));
                    }
                }
            }
            for (MediaStream stream : streams.values()) {
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /**
     * The candidate's content is ignored and nothing is returned, where libjingle's
     * addIceCandidate returns whether the candidate was accepted.
     */
    public void addIceCandidate(IceCandidate candidate) {
        signalingThread.execute(() -> {
            remoteCandidate = true;
            checkConnected();
        });
    }

    public void dispose() {
        signalingThread.shutdownNow();
        socket.close();
    }

    private void checkConnected() {
        // Declares CONNECTED as soon as both descriptions and any remote candidate are present,
        // with none of the connectivity checks that libjingle's ICE runs.
        if (!connected && localDescription != null && remoteDescription != null && remoteCandidate) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (!("audio".equals(kind) ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<MediaConstraints.KeyValuePair>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (key.equals(pair.getKey())) {
                return "true".equals(pair.getValue());
            }
        }
        return false;
    }

    private String sdp(List<String> kinds) {
        // The SDP has no ice-ufrag, fingerprint or rtpmap lines, which libjingle's descriptions
        // carry.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : kinds) {
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append("audio".equals(kind) ? 111 : 100)
                    .append("\r\na=mid:").append(kind).append("\r\n");
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : "audio".equals(kind) ? stream.audioTracks : stream.videoTracks) {
                    sdp.append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }
}
