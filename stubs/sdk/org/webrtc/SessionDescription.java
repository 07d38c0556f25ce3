// Stand-in for libjingle's org.webrtc.SessionDescription.
package org.webrtc;

public class SessionDescription {
    /**
     * Lacks libjingle's PRANSWER type.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
