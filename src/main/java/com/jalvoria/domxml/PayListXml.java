/*
 * Parses the pay-list XML with DOM. doParse sets code from the first code element and builds one
 * Paylist per pay element. It takes type, title and sort from the pay's direct children and one
 * Item per item child. Item fields come from the item's money, destmoney and url descendants, or
 * "" when absent. Parse failures are printed and leave code and payList as they were when the
 * failure happened.
 */
package com.jalvoria.domxml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the pay-list reply: Root/ret/code beside Root/paylist/pay (type, title, sort, item*).
 */
public class PayListXml implements Serializable {
    public String code;
    public List<Paylist> payList;

    public void doParse(String xml) {
        try {
            // A null xml or malformed XML throws here and is caught below, before code or payList
            // change.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
                    .getDocumentElement();
            // The search covers the whole tree, so the first code element anywhere wins; code
            // stays null when there is none.
            NodeList codes = root.getElementsByTagName("code");
            if (codes.getLength() > 0) {
                code = codes.item(0).getTextContent().trim();
            }
            NodeList pays = root.getElementsByTagName("pay");
            // Created before the loop, so a well-formed reply with no pay elements gives an empty
            // list rather than null.
            payList = new ArrayList<Paylist>();
            for (int i = 0; i < pays.getLength(); i++) {
                Paylist pl = new Paylist();
                // Only direct children are read; text nodes between elements match no branch and
                // are skipped.
                NodeList fields = pays.item(i).getChildNodes();
                for (int j = 0; j < fields.getLength(); j++) {
                    Node f = fields.item(j);
                    String name = f.getNodeName();
                    if ("type".equals(name)) {
                        pl.type = f.getTextContent().trim();
                    } else if ("title".equals(name)) {
                        pl.title = f.getTextContent().trim();
                    } else if ("sort".equals(name)) {
                        pl.sort = f.getTextContent().trim();
                    } else if ("item".equals(name)) {
                        // Items keep document order, which the amount lists rely on to map row
                        // positions to items.
                        pl.items.add(item((Element) f));
                    }
                }
                payList.add(pl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Paylist.Item item(Element e) {
        Paylist.Item item = new Paylist.Item();
        item.money = text(e, "money");
        item.destmoney = text(e, "destmoney");
        item.url = text(e, "url");
        return item;
    }

    private static String text(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        // Takes the first matching descendant, trimmed, or "" when there is none.
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }
}
