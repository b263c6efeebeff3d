package com.obteria.macyandlarry.webview.entity;

/**
 * 录音弹窗发给页面的事件
 */
public enum WidgetEvent {
    WDGE_UPLOAD_OK(1),       // 录音上传成功, data: 文件名
    WDGE_BEISONG(2),         // 背诵, data: 1 开始 / 2 结束
    WDGE_LANGDU(3),          // 朗读, data: 2
    WDGE_PAIHANGBANG(4),     // 排行榜, data: null
    WDGE_GET_DIALOGSIZE(5);  // 弹窗高度, data: px

    private final int value;

    WidgetEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static WidgetEvent fromValue(int value) {
        for (WidgetEvent event : values()) {
            if (event.value == value) {
                return event;
            }
        }
        throw new IllegalArgumentException("unknown widget event " + value);
    }
}
