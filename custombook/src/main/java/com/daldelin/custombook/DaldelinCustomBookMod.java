/*
 * Client-side mod entry point. On client initialisation it stores itself as the static instance,
 * registers the book payload types, creates the packet manager and the item-use handler, and
 * subscribes that handler to the end-of-client-tick event. Other code reaches both managers
 * through getInstance and the Lombok-generated getters.
 */
package com.daldelin.custombook;

import com.daldelin.custombook.handlers.ItemUseHandler;
import com.daldelin.custombook.handlers.PacketManager;
import com.daldelin.custombook.network.BookPayloads;

import lombok.Getter;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * メインmodクラス（クライアントサイド）
 *
 */
@Getter
public class DaldelinCustomBookMod implements ClientModInitializer {

    public static final String MOD_ID = "votivecustombook";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // シングルトンインスタンス
    private static DaldelinCustomBookMod instance;

    // マネージャークラス
    private PacketManager packetManager;
    private ItemUseHandler itemUseHandler;

    @Override
    public void onInitializeClient() {
        instance = this;

        LOGGER.info("Initializing DaldelinCustomBook Mod...");

        // Payloadタイプを登録
        BookPayloads.registerAll();

        // マネージャーを初期化
        packetManager = new PacketManager();
        // The handler must be constructed here, before the tick-event registration below, because
        // that registration takes this same object as the listener.
        itemUseHandler = new ItemUseHandler();

        // クライアントティックイベントを登録
        ClientTickEvents.END_CLIENT_TICK.register(itemUseHandler);

        LOGGER.info("DaldelinCustomBook Mod loaded successfully!");
    }

    /**
     * クライアントmodインスタンスを取得
     */
    public static DaldelinCustomBookMod getInstance() {
        // Returns null until onInitializeClient has run.
        return instance;
    }

}
