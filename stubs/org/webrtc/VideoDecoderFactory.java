/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. The codecs are webrtc-java's own, so the factory only marks the choice.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
