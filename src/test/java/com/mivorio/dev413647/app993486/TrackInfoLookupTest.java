package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream-statistics lookup's answers for pages that are not statistics, and for no page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private final ScreenTestSupport support = new ScreenTestSupport();

    @Test
    public void aFailedLookupReportsWhyThenAnEmptyResult() throws Exception {
        assertEquals("-1 <p>It works</p> | empty", lookUp("<p>It works</p>", true));
        assertEquals("-3 <body>1,1,x,4,5,6,Title</body> | empty", lookUp("<body>1,1,x,4,5,6,Title</body>", true));
        assertEquals("-2 null | empty", lookUp("", false));
    }

    private String lookUp(String page, boolean running) throws Exception {
        HttpServer server = ScreenTestSupport.serve("/7.html", page);
        if (!running) {
            server.stop(0);
        }
        List<String> calls = new ArrayList<>();
        new OnlineInfoTask(new OnlineInfoTask.ResultListener() {
            @Override
            public void onResult(TrackInfo info) {
                assertSame(TrackInfo.empty(), info);
                calls.add("empty");
            }

            @Override
            public void onError(String html, int type) {
                calls.add(type + " " + html);
            }
        }).execute(ScreenTestSupport.url(server, "/stream"));
        support.await(() -> calls.size() == 2);
        server.stop(0);
        return String.join(" | ", calls);
    }
}
