package dev.lorlalio.captcha;

import dev.lorlalio.captcha.listener.PlayerListener;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin
{
    
    public static Main plugin;
    private static String[] messages;
    private static int[] intConstants;
    
    static {
        initIntConstants();
        initMessages();
    }
    
    private static void initIntConstants() {
        (Main.intConstants = new int[6])["".length()] = 0;
        Main.intConstants[" ".length()] = " ".length();
        Main.intConstants["  ".length()] = "  ".length();
        Main.intConstants["   ".length()] = "   ".length();
        Main.intConstants[4] = 4;
        Main.intConstants[5] = 8;
    }
    
    // Log message fragments, decrypted at class load
    private static void initMessages() {
        (Main.messages = new String[Main.intConstants[4]])[Main.intConstants["".length()]] = decryptDES("+J2QuOauBRU=", "vYqLk");
        Main.messages[Main.intConstants[" ".length()]] = decryptWithDigestKey("5MNrRoDGWYFIYKOkmmqFha4wANqztLeb", "RfWaE");
        Main.messages[Main.intConstants["  ".length()]] = decryptWithDigestKey("SMCoRRexZF8=", "oTeKb");
        Main.messages[Main.intConstants["   ".length()]] = decryptWithDigestKey("wlCT/lWuqEN4M8UGBytEXGmWqtHFJtX+", "hQzMu");
    }
    
    public void registerListener() {
        final PluginManager pluginManager = this.getServer().getPluginManager();
        pluginManager.registerEvents(new PlayerListener(), this);
    }
    
    @Override
    public void onEnable() {
        Main.plugin = this;
        this.registerListener();
        this.getLogger().info(this.getDescription().getName() + Main.messages[Main.intConstants["".length()]] + this.getDescription().getVersion() + Main.messages[Main.intConstants[" ".length()]]);
    }
    
    @Override
    public void onDisable() {
        this.getLogger().info(this.getDescription().getName() + Main.messages[Main.intConstants["  ".length()]] + this.getDescription().getVersion() + Main.messages[Main.intConstants["   ".length()]]);
    }
    
    private static String decryptWithDigestKey(final String encrypted, final String key) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Main.intConstants["  ".length()], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    private static String decryptDES(final String encrypted, final String key) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), Main.intConstants[5]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Main.intConstants["  ".length()], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
}
