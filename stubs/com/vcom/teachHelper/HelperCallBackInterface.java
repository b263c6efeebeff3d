// Stand-in for the maker's classroom teaching-machine library (com.vcom.teachHelper): the
// callback interface through which it reports the teaching machines and PPT control.
package com.vcom.teachHelper;

public interface HelperCallBackInterface {
    void InvokeFailNotify();

    void PPTIndexNotify(int index);

    void loginStatusNotify(String json);

    void openPPTRetNotify(String json);

    void serverDeleteNotify(String json);

    void serverDisplayNotify(int x, int y);

    void serverFoundNotify(String json);

    void uploadFileNotify(int channel, int progress);
}
