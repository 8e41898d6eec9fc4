/*
 * Shows a two-page book spread and, for owners, lets them edit it. The constructor builds the page
 * map from the S2C_BookData packet. Base64 images are decoded into textures, keyed per side and
 * shared between openings through two static caches with a 50-entry least-recently-used limit.
 * Each frame draws the book art, the page content, an overlay, the controls and any modal dialog,
 * and records hover flags that the next click reads. Typed text lives in two widgets and is copied
 * into the page map whenever the spread changes. Closing sends the whole map with saveBook,
 * releases this screen's textures, restores the window's drop callback and clears the packet
 * manager's handlers.
 */
package com.daldelin.custombook.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.custombook.DaldelinCustomBookMod;
import com.daldelin.custombook.data.BookPage;
import com.daldelin.custombook.handlers.PacketManager;
import com.daldelin.custombook.packets.C2S_SaveBookData;
import com.daldelin.custombook.packets.S2C_BookData;
import com.daldelin.custombook.packets.S2C_ImageData;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Almost all state belongs to one screen instance. The exceptions are the two global caches and
 * the two resampled book-art ids, which are static and therefore persist from one opening to the
 * next.
 */
public class CustomBookScreen extends class_437 {

    /**
     * Base spread artwork. It is resampled once into a dynamic texture, and this id is drawn only
     * when that step fails and loadStaticAsNearest hands it back unchanged.
     */
    private static final class_2960 BOOK_TEXTURE = class_2960.method_60655("votivecustombook",
            "textures/gui/book.png");
    /**
     * Overlay drawn after the page content on image spreads: the whole texture when both sides
     * hold pictures, only the half on the picture's side for a single image.
     */
    private static final class_2960 BOOK_LAYER_2 = class_2960.method_60655("votivecustombook",
            "textures/gui/book_sloi_2.png");

    private static final boolean ENABLE_LAYER_2 = true;

    /**
     * The packet object is kept and mutated in place: toggleLock writes its locked flag. Its book
     * id prefixes every cache key and every dynamic texture name.
     */
    private final S2C_BookData bookData;
    /**
     * Keyed by spread index, not by side: one BookPage describes both halves of a spread. Edits
     * are made here and leave the screen only through saveBook or insertImageFromDrop.
     */
    private final Map<Integer, BookPage> pages;
    /**
     * Zero-based spread index. previousPage and nextPage keep it within 0..MAX_PAGES-1, and the
     * page number on screen is currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Computed once in the constructor. toggleLock does not recompute it, so the key, char and
     * click handlers read isLocked themselves.
     */
    private boolean editMode;

    // Отдельные виджеты для левой и правой страницы
    private MultilineTextWidget leftTextWidget;
    /**
     * Both widgets exist only in edit mode and are created in method_25426. The screen draws their
     * text itself and only reads their text, cursor position and the flag read through
     * method_25370 and set through method_25365, which decides which side receives keys.
     */
    private MultilineTextWidget rightTextWidget;

    // Context menu
    private boolean showContextMenu = false;
    /**
     * Side of the last right click. For IMAGE_BOTH it chooses which picture deleteContextMenuImage
     * removes; afterwards it chooses which widget is marked active.
     */
    private boolean contextMenuLeft = true;
    private int contextMenuX, contextMenuY;
    /**
     * Recomputed every frame by renderContextMenu, and the click handler reads the value from the
     * last frame: 0 deletes, -1 closes the menu.
     */
    private int hoveredMenuItem = -1;

    /**
     * Set by handleDroppedFile together with the two pending fields. While it is true, the next
     * left click either inserts the image or discards it.
     */
    private boolean showDropChoice = false;
    private BufferedImage pendingImage = null;
    /**
     * Base64 of the original file bytes, not of a re-encoded image, so the upload carries the file
     * exactly as it was dropped.
     */
    private String pendingBase64 = null;
    private int dropChoiceX, dropChoiceY;
    /**
     * 0 for the left button, 1 for the right, -1 for neither. It is written while the dialog is
     * drawn and read on the next click.
     */
    private int hoveredDropChoice = -1;

    // Обработчик drag & drop, стоявший до экрана (игровой): возвращается при закрытии
    private GLFWDropCallback gameDropCallback = null;
    /**
     * True while this screen's callback is installed. A repeated method_25426 therefore frees its
     * own earlier callback instead of storing it as the game's, and close restores the game's
     * callback only once.
     */
    private boolean dropCallbackSet = false;

    /**
     * Computed in method_25426 from the centred book position. The draw method uses these
     * coordinates for hover tests and for drawing the glyphs.
     */
    private int prevArrowX, prevArrowY, nextArrowX, nextArrowY;
    private boolean isPrevArrowHovered, isNextArrowHovered;

    private int helpButtonX, helpButtonY;
    private static final int HELP_BUTTON_SIZE = 16;
    private boolean isHelpButtonHovered;

    // === КНОПКА ФОРМАТИРОВАНИЯ ===
    private int formatButtonX, formatButtonY;
    private static final int FORMAT_BUTTON_SIZE = 16;
    private boolean isFormatButtonHovered;
    /**
     * Affects only how text is shown (formatLine and cursor placement). Stored text always keeps
     * its ###, ||| and & markers, and the flag is not saved, so each new screen starts with
     * formatting on.
     */
    private boolean formatMode = true;  // true = форматирование включено

    // === КНОПКА ЗАМКА ===
    private int lockButtonX, lockButtonY;
    private static final int LOCK_BUTTON_SIZE = 16;
    private boolean isLockButtonHovered;

    private boolean needsRerender = true;

    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 512;
    private static final float GUI_SCALE = 0.7f;
    /**
     * With GUI_SCALE 0.7 the 512-pixel art becomes (int)(512 * 0.7f) = (int)358.4 = 358 pixels
     * square. Layout offsets throughout the file assume this 358x358 book.
     */
    private static final int BOOK_WIDTH = (int)(TEXTURE_WIDTH * GUI_SCALE);
    private static final int BOOK_HEIGHT = (int)(TEXTURE_HEIGHT * GUI_SCALE);
    private static final int PAGE_TOP_MARGIN = 87;
    private static final int PAGE_BOTTOM_MARGIN = 87;
    private static final int LEFT_PAGE_RIGHT = 254;
    private static final int RIGHT_PAGE_LEFT = 258;
    /**
     * Texture key to registered id for this screen. Key page*2 is the left picture of a spread and
     * page*2+1 the right one, so spread 3 uses keys 6 and 7. Entries come from the runnables that
     * register textures or are copied from the global cache.
     */
    private final Map<Integer, class_2960> imageTextures = new HashMap<>();

    private static final int MAX_CACHE_SIZE = 50;
    /**
     * An access-ordered LinkedHashMap (the true flag), so every get or put moves an entry to the
     * end and the eldest entry is the least recently used. Keys have the form bookId + "_" +
     * texture key and are shared by every book screen. The synchronizedMap wrapper makes each
     * single call synchronized.
     */
    private static final Map<String, class_2960> GLOBAL_TEXTURE_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, class_2960>(MAX_CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, class_2960> eldest) {
                    // Called by put after inserting, so size() > 50 means exactly one entry over
                    // the limit. Returning true lets the map remove the eldest entry.
                    if (size() > MAX_CACHE_SIZE) {
                        class_2960 evictedId = eldest.getValue();
                        String evictedKey = eldest.getKey();

                        // The release is handed to execute rather than done inside put. The key is
                        // then looked up again, and an entry put back under the same key with the
                        // same id is kept; ids depend only on book id and key, so reloading a
                        // picture gives the same id.
                        class_310.method_1551().execute(() -> {
                            try {
                                // освобождаем ресурс ТОЛЬКО если в кэше больше нет такого ключа с тем же ID
                                class_2960 current = GLOBAL_TEXTURE_CACHE.get(evictedKey);
                                // текстуру, которую показывает открытая книга, освобождает её закрытие
                                if ((current == null || !current.equals(evictedId))
                                        && !(class_310.method_1551().field_1755 instanceof CustomBookScreen open && open.imageTextures.containsValue(evictedId))) {
                                    class_310.method_1551().method_1531()
                                            .method_4615(evictedId);
                                }
                                // если ключ снова в кэше с тем же ID — не трогаем
                            } catch (Exception e) {
                                // ошибки при освобождении не критичны
                            }
                        });

                        // Removed straight away, not in the runnable, so loadFromCacheOnly finds
                        // no dimensions for the evicted key and treats it as a miss.
                        GLOBAL_IMAGE_DIMS_CACHE.remove(evictedKey);
                        return true;
                    }
                    return false;
                }
            });
    /**
     * Width and height per cache key, kept next to GLOBAL_TEXTURE_CACHE. loadImageFromBase64 also
     * reads it to stop a small preview from replacing a picture already known to be larger.
     */
    private static final Map<String, int[]> GLOBAL_IMAGE_DIMS_CACHE = new ConcurrentHashMap<>();

    private static final int NAVIGATION_Y_OFFSET = -21;
    private static final int PREV_ARROW_X_OFFSET = 233;
    private static final int PAGE_NUMBER_X_OFFSET = 88;
    private static final int NEXT_ARROW_X_OFFSET = -55;
    private static final int PREV_ARROW_Z = 100;
    private static final int PAGE_NUMBER_Z = 101;
    private static final int NEXT_ARROW_Z = 102;

    private static final int LEFT_IMAGE_X = 0;
    private static final int LEFT_IMAGE_Y = 92;
    private static final int LEFT_IMAGE_WIDTH = 250;
    private static final int LEFT_IMAGE_HEIGHT = 330;

    // Размеры области правого изображения
    private static final int RIGHT_IMAGE_X = 260;
    private static final int RIGHT_IMAGE_Y = 92;
    private static final int RIGHT_IMAGE_WIDTH = 250;
    private static final int RIGHT_IMAGE_HEIGHT = 330;

    // Позиция текста (смещение от края страницы)
    private static final int LEFT_TEXT_X = 24;
    private static final int LEFT_TEXT_Y = 105;

    private static final int RIGHT_TEXT_X = 275;
    private static final int RIGHT_TEXT_Y = 135;

    // Параметры для текста
    private static final int leftPageMaxWidth = 174;
    private static final int rightPageMaxWidth = 174;
    private static final int TEXT_LINE_SPACING = 16;
    /**
     * Upper limit on visual lines per side, used for drawing and for clamping clicks. Lines are
     * laid out 11 pixels apart, so 18 lines span 198 pixels.
     */
    private static final int TEXT_MAX_LINES_PER_PAGE = 18;

    /**
     * nextPage stops at index 49, so at most 50 spreads can be reached.
     */
    private static final int MAX_PAGES = 50;

    /**
     * Pixel size per texture key, needed by drawTextureWithFullUV to compute its crop. A picture
     * is drawn only once both this map and imageTextures hold its key.
     */
    private final Map<Integer, int[]> loadedImageDims = new HashMap<>();

    /**
     * Previews cached by the packet manager are loaded first and then cleared, so the next screen
     * does not receive them again. After that the page map is filled and every image page is
     * queued with loadImages.
     */
    public CustomBookScreen(S2C_BookData bookData) {
        super(class_2561.method_43470("Кастомная книга"));
        this.bookData = bookData;
        this.pages = new HashMap<>();
        // Owners of a locked book open it read-only. Unlocking it during the session does not
        // switch editing on.
        this.editMode = bookData.isCanEdit() && !bookData.isLocked();

        PacketManager packetManager = DaldelinCustomBookMod.getInstance().getPacketManager();
        Map<String, S2C_ImageData> cachedPreviews = packetManager.getCachedPreviews();

        // Each preview is loaded under its own getPageNum value, passed straight through as the
        // pageNum argument.
        if (!cachedPreviews.isEmpty()) {
            DaldelinCustomBookMod.LOGGER.info("⚡ Loading " + cachedPreviews.size() + " cached previews into screen");

            for (S2C_ImageData preview : cachedPreviews.values()) {
                loadImageFromBase64(preview.getPageNum(), preview.getBase64Chunk());
            }
            packetManager.clearCachedPreviews();
        }

        // Pages are keyed by their own number. If the packet holds the same number twice, the
        // later page replaces the earlier one.
        for (BookPage page : bookData.getPages()) {
            pages.put(page.getPageNum(), page);
        }
        loadImages();
    }

    /**
     * Decoding happens on the calling thread, while texture creation and registration happen
     * inside the runnable handed to execute. Every failure, whether bad Base64, an undecodable
     * image or a registration error, is logged and never thrown.
     */
    public void loadImageFromBase64(int pageNum, String base64) {
        try {
            byte[] imageBytes = Base64.getDecoder().decode(base64);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));

            if (image != null) {
                // An image counts as a preview when either side is at most 256 pixels. For
                // example, 256x1024 is a preview and 300x300 is not.
                boolean isPreview = image.getWidth() <= 256 || image.getHeight() <= 256;
                String cacheKey = bookData.getBookId() + "_" + pageNum;

                // A preview is skipped when the dimension cache already holds a picture larger
                // than 256 on both sides for this key, so a late preview cannot replace the full
                // image.
                if (isPreview && GLOBAL_IMAGE_DIMS_CACHE.containsKey(cacheKey)) {
                    int[] cachedDims = GLOBAL_IMAGE_DIMS_CACHE.get(cacheKey);
                    if (cachedDims[0] > 256 && cachedDims[1] > 256) {
                        DaldelinCustomBookMod.LOGGER.info("⏭ Skipping preview for page " + pageNum + " - full quality already in cache");
                        return;
                    }
                }

                DaldelinCustomBookMod.LOGGER.info((isPreview ? "⚡ Loading PREVIEW" : "✓ Loading FULL") +
                        " for page " + pageNum + " (" + image.getWidth() + "x" + image.getHeight() + ")");

                // Recorded before the texture exists. Drawing also needs the imageTextures entry,
                // which the runnable adds only after registration, so nothing shows before then.
                loadedImageDims.put(pageNum, new int[]{image.getWidth(), image.getHeight()});

                // The id is built from book id and key alone, so reloading a key reuses the same
                // id. Whatever is registered under it is passed to method_4615 before the
                // replacement is registered.
                class_2960 textureId = class_2960.method_60655("votivecustombook", "dynamic_page_" +
                        bookData.getBookId() + "_" + pageNum);

                class_310.method_1551().execute(() -> {
                    try {
                        var textureManager = class_310.method_1551().method_1531();

                        var existingTexture = textureManager.method_4619(textureId);
                        if (existingTexture != null) {
                            textureManager.method_4615(textureId);
                        }

                        class_1011 nativeImage = imageToNativeImage(image);

                        // The native image is passed into the texture here. If construction or
                        // registration throws, it is closed before the exception is rethrown to
                        // the catch below, which logs it.
                        try {
                            class_1043 texture = new class_1043(nativeImage);
                            texture.method_4527(false, false);
                            textureManager.method_4616(textureId, texture);
                        } catch (Exception registerException) {
                            nativeImage.close();
                            throw registerException;
                        }

                        // Maps and caches are updated only after registration succeeds, so a
                        // failed load leaves no entry pointing at an unregistered id.
                        imageTextures.put(pageNum, textureId);
                        GLOBAL_TEXTURE_CACHE.put(cacheKey, textureId);
                        GLOBAL_IMAGE_DIMS_CACHE.put(cacheKey, new int[]{image.getWidth(), image.getHeight()});

                        needsRerender = true;

                    } catch (Exception textureException) {
                        DaldelinCustomBookMod.LOGGER.error("Failed to register texture: " + textureException.getMessage());
                    }
                });

            } else {
                DaldelinCustomBookMod.LOGGER.error("ImageIO.read() returned null for page " + pageNum);
            }

        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Error loading image from Base64 for page " + pageNum + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs once, from the constructor. IMAGE_BOTH keeps its left Base64 in content and its right
     * one in textContent; single-image pages keep their picture in content. For example, spread 2
     * of type IMAGE_RIGHT loads its content under key 5.
     */
    private void loadImages() {
        for (Map.Entry<Integer, BookPage> entry : pages.entrySet()) {
            BookPage page = entry.getValue();
            if (page.isImage()) {
                int pageNum = entry.getKey();

                if (page.isImageBoth()) {
                    loadSingleImage(pageNum * 2, page.getContent());
                    loadSingleImage(pageNum * 2 + 1, page.getTextContent());
                } else if (page.getType() == BookPage.PageType.IMAGE_LEFT) {
                    loadSingleImage(pageNum * 2, page.getContent());
                } else if (page.getType() == BookPage.PageType.IMAGE_RIGHT) {
                    loadSingleImage(pageNum * 2 + 1, page.getContent());
                }
            }
        }
    }

    /**
     * Called from updatePage each time the spread changes and on every method_25426. It never
     * decodes Base64: it only reattaches textures held in the global caches, and only for keys
     * this screen does not have yet.
     */
    private void loadImagesForCurrentPage() {
        BookPage page = pages.get(currentPage);
        if (page == null || !page.isImage()) return;

        if (page.isImageBoth()) {
            int leftKey = currentPage * 2;
            int rightKey = currentPage * 2 + 1;
            if (!imageTextures.containsKey(leftKey))
                loadFromCacheOnly(leftKey);
            if (!imageTextures.containsKey(rightKey))
                loadFromCacheOnly(rightKey);
        } else if (page.getType() == BookPage.PageType.IMAGE_LEFT) {
            int leftKey = currentPage * 2;
            if (!imageTextures.containsKey(leftKey))
                loadFromCacheOnly(leftKey);
        } else if (page.getType() == BookPage.PageType.IMAGE_RIGHT) {
            int rightKey = currentPage * 2 + 1;
            if (!imageTextures.containsKey(rightKey))
                loadFromCacheOnly(rightKey);
        }
    }

    /**
     * Both the texture and its dimensions must be present. A texture without dimensions cannot be
     * cropped, so it is treated as a miss and only logged. The get also refreshes the entry's
     * recency.
     */
    private void loadFromCacheOnly(int textureKey) {
        String cacheKey = bookData.getBookId() + "_" + textureKey;

        class_2960 tex = GLOBAL_TEXTURE_CACHE.get(cacheKey);
        int[] dims = GLOBAL_IMAGE_DIMS_CACHE.get(cacheKey);

        if (tex != null && dims != null) {
            DaldelinCustomBookMod.LOGGER.info("Loading image " + textureKey + " from global cache");
            imageTextures.put(textureKey, tex);
            loadedImageDims.put(textureKey, dims);
        } else {
            DaldelinCustomBookMod.LOGGER.warn("Image " + textureKey + " not found in cache - may need to reload from server");
        }
    }

    /**
     * Like loadImageFromBase64, but keyed by texture key and without the preview check. Null or
     * empty Base64 means the side has no picture. A hit in the global cache is used at once,
     * without decoding.
     */
    private void loadSingleImage(int textureKey, String base64) {
        if (base64 == null || base64.isEmpty()) return;

        String cacheKey = bookData.getBookId() + "_" + textureKey;

        // containsKey does not refresh recency, but the get on the next line does. The dimensions
        // are copied from the dimension cache for the same key.
        if (GLOBAL_TEXTURE_CACHE.containsKey(cacheKey)) {
            DaldelinCustomBookMod.LOGGER.info("Loading image " + textureKey + " from cache");
            imageTextures.put(textureKey, GLOBAL_TEXTURE_CACHE.get(cacheKey));
            loadedImageDims.put(textureKey, GLOBAL_IMAGE_DIMS_CACHE.get(cacheKey));
            return;
        }

        try {
            byte[] imageBytes = Base64.getDecoder().decode(base64);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));

            if (image == null) {
                DaldelinCustomBookMod.LOGGER.error("Failed to decode image " + textureKey);
                return;
            }

            // Set before registration for the same reason as in loadImageFromBase64: the picture
            // stays invisible until the runnable adds the id to imageTextures.
            loadedImageDims.put(textureKey, new int[]{image.getWidth(), image.getHeight()});

            class_2960 textureId = class_2960.method_60655("votivecustombook", "dynamic_page_" +
                    bookData.getBookId() + "_" + textureKey);

            class_310.method_1551().execute(() -> {
                try {
                    var textureManager = class_310.method_1551().method_1531();

                    var existingTexture = textureManager.method_4619(textureId);
                    if (existingTexture != null) {
                        textureManager.method_4615(textureId);
                    }

                    class_1043 texture = new class_1043(imageToNativeImage(image));
                    texture.method_4527(false, false);
                    textureManager.method_4616(textureId, texture);

                    imageTextures.put(textureKey, textureId);
                    GLOBAL_TEXTURE_CACHE.put(cacheKey, textureId);
                    GLOBAL_IMAGE_DIMS_CACHE.put(cacheKey, new int[]{image.getWidth(), image.getHeight()});

                    needsRerender = true;
                    DaldelinCustomBookMod.LOGGER.info("✓ Registered texture for key " + textureKey);

                } catch (Exception textureException) {
                    DaldelinCustomBookMod.LOGGER.error("Failed to register texture: " + textureException.getMessage());
                }
            });

        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Error loading image " + textureKey + ": " + e.getMessage());
        }
    }

    /**
     * Copies pixels into a new class_1011 of the same size. Any image that is not already
     * TYPE_INT_ARGB is first drawn into one, because the raster is read below as a DataBufferInt
     * and any other buffer type would fail that cast.
     */
    private class_1011 imageToNativeImage(BufferedImage buffered) {
        if (buffered == null) {
            throw new IllegalArgumentException("BufferedImage cannot be null");
        }

        int width = buffered.getWidth();
        int height = buffered.getHeight();

        BufferedImage argbImage;
        // An image that is already ARGB is used as is, without copying it.
        if (buffered.getType() == BufferedImage.TYPE_INT_ARGB) {
            argbImage = buffered;
        } else {
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = argbImage.createGraphics();
            g2d.drawImage(buffered, 0, 0, null);
            g2d.dispose();
        }

        class_1011 nativeImage = new class_1011(width, height, true);

        try {
            int[] pixels = ((DataBufferInt) argbImage.getRaster().getDataBuffer()).getData();

            for (int y = 0; y < height; y++) {
                int rowOffset = y * width;
                for (int x = 0; x < width; x++) {
                    int argb = pixels[rowOffset + x];
                    // Swaps the red and blue bytes and keeps alpha and green: 0xAARRGGBB becomes
                    // 0xAABBGGRR. For example, 0xFFFF0000 becomes 0xFF0000FF. The shift is masked
                    // with 0xFF, so sign extension does not matter.
                    int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);

                    nativeImage.method_4305(x, y, abgr);
                }
            }
            return nativeImage;

        } catch (Exception e) {
            nativeImage.close();
            throw e;
        }
    }

    private static void applyNearestFilter(class_2960 id) {
        var textureManager = class_310.method_1551().method_1531();
        var glTexture = textureManager.method_4619(id);
        if (glTexture != null) {
            glTexture.method_4527(false, false);
        }
    }

    /**
     * Set by the first method_25426 of any book screen and kept for the session. They hold either
     * the resampled dynamic id or, after a failure, the source id, so once set they are never
     * null.
     */
    private static class_2960 BOOK_TEXTURE_NEAREST = null;
    private static class_2960 BOOK_LAYER_2_NEAREST = null;

    // Загружает статическую текстуру, масштабирует её и регистрирует как динамическую без размытия
    private static class_2960 loadStaticAsNearest(class_2960 source, String dynamicName, int targetW, int targetH) {
        // Looks up the resource for source through method_1478().method_14486, shrinks it once
        // into a targetW x targetH ARGB image, and registers the result under a fixed dynamic
        // name. A missing resource, a failed decode or any exception returns source, so callers
        // always get an id to draw with.
        class_310 client = class_310.method_1551();
        try {
            Optional<class_3298> resource = client.method_1478().method_14486(source);
            if (resource.isPresent()) {
                try (InputStream in = resource.get().method_14482()) {
                    BufferedImage src = ImageIO.read(in);
                    // A resource that ImageIO cannot decode also falls back to the source id.
                    if (src == null) {
                        return source;
                    }

                    BufferedImage dst = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = dst.createGraphics();
                    // Bilinear interpolation is used only for this one-time 512-to-358 shrink.
                    // renderBookLayer then draws the result at its own size, one texel per GUI
                    // pixel.
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(src, 0, 0, targetW, targetH, null);
                    g.dispose();

                    class_1011 nativeImage = imageToNativeImageStatic(dst);
                    class_1043 texture = new class_1043(nativeImage);
                    texture.method_4527(false, false);

                    class_2960 dynamicId = class_2960.method_60655("votivecustombook", dynamicName);
                    client.method_1531().method_4616(dynamicId, texture);

                    DaldelinCustomBookMod.LOGGER.info("Loaded NEAREST static texture {} -> {} (resized {}x{} -> {}x{})",
                            source, dynamicId, src.getWidth(), src.getHeight(), targetW, targetH);
                    return dynamicId;
                }
            }
            return source;
        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Failed to load NEAREST texture for {}: {}", source, e.getMessage());
            return source;
        }
    }

    /**
     * Per-pixel version built on getRGB, which returns default ARGB for any image type, so no type
     * conversion is needed. It applies the same red/blue swap as imageToNativeImage.
     */
    private static class_1011 imageToNativeImageStatic(BufferedImage buffered) {
        int w = buffered.getWidth();
        int h = buffered.getHeight();
        class_1011 nativeImage = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Same byte swap as in imageToNativeImage: 0xAARRGGBB becomes 0xAABBGGRR.
                int argb = buffered.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                nativeImage.method_4305(x, y, abgr);
            }
        }
        return nativeImage;
    }

    private static void drawTextureNearest(class_332 context, class_2960 texture, float x, float y, float w, float h,
                                           float u0, float v0, float u1, float v1,
                                           int textureWidth, int textureHeight) {
        context.method_51452();
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, texture);

        var textureManager = class_310.method_1551().method_1531();
        var glTexture = textureManager.method_4619(texture);
        if (glTexture != null && glTexture.method_4624() >= 0) {
            RenderSystem.bindTexture(glTexture.method_4624());
            // GL_TEXTURE_2D: NEAREST для min/mag, только базовый уровень мипмапов
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        }

        float fu0 = u0 / textureWidth;
        float fv0 = v0 / textureHeight;
        float fu1 = u1 / textureWidth;
        float fv1 = v1 / textureHeight;

        Matrix4f matrix = context.method_51448().method_23760().method_23761();
        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        buffer.method_22918(matrix, x, y, 0.0f).method_22913(fu0, fv0);
        buffer.method_22918(matrix, x, y + h, 0.0f).method_22913(fu0, fv1);
        buffer.method_22918(matrix, x + w, y + h, 0.0f).method_22913(fu1, fv1);
        buffer.method_22918(matrix, x + w, y, 0.0f).method_22913(fu1, fv0);
        class_286.method_43433(buffer.method_60800());
    }

    /**
     * Can run more than once for one screen, and every step tolerates that: positions are
     * recomputed, typed text is saved before the widgets are replaced, and setupDragAndDrop frees
     * its own earlier callback. The resampled book art is created only on the first run in the
     * session.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        // Принудительно загружаем текстуры книги с NEAREST фильтрацией
        if (BOOK_TEXTURE_NEAREST == null) {
            // Both art textures are resampled to exactly BOOK_WIDTH x BOOK_HEIGHT, the size
            // renderBookLayer draws.
            BOOK_TEXTURE_NEAREST = loadStaticAsNearest(BOOK_TEXTURE, "book_nearest", BOOK_WIDTH, BOOK_HEIGHT);
            BOOK_LAYER_2_NEAREST = loadStaticAsNearest(BOOK_LAYER_2, "book_sloi_2_nearest", BOOK_WIDTH, BOOK_HEIGHT);
        }

        // Top-left corner of the centred book. In a 480x270 GUI it is at (480 - 358) / 2 = 61 and
        // (270 - 358) / 2 = -44, so a short window places the top of the book above the screen.
        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        // The arrow row is 81 pixels above the bottom of the book; the draw method puts the page
        // number on the same row.
        int arrowsY = centerY + BOOK_HEIGHT - 60 - 21;

        // The previous arrow sits at centerX + 247 and the next arrow at centerX + 358 - 21 - 55 =
        // centerX + 282. Both lie over the right page.
        prevArrowX = centerX + 14 + 233;
        prevArrowY = arrowsY;
        nextArrowX = centerX + BOOK_WIDTH - 21 - 55;
        nextArrowY = arrowsY;

        // Owner buttons run left to right, each 16 pixels wide with 8 pixels between them: lock at
        // centerX + 280, format at centerX + 304, help at centerX + 328, all 40 pixels below the
        // top of the book.
        if (bookData.isCanEdit()) {
            // === КНОПКИ НАД ПРАВОЙ СТРАНИЦЕЙ ===
            int buttonsOffsetFromLeft = 180;  // расстояние от левого края книги

            int buttonsStartX = centerX + buttonsOffsetFromLeft;
            int buttonsStartY = centerY + 40;

            lockButtonX = buttonsStartX + 100;
            lockButtonY = buttonsStartY;

            formatButtonX = lockButtonX + LOCK_BUTTON_SIZE + 8;
            formatButtonY = buttonsStartY;

            helpButtonX = formatButtonX + FORMAT_BUTTON_SIZE + 8;
            helpButtonY = buttonsStartY;

        } else {
            // Режим просмотра — только кнопка помощи, БЕЗ замка
            int buttonsOffsetFromLeft = 180;  // тот же отступ от левого края

            // Viewers get only the help button, at centerX + 260 and 25 pixels below the top. The
            // draw method forces the lock and format hover flags to false for them, so those
            // coordinates are never tested.
            int buttonsStartX = centerX + buttonsOffsetFromLeft;
            int buttonsStartY = centerY + 25;

            helpButtonX = buttonsStartX + 80;
            helpButtonY = buttonsStartY;
        }

        if (this.editMode) {
            // On the first run the widgets are still null, so this returns at once. On later runs
            // it copies the old widgets' text into the page map before they are replaced.
            saveCurrentPageText(); // при повторном init (смена размера окна) набранный текст не теряем
            // Created at -1000,-1000, away from the book. renderEditableText draws their text at
            // the page positions instead.
            leftTextWidget = new MultilineTextWidget(this.field_22793, -1000, -1000, 149, TEXT_MAX_LINES_PER_PAGE, 11);
            this.method_25429(leftTextWidget);

            rightTextWidget = new MultilineTextWidget(this.field_22793, -1000, -1000, 149, TEXT_MAX_LINES_PER_PAGE, 11);
            this.method_25429(rightTextWidget);
        }

        // Loads the current spread into the new widgets, restoring what saveCurrentPageText just
        // stored, and reattaches cached textures.
        updatePage();

        if (this.editMode) {
            setupDragAndDrop();
        }
    }

    /**
     * glfwSetDropCallback returns the callback it replaces. Every dropped path is handled inside a
     * runnable handed to execute, one handleDroppedFile call per file.
     */
    private void setupDragAndDrop() {
        long windowHandle = class_310.method_1551().method_22683().method_4490();

        GLFWDropCallback previous = GLFW.glfwSetDropCallback(windowHandle, (window, count, names) -> {
            class_310.method_1551().execute(() -> {
                for (int i = 0; i < count; i++) {
                    String filePath = GLFWDropCallback.getName(names, i);
                    handleDroppedFile(filePath);
                }
            });
        });
        // Свой обработчик от прошлого init освобождаем, игровой запоминаем
        if (dropCallbackSet) {
            // Only the callback this screen installed on an earlier run is freed; the game's
            // callback is stored once and never freed here.
            if (previous != null) previous.free();
        } else {
            gameDropCallback = previous;
            dropCallbackSet = true;
        }

        DaldelinCustomBookMod.LOGGER.info("Drag & Drop enabled!");
    }

    /**
     * Validates the cheapest things first: extension, then size on disk, then a full decode. Only
     * a file that ImageIO can read becomes pending, and nothing in the book changes until the
     * choice dialog is answered. When several files are dropped at once, each valid one overwrites
     * the previous pending image.
     */
    private void handleDroppedFile(String filePath) {
        try {
            File file = new File(filePath);

            String fileName = file.getName().toLowerCase();
            // Case-insensitive because the name is lowercased first; PHOTO.JPEG passes, image.gif
            // is rejected.
            if (!fileName.endsWith(".png") && !fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg")) {
                DaldelinCustomBookMod.LOGGER.error("Only PNG/JPG images supported");
                return;
            }

            // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, checked with File.length before any
            // bytes are read.
            if (file.length() > 2 * 1024 * 1024) {
                DaldelinCustomBookMod.LOGGER.error("File too large (> 2 MB)");
                return;
            }

            byte[] imageBytes = Files.readAllBytes(file.toPath());

            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            if (image == null) {
                DaldelinCustomBookMod.LOGGER.error("Invalid image format");
                return;
            }

            // The Base64 is built from the raw file bytes, so the upload carries the original PNG
            // or JPEG data.
            String base64 = Base64.getEncoder().encodeToString(imageBytes);

            pendingImage = image;
            pendingBase64 = base64;
            showDropChoice = true;
            dropChoiceX = this.field_22789 / 2 - 100;
            dropChoiceY = this.field_22790 / 2 - 30;

            DaldelinCustomBookMod.LOGGER.info("Image dropped - showing choice dialog");

        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Error processing dropped file: " + e.getMessage());
        }
    }

    /**
     * Only one message is shown at a time. showMessage replaces any earlier one and restarts its
     * timer.
     */
    private String tempMessage = null;
    private long tempMessageTime = 0;
    private static final long MESSAGE_DURATION = 3000;
    private boolean showingTutorial = false;

    /**
     * Stores the text and the current time; the draw method shows the message for 3000 ms from
     * that moment and then clears it.
     */
    private void showMessage(String message) {
        this.tempMessage = message;
        this.tempMessageTime = System.currentTimeMillis();
    }

    /**
     * Called from method_25419 in edit mode. Typed text is stored first, empty text pages are
     * dropped, and every remaining page is sent in one C2S_SaveBookData. Picture Base64 never
     * travels in this packet; pictures reach the server only through sendUploadImage in
     * insertImageFromDrop.
     */
    private void saveBook() {
        saveCurrentPageText();

        // Очищаем пустые текстовые страницы
        pages.entrySet().removeIf(e -> {
            BookPage p = e.getValue();
            // A text page is dropped when its content is null or is empty once markers and
            // surrounding whitespace are removed. For example, "  ###PAGEBREAK###\n" is dropped,
            // and so is "###PAGEBREAK###".
            return p.isText() && (p.getContent() == null || p.getContent().replace("###PAGEBREAK###", "").trim().isEmpty());
        });

        // Для img_left/img_right очищаем content (base64), но ОСТАВЛЯЕМ text_content!
        List<BookPage> pageList = new ArrayList<>();
        // IMAGE_BOTH is sent with both fields blank because both hold Base64. Single-image pages
        // keep their side text in textContent, with null sent as "".
        for (BookPage p : pages.values()) {
            if (p.isImageBoth()) {
                pageList.add(new BookPage(p.getPageNum(), p.getType(), "", ""));
            } else if (p.getType() == BookPage.PageType.IMAGE_LEFT
                    || p.getType() == BookPage.PageType.IMAGE_RIGHT) {
                // Сохраняем text_content
                String savedText = p.getTextContent() != null ? p.getTextContent() : "";
                pageList.add(new BookPage(p.getPageNum(), p.getType(), "", savedText));
            } else {
                // Text pages are sent as the same objects held in the page map.
                pageList.add(p);
            }
        }

        C2S_SaveBookData packet = new C2S_SaveBookData(bookData.getBookId(), pageList);
        DaldelinCustomBookMod.getInstance().getPacketManager().sendSaveBook(packet);
        DaldelinCustomBookMod.LOGGER.info("Book saved");
    }

    /**
     * Sends the new state and flips the local flag at once without waiting for a reply. The key,
     * char and click handlers read the flag on every event, so typing and clicking stop or resume
     * immediately.
     */
    private void toggleLock() {
        boolean newLockState = !bookData.isLocked();

        DaldelinCustomBookMod.getInstance().getPacketManager()
                .sendToggleLock(bookData.getBookId(), newLockState);

        bookData.setLocked(newLockState);
    }

    /**
     * The widgets' text must be stored before currentPage changes, or it would be written into the
     * spread being opened.
     */
    private void previousPage() {
        if (currentPage > 0) {
            saveCurrentPageText();
            currentPage--;
            updatePage();
            needsRerender = true;
        }
    }

    /**
     * Does not check whether the next spread exists. Empty spreads up to index 49 can be opened,
     * and they stay out of the page map unless text is typed on them.
     */
    private void nextPage() {
        if (currentPage >= MAX_PAGES - 1) return;
        saveCurrentPageText();
        currentPage++;
        updatePage();
        needsRerender = true;
    }

    /**
     * Writes the widgets back into the current spread. Text pages store left + marker + right, so
     * "A" and "" become "A###PAGEBREAK###". For a single picture only the free side is stored,
     * into textContent; IMAGE_BOTH stores nothing.
     */
    private void saveCurrentPageText() {
        // Returns when the widgets do not exist (view mode, or the first run of method_25426) and
        // whenever editing is off.
        if (leftTextWidget == null || rightTextWidget == null || !editMode)
            return;

        String leftText = leftTextWidget.getText();
        String rightText = rightTextWidget.getText();

        BookPage existingPage = pages.get(currentPage);

        // A missing page becomes a TEXT page only if either side has text, so paging through empty
        // spreads adds nothing to the map.
        if (existingPage == null) {
            // Страница пустая
            if (!leftText.isEmpty() || !rightText.isEmpty()) {
                String fullText = leftText + "###PAGEBREAK###" + rightText;
                BookPage page = new BookPage(currentPage, BookPage.PageType.TEXT, fullText, null);
                pages.put(currentPage, page);
            }
        } else if (existingPage.isText()) {
            // Текстовая страница — сохраняем весь content
            String fullText = leftText + "###PAGEBREAK###" + rightText;
            existingPage.setContent(fullText);
        } else if (existingPage.getType() == BookPage.PageType.IMAGE_LEFT) {
            // Изображение на левой → правый текст-виджет содержит ТЕКСТ ПРАВОЙ СТОРОНЫ
            existingPage.setTextContent(rightText);
        } else if (existingPage.getType() == BookPage.PageType.IMAGE_RIGHT) {
            // Изображение на правой → левый текст-виджет содержит ТЕКСТ ЛЕВОЙ СТОРОНЫ
            existingPage.setTextContent(leftText);
        } else if (existingPage.isImageBoth()) {
            // Оба изображения — текстовые виджеты неактивны, ничего не сохраняем
        }
    }

    /**
     * Loads the current spread's stored text into the two widgets and marks one of them active
     * through method_25365. A text page with no page yet, or an empty one, puts the left widget
     * first.
     */
    private void updatePage() {
        BookPage page = pages.get(currentPage);

        // Загружаем изображения для текущей страницы
        loadImagesForCurrentPage();

        // Textures are reattached above this return, so view mode, which has no widgets, still
        // gets its pictures.
        if (leftTextWidget == null || rightTextWidget == null)
            return;

        if (page != null && page.isText()) {
            String fullText = page.getContent() != null ? page.getContent() : "";
            // A limit of -1 keeps trailing empty parts, so "A###PAGEBREAK###" gives the right side
            // an empty string. Only the first two parts are used here.
            String[] parts = fullText.split("###PAGEBREAK###", -1);

            String leftText = parts.length > 0 ? parts[0] : "";
            String rightText = parts.length > 1 ? parts[1] : "";

            leftTextWidget.setText(leftText);
            rightTextWidget.setText(rightText);
            leftTextWidget.method_25365(true);

        } else if (page != null && page.getType() == BookPage.PageType.IMAGE_LEFT) {
            // Изображение на ЛЕВОЙ → текст из text_content во ПРАВОЙ странице
            leftTextWidget.setText("");
            leftTextWidget.method_25365(false);

            String rightTextContent = page.getTextContent() != null ? page.getTextContent() : "";
            rightTextWidget.setText(rightTextContent);
            rightTextWidget.method_25365(true);

            DaldelinCustomBookMod.LOGGER.info("IMAGE_LEFT: right text = '" + rightTextContent + "'");

        } else if (page != null && page.getType() == BookPage.PageType.IMAGE_RIGHT) {
            // Изображение на ПРАВОЙ → текст из text_content в ЛЕВОЙ странице
            String leftTextContent = page.getTextContent() != null ? page.getTextContent() : "";
            leftTextWidget.setText(leftTextContent);
            leftTextWidget.method_25365(true);

            rightTextWidget.setText("");
            rightTextWidget.method_25365(false);

            DaldelinCustomBookMod.LOGGER.info("IMAGE_RIGHT: left text = '" + leftTextContent + "'");

        } else if (page != null && page.isImageBoth()) {
            // Оба изображения — текста нет совсем
            leftTextWidget.setText("");
            leftTextWidget.method_25365(false);
            rightTextWidget.setText("");
            rightTextWidget.method_25365(false);

        } else {
            // Пустая страница — фокус на левой странице
            leftTextWidget.setText("");
            rightTextWidget.setText("");
            leftTextWidget.method_25365(true);
        }
    }

    protected void method_57734(float delta) {
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draw order matters because later draws cover earlier ones: dim background, book base, page
     * content, overlay, page number and message, editable text, parent widgets, buttons, then the
     * context menu, drop dialog and tutorial, and finally the tooltips. The hover flags set here
     * are what the next click uses.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Covers the whole screen with 0xC0101010 before the book is drawn.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);

        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        // === ПРОВЕРКА НАВЕДЕНИЯ НА СТРЕЛКИ ===
        isPrevArrowHovered = currentPage > 0 && isMouseOverArrow(mouseX, mouseY, prevArrowX, prevArrowY);
        isNextArrowHovered = isMouseOverArrow(mouseX, mouseY, nextArrowX, nextArrowY);

        isHelpButtonHovered = mouseX >= helpButtonX && mouseX <= helpButtonX + HELP_BUTTON_SIZE &&
                mouseY >= helpButtonY && mouseY <= helpButtonY + HELP_BUTTON_SIZE;

        // Кнопки редактирования РАБОТАЮТ ТОЛЬКО ДЛЯ ВЛАДЕЛЬЦА
        if (bookData.isCanEdit()) {
            isFormatButtonHovered = mouseX >= formatButtonX && mouseX <= formatButtonX + FORMAT_BUTTON_SIZE &&
                    mouseY >= formatButtonY && mouseY <= formatButtonY + FORMAT_BUTTON_SIZE;
            isLockButtonHovered = mouseX >= lockButtonX && mouseX <= lockButtonX + LOCK_BUTTON_SIZE &&
                    mouseY >= lockButtonY && mouseY <= lockButtonY + LOCK_BUTTON_SIZE;
        } else {
            isFormatButtonHovered = false;
            isLockButtonHovered = false;
        }

        // === РЕНДЕРИНГ: РИСУЕМ СРАЗУ ===
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // 1. Рисуем основу книги
        renderBookLayer(context, centerX, centerY, BOOK_TEXTURE_NEAREST != null ? BOOK_TEXTURE_NEAREST : BOOK_TEXTURE);

        // 2. Рисуем содержимое страницы
        renderBookContent(context, centerX, centerY);

        // 3. Слой второстепенной картинки — поверх содержимого
        var currentPageData = pages.get(currentPage);
        // Drawn after the page content so that the overlay lies on top of the pictures. For one
        // picture only the half of the overlay on that picture's side is drawn.
        if (currentPageData != null && currentPageData.isImageBoth()) {
            // Оба изображения — рисуем слой 2 полностью
            renderBookLayer(context, centerX, centerY,
                    BOOK_LAYER_2_NEAREST != null ? BOOK_LAYER_2_NEAREST : BOOK_LAYER_2);
        } else if (currentPageData != null && currentPageData.getType() == BookPage.PageType.IMAGE_LEFT) {
            // Изображение на ЛЕВОЙ → левая половина слоя (x < halfW)
            renderBookLayerPartial(context, centerX, centerY,
                    BOOK_LAYER_2_NEAREST != null ? BOOK_LAYER_2_NEAREST : BOOK_LAYER_2, true);
        } else if (currentPageData != null && currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT) {
            // Изображение на ПРАВОЙ → правая половина слоя (x >= halfW)
            renderBookLayerPartial(context, centerX, centerY,
                    BOOK_LAYER_2_NEAREST != null ? BOOK_LAYER_2_NEAREST : BOOK_LAYER_2, false);
        }
        RenderSystem.disableBlend();

        // 4. Рисуем номер страницы
        String pageNumber = String.valueOf(currentPage + 1);
        // One-based number, centred 88 pixels right of the book centre on the arrow row; spread 0
        // shows "1".
        int pageNumX = centerX + (BOOK_WIDTH / 2) - this.field_22793.method_1727(pageNumber) / 2 +
                PAGE_NUMBER_X_OFFSET;
        int pageNumY = centerY + BOOK_HEIGHT - 60 - 21;
        context.method_51433(this.field_22793, pageNumber, pageNumX, pageNumY, 0x040406, false);

        // The first frame after 3000 ms clears the message, so it is drawn no more than once after
        // that.
        if (tempMessage != null) {
            long elapsed = System.currentTimeMillis() - tempMessageTime;
            if (elapsed < MESSAGE_DURATION) {
                int msgX = centerX + (BOOK_WIDTH / 2) - this.field_22793.method_1727(tempMessage) / 2;
                int msgY = centerY + (BOOK_HEIGHT / 2);

                // The box is 20 pixels wider than the text and starts 10 pixels to its left,
                // leaving 10 pixels of padding on each side; it runs from 5 pixels above the text
                // to 15 below.
                int bgWidth = this.field_22793.method_1727(tempMessage) + 20;
                int bgHeight = 20;

                context.method_25294(msgX - 10, msgY - 5, msgX + bgWidth - 10, msgY + bgHeight - 5, 0xD0000000);
                context.method_25303(this.field_22793, tempMessage, msgX, msgY, 0xFFFFFF);
            } else {
                tempMessage = null;
            }
        }

        if (editMode) {
            String dragHint = "Перетащите PNG/JPG";
            int hintX = centerX + 10;
            int hintY = centerY + BOOK_HEIGHT - 20;
            context.method_51433(this.field_22793, dragHint, hintX, hintY, 0x80888888, false);
        }

        // 5. Текстовые виджеты (только в режиме редактирования)
        if (editMode && (leftTextWidget != null || rightTextWidget != null)) {
            renderEditableText(context, centerX, centerY);
        }

        // 6. Базовый рендер экрана (виджеты)
        super.method_25394(context, mouseX, mouseY, delta);

        // The buttons are drawn after the parent's widgets. The format and lock buttons draw
        // nothing for viewers.
        renderArrows(context, centerX, centerY);
        renderHelpButton(context, mouseX, mouseY);
        renderFormatButton(context, mouseX, mouseY);
        renderLockButton(context, mouseX, mouseY);

        needsRerender = false;

        if (showContextMenu) {
            renderContextMenu(context, mouseX, mouseY, delta);
        }
        if (showDropChoice) {
            renderDropChoiceDialog(context, mouseX, mouseY, delta);
        }
        if (showingTutorial) {
            renderTutorial(context, mouseX, mouseY);
        }

        // Only the tooltips are drawn between method_22903 and method_22909, with method_46416
        // shifting them by 400 on the third axis so they appear in front of the dialogs drawn
        // above.
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0f, 0.0f, 400.0f);

        if (isHelpButtonHovered) {
            renderHelpTooltip(context, mouseX, mouseY);
        }
        if (isFormatButtonHovered && bookData.isCanEdit()) {
            renderFormatTooltip(context, mouseX, mouseY);
        }
        if (isLockButtonHovered && bookData != null && bookData.isCanEdit()) {
            renderLockTooltip(context, mouseX, mouseY);
        }

        context.method_51448().method_22909();
    }

    /**
     * Modal help panel. The close button's position here must match the hit test in method_25402,
     * which repeats the same constants.
     */
    private void renderTutorial(class_332 context, int mouseX, int mouseY) {
        final int DIALOG_WIDTH = 340;
        final int DIALOG_HEIGHT = 260;
        final int BUTTON_WIDTH = 90;
        final int BUTTON_HEIGHT = 22;

        int dialogX = (this.field_22789 - DIALOG_WIDTH) / 2;
        int dialogY = (this.field_22790 - DIALOG_HEIGHT) / 2;

        // Полупрозрачный фон
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);

        // Фон диалога
        context.method_25294(dialogX, dialogY, dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT, 0xFF1C1C1C);

        // Рамка
        drawBorder(context, dialogX, dialogY, DIALOG_WIDTH, DIALOG_HEIGHT, 0xFF3C3C3C);
        drawBorder(context, dialogX + 1, dialogY + 1, DIALOG_WIDTH - 2, DIALOG_HEIGHT - 2, 0xFF2C2C2C);

        // Заголовок
        String title = editMode ? "Редактор книги" : "Режим чтения";
        int titleX = dialogX + (DIALOG_WIDTH - field_22793.method_1727(title)) / 2;
        context.method_25303(field_22793, title, titleX, dialogY + 12, 0xFFE5E5E5);

        // Разделитель
        context.method_25294(dialogX + 20, dialogY + 30, dialogX + DIALOG_WIDTH - 20, dialogY + 31, 0xFF3C3C3C);

        // Текст инструкции
        String[] instructions;
        if (editMode) {
            instructions = new String[]{
                    "Редактирование текста:",
                    "• ЛКМ на страницу — начать печатать",
                    "",
                    "Форматирование (кнопка {}):",
                    "• ### — заголовок (красный, крупный)",
                    "• ||| — центрирование текста",
                    "• |||### или ###||| — центр. заголовок",
                    "• & — цветокоды Minecraft (&c, &l и т.д.)",
                    "",
                    "Работа с изображениями:",
                    "• Перетащите PNG/JPG — вставить",
                    "• ПКМ на картинке — удалить",
                    "• Макс. размер: 2 МБ",
                    "",
                    "Навигация:",
                    "• {} — вкл/выкл форматирование",
                    "• Замок — блокировка книги",
                    "• ESC — сохранить и выйти"
            };
        } else {
            instructions = new String[]{
                    "Режим чтения:",
                    "",
                    "• Вы можете только просматривать книгу",
                    "• Стрелки ◄ ► — листать страницы",
                    "• ESC — закрыть книгу",
                    "",
                    "Владелец этой книги может:",
                    "• Редактировать текст и картинки",
                    "• Использовать форматирование",
                    "• Блокировать книгу от изменений",
                    "",
                    "Если видны ###, ||| или & - владелец",
                    "не включил режим форматирования"
            };
        }

        int textY = dialogY + 42;
        for (String line : instructions) {
            if (line.isEmpty()) {
                textY += 6;
            } else {
                int color = 0xFFB0B0B0;
                // Bullets use 0xFF909090, other lines containing a colon keep 0xFFB0B0B0, and
                // lines with neither use 0xFFD0D0D0.
                if (line.startsWith("•")) {
                    color = 0xFF909090;
                } else if (!line.contains(":")) {
                    color = 0xFFD0D0D0;
                }
                context.method_51433(field_22793, line, dialogX + 20, textY, color, false);
                textY += 11;
            }
        }

        // Кнопка закрытия
        int buttonX = dialogX + (DIALOG_WIDTH - BUTTON_WIDTH) / 2;
        // The button is centred horizontally and sits 12 pixels above the bottom edge: dialogY +
        // 260 - 22 - 12 = dialogY + 226.
        int buttonY = dialogY + DIALOG_HEIGHT - BUTTON_HEIGHT - 12;
        boolean isHovered = mouseX >= buttonX && mouseX <= buttonX + BUTTON_WIDTH &&
                mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT;

        if (isHovered) {
            context.method_25294(buttonX, buttonY, buttonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT, 0xFF2A2A2A);
        }
        drawBorder(context, buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT, isHovered ? 0xFF505050 : 0xFF3C3C3C);

        String buttonLabel = "Закрыть";
        context.method_51433(field_22793, buttonLabel,
                buttonX + (BUTTON_WIDTH - field_22793.method_1727(buttonLabel)) / 2,
                buttonY + 7,
                isHovered ? 0xFFFFFFFF : 0xFFB0B0B0,
                false);
    }

    /**
     * Centred from the screen size each frame. It also sets hoveredDropChoice, which the next left
     * click turns into a left insert, a right insert or a discard.
     */
    private void renderDropChoiceDialog(class_332 context, int mouseX, int mouseY, float delta) {
        final int DIALOG_WIDTH = 200;
        final int DIALOG_HEIGHT = 80;
        final int BUTTON_WIDTH = 80;
        final int BUTTON_HEIGHT = 25;

        int dialogX = (this.field_22789 - DIALOG_WIDTH) / 2;
        int dialogY = (this.field_22790 - DIALOG_HEIGHT) / 2;

        // Полупрозрачный фон
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);

        // Диалоговое окно
        context.method_25294(dialogX, dialogY, dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT, 0xF0000000);
        drawBorder(context, dialogX, dialogY, DIALOG_WIDTH, DIALOG_HEIGHT, 0xFF666666);

        // Заголовок
        String title = "Куда вставить?";
        int titleX = dialogX + (DIALOG_WIDTH - field_22793.method_1727(title)) / 2;
        context.method_25303(field_22793, title, titleX, dialogY + 10, 0xFFFFFF);

        // Кнопки
        int buttonsY = dialogY + 40;
        // Left button at dialogX + 15 and right button at dialogX + 200 - 15 - 80 = dialogX + 105,
        // both 40 pixels below the top.
        int leftBtnX = dialogX + 15;
        int rightBtnX = dialogX + DIALOG_WIDTH - 15 - 80;

        // Reset every frame, so moving the mouse off both buttons makes the next click discard the
        // pending image.
        hoveredDropChoice = -1;
        if (mouseY >= buttonsY && mouseY <= buttonsY + BUTTON_HEIGHT) {
            if (mouseX >= leftBtnX && mouseX <= leftBtnX + BUTTON_WIDTH) {
                hoveredDropChoice = 0;
            } else if (mouseX >= rightBtnX && mouseX <= rightBtnX + BUTTON_WIDTH) {
                hoveredDropChoice = 1;
            }
        }

        int leftBg = hoveredDropChoice == 0 ? 0xFF4A4A4A : 0xFF2A2A2A;
        int leftText = hoveredDropChoice == 0 ? 0xFFFFFF : 0xCCCCCC;
        context.method_25294(leftBtnX, buttonsY, leftBtnX + 80, buttonsY + BUTTON_HEIGHT, leftBg);
        drawBorder(context, leftBtnX, buttonsY, 80, BUTTON_HEIGHT, 0xFF888888);
        String leftLabel = "Слева";
        context.method_25303(field_22793, leftLabel,
                leftBtnX + (80 - field_22793.method_1727(leftLabel)) / 2, buttonsY + 8, leftText);

        int rightBg = hoveredDropChoice == 1 ? 0xFF4A4A4A : 0xFF2A2A2A;
        int rightText = hoveredDropChoice == 1 ? 0xFFFFFF : 0xCCCCCC;
        context.method_25294(rightBtnX, buttonsY, rightBtnX + 80, buttonsY + BUTTON_HEIGHT, rightBg);
        drawBorder(context, rightBtnX, buttonsY, 80, BUTTON_HEIGHT, 0xFF888888);
        String rightLabel = "Справа";
        context.method_25303(field_22793, rightLabel,
                rightBtnX + (80 - field_22793.method_1727(rightLabel)) / 2, buttonsY + 8, rightText);
    }

    /**
     * Single-item menu drawn at the click point, with total height 22 + 2 * 3 = 28.
     */
    private void renderContextMenu(class_332 context, int mouseX, int mouseY, float delta) {
        final int MENU_WIDTH = 120;
        final int MENU_ITEM_HEIGHT = 22;
        final int MENU_PADDING = 3;

        // Определяем какой пункт наведен
        hoveredMenuItem = -1;
        int totalHeight = MENU_ITEM_HEIGHT + MENU_PADDING * 2;

        // Only the item band, from contextMenuY + 3 to contextMenuY + 25, counts as a hover. A
        // click on the padding therefore closes the menu without deleting anything.
        if (mouseX >= contextMenuX && mouseX <= contextMenuX + MENU_WIDTH &&
                mouseY >= contextMenuY + MENU_PADDING && mouseY <= contextMenuY + MENU_PADDING + MENU_ITEM_HEIGHT) {
            hoveredMenuItem = 0;
        }

        // Фон меню
        context.method_25294(contextMenuX, contextMenuY, contextMenuX + MENU_WIDTH,
                contextMenuY + totalHeight, 0xE0000000);

        // Рамка
        drawBorder(context, contextMenuX, contextMenuY, MENU_WIDTH, totalHeight, 0xFF444444);

        // Пункты меню
        int itemY = contextMenuY + MENU_PADDING;

        // Пункт 1: Удалить картинку
        int textColor = hoveredMenuItem == 0 ? 0xFFFFFF : 0xAAAAAA;
        int textBg = hoveredMenuItem == 0 ? 0x40FFFFFF : 0x00000000;
        if (hoveredMenuItem == 0) {
            context.method_25294(contextMenuX + 2, itemY, contextMenuX + MENU_WIDTH - 2,
                    itemY + MENU_ITEM_HEIGHT, textBg);
        }
        context.method_25303(field_22793, "Удалить картинку", contextMenuX + 8, itemY + 7, textColor);
    }

    /**
     * Four 1-pixel fills along the inside edges, so the border occupies the outermost pixels of
     * the width x height box; the corners are filled twice.
     */
    private void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y, x + 1, y + height, color);
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * The result of formatLine for one logical line. Every wrapped piece of a line shares it, so a
     * header that wraps stays a header on each piece.
     */
    private static class FormatResult {
        String displayLine;
        int textColor;
        boolean isHeader;
        boolean isCentered;

        FormatResult(String displayLine, int textColor, boolean isHeader, boolean isCentered) {
            this.displayLine = displayLine;
            this.textColor = textColor;
            this.isHeader = isHeader;
            this.isCentered = isCentered;
        }
    }

    /**
     * Markers count only at the very start of the line. With formatMode off the line is returned
     * unchanged in the default colour, not a header and not centred.
     */
    private FormatResult formatLine(String line) {
        String displayLine = line;
        int textColor = 0x040406;
        boolean isHeader = false;
        boolean isCentered = false;

        if (formatMode) {
            // The six-character combined prefixes are tested first. "###|||Title " becomes the
            // centred header "Title", while "||| ###x" is only centred and shows "###x" after the
            // trim.
            if (line.startsWith("|||###") || line.startsWith("###|||")) {
                displayLine = line.substring(6).trim();
                textColor = 0x590912;
                isHeader = true;
                isCentered = true;
            } else if (line.startsWith("###")) {
                displayLine = line.substring(3).trim();
                textColor = 0x590912;
                isHeader = true;
            } else if (line.startsWith("|||")) {
                displayLine = line.substring(3).trim();
                isCentered = true;
            }
            // Every & becomes §, which the Minecraft font reads as the start of a formatting code,
            // so &c and &l take effect.
            displayLine = displayLine.replace("&", "§");
        }

        return new FormatResult(displayLine, textColor, isHeader, isCentered);
    }

    /**
     * Draws one wrapped piece twice: first one pixel down and to the right in 0x22000000, then in
     * its own colour on top.
     */
    private void renderFormattedLine(class_332 context, FormatResult fmt,
                                     String wrappedLine, float baseX, int y, int maxWidth) {
        float textX = baseX;

        // Centring uses the unscaled width of this piece: a 74-pixel piece in a 174-pixel area
        // starts 50 pixels in.
        if (fmt.isCentered) {
            int lineWidth = this.field_22793.method_1727(wrappedLine);
            textX = baseX + (maxWidth - lineWidth) / 2.0f;
        }

        // Headers are drawn with a 1.2 scale applied, so their coordinates are divided by 1.2 to
        // land at the same screen position.
        if (fmt.isHeader) {
            context.method_51448().method_22903();
            context.method_51448().method_22905(1.2f, 1.2f, 1.0f);
            context.method_51433(this.field_22793, wrappedLine,
                    (int)(textX / 1.2f) + 1, (int)(y / 1.2f) + 1, 0x22000000, false);
            context.method_51433(this.field_22793, wrappedLine,
                    (int)(textX / 1.2f), (int)(y / 1.2f), fmt.textColor, false);
            context.method_51448().method_22909();
        } else {
            context.method_51433(this.field_22793, wrappedLine, (int)textX + 1, y + 1, 0x22000000, false);
            context.method_51433(this.field_22793, wrappedLine, (int)textX, y, fmt.textColor, false);
        }
    }

    /**
     * View-mode layout for text without a break marker. Up to 18 visual lines fill the left page,
     * and the logical line cut off at the bottom continues, with its own format, at the top of the
     * right page. Whatever does not fit in the 18 lines of each side is not drawn.
     */
    private void renderTextOnBothPages(class_332 context, int bookX, int bookY, String text) {
        String[] lines = text.split("\n");
        int lineIndex = 0;

        int leftBaseX = bookX + 16;
        int leftY = bookY + 73;
        int visualLine = 0;

        FormatResult pendingFmt = null;
        String pendingRemaining = null;

        // split("\n") drops trailing empty lines, so blank lines at the end of the text take no
        // space.
        while (visualLine < TEXT_MAX_LINES_PER_PAGE && lineIndex < lines.length) {
            FormatResult fmt = formatLine(lines[lineIndex]);
            String remaining = fmt.displayLine;

            // Empty lines, including ones that are only a marker such as "###" in format mode,
            // still use a line of height.
            if (remaining.isEmpty()) { leftY += 11; visualLine++; lineIndex++; continue; }

            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, leftPageMaxWidth);
                renderFormattedLine(context, fmt, wrappedLine, leftBaseX, leftY, leftPageMaxWidth);
                leftY += 11;
                visualLine++;
                // The line ends when the piece covers the whole remainder. Otherwise one leading
                // space is dropped from the rest, so a break at a space does not indent the next
                // visual line.
                if (wrappedLine.length() >= remaining.length()) { remaining = ""; break; }
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }
            // Only the last logical line can be cut off, because the loop stops as soon as 18
            // visual lines are used.
            if (!remaining.isEmpty()) { pendingRemaining = remaining; pendingFmt = fmt; }
            lineIndex++;
        }

        // The right text area starts 192 pixels from the book edge and 21 pixels lower than the
        // left one (94 versus 73).
        int rightBaseX = bookX + 192;
        int rightY = bookY + 94;
        visualLine = 0;

        // The unfinished line is continued first, keeping its header or centring, before the next
        // logical line starts.
        if (pendingRemaining != null && !pendingRemaining.isEmpty()) {
            String remaining = pendingRemaining;
            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, rightPageMaxWidth);
                renderFormattedLine(context, pendingFmt, wrappedLine, rightBaseX, rightY, rightPageMaxWidth);
                rightY += 11;
                visualLine++;
                if (wrappedLine.length() >= remaining.length()) break;
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }
        }

        // The remaining logical lines continue on the right page with the same 18-line cap; a line
        // that still does not fit is cut off.
        while (visualLine < TEXT_MAX_LINES_PER_PAGE && lineIndex < lines.length) {
            FormatResult fmt = formatLine(lines[lineIndex]);
            String remaining = fmt.displayLine;

            if (remaining.isEmpty()) { rightY += 11; visualLine++; lineIndex++; continue; }

            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, rightPageMaxWidth);
                renderFormattedLine(context, fmt, wrappedLine, rightBaseX, rightY, rightPageMaxWidth);
                rightY += 11;
                visualLine++;
                if (wrappedLine.length() >= remaining.length()) break;
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }
            lineIndex++;
        }
    }

    /**
     * Same wrapping as the left half of renderTextOnBothPages, but anything beyond 18 visual lines
     * is dropped instead of carried over. Used for the left part of a split text page and for the
     * free side of an IMAGE_RIGHT spread.
     */
    private void renderTextOnLeftPage(class_332 context, int bookX, int bookY, String text) {
        String[] lines = text.split("\n");
        int lineIndex = 0;

        int baseX = bookX + 16;
        int leftY = bookY + 73;
        int visualLine = 0;

        while (visualLine < TEXT_MAX_LINES_PER_PAGE && lineIndex < lines.length) {
            FormatResult fmt = formatLine(lines[lineIndex]);
            String remaining = fmt.displayLine;

            if (remaining.isEmpty()) {
                leftY += 11;
                visualLine++;
                lineIndex++;
                continue;
            }

            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, leftPageMaxWidth);
                renderFormattedLine(context, fmt, wrappedLine, baseX, leftY, leftPageMaxWidth);
                leftY += 11;
                visualLine++;

                if (wrappedLine.length() >= remaining.length()) {
                    remaining = "";
                    break;
                }
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }

            lineIndex++;
        }
    }

    /**
     * Mirror of renderTextOnLeftPage at the right origin. Used for the right part of a split text
     * page and for the text of an IMAGE_LEFT spread.
     */
    private void renderTextOnRightPage(class_332 context, int bookX, int bookY, String text) {
        String[] lines = text.split("\n");
        int lineIndex = 0;

        int baseX = bookX + 192;
        int rightY = bookY + 94;
        int visualLine = 0;

        while (visualLine < TEXT_MAX_LINES_PER_PAGE && lineIndex < lines.length) {
            FormatResult fmt = formatLine(lines[lineIndex]);
            String remaining = fmt.displayLine;

            if (remaining.isEmpty()) {
                rightY += 11;
                visualLine++;
                lineIndex++;
                continue;
            }

            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, rightPageMaxWidth);
                renderFormattedLine(context, fmt, wrappedLine, baseX, rightY, rightPageMaxWidth);
                rightY += 11;
                visualLine++;

                if (wrappedLine.length() >= remaining.length()) {
                    remaining = "";
                    break;
                }
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }

            lineIndex++;
        }
    }

    /**
     * Returns the longest prefix of the line that fits maxWidth, cut before its last space when it
     * has one. Text that already fits is returned whole.
     */
    private String wrapLineByPixels(String line, int maxWidth) {
        if (line.isEmpty()) {
            return line;
        }

        int totalWidth = field_22793.method_1727(line);

        if (totalWidth <= maxWidth) {
            return line;
        }

        // lo is always a prefix length that fits or the initial 1, and mid rounds up so that lo =
        // mid always makes progress. A single character wider than maxWidth still comes back with
        // length 1, so callers always advance.
        int lo = 1, hi = line.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (field_22793.method_1727(line.substring(0, mid)) <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }

        String result = line.substring(0, lo);

        // Example: "hello world" is too wide, "hello wo" (8 characters) fits and 9 do not, so lo =
        // 8 and the result is cut at the space to "hello". A space at index 0 is not used as a cut
        // point.
        int lastSpace = result.lastIndexOf(' ');
        if (lastSpace > 0) {
            return line.substring(0, lastSpace);
        }

        return result;
    }

    /**
     * Draws the art at 1:1: both the region and the declared texture size are BOOK_WIDTH x
     * BOOK_HEIGHT, the size loadStaticAsNearest produces.
     */
    private void renderBookLayer(class_332 context, int centerX, int centerY, class_2960 texture) {
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        context.method_25290(texture, centerX, centerY, 0, 0, BOOK_WIDTH, BOOK_HEIGHT,
                BOOK_WIDTH, BOOK_HEIGHT);
    }

    /**
     * halfW = 358 / 2 = 179. The left half draws u 0 to 178 at centerX, and the right half draws u
     * 179 to 357 at centerX + 179, so the two halves together match a full draw.
     */
    private void renderBookLayerPartial(class_332 context, int centerX, int centerY,
                                        class_2960 texture, boolean isLeft) {
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int halfW = BOOK_WIDTH / 2;
        if (isLeft) {
            context.method_25290(texture, centerX, centerY,
                    0, 0, halfW, BOOK_HEIGHT, BOOK_WIDTH, BOOK_HEIGHT);
        } else {
            context.method_25290(texture, centerX + halfW, centerY,
                    halfW, 0, halfW, BOOK_HEIGHT, BOOK_WIDTH, BOOK_HEIGHT);
        }
    }

    /**
     * In view mode this draws both text and pictures. In edit mode it draws only pictures, and
     * renderEditableText supplies the text.
     */
    private void renderBookContent(class_332 context, int centerX, int centerY) {
        BookPage currentPageData = pages.get(currentPage);
        if (currentPageData != null && !editMode) {
            if (currentPageData.isText()) {
                String content = currentPageData.getContent();
                // A page with a marker is split into a fixed left part and right part. One without
                // a marker flows across both pages through renderTextOnBothPages.
                if (content != null && content.contains("###PAGEBREAK###")) {
                    String[] parts = content.split("###PAGEBREAK###", -1);
                    renderTextOnLeftPage(context, centerX, centerY, parts[0]);
                    if (parts.length > 1) {
                        renderTextOnRightPage(context, centerX, centerY, parts[1]);
                    }
                } else {
                    renderTextOnBothPages(context, centerX, centerY, content != null ? content : "");
                }
            } else if (currentPageData.isImageBoth()) {
                // Оба изображения
                renderImageOnLeftPage(context, centerX, centerY, currentPage * 2);
                renderImageOnRightPage(context, centerX, centerY, currentPage * 2 + 1);
            } else if (currentPageData.getType() == BookPage.PageType.IMAGE_LEFT) {
                renderImageOnLeftPage(context, centerX, centerY, currentPage * 2);
                if (currentPageData.getTextContent() != null && !currentPageData.getTextContent().isEmpty()) {
                    renderTextOnRightPage(context, centerX, centerY, currentPageData.getTextContent());
                }
            } else if (currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT) {
                renderImageOnRightPage(context, centerX, centerY, currentPage * 2 + 1);
                if (currentPageData.getTextContent() != null && !currentPageData.getTextContent().isEmpty()) {
                    renderTextOnLeftPage(context, centerX, centerY, currentPageData.getTextContent());
                }
            }
        } else if (currentPageData != null && editMode) {
            if (currentPageData.isImageBoth()) {
                renderImageOnLeftPage(context, centerX, centerY, currentPage * 2);
                renderImageOnRightPage(context, centerX, centerY, currentPage * 2 + 1);
            } else if (currentPageData.getType() == BookPage.PageType.IMAGE_LEFT) {
                renderImageOnLeftPage(context, centerX, centerY, currentPage * 2);
            } else if (currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT) {
                renderImageOnRightPage(context, centerX, centerY, currentPage * 2 + 1);
            }
        }
    }

    /**
     * Draws nothing until both the id and the dimensions exist for the key.
     */
    private void renderImageOnLeftPage(class_332 context, int bookX, int bookY, int pageNum) {
        class_2960 textureId = imageTextures.get(pageNum);
        int[] dims = loadedImageDims.get(pageNum);

        if (textureId != null && dims != null) {
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.defaultBlendFunc();

            // Picture boxes are 175x231 and start 64 pixels below the top of the book; the left
            // box is at the book edge and the right box at +182.
            int imgX = bookX;
            int imgY = bookY + 64;
            int imgW = 175;
            int imgH = 231;

            int texWidth = dims[0];
            int texHeight = dims[1];

            drawTextureWithFullUV(context, textureId, imgX, imgY, imgW, imgH, texWidth, texHeight);
        }
    }

    private void renderImageOnRightPage(class_332 context, int bookX, int bookY, int pageNum) {
        class_2960 textureId = imageTextures.get(pageNum);
        int[] dims = loadedImageDims.get(pageNum);

        if (textureId != null && dims != null) {
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.defaultBlendFunc();

            int imgX = bookX + 182;
            int imgY = bookY + 64;
            int imgW = 175;
            int imgH = 231;

            int texWidth = dims[0];
            int texHeight = dims[1];

            drawTextureWithFullUV(context, textureId, imgX, imgY, imgW, imgH, texWidth, texHeight);
        }
    }

    /**
     * Crops the centre of the picture to the box's aspect ratio and stretches that region over the
     * whole box, so the box is filled without distortion apart from integer rounding.
     */
    private void drawTextureWithFullUV(class_332 context, class_2960 texture,
                                       int x, int y, int width, int height,
                                       int textureWidth, int textureHeight) {

        float imageAspect = (float)textureWidth / textureHeight;
        float areaAspect = (float)width / height;

        float u0, v0, u1, v1;

        // The picture is wider than the box, so columns are trimmed. For example, 1000x1000 in
        // 175x231 (aspect about 0.7576) gives srcWidth 757 and cropX 121, so u runs from 121 to
        // 878.
        if (imageAspect > areaAspect) {
            int srcWidth = (int)(textureHeight * areaAspect);
            int cropX = (textureWidth - srcWidth) / 2;

            u0 = cropX;
            v0 = 0;
            u1 = cropX + srcWidth;
            v1 = textureHeight;
        } else {
            int srcHeight = (int)(textureWidth / areaAspect);
            int cropY = (textureHeight - srcHeight) / 2;

            u0 = 0;
            v0 = cropY;
            u1 = textureWidth;
            v1 = cropY + srcHeight;
        }

        context.method_25293(texture,
                x, y, width, height,
                u0, v0,
                (int)(u1 - u0), (int)(v1 - v0),
                textureWidth, textureHeight);
    }

    /**
     * Order matters. The book is saved first while the widgets still hold their text. Then
     * textures are released, the drop callback is handed back, and the packet manager's handlers
     * are set to null and its cached previews and pending chunks cleared.
     */
    @Override
    public void method_25419() {
        // Only editable screens save; a read-only or locked screen sends nothing.
        if (editMode) {
            saveBook();
        }

        // текстуры, вытесненные из глобального кеша, пока книга была открыта, освобождаем
        for (Map.Entry<Integer, class_2960> entry : imageTextures.entrySet()) {
            // Keys are rebuilt as bookId + "_" + texture key, the same form used when caching.
            // Textures still in the global cache are kept for the next opening.
            if (!GLOBAL_TEXTURE_CACHE.containsKey(bookData.getBookId() + "_" + entry.getKey())) {
                class_310.method_1551().method_1531().method_4615(entry.getValue());
            }
        }
        imageTextures.clear();
        loadedImageDims.clear();

        long windowHandle = class_310.method_1551().method_22683().method_4490();
        // Runs only while this screen's callback is installed. It puts the stored game callback
        // back and frees the one glfwSetDropCallback returns, which is this screen's own.
        if (dropCallbackSet) {
            GLFWDropCallback own = GLFW.glfwSetDropCallback(windowHandle, gameDropCallback);
            if (own != null) own.free();
            dropCallbackSet = false;
        }

        // Handlers are set to null so that no handler set during this session, such as the
        // upload-result logger, stays registered after the screen has closed.
        var packetManager = DaldelinCustomBookMod.getInstance().getPacketManager();
        packetManager.setBookDataHandler(null);
        packetManager.setUploadResultHandler(null);
        packetManager.setInitResultHandler(null);
        packetManager.setImageDataHandler(null);
        packetManager.clearCachedPreviews();
        packetManager.clearPendingChunks();

        DaldelinCustomBookMod.LOGGER.info("Book screen closed. Global cache size: " + GLOBAL_TEXTURE_CACHE.size() + " textures");

        super.method_25419();
    }

    /**
     * ESC is always consumed: it closes an open context menu first, and otherwise closes the
     * screen through method_25419, saving in edit mode.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (showContextMenu) {
                hideContextMenu();
                return true;
            }
            method_25419();
            return true;
        }

        // Without edit rights, or while the book is locked, every key other than ESC goes straight
        // to the parent handler.
        boolean canEdit = bookData.isCanEdit() && !bookData.isLocked();
        if (!canEdit)
            return super.method_25404(keyCode, scanCode, modifiers);

        BookPage currentPageData = pages.get(currentPage);

        // The left widget is checked first. Keys aimed at a side that holds a picture go to the
        // parent instead of the widget.
        if (leftTextWidget != null && leftTextWidget.method_25370()) {
            if (currentPageData != null && (currentPageData.getType() == BookPage.PageType.IMAGE_LEFT || currentPageData.isImageBoth())) {
                return super.method_25404(keyCode, scanCode, modifiers);
            }
            return leftTextWidget.method_25404(keyCode, scanCode, modifiers);
        }

        if (rightTextWidget != null && rightTextWidget.method_25370()) {
            if (currentPageData != null && (currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT || currentPageData.isImageBoth())) {
                return super.method_25404(keyCode, scanCode, modifiers);
            }
            return rightTextWidget.method_25404(keyCode, scanCode, modifiers);
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Routed like keys, except that characters aimed at a side holding a picture are swallowed by
     * returning true instead of going to the parent.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        boolean canEdit = bookData.isCanEdit() && !bookData.isLocked();
        if (!canEdit)
            return super.method_25400(chr, modifiers);

        BookPage currentPageData = pages.get(currentPage);

        // Only a widget marked active through method_25370 receives characters, and the left one
        // is checked first.
        if (leftTextWidget != null && leftTextWidget.method_25370()) {
            if (currentPageData != null && (currentPageData.getType() == BookPage.PageType.IMAGE_LEFT || currentPageData.isImageBoth())) {
                return true;
            }
            return leftTextWidget.method_25400(chr, modifiers);
        }

        if (rightTextWidget != null && rightTextWidget.method_25370()) {
            if (currentPageData != null && (currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT || currentPageData.isImageBoth())) {
                return true;
            }
            return rightTextWidget.method_25400(chr, modifiers);
        }

        return super.method_25400(chr, modifiers);
    }

    /**
     * Clicks are handled in a fixed priority, and each modal state returns before anything below
     * it: tutorial, drop dialog, context menu, help, format, lock, arrows, then the page areas.
     * The hover flags come from the last frame drawn.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        // While the tutorial is open every left click is consumed, and only a click on the close
        // button hides it. Right clicks are not caught here.
        if (showingTutorial && button == 0) {
            final int DIALOG_WIDTH = 340;
            final int DIALOG_HEIGHT = 260;
            final int BUTTON_WIDTH = 90;
            final int BUTTON_HEIGHT = 22;

            int dialogX = (this.field_22789 - DIALOG_WIDTH) / 2;
            int dialogY = (this.field_22790 - DIALOG_HEIGHT) / 2;
            int buttonX = dialogX + (DIALOG_WIDTH - BUTTON_WIDTH) / 2;
            int buttonY = dialogY + DIALOG_HEIGHT - BUTTON_HEIGHT - 12;

            if (mouseX >= buttonX && mouseX <= buttonX + BUTTON_WIDTH &&
                    mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT) {
                showingTutorial = false;
                return true;
            }
            return true;
        }

        if (showDropChoice && button == 0) {
            if (hoveredDropChoice == 0) {
                insertImageFromDrop(true);
                return true;
            } else if (hoveredDropChoice == 1) {
                insertImageFromDrop(false);
                return true;
            }
            // A left click outside both buttons discards the pending image.
            showDropChoice = false;
            pendingImage = null;
            pendingBase64 = null;
            return true;
        }

        // With the menu open, any left click either deletes (when the item was hovered) or closes
        // the menu.
        if (showContextMenu && button == 0) {
            if (hoveredMenuItem == 0) {
                deleteContextMenuImage();
                return true;
            } else {
                hideContextMenu();
                return true;
            }
        }

        // A right click while the menu is open only closes it; it does not open a new one.
        if (showContextMenu && button == 1) {
            hideContextMenu();
            return true;
        }

        // The help button works for every user, not only owners.
        if (button == 0 && isHelpButtonHovered) {
            showingTutorial = true;
            return true;
        }

        if (button == 0 && bookData.isCanEdit() && isFormatButtonHovered) {
            formatMode = !formatMode;
            return true;
        }

        if (button == 0 && bookData.isCanEdit() && isLockButtonHovered) {
            toggleLock();
            return true;
        }

        if (button == 0) {
            if (isPrevArrowHovered && currentPage > 0) {
                previousPage();
                return true;
            } else if (isNextArrowHovered) {
                nextPage();
                return true;
            }
        }

        // Page areas are the band from 60 pixels below the top of the book to 60 above its bottom,
        // split at the book's centre.
        int bookTop = centerY + 60;
        int bookBottom = centerY + BOOK_HEIGHT - 60;
        int bookCenter = centerX + BOOK_WIDTH / 2;

        // Both sides include the centre column, but onLeftPage is tested first wherever the side
        // is chosen, so a click exactly on the centre counts as left.
        boolean onLeftPage = mouseX >= centerX && mouseX <= bookCenter &&
                mouseY >= bookTop && mouseY <= bookBottom;
        boolean onRightPage = mouseX >= bookCenter && mouseX <= centerX + BOOK_WIDTH &&
                mouseY >= bookTop && mouseY <= bookBottom;

        boolean canEdit = bookData.isCanEdit() && !bookData.isLocked();

        // Right-clicking anywhere on an image spread opens the delete menu; on other spreads the
        // click is consumed and nothing happens.
        if (editMode && canEdit && (onLeftPage || onRightPage)) {
            if (button == 1) {
                BookPage currentPageData = pages.get(currentPage);
                if (currentPageData != null && currentPageData.isImage()) {
                    DaldelinCustomBookMod.LOGGER.info("Right-click on image - showing delete menu");
                    // For a single-picture spread, the side clicked only decides which widget is
                    // marked active afterwards, because deleteContextMenuImage chooses the picture
                    // by page type.
                    showContextMenu((int) mouseX, (int) mouseY, onLeftPage);
                    return true;
                }
                return true;
            }

            // A left click inside a page area sets the cursor in that side's widget; sides holding
            // a picture are refused inside positionCursorAtClick.
            if (button == 0 && canEdit) {
                positionCursorAtClick((int) mouseX, (int) mouseY, centerX, centerY, onLeftPage);
                return true;
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Draws widget text at the same origins the view-mode renderers use (left +16,+73; right
     * +192,+94), skipping any side that holds a picture.
     */
    private void renderEditableText(class_332 context, int centerX, int centerY) {
        BookPage currentPageData = pages.get(currentPage);

        // An IMAGE_BOTH spread has no text to draw.
        if (currentPageData != null && currentPageData.isImageBoth()) return;

        if (leftTextWidget != null &&
                (currentPageData == null || currentPageData.getType() != BookPage.PageType.IMAGE_LEFT)) {
            int baseX = centerX + 16;
            int baseY = centerY + 73;
            renderEditablePageSide(context, leftTextWidget, baseX, baseY, leftPageMaxWidth);
        }

        if (rightTextWidget != null &&
                (currentPageData == null || currentPageData.getType() != BookPage.PageType.IMAGE_RIGHT)) {
            int baseX = centerX + 192;
            int baseY = centerY + 94;
            renderEditablePageSide(context, rightTextWidget, baseX, baseY, rightPageMaxWidth);
        }
    }

    /**
     * Unlike view mode, lines are not wrapped here: each logical line is one visual line, and only
     * the first 18 are drawn.
     */
    private void renderEditablePageSide(class_332 context, MultilineTextWidget widget,
                                        int baseX, int startY, int maxWidth) {
        String text = widget.getText();
        String[] lines = text.split("\n", -1);

        int cursorPos = widget.getCursorPosition();
        int cursorLine = 0;
        int charsCount = 0;
        for (int i = 0; i < lines.length; i++) {
            if (charsCount + lines[i].length() >= cursorPos) {
                cursorLine = i;
                break;
            }
            charsCount += lines[i].length() + 1;
        }

        int y = startY;
        // A limit of -1 in the split keeps trailing empty lines, so a cursor placed after a final
        // newline still gets a line to blink on.
        for (int i = 0; i < Math.min(TEXT_MAX_LINES_PER_PAGE, lines.length); i++) {
            String line = lines[i];
            FormatResult fmt = formatLine(line);

            renderFormattedLine(context, fmt, fmt.displayLine, baseX, y, maxWidth);

            // The cursor blinks on wall-clock time: visible during the first 500 ms of each
            // second, and only in the widget reported by method_25370.
            if (widget.method_25370() && i == cursorLine && System.currentTimeMillis() % 1000 < 500) {
                int posInLine = cursorPos - charsCount;
                int cursorX = baseX;

                // In format mode the cursor is measured on the displayed text after the marker
                // prefix. A cursor inside or right after the prefix (posInLine <= skipChars) is
                // measured on the raw line instead.
                if (formatMode) {
                    int skipChars = 0;
                    if (line.startsWith("|||###") || line.startsWith("###|||")) {
                        skipChars = 6;
                    } else if (line.startsWith("###") || line.startsWith("|||")) {
                        skipChars = 3;
                    }

                    // Example: in "###Hi" with posInLine 5, skipChars is 3, the visible part is
                    // "Hi", and its width is scaled by 1.2 to match the header size.
                    if (posInLine > skipChars) {
                        String visiblePart = fmt.displayLine.substring(0,
                                Math.min(posInLine - skipChars, fmt.displayLine.length()));
                        int textWidth = this.field_22793.method_1727(visiblePart);

                        if (fmt.isCentered) {
                            int lineWidth = this.field_22793.method_1727(fmt.displayLine);
                            cursorX = baseX + (maxWidth - lineWidth) / 2 + textWidth;
                        } else if (fmt.isHeader) {
                            cursorX = baseX + (int)(textWidth * 1.2f);
                        } else {
                            cursorX = baseX + textWidth;
                        }
                    } else {
                        String beforeCursor = line.substring(0, Math.min(posInLine, line.length()));
                        cursorX = baseX + this.field_22793.method_1727(beforeCursor);
                    }
                } else {
                    String beforeCursor = line.substring(0, Math.min(posInLine, line.length()));
                    cursorX = baseX + this.field_22793.method_1727(beforeCursor);
                }

                // The cursor is an underscore glyph with the same one-pixel shadow as the text.
                context.method_51433(this.field_22793, "_", cursorX + 1, y + 1, 0x22000000, false);
                context.method_51433(this.field_22793, "_", cursorX, y, 0x040406, false);
            }
            y += 11;
        }
    }

    /**
     * The previous arrow is always drawn. On spread 0 it is shown in the fixed 0x666666 with a
     * fainter shadow and never highlights.
     */
    private void renderArrows(class_332 context, int centerX, int centerY) {
        if (currentPage > 0) {
            int prevColor = isPrevArrowHovered ? 0xFFAA00 : 0x040406;
            context.method_51433(this.field_22793, "◄", prevArrowX + 1, prevArrowY + 1, 0x22000000, false);
            context.method_51433(this.field_22793, "◄", prevArrowX, prevArrowY, prevColor, false);
        } else {
            context.method_51433(this.field_22793, "◄", prevArrowX + 1, prevArrowY + 1, 0x11000000, false);
            context.method_51433(this.field_22793, "◄", prevArrowX, prevArrowY, 0x666666, false);
        }

        int nextColor = isNextArrowHovered ? 0xFFAA00 : 0x040406;
        context.method_51433(this.field_22793, "►", nextArrowX + 1, nextArrowY + 1, 0x22000000, false);
        context.method_51433(this.field_22793, "►", nextArrowX, nextArrowY, nextColor, false);
    }

    private void renderHelpButton(class_332 context, int mouseX, int mouseY) {
        int buttonColor = isHelpButtonHovered ? 0xFFFFAA00 : 0xFF4A3933;
        context.method_25294(helpButtonX, helpButtonY,
                helpButtonX + HELP_BUTTON_SIZE, helpButtonY + HELP_BUTTON_SIZE, buttonColor);
        drawBorder(context, helpButtonX, helpButtonY, HELP_BUTTON_SIZE, HELP_BUTTON_SIZE, 0xFFFFFFFF);
        String icon = "i";
        int iconX = helpButtonX + (HELP_BUTTON_SIZE - this.field_22793.method_1727(icon)) / 2;
        int iconY = helpButtonY + 4;
        context.method_51433(this.field_22793, icon, iconX, iconY, 0xFFFFFFFF, false);
    }

    private void renderHelpTooltip(class_332 context, int mouseX, int mouseY) {
        List<String> lines = List.of(
                "Помощь по книге",
                "",
                "Показывает инструкции",
                "по использованию"
        );
        renderMultilineTooltip(context, lines, mouseX, mouseY);
    }

    /**
     * Drawn only for owners. The fill and border colours show the state: the 0xFF4A3933 fill with
     * a white border while formatting is on, and the 0xFF008800 fill with a 0xFF00FF00 border
     * while it is off.
     */
    private void renderFormatButton(class_332 context, int mouseX, int mouseY) {
        if (!bookData.isCanEdit()) return;

        int buttonColor = isFormatButtonHovered
                ? (formatMode ? 0xFF666666 : 0xFF00AA00)
                : (formatMode ? 0xFF4A3933 : 0xFF008800);

        context.method_25294(formatButtonX, formatButtonY,
                formatButtonX + FORMAT_BUTTON_SIZE, formatButtonY + FORMAT_BUTTON_SIZE, buttonColor);
        drawBorder(context, formatButtonX, formatButtonY, FORMAT_BUTTON_SIZE, FORMAT_BUTTON_SIZE,
                formatMode ? 0xFFFFFFFF : 0xFF00FF00);

        String icon = "{}";
        int iconX = formatButtonX + (FORMAT_BUTTON_SIZE - this.field_22793.method_1727(icon)) / 2;
        int iconY = formatButtonY + 4;
        context.method_51433(this.field_22793, icon, iconX, iconY, 0xFFFFFFFF, false);
    }

    /**
     * The text matches the state the next click would leave: the "on" text offers to switch
     * formatting off, and the reverse.
     */
    private void renderFormatTooltip(class_332 context, int mouseX, int mouseY) {
        List<String> lines = formatMode
                ? List.of(
                "Форматирование включено",
                "",
                "### - заголовки",
                "||| - центрирование",
                "& - цветокоды",
                "",
                "Клик для отключения")
                : List.of(
                "Форматирование выключено",
                "",
                "Текст отображается",
                "как есть",
                "",
                "Клик для включения");

        renderMultilineTooltip(context, lines, mouseX, mouseY);
    }

    /**
     * Placed 10 pixels right of and 20 above the cursor. Height is 10 per line + 4, so the
     * four-line help tooltip is 44 pixels tall.
     */
    private void renderMultilineTooltip(class_332 context, List<String> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;

        int tooltipX = mouseX + 10;
        int tooltipY = mouseY - 20;

        int maxWidth = 0;
        for (String line : lines) {
            int lineWidth = this.field_22793.method_1727(line);
            if (lineWidth > maxWidth) maxWidth = lineWidth;
        }

        // Flips to the left of the cursor when it would pass the right edge of the screen.
        if (tooltipX + maxWidth + 4 > this.field_22789) {
            tooltipX = mouseX - maxWidth - 10;
        }

        // Pushed up when it would pass the bottom edge. Empty lines keep their 10-pixel slot
        // without drawing text.
        int tooltipHeight = lines.size() * 10 + 4;
        if (tooltipY + tooltipHeight > this.field_22790) {
            tooltipY = this.field_22790 - tooltipHeight - 4;
        }

        context.method_25294(tooltipX - 2, tooltipY - 2,
                tooltipX + maxWidth + 2, tooltipY + tooltipHeight - 2, 0xDD000000);
        drawBorder(context, tooltipX - 2, tooltipY - 2,
                maxWidth + 4, tooltipHeight, 0xFFFFFFFF);

        int lineY = tooltipY;
        for (String line : lines) {
            if (!line.isEmpty()) {
                context.method_51433(this.field_22793, line, tooltipX, lineY, 0xFFFFFFFF, false);
            }
            lineY += 10;
        }
    }

    /**
     * Drawn only for owners: a red-family fill with "[X]" when the book is locked, and a
     * green-family fill with "[ ]" when it is not.
     */
    private void renderLockButton(class_332 context, int mouseX, int mouseY) {
        if (bookData == null) return;
        if (!bookData.isCanEdit()) return;

        int buttonColor = isLockButtonHovered
                ? (bookData.isLocked() ? 0xFFCC0000 : 0xFF00CC00)
                : (bookData.isLocked() ? 0xFF990000 : 0xFF009900);

        context.method_25294(lockButtonX, lockButtonY,
                lockButtonX + LOCK_BUTTON_SIZE, lockButtonY + LOCK_BUTTON_SIZE, buttonColor);
        drawBorder(context, lockButtonX, lockButtonY, LOCK_BUTTON_SIZE, LOCK_BUTTON_SIZE,
                bookData.isLocked() ? 0xFFFF0000 : 0xFF00FF00);

        String icon = bookData.isLocked() ? "[X]" : "[ ]";
        int iconX = lockButtonX + (LOCK_BUTTON_SIZE - this.field_22793.method_1727(icon)) / 2;
        int iconY = lockButtonY + 4;
        context.method_51433(this.field_22793, icon, iconX, iconY, 0xFFFFFFFF, false);
    }

    /**
     * The text depends on the lock state and on whether the viewer may edit.
     */
    private void renderLockTooltip(class_332 context, int mouseX, int mouseY) {
        List<String> lines;
        if (bookData.isLocked()) {
            lines = bookData.isCanEdit()
                    ? List.of("Книга заблокирована", "Только вы можете", "её редактировать", "", "Функция доступна", "только владельцу")
                    : List.of("Книга заблокирована", "Редактирование", "недоступно");
        } else {
            lines = bookData.isCanEdit()
                    ? List.of("Книга разблокирована", "Все могут её", "редактировать", "", "Функция доступна", "только владельцу")
                    : List.of("Книга разблокирована", "Можно редактировать");
        }
        renderMultilineTooltip(context, lines, mouseX, mouseY);
    }

    /**
     * The hit box runs from 5 pixels left of and above the glyph origin to 20 pixels right and 15
     * below, a 26x21 area with inclusive edges.
     */
    private boolean isMouseOverArrow(int mouseX, int mouseY, int arrowX, int arrowY) {
        return mouseX >= arrowX - 5 && mouseX <= arrowX + 20 &&
                mouseY >= arrowY - 5 && mouseY <= arrowY + 15;
    }

    /**
     * Records the click point and side; the menu is drawn with its top-left corner at that point.
     */
    private void showContextMenu(int x, int y, boolean isLeftPage) {
        showContextMenu = true;
        contextMenuLeft = isLeftPage;
        contextMenuX = x;
        contextMenuY = y;
        DaldelinCustomBookMod.LOGGER.info("Context menu shown at " + x + ", " + y);
    }

    private void hideContextMenu() {
        showContextMenu = false;
    }

    /**
     * Removes a picture from the current spread and rebuilds the page. The change is recorded only
     * in the page map, which saveBook sends on close.
     */
    private void deleteContextMenuImage() {
        hideContextMenu();

        // Typed text on the free side is stored first so it survives the page being rebuilt.
        saveCurrentPageText();

        BookPage existingPage = pages.get(currentPage);

        if (existingPage != null && existingPage.isImage()) {

            // Removing one picture of IMAGE_BOTH leaves a single-picture page with empty side
            // text. The texture, its dimensions and both global cache entries for the removed key
            // are dropped.
            if (existingPage.isImageBoth()) {
                // Удаляем одну картинку из обоих
                if (contextMenuLeft) {
                    // The left picture is removed and the right picture's Base64 moves from
                    // textContent into content, because single-picture pages keep their picture in
                    // content.
                    int leftKey = currentPage * 2;
                    class_2960 removedTexture = imageTextures.remove(leftKey);
                    if (removedTexture != null) class_310.method_1551().method_1531().method_4615(removedTexture); // освобождаем и в памяти GPU
                    loadedImageDims.remove(leftKey);
                    GLOBAL_TEXTURE_CACHE.remove(bookData.getBookId() + "_" + leftKey);
                    GLOBAL_IMAGE_DIMS_CACHE.remove(bookData.getBookId() + "_" + leftKey);
                    // Левая удалена → становится IMAGE_RIGHT
                    BookPage newPage = new BookPage(currentPage, BookPage.PageType.IMAGE_RIGHT,
                            existingPage.getTextContent(), "");
                    pages.put(currentPage, newPage);
                    DaldelinCustomBookMod.LOGGER.info("Deleted left image from IMAGE_BOTH, switched to IMAGE_RIGHT");
                } else {
                    // The right picture is removed and the left Base64 stays in content under the
                    // IMAGE_LEFT type.
                    int rightKey = currentPage * 2 + 1;
                    class_2960 removedTexture = imageTextures.remove(rightKey);
                    if (removedTexture != null) class_310.method_1551().method_1531().method_4615(removedTexture); // освобождаем и в памяти GPU
                    loadedImageDims.remove(rightKey);
                    GLOBAL_TEXTURE_CACHE.remove(bookData.getBookId() + "_" + rightKey);
                    GLOBAL_IMAGE_DIMS_CACHE.remove(bookData.getBookId() + "_" + rightKey);
                    // Правая удалена → становится IMAGE_LEFT
                    BookPage newPage = new BookPage(currentPage, BookPage.PageType.IMAGE_LEFT,
                            existingPage.getContent(), "");
                    pages.put(currentPage, newPage);
                    DaldelinCustomBookMod.LOGGER.info("Deleted right image from IMAGE_BOTH, switched to IMAGE_LEFT");
                }
            } else {
                // Удаляем единственную картинку
                int textureKey = existingPage.getType() == BookPage.PageType.IMAGE_LEFT
                        ? currentPage * 2 : currentPage * 2 + 1;
                // The key follows the page type, not the side that was clicked: IMAGE_LEFT uses
                // page*2 and IMAGE_RIGHT uses page*2+1.
                class_2960 removedTexture = imageTextures.remove(textureKey);
                if (removedTexture != null) class_310.method_1551().method_1531().method_4615(removedTexture); // освобождаем и в памяти GPU
                loadedImageDims.remove(textureKey);
                GLOBAL_TEXTURE_CACHE.remove(bookData.getBookId() + "_" + textureKey);
                GLOBAL_IMAGE_DIMS_CACHE.remove(bookData.getBookId() + "_" + textureKey);

                // Сохраняем текст из text_content и помещаем на нужную сторону
                String savedText = existingPage.getTextContent() != null ? existingPage.getTextContent() : "";
                String fullText;

                // The side text stays on its side. IMAGE_LEFT with right text "Hi" becomes TEXT
                // "###PAGEBREAK###Hi"; IMAGE_RIGHT with "Hi" becomes "Hi###PAGEBREAK###".
                if (existingPage.getType() == BookPage.PageType.IMAGE_LEFT) {
                    // Картинка была слева → текст из text_content теперь справа
                    fullText = "###PAGEBREAK###" + savedText;
                    DaldelinCustomBookMod.LOGGER.info("Deleted left image, text was on RIGHT: '" + savedText + "'");
                } else {
                    // Картинка была справа → текст из text_content теперь слева
                    fullText = savedText + "###PAGEBREAK###";
                    DaldelinCustomBookMod.LOGGER.info("Deleted right image, text was on LEFT: '" + savedText + "'");
                }

                BookPage textPage = new BookPage(currentPage, BookPage.PageType.TEXT, fullText, null);
                pages.put(currentPage, textPage);
            }

            // Reloads the widgets from the rebuilt page, so the kept text appears in the widget
            // for its side.
            updatePage();
            needsRerender = true;
        }

        // Фокус на соответствующий текстовый виджет
        if (contextMenuLeft && leftTextWidget != null) {
            leftTextWidget.method_25365(true);
            if (rightTextWidget != null) rightTextWidget.method_25365(false);
        } else if (!contextMenuLeft && rightTextWidget != null) {
            rightTextWidget.method_25365(true);
            if (leftTextWidget != null) leftTextWidget.method_25365(false);
        }
    }

    /**
     * Works out the spread's new type from its current type and the chosen side, refusing when the
     * target side holds text. It then updates the page map, registers the texture for this screen,
     * and uploads the Base64 with sendUploadImage.
     */
    private void insertImageFromDrop(boolean isLeft) {
        // Closed first, so every exit, including the early return, leaves no dialog open.
        showDropChoice = false;
        if (pendingImage == null || pendingBase64 == null)
            return;

        // Typed text is stored first so the checks below see what is on the target side right now.
        saveCurrentPageText();

        DaldelinCustomBookMod.LOGGER.info("Inserting image to " + (isLeft ? "LEFT" : "RIGHT") + " page");

        BookPage existingPage = pages.get(currentPage);
        BookPage.PageType newType;
        String newContent;
        String newTextContent;

        // An empty or text spread becomes IMAGE_LEFT or IMAGE_RIGHT, and the text from the other
        // side moves into textContent.
        if (existingPage == null || existingPage.isText()) {
            // СТРАНИЦА ПУСТАЯ ИЛИ СОДЕРЖИТ ТОЛЬКО ТЕКСТ
            // ПРОВЕРЯЕМ, ЕСТЬ ЛИ ТЕКСТ НА ТОЙ СТОРОНЕ, КУДА ВСТАВЛЯЕМ

            String textOnImageSide = ""; // Текст на той стороне, куда хотим вставить картинку

            if (existingPage != null && existingPage.isText()) {
                String fullText = existingPage.getContent();
                String[] parts = fullText.split("###PAGEBREAK###", -1);

                if (isLeft) {
                    // Вставляем на ЛЕВУЮ → проверяем левый текст
                    textOnImageSide = parts.length > 0 ? parts[0] : "";
                } else {
                    // Вставляем на ПРАВУЮ → проверяем правый текст
                    textOnImageSide = parts.length > 1 ? parts[1] : "";
                }
            }

            // БЛОКИРУЕМ ВСТАВКУ, ЕСЛИ ЕСТЬ ТЕКСТ НА ТОЙ СТОРОНЕ
            if (!textOnImageSide.isEmpty()) {
                // Only isEmpty is tested, so even whitespace on the target side blocks the insert;
                // a left side holding " " refuses a left picture.
                DaldelinCustomBookMod.LOGGER.warn("Cannot insert image - there is text on that side: '" + textOnImageSide + "'");
                showMessage(isLeft
                        ? "Нельзя вставить! Есть текст слева. Удалите текст сначала."
                        : "Нельзя вставить! Есть текст справа. Удалите текст сначала.");
                pendingImage = null;
                pendingBase64 = null;
                showDropChoice = false;
                return;
            }

            // The picture goes into content, the field single-picture pages use.
            newType = isLeft ? BookPage.PageType.IMAGE_LEFT : BookPage.PageType.IMAGE_RIGHT;
            newContent = pendingBase64;

            // Сохраняем старый текст (обычно там только текст ДРУГОЙ стороны)
            if (existingPage != null && existingPage.isText()) {
                // Inserting on the left keeps parts[1] (the right text); inserting on the right
                // keeps parts[0].
                String fullText = existingPage.getContent();
                String[] parts = fullText.split("###PAGEBREAK###", -1);

                if (isLeft) {
                    newTextContent = parts.length > 1 ? parts[1] : "";
                } else {
                    newTextContent = parts.length > 0 ? parts[0] : "";
                }
            } else {
                newTextContent = "";
            }

        } else if (existingPage.getType() == BookPage.PageType.IMAGE_LEFT && !isLeft) {
            // Страница с картинкой слева, хотим вставить СПРАВА → IMAGE_BOTH

            String savedRightText = existingPage.getTextContent() != null ? existingPage.getTextContent() : "";

            // Если есть текст справа → показываем сообщение пользователю
            if (!savedRightText.isEmpty()) {
                DaldelinCustomBookMod.LOGGER.warn("Cannot insert right image - there is text on right side: '" + savedRightText + "'");

                // Показываем сообщение на экране
                showMessage("Нельзя вставить! Есть текст справа. Удалите текст сначала.");

                pendingImage = null;
                pendingBase64 = null;
                showDropChoice = false;
                return;
            }

            // IMAGE_LEFT plus a right picture becomes IMAGE_BOTH, with the left Base64 kept in
            // content and the new right one placed in textContent.
            newType = BookPage.PageType.IMAGE_BOTH;
            newContent = existingPage.getContent();
            newTextContent = pendingBase64;

            DaldelinCustomBookMod.LOGGER.info("Converting IMAGE_LEFT → IMAGE_BOTH (no text was lost)");

        } else if (existingPage.getType() == BookPage.PageType.IMAGE_RIGHT && isLeft) {
            // Страница с картинкой справа, но хотим вставить СЛЕВА
            // ЗАПРЕЩАЕМ, ЕСЛИ ЕСТЬ ТЕКСТ СЛЕВА

            String savedLeftText = existingPage.getTextContent() != null ? existingPage.getTextContent() : "";

            // Если есть текст слева → показываем сообщение
            if (!savedLeftText.isEmpty()) {
                DaldelinCustomBookMod.LOGGER.warn("Cannot insert left image - there is text on left side: '" + savedLeftText + "'");

                // Показываем сообщение на экране
                showMessage("Нельзя вставить! Есть текст слева. Удалите текст сначала.");

                pendingImage = null;
                pendingBase64 = null;
                showDropChoice = false;
                return;
            }

            // IMAGE_RIGHT plus a left picture becomes IMAGE_BOTH. The old right Base64 moves from
            // content into textContent, and the new left one takes content.
            newType = BookPage.PageType.IMAGE_BOTH;
            newContent = pendingBase64;
            newTextContent = existingPage.getContent();

            DaldelinCustomBookMod.LOGGER.info("Converting IMAGE_RIGHT → IMAGE_BOTH (no text was lost)");

        } else if (existingPage.isImageBoth()) {
            // On IMAGE_BOTH only the chosen side's Base64 is replaced; the other side is kept.
            newType = BookPage.PageType.IMAGE_BOTH;

            if (isLeft) {
                newContent = pendingBase64;
                newTextContent = existingPage.getTextContent();
                DaldelinCustomBookMod.LOGGER.info("Replacing left image in IMAGE_BOTH");
            } else {
                newContent = existingPage.getContent();
                newTextContent = pendingBase64;
                DaldelinCustomBookMod.LOGGER.info("Replacing right image in IMAGE_BOTH");
            }

        } else {
            // Страница уже содержит картинку того же типа (IMAGE_LEFT → IMAGE_LEFT или IMAGE_RIGHT → IMAGE_RIGHT)
            // Разрешаем замену, сохраняя текст из text_content

            newType = existingPage.getType();
            // Dropping on the side that already holds the picture replaces it and keeps the side
            // text.
            newContent = pendingBase64;
            newTextContent = existingPage.getTextContent();

            DaldelinCustomBookMod.LOGGER.info("Replacing image in " + existingPage.getType() + ", preserving text: '" +
                    (newTextContent != null ? newTextContent : "") + "'");
        }

        // 3. СОЗДАЁМ НОВУЮ СТРАНИЦУ
        BookPage page = new BookPage(currentPage, newType, newContent, newTextContent);
        // The page map is updated before the texture exists, so the spread shows its new type at
        // once and the picture appears once registration has finished.
        pages.put(currentPage, page);

        // 4. РЕГИСТРИРУЕМ ТЕКСТУРУ
        int textureKey = isLeft ? currentPage * 2 : currentPage * 2 + 1;
        // The image is held in a local variable so the runnable does not depend on the field,
        // which is set to null at the end of this method.
        BufferedImage imageToRegister = this.pendingImage;
        // The key follows the chosen side: a left picture on spread 4 uses key 8 and a right one
        // uses key 9.
        loadedImageDims.put(textureKey, new int[]{imageToRegister.getWidth(), imageToRegister.getHeight()});

        // Same id scheme as the loaders, so replacing a picture reuses its id, and the texture
        // registered under it is passed to method_4615 first.
        class_2960 textureId = class_2960.method_60655("votivecustombook",
                "dynamic_page_" + bookData.getBookId() + "_" + textureKey);

        // Registration runs inside the runnable handed to execute. The global cache is updated
        // only after it succeeds, so the next opening can reuse this picture without decoding it.
        class_310.method_1551().execute(() -> {
            try {
                var textureManager = class_310.method_1551().method_1531();

                var existingTexture = textureManager.method_4619(textureId);
                if (existingTexture != null)
                    textureManager.method_4615(textureId);

                class_1043 texture = new class_1043(imageToNativeImage(imageToRegister));
                texture.method_4527(false, false);
                textureManager.method_4616(textureId, texture);

                imageTextures.put(textureKey, textureId);
                String cacheKey = bookData.getBookId() + "_" + textureKey;
                GLOBAL_TEXTURE_CACHE.put(cacheKey, textureId);
                GLOBAL_IMAGE_DIMS_CACHE.put(cacheKey, new int[]{imageToRegister.getWidth(), imageToRegister.getHeight()});

                needsRerender = true;
                DaldelinCustomBookMod.LOGGER.info("✓ Registered inserted image for key " + textureKey);

            } catch (Exception e) {
                DaldelinCustomBookMod.LOGGER.error("Failed to register inserted image: " + e.getMessage());
            }
        });

        // 5. ОБНОВЛЯЕМ ЭКРАН
        updatePage();
        // updatePage moves the widget text to match the new page type, for example clearing the
        // side that now holds a picture.
        needsRerender = true;

        // 6. ОТПРАВЛЯЕМ НА СЕРВЕР
        DaldelinCustomBookMod.getInstance().getPacketManager().sendUploadImage(
                bookData.getBookId(), currentPage, pendingBase64, isLeft
        );

        // Replaces any earlier upload-result handler. The result is only logged; a failed upload
        // leaves the local page and texture unchanged.
        DaldelinCustomBookMod.getInstance().getPacketManager().setUploadResultHandler(uploadResult -> {
            if (uploadResult.isSuccess())
                DaldelinCustomBookMod.LOGGER.info("Image uploaded successfully to server");
            else
                DaldelinCustomBookMod.LOGGER.error("Upload error: " + uploadResult.getMessage());
        });

        // 7. ОЧИЩАЕМ BUFFER
        this.pendingImage = null;
        // Both pending fields are cleared only after the upload call has used pendingBase64.
        this.pendingBase64 = null;
    }

    /**
     * Turns a click into a character offset in the clicked side's widget. Sides holding a picture
     * are refused before the widget's active mark changes.
     */
    private void positionCursorAtClick(int mouseX, int mouseY, int centerX, int centerY, boolean isLeftPage) {
        BookPage currentPageData = pages.get(currentPage);
        if (currentPageData != null) {
            if (currentPageData.isImageBoth()) {
                DaldelinCustomBookMod.LOGGER.info("Cannot edit text - both pages have images");
                return;
            }
            if (isLeftPage && currentPageData.getType() == BookPage.PageType.IMAGE_LEFT) {
                DaldelinCustomBookMod.LOGGER.info("Cannot edit text on page with image (left)");
                return;
            }
            if (!isLeftPage && currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT) {
                DaldelinCustomBookMod.LOGGER.info("Cannot edit text on page with image (right)");
                return;
            }
        }

        // In view mode there are no widgets, so the method stops here.
        MultilineTextWidget targetWidget = isLeftPage ? leftTextWidget : rightTextWidget;
        if (targetWidget == null) return;

        // The other side's widget is unmarked first so that only one widget receives keys.
        if (isLeftPage && rightTextWidget != null) {
            rightTextWidget.method_25365(false);
        } else if (!isLeftPage && leftTextWidget != null) {
            leftTextWidget.method_25365(false);
        }

        targetWidget.method_25365(true);

        String text = targetWidget.getText();
        String[] lines = text.split("\n", -1);

        int textX = isLeftPage ? centerX + 16 : centerX + 192;
        int textY = isLeftPage ? centerY + 73 : centerY + 94;
        int lineHeight = 11;

        int clickedLine = (mouseY - textY) / lineHeight;
        clickedLine = Math.max(0, Math.min(clickedLine, TEXT_MAX_LINES_PER_PAGE - 1));

        // A click below the last stored line puts the cursor at the end of the text.
        if (clickedLine >= lines.length) {
            targetWidget.setCursorPosition(text.length());
            return;
        }

        // Each earlier line adds its length plus 1 for its newline.
        int cursorPos = 0;
        for (int i = 0; i < clickedLine && i < lines.length; i++)
            cursorPos += lines[i].length() + 1;

        if (clickedLine < lines.length) {
            String line = lines[clickedLine];
            // Positions are measured on the raw stored line, markers included. A click left of the
            // text gives offset 0, and one past the end of the line gives the line length.
            for (int i = 0; i <= line.length(); i++) {
                String substr = line.substring(0, i);
                int charX = textX + this.field_22793.method_1727(substr);
                // Stops at the first character boundary whose x is at or beyond the mouse, so a
                // click anywhere inside a character places the cursor before that character.
                if (charX >= mouseX || i == line.length()) {
                    cursorPos += i;
                    break;
                }
            }
        }

        targetWidget.setCursorPosition(cursorPos);

        DaldelinCustomBookMod.LOGGER.info("Cursor positioned on " + (isLeftPage ? "LEFT" : "RIGHT") +
                " page at pos " + cursorPos);
    }

    public boolean method_25421() {
        return false;
    }
}
