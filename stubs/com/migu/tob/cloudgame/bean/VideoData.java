// Stand-in for the cloud-game client SDK's video data bean: no member of it is used.
package com.migu.tob.cloudgame.bean;

public class VideoData {
}
