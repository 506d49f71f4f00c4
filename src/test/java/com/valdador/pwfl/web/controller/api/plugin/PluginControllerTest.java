/*
 * Exercises the plugin REST API under /api/plugins with plugin jars built in memory, each holding
 * only a plugin.properties. The helpers chain together: jar builds the bytes, upload posts them
 * with a force flag, install expects success and returns the key, and installActive then starts
 * it. On start, a plugin's requirements are checked: missing or too-old ones are reported, and
 * force overrides the check. A plugin that an active plugin requires cannot be stopped or
 * uninstalled without force. An update is refused when its jar has another key. Menu items come
 * only from active plugins and are filtered by conditions. A new PluginFramework reads installed
 * state back.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.plugin.framework.PluginControl;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.PluginUnresolvedDependenciesException;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class PluginControllerTest extends WebTest {

    /**
     * The counter is static, so it is shared by every test. Two keys made in the same millisecond
     * still differ, for example p<millis>x0 and p<millis>x1.
     */
    private static int count;

    @Autowired
    private PluginControl pluginControl;
    @Autowired
    private PluginDescriptorReader reader;
    @Autowired
    private WebFragmentsManager webFragments;

    private static String unique() {
        return "p" + System.currentTimeMillis() + "x" + count++;
    }

    /** A plugin jar of key, at version 1.0 unless the lines say otherwise, providing its key. */
    private static byte[] jar(String key, String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the jar stream, which writes the end of the archive before the
        // bytes are taken.
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("plugin.properties"));
            jar.write(("version=1.0\nprovides=" + key + ":1.0\nkey=" + key + "\n" + String.join("\n", lines)).getBytes());
        }
        return bytes.toByteArray();
    }

    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        // Every call gets servlet path /api and a session username of admin.
        return mvc().perform(request.servletPath("/api").sessionAttr("username", "admin"));
    }

    private ResultActions upload(String url, byte[] jar, String force) throws Exception {
        return call(multipart(url).file(new MockMultipartFile("file", "plugin.jar", null, jar)).param("force", force));
    }

    private String install(String key, String... lines) throws Exception {
        upload("/api/plugins/install", jar(key, lines), "false").andExpect(jsonPath("$.success").value(true));
        return key;
    }

    private String installActive(String key, String... lines) throws Exception {
        call(post("/api/plugins/" + install(key, lines) + "/start")).andExpect(jsonPath("$.success").value(true));
        return key;
    }

    @Test
    public void installsAPluginOnce() throws Exception {
        String key = unique();
        upload("/api/plugins/install", jar(key), "false").andExpect(jsonPath("$.entity.key").value(key))
                .andExpect(jsonPath("$.alreadyInstalled").value(false));
        upload("/api/plugins/install", jar(key), "false").andExpect(jsonPath("$.alreadyInstalled").value(true));
        // A jar whose key is empty is refused with success=false and a message naming the missing
        // key.
        upload("/api/plugins/install", jar(""), "false").andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("Invalid plugin.properties: no key"));
    }

    @Test
    public void listsAndShowsPlugins() throws Exception {
        String key = install(unique());
        call(get("/api/plugins")).andExpect(jsonPath("$[*].key", hasItem(key)));
        call(get("/api/plugins/" + key)).andExpect(jsonPath("$.version").value("1.0"))
                .andExpect(jsonPath("$.active").value(false));
        call(get("/api/plugins/" + unique())).andExpect(status().isNotFound());
    }

    @Test
    public void startNeedsTheMandatoryRequirementsAtTheirVersion() throws Exception {
        // The user plugin requires base at 2.0 and optionally "none" at 1, a plugin that is never
        // installed.
        String base = install(unique()), user = install(unique(), "requires=" + base + ":2.0", "optional=none:1");
        call(post("/api/plugins/" + user + "/start")).andExpect(status().isPreconditionFailed())
                .andExpect(jsonPath("$.missing.mandatory[0].key").value(base))
                .andExpect(jsonPath("$.missing.mandatory[0].resolution").value("MISSING"))
                .andExpect(jsonPath("$.missing.optional[0].key").value("none"));
        // Base is now active but only at 1.0, so the mandatory requirement is reported as
        // OLD_VERSION instead of MISSING.
        installActive(base, "optional=none:1");
        call(post("/api/plugins/" + user + "/start"))
                .andExpect(jsonPath("$.missing.mandatory[0].resolution").value("OLD_VERSION"));
        // Starting through the framework directly throws with this message, while force=true over
        // the API starts the plugin anyway.
        assertEquals("The plugin has unresolved dependencies", assertThrows(PluginUnresolvedDependenciesException.class,
                () -> pluginControl.start(user).start()).getLocalizedMessage());
        call(post("/api/plugins/" + user + "/start").param("force", "true")).andExpect(jsonPath("$.success").value(true));
        call(get("/api/plugins/" + user)).andExpect(jsonPath("$.active").value(true));
    }

    @Test
    public void stopAndUninstallSpareAPluginAnActiveOneRequires() throws Exception {
        String base = installActive(unique()), user = installActive(unique(), "requires=" + base + ":1.0");
        // The active user plugin requires base, so the stop is refused with 412 and base is listed
        // among what is still provided. Uninstalling needs force.
        call(post("/api/plugins/" + base + "/stop")).andExpect(status().isPreconditionFailed())
                .andExpect(jsonPath("$.provided.mandatory[0].key").value(base));
        call(delete("/api/plugins/" + base)).andExpect(status().isPreconditionFailed());
        call(delete("/api/plugins/" + base).param("force", "true")).andExpect(jsonPath("$.success").value(true));
        call(get("/api/plugins/" + base)).andExpect(status().isNotFound());
        List<Audit> audits = TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from Audit order by id", Audit.class).list();
        });
        // The newest audit of all is expected to be the plugin deletion, with the key in its extra
        // param as pluginId=.
        Audit audit = audits.get(audits.size() - 1);
        assertEquals(AuditTypes.AUDIT_DELETE_PLUGIN, audit.getType());
        assertEquals("pluginId=" + base, audit.getExtraParam());
        // The user plugin can still be stopped after its requirement is gone.
        call(post("/api/plugins/" + user + "/stop")).andExpect(jsonPath("$.success").value(true));
    }

    @Test
    public void updateReplacesTheJarOfAPlugin() throws Exception {
        String base = installActive(unique()), user = installActive(unique(), "requires=" + base + ":1.0");
        String url = "/api/plugins/" + base + "/update";
        // Updating a key that is not installed fails. Posting another plugin's jar to base's url
        // is refused as a conflict between the two.
        upload("/api/plugins/" + unique() + "/update", jar(base), "false").andExpect(jsonPath("$.success").value(false));
        upload(url, jar(user), "false").andExpect(jsonPath("$.message").value("Plugin " + base + " conflicts with plugin " + user));
        // Version 0.9 is below the 1.0 the user plugin requires, so the update is refused as
        // OLD_VERSION unless forced.
        byte[] older = jar(base, "version=0.9", "provides=" + base + ":0.9");
        upload(url, older, "false").andExpect(status().isPreconditionFailed())
                .andExpect(jsonPath("$.provided.mandatory[0].resolution").value("OLD_VERSION"));
        upload(url, older, "true").andExpect(jsonPath("$.success").value(true));
        call(get("/api/plugins/" + base)).andExpect(jsonPath("$.version").value("0.9"));
    }

    @Test
    public void activePluginsGiveTheirMenuItems() throws Exception {
        // Three menu lines are given. The first goes to a menu of its own, while the Delete and
        // Abort items go to menu m with conditions type=PROCESS and type=ACTIVITY.
        String key = install(unique(), "menu.a=" + unique() + "|Export|/Export.do", "menu.b=m|Delete|/Del.do|type=PROCESS",
                "menu.c=m|Abort|/Abort.do|type=ACTIVITY");
        // While the plugin is only installed and not active, menu m offers none of its items.
        assertTrue(webFragments.getMenu("m").getItems().stream().noneMatch(item -> item.getUrl().equals("/Del.do")));
        installActive(key);
        // Applying type=PROCESS keeps /Del.do and drops /Abort.do. /Export.do belongs to another
        // menu and never shows in m.
        List<MenuItem> items = webFragments.getMenu("m").applyConditions(Collections.singletonMap("type", "PROCESS")).getItems();
        assertTrue(items.stream().anyMatch(item -> item.getUrl().equals("/Del.do")));
        assertTrue(items.stream().noneMatch(item -> Arrays.asList("/Export.do", "/Abort.do").contains(item.getUrl())));
    }

    @Test
    public void pluginsAndTheirStateSurviveARestart() throws Exception {
        String key = installActive(unique());
        // A new framework built from the same reader sees the plugin as active, so its state
        // persists beyond the running instance.
        assertTrue(new PluginFramework(reader).getPlugin(key).isActive());
    }
}
