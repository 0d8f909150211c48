package dev.lorlalio.captcha.listener;

import dev.lorlalio.captcha.Main;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerListener implements Listener
{
    
    public int size;
    private static String[] labels;
    private static int[] constants;
    public String title;
    public int rows;
    private final Map<UUID, Integer> tasks = new HashMap<UUID, Integer>();
    
    // Text labels, decrypted at class load
    private static void initLabels() {
        labels = new String[constants[8]];
        labels[constants[2]] = xor("BBUhGSYvFQ==", "GtQmE");
        labels[constants[0]] = xor("w4MvOzgbByVYPBcWKw==", "dNxTr");
        labels[constants[5]] = xor("w6UIEh45ZR92EjsrCD0=", "BkVqW");
        labels[constants[6]] = xor("w50xLCgTDjMHKEMKMRw6Bh5x", "zPoIc");
        labels[constants[7]] = decryptWithDigestKey("UON+ua5+k6A=", "TyNeC");
        labels[constants[3]] = decryptWithDigestKey("8ccbIjcA5QGomgtnLMyrFXFZb/JCqQbsCKJ26qEkPdg=", "mWsJd");
    }
    
    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent playerJoinEvent) {
        final Player player = playerJoinEvent.getPlayer();
        this.tasks.put(player.getUniqueId(), Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(Main.plugin, new Runnable() {
            @Override
            public void run() {
                PlayerListener.this.createCaptcha(player);
            }
        }, 10L));
    }
    
    @EventHandler
    public void onInventoryClick(final InventoryClickEvent inventoryClickEvent) {
        final Player player = (Player)inventoryClickEvent.getWhoClicked();
        final int slot = inventoryClickEvent.getSlot();
        final String title = inventoryClickEvent.getInventory().getTitle();
        if (checkTrue(title.equals(this.title) ? 1 : 0)) {
            inventoryClickEvent.setCancelled(PlayerListener.constants["".length()] != 0);
            if (checkNotNull(inventoryClickEvent.getClickedInventory())) {
                // Ignore clicks outside the captcha inventory
                if (checkTrueWithNot(inventoryClickEvent.getInventory(), inventoryClickEvent.getClickedInventory())) {
                    return;
                }
                // The middle slot holds the correct item
                if (checkEqual(slot, PlayerListener.constants[7])) {
                    player.closeInventory();
                    Bukkit.getServer().getScheduler().cancelTask(this.tasks.get(player.getUniqueId()));
                    player.playSound(player.getLocation(), Sound.VILLAGER_YES, 1.0f, 1.0f);
                    player.removePotionEffect(PotionEffectType.BLINDNESS);
                    player.sendMessage(PlayerListener.labels[PlayerListener.constants[6]]);
                }
                else {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), PlayerListener.labels[PlayerListener.constants[7]] + player.getName() + PlayerListener.labels[PlayerListener.constants[3]]);
                }
            }
        }
    }
    
    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent playerQuitEvent) {
        final Integer task = this.tasks.remove(playerQuitEvent.getPlayer().getUniqueId());
        if (checkNotNull(task)) {
            Bukkit.getServer().getScheduler().cancelTask(task);
        }
    }
    
    public void createCaptcha(final Player player) {
        final Inventory inventory = Bukkit.createInventory(null, this.size, this.title);
        final ItemStack correctItem = new ItemStack(Material.WOOL, PlayerListener.constants["".length()], (short)PlayerListener.constants["   ".length()]);
        final ItemStack wrongItem = new ItemStack(Material.WOOL, PlayerListener.constants["".length()], (short)PlayerListener.constants[4]);
        final ItemMeta correctMeta = correctItem.getItemMeta();
        final ItemMeta wrongMeta = wrongItem.getItemMeta();
        correctMeta.setDisplayName(PlayerListener.labels[PlayerListener.constants["".length()]]);
        wrongMeta.setDisplayName(PlayerListener.labels[PlayerListener.constants[5]]);
        correctItem.setItemMeta(correctMeta);
        wrongItem.setItemMeta(wrongMeta);
        inventory.setItem(PlayerListener.constants["  ".length()], wrongItem);
        inventory.setItem(PlayerListener.constants["".length()], wrongItem);
        inventory.setItem(PlayerListener.constants[5], wrongItem);
        inventory.setItem(PlayerListener.constants[6], wrongItem);
        inventory.setItem(PlayerListener.constants[7], correctItem);
        inventory.setItem(PlayerListener.constants["   ".length()], wrongItem);
        inventory.setItem(PlayerListener.constants[8], wrongItem);
        inventory.setItem(PlayerListener.constants[9], wrongItem);
        inventory.setItem(PlayerListener.constants[10], wrongItem);
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, PlayerListener.constants[11], PlayerListener.constants["".length()]));
        player.openInventory(inventory);
    }
    
    private static void initConstants() {
        (PlayerListener.constants = new int[12])["".length()] = " ".length();
        PlayerListener.constants[" ".length()] = 9;
        PlayerListener.constants["  ".length()] = (((0x6B ^ 0x4B) & ~(0x44 ^ 0x22)) & (59 + 103 + 183 + 120 ^ 63 + 153 - 110 + 95 ^ -" ".length()));
        PlayerListener.constants["   ".length()] = 5;
        PlayerListener.constants[4] = 14;
        PlayerListener.constants[5] = "  ".length();
        PlayerListener.constants[6] = "   ".length();
        PlayerListener.constants[7] = 4;
        PlayerListener.constants[8] = 6;
        PlayerListener.constants[9] = (0xB3 ^ 0xB4);
        PlayerListener.constants[10] = 8;
        PlayerListener.constants[11] = Integer.MAX_VALUE;
    }
    
    public PlayerListener() {
        this.rows = PlayerListener.constants["".length()];
        this.size = this.rows * PlayerListener.constants[" ".length()];
        this.title = PlayerListener.labels[PlayerListener.constants["  ".length()]];
    }
    
    @EventHandler
    public void onInventoryClose(final InventoryCloseEvent inventoryCloseEvent) {
        final Player player = (Player)inventoryCloseEvent.getPlayer();
        if (checkTrue(inventoryCloseEvent.getInventory().getTitle().equals(this.title) ? 1 : 0)) {
            // Reopen the captcha until it is solved
            this.tasks.put(player.getUniqueId(), Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(Main.plugin, new Runnable() {
                @Override
                public void run() {
                    PlayerListener.this.createCaptcha(player);
                }
            }, 1L));
        }
    }
    
    private static String decryptWithDigestKey(final String encrypted, final String key) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(PlayerListener.constants[5], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    private static boolean checkTrueWithNot(final Object o, final Object o2) {
        return o != o2;
    }
    
    private static boolean checkEqual(final int n, final int n2) {
        return n == n2;
    }
    
    private static boolean checkLess(final int n, final int n2) {
        return n < n2;
    }
    
    private static boolean checkTrue(final int n) {
        return n != 0;
    }
    
    private static boolean checkNotNull(final Object o) {
        return o != null;
    }
    
    // Decodes Base64, then XORs each char with the repeating key
    private static String xor(final String encrypted, final String key) {
        final String decoded = new String(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int i = PlayerListener.constants["  ".length()];
        final char[] decodedChars = decoded.toCharArray();
        for (int length = decodedChars.length, j = PlayerListener.constants["  ".length()]; checkLess(j, length); ++j) {
            sb.append((char)(decodedChars[j] ^ keyChars[i % keyChars.length]));
            ++i;
        }
        return String.valueOf(sb);
    }
    
    static {
        initConstants();
        initLabels();
    }
}
