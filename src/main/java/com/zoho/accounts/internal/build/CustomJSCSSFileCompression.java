/*
 * Produces the input lists for a later JS and CSS compression step from the "templates" section of
 * conf/Accounts/static/cssjsConfig.yml. createFilesToCompress loads the YAML and hands the same
 * templates map to createJSFileList and then to createCSSFileList. Each pass writes one text file
 * per template into js_list/ or css_list/ under the build directory, naming the module-prefixed
 * local files to compress. Each pass also gathers one "template.txt:output:module/type" line per
 * kept template and adds these lines to jslist.conf or csslist.conf through appendToFile.
 */
package com.zoho.accounts.internal.build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class CustomJSCSSFileCompression {

    private static final Logger LOGGER = Logger.getLogger(CustomJSCSSFileCompression.class.getName());

    /**
     * Every template's "js" entry needs both a "compressed" and a "local" list; a missing one
     * throws NullPointerException, which is logged and rethrown. The js_list/ directory and its
     * jslist.conf must already exist under buildDir.
     */
    public static void createJSFileList(Map staticFilesMap, String buildDir, String moduleName) throws Exception {
        try {
            String fileLocation = buildDir + "js_list/";
            // Holds the output names already claimed in this pass. A later template that maps to
            // the same name is skipped entirely, with no .txt file and no conf line, so the map's
            // key order decides which template wins.
            List<String> compressedFiles = new ArrayList();
            StringBuffer configSB = new StringBuffer();
            for (Object key : staticFilesMap.keySet()) {
                String templateName = (String) key;
                Map staticTemplateMap = (Map) staticFilesMap.get(templateName);
                if (staticTemplateMap != null) {
                    Map jsTemplateMap = (Map) staticTemplateMap.get("js");
                    if (jsTemplateMap != null) {
                        List<String> compressedjsfileList = (List) jsTemplateMap.get("compressed");
                        List<String> localjsfileList = (List) jsTemplateMap.get("local");
                        StringBuffer sb = new StringBuffer();
                        for (String lfile : localjsfileList) {
                            // A local file that is also listed as compressed is left out of the
                            // list and removed from the YAML-loaded compressed list itself, so
                            // what remains there is the output name. For example, local [a.js,
                            // b.js] with compressed [b.js, login.min.js] writes
                            // "iam/accounts/js/a.js" and leaves [login.min.js].
                            if (!compressedjsfileList.contains(lfile)) {
                                sb.append(moduleName + "/js/" + lfile).append("\n");
                            } else {
                                compressedjsfileList.remove(lfile);
                            }
                        }

                        // With no remaining compressed entry the output is named after the
                        // template, such as "login.js"; with several, only the first is used.
                        String compressedFileName = templateName + ".js";
                        if (!compressedjsfileList.isEmpty()) {
                            compressedFileName = compressedjsfileList.get(0);
                        }
                        if (!compressedFiles.contains(compressedFileName)) {
                            writeFile(fileLocation + templateName + ".txt", sb.toString());
                            compressedFiles.add(compressedFileName);
                            configSB.append(templateName + ".txt:" + compressedFileName + ":" + moduleName + "/js\n");
                        }
                    }
                }
            }
            // Trimming drops the final newline, so the conf file ends without one. appendToFile
            // puts a newline after each existing line, which keeps the next run's block on its own
            // line.
            appendToFile(fileLocation + "jslist.conf", configSB.toString().trim());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error while initialising Js Css yaml", ex);
            throw ex;
        }

    }

    /**
     * Mirrors createJSFileList using the "css" entries, the css_list/ directory, csslist.conf and
     * the "/css/" path segment; the same preconditions and first-name-wins rule hold.
     */
    public static void createCSSFileList(Map staticFilesMap, String buildDir, String moduleName) throws Exception {
        try {
            String fileLocation = buildDir + "css_list/";
            List<String> compressedFiles = new ArrayList();
            StringBuffer configSB = new StringBuffer();

            for (Object key : staticFilesMap.keySet()) {
                String templateName = (String) key;
                Map staticTemplateMap = (Map) staticFilesMap.get(templateName);
                if (staticTemplateMap != null) {
                    Map cssTemplateMap = (Map) staticTemplateMap.get("css");
                    if (cssTemplateMap != null) {
                        List<String> compressedcssfileList = (List) cssTemplateMap.get("compressed");
                        List<String> localcssfileList = (List) cssTemplateMap.get("local");
                        StringBuffer sb = new StringBuffer();
                        for (String lfile : localcssfileList) {
                            if (!compressedcssfileList.contains(lfile)) {
                                sb.append(moduleName + "/css/" + lfile).append("\n");
                            } else {
                                compressedcssfileList.remove(lfile);
                            }
                        }

                        String compressedFileName = templateName + ".css";
                        if (!compressedcssfileList.isEmpty()) {
                            compressedFileName = compressedcssfileList.get(0);
                        }
                        if (!compressedFiles.contains(compressedFileName)) {
                            writeFile(fileLocation + templateName + ".txt", sb.toString());
                            compressedFiles.add(compressedFileName);
                            configSB.append(templateName + ".txt:" + compressedFileName + ":" + moduleName + "/css\n");
                        }
                    }
                }
            }
            appendToFile(fileLocation + "csslist.conf", configSB.toString().trim());

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error while initialising Js Css yaml", ex);
            throw ex;
        }
    }

    public static void createFilesToCompress(String productHome, String buildPath, String moduleName) throws Exception {
        String ymlFile = productHome + "conf/Accounts/static/cssjsConfig.yml";
        FileInputStream cssFis = null;
        try {
            // The YAML file must exist under productHome. A missing file, or a document without
            // "templates", throws and is logged and rethrown, while an empty document loads as
            // null and produces no output.
            cssFis = new FileInputStream(ymlFile);
            Map<String, Object> cssjsConfigFileMap = new Yaml().load(cssFis);
            if (cssjsConfigFileMap != null) {

                Map staticFiles = (Map) cssjsConfigFileMap.get("templates");
                createJSFileList(staticFiles, buildPath, moduleName);
                // The JS pass runs first, so if it throws, no CSS list is written.
                createCSSFileList(staticFiles, buildPath, moduleName);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error while initialising Js Css yaml", ex);
            throw ex;
        } finally {
            if (cssFis != null) {
                try {
                    cssFis.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, null, ex);
                }
            }
        }
    }

    /**
     * Overwrites any existing file at filePath; the parent directory must exist.
     */
    public static void writeFile( String filePath, String fileContent) throws IOException {
        FileWriter fstream = new FileWriter(filePath);
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(fstream);
            out.write(fileContent);
        } finally {
            if (out != null) {
                out.close();
            }
            if (fstream != null) {
                fstream.close();
            }
        }
    }

    /**
     * Rewrites the whole file rather than opening it in append mode. Existing lines are read,
     * trimmed and kept unless blank, each followed by a newline, and contentToAppend is written
     * after them. The file must already exist, or FileInputStream throws before anything is
     * written.
     */
    public static void appendToFile( String filePath, String contentToAppend) throws IOException {
        DataInputStream in = null;
        FileInputStream fistream = null;
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            fistream = new FileInputStream(filePath);
            in = new DataInputStream(fistream);
            br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                if(!strLine.trim().equals("")){
                    sb.append(strLine.trim());
                    sb.append("\n");
                }
            }
            if (br != null) {
                br.close();
            }
        }
         finally {
            if (in != null) {
                in.close();
            }
            if (fistream != null) {
                fistream.close();
            }
        }

        // The file is reopened for writing only after the read side has closed, so the old content
        // is already in memory when truncation happens.
        FileWriter fstream = new FileWriter(filePath);
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(fstream);
            out.write(sb.toString());
            out.write(contentToAppend);
        } finally {
            if (out != null) {
                out.close();
            }
            if (fstream != null) {
                fstream.close();
            }
        }

    }

    public static void main(String[] args) throws Exception {

        String productHome="";
        String buildDir="";
        String moduleName="iam/accounts";
        // A single argument is ignored. With fewer than two arguments both paths stay empty and
        // the trailing-slash step turns them into "/", and the module name stays iam/accounts
        // unless a third argument is given.
        if(args.length>1){
            productHome=args[0];
            buildDir=args[1];
        }
        if(args.length>2){
            moduleName=args[2];
        }
        if(!productHome.endsWith("/")){
            productHome=productHome+"/";
        }
        if(!buildDir.endsWith("/")){
            buildDir=buildDir+"/";
        }
        createFilesToCompress(productHome,buildDir,moduleName);
    }
}
