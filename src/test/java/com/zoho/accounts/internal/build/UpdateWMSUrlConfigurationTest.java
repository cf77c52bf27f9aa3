/*
 * Runs the WMS URL step twice on a temporary home: first with an actions file that does not exist,
 * which must leave web.xml unchanged byte for byte, then with two actions, each of which must add
 * a servlet and a matching servlet-mapping after the existing content.
 */
package com.zoho.accounts.internal.build;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpdateWMSUrlConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addsServletAndMappingPerAction() throws Exception {
        File home = tmp.newFolder("home");
        Path actions = home.toPath().resolve("conf/wms-actions.xml");
        Files.createDirectories(actions.getParent());
        Files.writeString(actions, "<actions><action path=\"/home\" forward=\"/jsp/home.jsp\"/>"
                + "<action path=\"/mail/list\" forward=\"/jsp/list.jsp\"/></actions>");
        Path webXml = home.toPath().resolve("web.xml");
        // The DOCTYPE names a DTD that does not exist, so the step must parse web.xml without
        // fetching external DTDs.
        String original = "<!DOCTYPE web-app SYSTEM \"no-such-web-app.dtd\">\n"
                + "<web-app><display-name>app</display-name></web-app>";
        Files.writeString(webXml, original);

        String build = tmp.newFolder("build").getPath();
        UpdateWMSUrlConfiguration.main(new String[] {home.getPath(), build, "conf/no-such-actions.xml", "wms"});
        assertEquals(original, Files.readString(webXml));

        UpdateWMSUrlConfiguration.main(new String[] {home.getPath(), build, "conf/wms-actions.xml", "wms"});

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml.toFile())
                .getDocumentElement();
        // Flattens the root's element children into name=text pairs with all whitespace removed,
        // so indentation written by the step does not affect the comparison.
        StringBuilder children = new StringBuilder();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.append(n.getNodeName()).append('=').append(n.getTextContent().replaceAll("\\s", "")).append(';');
            }
        }
        // Servlets are named by the fourth argument plus the action's index; the servlet text
        // holds the forward JSP, the mapping the action path with .wms appended.
        assertEquals("display-name=app;servlet=wms0/jsp/home.jsp;servlet-mapping=wms0/home.wms;"
                + "servlet=wms1/jsp/list.jsp;servlet-mapping=wms1/mail/list.wms;", children.toString());
    }
}
