// The start: runs MainActivity under Robolectric with the desktop stand-in in the same process and
// reads one command a line from standard input; see the README for the commands.
package com.veltevia.console.stubs;

import android.net.Uri;

import com.veltevia.console.e2ee.PairingLinks;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleStart {
    private ConsoleHost host;
    private int shownMessages;
    private String shownStatus = "";

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.err));
        System.exit(core.run(ConsoleStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        DesktopStandIn desktop = new DesktopStandIn(Integer.getInteger("desktop.port", 0));
        desktop.start();
        host = new ConsoleHost(desktop);
        System.out.println("电脑已启动，配对文本：" + desktop.newPairingText());
        open();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception error) {
                System.out.println("命令没有执行：" + error);
            }
            print();
            for (int tick = 0; tick < 10; tick++) {
                host.run(20);
                print();
            }
        }
        if (!host.activity().isDestroyed()) {
            host.close();
        }
        desktop.stop();
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "type":
                host.type(rest);
                break;
            case "paste": {
                // The desktop shows a fresh pairing text; a key typed after the link replaces its own.
                String text = host.desktop.newPairingText();
                host.type(rest.isEmpty() ? text : PairingLinks.find(text) + " " + rest);
                break;
            }
            case "save":
                host.pressSave();
                break;
            case "post":
                host.post(rest);
                break;
            case "request": {
                String[] parts = rest.split(" ", 2);
                host.post(parts[0], parts.length > 1 ? parts[1] : "{}");
                break;
            }
            case "share": {
                String[] parts = rest.split("\\|", 2);
                host.share(parts[0].trim(), Arrays.stream(parts[1].trim().split("\\s+")).map(File::new)
                        .toArray(File[]::new));
                break;
            }
            case "choose": {
                Uri[] received = host.choose(Arrays.stream(rest.split("\\s+")).filter(name -> !name.isEmpty())
                        .map(File::new).toArray(File[]::new));
                System.out.println("页面文件框收到：" + (received == null ? "无"
                        : Arrays.stream(received).map(Uri::toString).collect(Collectors.joining(" "))));
                break;
            }
            case "allow":
                host.allow();
                break;
            case "desktop":
                if ("quit".equals(rest)) {
                    host.desktop.stop();
                } else if ("open".equals(rest)) {
                    host.desktop.start();
                } else if ("forget".equals(rest)) {
                    host.desktop.forgetPhones();
                }
                break;
            case "close":
                host.close();
                break;
            case "open":
                open();
                break;
            case "wait":
                for (long left = (long) (Double.parseDouble(rest) * 1000); left > 0; left -= 20) {
                    host.run(20);
                    print();
                }
                break;
            case "show":
                System.out.println("状态：" + host.status() + "\n详情：" + host.detail().replace('\n', ' ')
                        + "\n页面：" + host.webView().getUrl() + (host.webView().getUrl() == null ? "" : " 已加载")
                        + "\n剪贴板：" + host.clipboard() + "\n通知：" + host.notificationText()
                        + "\n边缘条：" + host.edgeColor() + "\n权限请求：" + host.permissionRequests());
                break;
            default:
                System.out.println("未知命令：" + words[0]);
        }
    }

    private void open() throws Exception {
        shownMessages = host.page.size();
        for (String loaded : host.open()) {
            System.out.println("页面加载 " + loaded);
        }
    }

    private void print() {
        if (!host.status().equals(shownStatus)) {
            shownStatus = host.status();
            System.out.println("状态：" + shownStatus);
        }
        for (; shownMessages < host.page.size(); shownMessages++) {
            JSONObject message = host.page.get(shownMessages);
            System.out.println("页面收到：" + message);
        }
    }
}
