// Stand-in for FFmpegAndroid (its ffmpeg is a native binary for phone CPUs, which can't run on this host): the members
// this app calls. Loading has nothing to load; running a command reports that no ffmpeg is available.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FFmpeg {
    private static FFmpeg instance;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        handler.onSuccess();
        handler.onFinish();
    }

    public void execute(String[] command, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        handler.onStart();
        handler.onFailure("ffmpeg is not available on this host");
        handler.onFinish();
    }
}
