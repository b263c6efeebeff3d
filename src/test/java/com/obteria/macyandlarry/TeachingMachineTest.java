/*
 * Checks that the callback PhotoSharedActivity registers with TeachHelper turns each device
 * notification into a PCEventEntity on the default EventBus. The test records each event as a
 * short string so that one list comparison covers the order, the content and which notifications
 * post nothing.
 */
package com.obteria.macyandlarry;

import android.content.Intent;
import com.google.gson.Gson;
import com.obteria.macyandlarry.activity.cloudfolder.PhotoSharedActivity;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.vcom.teachHelper.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.util.*;
import de.greenrobot.event.EventBus;
import static org.junit.Assert.*;

/** Photo sharing registers the device callbacks; each news of the teaching machine reaches EventBus. */
@RunWith(RobolectricTestRunner.class)
public class TeachingMachineTest {
    /**
     * Filled by onEvent in posting order, as type followed by a space and the payload.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * EventBus finds this method once the test registers. Type 5 events keep their code and
     * message; other events keep data that is a String or Integer as it is, and turn any other
     * data into Gson JSON.
     */
    public void onEvent(PCEventEntity e) {
        Object data = e.data instanceof String || e.data instanceof Integer ? e.data : new Gson().toJson(e.data);
        events.add(e.type + " " + (e.type == 5 ? e.code + " " + e.message : data));
    }

    @After
    public void tearDown() {
        // Unregisters so the shared default bus keeps no subscriber from this test.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void eachCallbackPostsItsEvent() throws Exception {
        // Clearing the callback first means getCallBack can only return the one the activity
        // registered while starting.
        TeachHelper.setCallBack(null);
        AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), PhotoSharedActivity.class));
        // Registering after the start keeps any events posted during startup out of the list.
        EventBus.getDefault().register(this);
        HelperCallBackInterface machine = TeachHelper.getCallBack();

        machine.serverFoundNotify("{\"uuid\":\"u1\",\"name\":\"教室一\",\"ip\":\"10.0.0.8\"}");
        machine.serverFoundNotify("{\"uuid\":\"u1\",\"name\":\"教室一\",\"ip\":\"10.0.0.8\"}");
        machine.loginStatusNotify("{\"code\":0,\"message\":\"ok\"}");
        machine.openPPTRetNotify("{\"code\":0,\"message\":\"opened\",\"count\":2,\"content\":[\"p1\",\"p2\"]}");
        machine.PPTIndexNotify(2);
        machine.serverDisplayNotify(1920, 1080);
        machine.uploadFileNotify(2, 45);
        machine.InvokeFailNotify();
        machine.serverDeleteNotify("{\"uuid\":\"u9\"}");
        machine.serverDeleteNotify("{\"uuid\":\"u1\"}");
        machine.serverDeleteNotify("{\"uuid\":\"u1\"}");
        machine.loginStatusNotify("not json");

        String device = "{\"uuid\":\"u1\",\"name\":\"教室一\",\"ip\":\"10.0.0.8\"}";
        // Both found notices post, even for the same device. Of the three deletes only one posts,
        // for the known u1; the unknown u9 and the repeated u1 post nothing, and neither does the
        // unparsable login text. PPT content comes out as data, and the display size is joined as
        // width:height.
        assertEquals(List.of("2 " + device, "2 " + device, "5 0 ok",
                "0 {\"code\":0,\"message\":\"opened\",\"count\":2,\"data\":[\"p1\",\"p2\"]}",
                "4 2", "1 1920:1080", "6 2:45", "8 ", "3 u1"), events);
    }
}
