package com.calsanor.nativeaudio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 音频调用 Android 端实现。
 * 提供接口清单:
 * <ul>
 * <li>PlaySound 播放音频</li>
 * <li>LoadSound 加载音频</li>
 * <li>UnloadSound 卸载音频</li>
 * </ul>
 */
public class NativeAudio {

    //用于记录已经加载完毕的音频 ID
    private Set<Integer> soundsSet = Collections.synchronizedSet(new HashSet<Integer>());
    //声音池，可以实现多个声音同时播放
    private SoundPool soundPool;
    //当前 Activity
    private final Activity unityActivity;

    /**
     * On API levels below 21 the pool plays at most 10 streams at once, on the music stream.
     */
    public NativeAudio(Activity unityActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //设置 SoundPool 的格式
            // 第一个 int 参数，设置一起播放的个数
            // 第二个 int 参数，设置声音的资源类型
            // 第三个 int 参数，一般设置为 0，目前没有实际用处
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        } else {
            //设置 SoundPool 的格式
            soundPool = new SoundPool.Builder().build();
        }
        //获取 Unity 当前活动的 Activity
        this.unityActivity = unityActivity;

        // Every successful load plays once right away. Failed loads never enter the set, so they
        // cannot be played.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                //加载成功后播放声音
                if (status == 0) {
                    // The ID must be added before PlaySound, because PlaySound refuses IDs missing
                    // from the set.
                    soundsSet.add(sampleId);
                    PlaySound(sampleId);
                }

            }
        });
    }

    /**
     * 播放特定音频
     *
     * @param sKey 加载成功后的音频 ID，系统分配
     */
    public void PlaySound(final int sKey) {
        // Rejects 0, IDs whose load has not finished, failed loads and unloaded IDs. Only a log
        // line is written.
        if (soundsSet.contains(sKey) && sKey != 0) {
            //如果有资源就播放声音
            unityActivity.runOnUiThread(new Runnable() {
                // The play call is posted to the UI thread, so it runs after this method returns.
                public void run() {
                    soundPool.play(sKey, 1, 1, 1, 0, 1f);
                }
            });
        } else {
            Log.e("unity", "playSound File has not been loaded!");
        }
    }


    /**
     * 播放特定音频
     *
     * @param sKey    加载成功后的音频 ID，系统分配
     * @param sVolume 音量
     */
    public void PlaySound(final int sKey, final float sVolume) {
        if (soundsSet.contains(sKey) && sKey != 0) {
            //如果有资源就播放声音
            unityActivity.runOnUiThread(new Runnable() {
                public void run() {
                    soundPool.play(sKey, sVolume, sVolume, 1, 0, 1f);
                }
            });
        } else {
            Log.e("unity", "playSound File has not been loaded!");
        }
    }

    /**
     * 播放特定音频
     *
     * @param sKey        加载成功后的音频 ID，系统分配
     * @param leftVolume  左声道音量
     * @param rightVolume 右声道音量
     * @param priority    优先级
     * @param loop        是否循环。-1表示循环，0表示不循环
     * @param rate        播放速率。值越大，播放的越快。取值范围为 0.5~2
     */
    public void PlaySound(final int sKey, final float leftVolume, final float rightVolume, final int priority, final int loop, final float rate) {
        if (soundsSet.contains(sKey) && sKey != 0) {
            //如果有资源就播放声音
            unityActivity.runOnUiThread(new Runnable() {
                public void run() {
                    soundPool.play(sKey, leftVolume, rightVolume, priority, loop, rate);
                }
            });
        } else {
            Log.e("unity", "playSound File has not been loaded!");
        }
    }

    /**
     * 加载音频资源
     *
     * @param sound 音频文件名，包含后缀
     * @return 加载后的音频 ID，ID 用于播放音频
     */
    public int LoadSound(String sound) {
        AssetFileDescriptor afd = null;
        try {
            // A missing asset throws here. The caller then gets -1 instead of a pool ID.
            afd = unityActivity.getAssets().openFd(sound);
        } catch (IOException e) {
            Log.e("unity", "loadSound File does not exist!");
            return -1;
        }
        // 将音频资源加载到 SoundPool 中
        int soundId = soundPool.load(afd, 1);
        try {
            // A failed close is ignored and the ID is still returned.
            afd.close();
        } catch (IOException e) {
        }
        // The ID is returned before loading ends. PlaySound with it is refused until the load
        // callback has added it.
        return soundId;
    }

    /**
     * 根据 ID 卸载音频文件
     *
     * @param soundID 要卸载的音频文件 ID
     */
    public void UnloadSound(int soundID) {
        if (soundPool.unload(soundID)) {
            // The ID is dropped from the set only when the pool confirms the unload.
            soundsSet.remove(soundID);
        } else {
            Log.e("unity", "unloadSound File has not been loaded!");
        }
    }
}
