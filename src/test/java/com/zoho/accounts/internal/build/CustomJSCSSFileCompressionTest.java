/*
 * Runs the JS/CSS compression step on a small cssjsConfig.yml and checks, per template, the list
 * file of uncompressed sources and the line appended to each list conf.
 */
package com.zoho.accounts.internal.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomJSCSSFileCompressionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesListsAndConfLinesPerTemplate() throws Exception {
        File home = tmp.newFolder("home");
        File build = tmp.newFolder("build");
        Path yml = home.toPath().resolve("conf/Accounts/static/cssjsConfig.yml");
        Files.createDirectories(yml.getParent());
        Files.writeString(yml, "templates:\n"
                + "  signin:\n"
                + "    js: {local: [a.js, b.js, c.js], compressed: [b.js]}\n"
                + "    css: {local: [s.css, t.css], compressed: [s.css, signin-all.css]}\n"
                + "  signup:\n"
                + "    js: {local: [u.js], compressed: []}\n"
                + "  other:\n"
                + "    js: {local: [v.js], compressed: [signup.js]}\n"
                + "  empty:\n");
        Path js = Files.createDirectory(build.toPath().resolve("js_list"));
        Path css = Files.createDirectory(build.toPath().resolve("css_list"));
        // The old conf ends with a blank line, which the expected result shows removed before new
        // lines are appended; the empty css conf gets its line with no leading newline.
        Files.writeString(js.resolve("jslist.conf"), "old.txt:old.js:mod/js\n\n");
        Files.writeString(css.resolve("csslist.conf"), "");

        CustomJSCSSFileCompression.main(new String[] {home.getPath(), build.getPath(), "mod/x"});

        // Only local files absent from the compressed list remain, a.js and c.js, each prefixed
        // with the module path from the third argument and the js folder.
        assertEquals("mod/x/js/a.js\nmod/x/js/c.js\n", Files.readString(js.resolve("signin.txt")));
        assertEquals("mod/x/js/u.js\n", Files.readString(js.resolve("signup.txt")));
        assertFalse(Files.exists(js.resolve("other.txt")));
        // Each new line holds list file, bundle name and folder; for css the bundle name comes
        // from the compressed list (signin-all.css), for js it is signin.js.
        assertEquals("old.txt:old.js:mod/js\nsignin.txt:signin.js:mod/x/js\nsignup.txt:signup.js:mod/x/js",
                Files.readString(js.resolve("jslist.conf")));
        assertEquals("mod/x/css/t.css\n", Files.readString(css.resolve("signin.txt")));
        assertEquals("signin.txt:signin-all.css:mod/x/css", Files.readString(css.resolve("csslist.conf")));
    }
}
