// Stand-in for FFmpegAndroid (see FFmpeg): the callbacks of loading the binary.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {}
    public void onSuccess() {}
    public void onFailure() {}
    public void onFinish() {}
}
