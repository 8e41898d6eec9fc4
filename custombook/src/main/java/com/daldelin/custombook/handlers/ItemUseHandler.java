/*
 * Runs at the end of each client tick and reacts once per press of the use key: if the held
 * stack's custom data has DaldelinBook set to 1, its DaldelinBookType string picks a static or
 * dynamic flow. A book with no DaldelinBookId first asks the PacketManager for one, writes it into
 * the stack and then requests the book; a book with an id is requested straight away. Replies
 * arrive through handlers registered on the PacketManager, and screens are built and shown in a
 * task passed to class_310.method_1551().execute. screenHolder links the open static-book screen
 * to image packets that arrive later, and each tick drops it once that screen is no longer
 * current.
 */
package com.daldelin.custombook.handlers;

import com.daldelin.custombook.DaldelinCustomBookMod;
import com.daldelin.custombook.gui.CustomBookScreen;
import com.daldelin.custombook.gui.CustomBookV2Screen;

import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Обработчик использования предмета.
 * Отслеживает правый клик мыши для открытия книги.
 */
public class ItemUseHandler implements ClientTickEvents.EndTick {

    /**
     * Key state from the previous tick; handleItemUse runs only on the tick it changes from false
     * to true, so holding the key opens the book once rather than every tick.
     */
    private boolean wasUsePressed = false;
    // Stores the current open book screen so image data can be delivered
    // directly to it, bypassing the client's current screen
    private final AtomicReference<CustomBookScreen> screenHolder = new AtomicReference<>();

    @Override
    public void onEndTick(class_310 client) {
        // With field_1724 or field_1687 null there is nothing to act on, and the stored screen is
        // dropped so later image packets find none.
        if (client.field_1724 == null || client.field_1687 == null) {
            screenHolder.set(null);
            return;
        }

        // Clear stale screen reference when player closes book
        CustomBookScreen current = screenHolder.get();
        if (current != null && client.field_1755 != current) {
            // Clears the reference only if it still holds the screen that was just compared.
            screenHolder.compareAndSet(current, null);
        }
        
        boolean isUsePressed = client.field_1690.field_1904.method_1434();

        if (isUsePressed && !wasUsePressed) {
            handleItemUse(client);
        }

        wasUsePressed = isUsePressed;
    }
    
    /**
     * Обработка использования предмета
     */
    private void handleItemUse(class_310 client) {
        class_1799 itemStack = client.field_1724.method_6047();

        if (itemStack.method_7960()) {
            return;
        }

        class_9279 customData = itemStack.method_57824(class_9334.field_49628);
        if (customData == null) {
            return;
        }

        class_2487 nbt = customData.method_57461();
        // The marker must exist and equal 1; any DaldelinBookType other than dynamic or static
        // does nothing.
        if (nbt.method_10545("DaldelinBook") && nbt.method_10571("DaldelinBook") == 1) {
            String bookType = nbt.method_10558("DaldelinBookType");
            if ("dynamic".equals(bookType)) {
                DaldelinCustomBookMod.LOGGER.info("Dynamic book detected!");
                handleBookDynamic(itemStack, nbt);
            } else if ("static".equals(bookType)) {
                DaldelinCustomBookMod.LOGGER.info("Static book detected!");
                handleBookStatic(itemStack, nbt);
            }
        }
    }

    /**
     * Starts from field_49302 when the stack has no custom data, adds DaldelinBookId and puts a
     * new component back, so the next use of this stack takes the existing-id path.
     */
    private void writeBookId(class_1799 stack, int bookId) {
        class_9279 existing = stack.method_57825(class_9334.field_49628, class_9279.field_49302);
        class_2487 copy = existing.method_57461();
        copy.method_10569("DaldelinBookId", bookId);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(copy));
    }

    private void handleBookStatic(class_1799 stack, class_2487 nbt) {
        if (!nbt.method_10545("DaldelinBookId")) {
            DaldelinCustomBookMod.getInstance().getPacketManager().sendInitBook();
            // The callback keeps this stack and writes the new id into it only when the reply
            // succeeds; on failure the stack stays without an id and the next use asks again.
            DaldelinCustomBookMod.getInstance().getPacketManager().setInitResultHandler(result -> {
                if (result.isSuccess()) {
                    DaldelinCustomBookMod.LOGGER.info("Static Book initialized with ID: " + result.getBookId());
                    writeBookId(stack, result.getBookId());
                    requestBookAndOpenGui(result.getBookId());
                } else {
                    DaldelinCustomBookMod.LOGGER.error("Initialization error: " + result.getMessage());
                }
            });
        } else {
            int bookId = nbt.method_10550("DaldelinBookId");
            DaldelinCustomBookMod.LOGGER.info("Opening static book with ID: " + bookId);
            requestBookAndOpenGui(bookId);
        }
    }

    /**
     * Запрос данных книги и открытие GUI.
     * Image data is delivered directly to the stored screen via screenHolder.
     */
    private void requestBookAndOpenGui(int bookId) {
        PacketManager packetManager = DaldelinCustomBookMod.getInstance().getPacketManager();

        // Clear any previous screen reference
        screenHolder.set(null);

        // Handler: create screen when book data arrives
        packetManager.setBookDataHandler(bookData -> {
            DaldelinCustomBookMod.LOGGER.info("Received book data: " + bookData.getPages().size() + " pages");
            // The screen is created, stored in screenHolder and then shown inside one task, so
            // image packets handled after that task reach it directly.
            class_310.method_1551().execute(() -> {
                CustomBookScreen screen = new CustomBookScreen(bookData);
                screenHolder.set(screen);
                class_310.method_1551().method_1507(screen);
            });
        });

        // Handler: deliver image data directly to stored screen
        packetManager.setImageDataHandler(imageData -> {
            DaldelinCustomBookMod.LOGGER.info("Received image for page " + imageData.getPageNum());
            // When no screen is stored yet, this handler applies nothing and only logs.
            CustomBookScreen s = screenHolder.get();
            if (s != null) {
                s.loadImageFromBase64(imageData.getPageNum(), imageData.getBase64Chunk());
            } else {
                DaldelinCustomBookMod.LOGGER.info("Screen not ready, preview cached in PacketManager");
            }
        });

        // Request preview first, then full book data
        packetManager.sendRequestPreview(bookId);
        packetManager.sendRequestBook(bookId);
    }

    /**
     * Открывает книгу по ID сервера (при взаимодействии с лекторном).
     *
     * @param bookId   ID книги
     * @param bookType "static" или "dynamic"
     */
    public void openBookById(int bookId, String bookType) {
        DaldelinCustomBookMod.LOGGER.info("Opening book #{} (type {}) from lectern", bookId, bookType);
        // Any other bookType, including null, takes the static path, because equals is called on
        // the literal.
        if ("dynamic".equals(bookType)) {
            requestBookDynamicAndOpenGui(bookId);
        } else {
            requestBookAndOpenGui(bookId);
        }
    }

    private void handleBookDynamic(class_1799 stack, class_2487 nbt) {
        if (!nbt.method_10545("DaldelinBookId")) {
            PacketManager pm = DaldelinCustomBookMod.getInstance().getPacketManager();
            // Same init-then-request flow as the static case, using the V2 init message and result
            // handler.
            pm.sendInitBookV2();
            pm.setInitResultV2Handler(result -> {
                if (result.isSuccess()) {
                    DaldelinCustomBookMod.LOGGER.info("Dynamic Book initialized with ID: " + result.getBookId());
                    writeBookId(stack, result.getBookId());
                    requestBookDynamicAndOpenGui(result.getBookId());
                } else {
                    DaldelinCustomBookMod.LOGGER.error("Dynamic Init error: " + result.getMessage());
                }
            });
        } else {
            int bookId = nbt.method_10550("DaldelinBookId");
            DaldelinCustomBookMod.LOGGER.info("Opening dynamic book with ID: " + bookId);
            requestBookDynamicAndOpenGui(bookId);
        }
    }

    /**
     * Unlike the static path, no screen is stored in screenHolder and no preview or image handler
     * is set; the V2 screen is built only from the book-data reply.
     */
    private void requestBookDynamicAndOpenGui(int bookId) {
        PacketManager pm = DaldelinCustomBookMod.getInstance().getPacketManager();

        pm.setBookDataV2Handler(bookData -> {
            DaldelinCustomBookMod.LOGGER.info("Received dynamic book data: " + bookData.getSpreads().size() + " spreads");
            class_310.method_1551().execute(() -> {
                CustomBookV2Screen screen = new CustomBookV2Screen(bookData);
                class_310.method_1551().method_1507(screen);
            });
        });

        pm.sendRequestBookV2(bookId);
    }
}
