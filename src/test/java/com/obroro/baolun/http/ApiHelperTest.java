package com.obroro.baolun.http;

import com.obroro.baolun.Rider;
import com.obroro.baolun.http.core.HttpCancel;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.FaultModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ApiHelper's cancel bookkeeping, with real requests to the stub server answered on the phone's main looper. */
public class ApiHelperTest extends Rider {
    final List<String> answered = new ArrayList<>();

    /** Sends the fault list request (open to anyone); its answer is noted under name. */
    void send(ApiHelper helper, final String name) {
        helper.getFaultList(null, null, null, new ApiCallback<FaultModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, FaultModel data) {
                answered.add(name + " " + data.code);
            }
        });
    }

    /** Lets time pass until n answers came (at most 4 s), and a little more for any answer that shouldn't come. */
    List<String> answers(int n) {
        for (int i = 0; i < 40 && answered.size() < n; i++) run("wait 0.1");
        run("wait 0.2");
        Collections.sort(answered);
        return answered;
    }

    @Test
    public void aTagCancelsItsOlderRequestAndOnceClearsTheTag() {
        ApiHelper helper = new ApiHelper(app);
        helper.attachTag("t").once(false);
        send(helper, "a");
        HttpCancel a = helper.cancelMap.get("t").get(0);
        send(helper, "b");
        assertTrue(a.isCanceled());
        HttpCancel b = helper.cancelMap.get("t").get(0);
        assertEquals(Arrays.asList(b), helper.cancelMap.get("t"));
        helper.cancelTag(false);
        send(helper, "c"); // runs beside b
        assertFalse(b.isCanceled());
        assertEquals(2, helper.cancelMap.get("t").size());
        assertEquals(Arrays.asList("b 10000", "c 10000"), answers(2));
        assertTrue(helper.cancelMap.get("t").isEmpty()); // finished requests leave their list

        answered.clear();
        helper.attachTag("u").cancelTag(true).once(true);
        send(helper, "d");
        send(helper, "e"); // untagged now: d goes on
        assertEquals(1, helper.cancelMap.get("u").size());
        assertEquals(1, helper.cancels.size());
        assertFalse(helper.cancelMap.get("u").get(0).isCanceled());
        assertEquals(Arrays.asList("d 10000", "e 10000"), answers(2));
        assertTrue(helper.cancelMap.get("u").isEmpty() && helper.cancels.isEmpty());
    }

    @Test
    public void cancelAllCancelsEverythingOfItsHelperAndNothingCallsBack() {
        ApiHelper helper = new ApiHelper(app), other = new ApiHelper(app);
        send(helper, "a");
        helper.attachTag("t");
        send(helper, "b");
        send(other, "c");
        List<HttpCancel> handles = new ArrayList<>(helper.cancels);
        handles.addAll(helper.cancelMap.get("t"));
        assertEquals(2, handles.size());
        helper.cancelAll();
        for (HttpCancel h : handles) assertTrue(h.isCanceled());
        assertTrue(helper.cancels.isEmpty() && helper.cancelMap.isEmpty());
        assertEquals(Arrays.asList("c 10000"), answers(1));
    }
}
