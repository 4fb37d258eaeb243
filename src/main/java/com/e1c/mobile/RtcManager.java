/*
 * Keeps one registry per process, created on the first getInstance call. It maps integer ids to
 * video tracks and to image holders, and holds a single EglBase made on first request. Every
 * instance method locks the registry object, so lookups and changes from different threads run one
 * at a time.
 */
package com.e1c.mobile;

import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

/**
 * The call's registry: video tracks (local camera and remote streams) and shared screen images
 * under the ids the engine gets as "videoTrack", and the EglBase the renderer views share.
 */
public class RtcManager {
    private static RtcManager instance;

    private EglBase eglBase;
    private final SparseArray<VideoTrack> videoTracks = new SparseArray<>();
    private final SparseArray<ImageHolder> imageHolders = new SparseArray<>();

    public static synchronized RtcManager getInstance() {
        if (instance == null)
            instance = new RtcManager();
        return instance;
    }

    public synchronized EglBase getEglBase() {
        if (eglBase == null)
            eglBase = EglBase.create();
        return eglBase;
    }

    /**
     * Local and remote tracks share one map, so registering either kind under an id replaces
     * whatever track held that id.
     */
    public synchronized void setLocalVideoTrack(int id, VideoTrack track) {
        videoTracks.put(id, track);
    }

    public synchronized void setRemoteVideoTrack(int id, VideoTrack track) {
        videoTracks.put(id, track);
    }

    /**
     * Gives null for an id never set or already removed.
     */
    public synchronized VideoTrack getVideoTrack(int id) {
        return videoTracks.get(id);
    }

    public synchronized void removeVideoTrack(int id) {
        videoTracks.remove(id);
    }

    public synchronized void setImageHolder(int id, ImageHolder holder) {
        imageHolders.put(id, holder);
    }

    public synchronized ImageHolder getImageHolder(int id) {
        return imageHolders.get(id);
    }

    public synchronized void removeImageHolder(int id) {
        imageHolders.remove(id);
    }

    /**
     * Drops every track and holder reference but keeps the EglBase, so getEglBase goes on
     * returning the same one.
     */
    public synchronized void releaseAll() {
        videoTracks.clear();
        imageHolders.clear();
    }
}
