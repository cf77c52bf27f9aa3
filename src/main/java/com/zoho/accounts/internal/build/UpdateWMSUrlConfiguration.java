/*
 * Turns each "action" element of an XML file under productHome into a servlet and a
 * servlet-mapping appended to productHome/web.xml. getwmsurl parses the source file, and for the
 * action at index t it calls addwmsURL. The URL pattern it passes is the action's path plus "."
 * plus the domain suffix, and the JSP is the action's forward attribute. addwmsURL re-reads,
 * extends and rewrites web.xml on every call, so each action sees the entries added before it. If
 * either file is absent its step does nothing, and other failures become IllegalStateException.
 */
package com.zoho.accounts.internal.build;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UpdateWMSUrlConfiguration {

    private static final Logger LOGGER = Logger.getLogger(UpdateWMSUrlConfiguration.class.getName());


    public static void main(String[] args) throws Exception {
        String productHome="";
        String buildDir="";
        String domainSuffix="";
        String fileName="";
        // All four arguments are needed together; with fewer, every value stays empty and
        // productHome becomes "/".
        if(args.length>3){
            productHome=args[0];
            buildDir=args[1];
            fileName=args[2];
            domainSuffix=args[3];
        }
        if(!productHome.endsWith("/")){
            productHome=productHome+"/";
        }
        if(!buildDir.endsWith("/")){
            buildDir=buildDir+"/";
        }
        getwmsurl(productHome,buildDir,fileName,domainSuffix);
    }

    public static void getwmsurl(String productHome,String buildDir,String fileName,String domainSuffix){

        try{
            String wmsstrutsFile =  productHome+fileName;
           	File wmsUrlFile = new File(wmsstrutsFile);
               if(wmsUrlFile.exists()){

                   DocumentBuilder db = SecurityUtil.getDocumentBuilder();

                   // Every external entity, such as a DOCTYPE's DTD, resolves to empty input, so
                   // parsing reads nothing beyond the file itself.
                   db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    return new InputSource(new StringReader(""));
                       }});

                   Document doc = db.parse(wmsUrlFile);
                   NodeList actions=doc.getElementsByTagName("action");

                   for(int t=0;t<actions.getLength();t++){
                      Node action=actions.item(t);
                      NamedNodeMap attributes=action.getAttributes();
                      // An action lacking a "path" or "forward" attribute throws here. The catch
                      // below then stops the remaining actions from being processed and fails the run.
                      String actionUrl=attributes.getNamedItem("path").getNodeValue();
                      // For example, path "/mail/home" with suffix "abc" gives the pattern
                      // "/mail/home.abc", and an empty suffix leaves a trailing dot.
                      actionUrl=actionUrl+"."+domainSuffix;
                      String forwardPath=attributes.getNamedItem("forward").getNodeValue();
                      if(actionUrl!=null && forwardPath!=null){
                          // The action's index becomes the servlet name suffix, so the first
                          // action yields wms0, and the mapping ties that name to the URL pattern.
                          addwmsURL(productHome,actionUrl,forwardPath,t);
                      }
                   }

               }
       }catch(Exception e){
                LOGGER.log(Level.WARNING, "Exception while getting the wms url", e);
                throw new IllegalStateException("Exception while getting the wms url", e);
       }
    }

    /**
     * The int i only serves to name the servlet and mapping "wms" + i. When web.xml doesn't exist,
     * nothing is written and no error is raised.
     */
    public static void addwmsURL(String productHome,String actionUrl,String forwardPath,int i){

        String webXmlPath = productHome + "web.xml";
        File webXmlFile = new File(webXmlPath);
        try{
            if(webXmlFile.exists()){

                DocumentBuilder docBuilder =SecurityUtil.getDocumentBuilder();

                Document doc1 = docBuilder.parse(webXmlFile);

                Element root = doc1.getDocumentElement();

                Element newServlet = doc1.createElement("servlet");

                Element servletName = doc1.createElement("servlet-name");

                servletName.appendChild(doc1.createTextNode("wms" + i));


                Element jspFile = doc1.createElement("jsp-file");

                jspFile.appendChild(doc1.createTextNode(forwardPath));


                newServlet.appendChild(servletName);
                newServlet.appendChild(jspFile);
                // Both new elements are appended after all existing children of the root, servlet
                // first, then its mapping.
                root.appendChild(newServlet);

                Element newServletMapping = doc1.createElement("servlet-mapping");
                Element servletName1 = doc1.createElement("servlet-name");
                servletName1.appendChild(doc1.createTextNode("wms" + i));
                Element urlPattern = doc1.createElement("url-pattern");
                urlPattern.appendChild(doc1.createTextNode(actionUrl));

                newServletMapping.appendChild(servletName1);
                newServletMapping.appendChild(urlPattern);
                root.appendChild(newServletMapping);

                TransformerFactory transformerFactory1 = TransformerFactory.newInstance();
                Transformer transformer1 = transformerFactory1.newTransformer();
                DOMSource source1 = new DOMSource(doc1);
                // The output target is the same file that was parsed, so web.xml is overwritten in
                // place with indented output.
                StreamResult result1 = new StreamResult(webXmlFile);
                transformer1.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer1.transform(source1, result1);
            }
        }catch(Exception e){
            // Failures here reach getwmsurl's catch, which logs them and wraps them again, ending
            // the whole run.
            throw new IllegalStateException("Exception while inserting the wms url", e);
        }


    }


}
