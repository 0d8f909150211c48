/*
 * Drives PlayerListener's handlers directly with hand-built events against a mocked server,
 * scheduler and nine-slot inventory. Together the tests cover the captcha's lifecycle: joining
 * schedules it to open, clicks pass or kick, closing reopens it, and quitting cancels pending
 * work. Delayed tasks are captured from the mocked scheduler and run by hand, so each test decides
 * when a scheduled step happens. The server mock and Main.plugin are set up once in the static
 * block, while the other mocks are rebuilt for each test instance.
 */
package dev.lorlalio.captcha.listener;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import dev.lorlalio.captcha.Main;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class PlayerListenerTest
{
    
    /**
     * Bukkit holds one server for the whole JVM, so this mock is static and installed once, and
     * setUp clears its recorded calls before each test.
     */
    private static final Server server = mock(Server.class);
    private final BukkitScheduler scheduler = mock(BukkitScheduler.class);
    private final ConsoleCommandSender console = mock(ConsoleCommandSender.class);
    private final Player player = mock(Player.class);
    private final Inventory captcha = mock(Inventory.class);
    /**
     * The abstract view's concrete methods run for real, so they see the stubbed top inventory,
     * bottom inventory and player.
     */
    private final InventoryView view = mock(InventoryView.class, CALLS_REAL_METHODS);
    /**
     * Receives whatever the listener writes through captcha.setItem, so the tests can inspect the
     * placed items.
     */
    private final ItemStack[] slots = new ItemStack[9];
    private final ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
    private final PlayerListener listener = new PlayerListener();
    
    static {
        // Bukkit.setServer logs through the server's logger, so that logger must be stubbed before
        // the call.
        when(server.getLogger()).thenReturn(Logger.getLogger("test"));
        Bukkit.setServer(server);
        // The listener passes this reference to the scheduler, and the tests match it with
        // same(...).
        Main.plugin = mock(Main.class);
    }
    
    @BeforeEach
    void setUp() {
        // Without this, calls recorded in an earlier test would still count against the never()
        // checks on dispatchCommand.
        clearInvocations(server);
        when(server.getScheduler()).thenReturn(scheduler);
        when(server.getConsoleSender()).thenReturn(console);
        // A real item factory makes getItemMeta return working metas, so display names can be read
        // back.
        when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
        // Only these exact arguments return the captcha mock; any other call gets Mockito's
        // default null.
        when(server.createInventory(null, 9, "Captcha")).thenReturn(captcha);
        when(captcha.getTitle()).thenReturn("Captcha");
        when(captcha.getSize()).thenReturn(9);
        // Stores each item at its index; an index outside 0 to 8 would throw an
        // ArrayIndexOutOfBoundsException.
        doAnswer(call -> this.slots[call.<Integer>getArgument(0)] = call.getArgument(1)).when(captcha).setItem(anyInt(), any());
        when(player.getName()).thenReturn("Steve");
        doReturn(captcha).when(view).getTopInventory();
        doReturn(mock(Inventory.class)).when(view).getBottomInventory();
        doReturn(player).when(view).getPlayer();
    }
    
    @Test
    void joinOpensTheCaptchaTenTicksLater() {
        listener.onPlayerJoin(new PlayerJoinEvent(player, null));
        verify(scheduler).scheduleSyncDelayedTask(same(Main.plugin), task.capture(), eq(10L));
        // Nothing may touch the inventory until the captured ten-tick task actually runs.
        verifyNoInteractions(captcha);
        task.getValue().run();
        verify(player).openInventory(captcha);
        // PotionEffect equality needs the same type, duration and amplifier here.
        verify(player).addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1));
        for (int slot = 0; slot < 9; slot++) {
            // Slot 4 must hold durability 5 with the pass label, and slots 0 to 3 and 5 to 8 must
            // hold 14 with the fail label.
            assertEquals(slot == 4 ? 5 : 14, slots[slot].getDurability());
            assertEquals(slot == 4 ? "§aClick here" : "§cDon't click", slots[slot].getItemMeta().getDisplayName());
        }
    }
    
    @Test
    void clickOnTheMiddleSlotPasses() {
        // closing the captcha schedules its reopening (task 7), which passing cancels
        doAnswer(call -> { listener.onInventoryClose(new InventoryCloseEvent(view)); return null; }).when(player).closeInventory();
        // Only the one-tick reopen schedule returns id 7; other delays get the mock's default of
        // 0.
        when(scheduler.scheduleSyncDelayedTask(same(Main.plugin), any(Runnable.class), eq(1L))).thenReturn(7);
        final InventoryClickEvent event = new InventoryClickEvent(view, SlotType.CONTAINER, 4, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        listener.onInventoryClick(event);
        // The click is cancelled so the item cannot be taken out of the captcha.
        assertTrue(event.isCancelled());
        verify(player).closeInventory();
        verify(scheduler).cancelTask(7);
        verify(scheduler, never()).cancelAllTasks();
        verify(player).playSound(any(), eq(Sound.VILLAGER_YES), eq(1.0f), eq(1.0f));
        verify(player).removePotionEffect(PotionEffectType.BLINDNESS);
        verify(player).sendMessage("§aCaptcha passed!");
        verify(server, never()).dispatchCommand(any(), any());
    }
    
    @Test
    void clickOnRedWoolKicks() {
        // Slot 0 holds a fail item, so the kick is run as a console command that uses the player's
        // name.
        listener.onInventoryClick(new InventoryClickEvent(view, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        verify(server).dispatchCommand(console, "kick Steve You failed the captcha!");
    }
    
    @Test
    void closingTheCaptchaReopensItATickLater() {
        listener.onInventoryClose(new InventoryCloseEvent(view));
        verify(scheduler).scheduleSyncDelayedTask(same(Main.plugin), task.capture(), eq(1L));
        task.getValue().run();
        verify(player).openInventory(captcha);
        // Once the inventory has another title, closing it must schedule nothing further.
        when(captcha.getTitle()).thenReturn("Chest");
        listener.onInventoryClose(new InventoryCloseEvent(view));
        verifyNoMoreInteractions(scheduler);
    }
    
    @Test
    void quitCancelsTheTasks() {
        // only the quitting player's pending task is cancelled, once
        when(scheduler.scheduleSyncDelayedTask(same(Main.plugin), any(Runnable.class), eq(10L))).thenReturn(3);
        listener.onPlayerJoin(new PlayerJoinEvent(player, null));
        listener.onPlayerQuit(new PlayerQuitEvent(player, null));
        // The repeated quit checks that the cancel happens only once, because verify defaults to
        // exactly one call.
        listener.onPlayerQuit(new PlayerQuitEvent(player, null));
        verify(scheduler).cancelTask(3);
        verify(scheduler, never()).cancelAllTasks();
    }
    
    @Test
    void clicksOutsideTheCaptchaDoNothing() {
        // raw slot 40 is slot 4 of the player's own inventory
        final InventoryClickEvent own = new InventoryClickEvent(view, SlotType.QUICKBAR, 40, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        // Raw slot -999 is the window-outside click position.
        final InventoryClickEvent outside = new InventoryClickEvent(view, SlotType.OUTSIDE, -999, ClickType.LEFT, InventoryAction.NOTHING);
        listener.onInventoryClick(own);
        listener.onInventoryClick(outside);
        when(captcha.getTitle()).thenReturn("Chest");
        final InventoryClickEvent other = new InventoryClickEvent(view, SlotType.CONTAINER, 4, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        listener.onInventoryClick(other);
        // While the captcha is open, clicks in the player's own inventory and outside the window
        // are still cancelled, but they trigger no pass or kick.
        assertTrue(own.isCancelled());
        assertTrue(outside.isCancelled());
        // With a different title, the listener leaves the click alone.
        assertFalse(other.isCancelled());
        verify(player, never()).closeInventory();
        verifyNoInteractions(scheduler);
        verify(server, never()).dispatchCommand(any(), any());
    }
}
