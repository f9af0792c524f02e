// Stand-in for FFmpegAndroid (see FFmpeg): the callbacks of running a command.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {}
    public void onProgress(String message) {}
    public void onSuccess(String message) {}
    public void onFailure(String message) {}
    public void onFinish() {}
}
