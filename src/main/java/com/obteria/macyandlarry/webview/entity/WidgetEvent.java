package com.obteria.macyandlarry.webview.entity;

/**
 * 录音弹窗发给页面的事件
 */
public enum WidgetEvent {
    WDGE_UPLOAD_OK,       // 录音上传成功, data: 文件名
    WDGE_BEISONG,         // 背诵, data: 1 开始 / 2 结束
    WDGE_LANGDU,          // 朗读, data: 2
    WDGE_PAIHANGBANG,     // 排行榜, data: null
    WDGE_GET_DIALOGSIZE   // 弹窗高度, data: px
}
