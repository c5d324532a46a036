/*
 * Stand-in for the operator's server (sign-in and billing), for trying the app and for its tests.
 * It keeps accounts in memory and answers the VOS calls under /yaloe/*.do with
 * <Root><ret>...</ret></Root>. SMS texts it would send are printed to its console. As a billing
 * stand-in it accepts no top-up card unless a test has added that card with addCard.
 *
 * Run: java stubs/server/OperatorServer.java [port] [apk file to offer as an update]
 */
package com.jalvoria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OperatorServer {

    static class Account {
        String password;
        BigDecimal balance = BigDecimal.ZERO;

        Account(String password) {
            this.password = password;
        }
    }

    static class Card {
        final String password;
        final BigDecimal value;
        boolean used;

        Card(String password, BigDecimal value) {
            this.password = password;
            this.value = value;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Card> cards = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Random random = new Random();
    private final File apk;
    private final HttpServer http;
    private boolean smsRequired = true;
    private boolean passwordBySms = false;

    public OperatorServer(int port, File apk) throws IOException {
        this.apk = apk;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
        File apk = args.length > 1 ? new File(args[1]) : null;
        OperatorServer server = new OperatorServer(port, apk);
        server.start();
        System.out.println("Operator server stand-in on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized void addAccount(String number, String password, String balance) {
        Account a = new Account(password);
        a.balance = new BigDecimal(balance);
        accounts.put(number, a);
    }

    /** Only a test's own call makes a top-up card valid. */
    public synchronized void addCard(String cardno, String cardpwd, String value) {
        cards.put(cardno, new Card(cardpwd, new BigDecimal(value)));
    }

    public synchronized void setSmsRequired(boolean required) {
        smsRequired = required;
    }

    public synchronized void setPasswordBySms(boolean bySms) {
        passwordBySms = bySms;
    }

    /** The last SMS text "sent" to number, or null. */
    public synchronized String lastSms(String number) {
        return lastSms.get(number);
    }

    public synchronized String password(String number) {
        Account a = accounts.get(number);
        return a == null ? null : a.password;
    }

    private void sms(String number, String text) {
        lastSms.put(number, text);
        System.out.println("SMS to " + number + ": " + text);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] reply;
        String type = "text/xml; charset=UTF-8";
        if (path.endsWith("/Yaloe.apk") && apk != null) {
            reply = Files.readAllBytes(apk.toPath());
            type = "application/vnd.android.package-archive";
        } else {
            Map<String, String> req = parse(ex.getRequestBody().readAllBytes());
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
            String ret;
            synchronized (this) {
                ret = answer(name, req, "http://127.0.0.1:" + getPort());
            }
            if (ret == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>" + ret + "</Root>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parse(byte[] body) {
        Map<String, String> map = new HashMap<>();
        if (body.length == 0) {
            return map;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            NodeList list = root.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(n.getNodeName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            System.out.println("Unreadable request: " + e.getMessage());
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String ret(int code, String... pairs) {
        StringBuilder sb = new StringBuilder("<ret><code>" + code + "</code>");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            sb.append('<').append(pairs[i]).append('>').append(esc(pairs[i + 1]))
                    .append("</").append(pairs[i]).append('>');
        }
        return sb.append("</ret>").toString();
    }

    /** The account named by account (or, when empty, by msisdn), if its password is right. */
    private Account checked(Map<String, String> req, boolean withPassword) {
        String number = req.getOrDefault("account", "");
        if (number.isEmpty()) {
            number = req.getOrDefault("msisdn", "");
        }
        Account a = accounts.get(number);
        if (a == null || (withPassword && !a.password.equals(req.get("password")))) {
            return null;
        }
        return a;
    }

    private String answer(String call, Map<String, String> req, String base) {
        String msisdn = req.getOrDefault("msisdn", "");
        switch (call) {
            case "bangdinghaoma": {
                Account a = accounts.get(msisdn);
                if (a != null) {
                    return a.password.equals(req.get("password"))
                            ? ret(0, "number", msisdn, "password", a.password) : ret(-1);
                }
                pending.put(msisdn, req.getOrDefault("password", ""));
                if (smsRequired) {
                    String code = String.format("%04d", random.nextInt(10000));
                    smsCodes.put(msisdn, code);
                    sms(msisdn, "Your code is " + code);
                }
                String flag = smsRequired ? "1" : "0";
                return ret(1, "number", msisdn, "validatecode", flag, "smsflag", flag);
            }
            case "validate": {
                String password = pending.get(msisdn);
                String code = smsCodes.get(msisdn);
                if (password == null || !password.equals(req.get("password"))
                        || (code != null && !code.equals(req.get("validatecode")))) {
                    return ret(-1);
                }
                pending.remove(msisdn);
                smsCodes.remove(msisdn);
                accounts.put(msisdn, new Account(password));
                return ret(0, "number", msisdn);
            }
            case "findpwd": {
                Account a = accounts.get(msisdn);
                if (a == null) {
                    return ret(-1);
                }
                if (passwordBySms) {
                    sms(msisdn, "Your password is " + a.password);
                    return ret(0);
                }
                return ret(1, "password", a.password);
            }
            case "changepassword": {
                Account a = checked(req, true);
                if (a == null || req.getOrDefault("newpassword", "").isEmpty()) {
                    return ret(-1);
                }
                a.password = req.get("newpassword");
                return ret(0);
            }
            case "query": {
                Account a = checked(req, false);
                return a == null ? ret(-1) : ret(0, "balance", a.balance.toPlainString());
            }
            case "getMsg": {
                String type = req.getOrDefault("msg_type", "");
                if ("11".equals(type)) {
                    return ret(0, "msg", "Join me: cheap calls with this dialler.",
                            "msg_version", "2.0");
                } else if ("12".equals(type)) {
                    return ret(0, "msg", "This month: top up 100, get 20 free.",
                            "msg_version", "2.0");
                }
                return ret(-1);
            }
            case "commend": {
                Account a = checked(req, true);
                if (a == null || req.getOrDefault("commendnumber", "").isEmpty()) {
                    return ret(-1);
                }
                sms(req.get("commendnumber"), "Your friend " + msisdn + " recommends this dialler.");
                return ret(0);
            }
            case "payList":
                return ret(0) + "<paylist>"
                        + pay("3", "Own call card", "1", item("50", "50", ""), item("100", "100", ""))
                        + pay("1", "Mobile card", "2", item("50", "48", ""), item("100", "96", ""))
                        + pay("2", "Unicom card", "3", item("50", "48", ""))
                        + pay("8", "Pay online", "4", item("20", "20", base + "/pay/online?money=20"),
                        item("50", "50", base + "/pay/online?money=50"))
                        + "</paylist>";
            case "chongzhi": {
                Account a = checked(req, false);
                Card card = cards.get(req.getOrDefault("cardno", ""));
                if (a == null || card == null || card.used
                        || !card.password.equals(req.get("cardpwd"))) {
                    return ret(-1);
                }
                card.used = true;
                a.balance = a.balance.add(card.value);
                return ret(0, "balance", a.balance.toPlainString());
            }
            case "call": {
                Account a = checked(req, true);
                if (a == null) {
                    return ret(-1);
                }
                System.out.println("Callback: ringing " + msisdn + ", then " + req.get("callee"));
                return ret(0);
            }
            case "update":
                return apk == null ? ret(0) : ret(0, "url", base + "/yaloe/Yaloe.apk");
            default:
                return null;
        }
    }

    private static String pay(String type, String title, String sort, String... items) {
        return "<pay><type>" + type + "</type><title>" + title + "</title><sort>" + sort
                + "</sort>" + String.join("", items) + "</pay>";
    }

    private static String item(String money, String destmoney, String url) {
        return "<item><money>" + money + "</money><destmoney>" + destmoney
                + "</destmoney><url>" + esc(url) + "</url></item>";
    }
}
