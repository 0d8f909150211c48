/*
 * Loads the real plugin.yml and runs the plugin's enable and disable hooks against a mocked
 * server, checking the static plugin reference, the listener registration and the log lines.
 */
package dev.lorlalio.captcha;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import dev.lorlalio.captcha.listener.PlayerListener;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

class MainTest
{
    
    @Test
    void enablesAndDisablesWithTheDescriptionOfPluginYml() throws Exception {
        final PluginDescriptionFile description = new PluginDescriptionFile(Main.class.getResourceAsStream("/plugin.yml"));
        // Confirms that plugin.yml names this class as its main class, so the description used
        // below is the one the plugin loader would hand to it.
        assertEquals(Main.class.getName(), description.getMain());
        // CALLS_REAL_METHODS runs Main's own onEnable and onDisable, while the stubs below replace
        // only the server-facing getters, so no running server is needed.
        final Main main = mock(Main.class, CALLS_REAL_METHODS);
        final Server server = mock(Server.class);
        final PluginManager pluginManager = mock(PluginManager.class);
        final Logger logger = mock(Logger.class);
        when(server.getPluginManager()).thenReturn(pluginManager);
        doReturn(server).when(main).getServer();
        doReturn(description).when(main).getDescription();
        doReturn(logger).when(main).getLogger();
        main.onEnable();
        assertSame(main, Main.plugin);
        verify(pluginManager).registerEvents(any(PlayerListener.class), same(main));
        verify(logger).info("Captcha v1.0 has been enabled!");
        main.onDisable();
        verify(logger).info("Captcha v1.0 has been disabled!");
    }
}
