package com.veltevia.console;

import static org.junit.Assert.assertTrue;

import com.veltevia.console.stubs.ConsoleStart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void pipedCommandsPairAndPrintThePagesResponse() throws Exception {
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("paste\nsave\nwait 4\nshow\nrequest task.refresh {}\n"
                .getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            new ConsoleStart().run();
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text, text.contains("状态：已连接电脑。\n详情：电脑：演示电脑"));
        assertTrue(text, text.contains("\"requestId\":\"req-1\",\"ok\":true"));
    }
}
