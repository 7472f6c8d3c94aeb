// Stand-in for ShareSDK's WXAppExtendObject: the app's own information in a WeChat message.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
