/*
 * Version and image address of the online ranking picture.
 */
package com.up.ads.bean;

/**
 * 在线排名图片的配置
 */
public class RankConfig {
    public String version;
    public String imageUrl;
}
