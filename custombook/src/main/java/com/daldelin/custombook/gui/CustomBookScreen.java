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

public class CustomBookScreen extends class_437 {

    private static final class_2960 BOOK_TEXTURE = class_2960.method_60655("votivecustombook", "textures/gui/book.png");
    private static final class_2960 BOOK_LAYER_2 = class_2960.method_60655("votivecustombook", "textures/gui/book_sloi_2.png");
    private static final boolean ENABLE_LAYER_2 = true;

    private final S2C_BookData bookData;
    private final Map<Integer, BookPage> pages;
    private int currentPage = 0;
    private boolean editMode;

    private MultilineTextWidget leftTextWidget;
    private MultilineTextWidget rightTextWidget;

    private boolean showContextMenu = false;
    private boolean contextMenuLeft = true; // true = удаляем левую, false = правую
    private int contextMenuX, contextMenuY;
    private int hoveredMenuItem = -1;

    private boolean showDropChoice = false;
    private BufferedImage pendingImage = null;
    private String pendingBase64 = null;
    private int dropChoiceX, dropChoiceY;
    private int hoveredDropChoice = -1;

    // Обработчик drag & drop, стоявший до экрана (игровой): возвращается при закрытии
    private GLFWDropCallback gameDropCallback = null;
    private boolean dropCallbackSet = false;

    private int prevArrowX, prevArrowY, nextArrowX, nextArrowY;
    private boolean isPrevArrowHovered, isNextArrowHovered;

    // Помощь
    private int helpButtonX, helpButtonY;
    private static final int HELP_BUTTON_SIZE = 16;
    private boolean isHelpButtonHovered;

    // Кнопка форматирования
    private int formatButtonX, formatButtonY;
    private static final int FORMAT_BUTTON_SIZE = 16;
    private boolean isFormatButtonHovered;
    private boolean formatMode = true;

    private int lockButtonX, lockButtonY;
    private static final int LOCK_BUTTON_SIZE = 16;
    private boolean isLockButtonHovered;

    private boolean needsRerender = true;

    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 512;
    private static final float GUI_SCALE = 0.7f;

    /**
     * (int)(512 * 0.7) = (int)358.4 = 358. Layout offsets throughout the class assume a book of
     * 358 x 358, with halves of 179.
     */
    private static final int BOOK_WIDTH = (int)(TEXTURE_WIDTH * GUI_SCALE);
    private static final int BOOK_HEIGHT = (int)(TEXTURE_HEIGHT * GUI_SCALE);

    private static final int PAGE_TOP_MARGIN = 87;
    private static final int PAGE_BOTTOM_MARGIN = PAGE_TOP_MARGIN;
    private static final int LEFT_PAGE_RIGHT = 254;
    private static final int RIGHT_PAGE_LEFT = 258;

    // Словарь: ключ → динамическая текстура (оригинальные картинки)
    private final Map<Integer, class_2960> imageTextures = new HashMap<>();

    // Глобальный кеш текстур между открытиями книги
    // Хранит до 50 текстур, использует LRU (Least Recently Used)
    private static final int MAX_CACHE_SIZE = 50;
    /**
     * Process-wide LRU cache from "<bookId>_<textureKey>" to texture id, kept across openings of
     * the screen. The map is built with accessOrder true, so every get moves the entry to the
     * newest end and even reads change the map. The synchronized wrapper covers reads as well as
     * writes. After each put the size is held at MAX_CACHE_SIZE: the 51st distinct key pushes out
     * the least recently used one.
     */
    private static final Map<String, class_2960> GLOBAL_TEXTURE_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, class_2960>(MAX_CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, class_2960> eldest) {
                    if (size() > MAX_CACHE_SIZE) {
                        // Удаляем текстуру из памяти GPU (в основном потоке клиента)
                        class_2960 evictedId = eldest.getValue();
                        String evictedKey = eldest.getKey();
                        // The cache entry is dropped at once, but the texture itself is dropped
                        // later, in a task passed to execute. When that task runs it reads the
                        // cache again. If the same key was put back with an equal id meanwhile,
                        // the texture stays, because ids are built from book id and key, so a
                        // reload yields an equal id. It also stays if the open book screen still
                        // maps that id in imageTextures. The screen drops such ids itself in
                        // method_25419.
                        class_310.method_1551().execute(() -> {
                            try {
                                class_2960 current = GLOBAL_TEXTURE_CACHE.get(evictedKey);
                                // Не удаляем, если та же текстура снова попала в кеш или её показывает открытая книга (её освободит закрытие)
                                if ((current == null || !current.equals(evictedId))
                                        && !(class_310.method_1551().field_1755 instanceof CustomBookScreen open && open.imageTextures.containsValue(evictedId))) {
                                    class_310.method_1551().method_1531().method_4615(evictedId);
                                }
                            } catch (Exception e) {
                                // Текстура уже удалена или недоступна
                            }
                        });
                        // The dims entry goes at once with the cache entry. From here on
                        // loadFromCacheOnly and the preview check in loadImageFromBase64 treat the
                        // key as absent. GLOBAL_IMAGE_DIMS_CACHE is declared below, but it is set
                        // during class init, before any put can reach this code.
                        GLOBAL_IMAGE_DIMS_CACHE.remove(evictedKey);
                        return true;
                    }
                    return false;
                }
            });
    /**
     * Image sizes for the same "<bookId>_<textureKey>" keys. Every put in this class writes both
     * maps together, and eviction and image deletion remove from both, so the two key sets move in
     * step.
     */
    private static final Map<String, int[]> GLOBAL_IMAGE_DIMS_CACHE = new ConcurrentHashMap<>();

    // === КООРДИНАТЫ НАВИГАЦИИ ===
    private static final int NAVIGATION_Y_OFFSET = -21;  // Стрелки и номер по вертикали

    // Стрелки (отступы от краёв книги)
    private static final int PREV_ARROW_X_OFFSET = 233;  // Стрелка ◄ (левая)
    private static final int PAGE_NUMBER_X_OFFSET = 88;   // Номер страницы (от центра)
    private static final int NEXT_ARROW_X_OFFSET = -55;   // Стрелка ► (правая)

    private static final int PREV_ARROW_Z = 100;
    private static final int PAGE_NUMBER_Z = 101;
    private static final int NEXT_ARROW_Z = 102;

    // === КООРДИНАТЫ ИЗОБРАЖЕНИЙ ===

    // Левое изображение (IMAGE_LEFT)
    private static final int LEFT_IMAGE_X = 0;
    private static final int LEFT_IMAGE_Y = 92;
    private static final int LEFT_IMAGE_WIDTH = 250;
    private static final int LEFT_IMAGE_HEIGHT = 330;

    // Правое изображение (IMAGE_RIGHT)
    private static final int RIGHT_IMAGE_X = 260;
    private static final int RIGHT_IMAGE_Y = 92;
    private static final int RIGHT_IMAGE_WIDTH = 250;
    private static final int RIGHT_IMAGE_HEIGHT = 330;

    // === КООРДИНАТЫ ТЕКСТА ===
    private static final int LEFT_TEXT_X = 24;
    private static final int LEFT_TEXT_Y = 105;
    private static final int RIGHT_TEXT_X = 275;
    private static final int RIGHT_TEXT_Y = 135;

    // Ширина текстового блока для каждой страницы
    private static final int leftPageMaxWidth = 174;  // Ширина левой половины
    private static final int rightPageMaxWidth = 174; // Ширина правой половины

    // Вертикальные параметры текста
    private static final int TEXT_LINE_SPACING = 16;
    private static final int TEXT_MAX_LINES_PER_PAGE = 18;              // Максимум строк на одной странице

    // Максимум страниц в книге
    private static final int MAX_PAGES = 50;

    // Сохраняем реальные размеры загруженных изображений для правильного кадрирования
    private final Map<Integer, int[]> loadedImageDims = new HashMap<>();

    // === NEAREST FILTERING для статических текстур ===
    private static class_2960 BOOK_TEXTURE_NEAREST = null;
    private static class_2960 BOOK_LAYER_2_NEAREST = null;

    // Временное сообщение
    private String tempMessage = null;
    private long tempMessageTime = 0;
    private static final long MESSAGE_DURATION = 3000; // 3 секунды

    // Обучение (открывается кнопкой помощи)
    private boolean showingTutorial = false;

    public CustomBookScreen(S2C_BookData bookData) {
        super(class_2561.method_43470("Кастомная книга"));
        this.bookData = bookData;
        this.pages = new HashMap<>();
        // Fixed for the life of the screen. Locking or unlocking later does not change it, so
        // after toggleLock the editor is still drawn, but the input handlers check the live lock
        // state and refuse edits.
        this.editMode = bookData.isCanEdit() && !bookData.isLocked();

        // 🚀 Загружаем preview из кеша PacketManager (если они были получены ДО открытия GUI)
        PacketManager packetManager = DaldelinCustomBookMod.getInstance().getPacketManager();
        Map<String, S2C_ImageData> cachedPreviews = packetManager.getCachedPreviews();
        // Previews that arrived before the screen opened are applied before pages is filled and
        // before loadImages runs. They are then cleared so the next opening does not apply them
        // again.
        if (!cachedPreviews.isEmpty()) {
            DaldelinCustomBookMod.LOGGER.info("⚡ Loading " + cachedPreviews.size() + " cached previews into screen");
            for (S2C_ImageData preview : cachedPreviews.values()) {
                // pageNum from each preview is used as given, as the texture key and as the suffix
                // of the cache key.
                loadImageFromBase64(preview.getPageNum(), preview.getBase64Chunk());
            }
            // Очищаем кеш после загрузки
            packetManager.clearCachedPreviews();
        }

        for (BookPage page : bookData.getPages()) {
            pages.put(page.getPageNum(), page);
        }

        // Восстанавливаем последнюю страницу (если была), иначе от 0
        int last = bookData.getLastPage();
        // A saved page is restored only when it lies in 1..MAX_PAGES-1. Anything else, such as 0,
        // a negative value, or 50 and above, leaves the book on page 0. For example, last = 49
        // opens page 49, shown as "50", while last = 50 opens page 0.
        if (last > 0 && last <= MAX_PAGES - 1) {  // Проверка с учетом лимита 50 страниц
            this.currentPage = last;
        }

        loadImages();
    }

    public void loadImageFromBase64(int pageNum, String base64) {
        try {
            byte[] imageBytes = Base64.getDecoder().decode(base64);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            if (image != null) {
                // Preview — изображение, у которого хотя бы одна сторона не больше 256
                boolean isPreview = image.getWidth() <= 256 || image.getHeight() <= 256;

                // Проверяем есть ли полнокачественное изображение в кеше - если да, пропускаем preview
                String cacheKey = bookData.getBookId() + "_" + pageNum;
                // A small incoming image is ignored when the cache already holds a full-quality
                // version of the same key. That way a late preview cannot replace the full image.
                if (isPreview && GLOBAL_IMAGE_DIMS_CACHE.containsKey(cacheKey)) {
                    // Если размеры в кеше > 256px, значит там уже НЕ preview
                    int[] cachedDims = GLOBAL_IMAGE_DIMS_CACHE.get(cacheKey);
                    // A cached entry counts as full quality only when both sides exceed 256. A
                    // cached 1024x200 entry is treated as a preview, and the new image replaces
                    // it.
                    if (cachedDims[0] > 256 && cachedDims[1] > 256) {
                        DaldelinCustomBookMod.LOGGER.info("⏭ Skipping preview for page " + pageNum + " - full quality already in cache");
                        return;
                    }
                }

                DaldelinCustomBookMod.LOGGER.info((isPreview ? "⚡ Loading PREVIEW" : "✓ Loading FULL") + " for page " + pageNum + " (" + image.getWidth() + "x" + image.getHeight() + ")");

                // Сохраняем реальные размеры изображения для кадрирования
                loadedImageDims.put(pageNum, new int[]{image.getWidth(), image.getHeight()});

                // The texture id depends only on the book id and the key. Loading the same page
                // again reuses the same id, which is why any texture already registered under it
                // is dropped first.
                class_2960 textureId = class_2960.method_60655("votivecustombook", "dynamic_page_" + bookData.getBookId() + "_" + pageNum);

                // Загружаем текстуру в основном потоке (требование Minecraft)
                class_310.method_1551().execute(() -> {
                    try {
                        class_1060 textureManager = class_310.method_1551().method_1531();

                        // Если текстура уже где-то есть - удаляем (защита от дубликатов)
                        class_1044 existingTexture = textureManager.method_4619(textureId);
                        if (existingTexture != null) {
                            textureManager.method_4615(textureId);
                        }

                        // If texture creation fails after the image has been built, the inner
                        // catch closes the image and rethrows. The outer catch then logs the
                        // failure.
                        class_1011 nativeImage = imageToNativeImage(image);
                        try {
                            class_1043 tex = new class_1043(nativeImage);
                            tex.method_4527(false, false); // GL_NEAREST без mipmap
                            textureManager.method_4616(textureId, tex);
                        } catch (Exception innerEx) {
                            nativeImage.close(); // Чистка ресурса при внутренней ошибке
                            throw innerEx;
                        }

                        // Привязываем текстуру к ключу страницы для рендеринга книги
                        imageTextures.put(pageNum, textureId);
                        // Сохраняем в глобальный кеш для повторного использования
                        GLOBAL_TEXTURE_CACHE.put(cacheKey, textureId);
                        GLOBAL_IMAGE_DIMS_CACHE.put(cacheKey, new int[]{image.getWidth(), image.getHeight()});
                        needsRerender = true;
                    } catch (Exception e) {
                        DaldelinCustomBookMod.LOGGER.error("Failed to register texture: " + e.getMessage());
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

    private void loadImages() {
        for (Map.Entry<Integer, BookPage> entry : pages.entrySet()) {
            BookPage page = entry.getValue();
            if (page.isImage()) {
                // Image textures use two keys per page: pageNum * 2 for the left side and pageNum
                // * 2 + 1 for the right. For example, page 3 uses keys 6 and 7. For IMAGE_BOTH,
                // content holds the left Base64 and textContent holds the right one.
                int pageNum = entry.getKey();
                
                // IMAGE_BOTH - картинки на обеих страницах
                if (page.isImageBoth()) {
                    // Левая картинка: pageNum * 2
                    loadSingleImage(pageNum * 2, page.getContent());
                    // Правая картинка: pageNum * 2 + 1
                    loadSingleImage(pageNum * 2 + 1, page.getTextContent());
                } else {
                    // Одна картинка на одной стороне
                    // Левое изображение (IMAGE_LEFT): pageNum * 2
                    if (page.getType() == BookPage.PageType.IMAGE_LEFT) {
                        loadSingleImage(pageNum * 2, page.getContent());
                    }
                    // Правое изображение (IMAGE_RIGHT): pageNum * 2 + 1
                    else if (page.getType() == BookPage.PageType.IMAGE_RIGHT) {
                        loadSingleImage(pageNum * 2 + 1, page.getContent());
                    }
                }
            }
        }
    }

    // Подтягивает из глобального кеша изображения только текущей страницы
    private void loadImagesForCurrentPage() {
        // This runs on every page change. It only fills keys that are still missing from
        // imageTextures, and only from the global cache. It never decodes Base64.
        BookPage page = pages.get(currentPage);
        if (page == null || !page.isImage()) return;

        // IMAGE_BOTH - картинки на обеих страницах
        if (page.isImageBoth()) {
            int leftKey = currentPage * 2;
            int rightKey = currentPage * 2 + 1;
            if (!imageTextures.containsKey(leftKey)) {
                loadFromCacheOnly(leftKey);
            }
            if (!imageTextures.containsKey(rightKey)) {
                loadFromCacheOnly(rightKey);
            }
        } else {
            // Одна картинка на одной стороне
            // Левое изображение (IMAGE_LEFT): pageNum * 2
            if (page.getType() == BookPage.PageType.IMAGE_LEFT) {
                int leftKey = currentPage * 2;
                if (!imageTextures.containsKey(leftKey)) {
                    loadFromCacheOnly(leftKey);
                }
            }
            // Правое изображение (IMAGE_RIGHT): pageNum * 2 + 1
            else if (page.getType() == BookPage.PageType.IMAGE_RIGHT) {
                int rightKey = currentPage * 2 + 1;
                if (!imageTextures.containsKey(rightKey)) {
                    loadFromCacheOnly(rightKey);
                }
            }
        }
    }

    // Загружает изображение ТОЛЬКО из глобального кеша (не из пакетов)
    private void loadFromCacheOnly(int textureKey) {
        String cacheKey = bookData.getBookId() + "_" + textureKey;
        class_2960 tex = GLOBAL_TEXTURE_CACHE.get(cacheKey);
        int[] dims = GLOBAL_IMAGE_DIMS_CACHE.get(cacheKey);
        // The id and the size are both required, because the image is drawn only when both are
        // present. A cached id without a size is treated as not cached.
        if (tex != null && dims != null) {
            DaldelinCustomBookMod.LOGGER.info("Loading image " + textureKey + " from global cache");
            imageTextures.put(textureKey, tex);
            loadedImageDims.put(textureKey, dims);
        } else {
            DaldelinCustomBookMod.LOGGER.warn("Image " + textureKey + " not found in cache - may need to reload from server");
        }
    }

    // textureKey = pageNum * 2 + (0 for left, 1 for right)
    private void loadSingleImage(int textureKey, String base64) {
        // A null or empty value means there is no image for this key. Nothing is decoded and no
        // texture is registered.
        if (base64 == null || base64.isEmpty()) return;

        // Проверяем глобальный кеш текстур перед созданием новой!
        String cacheKey = bookData.getBookId() + "_" + textureKey;
        // On a cache hit, the existing texture id and its stored size are reused, and nothing is
        // decoded or uploaded again.
        if (GLOBAL_TEXTURE_CACHE.containsKey(cacheKey)) {
            // Эта текстура уже в GPU памяти - просто привязываем к текущей странице
            DaldelinCustomBookMod.LOGGER.info("Loading image " + textureKey + " from cache");
            imageTextures.put(textureKey, GLOBAL_TEXTURE_CACHE.get(cacheKey));
            loadedImageDims.put(textureKey, GLOBAL_IMAGE_DIMS_CACHE.get(cacheKey));
            return;
        }

        try {
            byte[] imageBytes = Base64.getDecoder().decode(base64);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            if (image != null) {
                // Сохраняем реальные размеры изображения
                loadedImageDims.put(textureKey, new int[]{image.getWidth(), image.getHeight()});

                class_2960 textureId = class_2960.method_60655("votivecustombook", "dynamic_page_" + bookData.getBookId() + "_" + textureKey);

                // Загружаем текстуру в основном потоке (требование Minecraft)
                class_310.method_1551().execute(() -> {
                    try {
                        class_1060 textureManager = class_310.method_1551().method_1531();

                        // Удаляем старую текстуру если она была в памяти
                        class_1044 existingTexture = textureManager.method_4619(textureId);
                        if (existingTexture != null) {
                            textureManager.method_4615(textureId);
                        }

                        // Создаём новую текстуру
                        class_1043 tex = new class_1043(imageToNativeImage(image));
                        tex.method_4527(false, false); // GL_NEAREST — чёткие пиксели без размытия
                        textureManager.method_4616(textureId, tex);
                        imageTextures.put(textureKey, textureId);

                        // Сохраняем в глобальный кеш для переиспользования
                        GLOBAL_TEXTURE_CACHE.put(cacheKey, textureId);
                        GLOBAL_IMAGE_DIMS_CACHE.put(cacheKey, new int[]{image.getWidth(), image.getHeight()});

                        needsRerender = true;

                        DaldelinCustomBookMod.LOGGER.info("✓ Registered texture for key " + textureKey);
                    } catch (Exception e) {
                        DaldelinCustomBookMod.LOGGER.error("Failed to register texture: " + e.getMessage());
                    }
                });
            } else {
                DaldelinCustomBookMod.LOGGER.error("Failed to decode image " + textureKey);
            }
        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Error loading image " + textureKey + ": " + e.getMessage());
        }
    }

    // Конвертирует BufferedImage в NativeImage для использования в Minecraft
    // BufferedImage хранит ARGB, NativeImage хранит ABGR - требуется конвертация
    private class_1011 imageToNativeImage(BufferedImage buffered) {
        if (buffered == null) {
            throw new IllegalArgumentException("BufferedImage cannot be null");
        }

        int width = buffered.getWidth();
        int height = buffered.getHeight();

        // Убедимся что изображение в TYPE_INT_ARGB формате
        BufferedImage argbImage;
        // The pixel loop below casts the raster buffer to DataBufferInt, which only works for
        // int-based images. Any other type, such as a byte-based JPEG decode, is first redrawn
        // into a new TYPE_INT_ARGB image.
        if (buffered.getType() == BufferedImage.TYPE_INT_ARGB) {
            argbImage = buffered;
        } else {
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = argbImage.createGraphics();
            g2d.drawImage(buffered, 0, 0, null);
            g2d.dispose();
        }

        // Создаём NativeImage и конвертируем
        class_1011 nativeImage = new class_1011(width, height, true);
        try {
            // Используем DataBufferInt для быстрого доступа к пикселям
            DataBufferInt dataBuffer = (DataBufferInt) argbImage.getRaster().getDataBuffer();
            int[] pixels = dataBuffer.getData();

            // BufferedImage: ARGB (0xAARRGGBB)
            // NativeImage: ABGR (0xAABBGGRR)
            for (int y = 0; y < height; y++) {
                // Pixels are read row by row, at index y * width + x.
                int rowOffset = y * width;
                for (int x = 0; x < width; x++) {
                    int argb = pixels[rowOffset + x];
                    // Меняем местами каналы R и B
                    int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                    nativeImage.method_4305(x, y, abgr);
                }
            }
            return nativeImage;
        } catch (Exception e) {
            // При ошибке освобождаем память NativeImage
            nativeImage.close();
            throw e; // пробрасываем ошибку дальше, чтобы внешние блоки catch ее тоже увидели
        }
    }

    private static void applyNearestFilter(class_2960 id) {
        class_1060 tm = class_310.method_1551().method_1531();
        class_1044 tex = tm.method_4619(id);
        if (tex != null) {
            tex.method_4527(false, false);
        }
    }

    /**
     * The texture is redrawn at the size it will be shown. Any failure, including a missing
     * resource or an unreadable image, returns the original id, so the caller can always draw
     * something.
     */
    private static class_2960 loadStaticAsNearest(class_2960 source, String dynamicName, int targetW, int targetH) {
        class_310 mc = class_310.method_1551();
        try {
            Optional<class_3298> resOpt = mc.method_1478().method_14486(source);
            if (resOpt.isEmpty()) return source;

            try (InputStream in = resOpt.get().method_14482()) {
                BufferedImage src = ImageIO.read(in);
                if (src == null) return source;

                // Ресайзим до нужных размеров с билинейной интерполяцией
                BufferedImage dst = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = dst.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, 0, 0, targetW, targetH, null);
                g.dispose();

                class_1011 nativeImage = imageToNativeImageStatic(dst);
                class_1043 tex = new class_1043(nativeImage);
                tex.method_4527(false, false); // GL_NEAREST
                class_2960 dynId = class_2960.method_60655("votivecustombook", dynamicName);
                mc.method_1531().method_4616(dynId, tex);

                DaldelinCustomBookMod.LOGGER.info("Loaded NEAREST static texture {} -> {} (resized {}x{} -> {}x{})",
                        source, dynId, src.getWidth(), src.getHeight(), targetW, targetH);
                return dynId;
            }
        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Failed to load NEAREST texture for {}: {}", source, e.getMessage());
            return source;
        }
    }

    // Конвертация ARGB → ABGR для статичных текстур (попиксельно через getRGB)
    private static class_1011 imageToNativeImageStatic(BufferedImage buffered) {
        int w = buffered.getWidth();
        int h = buffered.getHeight();
        class_1011 nativeImage = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = buffered.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                nativeImage.method_4305(x, y, abgr);
            }
        }
        return nativeImage;
    }

    // Рендер с принудительным NEAREST через GlStateManager
    private static void drawTextureNearest(
            class_332 context,
            class_2960 texture,
            float x, float y, float w, float h,
            float u0, float v0, float u1, float v1,
            int textureWidth, int textureHeight
    ) {
        context.method_51452(); // flush батч

        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, texture);

        // Принудительно ставим NEAREST прямо в момент рендера
        class_1060 tm = class_310.method_1551().method_1531();
        class_1044 tex = tm.method_4619(texture);
        if (tex != null && tex.method_4624() >= 0) {
            RenderSystem.bindTexture(tex.method_4624());
            // GL_TEXTURE_2D: MIN/MAG_FILTER = GL_NEAREST, BASE_LEVEL/MAX_LEVEL = 0
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        }

        float fu0 = u0 / textureWidth;
        float fv0 = v0 / textureHeight;
        float fu1 = u1 / textureWidth;
        float fv1 = v1 / textureHeight;

        Matrix4f m = context.method_51448().method_23760().method_23761();

        // Рисуем текстурный квад напрямую через BufferBuilder
        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        buf.method_22918(m, x, y, 0.0F).method_22913(fu0, fv0);
        buf.method_22918(m, x, y + h, 0.0F).method_22913(fu0, fv1);
        buf.method_22918(m, x + w, y + h, 0.0F).method_22913(fu1, fv1);
        buf.method_22918(m, x + w, y, 0.0F).method_22913(fu1, fv0);
        class_286.method_43433(buf.method_60800());
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Статические текстуры создаём один раз
        if (BOOK_TEXTURE_NEAREST == null) {
            BOOK_TEXTURE_NEAREST = loadStaticAsNearest(BOOK_TEXTURE, "book_nearest", BOOK_WIDTH, BOOK_HEIGHT);
            BOOK_LAYER_2_NEAREST = loadStaticAsNearest(BOOK_LAYER_2, "book_sloi_2_nearest", BOOK_WIDTH, BOOK_HEIGHT);
        }

        // Вычисляем позицию книги (по центру экрана)
        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        // === НАВИГАЦИЯ (унифицированные координаты) ===
        // Координаты навигации относительно краёв книги - используем константы из header
        int baseY = centerY + BOOK_HEIGHT - 60 + NAVIGATION_Y_OFFSET;
        prevArrowX = centerX + 14 + PREV_ARROW_X_OFFSET;   // Левый край + 14 + offset
        prevArrowY = baseY;
        nextArrowX = centerX + BOOK_WIDTH - 21 + NEXT_ARROW_X_OFFSET;      // Правый край - 21 + offset
        nextArrowY = baseY;

        // === КНОПКИ УПРАВЛЕНИЯ ===
        if (bookData.isCanEdit()) {
            // Для владельца книги: три кнопки в ряд
            // Кнопка 1: Замок
            int rightPageX = centerX + BOOK_WIDTH / 2 + 1;
            int panelY = centerY + 40;
            lockButtonX = rightPageX + 100;
            lockButtonY = panelY;
            
            // Кнопка 2: Форматирование
            formatButtonX = lockButtonX + LOCK_BUTTON_SIZE + 8;
            formatButtonY = panelY;
            
            // Кнопка 3: Помощь/Обучение
            helpButtonX = formatButtonX + FORMAT_BUTTON_SIZE + 8;
            helpButtonY = panelY;
        } else {
            // Для остальных игроков: только кнопка помощи
            int rightPageX = centerX + BOOK_WIDTH / 2 + 1;
            // Without edit rights only the help button exists, at centerX + 260, centerY + 25. The
            // lock and format positions stay at 0 and are never hit-tested for these players.
            int panelY = centerY + 25;
            helpButtonX = rightPageX + 80;
            helpButtonY = panelY;
        }

        // Текстовые виджеты создаются с фиксированной шириной 149 пикселей
        if (editMode) {
            // method_25426 runs again when the window is resized. Typed text is stored in pages
            // before new widgets replace the old ones. updatePage below then loads it back into
            // the new widgets.
            saveCurrentPageText(); // при повторном init (смена размера окна) набранный текст не теряем
            // The widgets are placed off-screen at -1000. They hold the text and the cursor, while
            // renderEditablePageSide draws what the player sees.
            leftTextWidget = new MultilineTextWidget(this.field_22793, -1000, -1000, 149, TEXT_MAX_LINES_PER_PAGE, 11);
            method_25429(leftTextWidget);

            rightTextWidget = new MultilineTextWidget(this.field_22793, -1000, -1000, 149, TEXT_MAX_LINES_PER_PAGE, 11);
            method_25429(rightTextWidget);
        }

        updatePage();

        // Регистрируем обработчик drag & drop
        if (editMode) {
            setupDragAndDrop();
        }
    }

    // Настроить обработчик drag & drop через GLFW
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
            if (previous != null) previous.free();
        } else {
            gameDropCallback = previous;
            dropCallbackSet = true;
        }

        DaldelinCustomBookMod.LOGGER.info("Drag & Drop enabled!");
    }

    // Обработать перетащенный файл
    private void handleDroppedFile(String filePath) {
        try {
            File file = new File(filePath);
            String fileName = file.getName().toLowerCase();

            // Проверка формата
            if (!fileName.endsWith(".png") && !fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg")) {
                DaldelinCustomBookMod.LOGGER.error("Only PNG/JPG images supported");
                return;
            }

            // Ограничение размера (2 МБ)
            if (file.length() > 2 * 1024 * 1024) {
                DaldelinCustomBookMod.LOGGER.error("File too large (> 2 MB)");
                return;
            }

            // Читаем байты для конвертации в Base64
            byte[] imageBytes = Files.readAllBytes(file.toPath());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));

            if (image == null) {
                DaldelinCustomBookMod.LOGGER.error("Invalid image format");
                return;
            }

            // Конвертируем в Base64
            String base64 = Base64.getEncoder().encodeToString(imageBytes);

            // Сохраняем картинку и показываем диалог выбора стороны
            pendingImage = image;
            pendingBase64 = base64;
            // Nothing is inserted yet. The image waits in pendingImage and pendingBase64 until the
            // player picks a side in the dialog, or clicks away to cancel.
            showDropChoice = true;

            // Позиционируем диалог в центре экрана
            dropChoiceX = this.field_22789 / 2 - 100;
            dropChoiceY = this.field_22790 / 2 - 30;

            DaldelinCustomBookMod.LOGGER.info("Image dropped - showing choice dialog");

        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Error processing dropped file: " + e.getMessage());
        }
    }

    private void showMessage(String message) {
        this.tempMessage = message;
        this.tempMessageTime = System.currentTimeMillis();
    }

    private void saveBook() {
        // Сохранить текущую страницу
        saveCurrentPageText();

        // Удаляем текстовые страницы без текста (только разделитель или пробелы)
        pages.entrySet().removeIf(e -> {
            BookPage p = e.getValue();
            return p.isText() &&
                    (p.getContent() == null || p.getContent().replace("###PAGEBREAK###", "").trim().isEmpty());
        });

        // Конвертировать в список
        List<BookPage> pageList = new ArrayList<>();
        for (BookPage page : pages.values()) {
            // Image data is never sent with the save. IMAGE_BOTH goes out with two empty strings,
            // and IMAGE_LEFT or IMAGE_RIGHT keeps only the text of the other side. Images reach
            // the server only through sendUploadImage in insertImageFromDrop.
            if (page.isImageBoth()) {
                // Для IMAGE_BOTH: content и textContent содержат картинки, их не сохраняем здесь
                // Создаём страницу с только типом
                pageList.add(new BookPage(page.getPageNum(), page.getType(), "", ""));
            } else if (page.getType() == BookPage.PageType.IMAGE_LEFT || page.getType() == BookPage.PageType.IMAGE_RIGHT) {
                // Для IMAGE_LEFT / IMAGE_RIGHT картинку не отправляем, только текст другой стороны
                String savedText = page.getTextContent() != null ? page.getTextContent() : "";
                pageList.add(new BookPage(page.getPageNum(), page.getType(), "", savedText));
            } else {
                pageList.add(page);
            }
        }

        // Отправить сохранение
        C2S_SaveBookData packet = new C2S_SaveBookData(bookData.getBookId(), pageList);
        DaldelinCustomBookMod.getInstance().getPacketManager().sendSaveBook(packet);
        DaldelinCustomBookMod.LOGGER.info("Book saved");
    }

    private void toggleLock() {
        boolean newLockState = !bookData.isLocked();
        DaldelinCustomBookMod.getInstance().getPacketManager().sendToggleLock(bookData.getBookId(), newLockState);
        // The local state is flipped right after sending, without waiting for a reply. The key,
        // char and click handlers read isLocked live, so editing stops at once while editMode
        // stays as it was.
        bookData.setLocked(newLockState);
    }

    private void previousPage() {
        if (currentPage > 0) {
            saveCurrentPageText();
            currentPage--;
            updatePage();
            needsRerender = true;
        }
    }

    private void nextPage() {
        // Pages are numbered 0..49. On page 49 the arrow is still drawn and hovered, but clicking
        // does nothing.
        if (currentPage < MAX_PAGES - 1) {  // Страницы от 0 до MAX_PAGES-1
            saveCurrentPageText();
            currentPage++;
            updatePage();
            needsRerender = true;
        }
    }

    private void saveCurrentPageText() {
        // This does nothing until both widgets exist, and nothing in read mode. That makes it safe
        // to call from method_25426 before the first widgets are created.
        if (leftTextWidget == null || rightTextWidget == null || !editMode) return;

        String leftText = leftTextWidget.getText();
        String rightText = rightTextWidget.getText();

        BookPage existingPage = pages.get(currentPage);

        if (existingPage == null) {
            // Страницы нет - создаём, только если хоть в одном виджете есть текст
            if (!leftText.isEmpty() || !rightText.isEmpty()) {
                // Сохраняем с разделителем ВСЕГДА (даже если правая половина пустая)
                String fullText = leftText + "###PAGEBREAK###" + rightText;
                BookPage page = new BookPage(currentPage, BookPage.PageType.TEXT, fullText, null);
                pages.put(currentPage, page);
            }
            // Полностью пустую страницу не создаём
        } else if (existingPage.isText()) {
            // Страница текстовая - вставляем разделитель ВСЕГДА (даже если правая часть пуста)
            String fullText = leftText + "###PAGEBREAK###" + rightText;
            existingPage.setContent(fullText);
        } else if (existingPage.getType() == BookPage.PageType.IMAGE_LEFT) {
            // Текст пришел с правого виджета, а левая сторона это картинка
            existingPage.setTextContent(rightText);
        } else if (existingPage.getType() == BookPage.PageType.IMAGE_RIGHT) {
            // Текст пришел с левого виджета, а правая сторона это картинка
            existingPage.setTextContent(leftText);
        } else if (existingPage.isImageBoth()) {
            // IMAGE_BOTH - обе стороны заняты картинками, текста нет
        }
    }

    private void updatePage() {
        BookPage page = pages.get(currentPage);

        // Подтягиваем картинки текущей страницы
        loadImagesForCurrentPage();

        if (leftTextWidget == null || rightTextWidget == null) return;

        // For each page type, the side that holds an image gets empty text and loses focus, so
        // typing goes to the side that can take text.
        if (page != null && page.isText()) {
            String fullText = page.getContent() != null ? page.getContent() : "";
            // The -1 keeps a trailing empty part. Only the first two parts reach the widgets: for
            // "a###PAGEBREAK###b###PAGEBREAK###c", the widgets get "a" and "b".
            String[] parts = fullText.split("###PAGEBREAK###", -1);
            String leftText = parts.length > 0 ? parts[0] : "";
            String rightText = parts.length > 1 ? parts[1] : "";

            leftTextWidget.setText(leftText);
            rightTextWidget.setText(rightText);
            leftTextWidget.method_25365(true);  // Фокус на левую сторону
        } else if (page != null && page.getType() == BookPage.PageType.IMAGE_LEFT) {
            // Картинка на левой, текст на правой
            leftTextWidget.setText("");
            leftTextWidget.method_25365(false);
            String rightTextContent = page.getTextContent() != null ? page.getTextContent() : "";
            rightTextWidget.setText(rightTextContent);
            rightTextWidget.method_25365(true);
            DaldelinCustomBookMod.LOGGER.info("IMAGE_LEFT: right text = '" + rightTextContent + "'");
        } else if (page != null && page.getType() == BookPage.PageType.IMAGE_RIGHT) {
            // Текст на левой, картинка на правой
            String leftTextContent = page.getTextContent() != null ? page.getTextContent() : "";
            leftTextWidget.setText(leftTextContent);
            leftTextWidget.method_25365(true);
            rightTextWidget.setText("");
            rightTextWidget.method_25365(false);
            DaldelinCustomBookMod.LOGGER.info("IMAGE_RIGHT: left text = '" + leftTextContent + "'");
        } else if (page != null && page.isImageBoth()) {
            // Картинки на обеих страницах - текст не редактируется
            leftTextWidget.setText("");
            leftTextWidget.method_25365(false);
            rightTextWidget.setText("");
            rightTextWidget.method_25365(false);
        } else {
            leftTextWidget.setText("");
            rightTextWidget.setText("");
            leftTextWidget.method_25365(true);
        }
    }

    protected void method_57734(float delta) {
        // Убираем стандартный эффект размытия (блюра) полностью
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон рисуется в method_25394
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Статический тёмный фон
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);

        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        // Проверяем наведение мыши
        isPrevArrowHovered = currentPage > 0 && isMouseOverArrow(mouseX, mouseY, prevArrowX, prevArrowY);
        isNextArrowHovered = isMouseOverArrow(mouseX, mouseY, nextArrowX, nextArrowY);
        isHelpButtonHovered = mouseX >= helpButtonX && mouseX <= helpButtonX + HELP_BUTTON_SIZE &&
                              mouseY >= helpButtonY && mouseY <= helpButtonY + HELP_BUTTON_SIZE;
        
        // Проверка наведения на кнопки управления (только для владельца)
        if (bookData.isCanEdit()) {
            isFormatButtonHovered = mouseX >= formatButtonX && mouseX <= formatButtonX + FORMAT_BUTTON_SIZE &&
                                    mouseY >= formatButtonY && mouseY <= formatButtonY + FORMAT_BUTTON_SIZE;

            isLockButtonHovered = mouseX >= lockButtonX && mouseX <= lockButtonX + LOCK_BUTTON_SIZE &&
                    mouseY >= lockButtonY && mouseY <= lockButtonY + LOCK_BUTTON_SIZE;
        } else {
            isFormatButtonHovered = false;
            isLockButtonHovered = false;
        }

        // Рендерим книгу каждый кадр
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // If the redrawn copy could not be made, the original texture is drawn instead.
        renderBookLayer(context, centerX, centerY, BOOK_TEXTURE_NEAREST != null ? BOOK_TEXTURE_NEAREST : BOOK_TEXTURE);
        renderBookContent(context, centerX, centerY);

        // Второй слой поверх страниц с картинками
        BookPage currentPageData = pages.get(currentPage);
        if (currentPageData != null && currentPageData.isImageBoth()) {
            // IMAGE_BOTH - layer 2 виден везде
            renderBookLayer(context, centerX, centerY, BOOK_LAYER_2_NEAREST != null ? BOOK_LAYER_2_NEAREST : BOOK_LAYER_2);
        } else if (currentPageData != null && currentPageData.getType() == BookPage.PageType.IMAGE_LEFT) {
            // Только левая страница: второй слой только на левой половине
            renderBookLayerPartial(context, centerX, centerY, BOOK_LAYER_2_NEAREST != null ? BOOK_LAYER_2_NEAREST : BOOK_LAYER_2, true);
        } else if (currentPageData != null && currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT) {
            // Только правая страница: второй слой только на правой половине
            renderBookLayerPartial(context, centerX, centerY, BOOK_LAYER_2_NEAREST != null ? BOOK_LAYER_2_NEAREST : BOOK_LAYER_2, false);
        }
        // Для текстовых страниц второй слой не рендерится

        RenderSystem.disableBlend();

        // Номер страницы (центр, с настраиваемым сдвигом)
        String pageNumber = String.valueOf(currentPage + 1);
        int pageNumWidth = this.field_22793.method_1727(pageNumber);
        int pageNumX = centerX + (BOOK_WIDTH / 2) - (pageNumWidth / 2) + PAGE_NUMBER_X_OFFSET;
        int pageNumY = centerY + BOOK_HEIGHT - 60 + NAVIGATION_Y_OFFSET;
        context.method_51433(this.field_22793, pageNumber, pageNumX, pageNumY, 0x040406, false);  // Тёмный текст для номера

        // Временное сообщение
        if (tempMessage != null) {
            // A message stays for MESSAGE_DURATION (3000 ms) after showMessage. The first frame
            // after that clears it.
            long elapsed = System.currentTimeMillis() - tempMessageTime;
            if (elapsed < MESSAGE_DURATION) {
                int msgX = centerX + (BOOK_WIDTH / 2) - (this.field_22793.method_1727(tempMessage) / 2);
                int msgY = centerY + (BOOK_HEIGHT / 2);

                // Фон для сообщения
                int bgWidth = this.field_22793.method_1727(tempMessage) + 20;
                context.method_25294(msgX - 10, msgY - 5, msgX + bgWidth - 10, msgY + 15, 0xD0000000);    // Полупрозрачный чёрный фон
                context.method_25303(this.field_22793, tempMessage, msgX, msgY, 0xFFFFFF);      // Белый текст с тенью
            } else {
                tempMessage = null;
            }
        }

        // Информация о drag&drop (только в editMode)
        if (editMode) {
            String dragHint = "Перетащите PNG/JPG";
            int hintX = centerX + 10;
            int hintY = centerY + BOOK_HEIGHT - 20;
            context.method_51433(this.field_22793, dragHint, hintX, hintY, 0x80888888, false);
        }

        // Рисуем редактируемый текст
        if (editMode && (leftTextWidget != null || rightTextWidget != null)) {
            // Editable text is drawn before super.method_25394, and the arrows, buttons and
            // dialogs after it. Dialogs therefore cover the text and the widgets.
            renderEditableText(context, centerX, centerY);
        }
        super.method_25394(context, mouseX, mouseY, delta);

        // Стрелки навигации
        renderArrows(context, centerX, centerY);
        
        // Отрисовываем кнопку помощи
        renderHelpButton(context, mouseX, mouseY);
        
        // Отрисовываем кнопку форматирования
        renderFormatButton(context, mouseX, mouseY);

        // Отрисовываем кнопку замка (только для владельца)
        renderLockButton(context, mouseX, mouseY);

        needsRerender = false;

        // Контекстное меню удаления картинки
        if (showContextMenu) {
            renderContextMenu(context, mouseX, mouseY, delta);
        }

        // Диалог выбора стороны при drag & drop
        if (showDropChoice) {
            renderDropChoiceDialog(context, mouseX, mouseY, delta);
        }

        // Диалог обучения
        if (showingTutorial) {
            renderTutorial(context, mouseX, mouseY);
        }

        // Выводим тултипы кнопок поверх ВСЕГО!
        context.method_51448().method_22903();
        // Tooltips are drawn after every dialog and lifted by 400 on the third axis, so they stay
        // visible above the tutorial and the menus.
        context.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        
        // Тултип помощи
        if (isHelpButtonHovered) {
            renderHelpTooltip(context, mouseX, mouseY);
        }
        
        // Тултип форматирования
        if (isFormatButtonHovered && bookData.isCanEdit()) {
            renderFormatTooltip(context, mouseX, mouseY);
        }

        // Тултип замка (только для владельца)
        if (isLockButtonHovered && bookData != null && bookData.isCanEdit()) {
            renderLockTooltip(context, mouseX, mouseY);
        }
        
        context.method_51448().method_22909();
    }

    // Рендер диалога обучения
    private void renderTutorial(class_332 context, int mouseX, int mouseY) {
        // These sizes and the close-button position must match the copies in method_25402. A click
        // is tested against those copies, not against what is drawn here.
        int dialogWidth = 340;
        int dialogHeight = 260;
        int buttonWidth = 90;
        int buttonHeight = 22;

        int dialogX = (this.field_22789 - dialogWidth) / 2;
        int dialogY = (this.field_22790 - dialogHeight) / 2;

        // фон диалога
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
        context.method_25294(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF1C1C1C);
        drawBorder(context, dialogX, dialogY, dialogWidth, dialogHeight, 0xFF3C3C3C);

        drawBorder(context, dialogX + 1, dialogY + 1, dialogWidth - 2, dialogHeight - 2, 0xFF2C2C2C);

        // Заголовок
        String title = editMode ? "Редактор книги" : "Режим чтения";
        int titleWidth = this.field_22793.method_1727(title);
        context.method_25303(this.field_22793, title, dialogX + (dialogWidth - titleWidth) / 2, dialogY + 12, 0xFFE5E5E5);

        // Линия разделителя
        context.method_25294(dialogX + 20, dialogY + 30, dialogX + dialogWidth - 20, dialogY + 31, 0xFF3C3C3C);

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
            // An empty line adds 6 pixels and any other line adds 11. Lines starting with "•" are
            // darker. Lines without a colon are brighter, and lines with a colon keep the default
            // colour.
            if (line.isEmpty()) {
                textY += 6;
            } else {
                int color = 0xFFB0B0B0;
                if (line.startsWith("•")) {
                    color = 0xFF909090;
                } else if (!line.contains(":")) {
                    color = 0xFFD0D0D0;
                }

                context.method_51433(this.field_22793, line, dialogX + 20, textY, color, false);
                textY += 11;
            }
        }

        // Кнопка "Закрыть"
        int buttonX = dialogX + (dialogWidth - buttonWidth) / 2;
        int buttonY = dialogY + dialogHeight - buttonHeight - 12;

        boolean isHovered = mouseX >= buttonX && mouseX <= buttonX + buttonWidth &&
                mouseY >= buttonY && mouseY <= buttonY + buttonHeight;

        if (isHovered) {
            context.method_25294(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, 0xFF2A2A2A);
        }
        drawBorder(context, buttonX, buttonY, buttonWidth, buttonHeight, isHovered ? 0xFF505050 : 0xFF3C3C3C);

        String buttonLabel = "Закрыть";
        int labelWidth = this.field_22793.method_1727(buttonLabel);
        context.method_51433(this.field_22793, buttonLabel, buttonX + (buttonWidth - labelWidth) / 2, buttonY + 7, isHovered ? 0xFFFFFFFF : 0xFFB0B0B0, false);
    }

    // Рендер диалога выбора стороны при drag & drop
    private void renderDropChoiceDialog(class_332 context, int mouseX, int mouseY, float delta) {
        int dialogWidth = 200;
        int dialogHeight = 80;
        int buttonWidth = 80;
        int buttonHeight = 25;

        int dialogX = (this.field_22789 - dialogWidth) / 2;
        int dialogY = (this.field_22790 - dialogHeight) / 2;

        // Фон диалога
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
        context.method_25294(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xF0000000);
        drawBorder(context, dialogX, dialogY, dialogWidth, dialogHeight, 0xFF666666);

        // Заголовок
        String title = "Куда вставить?";
        int titleWidth = this.field_22793.method_1727(title);
        context.method_25303(this.field_22793, title, dialogX + (dialogWidth - titleWidth) / 2, dialogY + 10, 0xFFFFFF);

        // Кнопки ЛЕВАЯ | ПРАВАЯ
        int buttonsY = dialogY + 40;
        int leftBtnX = dialogX + 15;
        int rightBtnX = dialogX + dialogWidth - buttonWidth - 15;

        // The hovered button is worked out while drawing. method_25402 acts on the value from the
        // last frame drawn, and a click anywhere else cancels the drop.
        hoveredDropChoice = -1;
        if (mouseY >= buttonsY && mouseY <= buttonsY + buttonHeight) {
            if (mouseX >= leftBtnX && mouseX <= leftBtnX + buttonWidth) {
                hoveredDropChoice = 0;
            } else if (mouseX >= rightBtnX && mouseX <= rightBtnX + buttonWidth) {
                hoveredDropChoice = 1;
            }
        }

        // Левая кнопка
        int leftBg = hoveredDropChoice == 0 ? 0xFF4A4A4A : 0xFF2A2A2A;
        int leftText = hoveredDropChoice == 0 ? 0xFFFFFF : 0xCCCCCC;
        context.method_25294(leftBtnX, buttonsY, leftBtnX + buttonWidth, buttonsY + buttonHeight, leftBg);
        drawBorder(context, leftBtnX, buttonsY, buttonWidth, buttonHeight, 0xFF888888);
        String leftLabel = "Слева";
        int leftLabelWidth = this.field_22793.method_1727(leftLabel);
        context.method_25303(this.field_22793, leftLabel, leftBtnX + (buttonWidth - leftLabelWidth) / 2, buttonsY + 8, leftText);

        // Правая кнопка
        int rightBg = hoveredDropChoice == 1 ? 0xFF4A4A4A : 0xFF2A2A2A;
        int rightText = hoveredDropChoice == 1 ? 0xFFFFFF : 0xCCCCCC;
        context.method_25294(rightBtnX, buttonsY, rightBtnX + buttonWidth, buttonsY + buttonHeight, rightBg);
        drawBorder(context, rightBtnX, buttonsY, buttonWidth, buttonHeight, 0xFF888888);
        String rightLabel = "Справа";
        int rightLabelWidth = this.field_22793.method_1727(rightLabel);
        context.method_25303(this.field_22793, rightLabel, rightBtnX + (buttonWidth - rightLabelWidth) / 2, buttonsY + 8, rightText);
    }

    // Рендер контекстного меню - рисуется поверх книги
    private void renderContextMenu(class_332 context, int mouseX, int mouseY, float delta) {
        int menuWidth = 120;
        int itemHeight = 22;
        int menuHeight = itemHeight + 6;

        // Проверяем наведение на единственный пункт меню
        hoveredMenuItem = -1;
        // The single menu item spans menuWidth x 22 starting 3 pixels below the menu's top. As
        // with the drop dialog, the click handler uses the hover state from the last frame.
        if (mouseX >= contextMenuX && mouseX <= contextMenuX + menuWidth &&
                mouseY >= contextMenuY + 3 && mouseY <= contextMenuY + 3 + itemHeight) {
            hoveredMenuItem = 0;
        }

        // Рисуем фон меню
        context.method_25294(contextMenuX, contextMenuY, contextMenuX + menuWidth, contextMenuY + menuHeight, 0xE0000000);
        drawBorder(context, contextMenuX, contextMenuY, menuWidth, menuHeight, 0xFF444444);

        // Рисуем пункт "Удалить картинку"
        int textY = contextMenuY + 3;
        int textColor = hoveredMenuItem == 0 ? 0xFFFFFF : 0xAAAAAA;
        int textBg = hoveredMenuItem == 0 ? 0x40FFFFFF : 0x00000000;

        if (hoveredMenuItem == 0) {
            context.method_25294(contextMenuX + 2, textY, contextMenuX + menuWidth - 2, textY + itemHeight, textBg);
        }
        context.method_25303(this.field_22793, "Удалить картинку", contextMenuX + 8, textY + 7, textColor);
    }

    // Рисуем рамку прямоугольника
    private void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        // Верхняя
        context.method_25294(x, y, x + width, y + 1, color);
        // Нижняя
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        // Левая
        context.method_25294(x, y, x + 1, y + height, color);
        // Правая
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    // Форматировать строку согласно кодам Daldelin
    private FormatResult formatLine(String line) {
        String displayLine = line;
        int textColor = 0x040406;
        boolean isHeader = false;
        boolean isCentered = false;

        if (formatMode) {
            // The two-code prefixes must be checked before "###" or "|||" alone. Otherwise
            // "###|||Title" would match "###" and show "|||Title". Stripping 6 characters removes
            // both codes.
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

            // Colour codes are written with "&" and turned into "§" only while formatting is on.
            // With formatting off the raw line, codes included, is shown.
            displayLine = displayLine.replace("&", "§");
        }
        return new FormatResult(displayLine, textColor, isHeader, isCentered);
    }

    // Отрисовать уже обёрнутую (wrap) строку с форматированием
    // wrappedLine  — строка, уже разбитая по пикселям (результат wrapLineByPixels)
    private void renderFormattedLine(class_332 context, FormatResult fmt, String wrappedLine, float baseX, int y, int maxWidth) {
        float textX = baseX;

        if (fmt.isCentered) {
            int lineWidth = this.field_22793.method_1727(wrappedLine);
            // Centring uses the unscaled width of the wrapped line within maxWidth.
            textX = baseX + ((maxWidth - lineWidth) / 2.0f);
        }

        if (fmt.isHeader) {
            context.method_51448().method_22903();
            context.method_51448().method_22905(1.2f, 1.2f, 1.0f);
            // Header text is drawn under a 1.2 scale, so coordinates are divided by 1.2 to land at
            // the same screen spot. For example, textX 120 is drawn at 100, which becomes 120
            // after scaling. The first call draws a faint shadow one pixel down and right.
            context.method_51433(this.field_22793, wrappedLine, (int)(textX / 1.2f) + 1, (int)(y / 1.2f) + 1, 0x22000000, false);
            context.method_51433(this.field_22793, wrappedLine, (int)(textX / 1.2f), (int)(y / 1.2f), fmt.textColor, false);
            context.method_51448().method_22909();
        } else {
            context.method_51433(this.field_22793, wrappedLine, (int) textX + 1, y + 1, 0x22000000, false);
            context.method_51433(this.field_22793, wrappedLine, (int) textX, y, fmt.textColor, false);
        }
    }

    // Рендер текста с ПЕРЕНОСОМ — обе страницы в режиме чтения.
    // Каждая строка wrap-тся отдельно, так что ### и ||| не смещают перенос других строк.
    private void renderTextOnBothPages(class_332 context, int bookX, int bookY, String text) {
        // Without -1, trailing empty lines are dropped, so trailing blank lines take no space in
        // read mode. The editor splits with -1 and keeps them.
        String[] lines = text.split("\n");

        // This is used in read mode for text with no separator. It fills up to 18 visual lines on
        // the left, then continues on the right. An empty logical line still uses one visual line,
        // 11 pixels high.
        int lineIndex = 0;
        String pendingRemaining = null;
        FormatResult pendingFmt = null;

        // === ЛЕВАЯ СТРАНИЦА: до 18 визуальных строк ===
        int leftBaseX = bookX + 16;
        int leftY = bookY + 73;
        int visualLine = 0;

        while (visualLine < TEXT_MAX_LINES_PER_PAGE && lineIndex < lines.length) {
            FormatResult fmt = formatLine(lines[lineIndex]);
            String remaining = fmt.displayLine;

            if (remaining.isEmpty()) {
                // Пустая строка — сдвигаем курсор вниз, не трогая другие
                leftY += 11;
                visualLine++;
                lineIndex++;
                continue;
            }

            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, leftPageMaxWidth);
                renderFormattedLine(context, fmt, wrappedLine, leftBaseX, leftY, leftPageMaxWidth);
                leftY += 11;   // строгий шаг 11px
                visualLine++;

                // wrapLineByPixels never returns an empty string for non-empty input, so each pass
                // uses up at least one character and the loop ends.
                if (wrappedLine.length() >= remaining.length()) {
                    remaining = "";
                    break;
                }
                remaining = remaining.substring(wrappedLine.length());
                // The break falls on a space. That one space is dropped so the next visual line
                // does not start with it.
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }

            // The left page filled up in the middle of a logical line. The rest continues at the
            // top of the right page with the same formatting, and lineIndex moves past that line
            // so it is not drawn again.
            if (!remaining.isEmpty()) {
                pendingRemaining = remaining;
                pendingFmt = fmt;
                lineIndex++;
                break;
            }
            lineIndex++;
        }

        // === ПРАВАЯ СТРАНИЦА ===
        int rightBaseX = bookX + 192;
        // The right page text starts 21 pixels lower than the left (94 against 73).
        // renderEditableText and positionCursorAtClick use the same offsets.
        int rightY = bookY + 94;
        visualLine = 0;

        // Сначала остаток исходной строки (перетёк с левой)
        if (pendingRemaining != null && !pendingRemaining.isEmpty()) {
            String remaining = pendingRemaining;
            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, rightPageMaxWidth);
                renderFormattedLine(context, pendingFmt, wrappedLine, rightBaseX, rightY, rightPageMaxWidth);
                rightY += 11;  // строгий шаг 11px
                visualLine++;

                if (wrappedLine.length() >= remaining.length()) break;
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }
        }

        // Затем остальные строки
        for (; visualLine < TEXT_MAX_LINES_PER_PAGE && lineIndex < lines.length; lineIndex++) {
            FormatResult fmt = formatLine(lines[lineIndex]);
            String remaining = fmt.displayLine;

            if (remaining.isEmpty()) {
                rightY += 11;
                visualLine++;
                continue;
            }

            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, rightPageMaxWidth);
                renderFormattedLine(context, fmt, wrappedLine, rightBaseX, rightY, rightPageMaxWidth);
                rightY += 11;  // строгий шаг 11px
                visualLine++;

                if (wrappedLine.length() >= remaining.length()) break;
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }
        }
    }

    private void renderTextOnLeftPage(class_332 context, int bookX, int bookY, String text) {
        String[] lines = text.split("\n");

        int baseX = bookX + 16;
        int leftY = bookY + 73;
        int visualLine = 0;

        int lineIndex = 0;
        while (visualLine < TEXT_MAX_LINES_PER_PAGE && lineIndex < lines.length) {
            FormatResult fmt = formatLine(lines[lineIndex]);
            String remaining = fmt.displayLine;

            if (remaining.isEmpty()) {
                leftY += 11;  // строгий шаг 11px
                visualLine++;
                lineIndex++;
                continue;
            }

            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, leftPageMaxWidth);
                renderFormattedLine(context, fmt, wrappedLine, baseX, leftY, leftPageMaxWidth);
                leftY += 11;  // строгий шаг 11px
                visualLine++;

                if (wrappedLine.length() >= remaining.length()) break;
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }
            lineIndex++;
        }
    }

    private void renderTextOnRightPage(class_332 context, int bookX, int bookY, String text) {
        String[] lines = text.split("\n");

        int baseX = bookX + 192;
        int rightY = bookY + 94;
        int visualLine = 0;

        int lineIndex = 0;
        while (visualLine < TEXT_MAX_LINES_PER_PAGE && lineIndex < lines.length) {
            FormatResult fmt = formatLine(lines[lineIndex]);
            String remaining = fmt.displayLine;

            if (remaining.isEmpty()) {
                rightY += 11;  // строгий шаг 11px
                visualLine++;
                lineIndex++;
                continue;
            }

            while (visualLine < TEXT_MAX_LINES_PER_PAGE && !remaining.isEmpty()) {
                String wrappedLine = wrapLineByPixels(remaining, rightPageMaxWidth);
                renderFormattedLine(context, fmt, wrappedLine, baseX, rightY, rightPageMaxWidth);
                rightY += 11;  // строгий шаг 11px
                visualLine++;

                if (wrappedLine.length() >= remaining.length()) break;
                remaining = remaining.substring(wrappedLine.length());
                if (remaining.startsWith(" ")) remaining = remaining.substring(1);
            }
            lineIndex++;
        }
    }

    // Разбить строку по ширине в пикселях (как Minecraft)
    private String wrapLineByPixels(String line, int maxWidth) {
        if (line.isEmpty()) return line;
        if (this.field_22793.method_1727(line) <= maxWidth) return line;

        // Бинарный поиск символа по ширине вместо линейного
        int lo = 1, hi = line.length();
        while (lo < hi) {
            // mid rounds up so that lo always moves when hi = lo + 1. Rounding down would give mid
            // = lo, and the loop would never end when that prefix fits. The result is the longest
            // prefix that fits, and at least 1 character even if the first one is already too
            // wide.
            int mid = (lo + hi + 1) / 2;
            if (this.field_22793.method_1727(line.substring(0, mid)) <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        String result = line.substring(0, lo);
        int lastSpace = result.lastIndexOf(' ');
        // The cut goes back to the last space. A space at index 0 is ignored because it would
        // leave an empty line, so the hard cut is kept. For example, if "hello world f" fits, the
        // result is "hello world", and the caller carries on with "foo".
        return lastSpace > 0 ? line.substring(0, lastSpace) : result;
    }

    private void renderBookLayer(class_332 context, int centerX, int centerY, class_2960 texture) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        context.method_25290(
                texture,
                centerX, centerY,
                0.0F, 0.0F,
                BOOK_WIDTH, BOOK_HEIGHT,
                BOOK_WIDTH, BOOK_HEIGHT
        );
    }

    private void renderBookLayerPartial(class_332 context, int centerX, int centerY,
                                         class_2960 texture, boolean isLeft) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // For a 358-wide book, halfW is 179. The right half is drawn from u = 179 at screen x
        // centerX + 179, so the two halves meet without a gap.
        int halfW = BOOK_WIDTH / 2; // 179

        if (isLeft) {
            // Рисуем левую половину
            context.method_25290(
                    texture,
                    centerX, centerY,
                    0.0F, 0.0F,
                    halfW, BOOK_HEIGHT,
                    BOOK_WIDTH, BOOK_HEIGHT
            );
        } else {
            // Рисуем правую половину
            context.method_25290(
                    texture,
                    centerX + halfW, centerY,
                    halfW, 0.0F,
                    halfW, BOOK_HEIGHT,
                    BOOK_WIDTH, BOOK_HEIGHT
            );
        }
    }

    // ========== ЛОГИКА РЕНДЕРИНГА СОДЕРЖИМОГО ==========
    // В режиме чтения рисуются текст и картинки, в редакторе — только картинки
    
    private void renderBookContent(class_332 context, int centerX, int centerY) {
        BookPage currentPageData = pages.get(currentPage);

        // In read mode page text and images are drawn here. In the editor only images are drawn,
        // and text comes from renderEditableText.
        if (currentPageData != null && !editMode) {
            if (currentPageData.isText()) {
                String content = currentPageData.getContent();
                // With a separator, each side is laid out on its own. Text does not flow from the
                // left page to the right; anything past 18 visual lines on a side is not drawn.
                if (content != null && content.contains("###PAGEBREAK###")) {
                    String[] parts = content.split("###PAGEBREAK###", -1);
                    renderTextOnLeftPage(context, centerX, centerY, parts[0]);
                    if (parts.length > 1) {
                        renderTextOnRightPage(context, centerX, centerY, parts[1]);
                    }
                } else {
                    // Если нет разделителя, переносим текст между страницами
                    renderTextOnBothPages(context, centerX, centerY, content != null ? content : "");
                }
            } else if (currentPageData.isImageBoth()) {
                // IMAGE_BOTH - картинки на обеих страницах
                renderImageOnLeftPage(context, centerX, centerY, currentPage * 2);
                renderImageOnRightPage(context, centerX, centerY, currentPage * 2 + 1);
            } else if (currentPageData.getType() == BookPage.PageType.IMAGE_LEFT) {
                // Левая сторона для картинки, а если там есть текст то на правой странице
                renderImageOnLeftPage(context, centerX, centerY, currentPage * 2);
                if (currentPageData.getTextContent() != null && !currentPageData.getTextContent().isEmpty()) {
                    renderTextOnRightPage(context, centerX, centerY, currentPageData.getTextContent());
                }
            } else if (currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT) {
                // Правая сторона для картинки, а если там есть текст то на левой странице
                renderImageOnRightPage(context, centerX, centerY, currentPage * 2 + 1);
                if (currentPageData.getTextContent() != null && !currentPageData.getTextContent().isEmpty()) {
                    renderTextOnLeftPage(context, centerX, centerY, currentPageData.getTextContent());
                }
            }
        } else if (currentPageData != null && editMode) {
            // В редакторе текст рисуется через renderEditableText, здесь только картинки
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

    // ЛЕВОЕ ИЗОБРАЖЕНИЕ - заполняет область левой страницы с обрезкой по центру
    private void renderImageOnLeftPage(class_332 context, int bookX, int bookY, int pageNum) {
        class_2960 textureId = imageTextures.get(pageNum);
        int[] dims = loadedImageDims.get(pageNum);
        if (textureId != null && dims != null) {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.defaultBlendFunc();

            // Область картинки на левой странице
            int imgX = bookX;  // Левый край
            // Both image areas are 175 x 231, starting 64 pixels below the top of the book: at
            // bookX on the left and at bookX + 182 on the right.
            int imgY = bookY + 64;                           // Верхний край
            int imgW = 175;                         // Ширина области
            int imgH = 231;                        // Высота области

            // Масштабируем изображение чтобы оно заполнило область (с обрезкой лишнего)
            int texWidth = dims[0];
            int texHeight = dims[1];

            drawTextureWithFullUV(context, textureId, imgX, imgY, imgW, imgH, texWidth, texHeight);
        }
    }

    // ПРАВОЕ ИЗОБРАЖЕНИЕ - заполняет область правой страницы с обрезкой по центру
    private void renderImageOnRightPage(class_332 context, int bookX, int bookY, int pageNum) {
        class_2960 textureId = imageTextures.get(pageNum);
        int[] dims = loadedImageDims.get(pageNum);
        if (textureId != null && dims != null) {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.defaultBlendFunc();

            int imgX = bookX + 182; // Начало правой страницы
            int imgY = bookY + 64;  // Верхний край
            int imgW = 175;         // Ширина правой половины
            int imgH = 231;

            int texWidth = dims[0];
            int texHeight = dims[1];

            drawTextureWithFullUV(context, textureId, imgX, imgY, imgW, imgH, texWidth, texHeight);
        }
    }

    // Рисуем полную текстуру с правильным масштабированием для заполнения области
    // Используем пропорции изображения и целевой области
    private void drawTextureWithFullUV(class_332 context, class_2960 texture, int x, int y, int width, int height, int textureWidth, int textureHeight) {
        float u0, v0, u1, v1;
        
        // Проверяем пропорции изображения и области
        float imageAspect = (float) textureWidth / textureHeight;
        float areaAspect = (float) width / height;
        
        // The image is cropped from the centre to the area's aspect ratio, so it fills the area
        // without stretching. For an 800x600 image in 175x231, the area aspect is about 0.758.
        // srcWidth = (int)(600 * 0.758) = 454 and cropX = (800 - 454) / 2 = 173, so u runs from
        // 173 to 627 over the full height.
        if (imageAspect > areaAspect) {
            // Изображение шире чем область - обрезаем по бокам
            int srcWidth = (int)(textureHeight * areaAspect);
            int cropX = (textureWidth - srcWidth) / 2;
            u0 = cropX;
            v0 = 0;
            u1 = cropX + srcWidth;
            v1 = textureHeight;
        } else {
            // Изображение выше чем область - обрезаем сверху/снизу
            int srcHeight = (int)(textureWidth / areaAspect);
            int cropY = (textureHeight - srcHeight) / 2;
            u0 = 0;
            v0 = cropY;
            u1 = textureWidth;
            v1 = cropY + srcHeight;
        }

        // аргументы: x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight
        context.method_25293(
                texture,
                x, y,
                width, height,
                u0, v0,
                (int)(u1 - u0), (int)(v1 - v0),
                textureWidth, textureHeight
        );
    }

    @Override
    public void method_25419() {
        // Сохраняем последнюю страницу на сервере перед закрытием
        DaldelinCustomBookMod.getInstance().getPacketManager().sendSetPage(bookData.getBookId(), currentPage);

        // в редакторе сохраняем всю книгу
        if (editMode) {
            // saveBook removes empty text pages from pages as it runs. That is only done here,
            // when the screen closes.
            saveBook();
        }

        // Очищаем локальные ссылки, глобальный кеш НЕ трогаем; текстуры, вытесненные из него, пока книга была открыта, освобождаем
        for (Map.Entry<Integer, class_2960> entry : imageTextures.entrySet()) {
            // A local texture that is no longer in the global cache was pushed out while this book
            // was open. Eviction skipped it because this screen still mapped it, so it is dropped
            // here. Textures still in the cache are kept for the next opening. The key must be
            // built exactly as on put ("<bookId>_<textureKey>"), or this test misreads which
            // textures are shared.
            if (!GLOBAL_TEXTURE_CACHE.containsKey(bookData.getBookId() + "_" + entry.getKey())) {
                class_310.method_1551().method_1531().method_4615(entry.getValue());
            }
        }
        imageTextures.clear();
        loadedImageDims.clear();

        // Возвращаем игровой обработчик drag & drop, свой освобождаем
        long windowHandle = class_310.method_1551().method_22683().method_4490();
        // The game's callback is put back only if this screen installed its own. The callback GLFW
        // hands back is this screen's own, and it is freed.
        if (dropCallbackSet) {
            GLFWDropCallback own = GLFW.glfwSetDropCallback(windowHandle, gameDropCallback);
            if (own != null) own.free();
            dropCallbackSet = false;
        }

        // Очищаем обработчики пакетов для страхования от утечек памяти
        PacketManager pm = DaldelinCustomBookMod.getInstance().getPacketManager();
        // Handlers and buffered previews or chunks are cleared. An upload result that arrives
        // after closing is no longer handled, including the handler set by insertImageFromDrop.
        pm.setBookDataHandler(null);
        pm.setUploadResultHandler(null);
        pm.setInitResultHandler(null);
        pm.setImageDataHandler(null);
        pm.clearCachedPreviews();
        pm.clearPendingChunks();

        DaldelinCustomBookMod.LOGGER.info("Book screen closed. Global cache size: " + GLOBAL_TEXTURE_CACHE.size() + " textures");
        super.method_25419();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // ESC закрывает экран независимо от редактирования
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (showContextMenu) {
                hideContextMenu();
                return true;
            }
            method_25419();
            return true;
        }

        // остальные действия доступны только если владелец И не заблокировано
        boolean canEdit = bookData.isCanEdit() && !bookData.isLocked();

        if (!canEdit) {
            // в режиме просмотра не обрабатываем другие клавиши
            return super.method_25404(keyCode, scanCode, modifiers);
        }

        // Передаём клавиши виджету, только если на его стороне нет картинки
        BookPage currentPageData = pages.get(currentPage);
        // Keys go to the focused widget unless its side holds an image. In that case they go to
        // the default handling instead.
        if (leftTextWidget != null && leftTextWidget.method_25370()) {
            if (currentPageData != null && (currentPageData.getType() == BookPage.PageType.IMAGE_LEFT || currentPageData.isImageBoth())) {
                // не можем редактировать текст на стороне с картинкой
                return super.method_25404(keyCode, scanCode, modifiers);
            }
            return leftTextWidget.method_25404(keyCode, scanCode, modifiers);
        }
        if (rightTextWidget != null && rightTextWidget.method_25370()) {
            if (currentPageData != null && (currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT || currentPageData.isImageBoth())) {
                // не можем редактировать текст на стороне с картинкой
                return super.method_25404(keyCode, scanCode, modifiers);
            }
            return rightTextWidget.method_25404(keyCode, scanCode, modifiers);
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!bookData.isCanEdit() || bookData.isLocked()) {
            return super.method_25400(chr, modifiers);
        }

        // Передаём символы виджету, только если на его стороне нет картинки
        BookPage currentPageData = pages.get(currentPage);
        if (leftTextWidget != null && leftTextWidget.method_25370()) {
            // Unlike method_25404, characters aimed at a side with an image are consumed and not
            // passed on.
            if (currentPageData != null && (currentPageData.getType() == BookPage.PageType.IMAGE_LEFT || currentPageData.isImageBoth())) {
                // не можем редактировать текст на стороне с картинкой
                return true;
            }
            return leftTextWidget.method_25400(chr, modifiers);
        }
        if (rightTextWidget != null && rightTextWidget.method_25370()) {
            if (currentPageData != null && (currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT || currentPageData.isImageBoth())) {
                // не можем редактировать текст на стороне с картинкой
                return true;
            }
            return rightTextWidget.method_25400(chr, modifiers);
        }

        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int centerX = (this.field_22789 - BOOK_WIDTH) / 2;
        int centerY = (this.field_22790 - BOOK_HEIGHT) / 2;

        // Пока открыто обучение, клики обрабатывает только оно
        if (showingTutorial && button == 0) {
            int dialogWidth = 340;
            int dialogHeight = 260;
            int buttonWidth = 90;
            int buttonHeight = 22;

            int dialogX = (this.field_22789 - dialogWidth) / 2;
            int dialogY = (this.field_22790 - dialogHeight) / 2;

            int buttonX = dialogX + (dialogWidth - buttonWidth) / 2;
            int buttonY = dialogY + dialogHeight - buttonHeight - 12;

            // Клик по кнопке "Закрыть"
            if (mouseX >= buttonX && mouseX <= buttonX + buttonWidth &&
                    mouseY >= buttonY && mouseY <= buttonY + buttonHeight) {
                showingTutorial = false;
                return true;
            }
            return true;
        }

        // диалог выбора стороны при drag & drop
        if (showDropChoice && button == 0) {
            // The drop dialog, then the context menu, come before the buttons and arrows. With
            // either one open, a left click never reaches the book.
            if (hoveredDropChoice == 0) {
                insertImageFromDrop(true);  // Левая сторона
                return true;
            } else if (hoveredDropChoice == 1) {
                insertImageFromDrop(false);  // Правая сторона
                return true;
            } else {
                // клик мимо кнопок - отменяем вставку
                showDropChoice = false;
                pendingImage = null;
                pendingBase64 = null;
                return true;
            }
        }

        // контекстное меню
        if (showContextMenu && button == 0) {
            if (hoveredMenuItem == 0) {
                // единственный пункт меню - удалить картинку
                deleteContextMenuImage();
                return true;
            }
            hideContextMenu();
            return true;
        } else if (showContextMenu && button == 1) {
            hideContextMenu();
            return true;
        }

        // обработка кнопки помощи (вход в обучение)
        if (button == 0 && isHelpButtonHovered) {
            showingTutorial = true;
            return true;
        }

        // обработка кнопки форматирования
        if (button == 0 && bookData.isCanEdit() && isFormatButtonHovered) {
            formatMode = !formatMode;
            return true;
        }

        // обработка кнопки замка (только для владельца)
        if (button == 0 && bookData.isCanEdit() && isLockButtonHovered) {
            toggleLock();
            return true;
        }

        // навигация по страницам (только ЛКМ)
        if (button == 0) {
            // стрелка «назад» только если это не первая страница
            if (isPrevArrowHovered && currentPage > 0) {
                previousPage();
                return true;
            }
            // стрелка «вперед» на любой странице
            if (isNextArrowHovered) {
                nextPage();
                return true;
            }
        }

        // определяем, на какую страницу пришёлся клик
        int bookTop = centerY + 60;
        int bookBottom = centerY + BOOK_HEIGHT - 60;
        int bookCenter = centerX + BOOK_WIDTH / 2;

        // The page areas span centerY + 60 to centerY + 298, split at centerX + 179. A click
        // exactly on the split matches both sides, and onLeftPage wins in every use below.
        boolean onLeftPage = mouseX >= centerX && mouseX <= bookCenter && mouseY >= bookTop && mouseY <= bookBottom;
        boolean onRightPage = mouseX >= bookCenter && mouseX <= centerX + BOOK_WIDTH && mouseY >= bookTop && mouseY <= bookBottom;

        boolean canEdit = bookData.isCanEdit() && !bookData.isLocked();

        // клики по страницам обрабатываем только при разрешённом редактировании
        if (editMode && canEdit && (onLeftPage || onRightPage)) {
            // ПКМ - меню удаления картинки ТОЛЬКО на страницах с картинкой
            if (button == 1) {  // ПКМ
                BookPage currentPageData = pages.get(currentPage);

                // ПКМ работает ТОЛЬКО если на странице есть картинка
                if (currentPageData != null && currentPageData.isImage()) {
                    DaldelinCustomBookMod.LOGGER.info("Right-click on image - showing delete menu");
                    showContextMenu((int) mouseX, (int) mouseY, onLeftPage);
                    return true;
                }
                // если ПКМ не на картинке - игнорируем полностью
                return true;
            }

            // ЛКМ - позиционируем курсор
            if (button == 0 && canEdit) {
                positionCursorAtClick((int) mouseX, (int) mouseY, centerX, centerY, onLeftPage);
                return true;
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    // Рендер редактируемого текста на сторонах без картинок
    private void renderEditableText(class_332 context, int centerX, int centerY) {
        BookPage currentPageData = pages.get(currentPage);
        
        // на IMAGE_BOTH текста нет
        if (currentPageData != null && currentPageData.isImageBoth()) {
            return;
        }

        // рендер текста на левой странице и только если там не картинка
        if (leftTextWidget != null && (currentPageData == null || currentPageData.getType() != BookPage.PageType.IMAGE_LEFT)) {
            int baseX = centerX + 16;
            int baseY = centerY + 73;
            renderEditablePageSide(context, leftTextWidget, baseX, baseY, leftPageMaxWidth);
        }

        // рендер текста на правой странице и только если там не картинка
        if (rightTextWidget != null && (currentPageData == null || currentPageData.getType() != BookPage.PageType.IMAGE_RIGHT)) {
            int baseX = centerX + 192;
            int baseY = centerY + 94;
            renderEditablePageSide(context, rightTextWidget, baseX, baseY, rightPageMaxWidth);
        }
    }

    private void renderEditablePageSide(class_332 context, MultilineTextWidget widget, int baseX, int startY, int maxWidth) {
        String text = widget.getText();
        String[] lines = text.split("\n", -1);  // сохраняем пустые строки
        int cursorPos = widget.getCursorPosition();

        int cursorLine = 0;
        int charsCount = 0;
        for (int i = 0; i < lines.length; i++) {
            if (charsCount + lines[i].length() >= cursorPos) {
                cursorLine = i;
                break;
            }
            charsCount += lines[i].length() + 1;  // +1 для \n
        }

        int y = startY;
        for (int i = 0; i < Math.min(TEXT_MAX_LINES_PER_PAGE, lines.length); i++) {
            String line = lines[i];
            FormatResult fmt = formatLine(line);
            renderFormattedLine(context, fmt, fmt.displayLine, baseX, y, maxWidth);

            if (widget.method_25370() && i == cursorLine) {
                long now = System.currentTimeMillis();
                // The cursor blinks on the wall clock: shown while millis % 1000 is below 500,
                // hidden for the rest.
                if (now % 1000 < 500) {  // мигание курсора: 500ms видно, 500ms скрыто
                    int posInLine = cursorPos - charsCount;
                    int cursorX;

                    if (!formatMode) {
                        String beforeCursor = line.substring(
                                0,
                                Math.min(posInLine, line.length())
                        );
                        cursorX = baseX + this.field_22793.method_1727(beforeCursor);
                    } else {
                        int skipChars = 0;
                        if (line.startsWith("|||###") || line.startsWith("###|||")) {
                            skipChars = 6;
                        } else if (line.startsWith("###") || line.startsWith("|||")) {
                            skipChars = 3;
                        }

                        // Once the cursor is past the prefix, its position is measured on the
                        // formatted text. Header widths are scaled by 1.2, and centred lines are
                        // offset as in renderFormattedLine. A cursor still inside the prefix is
                        // measured on the raw line.
                        if (posInLine > skipChars) {
                            String visiblePart = fmt.displayLine.substring(
                                    0,
                                    Math.min(posInLine - skipChars, fmt.displayLine.length())
                            );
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
                            String beforeCursor = line.substring(
                                    0,
                                    Math.min(posInLine, line.length())
                            );
                            cursorX = baseX + this.field_22793.method_1727(beforeCursor);
                        }
                    }

                    context.method_51433(this.field_22793, "_", cursorX + 1, y + 1, 0x22000000, false);
                    context.method_51433(this.field_22793, "_", cursorX, y, 0x040406, false);
                }
            }

            y += 11;
        }
    }

    private void renderArrows(class_332 context, int centerX, int centerY) {
        // стрелка влево - активна только если можно перейти назад (не на первой странице)
        if (currentPage > 0) {
            int prevColor = isPrevArrowHovered ? 0xFFAA00 : 0x040406;
            context.method_51433(this.field_22793, "◄", prevArrowX + 1, prevArrowY + 1, 0x22000000, false);
            context.method_51433(this.field_22793, "◄", prevArrowX, prevArrowY, prevColor, false);
        } else {
            // серый цвет если неактивна (первая страница)
            context.method_51433(this.field_22793, "◄", prevArrowX + 1, prevArrowY + 1, 0x11000000, false);
            context.method_51433(this.field_22793, "◄", prevArrowX, prevArrowY, 0x666666, false);
        }

        // стрелка вправо - всегда видна и активна
        int nextColor = isNextArrowHovered ? 0xFFAA00 : 0x040406;
        context.method_51433(this.field_22793, "►", nextArrowX + 1, nextArrowY + 1, 0x22000000, false);
        context.method_51433(this.field_22793, "►", nextArrowX, nextArrowY, nextColor, false);
    }

    private void renderHelpButton(class_332 context, int mouseX, int mouseY) {
        // Определяем цвет в зависимости от наведения
        int buttonColor = isHelpButtonHovered ? 0xFFFFAA00 : 0xFF4A3933;  // Оранжевая при наведении, тёмная по умолчанию

        // Рисуем фон кнопки
        context.method_25294(helpButtonX, helpButtonY, helpButtonX + HELP_BUTTON_SIZE, helpButtonY + HELP_BUTTON_SIZE, buttonColor);
        drawBorder(context, helpButtonX, helpButtonY, HELP_BUTTON_SIZE, HELP_BUTTON_SIZE, 0xFFFFFFFF);

        // Рисуем знак 'i' по центру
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

    private void renderFormatButton(class_332 context, int mouseX, int mouseY) {
        if (bookData.isCanEdit()) {
            // Определяем цвет в зависимости от наведения и состояния
            int buttonColor;
            if (isFormatButtonHovered) {
                buttonColor = formatMode ? 0xFF666666 : 0xFF00AA00;  // Серый/зелёный при наведении
            } else {
                buttonColor = formatMode ? 0xFF4A3933 : 0xFF008800;  // Тёмный/зелёный по умолчанию
            }

            // Рисуем фон кнопки
            context.method_25294(formatButtonX, formatButtonY, formatButtonX + FORMAT_BUTTON_SIZE, formatButtonY + FORMAT_BUTTON_SIZE, buttonColor);
            drawBorder(context, formatButtonX, formatButtonY, FORMAT_BUTTON_SIZE, FORMAT_BUTTON_SIZE, formatMode ? 0xFFFFFFFF : 0xFF00FF00);

            // Рисуем знак фигурных скобок по центру
            String icon = "{}";
            int iconX = formatButtonX + (FORMAT_BUTTON_SIZE - this.field_22793.method_1727(icon)) / 2;
            int iconY = formatButtonY + 4;
            context.method_51433(this.field_22793, icon, iconX, iconY, 0xFFFFFFFF, false);
        }
    }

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

    private void renderMultilineTooltip(class_332 context, List<String> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        
        int tooltipX = mouseX + 10;
        int tooltipY = mouseY - 20;
        
        // Вычисляем максимальную ширину
        int maxWidth = 0;
        for (String line : lines) {
            int lineWidth = this.field_22793.method_1727(line);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }
        
        // Ограничиваем позицию
        if (tooltipX + maxWidth + 4 > this.field_22789) {
            tooltipX = mouseX - maxWidth - 10;
        }
        
        // Each line takes 10 pixels plus 4 of padding, so 6 lines give 64. A tooltip that would
        // pass the bottom edge is lifted to end 4 pixels above it.
        int tooltipHeight = lines.size() * 10 + 4;
        if (tooltipY + tooltipHeight > this.field_22790) {
            tooltipY = this.field_22790 - tooltipHeight - 4;
        }
        
        // Рисуем фон для всех строк одним блоком
        int padding = 4;
        context.method_25294(tooltipX - padding / 2, tooltipY - padding / 2, 
                     tooltipX + maxWidth + padding / 2, tooltipY + tooltipHeight - padding / 2, 
                     0xDD000000);
        drawBorder(context, tooltipX - padding / 2, tooltipY - padding / 2, 
                   maxWidth + padding, tooltipHeight, 0xFFFFFFFF);
        
        // Рисуем все строки
        int lineY = tooltipY;
        for (String line : lines) {
            if (!line.isEmpty()) {
                context.method_51433(this.field_22793, line, tooltipX, lineY, 0xFFFFFFFF, false);
            }
            lineY += 10;
        }
    }

    private void renderLockButton(class_332 context, int mouseX, int mouseY) {
        if (bookData != null && bookData.isCanEdit()) {
            // Определяем цвет в зависимости от наведения и состояния
            int buttonColor;
            if (isLockButtonHovered) {
                buttonColor = bookData.isLocked() ? 0xFFCC0000 : 0xFF00CC00;  // Красный/зелёный при наведении
            } else {
                buttonColor = bookData.isLocked() ? 0xFF990000 : 0xFF009900;  // Тёмно-красный/тёмно-зелёный
            }

            // Рисуем фон кнопки
            context.method_25294(lockButtonX, lockButtonY, lockButtonX + LOCK_BUTTON_SIZE, lockButtonY + LOCK_BUTTON_SIZE, buttonColor);
            drawBorder(context, lockButtonX, lockButtonY, LOCK_BUTTON_SIZE, LOCK_BUTTON_SIZE, bookData.isLocked() ? 0xFFFF0000 : 0xFF00FF00);

            // Рисуем текстовый знак по центру
            String icon = bookData.isLocked() ? "[X]" : "[ ]";
            int iconX = lockButtonX + (LOCK_BUTTON_SIZE - this.field_22793.method_1727(icon)) / 2;
            int iconY = lockButtonY + 4;
            context.method_51433(this.field_22793, icon, iconX, iconY, 0xFFFFFFFF, false);
        }
    }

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

    private boolean isMouseOverArrow(int mouseX, int mouseY, int arrowX, int arrowY) {
        // The hit box reaches 5 pixels left and above the arrow, 20 pixels right and 15 pixels
        // down. It is larger than the glyph, which makes the arrows easier to click.
        return mouseX >= arrowX - 5 && mouseX <= arrowX + 20 &&
                mouseY >= arrowY - 5 && mouseY <= arrowY + 15;
    }

    private void showContextMenu(int x, int y, boolean isLeftPage) {
        this.showContextMenu = true;
        this.contextMenuLeft = isLeftPage;
        this.contextMenuX = x;
        this.contextMenuY = y;
        DaldelinCustomBookMod.LOGGER.info("Context menu shown at " + x + ", " + y);
    }

    private void hideContextMenu() {
        showContextMenu = false;
    }

    private void deleteContextMenuImage() {
        hideContextMenu();

        // сохраняем текущую страницу перед удалением
        saveCurrentPageText();

        BookPage existingPage = pages.get(currentPage);

        // если есть картинка на странице
        if (existingPage != null && existingPage.isImage()) {
            // если это IMAGE_BOTH то проверяем какую картинку удалить
            if (existingPage.isImageBoth()) {
                if (contextMenuLeft) {
                    // удаляем левую картинку, остаётся только правая (IMAGE_RIGHT)
                    int leftKey = currentPage * 2;
                    class_2960 removedTexture = imageTextures.remove(leftKey);
                    if (removedTexture != null) class_310.method_1551().method_1531().method_4615(removedTexture); // освобождаем и в памяти GPU
                    loadedImageDims.remove(leftKey);
                    // The global cache entries are removed too, so a later opening of this book
                    // does not put the deleted image back from the cache.
                    GLOBAL_TEXTURE_CACHE.remove(bookData.getBookId() + "_" + leftKey);
                    GLOBAL_IMAGE_DIMS_CACHE.remove(bookData.getBookId() + "_" + leftKey);

                    // создаём страницу IMAGE_RIGHT с правой картинкой
                    BookPage newPage = new BookPage(currentPage, BookPage.PageType.IMAGE_RIGHT,
                        existingPage.getTextContent(), "");  // textContent хранит ПРАВУЮ base64
                    pages.put(currentPage, newPage);
                    DaldelinCustomBookMod.LOGGER.info("Deleted left image from IMAGE_BOTH, switched to IMAGE_RIGHT");
                } else {
                    // удаляем правую картинку, остаётся только левая (IMAGE_LEFT)
                    int rightKey = currentPage * 2 + 1;
                    class_2960 removedTexture = imageTextures.remove(rightKey);
                    if (removedTexture != null) class_310.method_1551().method_1531().method_4615(removedTexture); // освобождаем и в памяти GPU
                    loadedImageDims.remove(rightKey);
                    GLOBAL_TEXTURE_CACHE.remove(bookData.getBookId() + "_" + rightKey);
                    GLOBAL_IMAGE_DIMS_CACHE.remove(bookData.getBookId() + "_" + rightKey);

                    // создаём страницу IMAGE_LEFT с левой картинкой
                    BookPage newPage = new BookPage(currentPage, BookPage.PageType.IMAGE_LEFT,
                        existingPage.getContent(), "");  // content хранит ЛЕВУЮ base64
                    pages.put(currentPage, newPage);
                    DaldelinCustomBookMod.LOGGER.info("Deleted right image from IMAGE_BOTH, switched to IMAGE_LEFT");
                }
            } else {
                // одиночная картинка IMAGE_LEFT/IMAGE_RIGHT (один ключ)
                int textureKey = existingPage.getType() == BookPage.PageType.IMAGE_LEFT ?
                        currentPage * 2 : currentPage * 2 + 1;
                class_2960 removedTexture = imageTextures.remove(textureKey);
                if (removedTexture != null) class_310.method_1551().method_1531().method_4615(removedTexture); // освобождаем и в памяти GPU
                loadedImageDims.remove(textureKey);
                GLOBAL_TEXTURE_CACHE.remove(bookData.getBookId() + "_" + textureKey);
                GLOBAL_IMAGE_DIMS_CACHE.remove(bookData.getBookId() + "_" + textureKey);

                // сохранение существующего текста перед тем как превратить в TEXT страницу
                String savedText = existingPage.getTextContent() != null ? existingPage.getTextContent() : "";
                
                // если текст был на правой стороне, сохраняем в ПРАВУЮ часть разделителя
                // если текст был на левой стороне, сохраняем в ЛЕВУЮ часть разделителя
                String fullText;
                // The surviving text goes to the side it was on. An IMAGE_LEFT page with right
                // text "hi" becomes the text page "###PAGEBREAK###hi". An IMAGE_RIGHT page with
                // left text "hi" becomes "hi###PAGEBREAK###".
                if (existingPage.getType() == BookPage.PageType.IMAGE_LEFT) {
                    // текст был на правой стороне текст идёт в ПРАВУЮ часть
                    fullText = "###PAGEBREAK###" + savedText;
                    DaldelinCustomBookMod.LOGGER.info("Deleted left image, text was on RIGHT: '" + savedText + "'");
                } else {
                    // текст был на левой стороне текст идёт в ЛЕВУЮ часть
                    fullText = savedText + "###PAGEBREAK###";
                    DaldelinCustomBookMod.LOGGER.info("Deleted right image, text was on LEFT: '" + savedText + "'");
                }
                
                // создаем новую страницу с сохранённым текстом
                BookPage textPage = new BookPage(currentPage, BookPage.PageType.TEXT, fullText, null);
                pages.put(currentPage, textPage);
            }

            // форсируем рендер
            updatePage();
            needsRerender = true;
        }

        // ставим фокус на ту сторону, где вызвали меню
        if (contextMenuLeft && leftTextWidget != null) {
            leftTextWidget.method_25365(true);
            if (rightTextWidget != null) rightTextWidget.method_25365(false);
        } else if (!contextMenuLeft && rightTextWidget != null) {
            rightTextWidget.method_25365(true);
            if (leftTextWidget != null) leftTextWidget.method_25365(false);
        }
    }

    private void insertImageFromDrop(boolean isLeft) {
        showDropChoice = false;
        // Without a pending image there is nothing to insert. The dialog is closed anyway.
        if (pendingImage == null || pendingBase64 == null) return;

        saveCurrentPageText();  // сохраняем текущий текст перед вставкой картинки

        DaldelinCustomBookMod.LOGGER.info("Inserting image to " + (isLeft ? "LEFT" : "RIGHT") + " page");

        // Получаем существующую страницу если она есть
        BookPage existingPage = pages.get(currentPage);
        BookPage.PageType newType;
        String newContent;      // Base64 для левой картинки (в режиме IMAGE_BOTH)
        String newTextContent;  // ВТОРАЯ Base64 (в IMAGE_BOTH) или текст (в обычных режимах)

        // Adding to an image page: the free side of IMAGE_LEFT or IMAGE_RIGHT turns it into
        // IMAGE_BOTH, but only if that side has no text. IMAGE_BOTH replaces one side. The same
        // side replaces the image and keeps the text.
        if (existingPage != null && !existingPage.isText()) {
            // уже есть картинка на странице - проверяем можно ли вставить вторую
            if (existingPage.getType() == BookPage.PageType.IMAGE_LEFT && !isLeft) {
                // LEFT + вставляем RIGHT → проверяем текст справа!
                String savedRightText = existingPage.getTextContent() != null ? existingPage.getTextContent() : "";
                if (!savedRightText.isEmpty()) {
                    // НЕЛЬЗЯ вставить! Есть текст справа который будет потерян
                    DaldelinCustomBookMod.LOGGER.warn("Cannot insert right image - there is text on right side: '" + savedRightText + "'");
                    showMessage("Нельзя вставить! Есть текст справа. Удалите текст сначала.");
                    pendingImage = null;
                    pendingBase64 = null;
                    showDropChoice = false;
                    return;
                }
                // Текста нет - страница становится IMAGE_BOTH
                newType = BookPage.PageType.IMAGE_BOTH;
                newContent = existingPage.getContent();  // Левая (Base64)
                newTextContent = pendingBase64;         // Правая (НОВЫЙ Base64)
                DaldelinCustomBookMod.LOGGER.info("Converting IMAGE_LEFT → IMAGE_BOTH (no text was lost)");
            } else if (existingPage.getType() == BookPage.PageType.IMAGE_RIGHT && isLeft) {
                // RIGHT + вставляем LEFT → проверяем текст слева!
                String savedLeftText = existingPage.getTextContent() != null ? existingPage.getTextContent() : "";
                if (!savedLeftText.isEmpty()) {
                    // НЕЛЬЗЯ вставить! Есть текст слева который будет потерян
                    DaldelinCustomBookMod.LOGGER.warn("Cannot insert left image - there is text on left side: '" + savedLeftText + "'");
                    showMessage("Нельзя вставить! Есть текст слева. Удалите текст сначала.");
                    pendingImage = null;
                    pendingBase64 = null;
                    showDropChoice = false;
                    return;
                }
                // Текста нет - страница становится IMAGE_BOTH
                newType = BookPage.PageType.IMAGE_BOTH;
                newContent = pendingBase64;             // Левая (НОВЫЙ Base64)
                newTextContent = existingPage.getContent();  // Правая (старый Base64)
                DaldelinCustomBookMod.LOGGER.info("Converting IMAGE_RIGHT → IMAGE_BOTH (no text was lost)");
            } else if (existingPage.isImageBoth()) {
                // страница уже IMAGE_BOTH → заменяем одну из сторон
                newType = BookPage.PageType.IMAGE_BOTH;
                if (isLeft) {
                    newContent = pendingBase64;                    // Заменяем левую
                    newTextContent = existingPage.getTextContent(); // Правая остаётся
                    DaldelinCustomBookMod.LOGGER.info("Replacing left image in IMAGE_BOTH");
                } else {
                    newContent = existingPage.getContent();        // Левая остаётся
                    newTextContent = pendingBase64;                // Заменяем правую
                    DaldelinCustomBookMod.LOGGER.info("Replacing right image in IMAGE_BOTH");
                }
            } else {
                // страница была IMAGE_LEFT + LEFT или IMAGE_RIGHT + RIGHT → заменяем существующую с сохранением текста
                newType = existingPage.getType();
                newContent = pendingBase64;
                newTextContent = existingPage.getTextContent();  // Сохраняем текст который уже был!
                DaldelinCustomBookMod.LOGGER.info("Replacing image in " + existingPage.getType() + ", preserving text: '" + (newTextContent != null ? newTextContent : "") + "'");
            }
        } else {
            // НЕТ картинки на странице - можем вставить ТОЛЬКО если НЕТ текста с той же стороны!
            if (existingPage != null && existingPage.isText()) {
                // Есть текстовая страница - проверяем есть ли текст на той же стороне, где вставляем
                String fullText = existingPage.getContent();
                String[] parts = fullText.split("###PAGEBREAK###", -1);
                
                String textOnImageSide;  // Текст на стороне, где будет картинка
                if (isLeft) {
                    // Вставляем картинку на ЛЕВУЮ сторону - проверяем текст ТОЛЬКО на ЛЕВОЙ стороне
                    textOnImageSide = parts.length > 0 ? parts[0] : "";
                } else {
                    // Вставляем картинку на ПРАВУЮ сторону - проверяем текст ТОЛЬКО на ПРАВОЙ стороне
                    textOnImageSide = parts.length > 1 ? parts[1] : "";
                }
                
                // Если на стороне, где вставляем картинку, ЕСТЬ текст - запрещаем вставку!
                if (!textOnImageSide.isEmpty()) {
                    DaldelinCustomBookMod.LOGGER.warn("Cannot insert image - there is text on that side: '" + textOnImageSide + "'");
                    String sideName = isLeft ? "слева" : "справа";
                    showMessage("Нельзя вставить! Есть текст " + sideName + ". Удалите текст сначала.");
                    pendingImage = null;
                    pendingBase64 = null;
                    showDropChoice = false;
                    return;
                }
            }
            // На стороне, где вставляем картинку, нет текста - можно вставить
            newType = isLeft ? BookPage.PageType.IMAGE_LEFT : BookPage.PageType.IMAGE_RIGHT;
            newContent = pendingBase64;
            // Сохраняем текст с ДРУГОЙ стороны (если он там был)
            if (existingPage != null && existingPage.isText()) {
                String fullText = existingPage.getContent();
                String[] parts = fullText.split("###PAGEBREAK###", -1);
                if (isLeft) {
                    // сохраняем текст с ПРАВОЙ стороны для новой IMAGE_LEFT страницы
                    newTextContent = parts.length > 1 ? parts[1] : "";
                } else {
                    // сохраняем текст с ЛЕВОЙ стороны для новой IMAGE_RIGHT страницы
                    newTextContent = parts.length > 0 ? parts[0] : "";
                }
            } else {
                // на странице не было текста
                newTextContent = "";
            }
        }

        // Сохраняем страницу
        BookPage page = new BookPage(currentPage, newType, newContent, newTextContent);
        pages.put(currentPage, page);

        // Регистрируем текстуру сразу (как в loadSingleImage)
        int textureKey = isLeft ? currentPage * 2 : currentPage * 2 + 1;
        // The image is copied into a final local because the task below may run after this method
        // returns. pendingImage is set to null at the end of the method, so reading the field
        // inside the task could give null.
        final BufferedImage imageToRegister = pendingImage;

        // Сразу сохраняем реальные размеры загруженного изображения!
        loadedImageDims.put(textureKey, new int[]{imageToRegister.getWidth(), imageToRegister.getHeight()});

        final class_2960 textureId = class_2960.method_60655("votivecustombook", "dynamic_page_" + bookData.getBookId() + "_" + textureKey);

        // загружаем текстуру в GPU в основном потоке
        class_310.method_1551().execute(() -> {
            try {
                class_1060 textureManager = class_310.method_1551().method_1531();

                // если текстура уже где-то есть - удаляем, чтобы не было дубликатов в VRAM
                class_1044 existingTexture = textureManager.method_4619(textureId);
                if (existingTexture != null) {
                    textureManager.method_4615(textureId);
                }

                // конвертируем BufferedImage в текстуру для GPU
                class_1043 tex = new class_1043(imageToNativeImage(imageToRegister));
                tex.method_4527(false, false); // GL_NEAREST — чёткие пиксели без размытия
                textureManager.method_4616(textureId, tex);

                // сохраняем ссылку и размеры в локальный и глобальный кеш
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

        updatePage();
        needsRerender = true;

        // отправляем картинку на сервер
        DaldelinCustomBookMod.getInstance().getPacketManager()
                .sendUploadImage(bookData.getBookId(), currentPage, pendingBase64, isLeft);
        // Each insert replaces the previous upload-result handler. Only the result of the latest
        // upload is logged.
        DaldelinCustomBookMod.getInstance().getPacketManager().setUploadResultHandler(uploadResult -> {
            if (uploadResult.isSuccess()) {
                DaldelinCustomBookMod.LOGGER.info("Image uploaded successfully to server");
            } else {
                DaldelinCustomBookMod.LOGGER.error("Upload error: " + uploadResult.getMessage());
            }
        });

        pendingImage = null;
        pendingBase64 = null;
    }

    private void positionCursorAtClick(int mouseX, int mouseY, int centerX, int centerY, boolean isLeftPage) {
        // Блокируем редактирование на стороне с картинкой
        BookPage currentPageData = pages.get(currentPage);
        if (currentPageData != null) {
            if (currentPageData.isImageBoth()) {
                // IMAGE_BOTH - нет текста вообще
                DaldelinCustomBookMod.LOGGER.info("Cannot edit text - both pages have images");
                return;
            }
            if (isLeftPage && currentPageData.getType() == BookPage.PageType.IMAGE_LEFT) {
                // IMAGE_LEFT и клик на левой стороне - блокируем
                DaldelinCustomBookMod.LOGGER.info("Cannot edit text on page with image (left)");
                return;
            }
            if (!isLeftPage && currentPageData.getType() == BookPage.PageType.IMAGE_RIGHT) {
                // IMAGE_RIGHT и клик на правой стороне - блокируем
                DaldelinCustomBookMod.LOGGER.info("Cannot edit text on page with image (right)");
                return;
            }
        }

        MultilineTextWidget targetWidget = isLeftPage ? leftTextWidget : rightTextWidget;
        if (targetWidget == null) return;

        // сбрасываем фокус на противоположном виджете и ставим на нужном (чтобы был курсор)
        if (isLeftPage && rightTextWidget != null) {
            rightTextWidget.method_25365(false);
        } else if (!isLeftPage && leftTextWidget != null) {
            leftTextWidget.method_25365(false);
        }
        targetWidget.method_25365(true);

        String text = targetWidget.getText();
        String[] lines = text.split("\n", -1);  // -1 сохраняет пустые строки

        // координаты текста, как при отрисовке
        int textX = isLeftPage ? centerX + 16 : centerX + 192;  // baseX из renderEditableText
        int textY = isLeftPage ? centerY + 73 : centerY + 94;  // baseY из renderEditableText
        int lineHeight = 11;

        // Lines are 11 pixels apart from the top of the text. A click 25 pixels below gives 25 /
        // 11 = 2, the third line. A click up to 10 pixels above also gives 0, because integer
        // division truncates toward zero. The result is then clamped to 0..17.
        int clickedLine = (mouseY - textY) / lineHeight;
        clickedLine = Math.max(0, Math.min(clickedLine, TEXT_MAX_LINES_PER_PAGE - 1));

        // A click below the last line puts the cursor at the end of the text.
        if (clickedLine >= lines.length) {
            // клик ниже последней строки - курсор в конец
            targetWidget.setCursorPosition(text.length());
        } else {
            int cursorPos = 0;
            for (int i = 0; i < clickedLine && i < lines.length; i++) {
                cursorPos += lines[i].length() + 1;
            }

            if (clickedLine < lines.length) {
                String line = lines[clickedLine];

                // The cursor goes to the first character boundary at or right of the pointer.
                // Widths are measured on the raw line, codes included. Because i goes up to
                // line.length(), a click past the end of a line lands at its end.
                for (int i = 0; i <= line.length(); i++) {
                    String substr = line.substring(0, i);
                    int charX = textX + this.field_22793.method_1727(substr);
                    if (charX >= mouseX || i == line.length()) {
                        cursorPos += i;
                        break;
                    }
                }
            }

            targetWidget.setCursorPosition(cursorPos);
            DaldelinCustomBookMod.LOGGER.info("Cursor positioned on " + (isLeftPage ? "LEFT" : "RIGHT") + " page at pos " + cursorPos);
        }
    }

    public boolean method_25421() {
        return false;
    }

    // Результат форматирования строки
    private static class FormatResult {
        String displayLine;     // Текст для отображения без кодов форматирования
        int textColor;          // Цвет текста
        boolean isHeader;       // это заголовок
        boolean isCentered;     // это центрированный текст

        FormatResult(String displayLine, int textColor, boolean isHeader, boolean isCentered) {
            this.displayLine = displayLine;
            this.textColor = textColor;
            this.isHeader = isHeader;
            this.isCentered = isCentered;
        }
    }
}
